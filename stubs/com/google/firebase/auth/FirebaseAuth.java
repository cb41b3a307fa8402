package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Stand-in for Firebase Auth's FirebaseAuth: accounts kept in-process (shared by every caller of
 * this process) in place of the service. E-mail accounts are keyed by their e-mail, Google and
 * Facebook ones by the credential's token (made on first use). A Google id token that is a JWT
 * gives the new account its "email", "name" and "picture" claims, as the service reads them.
 * Work runs on the main thread after the call returns; failures fail the task with a
 * FirebaseException whose message the screens show. Auth-state listeners end with the application
 * that added them (under Robolectric each test has its own); accounts and the signed-in user stay
 * for the process, as the service keeps them.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Map<String, FirebaseUser> ACCOUNTS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private Application application;
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The listener is called on the main thread now and after every sign-in and sign-out. */
    public void addAuthStateListener(final AuthStateListener listener) {
        forgetEndedApplication();
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return run(new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws Exception {
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    throw new FirebaseException("The email address is badly formatted.");
                }
                String key = EmailAuthProvider.getCredential(email, password).key();
                if (ACCOUNTS.containsKey(key)) {
                    throw new FirebaseException("The email address is already in use by another account.");
                }
                FirebaseUser user = new FirebaseUser(newUid(), key, "password");
                user.email = email;
                user.password = password;
                ACCOUNTS.put(key, user);
                return signIn(user);
            }
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return run(new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws Exception {
                return signIn(find(EmailAuthProvider.getCredential(email, password)));
            }
        });
    }

    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        return run(new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws Exception {
                if (credential.provider.equals("password")) return signIn(find(credential));
                String key = credential.key();
                FirebaseUser user = ACCOUNTS.get(key);
                if (user == null) {
                    user = new FirebaseUser(newUid(), key, credential.provider);
                    readClaims(user, credential.id);
                    ACCOUNTS.put(key, user);
                }
                return signIn(user);
            }
        });
    }

    public void signOut() {
        if (currentUser == null) return;
        currentUser = null;
        notifyListeners();
    }

    /** The account a credential names; fails for an unknown e-mail or a wrong password. */
    static FirebaseUser find(AuthCredential credential) throws FirebaseException {
        FirebaseUser user = ACCOUNTS.get(credential.key());
        if (user == null) {
            throw new FirebaseException("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        if (credential.provider.equals("password") && !user.password.equals(credential.secret)) {
            throw new FirebaseException("The password is invalid or the user does not have a password.");
        }
        return user;
    }

    /** Removes the account, signing it out when it is the current one. */
    static void remove(FirebaseUser user) {
        ACCOUNTS.remove(user.key);
        if (INSTANCE.currentUser == user) INSTANCE.signOut();
    }

    /** Runs the work on the main thread after this call returns and completes the task with it. */
    static <T> Task<T> run(final Callable<T> work) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, work);
    }

    private AuthResult signIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return new AuthResult() {
        };
    }

    private void notifyListeners() {
        forgetEndedApplication();
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        }
    }

    private void forgetEndedApplication() {
        Application current = ActivityThread.currentApplication();
        if (current == application) return;
        listeners.clear();
        application = current;
    }

    private static String newUid() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) uid.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return uid.toString();
    }

    /** Takes e-mail, name and photo from a token that is a JWT (header.payload.signature). */
    private static void readClaims(FirebaseUser user, String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) return;
        try {
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
            user.email = claims.optString("email", null);
            user.displayName = claims.optString("name", null);
            String picture = claims.optString("picture", null);
            user.photoUrl = picture == null ? null : Uri.parse(picture);
        } catch (Exception e) {
            // not a JWT: the account has no profile yet
        }
    }
}
