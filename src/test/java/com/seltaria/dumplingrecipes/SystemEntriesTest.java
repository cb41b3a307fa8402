/*
 * Two checks of entry points that the system calls. The first resolves the messaging event within
 * the app's package to MyFirebaseMessagingService, starts the service under Robolectric, expects
 * it to stop itself, and then hands it a message and a new token, passing if neither call throws.
 * The second builds a JavaReport from com.crashlytics.android.core by reflection over two
 * temporary files. It checks the report's accessors, its empty header map that refuses changes,
 * and that remove deletes both files; the call helper makes each reflective no-argument
 * invocation.
 */
package com.seltaria.dumplingrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;

/** Jobs 16 and 17: push messages reach the app's service; crash report files. */
@RunWith(RobolectricTestRunner.class)
public class SystemEntriesTest {

    @Test
    public void pushMessagesReachTheService() {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so the service found must be one the app
        // itself declares.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().resolveService(event, 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), resolved.serviceInfo.name);

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, event)
                .create().startCommand(0, 1).get();
        // After a start with id 1, the service has stopped itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        Bundle data = new Bundle();
        // RemoteMessage is built from a Bundle holding a message id and a notification body;
        // nothing after this is asserted, so the two calls below fail the test only by throwing.
        data.putString("google.message_id", "1");
        data.putString("gcm.notification.body", "New dumpling recipes");
        service.onMessageReceived(new RemoteMessage(data));
        service.onNewToken("token");
    }

    @Test
    public void crashReportOverItsFiles() throws Exception {
        File first = Files.createTempFile("crash", ".cls").toFile();
        // The report's name and file come from the first file only, but remove must delete both.
        File second = Files.createTempFile("crash", ".cls_temp").toFile();
        Class<?> type = Class.forName("com.crashlytics.android.core.JavaReport");
        Constructor<?> make = type.getDeclaredConstructor(String.class, File[].class);
        make.setAccessible(true);
        // The constructor is made accessible before use, so the test works whatever its access
        // level.
        Object report = make.newInstance("5F1A-0001", new File[] {first, second});

        assertEquals(first.getName(), call(report, "getFileName"));
        assertSame(first, call(report, "getFile"));
        assertEquals("5F1A-0001", call(report, "getIdentifier"));
        // The type is compared by name, so the test needs no reference to the enum.
        assertEquals("JAVA", call(report, "getType").toString());
        Map<?, ?> headers = (Map<?, ?>) call(report, "getCustomHeaders");
        assertTrue(headers.isEmpty());
        // The headers must reject changes: put has to throw UnsupportedOperationException, and
        // reaching the next line fails the test.
        try {
            ((Map<String, String>) headers).put("x", "y");
            throw new AssertionError("headers changed");
        } catch (UnsupportedOperationException expected) {
        }
        call(report, "remove");
        assertFalse(first.exists());
        assertFalse(second.exists());
    }

    private static Object call(Object target, String method) throws Exception {
        // getDeclaredMethod finds only methods that the report's own class declares, not inherited
        // ones, and setAccessible lets non-public ones be called.
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
