package com.crashlytics.android.core;

import java.io.File;
import java.util.Map;

/** Stand-in for Crashlytics' Report: a crash report kept as files (JavaReport is one). */
interface Report {
    enum Type {
        JAVA
    }

    File[] getFiles();

    String getFileName();

    File getFile();

    String getIdentifier();

    Type getType();

    Map<String, String> getCustomHeaders();

    void remove();
}
