/*
 * Swallows any task failure without action, so a failed dynamic-link lookup on the splash screen
 * is ignored.
 */
package com.seltaria.dumplingrecipes

import com.google.android.gms.tasks.OnFailureListener

internal class IgnoreFailureListener : OnFailureListener {
    override fun onFailure(it: Exception) {

    }

    companion object {
        val instance = IgnoreFailureListener()
    }
}
