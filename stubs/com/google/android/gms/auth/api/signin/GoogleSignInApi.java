package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** Stand-in for play-services-auth's GoogleSignInApi (see Auth.GoogleSignInApi). */
public interface GoogleSignInApi {
    /**
     * Only signOut here, unlike the library's interface.
     */
    PendingResult<Status> signOut(GoogleApiClient client);
}
