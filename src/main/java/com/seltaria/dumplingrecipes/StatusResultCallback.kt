/*
 * Receives a Status result and ignores it, including any failure status.
 */
package com.seltaria.dumplingrecipes

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

internal object StatusResultCallback : ResultCallback<Status> {
    override fun onResult(status: Status) {}
}
