package com.seltaria.dumplingrecipes

import android.net.Uri

import com.google.firebase.storage.k0
import com.google.firebase.storage.l

internal class DownloadUrlContinuation<TResult, TContinuationResult>(private val storageRef: l) : c.a.b.b.k.c_2<k0.b_2, c.a.b.b.k.k_2<Uri>> {
    override fun a(task: c.a.b.b.k.k_2<k0.b_2>): c.a.b.b.k.k_2<Uri> {
        // When task.e() is false, task.a() is rethrown; if that is null, the !! throws
        // NullPointerException instead.
        return if (task.e()) storageRef.g() else throw task.a()!!
    }
}
