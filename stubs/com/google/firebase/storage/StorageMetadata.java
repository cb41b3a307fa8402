package com.google.firebase.storage;

/** Stand-in for Firebase Storage's StorageMetadata: when the stored object last changed. */
public class StorageMetadata {
    private final long updatedTimeMillis;

    StorageMetadata(long updatedTimeMillis) {
        this.updatedTimeMillis = updatedTimeMillis;
    }

    public long getUpdatedTimeMillis() {
        return updatedTimeMillis;
    }
}
