/*
 * Exercises RecipeActivity and the favourites, shopping and calorie screens, driven from a
 * HomeActivity controller in a tall 800×1600 dp configuration. Recipes are opened through
 * openRecipe, which calls Home's openRecipe, pauses Home and follows the started intent into the
 * new activity, so a test resumes Home before it opens another. State is checked where the app
 * keeps it: preference files whose numbers string joins six-digit recipe ids, and a shoplist.json
 * that groups cart ingredients by recipe title. clean() runs before and after each test to empty
 * the database, sign out and delete that file so tests stay independent. Helpers from BrowseTest
 * and SendRecipeSyncTest read texts, menus and fragments.
 */
package com.seltaria.dumplingrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Recipe screen, shopping cart from a recipe, favourites tab, shopping tab, calorie table; kcal by device language. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1600dp")
public class RecipeTest {
    /**
     * Relative path of the app's shopping list file; tests write it to seed the shopping tab and
     * read it back to check cart changes.
     */
    static final File SHOPLIST = new File("data/data/com.seltaria.dumplingrecipes/shoplist.json");
    /**
     * Title the tests expect for recipe 500002, and for recipe 2 under the ru locale.
     */
    static final String LAMB = "Lamb dumplings with cumin";

    @Before
    @After
    public void clean() throws Exception {
        AppHost.clearSnackbarQueue();
        // Writing null at the root empties the whole database.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        FirebaseAuth.getInstance().signOut();
        // delete() returns false without throwing when the file does not exist.
        SHOPLIST.delete();
    }

    static void idle() {
        AppHost.idle(500);
    }

    /** Opens the recipe with this id the way Home's cards, favourites and shopping list do. */
    static RecipeActivity openRecipe(ActivityController<HomeActivity> home, String id) {
        // Home is paused as if covered by the new screen, and BrowseTest.follow turns the intent
        // Home started into a RecipeActivity.
        home.get().openRecipe(id);
        home.pause();
        return BrowseTest.follow(home.get(), RecipeActivity.class);
    }

    static int image(View view, int id) {
        // Compares icons by the drawable resource the ImageView's drawable was created from.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String prefs(Context context, String name) {
        // Yields an empty string when the file or key is missing.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString("numbers", "");
    }

    static String shoplist() throws Exception {
        return new String(Files.readAllBytes(SHOPLIST.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void recipeScreenShowsTheRecipeAndItsActions() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Seeds review data for recipe 500002 before the screen opens.
        BrowseTest.review(500002);
        RecipeActivity recipe = openRecipe(home, "500002");
        assertEquals(LAMB, BrowseTest.text(recipe, R.id.recipeTitle));
        assertEquals("Aigerim", BrowseTest.text(recipe, R.id.textName));
        // In the default language the kcal line stays hidden; the ru test checks the opposite.
        assertEquals(View.GONE, recipe.findViewById(R.id.textKcal).getVisibility());
        assertEquals("(2)", BrowseTest.text(recipe, R.id.textKol));
        assertEquals("4.0", BrowseTest.text(recipe, R.id.textMark));
        assertEquals(Arrays.asList("400 g lamb mince", "1 tsp ground cumin", "2 onions", "Salt and pepper",
                "1 batch of dumpling dough"), BrowseTest.texts(recipe.findViewById(R.id.recipeList), R.id.textIngredient));
        RecyclerView steps = recipe.findViewById(R.id.directList);
        assertEquals(Arrays.asList("1", "2", "3"), BrowseTest.texts(steps, R.id.mark));
        assertEquals(Arrays.asList("Mix the lamb with onion, cumin, salt and pepper.", "Fill and seal the dumplings.",
                "Boil for 8 minutes."), BrowseTest.texts(steps, R.id.textDirect));
        // Reads FirebaseAppIndex's private list of indexed items; the last entry must be the
        // opened recipe, with its first ingredient as description.
        java.lang.reflect.Field index = FirebaseAppIndex.class.getDeclaredField("indexables");
        index.setAccessible(true);
        List<?> indexed = (List<?>) index.get(FirebaseAppIndex.getInstance());
        String page = indexed.get(indexed.size() - 1).toString();
        assertTrue(page, page.contains("name=" + LAMB + ", description=400 g lamb mince, "));

        // A first tap stores 500002 in myfavoritesnew and fills the heart; the second tap empties
        // the list and restores the outline.
        recipe.findViewById(R.id.imageFavor).performClick();
        idle();
        assertEquals(R.drawable.ic_heart_white_36dp, image(recipe.getWindow().getDecorView(), R.id.imageFavor));
        assertEquals("500002", prefs(recipe, "myfavoritesnew"));
        assertEquals("Added to favourites", AppHost.snackbar(recipe));
        recipe.findViewById(R.id.imageFavor).performClick();
        idle();
        assertEquals(R.drawable.ic_heart_outline_white_36dp, image(recipe.getWindow().getDecorView(), R.id.imageFavor));
        assertEquals("", prefs(recipe, "myfavoritesnew"));
        assertEquals("Removed from favourites", AppHost.snackbar(recipe));
        // Marking as cooked writes the id to the separate mymade file.
        recipe.findViewById(R.id.buttonMade).performClick();
        idle();
        assertEquals("500002", prefs(recipe, "mymade"));
        assertEquals("Marked as cooked", AppHost.snackbar(recipe));

        BrowseTest.menu(recipe, R.id.itemKcal);
        assertEquals(KcalActivity.class.getName(), AppHost.started(recipe).getComponent().getClassName());
        recipe.findViewById(R.id.buttonPlan).performClick();
        // Planning first requests WRITE_CALENDAR, which shows up as a started permission-request
        // intent.
        assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(recipe).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, AppHost.started(recipe).getAction());
        // Granting in the shadow and replaying the result makes the activity start a calendar
        // insert.
        shadowOf(recipe.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        recipe.onRequestPermissionsResult(shadowOf(recipe).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_CALENDAR}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent event = AppHost.started(recipe);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        // The expected title has a space before its closing quote, as the app builds it.
        assertEquals("Cook \"" + LAMB + " \"", event.getStringExtra(CalendarContract.Events.TITLE));

        recipe.findViewById(R.id.rateView).performClick();
        assertEquals(FeedbacksActivity.class.getName(), AppHost.started(recipe).getComponent().getClassName());
        // Offline, the rating view must start nothing and show the snackbar instead.
        shadowOf((ConnectivityManager) recipe.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        recipe.findViewById(R.id.rateView).performClick();
        idle();
        assertEquals(null, AppHost.started(recipe));
        assertEquals("No internet connection", AppHost.snackbar(recipe));

        // Home was paused by openRecipe and must resume before the next recipe opens.
        home.resume();
        recipe = openRecipe(home, "500000");
        // Recipe 500000 has no author, so both author views are gone.
        assertEquals(View.GONE, recipe.findViewById(R.id.textName).getVisibility());
        assertEquals(View.GONE, recipe.findViewById(R.id.textAuthor).getVisibility());
    }

    @Test
    public void cartTakesIngredientsInAndOut() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        RecipeActivity recipe = openRecipe(home, "500002");
        RecyclerView list = recipe.findViewById(R.id.recipeList);
        Button all = recipe.findViewById(R.id.buttonAddAll);
        // With nothing in the cart, the add-all button is hidden.
        assertEquals(View.INVISIBLE, all.getVisibility());
        // Tapping the first row stores that ingredient under the recipe title with key 0.
        list.getChildAt(0).performClick();
        idle();
        assertEquals(R.drawable.icon_shopping_checked, image(list.getChildAt(0), R.id.imageCart));
        assertEquals("{\"Ingredients\":[{\"" + LAMB + "\":[{\"0\":\"400 g lamb mince\"}]}]}", shoplist());
        assertEquals("Added to shopping list", AppHost.snackbar(recipe));
        assertEquals(View.VISIBLE, all.getVisibility());
        assertEquals("Add all to shopping list", all.getText().toString());
        all.performClick();
        idle();
        assertEquals("Remove all from shopping list", all.getText().toString());
        // Add all puts all five ingredients into the recipe's list.
        assertEquals(5, new JSONObject(shoplist()).getJSONArray("Ingredients").getJSONObject(0).getJSONArray(LAMB).length());
        list.getChildAt(0).performClick();
        idle();
        assertEquals(R.drawable.icon_shopping_uncheck, image(list.getChildAt(0), R.id.imageCart));
        // Taking the first ingredient out leaves four entries, renumbered from 0: cumin 0, onions
        // 1, salt 2, dough 3.
        assertEquals("{\"Ingredients\":[{\"" + LAMB + "\":[{\"0\":\"1 tsp ground cumin\"},{\"1\":\"2 onions\"},"
                + "{\"2\":\"Salt and pepper\"},{\"3\":\"1 batch of dumpling dough\"}]}]}", shoplist());
        assertEquals("Add all to shopping list", all.getText().toString());

        // A reopened recipe checks rows 1 to 4 from the stored file and leaves row 0 unchecked.
        home.resume();
        recipe = openRecipe(home, "500002");
        list = recipe.findViewById(R.id.recipeList);
        all = recipe.findViewById(R.id.buttonAddAll);
        assertEquals(R.drawable.icon_shopping_uncheck, image(list.getChildAt(0), R.id.imageCart));
        for (int i = 1; i < 5; i++) assertEquals(R.drawable.icon_shopping_checked, image(list.getChildAt(i), R.id.imageCart));
        assertEquals(View.VISIBLE, all.getVisibility());
        // With some rows checked, add all checks the rest; a second press removes them all and
        // leaves an empty array.
        all.performClick();
        idle();
        assertEquals(R.drawable.icon_shopping_checked, image(list.getChildAt(0), R.id.imageCart));
        all.performClick();
        idle();
        for (int i = 0; i < 5; i++) assertEquals(R.drawable.icon_shopping_uncheck, image(list.getChildAt(i), R.id.imageCart));
        assertEquals("{\"Ingredients\":[]}", shoplist());
        assertEquals(View.INVISIBLE, all.getVisibility());
        assertEquals("Removed from shopping list", AppHost.snackbar(recipe));
    }

    /** Selects a tab of Home's own tab bar (the favourites tab holds a second one with the same id). */
    static void homeTab(HomeActivity home, int position) {
        // Only direct children of mainLayout are searched, which skips the favourites tab's nested
        // bar with the same id.
        ViewGroup main = home.findViewById(R.id.mainLayout);
        for (int i = 0; i < main.getChildCount(); i++)
            if (main.getChildAt(i) instanceof TabLayout) ((TabLayout) main.getChildAt(i)).getTabAt(position).select();
        idle();
    }

    @Test
    public void favouritesTabListsSavedAndCookedRecipes() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // An id kept while the app ran in a language with its own numbering: this language's lists leave it out.
        for (String list : new String[] {"myfavoritesnew", "mymade"})
            home.get().getSharedPreferences(list, Context.MODE_PRIVATE).edit().putString("numbers", "000007").commit();
        // Recipe 500011 is saved before 500002, so its Cherry dumplings title comes first in the
        // list.
        openRecipe(home, "500011").findViewById(R.id.imageFavor).performClick();
        home.resume();
        RecipeActivity lamb = openRecipe(home, "500002");
        lamb.findViewById(R.id.imageFavor).performClick();
        lamb.findViewById(R.id.buttonMade).performClick();
        idle();
        home.resume();
        // Tab 1 of Home holds favourites, whose first inner page lists saved recipes.
        homeTab(home.get(), 1);
        Fragment tab = SendRecipeSyncTest.fragment(home.get().getSupportFragmentManager(), FavoritesFragment.class);
        View best = SendRecipeSyncTest.fragment(tab.getChildFragmentManager(), FavoritesFragment2.class).getView();
        RecyclerView saved = best.findViewById(R.id.recycleView);
        assertEquals(Arrays.asList("Cherry dumplings", LAMB), BrowseTest.texts(saved, R.id.textTitle));
        saved.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        idle();
        assertEquals(Arrays.asList(LAMB), BrowseTest.texts(saved, R.id.textTitle));
        // The kept foreign id stays first: 000007 followed by 500002 once 500011 is deleted.
        assertEquals("000007500002", prefs(home.get(), "myfavoritesnew"));
        saved.getChildAt(0).performClick();
        assertEquals(LAMB, BrowseTest.opened(home.get()).getTitle());

        ((TabLayout) tab.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        // The inner tab at position 1 lists cooked recipes.
        View cooked = SendRecipeSyncTest.fragment(tab.getChildFragmentManager(), FavoritesFragment3.class).getView();
        RecyclerView made = cooked.findViewById(R.id.recycleView);
        assertEquals(Arrays.asList(LAMB), BrowseTest.texts(made, R.id.textTitle));
        made.getChildAt(0).performClick();
        assertEquals(LAMB, BrowseTest.opened(home.get()).getTitle());
        made.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        idle();
        // Removing the lamb recipe from cooked leaves only the foreign id.
        assertEquals("000007", prefs(home.get(), "mymade"));
    }

    @Test
    public void shoppingTabChecksDeletesAndOpensRecipes() throws Exception {
        // Seeds two groups: lamb with two ingredients and cherries with one.
        Files.write(SHOPLIST.toPath(), ("{\"Ingredients\":[{\"" + LAMB + "\":[{\"0\":\"400 g lamb mince\"},{\"1\":\"2 onions\"}]},"
                + "{\"Cherry dumplings\":[{\"0\":\"400 g pitted cherries\"}]}]}").getBytes(StandardCharsets.UTF_8));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        homeTab(home, 2);
        ViewGroup list = SendRecipeSyncTest.fragment(home.getSupportFragmentManager(), ShoppingFragment.class)
                .getView().findViewById(R.id.shoppingList);
        // Five rows: each header plus its children, 1+2 for lamb and 1+1 for cherries, so row 2 is
        // onions and row 4 cherries.
        assertEquals(5, list.getChildCount());
        assertEquals(LAMB, BrowseTest.text(list.getChildAt(0), R.id.nameOfRecipe));
        assertEquals("2 onions", BrowseTest.text(list.getChildAt(2), R.id.textIngredient));
        assertEquals("Cherry dumplings", BrowseTest.text(list.getChildAt(3), R.id.nameOfRecipe));
        View delete = home.findViewById(R.id.buttonDel);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertEquals(View.INVISIBLE, delete.getVisibility());

        // Checking a row shows the delete button and turns the navigation icon into a back arrow.
        list.getChildAt(2).performClick();
        idle();
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals(R.drawable.icon_shopping_checked, image(list.getChildAt(2), R.id.imageCart));
        // Drawn again, the row keeps its check.
        View redrawn = ((ExpandableListView) list).getExpandableListAdapter().getChildView(0, 1, false, null, list);
        assertEquals(R.drawable.icon_shopping_checked, image(redrawn, R.id.imageCart));
        assertEquals(R.drawable.ic_arrow_left_black_24dp, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        // Clicking the navigation button cancels the selection, hiding delete and unchecking the
        // row.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        idle();
        assertEquals(View.INVISIBLE, delete.getVisibility());
        assertEquals(R.drawable.icon_shopping_uncheck, image(list.getChildAt(2), R.id.imageCart));

        // Checks onions and cherries and deletes them; the emptied cherry group is dropped,
        // leaving the lamb header and one child.
        list.getChildAt(2).performClick();
        list.getChildAt(4).performClick();
        delete.performClick();
        idle();
        assertEquals(2, list.getChildCount());
        assertEquals("400 g lamb mince", BrowseTest.text(list.getChildAt(1), R.id.textIngredient));
        assertEquals("{\"Ingredients\":[{\"" + LAMB + "\":[{\"0\":\"400 g lamb mince\"}]}]}", shoplist());
        assertEquals("Checked items deleted", AppHost.snackbar(home));
        assertEquals(View.INVISIBLE, delete.getVisibility());
        // Tapping a group header opens its recipe.
        list.getChildAt(0).performClick();
        assertEquals(LAMB, BrowseTest.opened(home).getTitle());
    }

    /**
     * Texts of textName, textProt, textFat, textCarb and textKcal in one row; getChildAt counts
     * shown rows, so position matches the adapter only while the list sits at the top.
     */
    static List<String> row(ListView list, int position) {
        View row = list.getChildAt(position);
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.textName, R.id.textProt, R.id.textFat, R.id.textCarb, R.id.textKcal})
            texts.add(BrowseTest.text(row, id));
        return texts;
    }

    @Test
    public void calorieTableFiltersProducts() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        RecipeActivity recipe = openRecipe(home, "500002");
        BrowseTest.menu(recipe, R.id.itemKcal);
        KcalActivity table = BrowseTest.follow(recipe, KcalActivity.class);
        ListView list = table.findViewById(R.id.kcalList);
        // Unfiltered, the table lists 16 products with wheat flour first.
        assertEquals(16, list.getCount());
        assertEquals(Arrays.asList("Wheat flour", "10.3", "1.1", "70.0", "334"), row(list, 0));
        ((Toolbar) table.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).expandActionView();
        // The search ignores case: CHERR matches two products, cherries first.
        BrowseTest.type(table, "CHERR");
        assertEquals(2, list.getCount());
        assertEquals(Arrays.asList("Cherries", "0.8", "0.5", "11.3", "52"), row(list, 0));
        BrowseTest.type(table, "pineapple");
        assertEquals(1, list.getCount());
    }

    @Test
    public void languagesWithKcalShowItAndTheirOwnTable() {
        // The default locale is process-wide, so the finally block restores it for later tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ru"));
        try {
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            // Under ru the lamb recipe has id 2, and its calorie line is shown.
            RecipeActivity recipe = openRecipe(home, "2");
            assertEquals(LAMB, BrowseTest.text(recipe, R.id.recipeTitle));
            assertEquals(View.VISIBLE, recipe.findViewById(R.id.textKcal).getVisibility());
            assertEquals("Per 100 g: 270 kcal", BrowseTest.text(recipe, R.id.textKcal));
            BrowseTest.menu(recipe, R.id.itemKcal);
            KcalActivity table = BrowseTest.follow(recipe, KcalActivity.class);
            // The ru calorie table is a separate list whose first product is named in Russian.
            assertEquals("Мука пшеничная", row(table.findViewById(R.id.kcalList), 0).get(0));
        } finally {
            Locale.setDefault(before);
        }
    }
}
