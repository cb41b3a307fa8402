package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for play-services-auth's GoogleSignIn, whose served client needs Google Play services on
 * the device. The client's sign-in intent has the action "com.google.android.gms.auth.GOOGLE_SIGN_IN"
 * and the extras "serverClientId" (String, from requestIdToken) and "requestEmail" (boolean); the
 * screen that answers it returns a result intent whose extras carry the account: "idToken"
 * (String, required: the account's token for GoogleAuthProvider; a JWT whose payload has "email",
 * "name" and "picture" claims gives the Firebase user that profile) and "photoUrl" (String,
 * optional).
 */
public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Complete on return: the account the result carries, or ApiException 12501 when it carries none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra("idToken");
        if (idToken == null) {
            return Tasks.forException(new ApiException(new Status(12501, "Sign in cancelled: the result carries no account")));
        }
        return Tasks.forResult(new GoogleSignInAccount(idToken, data.getStringExtra("photoUrl")));
    }
}
