package com.google.firebase.auth;

/** Stand-in for Firebase Auth's FacebookAuthProvider: the access token names the account. */
public class FacebookAuthProvider {
    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken, null);
    }
}
