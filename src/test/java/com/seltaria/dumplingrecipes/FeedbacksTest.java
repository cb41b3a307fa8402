/*
 * Signs a user in, opens a recipe, follows its rate button to the reviews screen and sends two
 * reviews from two accounts, checking both the review list and the recipe screen's live count and
 * mean. Each new account is signed in on creation, so the second review is written under a
 * different uid.
 */
package com.seltaria.dumplingrecipes;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: reviews opened from a recipe, sent by two users, counted by the recipe's rating. */
@RunWith(RobolectricTestRunner.class)
public class FeedbacksTest {

    private static void idle() {
        AppHost.idle(100);
    }

    /**
     * The new account replaces the signed-in one; it has no display name, so its reviews show its
     * e-mail.
     */
    private static void signUp(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12");
        idle();
    }

    /**
     * Stars and text are set on the form views, then buttonOk sends.
     */
    private static void send(FeedbacksActivity screen, int stars, String text) {
        ((RatingBar) screen.findViewById(R.id.ratingSend)).setRating(stars);
        ((EditText) screen.findViewById(R.id.textFeedback)).setText(text);
        screen.findViewById(R.id.buttonOk).performClick();
        idle();
    }

    @Test
    public void reviewsAreListedAndCounted() {
        signUp("first.reviewer@example.com");
        RecipeActivity recipe = SendRecipeSyncTest.openRecipe();
        // The recipe screen stays alive and must update its own count from the database as reviews
        // arrive.
        assertEquals("(0)", ((TextView) recipe.findViewById(R.id.textKol)).getText().toString());

        recipe.findViewById(R.id.buttonRate).performClick();
        FeedbacksActivity screen = BrowseTest.follow(recipe, FeedbacksActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycleView);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sendView).getVisibility());

        send(screen, 4, "Tender and juicy");
        View row = list.getChildAt(0);
        assertEquals("first.reviewer@example.com", ((TextView) row.findViewById(R.id.textAuthor)).getText().toString());
        assertEquals("Tender and juicy", ((TextView) row.findViewById(R.id.textBody)).getText().toString());
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals("(1)", ((TextView) recipe.findViewById(R.id.textKol)).getText().toString());
        assertEquals("4.0", ((TextView) recipe.findViewById(R.id.textMark)).getText().toString());
        assertEquals(4f, ((RatingBar) recipe.findViewById(R.id.ratingBar)).getRating(), 0f);

        signUp("second.reviewer@example.com");
        // A second uid adds a row instead of replacing the first: count 2, mean (4 + 2) / 2 = 3.0.
        send(screen, 2, "Too salty");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("(2)", ((TextView) recipe.findViewById(R.id.textKol)).getText().toString());
        assertEquals("3.0", ((TextView) recipe.findViewById(R.id.textMark)).getText().toString());
        assertEquals(3f, ((RatingBar) recipe.findViewById(R.id.ratingBar)).getRating(), 0f);
    }
}
