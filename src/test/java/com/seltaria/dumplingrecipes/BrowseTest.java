/*
 * Robolectric tests driving the browsing screens end to end on a tall 800x1600dp configuration:
 * the home tab, category lists with their six sort orders, the Find screen and its search intents,
 * and the rule that hides ads. Screens are mostly reached by following the intent the previous
 * screen started, and reviews are written straight into the database under
 * posts/user-posts/<number> before or while a screen is shown. Each action is followed by idling
 * the main looper so database callbacks and layout run before the assertions. FeedbacksTest reuses
 * follow from here.
 */
package com.seltaria.dumplingrecipes;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Home tab, category list, Find and SearchActivity; and the rule that keeps ads away while premium or rewarded. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1600dp")
public class BrowseTest {

    /**
     * Runs before and after every test: the database instance lives for the whole run, so clearing
     * it keeps one test's reviews out of another's counts.
     */
    @Before
    @After
    public void clearDatabase() {
        FirebaseDatabase.getInstance().getReference().setValue(null);
    }

    /**
     * Half a second of looper time lets database callbacks and the rebinds they post finish before
     * the next assertion.
     */
    static void idle() {
        AppHost.idle(500);
    }

    /** Reviews with these stars (5 and 3 if none given) on the recipe with this number. */
    static void review(int number, int... given) {
        // Reviews are keyed "u" plus the star value, so repeated values collapse: review(n, 5, 5)
        // stores one review. setValue replaces the node, so a later call for the same number
        // discards earlier reviews there. The default pair 5 and 3 gives a count of 2 and a mean
        // of 4.
        Map<String, Object> reviews = new HashMap<>();
        for (int stars : given.length > 0 ? given : new int[] {5, 3}) {
            Map<String, Object> review = new HashMap<>();
            review.put("starCount", stars);
            reviews.put("u" + stars, review);
        }
        FirebaseDatabase.getInstance().getReference().child("posts").child("user-posts")
                .child(String.valueOf(number)).setValue(reviews);
        idle();
    }

    static HomeActivity openHome() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /** Opens the activity that `from` started last, checking that it is of the class given. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the most recently started intent from the shadow, consuming it; if the screen
        // started nothing, the next line fails with a NullPointerException.
        Intent next = AppHost.started(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return screen;
    }

    /** The recipe that `from` opened last in RecipeActivity. */
    @SuppressWarnings("unchecked")
    static Recipe opened(Activity from) {
        Intent next = AppHost.started(from);
        assertEquals(RecipeActivity.class.getName(), next.getComponent().getClassName());
        // RecipeActivity receives its recipe as a serialized ArrayList under "numRecipe"; the
        // opened recipe is its first element.
        return ((ArrayList<Recipe>) next.getSerializableExtra("numRecipe")).get(0);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static float stars(View root, int id) {
        return ((android.widget.RatingBar) root.findViewById(id)).getRating();
    }

    /**
     * Runs the toolbar menu item's action as a tap would, then idles.
     */
    static void menu(Activity screen, int item) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The rows of Home's first tab: the recipe of the day, then the four category rows. */
    static RecyclerView homeRows(HomeActivity home) {
        // Null when no OneTabFragment is attached.
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof OneTabFragment) return f.getView().findViewById(R.id.recycleView);
        return null;
    }

    /**
     * Position in HomeActivity's recipe list of the first exact title match, or -1 when none
     * matches.
     */
    static int indexOf(String title) {
        for (int i = 0; i < HomeActivity.Companion.getRecipes().size(); i++)
            if (HomeActivity.Companion.getRecipes().get(i).getTitle().equals(title)) return i;
        return -1;
    }

    /** The texts of one view in each row of a list; rows without it (the footer) are left out. */
    static List<String> texts(RecyclerView list, int id) {
        // RecyclerView children are only the attached row views, not every adapter item; the tall
        // screen configuration keeps all rows of these short lists attached.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    @Test
    public void homeTabShowsRecipeOfTheDayAndCategoryRows() {
        HomeActivity home = openHome();
        RecyclerView rows = homeRows(home);
        View top = rows.getChildAt(0);
        // The recipe of the day is recognised by the title its row shows.
        int day = indexOf(text(top, R.id.titleRandom));
        Recipe recipe = HomeActivity.Companion.getRecipes().get(day);
        // The row shows the ingredients on one line, each newline replaced by a space.
        assertEquals(recipe.getIngredients().replace("\n", " "), text(top, R.id.textIngredients));
        // Default reviews 5 and 3: count 2, mean (5 + 3) / 2 = 4 stars.
        review(recipe.getNumber());
        // Fetched again because the rebind after the database change may give this position a
        // different view.
        top = rows.getChildAt(0);
        assertEquals("2", text(top, R.id.kolRandom));
        assertEquals(4f, stars(top, R.id.barRandom), 0f);
        top.findViewById(R.id.mainLayout).performClick();
        assertEquals(recipe.getTitle(), opened(home).getTitle());

        String[] names = {"Meat dumplings", "Vegetable dumplings", "Sweet dumplings", "Fish dumplings"};
        for (int row = 0; row < 4; row++) {
            // Child row + 1, since child 0 is the recipe of the day; the four category rows follow
            // in order.
            View category = rows.getChildAt(row + 1);
            assertEquals(names[row], text(category, R.id.nameCategory));
            RecyclerView cards = category.findViewById(R.id.recycleView);
            assertEquals(5, cards.getChildCount());
            Set<String> shown = new HashSet<>();
            for (int k = 0; k < 5; k++) {
                View card = cards.getChildAt(k);
                String title = text(card, R.id.textRecipe);
                // Each card's title is collected and must belong to the row's category; the size
                // check below proves the five cards are distinct.
                shown.add(title);
                assertEquals(row, HomeActivity.Companion.getRecipes().get(indexOf(title)).getCategory());
                // Row 2 (category 2 is recipes 11-15) always holds recipe 15, whose id used to lose its leading 5.
                card.performClick();
                assertEquals(title, opened(home).getTitle());
            }
            assertEquals(5, shown.size());
        }
        RecyclerView meat = rows.getChildAt(1).findViewById(R.id.recycleView);
        String reviewed = text(meat.getChildAt(0), R.id.textRecipe);
        // The recipe number is built as 500000 plus the card's position in the recipe list.
        review(500000 + indexOf(reviewed));
        meat = rows.getChildAt(1).findViewById(R.id.recycleView);
        // The day's recipe keeps its reviews from above, so if it is also a meat card it shows 2
        // and 4 as well; every other card shows 0.
        for (int k = 0; k < 5; k++) {
            String title = text(meat.getChildAt(k), R.id.textRecipe);
            boolean has = title.equals(reviewed) || title.equals(recipe.getTitle());
            assertEquals(has ? "2" : "0", text(meat.getChildAt(k), R.id.textKol));
            assertEquals(has ? 4f : 0f, stars(meat.getChildAt(k), R.id.ratingBar), 0f);
        }

        // Child 3 is category row 2 (Sweet dumplings), so the list is asked for numCategory 2.
        rows.getChildAt(3).findViewById(R.id.buttonMore).performClick();
        Intent list = AppHost.started(home);
        assertEquals(RecipesListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(2, list.getIntExtra("numCategory", -1));
        // top still refers to the recipe-of-the-day row, which holds the search button.
        top.findViewById(R.id.buttonSearch).performClick();
        assertEquals(FindActivity.class.getName(), AppHost.started(home).getComponent().getClassName());
    }

    static RecipesListActivity openList(HomeActivity home, int row) {
        homeRows(home).getChildAt(row + 1).findViewById(R.id.buttonMore).performClick();
        return follow(home, RecipesListActivity.class);
    }

    @Test
    public void categoryListSortsAndShowsRatings() {
        // Two reviews (5, 3) on 500013 and one 5 on 500011; the orders below bear out that these
        // are Strawberry and Cherry.
        review(500013);
        review(500011, 5);
        RecipesListActivity screen = openList(openHome(), 2);
        RecyclerView list = screen.findViewById(R.id.recycleView);
        Spinner order = screen.findViewById(R.id.spinner);
        String cherry = "Cherry dumplings", cottage = "Cottage cheese dumplings", straw = "Strawberry dumplings",
                blue = "Blueberry dumplings", apple = "Apple and cinnamon dumplings";
        // Spinner positions 0-5. Order 4 ranks by review count: Strawberry 2, Cherry 1, then the
        // unreviewed by title, Apple, Blueberry, Cottage; order 5 ranks by mark: Cherry 5,
        // Strawberry 4, then the same three by title.
        String[][] orders = {
                {cherry, cottage, straw, blue, apple},
                {apple, blue, straw, cottage, cherry},
                {apple, blue, cherry, cottage, straw},
                {straw, cottage, cherry, blue, apple},
                {straw, cherry, apple, blue, cottage},
                {cherry, straw, apple, blue, cottage}};
        for (int o = 0; o < orders.length; o++) {
            order.setSelection(o);
            idle();
            assertEquals("order " + o, Arrays.asList(orders[o]), texts(list, R.id.textTitle));
        }
        order.setSelection(2);
        idle();
        // Alphabetical order puts Strawberry last with count (2), mark "4.0" and 4 stars, and
        // unreviewed Apple first.
        View row = list.getChildAt(4);
        assertEquals(straw, text(row, R.id.textTitle));
        assertEquals("(2)", text(row, R.id.textKol));
        assertEquals("4.0", text(row, R.id.textMark));
        assertEquals(4f, stars(row, R.id.ratingBar), 0f);
        assertEquals("(0)", text(list.getChildAt(0), R.id.textKol));
        // A new review after a re-sort reaches the row of its own recipe only.
        review(500015, 1);
        // Apple is 500015, so the one-star review lands on row 0 while Strawberry's row keeps (2).
        assertEquals("(1)", text(list.getChildAt(0), R.id.textKol));
        assertEquals("(2)", text(list.getChildAt(4), R.id.textKol));
        // row was captured before the new review and still shows Strawberry.
        row.performClick();
        assertEquals(straw, opened(screen).getTitle());
        menu(screen, R.id.action_find);
        assertEquals(FindActivity.class.getName(), AppHost.started(screen).getComponent().getClassName());

        // Meal codes (100-103) list by meal.
        Intent meal = new Intent(screen, RecipesListActivity.class).putExtra("numCategory", 100);
        // Code 100 titles the screen Breakfast; its list includes category 2's Cherry and Cottage
        // cheese dumplings.
        screen = Robolectric.buildActivity(RecipesListActivity.class, meal).setup().get();
        idle();
        assertEquals("Breakfast", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Spinach and cheese dumplings", cherry, cottage, "Ten-minute lazy dumplings"),
                texts(screen.findViewById(R.id.recycleView), R.id.textTitle));
    }

    static ActivityController<FindActivity> openFind() {
        HomeActivity home = openHome();
        // Find is reached through the search button on the recipe-of-the-day row.
        homeRows(home).getChildAt(0).findViewById(R.id.buttonSearch).performClick();
        ActivityController<FindActivity> find = Robolectric.buildActivity(FindActivity.class, AppHost.started(home)).setup();
        idle();
        return find;
    }

    /**
     * search_src_text is the SearchView's text field; setting its text fires the query listener as
     * typing would.
     */
    static void type(Activity screen, String text) {
        ((TextView) screen.findViewById(R.id.search_src_text)).setText(text);
        idle();
    }

    @Test
    public void findFiltersByTitleAndIngredientsInTheChosenOrder() {
        ActivityController<FindActivity> controller = openFind();
        FindActivity find = controller.get();
        RecyclerView list = find.findViewById(R.id.recipeListFind);
        assertEquals(32, list.getAdapter().getItemCount());
        ((Spinner) find.findViewById(R.id.spinner)).setSelection(3);
        idle();
        // Position 3 is reverse title order, as in the category list. Upper-case DILL still
        // matches, so case is ignored; Sour cream and garlic sauce has no dill in its title, so
        // ingredients are searched too.
        type(find, "DILL");
        assertEquals(Arrays.asList("Sour cream and garlic sauce", "Cod and dill dumplings",
                "Chicken dumplings with dill"), texts(list, R.id.recipeTitle));
        ((Spinner) find.findViewById(R.id.spinner)).setSelection(0);
        idle();
        // Position 0 gives these three in the opposite order.
        assertEquals(Arrays.asList("Chicken dumplings with dill", "Cod and dill dumplings",
                "Sour cream and garlic sauce"), texts(list, R.id.recipeTitle));
        list.getChildAt(2).performClick();
        assertEquals("Sour cream and garlic sauce", opened(find).getTitle());
        // Only Cherry dumplings matches "cherries", a word its title lacks, so the match comes
        // from its ingredients.
        type(find, "cherries");
        assertEquals(Arrays.asList("Cherry dumplings"), texts(list, R.id.recipeTitle));
        type(find, "no such dumpling");
        // No match still leaves one adapter item, not zero.
        assertEquals(1, list.getAdapter().getItemCount());

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cheese");
        // newIntent delivers ACTION_SEARCH to the running screen: its query fills the search field
        // and filters to four recipes.
        controller.newIntent(search);
        idle();
        assertEquals("cheese", text(find, R.id.search_src_text));
        assertEquals(4, texts(list, R.id.recipeTitle).size());

        // With the package set, the manifest resolves ACTION_SEARCH to SearchActivity rather than
        // FindActivity; that screen's first text reads "Find a recipe".
        Intent own = new Intent(Intent.ACTION_SEARCH).setPackage(find.getPackageName()).putExtra(SearchManager.QUERY, "cheese");
        own.setComponent(find.getPackageManager().resolveActivity(own, 0).activityInfo.getComponentName());
        assertEquals(SearchActivity.class.getName(), own.getComponent().getClassName());
        SearchActivity searchScreen = Robolectric.buildActivity(SearchActivity.class, own).setup().get();
        ViewGroup content = searchScreen.findViewById(android.R.id.content);
        assertEquals("Find a recipe", ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    /** Whether the screen asked for a banner: an AdView of it is loading one. */
    static boolean banner(Activity screen) {
        // A depth-first walk of the window's views, true at the first AdView that is loading.
        return loading(screen.getWindow().getDecorView());
    }

    static boolean loading(View view) {
        if (view instanceof AdView && ((AdView) view).isLoading()) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (loading(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    @Test
    public void adsStayAwayWhilePremiumOrRewarded() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Reward times one hour and 25 hours ago; the states show a reward hides ads at one hour
        // but no longer at 25, so its window ends somewhere in between.
        String hour = String.valueOf(now - 3600_000L), dayAndHour = String.valueOf(now - 25 * 3600_000L);
        // premium value, reward time, whether ads show
        Object[][] states = {{"", "", true}, {"1", "", false}, {"", hour, false}, {"", dayAndHour, true}};
        // interstitialAd is private; reflection reads whether RecipeActivity prepared an
        // interstitial.
        java.lang.reflect.Field interstitial = RecipeActivity.class.getDeclaredField("interstitialAd");
        interstitial.setAccessible(true);
        for (Object[] state : states) {
            // An empty string means no premium or no reward; commit writes synchronously before
            // any screen reads the preferences.
            app.getSharedPreferences("premium", 0).edit().putString("numbers", (String) state[0]).commit();
            app.getSharedPreferences("reward", 0).edit().putString("numbers", (String) state[1]).commit();
            boolean ads = (Boolean) state[2];
            // Each state opens fresh screens, so each reads the preferences just written.
            HomeActivity home = openHome();
            assertEquals(ads, banner(home));
            RecipesListActivity list = openList(home, 0);
            assertEquals(ads, banner(list));
            menu(list, R.id.action_find);
            assertEquals(ads, banner(follow(list, FindActivity.class)));
            // openRecipe takes the recipe number as a string.
            home.openRecipe("500001");
            RecipeActivity recipe = follow(home, RecipeActivity.class);
            assertEquals(ads, banner(recipe));
            assertEquals(ads, interstitial.get(recipe) != null);
            menu(recipe, R.id.itemKcal);
            assertEquals(ads, banner(follow(recipe, KcalActivity.class)));
        }
    }
}
