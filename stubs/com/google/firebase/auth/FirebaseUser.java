package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for Firebase Auth's FirebaseUser: one in-process account of {@link FirebaseAuth}.
 * Changes run on the main thread after the call returns, as the task reports.
 */
public class FirebaseUser {
    private final String uid;
    final String key;
    private final String providerId;
    String email;
    String password;
    String displayName;
    Uri photoUrl;

    FirebaseUser(String uid, String key, String providerId) {
        this.uid = uid;
        this.key = key;
        this.providerId = providerId;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Null while the account has no photo. */
    @Nullable
    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /** The provider the account signs in with: "password", "google.com" or "facebook.com". */
    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(new UserInfo() {
            @Override
            public String getProviderId() {
                return providerId;
            }
        });
    }

    public Task<Void> updateProfile(final UserProfileChangeRequest request) {
        return FirebaseAuth.run(new Callable<Void>() {
            @Override
            public Void call() {
                if (request.setsDisplayName) displayName = request.displayName;
                if (request.setsPhotoUri) photoUrl = request.photoUri;
                return null;
            }
        });
    }

    /** Fails unless the credential is this account's, with the right password for an e-mail one. */
    public Task<Void> reauthenticate(final AuthCredential credential) {
        return FirebaseAuth.run(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (FirebaseAuth.find(credential) != FirebaseUser.this) {
                    throw new FirebaseException("The supplied credentials do not correspond to the previously signed in user.");
                }
                return null;
            }
        });
    }

    public Task<Void> updatePassword(final String newPassword) {
        return FirebaseAuth.run(new Callable<Void>() {
            @Override
            public Void call() {
                password = newPassword;
                return null;
            }
        });
    }

    /** Removes the account and signs it out. */
    public Task<Void> delete() {
        return FirebaseAuth.run(new Callable<Void>() {
            @Override
            public Void call() {
                FirebaseAuth.remove(FirebaseUser.this);
                return null;
            }
        });
    }
}
