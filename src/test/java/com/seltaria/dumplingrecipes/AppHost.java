package com.seltaria.dumplingrecipes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The host's part that Robolectric leaves out, and a few steps the tests share. */
public final class AppHost {
    private AppHost() {}

    /** Creates the content providers the manifest declares, as Android does when the process starts. */
    @SuppressWarnings("unchecked")
    public static void createProviders() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers == null) return;
        for (ProviderInfo p : providers)
            Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(p.name), p.authority);
    }

    /** Lets the main looper run for the given time, delayed posts included. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The intent the activity started last, or null. */
    public static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The text of the Snackbar shown last in the activity's window, or null. A shown one is then waited out, as a
     * user would: Material's queue holds a message that waits behind another only weakly, and a garbage collection
     * in that wait would lose it.
     */
    public static String snackbar(Activity activity) {
        View window = activity.getWindow().getDecorView();
        String text = snackbar(window);
        for (int waited = 0; snackbar(window) != null && waited < 5000; waited += 100) idle(100);
        return text;
    }

    /** Empties Material's Snackbar queue, a singleton that a new process would not have: one left by an earlier test would make this test's first message wait. */
    public static void clearSnackbarQueue() throws Exception {
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    private static String snackbar(View view) {
        String text = null;
        if (view.getId() == com.google.android.material.R.id.snackbar_text) text = ((TextView) view).getText().toString();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String inner = snackbar(((ViewGroup) view).getChildAt(i));
                if (inner != null) text = inner;
            }
        return text;
    }

    /** How many database listeners are registered now at each path or below it (read from the stand-in's registrations). */
    @SuppressWarnings("unchecked")
    public static int[] listeners(String... paths) throws Exception {
        Field all = FirebaseDatabase.class.getDeclaredField("REGISTRATIONS");
        all.setAccessible(true);
        int[] counts = new int[paths.length];
        for (Object registration : (List<?>) all.get(null)) {
            Field at = registration.getClass().getDeclaredField("path");
            at.setAccessible(true);
            String where = String.join("/", (List<String>) at.get(registration));
            for (int i = 0; i < paths.length; i++)
                if (where.equals(paths[i]) || where.startsWith(paths[i] + "/")) counts[i]++;
        }
        return counts;
    }

    /** Creates an e-mail account with this display name through the auth stand-in; it is then signed in. */
    public static FirebaseUser signUp(String email, String password, String name) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle(100);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        idle(100);
        return user;
    }
}
