package com.google.firebase.auth;

/** Stand-in for Firebase Auth's GoogleAuthProvider: the id token names the account. */
public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken != null ? idToken : accessToken, null);
    }
}
