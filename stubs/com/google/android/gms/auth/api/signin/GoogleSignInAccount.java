package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** Stand-in for play-services-base's GoogleSignInAccount: the account a sign-in result carried. */
public class GoogleSignInAccount {
    /**
     * Only the token and photo URL are kept; the library's account holds more.
     */
    private final String idToken;
    private final String photoUrl;

    GoogleSignInAccount(String idToken, String photoUrl) {
        this.idToken = idToken;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }
}
