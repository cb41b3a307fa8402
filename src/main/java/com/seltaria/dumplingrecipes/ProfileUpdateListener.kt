/*
 * Completion listener that writes a debug log line when a profile update succeeds and does nothing
 * when it fails.
 */
package com.seltaria.dumplingrecipes

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal object ProfileUpdateListener : OnCompleteListener<Void> {
    override fun onComplete(task1: Task<Void>) {
        if (task1.isSuccessful) {
            Log.d("", "User profile updated.")
        }

    }
}
