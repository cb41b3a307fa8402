package com.google.firebase.auth;

import android.net.Uri;

/**
 * Stand-in for Firebase Auth's UserProfileChangeRequest: the name and photo to set on an account;
 * what the builder was not given stays as it is.
 */
public class UserProfileChangeRequest {
    final String displayName;
    final boolean setsDisplayName;
    final Uri photoUri;
    final boolean setsPhotoUri;

    private UserProfileChangeRequest(Builder builder) {
        displayName = builder.displayName;
        setsDisplayName = builder.setsDisplayName;
        photoUri = builder.photoUri;
        setsPhotoUri = builder.setsPhotoUri;
    }

    public static class Builder {
        private String displayName;
        private boolean setsDisplayName;
        private Uri photoUri;
        private boolean setsPhotoUri;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            setsDisplayName = true;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            this.photoUri = photoUri;
            setsPhotoUri = true;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(this);
        }
    }
}
