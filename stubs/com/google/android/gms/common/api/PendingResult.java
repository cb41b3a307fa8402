package com.google.android.gms.common.api;

/** Stand-in for play-services-base's PendingResult: a result that its callback is given once ready. */
public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
