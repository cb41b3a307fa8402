/*
 * Completion listener for Void tasks that reacts to neither success nor failure, reused through
 * one shared instance.
 */
package com.seltaria.dumplingrecipes

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class RegistrationTaskListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {

    }

    companion object {
        val instance = RegistrationTaskListener()
    }
}
