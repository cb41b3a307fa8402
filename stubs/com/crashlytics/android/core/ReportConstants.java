package com.crashlytics.android.core;

/** Stand-in for Crashlytics' ReportConstants: the starting size of a report's header map. */
interface ReportConstants {
    int HEADER_CAPACITY = 4;
}
