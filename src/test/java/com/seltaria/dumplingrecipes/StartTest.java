/*
 * Robolectric tests of the splash screen: each builds SplashScreenActivity with some intent, lets
 * time pass with AppHost.idle and reads the intent the screen started with AppHost.started. Some
 * tests then feed that intent to HomeActivity, and the intent Home starts to RecipeActivity, to
 * see which recipe title is shown. A test supplies a recipe update by writing a JSON file under
 * the directory named by the firebase.storage.dir system property, and a successful download
 * leaves a copy at the local path. Both files are deleted around every test, and bundled holds the
 * recipe count RecipeLoader reports once they are gone.
 */
package com.seltaria.dumplingrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.regex.Pattern;

/** Jobs 1 and 2: the start with its recipe update, and the links that open a recipe. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Where a test puts an update for the splash screen to fetch; store also sets its modified
     * time.
     */
    private final File stored = new File(System.getProperty("firebase.storage.dir"), "updates/recipes_update.json");
    /**
     * Relative path where the downloaded update is expected; updateIsDownloadedAndAppended reads
     * it back, and other tests check that it stays absent.
     */
    private final File local = new File("data/data/com.seltaria.dumplingrecipes/recipes_update.json");
    /**
     * Recipe count from RecipeLoader with no update files present, so one downloaded recipe should
     * make Home hold bundled + 1.
     */
    private int bundled;

    /**
     * Runs both before and after each test, so an update left by one test cannot be fetched or
     * loaded in the next; bundled is counted only after both deletes.
     */
    @Before
    @After
    public void clean() {
        stored.delete();
        local.delete();
        bundled = new RecipeLoader(app).loadRecipes().size();
    }

    /**
     * One-recipe update JSON whose number, 500031, is the id updateIsDownloadedAndAppended later
     * asks Home to open; the title is pasted in unescaped, so it must hold no quotes or
     * backslashes.
     */
    private static String update(String title) {
        return "{\"Recipes\":[{\"title\": \"" + title + "\", \"category\": 2, \"ingredients\": \"Flour\", \"direction\": "
                + "\"1. Boil.\", \"number\": 500031, \"meal\": 0, \"new\": 1, \"author\": \"\", \"kcal\": \"\", \"mark\": \"4.0\", \"feeds\": 1}]}";
    }

    /**
     * Writes the update under stored and sets its modified time; the assertTrue fails the test at
     * once if the file system refuses that time.
     */
    private void store(String title, long modified) throws Exception {
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), update(title).getBytes(StandardCharsets.UTF_8));
        assertTrue(stored.setLastModified(modified));
    }

    /** Starts the splash screen with the intent and returns what it starts within the given time. */
    private static Intent start(Intent intent, long millis) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        AppHost.idle(millis);
        return AppHost.started(splash);
    }

    private static Intent splash() {
        return new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
    }

    /**
     * Checks that the intent targets HomeActivity, starts Home with it, starts RecipeActivity with
     * whatever intent Home started, and returns the title shown after 100 ms of idling.
     */
    private static String homeOpensRecipe(Intent toHome) {
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        Intent toRecipe = AppHost.started(home);
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class, toRecipe).setup().get();
        AppHost.idle(100);
        return ((TextView) recipe.findViewById(R.id.recipeTitle)).getText().toString();
    }

    @Test
    public void startOpensHomeAfterThreeSecondsOnce() {
        // Without an intent the splash must wait: nothing is started at 2900 ms, and Home is
        // started by 3100 ms.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AppHost.idle(2900);
        assertNull(AppHost.started(splash));
        AppHost.idle(200);
        Intent home = AppHost.started(splash);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // With no link, the recipe extra is an empty string, not null.
        assertEquals("", home.getStringExtra("numOpenRecipe"));
        // Nothing was stored, so no update file appears.
        assertFalse(local.exists());
        // A further 8 seconds start nothing new, so Home is started only once, and the splash
        // finishes.
        AppHost.idle(8000);
        assertNull(AppHost.started(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutConnectionHomeOpensAfterThreeSeconds() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the update stored below is fresh yet must not be fetched.
        shadowOf(cm).setActiveNetworkInfo(null);
        store("Never fetched", System.currentTimeMillis());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AppHost.idle(2900);
        assertNull(AppHost.started(splash));
        AppHost.idle(200);
        // Home still opens on the same three-second schedule.
        assertEquals(HomeActivity.class.getName(), AppHost.started(splash).getComponent().getClassName());
        assertFalse(local.exists());
    }

    @Test
    public void updateIsDownloadedAndAppended() throws Exception {
        store("Walnut dumplings", System.currentTimeMillis());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // 100 ms in, the download notice is showing, and the update already sits at local byte for
        // byte with the owner's write permission removed.
        AppHost.idle(100);
        TextView text = splash.findViewById(R.id.textDownload);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(app.getString(R.string.downloadUpdate), text.getText().toString());
        assertEquals(update("Walnut dumplings"), new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        assertFalse(Files.getPosixFilePermissions(local.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        AppHost.idle(3000);
        Intent toHome = AppHost.started(splash);
        // Starting Home loads the recipes, and the update's one recipe is appended after the
        // bundled ones, at index bundled.
        Robolectric.buildActivity(HomeActivity.class, toHome).setup();
        assertEquals(bundled + 1, HomeActivity.Companion.getRecipes().size());
        assertEquals("Walnut dumplings", HomeActivity.Companion.getRecipes().get(bundled).getTitle());
        // The same intent with numOpenRecipe 500031 leads to the downloaded recipe.
        assertEquals("Walnut dumplings", homeOpensRecipe(toHome.putExtra("numOpenRecipe", "500031")));
    }

    @Test
    public void linksOpenTheirRecipe() throws Exception {
        // Recipe 500003 is expected at index 3 of the bundled list; these tests pair id 5000nn
        // with index nn, as 500004 with index 4 below.
        String expected = new RecipeLoader(app).loadRecipes().get(3).getTitle();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.url_for_deeplink) + "recipe500003.html"));
        // A web link ending in recipe500003.html must resolve to the splash screen, which passes
        // 500003 on to Home as numOpenRecipe.
        assertEquals(SplashScreenActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Intent toHome = start(view, 3100);
        assertEquals("500003", toHome.getStringExtra("numOpenRecipe"));
        assertEquals(expected, homeOpensRecipe(toHome));

        // An extra named r carries the id as well.
        assertEquals("500003", start(splash().putExtra("r", "500003"), 3100).getStringExtra("numOpenRecipe"));
        // A page link too short to hold a recipe id opens Home with none.
        Intent bare = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.url_for_deeplink) + "recipe.html"));
        assertEquals("", start(bare, 3100).getStringExtra("numOpenRecipe"));

        Intent fromLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dumplingrecipes.example/recipe?num=4"))
                .setClass(app, RecipeActivity.class);
        // A link with num=4 makes RecipeActivity show the recipe at index 4 of the list Home
        // loaded when homeOpensRecipe started it above.
        RecipeActivity byIndex = Robolectric.buildActivity(RecipeActivity.class, fromLink).setup().get();
        assertEquals(HomeActivity.Companion.getRecipes().get(4).getTitle(),
                ((TextView) byIndex.findViewById(R.id.recipeTitle)).getText().toString());

        ((Toolbar) byIndex.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        AppHost.idle(100);
        // Sharing starts a chooser whose wrapped intent's text is a short link: the deep-link
        // domain, a slash and 17 letters or digits.
        Intent chooser = AppHost.started(byIndex);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shortLink = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shortLink.matches(Pattern.quote(app.getString(R.string.domen_deeplink)) + "/[A-Za-z0-9]{17}"));
        // The short link comes back to the app as the data of the intent that starts it.
        Intent again = start(splash().setData(Uri.parse(shortLink)), 3100);
        // The short link made for index 4 brings back id 500004, and Home opens that same recipe.
        assertEquals("500004", again.getStringExtra("numOpenRecipe"));
        assertEquals(HomeActivity.Companion.getRecipes().get(4).getTitle(), homeOpensRecipe(again));
    }
}
