/*
 * Runs the app's start-up path and captures the Home screen it reaches. The splash activity is
 * polled once per simulated second, for at most 12 rounds, until AppHost reports an intent it
 * started, and HomeActivity is then built with that intent. The decor view is forced to a
 * 1080×1920 pixel frame, drawn into a bitmap saved as PNG, and then walked by printTexts.
 */
package com.seltaria.dumplingrecipes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host here, Robolectric: `mvn test -Dtest=Launcher`. Creates the manifest's providers,
 * starts the launcher activity, lets time pass until Home is open, writes a screenshot and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        AppHost.createProviders();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = null;
        // The loop stops at the first intent found; if none turns up in 12 rounds, next stays null
        // and Home is built without one.
        for (int s = 0; s < 12 && next == null; s++) {
            AppHost.idle(1000);
            next = AppHost.started(splash);
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        AppHost.idle(1000);
        View root = home.getWindow().getDecorView();
        // EXACTLY specs force the tree to a fixed phone-sized frame, since no real window sizes it
        // here.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The launcher.screenshot system property overrides the path; the default is home.png in
        // the working directory.
        File png = new File(System.getProperty("launcher.screenshot", "home.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        printTexts(root);
    }

    /**
     * Depth-first print of non-empty TextView texts; an invisible or gone view cuts off its whole
     * subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
