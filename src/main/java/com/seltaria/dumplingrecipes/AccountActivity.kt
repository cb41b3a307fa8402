/*
 * Lets a signed-in Firebase user edit their display name, password and profile photo, and sign out
 * or delete the account. onCreate wires the views, reads the current user, hides the password
 * fields for Google or Facebook accounts and adds text watchers that reveal the save button. A
 * photo comes in through the permission check, the camera-or-gallery dialog and onActivityResult,
 * which store photoUri and set photoSelected. The save button then calls uploadPhoto, which
 * uploads any photo first and afterwards runs updateDisplayName and updatePassword. These steps
 * share the flags changesPending, photoSelected, socialLogin and facebookLogin, and the
 * GoogleApiClient is connected in onStart and disconnected in onStop so that signOut can reach
 * Google sign-in.
 */
package com.seltaria.dumplingrecipes

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.storage.FirebaseStorage

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All view and account state lives in nullable fields filled in onCreate; the many !! uses below
 * rely on onCreate having run.
 */
class AccountActivity : AppCompatActivity() {

    /**
     * Set again in onCreate; used as the Context for the photo dialog and for the delete icon
     * drawable.
     */
    private var context: Context = this
    /**
     * Read once in onCreate and never refreshed; every later account action goes through this
     * reference, so with no signed-in user onCreate throws at its first currentUser!!.
     */
    var currentUser: FirebaseUser? = null
    private var googleApiClient: GoogleApiClient? = null
    private var profileImage: CircleImageView? = null
    private var nameField: EditText? = null
    private var passwordField: EditText? = null
    private var oldPasswordField: EditText? = null
    internal var shadow: View? = null
    private var loadingPanel: RelativeLayout? = null
    var saveButton: Button? = null
    /**
     * Set in onCreate when any provider entry is google.com or facebook.com. It hides the password
     * fields, makes updatePassword do nothing and selects the delete paths that need no password.
     * Nothing resets it to false.
     */
    private var socialLogin: Boolean = false
    /**
     * True only when a facebook.com provider entry was found; in the delete flow it selects
     * re-authentication with the current Facebook access token.
     */
    private var facebookLogin: Boolean = false
    /**
     * Set by onActivityResult for both camera and gallery results; uploadPhoto uses it both to
     * decode the image and to look up its EXIF rotation.
     */
    private var photoUri: Uri? = null
    /**
     * Decides in uploadPhoto whether the save includes a photo upload or only name and password.
     */
    private var photoSelected: Boolean = false
    /**
     * Raised by either text watcher or by a new photo; uploadPhoto does nothing unless it is true,
     * and updateDisplayName, updatePassword and a successful photo profile update clear it.
     */
    private var changesPending:Boolean = false
    /**
     * Kept as a field because the dialog's own button listeners cancel it, and those listeners are
     * created before the dialog exists.
     */
    private var photoDialog: AlertDialog? = null
    private var toolbar: Toolbar? = null
    /**
     * Held as a field so the nested callbacks in updatePassword can re-authenticate with the value
     * read at save time.
     */
    private var newPassword ="";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        context = this

        //----------- create Toolbar --------------------

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar!!.setTitleTextColor(Color.BLACK)
        toolbar!!.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar!!.setTitle(R.string.account)
        toolbar!!.setNavigationIcon(R.drawable.ic_close_black_24dp)
        setSupportActionBar(toolbar)
        // The navigation icon, sign-out and account deletion all leave this screen through
        // onBackPressed.
        toolbar!!.setNavigationOnClickListener { onBackPressed() }

        //----------- loading code ---------------------

        loadingPanel = findViewById<RelativeLayout>(R.id.loadingPanel)

        // Stays hidden until a photo upload starts, and is hidden again when that upload
        // completes.
        loadingPanel!!.visibility = View.INVISIBLE

        //----------- save changes button code ---------------------

        saveButton = findViewById<Button>(R.id.buttonOk)

        // Every save goes through uploadPhoto, which also handles name and password when no photo
        // was picked.
        saveButton!!.setOnClickListener {
            try {

                uploadPhoto()

            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        shadow = findViewById<View>(R.id.viewShadow)

        //----------- connect with google services code ---------------------
        val auth = FirebaseAuth.getInstance()
        currentUser = auth.currentUser
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        // Built only for the Google sign-in API, so signOut can also sign the Google account out;
        // it is connected in onStart.
        googleApiClient = GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()

        //----------- change name code ---------------------
        nameField = findViewById<EditText>(R.id.name)
        // The name is filled in before the watcher is added, so this first setText does not count
        // as a pending change.
        nameField!!.setText(currentUser!!.displayName)
        // Any edit, including clearing the field, marks changes as pending and shows the save
        // button and its shadow if they are hidden.
        nameField!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                changesPending = true
                if (saveButton!!.visibility == View.INVISIBLE) {
                    saveButton!!.visibility = View.VISIBLE
                    shadow!!.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }


        })


        //----------- change password code ---------------------
        passwordField = findViewById<EditText>(R.id.password)
        oldPasswordField = findViewById<EditText>(R.id.passwordOld)
        // Same handling as the name field: any keystroke marks a pending change and reveals the
        // save controls.
        passwordField!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                changesPending = true
                if (saveButton!!.visibility == View.INVISIBLE){
                    saveButton!!.visibility = View.VISIBLE
                    shadow!!.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

            override fun afterTextChanged(s: Editable) { }


        })

        val passwordText = findViewById<TextView>(R.id.textPassword)
        val oldPasswordText = findViewById<TextView>(R.id.textOldPassword)
        // Every provider entry is checked. One google.com or facebook.com entry is enough to treat
        // the account as social, even when an email/password entry is also listed.
        val providerData = currentUser!!.providerData
        for (profile in providerData) {
            val providerId = profile.providerId
            println(providerId)
            if (profile.providerId == "google.com" || profile.providerId == "facebook.com"){
                passwordField!!.visibility = View.GONE;
                passwordText.visibility = View.GONE;
                oldPasswordField!!.visibility = View.GONE;
                oldPasswordText.visibility = View.GONE;

                // Social login case.
                socialLogin = true;
                if (profile.providerId == "facebook.com") {
                    facebookLogin = true;
                }
            }
        }



        //----------- show email code ---------------------

        val emailText = findViewById<TextView>(R.id.textEmail)
        emailText.text = currentUser!!.email

        //----------- change profile photo code ---------------------
        val changePhotoText = findViewById<TextView>(R.id.textChange)
        profileImage = findViewById<CircleImageView>(R.id.imageRecipe)
        // Kotlin's toString on a null Uri gives the string "null", so an account without a photo
        // passes that text to Glide.
        val photoUrl = currentUser!!.photoUrl.toString()
        // Both the memory and disk caches are skipped, so the avatar is fetched again from the
        // profile URL each time the screen is created.
        Glide.with(this)
                .load(photoUrl)
                .apply(RequestOptions()
                        .placeholder(R.drawable.empty_avatar)
                        .centerCrop()
                        .disallowHardwareConfig()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(profileImage!!)

        // On Android 6.0 and above, reading the gallery needs the runtime permission. Request code
        // 1 comes from this text and 2 from the image. onRequestPermissionsResult treats both
        // alike and opens the photo dialog once the permission is granted. Older versions open the
        // dialog at once.
        changePhotoText.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)

                } else {
                    showPhotoDialog()
                }
            } else {
                showPhotoDialog()
            }
        }
        profileImage!!.setOnClickListener{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 2)

                } else {
                    showPhotoDialog()
                }
            } else {
                showPhotoDialog()
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_account, menu)
        return true
    }

    /**
     * The two menu ids open separate confirmation sheets; the event is still passed to the
     * superclass, whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_out) {
            showSignOutDialog()
        }
        if (item.itemId == R.id.action_delete) {
            showDeleteAccountDialog()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Confirming signs out of all providers, shows a message and leaves the screen; dismissing the
     * sheet changes nothing.
     */
    private fun showSignOutDialog() {
        val mBottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        mBottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mBottomSheetDialog.setContentView(R.layout.dialog_sign_out)
        mBottomSheetDialog.setCancelable(true)

        val textTitle = mBottomSheetDialog.findViewById<TextView>(R.id.textTitle)!!
        val buttonOk = mBottomSheetDialog.findViewById<RelativeLayout>(R.id.buttonOk)!!

        textTitle.setText(R.string.textSignOutDialog)

        buttonOk.setOnClickListener {
            signOut()
            showSnackbar(getText(R.string.signedOut) as String)
            mBottomSheetDialog.dismiss()
            this@AccountActivity.onBackPressed()
        }

        mBottomSheetDialog.show()
    }

    /**
     * Request code 1 marks a gallery result in onActivityResult. It is separate from permission
     * request code 1.
     */
    private fun launchGalleryPicker() {
        val intent = Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, 1)
    }

    /**
     * Request code 0 marks a camera result. No output location is given, so the camera returns
     * only a small thumbnail in the result extras, and onActivityResult saves that thumbnail to a
     * file.
     */
    private fun launchCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, 0)
    }

    private fun showPhotoDialog() {
        val builder = AlertDialog.Builder(context)
        val dialogView = View.inflate(context, R.layout.dialog_imagesend, null)
        val cameraButton = dialogView.findViewById<TextView>(R.id.buttonCamera)
        val galleryButton = dialogView.findViewById<TextView>(R.id.buttonGallery)

        builder.setView(dialogView)
        builder.setCancelable(true)
        cameraButton.setOnClickListener{
            launchCamera()
            // Cancelling right after the launch closes the chooser while the camera or picker
            // runs.
            photoDialog!!.cancel()
        }
        galleryButton.setOnClickListener{
            launchGalleryPicker()
            photoDialog!!.cancel()
        }
        // Created after the listeners are attached but before any click can happen, so photoDialog
        // is non-null when they run.
        photoDialog = builder.create()

        photoDialog!!.window!!.setBackgroundDrawableResource(R.drawable.transparent)
        // Window features must be requested before the dialog is shown.
        photoDialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        photoDialog!!.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // A denial, or an empty result from an interrupted request, does nothing, so the user
            // has to tap again.
            1, 2 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPhotoDialog()
            }
        }
    }

    /**
     * Decodes the image behind the URI in two passes: first only its dimensions, then a
     * downsampled bitmap. When the original's longer side is over 256 pixels, the result's longer
     * side comes out at roughly 256 to 511 pixels. Smaller images keep their size.
     */
    fun loadBitmap(selectedImage: Uri?): Bitmap? {
        val bitmap: Bitmap?
        val stream = contentResolver.openInputStream(selectedImage!!)
        var options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated; this pass consumes the stream, so a second stream is opened for the real
        // decode.
        BitmapFactory.decodeStream(stream, null, options)
        stream!!.close()

        // BitmapFactory reports -1 when it cannot read the data as an image, and the caller then
        // gets null.
        if (options.outWidth == -1 || options.outHeight == -1) {
            return null
        }

        var originalSize = if (options.outHeight > options.outWidth) options.outHeight else options.outWidth

        // Example: a 3000x2000 photo gives 3000 / 256 = 11, which calculateSampleSize lowers to 8,
        // so the bitmap decodes at 375x250. With sides of 256 or less the factor stays 1.
        val inSampleSize = if (originalSize > 256) originalSize / 256 else 1
        options = BitmapFactory.Options()
        options.inSampleSize = calculateSampleSize(inSampleSize.toDouble())
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        val inputStream = contentResolver.openInputStream(selectedImage)
        bitmap = BitmapFactory.decodeStream(inputStream, null, options)
        inputStream!!.close()
        return bitmap
    }

    /**
     * Rounds the factor down to a power of two, the form BitmapFactory uses for inSampleSize: 11.0
     * gives 8 and 1.0 gives 1. Anything below 1 floors to 0, whose highestOneBit is 0, and also
     * gives 1.
     */
    private fun calculateSampleSize(size: Double): Int {
        val sampleSize = Integer.highestOneBit(Math.floor(size).toInt())
        return if (sampleSize == 0) 1 else sampleSize
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Gallery result: the picked content URI is stored and previewed at once; the upload waits
        // for the save button.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            photoSelected = true
            photoUri = data!!.data
            changesPending = true
            saveButton!!.visibility = View.VISIBLE
            shadow!!.visibility = View.VISIBLE
            Glide.with(this)
                    .load(photoUri)
                    .apply(RequestOptions()
                            .disallowHardwareConfig()
                            .centerCrop()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(profileImage!!)
        }

        // Camera result: the thumbnail from the extras is JPEG-compressed at quality 50 and
        // written to a time-stamped file in a folder named after the app under external storage.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

            try {
                photoSelected = true
                changesPending = true
                saveButton!!.visibility = View.VISIBLE
                shadow!!.visibility = View.VISIBLE
                photoUri = data!!.data
                // A missing extras bundle, or a value that is not a Bitmap, throws here and lands
                // in the outer catch; the flags set just above stay set.
                val thumbnail = data.extras!!.get("data") as Bitmap
                val bytes = ByteArrayOutputStream()
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, bytes)
                // The name has one-second resolution, so two shots in the same second write to the
                // same file.
                val simpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                val date = Date()
                val timeStamp = simpleDateFormat.format(date)
                val destination = File(Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name), "IMG_" + timeStamp + ".jpg")
                // Write failures are only logged. The URI is still built from this path, so
                // decoding it later fails in loadBitmap and uploadPhoto shows the share error.
                try {
                    destination.parentFile!!.mkdirs()
                    destination.createNewFile()
                    val fo = FileOutputStream(destination)
                    fo.write(bytes.toByteArray())
                    fo.close()

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // The camera's result usually carries no URI: the copy saved above is the photo uploaded.
                if (photoUri == null) photoUri = Uri.fromFile(destination)


                // The preview is drawn from the in-memory thumbnail, not from the saved file.
                Glide.with(this)
                        .load(thumbnail)
                        .apply(RequestOptions()
                                .disallowHardwareConfig()
                                .centerCrop()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(profileImage!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * Delegates to ImageUtils; uploadPhoto treats any value above zero as the number of degrees to
     * rotate the bitmap.
     */
    private fun getExifRotation(selectedImage: Uri?): Int {
        return ImageUtils.getExifRotation(ImageUtils.getFileFromUri(this, contentResolver, selectedImage))
    }

    /**
     * Saves all edits at once, and does nothing unless changesPending is set. With a photo, it
     * decodes, rotates and compresses the image, uploads it and sets the download URL as the
     * profile photo, and only then sends name and password. Without a photo, name and password are
     * sent straight away.
     */
    fun uploadPhoto() {

        if (changesPending) {
            if (photoSelected) {
                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference


                // The path depends only on the user id, so each upload replaces the same stored
                // object for that user.
                val photoRef = storageRef.child("Users/" + currentUser!!.uid +"/photo/" + currentUser!!.uid + ".jpg")

                val selectedImage: Bitmap? = try {
                    loadBitmap(photoUri)
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                }

                if (selectedImage != null) {
                    // BitmapFactory ignores the EXIF orientation tag, so the bitmap is rotated
                    // here to make the uploaded JPEG upright.
                    val rotate = getExifRotation(photoUri)
                    val finalBitmap: Bitmap?
                    if (rotate > 0) {
                        val matrix = Matrix()
                        matrix.setRotate(rotate.toFloat())
                        finalBitmap = Bitmap.createBitmap(selectedImage, 0, 0, selectedImage.width, selectedImage.height, matrix, true)
                    } else {
                        finalBitmap = selectedImage
                    }
                    val baos = ByteArrayOutputStream()

                    // Quality 20 keeps the uploaded avatar small.
                    finalBitmap!!.compress(Bitmap.CompressFormat.JPEG, 20, baos)
                    val data = baos.toByteArray()

                    val uploadTask = photoRef.putBytes(data)
                    // The save controls are hidden and the loading panel shown while the upload
                    // runs; the completion listener hides the panel again on success or failure.
                    shadow!!.visibility = View.INVISIBLE
                    saveButton!!.visibility = View.INVISIBLE
                    loadingPanel!!.visibility = View.VISIBLE
                    // Once the upload finishes, fetch the download URL of the stored photo
                    uploadTask.continueWithTask { task ->
                        if (!task.isSuccessful) {
                            // Rethrowing the upload's exception fails the chained task, so the
                            // completion listener shows that message instead of a download URL
                            // being requested.
                            throw task.exception!!
                        }
                        photoRef.downloadUrl
                    }.addOnCompleteListener(OnCompleteListener<Uri> { task ->
                        if (task.isSuccessful) {
                            val downloadUri = task.result

                            val profileUpdates = UserProfileChangeRequest.Builder()
                                    .setPhotoUri(downloadUri)
                                    .build()

                            // The photo, name and password requests do not wait for each other,
                            // and the success snackbar is shown once they are sent; any failure
                            // arrives later as its own snackbar.
                            currentUser!!.updateProfile(profileUpdates)
                                    .addOnCompleteListener(OnCompleteListener<Void> { task ->
                                        if (task.isSuccessful) {
                                            changesPending = false
                                        } else {
                                            showSnackbar(task.exception!!.localizedMessage!!)
                                        }
                                    })
                            updateDisplayName()
                            updatePassword()
                            showSnackbar(getText(R.string.allChangesAccepted) as String)
                        } else {
                            showSnackbar(task.exception!!.localizedMessage!!)
                        }
                        loadingPanel!!.visibility = View.INVISIBLE
                    })

                } else {
                    // When the image cannot be decoded, the save controls stay visible so the user
                    // can try again.
                    showSnackbar(getText(R.string.textShareError) as String)
                }

            } else {
                // Text-only save: the controls are hidden, and the name and password requests are
                // sent at once.
                shadow!!.visibility = View.INVISIBLE
                saveButton!!.visibility = View.INVISIBLE
                updateDisplayName()
                updatePassword()
                showSnackbar(getText(R.string.allChangesAccepted) as String)

            }
        }

    }

    /**
     * Does nothing for social accounts, and an empty new-password field means no change. Otherwise
     * it re-authenticates with the old password, sets the new one, then re-authenticates with the
     * new one. A failure at any step shows that step's message and ends the chain.
     */
    private fun updatePassword(){
        if (!socialLogin) {
            newPassword = ""
            // Cleared before the field is read, so an empty password field still counts as
            // handled.
            changesPending = false
            newPassword = passwordField!!.text.toString()
            val oldPassword = oldPasswordField!!.text.toString()
            if (newPassword.length>0) {
                // Get auth credentials from the user for re-authentication. The example below shows
                // email and password credentials but there are multiple possible providers,
                // such as GoogleAuthProvider or FacebookAuthProvider.
                val emailUser = currentUser!!.email
                val credential = EmailAuthProvider.getCredential(emailUser!!, oldPassword)

                // Prompt the user to re-provide their sign-in credentials
                currentUser!!.reauthenticate(credential)
                        .addOnCompleteListener(OnCompleteListener<Void> { task ->
                            if (task.isSuccessful) {
                                currentUser!!.updatePassword(newPassword)
                                        .addOnCompleteListener(OnCompleteListener<Void> { task ->
                                            if (task.isSuccessful) {
                                                // Re-authenticate user (again) after password update
                                                val emailUser = currentUser!!.email
                                                val credential = EmailAuthProvider.getCredential(emailUser!!, newPassword)
                                                currentUser!!.reauthenticate(credential)
                                                        .addOnCompleteListener(OnCompleteListener<Void> { task ->
                                                            if (task.isSuccessful) {
                                                            } else {
                                                                showSnackbar(task.exception!!.localizedMessage!!)
                                                            }
                                                        })
                                            } else {
                                                showSnackbar(task.exception!!.localizedMessage!!)
                                            }
                                        })
                            } else {
                                showSnackbar(task.exception!!.localizedMessage!!)
                            }
                        })
            }

        }

    }

    /**
     * Sends the name only when the field has text, so clearing it keeps the old name and leaves
     * changesPending as it was; only a failure is reported.
     */
    private fun updateDisplayName(){
        val displayName = nameField!!.text.toString()
        if (displayName.isNotEmpty()) {
            changesPending = false
            val profileUpdates = UserProfileChangeRequest.Builder()
                    .setDisplayName(displayName)
                    .build()

            currentUser!!.updateProfile(profileUpdates)
                    .addOnCompleteListener(OnCompleteListener<Void> { task ->
                        if (task.isSuccessful) {
                        } else {
                            showSnackbar(task.exception!!.localizedMessage!!)
                        }
                    })

        }
    }

    /**
     * Reuses the sign-out sheet layout with its title, button text and icon replaced. The confirm
     * button leads to three paths: email accounts re-enter their password in a popup, Facebook
     * accounts re-authenticate with the current Facebook access token, and other social accounts
     * are deleted directly. Each success shows a message, signs out and leaves the screen.
     */
    private fun showDeleteAccountDialog() {
        val mBottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        mBottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mBottomSheetDialog.setContentView(R.layout.dialog_sign_out)
        mBottomSheetDialog.setCancelable(true)


        val textTitle = mBottomSheetDialog.findViewById<TextView>(R.id.textTitle)!!
        val buttonOk = mBottomSheetDialog.findViewById<RelativeLayout>(R.id.buttonOk)!!
        val textOk = mBottomSheetDialog.findViewById<TextView>(R.id.textButton)!!
        val icon = mBottomSheetDialog.findViewById<ImageView>(R.id.icon)!!

        textOk.setText(R.string.deleteAccount)
        icon.setImageDrawable( ContextCompat.getDrawable(context, R.drawable.ic_delete_grey))

        textTitle.setText(R.string.textWantDel)

        buttonOk.setOnClickListener{
            if (!socialLogin) {
                // The sheet is closed first so only the password popup remains; on this path the
                // popup, not the sheet, is dismissed afterwards.
                mBottomSheetDialog.dismiss()
                val simplePopup = Dialog(this)
                simplePopup.requestWindowFeature(Window.FEATURE_NO_TITLE)
                simplePopup.window!!.setBackgroundDrawableResource(R.drawable.transparent)
                simplePopup.window!!.requestFeature(Window.FEATURE_NO_TITLE)
                simplePopup.setContentView(R.layout.dialog_enter_password)
                simplePopup.setCancelable(true)

                val reAuth = simplePopup.findViewById<Button>(R.id.registerButton)
                val cancel = simplePopup.findViewById<Button>(R.id.buttonCancel)

                cancel.setOnClickListener { simplePopup.dismiss() }

                reAuth.setOnClickListener{
                    // The password is read when the button is clicked, so whatever the user typed
                    // last is used.
                    val password = simplePopup.findViewById<EditText>(R.id.textPassword)
                    val emailUser = currentUser!!.email
                    val credential = EmailAuthProvider.getCredential(emailUser!!, password.text.toString())

                    // Prompt the user to re-provide their sign-in credentials
                    currentUser!!.reauthenticate(credential)
                            .addOnCompleteListener(OnCompleteListener<Void> { task ->
                                if (task.isSuccessful) {

                                    // Now you can delete the user
                                    currentUser!!.delete()
                                            .addOnCompleteListener(OnCompleteListener<Void> { task ->
                                                if (task.isSuccessful) {
                                                    showSnackbar(getText(R.string.accountDeleted) as String)
                                                    simplePopup.dismiss()
                                                    signOut()
                                                    this@AccountActivity.onBackPressed()
                                                } else {
                                                    showSnackbar(task.exception!!.localizedMessage!!)
                                                    // On failure the popup closes, and the user has to
                                                    // start the deletion again from the menu.
                                                    simplePopup.dismiss()

                                                }
                                            })
                                } else {
                                    showSnackbar(task.exception!!.localizedMessage!!)
                                }
                            })
                }

                simplePopup.show()
            }
            else{
                if (facebookLogin){
                    val token = AccessToken.getCurrentAccessToken()
                    val credential = FacebookAuthProvider.getCredential(token.token)
                    // Prompt the user to re-provide their sign-in credentials
                    currentUser!!.reauthenticate(credential)
                            .addOnCompleteListener(OnCompleteListener<Void> { task ->
                                if (task.isSuccessful) {

                                    // Now you can delete the user
                                    currentUser!!.delete()
                                            .addOnCompleteListener(OnCompleteListener<Void> { task ->
                                                if (task.isSuccessful) {
                                                    showSnackbar(getText(R.string.accountDeleted) as String)
                                                    mBottomSheetDialog.dismiss()
                                                    signOut()
                                                    this@AccountActivity.onBackPressed()
                                                } else {
                                                    showSnackbar(task.exception!!.localizedMessage!!)
                                                    mBottomSheetDialog.dismiss()

                                                }
                                            })
                                } else {
                                    showSnackbar(task.exception!!.localizedMessage!!)
                                }
                            })
                }
                else{
                    // No re-authentication happens on this path, so a delete that Firebase
                    // refuses, for example for lack of a recent sign-in, only shows the error
                    // message.
                    currentUser!!.delete()
                            .addOnCompleteListener(OnCompleteListener<Void> { task ->
                                if (task.isSuccessful) {
                                    showSnackbar(getText(R.string.accountDeleted) as String)
                                    mBottomSheetDialog.dismiss()
                                    signOut()
                                    this@AccountActivity.onBackPressed()
                                } else {
                                    showSnackbar(task.exception!!.localizedMessage!!)
                                    mBottomSheetDialog.dismiss()

                                }
                            })
                }
            }
        }

        mBottomSheetDialog.show()
    }

    /**
     * Hides the soft keyboard of whichever view has focus, so it does not stay open after the
     * screen is left.
     */
    override fun onPause() {
        val view = this.currentFocus
        if (view != null) {
            val im = this.getSystemService(Context.INPUT_METHOD_SERVICE)
            (im as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
        }
        super.onPause()
    }

    /**
     * Messages are anchored to mainLayout from activity_account.
     */
    private fun showSnackbar(text: String) {
        val snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.mainLayout), text, Snackbar.LENGTH_SHORT)
        snackbar.show()
    }

    override fun onStart() {
        super.onStart()
        // Connected while the screen is visible, which is when the sign-out and delete dialogs
        // that call signOut can be used.
        googleApiClient!!.connect()
    }

    override fun onStop() {
        super.onStop()
        googleApiClient!!.disconnect()
    }

    /**
     * Signs out of Firebase, Facebook and Google together, whatever provider the user signed in
     * with; the Google result is ignored.
     */
    private fun signOut() {
        FirebaseAuth.getInstance().signOut()

        LoginManager.getInstance().logOut()
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback { }
    }

}
