/*
 * Drives HomeActivity under Robolectric to check its navigation drawer, the toolbar share action,
 * back-button handling, launcher shortcuts and the dialog for turning off ads. Each test builds
 * the activity through home(), which runs the full lifecycle and then lets 100 ms of scheduled
 * work run before any assertion. Drawer clicks go through clickDrawerItem, which opens the drawer
 * with the toolbar's image button and clicks a row by adapter position, so the tests are tied to
 * the drawer's item order. Outcomes are read back through AppHost, as the last started intent and
 * the snackbar text. The @Before step signs out and resets shared state so that one test's
 * account, snackbar or rating prompt does not reach the next.
 */
package com.seltaria.dumplingrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;

import org.junit.Before;
import java.lang.reflect.Field;
import hotchemi.android.rate.AppRate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** Job 14, the drawer and menu of Home, and job 15, no ads. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
    /**
     * Robolectric's application for the current test, used to read strings and preferences and to
     * reach the shadowed connectivity and package managers.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signOut() throws Exception {
        AppHost.clearSnackbarQueue();
        // Some tests create a user, so signing out gives every test a drawer header in its
        // signed-out state.
        FirebaseAuth.getInstance().signOut();
        // Each test is a new process to the app; the rating library's singleton would outlive it here.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        // The field is private, so access must be opened before it can be written, and a static
        // field takes null as its target object.
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    private static HomeActivity home(Intent intent) {
        // setup() runs create, start, post-create, resume and visible in order, and the idle
        // afterwards lets work posted during start-up run before views are checked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        AppHost.idle(100);
        return home;
    }

    private void offline() {
        // With no active network info, the tests expect the app's online checks to fail and show
        // the no-internet snackbar instead of starting anything.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Opens the drawer from the toolbar's menu button and clicks the item at the position. */
    private static void clickDrawerItem(HomeActivity home, int position) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // Every ImageButton child is clicked, and the test relies on this opening the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        RecyclerView items = home.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // Position 0 is the account header, so menu items start at 1. The holder must already be
        // laid out, otherwise findViewHolderForAdapterPosition returns null and this line throws.
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Gives the click's follow-up work time to run before the caller checks results.
        AppHost.idle(500);
    }

    private void handles(String action, String uri) {
        // Registers a resolver entry so that an ACTION_VIEW intent with exactly this URI resolves
        // to an activity; while checkActivities(true) is on, intents with no entry fail to start.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store.example";
        info.activityInfo.name = "store.example.Page";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action, Uri.parse(uri)), info);
    }

    private static Uri startedUri(HomeActivity home) {
        // Data URI of the intent AppHost reports as started from this activity.
        return AppHost.started(home).getData();
    }

    @Test
    public void drawerItemsAndShare() {
        HomeActivity home = home(null);
        // Item 1 must start SendRecipeActivity by explicit component.
        clickDrawerItem(home, 1);
        assertEquals(SendRecipeActivity.class.getName(), AppHost.started(home).getComponent().getClassName());
        // Item 2 opens a dialog, which is dismissed before the next drawer click.
        clickDrawerItem(home, 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // A store app that shows app pages and a browser: the other apps search falls back to the web.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only these two exact URIs resolve; any other view intent fails while activity checking
        // is on.
        handles(Intent.ACTION_VIEW, "market://details?id=com.seltaria.dumplingrecipes");
        handles(Intent.ACTION_VIEW, "http://play.google.com/store/search?q=pub:ExampleStudio");
        // Item 3 must open the app's own store page through the market: URI registered above.
        clickDrawerItem(home, 3);
        assertEquals(Uri.parse("market://details?id=com.seltaria.dumplingrecipes"), startedUri(home));
        // For item 4 only the http search URI has a handler, so that is the intent that must
        // start.
        clickDrawerItem(home, 4);
        assertEquals(Uri.parse("http://play.google.com/store/search?q=pub:ExampleStudio"), startedUri(home));
        // Turned off again so the mail chooser and share chooser below, which have no resolver
        // entries, can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        clickDrawerItem(home, 5);
        Intent chooser = AppHost.started(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // SENDTO with a bare mailto: URI limits the chooser to mail apps.
        assertEquals(Uri.parse("mailto:"), mail.getData());

        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        // The toolbar share action also goes through a chooser; only the start of the text is
        // checked, so more may follow the invitation message.
        chooser = AppHost.started(home);
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(app.getString(R.string.invitation_message)));

        offline();
        // Offline, items 2 to 5 must each start nothing and show the no-internet snackbar; item 1
        // is left out of the loop.
        for (int position = 2; position <= 5; position++) {
            clickDrawerItem(home, position);
            assertNull(AppHost.started(home));
            assertEquals(app.getString(R.string.noInternetConnection), AppHost.snackbar(home));
        }
    }

    @Test
    public void drawerHeaderFollowsSignIn() {
        HomeActivity home = home(null);
        RecyclerView items = home.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // Position 0 of the drawer list is the header that holds the account name.
        View header = items.findViewHolderForAdapterPosition(0).itemView;
        TextView name = header.findViewById(R.id.textName);
        // While signed out, the header shows the create-account text and opens registration.
        assertEquals(app.getString(R.string.textCreatAccount), name.getText().toString());
        header.findViewById(R.id.layout).performClick();
        assertEquals(RegistrationActivity.class.getName(), AppHost.started(home).getComponent().getClassName());

        // Creating a user also signs it in; the idle lets the task finish before getCurrentUser is
        // read.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("anna.cook@example.com", "secret12");
        AppHost.idle(100);
        FirebaseAuth.getInstance().getCurrentUser().updateProfile(
                new UserProfileChangeRequest.Builder().setDisplayName("Anna Cook").build());
        AppHost.idle(100);
        // A new activity is built so that its header is filled after sign-in.
        home = home(null);
        header = ((RecyclerView) home.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view))
                .findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Anna Cook", ((TextView) header.findViewById(R.id.textName)).getText().toString());
        header.findViewById(R.id.layout).performClick();
        assertEquals(AccountActivity.class.getName(), AppHost.started(home).getComponent().getClassName());
        // Offline, even a signed-in user's header click must start nothing.
        offline();
        header.findViewById(R.id.layout).performClick();
        AppHost.idle(500);
        assertNull(AppHost.started(home));
        assertEquals(app.getString(R.string.noInternetConnection), AppHost.snackbar(home));
    }

    @Test
    public void backTwiceLeavesOrAsksForRating() throws Exception {
        HomeActivity home = home(null);
        // A first back press must not finish the activity, and a second press after 500 ms still
        // does.
        home.onBackPressed();
        AppHost.idle(500);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // The snackbar read after the exit must hold the tap_agan text.
        assertEquals(app.getString(R.string.tap_agan), AppHost.snackbar(home));

        // Launched four times before, installed three days ago: this launch meets the prompt's conditions.
        app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3))
                .putInt("android_rate_launch_times", 4).commit();
        // This new activity reads the rating preferences written above; @Before dropped any
        // earlier AppRate instance.
        home = home(null);
        home.onBackPressed();
        home.onBackPressed();
        // With the prompt's conditions met, the second press shows the rating dialog instead of
        // finishing.
        assertFalse(home.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shortcutsOpenTheirTabs() throws Exception {
        // Resolves the launcher activity and reads its android.app.shortcuts meta-data, which is
        // the resource id of the shortcuts XML.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo main = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        int shortcuts = app.getPackageManager().getActivityInfo(new ComponentName(main.packageName, main.name),
                PackageManager.GET_META_DATA).metaData.getInt("android.app.shortcuts");
        XmlResourceParser xml = app.getResources().getXml(shortcuts);
        String ns = "http://schemas.android.com/apk/res/android";
        // tab counts the intent tags seen: the first shortcut must open tab 1 and the second tab
        // 2.
        int tab = 1;
        // Index 0 is never read, since tab starts at 1.
        String[] titles = {"", app.getString(R.string.textFavorites), app.getString(R.string.shoppingList)};
        for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
            // Only <intent> start tags are used; each gives a shortcut's action, target package
            // and target class.
            if (event != XmlResourceParser.START_TAG || !xml.getName().equals("intent")) continue;
            Intent shortcut = new Intent(xml.getAttributeValue(ns, "action"))
                    .setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"));
            // Each shortcut intent starts its own HomeActivity.
            HomeActivity home = home(shortcut);
            assertEquals(tab, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
            // The selected tab sets its own title.
            assertEquals(titles[tab++], ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
        }
        // Ending at 3 means the XML holds exactly two intent tags.
        assertEquals(3, tab);
    }

    /**
     * Opens the no-ads dialog from drawer item 2, checks the radio button with the given id,
     * presses OK and waits 3 s for whatever the choice starts.
     */
    private static void chooseInNoAdsDialog(HomeActivity home, int choice) {
        clickDrawerItem(home, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(choice)).setChecked(true);
        dialog.findViewById(R.id.buttonOk).performClick();
        AppHost.idle(3000);
    }

    /**
     * Returns the first AdView directly under mainLayout, or null if there is none.
     */
    private static AdView banner(HomeActivity home) {
        ViewGroup layout = home.findViewById(R.id.mainLayout);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof AdView) return (AdView) layout.getChildAt(i);
        return null;
    }

    @Test
    public void noAdsNeedPaymentOrAReward() {
        // Both files keep their value under the key numbers.
        SharedPreferences premium = app.getSharedPreferences("premium", Context.MODE_PRIVATE);
        SharedPreferences reward = app.getSharedPreferences("reward", Context.MODE_PRIVATE);
        HomeActivity home = home(null);
        // Without payment or reward, the banner starts loading an ad.
        assertTrue(banner(home).isLoading());
        // The radioChoosed choice must start nothing and write no premium numbers.
        chooseInNoAdsDialog(home, R.id.radioChoosed);
        assertNull(AppHost.started(home));
        assertEquals("", premium.getString("numbers", ""));
        // Choosing radioAll without a watched video stores no reward time, shows no snackbar and
        // leaves the banner loading.
        chooseInNoAdsDialog(home, R.id.radioAll);
        assertFalse(reward.contains("numbers"));
        assertNull(AppHost.snackbar(home));
        assertTrue(banner(home).isLoading());

        // The ads SDK delivers the reward of a watched video.
        home.onRewarded(new RewardItem() {
            public String getType() { return "reward"; }
            public int getAmount() { return 1; }
        });
        AppHost.idle(500);
        // The reward is kept as a millisecond timestamp string; the default 0 would fail the next
        // check.
        long rewarded = Long.parseLong(reward.getString("numbers", "0"));
        // A gap of under a minute shows the stored time came from the current clock.
        assertTrue(System.currentTimeMillis() - rewarded < 60_000);
        assertEquals(View.INVISIBLE, banner(home).getVisibility());
        assertEquals(app.getString(R.string.adsOff), AppHost.snackbar(home));
        // Choosing radioAll again while the reward lasts only reports that ads are already off.
        chooseInNoAdsDialog(home, R.id.radioAll);
        assertEquals(app.getString(R.string.alreadyHaveNoAds), AppHost.snackbar(home));
        // A new activity started during the reward does not load the banner.
        assertFalse(banner(home(null)).isLoading());

        // A day later the ads come back.
        reward.edit().putString("numbers", String.valueOf(rewarded - TimeUnit.DAYS.toMillis(1))).commit();
        // With the stored time moved back a full day, a new activity loads ads again.
        HomeActivity later = home(null);
        assertTrue(banner(later).isLoading());
        chooseInNoAdsDialog(later, R.id.radioAll);
        // Once the reward has run out, radioAll again shows no snackbar and writes no premium
        // numbers.
        assertNull(AppHost.snackbar(later));
        assertEquals("", premium.getString("numbers", ""));
    }
}
