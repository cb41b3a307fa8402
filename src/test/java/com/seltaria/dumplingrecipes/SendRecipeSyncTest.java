/*
 * Drives the app's screens under Robolectric to check sending a recipe, and how favourites and the
 * shopping list move between local storage and the Firebase database. Before every test, signedOut
 * resets AppHost's providers and snackbar queue and signs out, so each test chooses its own user
 * with AppHost.signUp. Screens are built with Robolectric.buildActivity, and AppHost.idle runs
 * after each action whose effect is asserted. Recipe tests open the first recipe that RecipeLoader
 * returns, through recipeScreen. Database state is read back through value, which attaches a
 * listener for one idle and then detaches it.
 */
package com.seltaria.dumplingrecipes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Job 13, sending a recipe, and the sync of favourites and the shopping list while signed in. */
@RunWith(RobolectricTestRunner.class)
public class SendRecipeSyncTest {
    /**
     * Root folder under which the sent image and text files are looked for. It comes from the
     * firebase.storage.dir system property; if that property is unset, new File gets null and the
     * class fails to load.
     */
    private static final File STORAGE = new File(System.getProperty("firebase.storage.dir"));

    /**
     * Clears state shared between tests: AppHost's providers, queued snackbar text and any
     * signed-in Firebase user. Tests that need a user sign one up themselves.
     */
    @Before
    public void signedOut() throws Exception {
        AppHost.createProviders();
        AppHost.clearSnackbarQueue();
        FirebaseAuth.getInstance().signOut();
    }

    /** Types into a row the way a user does: focus it, write; the next focus elsewhere keeps the text. */
    private static void write(ViewGroup rows, int row, int id, String text) {
        // Rows are found by their index among the container's children, starting at 0. After a row
        // is deleted, the later rows shift down one index.
        EditText field = rows.getChildAt(row).findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    /**
     * Reaches the send screen as a user does. It taps the drawer entry at adapter position 1 in
     * HomeActivity and checks that the started intent names SendRecipeActivity. It then builds
     * that activity from the same intent, so any extras arrive as they would in the app.
     */
    private static SendRecipeActivity openFromDrawer() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppHost.idle(500);
        RecyclerView items = home.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // relies on the idle above to let the drawer list appear.
        items.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = AppHost.started(home);
        assertEquals(SendRecipeActivity.class.getName(), next.getComponent().getClassName());
        SendRecipeActivity screen = Robolectric.buildActivity(SendRecipeActivity.class, next).setup().get();
        AppHost.idle(100);
        return screen;
    }

    /**
     * Signed out, the screen shows registerView and hides sendView, and its button leads to
     * RegistrationActivity.
     */
    @Test
    public void signedOutGetsSignInButton() {
        SendRecipeActivity screen = openFromDrawer();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.registerView).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.sendView).getVisibility());
        screen.findViewById(R.id.textButton).performClick();
        assertEquals(RegistrationActivity.class.getName(), AppHost.started(screen).getComponent().getClassName());
    }

    /**
     * Native graphics mode makes Bitmap and JPEG handling produce real pixels and bytes, which the
     * byte comparison below depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendRecipe() throws Exception {
        AppHost.signUp("sender@example.com", "secret12", "Sasha");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Removing the expected outputs first means the reads at the end can only pass on files
        // written in this run.
        new File(STORAGE, "NewRecipes/Image/Cherry dumplings.jpg").delete();
        new File(STORAGE, "NewRecipes/Text/Cherry dumplings.txt").delete();
        SendRecipeActivity screen = openFromDrawer();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sendView).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.registerView).getVisibility());
        ((EditText) screen.findViewById(R.id.textTitle)).setText("Cherry dumplings");
        ViewGroup ingredients = screen.findViewById(R.id.layoutIngredients);
        ViewGroup directions = screen.findViewById(R.id.layoutDirections);
        View addIngredient = SignInAccountTest.withText(screen.getWindow().getDecorView(), screen.getString(R.string.label_add_ingredient));
        View addStep = SignInAccountTest.withText(screen.getWindow().getDecorView(), screen.getString(R.string.label_add_step));
        // Three ingredient rows are filled, then row 1 ("1 egg") is deleted. That leaves two rows,
        // "500 g flour" and "300 g cherries", the two lines the text file must list.
        write(ingredients, 0, R.id.editTextIng, "500 g flour");
        addIngredient.performClick();
        write(ingredients, 1, R.id.editTextIng, "1 egg");
        addIngredient.performClick();
        write(ingredients, 2, R.id.editTextIng, "300 g cherries");
        ingredients.getChildAt(1).findViewById(R.id.buttonDel).performClick();
        assertEquals(2, ingredients.getChildCount());
        write(directions, 0, R.id.editTextDir, "Knead the dough.");
        addStep.performClick();
        write(directions, 1, R.id.editTextDir, "Fill and boil.");

        File photo = SignInAccountTest.jpeg("dish.jpg", 64, 48, 1);
        screen.findViewById(R.id.imageRecipe).performClick();
        SignInAccountTest.pickFromGallery(screen, photo);
        // Once a photo is chosen, the text overlay on the image area is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.layoutWithText).getVisibility());

        screen.findViewById(R.id.buttonOk).performClick();
        AppHost.idle(1000);
        // A gallery photo is stored byte for byte as picked, unlike the account photo, which is
        // resampled.
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(STORAGE, "NewRecipes/Image/Cherry dumplings.jpg").toPath()));
        // Expected text layout, with CRLF line ends: the title, an Ingredients block, then
        // Directions numbered from 1. The sender's display name and e-mail close it. The deleted
        // row does not appear.
        assertEquals("Cherry dumplings\r\nIngredients:\r\n\r\n500 g flour\r\n300 g cherries\r\n\r\nDirections:\r\n\r\n"
                        + "1. Knead the dough.\r\n2. Fill and boil.\r\n\r\nSasha\r\nsender@example.com\r\n",
                new String(Files.readAllBytes(new File(STORAGE, "NewRecipes/Text/Cherry dumplings.txt").toPath()), "UTF-8"));
        assertEquals("Recipe sent. Thank you!", AppHost.snackbar(screen));
    }

    /**
     * Covers two photo sources that give no file path. The camera returns only a Bitmap thumbnail.
     * A content provider returns a content address.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendPhotoFromCameraOrAProviderWithoutPaths() throws Exception {
        AppHost.signUp("snap@example.com", "secret12", "Snap");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File camera = new File(STORAGE, "NewRecipes/Image/Camera dumplings.jpg");
        File provided = new File(STORAGE, "NewRecipes/Image/Gallery dumplings.jpg");
        camera.delete();
        provided.delete();
        // The screen is built directly rather than from the drawer; the signed-in user alone
        // decides that sendView shows.
        SendRecipeActivity screen = Robolectric.buildActivity(SendRecipeActivity.class).setup().get();
        AppHost.idle(100);
        File photo = SignInAccountTest.jpeg("dish.jpg", 64, 48, 1);
        ((EditText) screen.findViewById(R.id.textTitle)).setText("Camera dumplings");
        screen.findViewById(R.id.imageRecipe).performClick();
        SignInAccountTest.takePhoto(screen, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        screen.findViewById(R.id.buttonOk).performClick();
        AppHost.idle(1000);
        // The camera image is re-encoded by the screen, so only a non-empty file is required, not
        // particular bytes.
        assertTrue(camera.length() > 0);
        assertEquals("Recipe sent. Thank you!", AppHost.snackbar(screen));

        ((EditText) screen.findViewById(R.id.textTitle)).setText("Gallery dumplings");
        screen.findViewById(R.id.imageRecipe).performClick();
        SignInAccountTest.pickFromGallery(screen, SignInAccountTest.PhotoProvider.serve(photo));
        screen.findViewById(R.id.buttonOk).performClick();
        AppHost.idle(1000);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(provided.toPath()));
        assertEquals("Recipe sent. Thank you!", AppHost.snackbar(screen));
    }

    /**
     * Each send attempt that lacks something shows one message and writes nothing.
     */
    @Test
    public void sendMessages() {
        AppHost.signUp("checker@example.com", "secret12", "Chris");
        SendRecipeActivity screen = Robolectric.buildActivity(SendRecipeActivity.class).setup().get();
        AppHost.idle(100);
        screen.findViewById(R.id.buttonOk).performClick();
        AppHost.idle(1000);
        assertEquals("Enter a title for the recipe", AppHost.snackbar(screen));
        ((EditText) screen.findViewById(R.id.textTitle)).setText("Plain dumplings");
        screen.findViewById(R.id.buttonOk).performClick();
        AppHost.idle(1000);
        assertEquals("Add a photo of the dish", AppHost.snackbar(screen));
        // With no active network the message changes, even though still no photo was added. So the
        // connection is checked before the photo.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.buttonOk).performClick();
        AppHost.idle(1000);
        assertEquals("No internet connection", AppHost.snackbar(screen));
        assertFalse(new File(STORAGE, "NewRecipes/Text/Plain dumplings.txt").exists());
    }

    /** The value the database holds at the path now. */
    private static Object value(String path) {
        // A one-element array lets the anonymous listener store the snapshot value in a local the
        // method can return.
        final Object[] found = new Object[1];
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(path);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                found[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        // The value is seen only if the callback fires during the short idle; otherwise null is
        // returned, the same as for an absent node. The listener is removed afterwards so this
        // probe adds nothing to the listener counts checked in
        // screensReleaseTheirDatabaseListeners.
        ref.addValueEventListener(listener);
        AppHost.idle(10);
        ref.removeEventListener(listener);
        return found[0];
    }

    /** A fresh install: no favourites in preferences, no shopping list file, nothing in the database. */
    private static void freshInstall() {
        // commit writes the cleared preferences synchronously, so the next screen cannot see old
        // favourites.
        RuntimeEnvironment.getApplication().getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().clear().commit();
        RecipeTest.SHOPLIST.delete();
    }

    private static Recipe firstRecipe() {
        // The tests compare titles and ids against this recipe, the first one the loader returns.
        return new RecipeLoader(RuntimeEnvironment.getApplication()).loadRecipes().get(0);
    }

    static RecipeActivity openRecipe() {
        return recipeScreen().get();
    }

    /** The first recipe's screen, opened, with the controller that steps its lifecycle. */
    static ActivityController<RecipeActivity> recipeScreen() {
        ArrayList<Recipe> one = new ArrayList<>();
        one.add(firstRecipe());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RecipeActivity.class).putExtra("numRecipe", one);
        // setup takes the activity through create, start and resume. The controller is returned so
        // a caller can drive later lifecycle steps itself.
        ActivityController<RecipeActivity> recipe = Robolectric.buildActivity(RecipeActivity.class, open).setup();
        AppHost.idle(500);
        return recipe;
    }

    /**
     * Tapping the first row of recipeList puts the recipe's ingredients on the shopping list, as
     * the shopping tests assert.
     */
    private static void tapIngredient(RecipeActivity recipe) {
        RecyclerView list = recipe.findViewById(R.id.recipeList);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.idle(500);
    }

    /**
     * Depth-first search: each fragment is tested before its own children, then the search moves
     * to its siblings. Returns the first instance of the type, or null when none is attached
     * anywhere.
     */
    static <F extends Fragment> F fragment(FragmentManager manager, Class<F> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            F inner = fragment(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    private static HomeActivity openHomeTab(String shortcut) {
        // The shortcut string becomes the intent's action; "favorites" and "shoppingCart" are the
        // two used here.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(shortcut)).setup().get();
        AppHost.idle(1000);
        return home;
    }

    @Test
    public void favouritesFollowTheUser() {
        // Setting the root to null wipes the whole database, so no earlier test's data can satisfy
        // the checks.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        freshInstall();
        AppHost.signUp("fan@example.com", "secret12", "Fan");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        RecipeActivity recipe = openRecipe();
        recipe.findViewById(R.id.imageFavor).performClick();
        AppHost.idle(500);
        // With a user signed in, marking a favourite writes the recipe id under Favorites/ and the
        // user's uid.
        assertEquals(recipe.getRecipeId(), value("Favorites/" + uid));

        // Local state is cleared again, so the favourites tab below can only have filled its list
        // from the database.
        freshInstall();
        HomeActivity home = openHomeTab("favorites");
        FavoritesFragment2 best = fragment(home.getSupportFragmentManager(), FavoritesFragment2.class);
        RecyclerView list = best.getView().findViewById(R.id.recycleView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(firstRecipe().getTitle(), ((TextView) list.getChildAt(0).findViewById(R.id.textTitle)).getText().toString());
        list.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        AppHost.idle(500);
        // Removing the last favourite leaves an empty string at the node, not null.
        assertEquals("", value("Favorites/" + uid));
    }

    @Test
    public void shoppingListFollowsTheUser() throws Exception {
        FirebaseDatabase.getInstance().getReference().setValue(null);
        freshInstall();
        AppHost.signUp("shopper@example.com", "secret12", "Shopper");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        RecipeActivity recipe = openRecipe();
        tapIngredient(recipe);
        // The database copy of the list is read right after the tap, and it must mention the
        // recipe title.
        Object synced = value("Ingredients/" + uid);
        assertTrue(String.valueOf(synced).contains(firstRecipe().getTitle()));

        freshInstall();
        HomeActivity home = openHomeTab("shoppingCart");
        // With the local file gone, the tab rebuilds the list from the database. It then writes
        // back a local file equal to the database value.
        ShoppingFragment shopping = fragment(home.getSupportFragmentManager(), ShoppingFragment.class);
        ExpandableListView list = shopping.getView().findViewById(R.id.shoppingList);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        assertEquals(firstRecipe().getTitle(), ((TextView) group.findViewById(R.id.nameOfRecipe)).getText().toString());
        assertEquals(synced, RecipeTest.shoplist());

        // Another device leaves only another recipe in the list while this one is open: a tap adds it beside that one.
        FirebaseDatabase.getInstance().getReference().child("Ingredients/" + uid)
                .setValue("{\"Ingredients\":[{\"Cherry dumplings\":[{\"0\":\"400 g pitted cherries\"}]}]}");
        AppHost.idle(500);
        tapIngredient(recipe);
        // The list text is passed as the assertion message so a failure shows what the list held.
        assertTrue(RecipeTest.shoplist(), RecipeTest.shoplist().contains("Cherry dumplings"));
        assertTrue(RecipeTest.shoplist().contains(firstRecipe().getTitle()));
    }

    /** Each screen keeps one listener a node while it shows, and none once it has gone. */
    @Test
    public void screensReleaseTheirDatabaseListeners() throws Exception {
        AppHost.signUp("keeper@example.com", "secret12", "Keeper");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The three nodes watched: the user's cart, the user's favourites and the shared ratings
        // posts.
        String cart = "Ingredients/" + uid, favourites = "Favorites/" + uid, ratings = "posts/user-posts";
        ActivityController<RecipeActivity> recipe = recipeScreen();
        // Two full pause, stop, restart, resume cycles. A screen that added listeners on every
        // start without removing them would raise the counts checked next.
        for (int i = 0; i < 2; i++) recipe.pause().stop().restart().resume();
        AppHost.idle(500);
        // The recipe screen holds one listener on the cart, one on favourites and two on ratings.
        assertArrayEquals(new int[] {1, 1, 2}, AppHost.listeners(cart, favourites, ratings));
        recipe.pause().stop().destroy();
        assertArrayEquals(new int[] {0, 0, 0}, AppHost.listeners(cart, favourites, ratings));

        // HomeActivity, opened on the shopping tab, goes only through pause and resume, so it must
        // release its listeners on pause alone.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent("shoppingCart")).setup();
        for (int i = 0; i < 2; i++) home.pause().resume();
        AppHost.idle(500);
        assertArrayEquals(new int[] {1, 1}, AppHost.listeners(cart, favourites));
        home.pause();
        assertArrayEquals(new int[] {0, 0}, AppHost.listeners(cart, favourites));

        // The ratings count left after the home screen is the baseline the list screen must return
        // to.
        int homeRatings = AppHost.listeners(ratings)[0];
        ActivityController<RecipesListActivity> list = Robolectric.buildActivity(RecipesListActivity.class).setup();
        AppHost.idle(500);
        int shown = AppHost.listeners(ratings)[0];
        ((android.widget.Spinner) list.get().findViewById(R.id.spinner)).setSelection(2);
        AppHost.idle(500);
        assertEquals(shown, AppHost.listeners(ratings)[0]);
        list.pause().stop().destroy();
        assertEquals(homeRatings, AppHost.listeners(ratings)[0]);
    }

    /**
     * Signed out, a favourite goes into the "numbers" preference and the ingredients into the
     * local shopping list file, and the database root stays empty.
     */
    @Test
    public void signedOutListsStayLocal() throws Exception {
        FirebaseDatabase.getInstance().getReference().setValue(null);
        freshInstall();
        RecipeActivity recipe = openRecipe();
        recipe.findViewById(R.id.imageFavor).performClick();
        tapIngredient(recipe);
        assertEquals(recipe.getRecipeId(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).getString("numbers", null));
        assertTrue(RecipeTest.shoplist().contains(firstRecipe().getTitle()));
        assertNull(value(""));
    }
}
