package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's AuthCredential: a provider ("password", "google.com",
 * "facebook.com") with the e-mail and password, or the token, that name an account of
 * {@link FirebaseAuth}.
 */
public class AuthCredential {
    final String provider;
    final String id;
    final String secret;

    AuthCredential(String provider, String id, String secret) {
        this.provider = provider;
        this.id = id;
        this.secret = secret;
    }

    /** The key of the account in FirebaseAuth's table. */
    String key() {
        return provider + ":" + (provider.equals("password") ? id.toLowerCase() : id);
    }
}
