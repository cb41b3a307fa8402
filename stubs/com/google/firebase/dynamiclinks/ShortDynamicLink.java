package com.google.firebase.dynamiclinks;

import android.net.Uri;

/** Stand-in for Firebase Dynamic Links' ShortDynamicLink. */
public interface ShortDynamicLink {
    Uri getShortLink();
}
