package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/** Stand-in for play-services-auth's GoogleSignInClient (see GoogleSignIn for its intent). */
public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The intent to start for a result; it names what the options asked for. */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }
}
