package com.google.firebase.storage;

/** Stand-in for Firebase Storage's OnProgressListener: told as a transfer goes on. */
public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
