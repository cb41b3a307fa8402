/*
 * Lets a user sign in or register with Firebase Authentication through a Google account, a
 * Facebook login, or an email and password, and leaves the screen once Firebase reports a
 * signed-in user. Google and Facebook results both come back through onActivityResult. The Google
 * request code goes to GoogleSignIn and every other code goes to the Facebook CallbackManager.
 * Each successful provider login is exchanged for a Firebase credential, and the user's profile
 * photo URI is then set. onCreate must run before onStart because it creates the auth instance and
 * the state listener that onStart registers.
 */
package com.seltaria.dumplingrecipes

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest

class RegistrationActivity : AppCompatActivity() {

    /**
     * Created in onCreate, attached to auth in onStart and detached in onStop.
     */
    private var authStateListener: FirebaseAuth.AuthStateListener? = null
    /**
     * Reassigned to this in onCreate; hideSoftKeyboard gets the input method service through it.
     */
    private var context: Context = this
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * onActivityResult sends results with this code to GoogleSignIn and results with any other
     * code to callbackManager.
     */
    private var GoogleSignInRequestCode = 1 //this is any number as check for the result
    /**
     * Created in setupLoginFacebook, which onCreate calls; onActivityResult dereferences it with
     * !! for every non-Google request code.
     */
    private var callbackManager: CallbackManager?=null
    private var facebookLoginButton:LoginButton?=null
    /**
     * The custom Facebook view; onClickFacebook compares the clicked view against it before
     * forwarding the click to facebookLoginButton.
     */
    private var facebookCustomButton:RelativeLayout?=null
    /**
     * Stays null until a Facebook login succeeds; signInWithFacebookToken copies it into the
     * Firebase profile.
     */
    private var photoUri:Uri?=null
    /**
     * Replaced by a new Dialog on each onClickRegEmail call; createAccountWithEmail dismisses
     * whichever dialog is current when creation succeeds.
     */
    private var emailDialog:Dialog?=null
    /**
     * Set in onCreate; while it is null, the ?. calls below skip the Firebase request entirely.
     */
    private var auth: FirebaseAuth? = null

    /**
     * The LoginButton asks for the email and public_profile permissions and reports its outcome
     * through callbackManager, which only sees results that onActivityResult forwards. Cancel and
     * error are ignored, so the user gets no message in those cases.
     */
    private fun setupLoginFacebook(){
        facebookCustomButton = findViewById(R.id.buttonFacebookCustom)

        callbackManager = CallbackManager.Factory.create()

        facebookLoginButton = findViewById<LoginButton>(R.id.buttonFacebook)
        facebookLoginButton!!.setPermissions("email", "public_profile")

        facebookLoginButton!!.registerCallback(callbackManager,object : FacebookCallback<LoginResult> {
            override fun onCancel() {
            }
            override fun onError(error: FacebookException) {
            }

            override fun onSuccess(loginResult: LoginResult) {
                // photoUri has to be set here, before the sign-in call, because
                // signInWithFacebookToken reads it only when the Firebase task completes.
                val token = loginResult.accessToken
                // Facebook profile picture of the signed-in user
                photoUri = Uri.parse("https://graph.facebook.com/${token.userId}/picture?type=large")
                signInWithFacebookToken(loginResult.accessToken)
            }
        })
    }

    /**
     * Turns the Facebook access token string into a Firebase credential and signs in. The
     * completion listener is bound to this activity. On failure the exception message is shown. On
     * success the current user's photo is set to photoUri, and authStateListener then closes the
     * screen.
     */
    private fun signInWithFacebookToken(token: AccessToken) {
        val credential = FacebookAuthProvider.getCredential(token.token)

        val task = auth?.signInWithCredential(credential)

        task?.addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
            override fun onComplete(task: Task<AuthResult>) {
                if (!task.isSuccessful) {
                    showSnackbar(task.exception!!.localizedMessage!!.toString())
                } else {
                    val user = auth!!.currentUser
                    val profileUpdates = UserProfileChangeRequest.Builder()
                        .setPhotoUri(photoUri)
                        .build()
                    // The empty lambda ignores whether the photo update succeeded.
                    user?.updateProfile(profileUpdates)?.addOnCompleteListener { }
                }
            }
        })
    }

    /**
     * Follows the same steps as the Facebook path, but the credential is built from the Google ID
     * token alone, with a null access token. The photo comes from the Google account itself rather
     * than from a stored field. On failure the message is shown only when an exception exists.
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        val task = auth?.signInWithCredential(credential)
        task?.addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
            override fun onComplete(task: Task<AuthResult>) {
                if (task.isSuccessful) {
                    if (auth != null) {
                        val user = auth!!.currentUser
                        val profileUpdates = UserProfileChangeRequest.Builder()
                            .setPhotoUri(acct.photoUrl)
                            .build()
                        // EmptyTaskListener discards the result of the photo update.
                        user?.updateProfile(profileUpdates)?.addOnCompleteListener(EmptyTaskListener)
                    }
                } else {
                    val exc = task.exception
                    if (exc != null) {
                        showSnackbar(exc.localizedMessage!!.toString())
                    }
                }

            }
        })
    }

    /**
     * Anchored to the activity's content root and shown briefly; Firebase errors and empty-field
     * messages on this screen all go through here.
     */
    private fun showSnackbar(message: String) {
        val snackbar = Snackbar.make(findViewById<View>(android.R.id.content), message, Snackbar.LENGTH_SHORT)

        snackbar.show()
    }

    /**
     * Only failures produce visible output: the keyboard is hidden, then the exception message is
     * shown. A success is handled by authStateListener, which closes the screen.
     */
    private fun signInWithEmail(email:String, password:String) {
        auth?.signInWithEmailAndPassword(email, password)?.addOnCompleteListener(this, { task ->
            Log.d("", "signInWithEmail:onComplete:" + task.isSuccessful)

            if (!task.isSuccessful) {
                hideSoftKeyboard()
                val exc = task.exception
                if (exc != null) {

                    showSnackbar(exc.localizedMessage!!.toString())
                }
            }
        })
    }
    /**
     * Creating the account also signs the user in, so authStateListener closes the screen
     * afterwards. The display name comes from the dialog's username field. The dialog is dismissed
     * only on success, so after a failure it stays open with the typed input.
     */
    private fun createAccountWithEmail(email:String, password:String, displayName: String?) {
        auth?.createUserWithEmailAndPassword(email, password)?.addOnCompleteListener(this, { task ->

            Log.d("tag", "createUserWithEmail:onComplete:" + task.isSuccessful)
            if (task.isSuccessful) {

                val profileUpdates = UserProfileChangeRequest.Builder().setDisplayName(displayName).build()
                if (auth != null) {
                    // The profile update runs asynchronously after the dialog is dismissed;
                    // ProfileUpdateListener only logs its success.
                    auth!!.currentUser!!.updateProfile(profileUpdates).addOnCompleteListener(ProfileUpdateListener)
                }

                emailDialog!!.dismiss()
                hideSoftKeyboard()
            } else {

                hideSoftKeyboard()
                val exc = task.exception
                if (exc != null) {
                    showSnackbar(exc.localizedMessage!!.toString())
                }
            }
        })
    }
    /**
     * Hides the keyboard of whichever view has focus; does nothing when no view is focused or the
     * view has no window token yet.
     */
    private fun hideSoftKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val focusedView = this.currentFocus

        if (focusedView != null && focusedView?.windowToken != null) {
            imm.hideSoftInputFromWindow(focusedView?.windowToken, 0)
        }
    }

    /**
     * The toolbar becomes the action bar with an empty title, and its close icon acts like the
     * back button.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close_grey_24dp)
        toolbar.title = ""

        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener { onBackPressed()}
    }


    /**
     * googleSignInClient is built in onCreate to request an ID token, which firebaseAuthWithGoogle
     * later turns into a credential. The result arrives in onActivityResult under
     * GoogleSignInRequestCode.
     */
    private fun launchGoogleSignInIntent() {
        val signInIntent: Intent = googleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, GoogleSignInRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Example: requestCode 1 goes to GoogleSignIn, while any other request code, such as the
        // Facebook SDK's own, falls to the else branch.
        if (requestCode == GoogleSignInRequestCode) {

            // The returned task is already finished, so getResult can be read directly; a
            // cancelled or failed Google sign-in surfaces as an ApiException and is only logged.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)!!
                firebaseAuthWithGoogle(account)
            } catch (e: ApiException) {
                // Google Sign In failed
                Log.w("", "Google sign in failed", e)

            }

        }
        else{
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }
    /**
     * Only clicks on the custom Facebook view are forwarded. It simulates a click on the
     * LoginButton so the SDK runs its own login flow with the callback registered in
     * setupLoginFacebook.
     */
    fun onClickFacebook(v: View){
        if(v==facebookCustomButton){
            facebookLoginButton!!.performClick()
        }
    }

    /**
     * Builds a fresh registration dialog on each call, wires its cancel and register buttons,
     * hides the keyboard and shows the dialog. The fields are read when Register is pressed, not
     * when the dialog opens.
     */
    fun onClickRegEmail(view:View) {
        emailDialog = Dialog(this)
        // Window features must be requested before setContentView, which is why these calls come
        // first.
        emailDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        emailDialog!!.window!!.setBackgroundDrawableResource(R.drawable.transparent)
        emailDialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        emailDialog!!.setContentView(R.layout.dialog_register_email)
        emailDialog!!.setCancelable(true)

        val registerButton = emailDialog!!.findViewById<Button>(R.id.registerButton)

        val cancelButton = emailDialog!!.findViewById<Button>(R.id.buttonCancel)

        val cancelBtnListener = object: View.OnClickListener {
            override fun onClick(v:View) {
                // Dismisses the dialog, then hides the keyboard for the activity's focused view.
                emailDialog!!.dismiss()

                val focusedView = this@RegistrationActivity.currentFocus

                if (focusedView != null) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
                    imm?.hideSoftInputFromWindow(focusedView.windowToken, 0)
                }
            }
        }
        cancelButton.setOnClickListener(cancelBtnListener)

        val registerBtnListener = object : View.OnClickListener {
            override fun onClick(v:View) {
                val email = emailDialog!!.findViewById<EditText>(R.id.textEmail)
                val password = emailDialog!!.findViewById<EditText>(R.id.textPassword)
                val username = emailDialog!!.findViewById<EditText>(R.id.textUsername)

                // The checks run in the order email, password, username, and the first empty field
                // is reported. Example: with an email filled and the password empty,
                // textNoPassword is shown and the username is never checked. Since length counts
                // any character, a field holding only spaces passes.
                if(email.length()>0){
                    if(password.length()>0){
                        if(username.length()>0){

                            // The values are passed as typed, with no trimming, unlike the email
                            // on the sign-in form.
                            createAccountWithEmail(email.getText().toString(), password.getText().toString(), username.getText().toString())
                        } else {
                            showSnackbar(this@RegistrationActivity.getText(R.string.textNoUsername) as String)
                        }
                    } else{
                        showSnackbar(this@RegistrationActivity.getText(R.string.textNoPassword) as String)
                    }
                } else {
                    showSnackbar(this@RegistrationActivity.getText(R.string.textNoEmail) as String)
                }
            }
        }
        registerButton.setOnClickListener(registerBtnListener)

        val focusedView = this.currentFocus
        if (focusedView != null) {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputManager?.hideSoftInputFromWindow((focusedView.windowToken), 0)
        }
        emailDialog!!.show()

    }
    /**
     * Order matters here. The layout must be set before any findViewById. auth must exist before
     * the flows that use it. setupLoginFacebook creates the callbackManager that onActivityResult
     * needs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        context = this

        setupToolbar()

        auth = FirebaseAuth.getInstance()

        // Requesting the ID token for the web client id is what makes acct.idToken available for
        // the Firebase credential; the email is requested as well.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        gso.requestIdToken(getString(R.string.default_web_client_id))
        gso.requestEmail()

        googleSignInClient = GoogleSignIn.getClient(this, gso.build())
        // Leaves this screen once a user is signed in
        authStateListener = object : FirebaseAuth.AuthStateListener {

            // A non-null user from any path (Google, Facebook, email sign-in or account creation)
            // leads to onBackPressed.
            override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
                if (firebaseAuth.currentUser != null) {

                    onBackPressed()
                }
            }
        }
        findViewById<RelativeLayout>(R.id.buttonGoogle).setOnClickListener(object:  View.OnClickListener{

            override fun onClick(v:View) {
                launchGoogleSignInIntent()
            }
        })

        setupLoginFacebook()

        // The activity's own form signs in existing users, while new accounts are created through
        // the dialog from onClickRegEmail.
        findViewById<Button>(R.id.registerButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val email = findViewById<EditText>(R.id.textEmail)
                val password = findViewById<EditText>(R.id.textPassword)

                if(email.length()>0){
                    if(password.length()>0){
                        val emailStr = email.getText().toString().trim { it <= ' ' }
                        val passwordStr = password.getText().toString()

                        signInWithEmail(emailStr, passwordStr)

                    } else{
                        // Both empty-field branches hide the keyboard before showing the message,
                        // as the failure path of signInWithEmail does.
                        hideSoftKeyboard()
                        showSnackbar(this@RegistrationActivity.getText(R.string.textNoPassword) as String)

                    }
                } else{
                    hideSoftKeyboard()
                    showSnackbar(this@RegistrationActivity.getText(R.string.textNoEmail) as String)

                }
            }
        })

        // Opens the privacy policy address in whichever app handles ACTION_VIEW for that URI.
        findViewById<TextView>(R.id.buttonPrivacy).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v:View) {

                val openURL = Intent(android.content.Intent.ACTION_VIEW)
                openURL.data = Uri.parse("https://apps.example/fb-privacy-policy.html")
                startActivity(openURL)
            }
        })

    }

    override fun onStart() {
        super.onStart()

        // This relies on onCreate having already created both auth and authStateListener.
        auth?.addAuthStateListener(authStateListener!!)
    }

    override fun onStop() {
        // Removed before super.onStop, so a user appearing while the screen is stopped does not
        // trigger onBackPressed from this listener.
        if (authStateListener != null && auth != null) {
            auth?.removeAuthStateListener(authStateListener!!)

        }
        super.onStop()
    }
}
