package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks, whose served client needs Google Play
 * services. A long link is "&lt;domain&gt;?link=&lt;deep link&gt;&amp;apn=&lt;package&gt;&amp;amv=&lt;minimum version&gt;";
 * shortening one gives "&lt;domain&gt;/&lt;17-character code&gt;", remembered in-process (the same
 * long link gets the same short one). An intent whose data is such a short or long link yields
 * its deep link.
 */
public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    private static final Map<String, Uri> LONG_BY_SHORT = new HashMap<>();
    private static final Map<String, Uri> SHORT_BY_LONG = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /** The deep link the intent's data carries, or null data when it carries none. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        final Uri data = intent == null ? null : intent.getData();
        return run(new Callable<PendingDynamicLinkData>() {
            @Override
            public PendingDynamicLinkData call() {
                if (data == null) return null;
                Uri link;
                synchronized (FirebaseDynamicLinks.class) {
                    link = LONG_BY_SHORT.containsKey(data.toString()) ? LONG_BY_SHORT.get(data.toString()) : data;
                }
                String deepLink = link.isHierarchical() ? link.getQueryParameter("link") : null;
                if (deepLink == null) return null;
                String minimumVersion = link.getQueryParameter("amv");
                return new PendingDynamicLinkData(Uri.parse(deepLink),
                        minimumVersion == null ? 0 : Integer.parseInt(minimumVersion));
            }
        });
    }

    /** The short link for a long one: its domain and a new code, or the one given before. */
    static synchronized Uri shorten(Uri longLink) {
        Uri shortLink = SHORT_BY_LONG.get(longLink.toString());
        if (shortLink == null) {
            String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 17; i++) code.append(chars.charAt(RANDOM.nextInt(chars.length())));
            shortLink = longLink.buildUpon().clearQuery().fragment(null).appendPath(code.toString()).build();
            SHORT_BY_LONG.put(longLink.toString(), shortLink);
            LONG_BY_SHORT.put(shortLink.toString(), longLink);
        }
        return shortLink;
    }

    /** Runs the work on the main thread after this call returns and completes the task with it. */
    static <T> Task<T> run(final Callable<T> work) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, work);
    }
}
