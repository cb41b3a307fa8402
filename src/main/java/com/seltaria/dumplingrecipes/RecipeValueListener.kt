/*
 * Receives Firebase Realtime Database value events and discards both data changes and
 * cancellations, so attaching it reads nothing out.
 */
package com.seltaria.dumplingrecipes

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RecipeValueListener internal constructor() : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {}

    override fun onCancelled(databaseError: DatabaseError) {}
}
