/*
 * Completion listener that does nothing with the finished task, so any task it is attached to has
 * its outcome ignored.
 */
package com.seltaria.dumplingrecipes

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal object EmptyTaskListener : OnCompleteListener<Void> {
    override fun onComplete(task1: Task<Void>) {

    }
}
