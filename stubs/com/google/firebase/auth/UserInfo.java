package com.google.firebase.auth;

/** Stand-in for Firebase Auth's UserInfo: one sign-in provider of an account. */
public interface UserInfo {
    String getProviderId();
}
