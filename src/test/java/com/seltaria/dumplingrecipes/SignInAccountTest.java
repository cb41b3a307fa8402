/*
 * Tests sign-in, registration, Google and Facebook sign-in, and the account screen under
 * Robolectric, starting each test signed out. Helpers build the inputs the screens need. withText
 * finds a view by its shown text, and jpeg writes a real two-colour JPEG with a chosen EXIF
 * orientation. pickFromGallery and takePhoto answer the photo dialog's started activity with a
 * result, and PhotoProvider serves a file through a content address with no path.
 * SendRecipeSyncTest reuses all of these. Each error is checked as the snackbar text AppHost reads
 * from the screen.
 */
package com.seltaria.dumplingrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

/** Jobs 11 and 12: sign in (e-mail, registration, Google, Facebook) and the account screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInAccountTest {
    /**
     * Firebase's message for a wrong password. The e-mail sign-in, password change and account
     * deletion tests all expect it.
     */
    private static final String WRONG_PASSWORD = "The password is invalid or the user does not have a password.";

    /**
     * Same reset as in SendRecipeSyncTest, so no user or snackbar text leaks between tests.
     */
    @Before
    public void signedOut() throws Exception {
        AppHost.createProviders();
        AppHost.clearSnackbarQueue();
        FirebaseAuth.getInstance().signOut();
    }

    /** The view in the tree that shows the text. */
    static View withText(View view, String text) {
        // Needs an exact, full-text match; the first match in child order wins. Returns null when
        // no view in the tree matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** A real JPEG (left half red, right half blue) with the EXIF orientation given. */
    static File jpeg(String name, int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Blue fills the bitmap, then red covers x from 0 to width/2; at a width of 600, that is x
        // 0 to 300. This left/right split is what the rotation checks look for.
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(0, 0, width / 2f, height, red);
        File file = new File(name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 alters the colours slightly, so callers check colours against thresholds,
            // not exact values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is written into the saved file's EXIF afterwards; the stored pixels
        // stay unturned.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Chooses the gallery in the photo dialog the screen shows, and hands the picked file back. */
    static void pickFromGallery(Activity screen, File picked) {
        pickFromGallery(screen, Uri.fromFile(picked));
    }

    /**
     * Takes any address, so both file and content addresses go through the same dialog flow.
     */
    static void pickFromGallery(Activity screen, Uri picked) {
        // The latest alert dialog must be the photo chooser the screen just opened; its gallery
        // button starts a pick request.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked address is returned as the result's data, where a gallery puts it.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AppHost.idle(100);
    }

    /** Chooses the camera in the photo dialog; the camera hands back a thumbnail and no address, as it does by default. */
    static void takePhoto(Activity screen, Bitmap thumbnail) {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonCamera).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The thumbnail travels in the "data" extra and the result has no data address, so the
        // screen has no file to read.
        shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        AppHost.idle(100);
    }

    /** A gallery as on recent Android: it gives a photo's name and content, but no file path. */
    public static class PhotoProvider extends ContentProvider {
        /**
         * Static, so every provider instance serves the file from the most recent serve call,
         * including across tests.
         */
        static File photo;

        /** The content address of the photo, served by this provider. */
        static Uri serve(File photo) {
            PhotoProvider.photo = photo;
            // Registers the provider under the photos.example authority. The path segment 1 in the
            // returned address is ignored by query and openFile.
            Robolectric.setupContentProvider(PhotoProvider.class, "photos.example");
            return Uri.parse("content://photos.example/1");
        }

        @Override public boolean onCreate() { return true; }

        /**
         * Ignores every argument and returns one row with one column, the display name, which is
         * all the screen can learn about the file's name.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME});
            cursor.addRow(new Object[] {photo.getName()});
            return cursor;
        }

        /**
         * Opens the stored file read-only; the screen reads the photo's bytes through this
         * descriptor.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * The write operations do nothing; the screens only read from the provider.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String jwt(String claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Builds three dot-separated parts: a base64url header, base64url claims, and a fixed
        // final part, all without padding. The claims carry the e-mail and name that the sign-in
        // reads.
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + b64.encodeToString(claims.getBytes()) + ".sig";
    }

    private static RegistrationActivity openSignIn() {
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        AppHost.idle(100);
        return screen;
    }

    private static AccountActivity openAccount() {
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        AppHost.idle(100);
        return screen;
    }

    /**
     * Types both fields, submits, waits, and returns whatever snackbar text the screen shows; an
     * empty field or a failed sign-in shows up there.
     */
    private static String signIn(RegistrationActivity screen, String email, String password) {
        type(screen, R.id.textEmail, email);
        type(screen, R.id.textPassword, password);
        screen.findViewById(R.id.registerButton).performClick();
        AppHost.idle(1000);
        return AppHost.snackbar(screen);
    }

    @Test
    public void signInFromDrawerHeader() {
        AppHost.signUp("cook@example.com", "secret12", "Cook");
        FirebaseAuth.getInstance().signOut();
        HomeActivity home = BrowseTest.openHome();
        // When signed out, the drawer header leads to RegistrationActivity.
        home.findViewById(R.id.layout).performClick();
        RegistrationActivity screen = BrowseTest.follow(home, RegistrationActivity.class);
        // The e-mail has spaces around it, yet the user signs in, so the screen trims the input.
        signIn(screen, " cook@example.com ", "secret12");
        assertEquals("cook@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(screen.isFinishing());
        // After sign-in, the still-open home screen shows the new display name in its header.
        assertEquals("Cook", ((TextView) home.findViewById(R.id.textName)).getText().toString());
    }

    @Test
    public void emailSignInChecks() {
        AppHost.signUp("baker@example.com", "secret12", "Baker");
        FirebaseAuth.getInstance().signOut();
        RegistrationActivity screen = openSignIn();
        // Checks run in this order: empty e-mail, empty password, unknown user, wrong password.
        // The screen stays open throughout.
        assertEquals("Enter your e-mail", signIn(screen, "", "secret12"));
        assertEquals("Enter a password", signIn(screen, "baker@example.com", ""));
        assertEquals("There is no user record corresponding to this identifier. The user may have been deleted.",
                signIn(screen, "nobody@example.com", "secret12"));
        assertEquals(WRONG_PASSWORD, signIn(screen, "baker@example.com", "wrong"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void registrationDialog() {
        RegistrationActivity screen = openSignIn();
        withText(screen.getWindow().getDecorView(), screen.getString(R.string.label_register_email)).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String[] messages = {"Enter your e-mail", "Enter a password", "Enter your name"};
        // Each row leaves one field blank, in the same order as the messages: e-mail, password,
        // name.
        String[][] fields = {{"", "pw1234", "Ann"}, {"ann@example.com", "", "Ann"}, {"ann@example.com", "pw1234", ""}};
        for (int i = 0; i < 3; i++) {
            ((EditText) dialog.findViewById(R.id.textEmail)).setText(fields[i][0]);
            ((EditText) dialog.findViewById(R.id.textPassword)).setText(fields[i][1]);
            ((EditText) dialog.findViewById(R.id.textUsername)).setText(fields[i][2]);
            dialog.findViewById(R.id.registerButton).performClick();
            AppHost.idle(1000);
            assertEquals(messages[i], AppHost.snackbar(screen));
        }
        ((EditText) dialog.findViewById(R.id.textUsername)).setText("Ann");
        dialog.findViewById(R.id.registerButton).performClick();
        AppHost.idle(500);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("ann@example.com", user.getEmail());
        assertEquals("Ann", user.getDisplayName());
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void googleSignIn() {
        RegistrationActivity screen = openSignIn();
        screen.findViewById(R.id.buttonGoogle).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", asked.intent.getAction());
        // The sign-in request carries the web client id from resources as serverClientId.
        assertEquals(screen.getString(R.string.default_web_client_id), asked.intent.getStringExtra("serverClientId"));

        // A cancelled result only logs "Google sign in failed"; no user is signed in and the
        // screen stays.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, new Intent());
        AppHost.idle(500);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(screen.isFinishing());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "Google sign in failed".equals(l.msg)));

        // The token's claims give the e-mail and name, and the photo address comes as a separate
        // extra. All three end up on the Firebase user.
        Intent account = new Intent().putExtra("idToken", jwt("{\"email\":\"gina@example.com\",\"name\":\"Gina\"}"))
                .putExtra("photoUrl", "https://example.com/gina.jpg");
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, account);
        AppHost.idle(500);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("gina@example.com", user.getEmail());
        assertEquals("Gina", user.getDisplayName());
        assertEquals("google.com", user.getProviderData().get(0).getProviderId());
        assertEquals(Uri.parse("https://example.com/gina.jpg"), user.getPhotoUrl());
        assertTrue(screen.isFinishing());
    }

    /** Facebook's login is started for real; completing it needs Facebook's server, so it ends there. */
    @Test
    public void facebookAndPrivacyLinks() {
        RegistrationActivity screen = openSignIn();
        screen.findViewById(R.id.buttonFacebookCustom).performClick();
        assertEquals("com.facebook.FacebookActivity", AppHost.started(screen).getComponent().getClassName());
        screen.findViewById(R.id.buttonPrivacy).performClick();
        Intent privacy = AppHost.started(screen);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy link opens an https page in a viewer.
        assertEquals("https", privacy.getData().getScheme());
    }

    @Test
    public void accountFromDrawerHeaderChangesName() {
        AppHost.signUp("anna@example.com", "secret12", "Anna");
        HomeActivity home = BrowseTest.openHome();
        home.findViewById(R.id.layout).performClick();
        AccountActivity screen = BrowseTest.follow(home, AccountActivity.class);
        assertEquals("Anna", ((EditText) screen.findViewById(R.id.name)).getText().toString());
        assertEquals("anna@example.com", ((TextView) screen.findViewById(R.id.textEmail)).getText().toString());
        // An e-mail account shows the password fields.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password).getVisibility());
        type(screen, R.id.name, "Anna K");
        // Editing the name brings up the save button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonOk).getVisibility());
        screen.findViewById(R.id.buttonOk).performClick();
        AppHost.idle(1000);
        assertEquals("Anna K", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals("Changes saved", AppHost.snackbar(screen));
    }

    @Test
    public void passwordChange() {
        AppHost.signUp("pavel@example.com", "old123", "Pavel");
        AccountActivity screen = openAccount();
        // A wrong old password fails with the standard message and leaves the password unchanged.
        type(screen, R.id.passwordOld, "wrong1");
        type(screen, R.id.password, "new456");
        screen.findViewById(R.id.buttonOk).performClick();
        AppHost.idle(1000);
        assertEquals(WRONG_PASSWORD, AppHost.snackbar(screen));
        type(screen, R.id.passwordOld, "old123");
        type(screen, R.id.password, "new456");
        screen.findViewById(R.id.buttonOk).performClick();
        AppHost.idle(1000);
        FirebaseAuth.getInstance().signOut();
        // Signing in again with the new password proves the change was stored.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("pavel@example.com", "new456");
        AppHost.idle(100);
        assertEquals("pavel@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void googleUserHasNoPasswordFields() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                jwt("{\"email\":\"gleb@example.com\",\"name\":\"Gleb\"}"), null));
        AppHost.idle(100);
        AccountActivity screen = openAccount();
        assertEquals("Gleb", ((EditText) screen.findViewById(R.id.name)).getText().toString());
        // A Google account has no password, so all four password views are GONE.
        for (int id : new int[] {R.id.password, R.id.passwordOld, R.id.textPassword, R.id.textOldPassword})
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void photoFromGalleryOrCamera() throws Exception {
        FirebaseUser user = AppHost.signUp("foto@example.com", "secret12", "Foto");
        // The uploaded photo is stored as Users/<uid>/photo/<uid>.jpg under the storage root.
        File stored = new File(System.getProperty("firebase.storage.dir"), "Users/" + user.getUid() + "/photo/" + user.getUid() + ".jpg");
        File picked = jpeg("gallery-photo.jpg", 600, 300, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        AccountActivity screen = openAccount();
        // A file, then a provider's content address without a file path: both are turned as their EXIF says.
        for (Uri address : new Uri[] {Uri.fromFile(picked), PhotoProvider.serve(picked)}) {
            stored.delete();
            screen.findViewById(R.id.textChange).performClick();
            pickFromGallery(screen, address);
            screen.findViewById(R.id.buttonOk).performClick();
            AppHost.idle(1000);
            byte[] bytes = Files.readAllBytes(stored.toPath());
            Bitmap uploaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // 600x300 sampled down by 2, then turned a quarter clockwise: the red left half is on top
            assertEquals(150, uploaded.getWidth());
            assertEquals(300, uploaded.getHeight());
            // The points (75, 50) and (75, 250) lie in the middle of the top and bottom halves.
            // The thresholds allow for JPEG colour loss.
            assertTrue(Color.red(uploaded.getPixel(75, 50)) > 200 && Color.blue(uploaded.getPixel(75, 50)) < 50);
            assertTrue(Color.blue(uploaded.getPixel(75, 250)) > 200 && Color.red(uploaded.getPixel(75, 250)) < 50);
            // The user's photo address becomes the stored file's own address.
            assertEquals(Uri.fromFile(stored), user.getPhotoUrl());
            assertEquals("Changes saved", AppHost.snackbar(screen));
        }

        stored.delete();
        screen.findViewById(R.id.textChange).performClick();
        // The camera thumbnail has no EXIF, so only the halving applies: a width of 600 becomes
        // 300 and the image is not turned.
        takePhoto(screen, Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
        screen.findViewById(R.id.buttonOk).performClick();
        AppHost.idle(1000);
        byte[] bytes = Files.readAllBytes(stored.toPath());
        assertEquals(300, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
        assertEquals("Changes saved", AppHost.snackbar(screen));
    }

    @Test
    public void facebookUserSignsOutFromMenu() {
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("fb-token-olga"));
        // The Facebook token expires 3 600 000 ms, one hour, from now, so it is still current when
        // the account screen opens.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-olga", RuntimeEnvironment.getApplication()
                .getString(R.string.facebook_app_id), "1001", Collections.singleton("email"), null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600_000), null, null));
        AppHost.idle(100);
        AccountActivity screen = openAccount();
        // A Facebook account shows no password field.
        assertEquals(View.GONE, screen.findViewById(R.id.password).getVisibility());
        assertEquals("fb-token-olga", AccessToken.getCurrentAccessToken().getToken());
        // Sign-out goes through the menu and a confirmation dialog. It clears both the Firebase
        // user and Facebook's current token.
        shadowOf(screen).clickMenuItem(R.id.action_out);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        AppHost.idle(500);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deleteAccount() {
        AppHost.signUp("dina@example.com", "secret12", "Dina");
        AccountActivity screen = openAccount();
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        // After the confirmation, deletion asks for the password in a further dialog, and that
        // dialog is the latest one shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.textPassword)).setText("wrong1");
        ask.findViewById(R.id.registerButton).performClick();
        AppHost.idle(1000);
        // A wrong password leaves the account and the screen in place.
        assertEquals(WRONG_PASSWORD, AppHost.snackbar(screen));
        assertFalse(screen.isFinishing());
        ((EditText) ask.findViewById(R.id.textPassword)).setText("secret12");
        ask.findViewById(R.id.registerButton).performClick();
        AppHost.idle(1000);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.accountDeleted), AppHost.snackbar(screen));
        // Signing in with the deleted account's old details now fails with Firebase's no-user
        // message.
        assertEquals("There is no user record corresponding to this identifier. The user may have been deleted.",
                signIn(openSignIn(), "dina@example.com", "secret12"));
    }
}
