package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/** Stand-in for Crashlytics' kit, whose service is gone: handed to Fabric.with, it reports nothing. */
public class Crashlytics extends Kit {
    public Crashlytics() {
    }
}
