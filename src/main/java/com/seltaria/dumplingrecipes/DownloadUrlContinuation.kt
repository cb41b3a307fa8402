package com.seltaria.dumplingrecipes

import android.net.Uri

import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.StorageReference

internal class DownloadUrlContinuation<TResult, TContinuationResult>(private val storageRef: StorageReference) : com.google.android.gms.tasks.Continuation<UploadTask.TaskSnapshot, com.google.android.gms.tasks.Task<Uri>> {
    override fun then(task: com.google.android.gms.tasks.Task<UploadTask.TaskSnapshot>): com.google.android.gms.tasks.Task<Uri> {
        // When task.isSuccessful is false, task.exception is rethrown; if that is null, the !! throws
        // NullPointerException instead.
        return if (task.isSuccessful) storageRef.downloadUrl else throw task.exception!!
    }
}
