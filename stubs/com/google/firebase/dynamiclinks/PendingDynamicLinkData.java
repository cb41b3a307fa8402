package com.google.firebase.dynamiclinks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Stand-in for Firebase Dynamic Links' PendingDynamicLinkData: the deep link an intent carried. */
public class PendingDynamicLinkData {
    private final Uri link;
    private final int minimumVersion;

    PendingDynamicLinkData(Uri link, int minimumVersion) {
        this.link = link;
        this.minimumVersion = minimumVersion;
    }

    public Uri getLink() {
        return link;
    }

    /** A store page intent when the installed version is below the link's minimum, else null. */
    @SuppressWarnings("deprecation")
    public Intent getUpdateAppIntent(Context context) {
        int installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (installed >= minimumVersion) return null;
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }
}
