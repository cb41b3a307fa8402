/*
 * Lets a signed-in user compose a recipe (title, ingredient rows, numbered directions and a photo
 * from the camera or gallery) and uploads it to Firebase Storage as a JPEG plus a text file, both
 * named after the title. Rows are added on demand, and each row's EditText copies its text into a
 * fixed slot of ingredients or directions when it loses focus. onActivityResult records the chosen
 * photo in hasImage and imageUri. sendRecipe resolves that photo to a file, streams it up, and
 * only after that succeeds writes buildRecipeText's output to a private file and uploads it. An
 * auth listener, attached in onStart and detached in onStop, switches between the send controls
 * and a registration prompt. The uploading flag blocks the back key while a transfer runs.
 */
package com.seltaria.dumplingrecipes

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.joooonho.SelectableRoundedImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("DEPRECATION")
class SendRecipeActivity : AppCompatActivity() {
    /**
     * Count of ingredient rows added so far. Each new row captures the current value as its index
     * into ingredients, so in this flow it matches ingredients.size.
     */
    private var ingredientCount: Int = 0
    private var directionCount: Int = 0
    /**
     * Set only by a successful camera or gallery result; without it sendRecipe shows noPhoto
     * instead of uploading.
     */
    private var hasImage: Boolean = false
    /**
     * True from the start of the image upload until the text upload succeeds or any step fails;
     * onBackPressed ignores the back key while it is set.
     */
    private var uploading: Boolean = false

    var textTitle: EditText? = null
    private var loadingPanel: RelativeLayout? = null
    private var imageDialog: AlertDialog? = null
    private var layoutWithText: RelativeLayout? = null
    private var ingredientDeleteButton: ImageButton? = null
    private var directionDeleteButton: ImageButton? = null

    private var auth: FirebaseAuth? = null
    private var authListener: FirebaseAuth.AuthStateListener? = null

    private var toolbar: Toolbar? = null
    /**
     * Either the gallery's content URI or, for a camera shot without one, a file URI of the saved
     * copy; getPathFromUri turns it into a path when sending.
     */
    private var imageUri: Uri? = null
    private var recipeImage: SelectableRoundedImageView? = null
    private var ingredientsLayout: LinearLayout? = null
    private var directionsLayout: LinearLayout? = null

    var context: Context = this
    /**
     * One slot per row ever added, addressed by that row's captured index. Deleting a row blanks
     * its slot rather than removing it, so later indices stay valid and buildRecipeText skips the
     * blank.
     */
    val ingredients = ArrayList<String>()
    private val directions = ArrayList<String>()

    private fun openRegistration(){
        val button = findViewById<TextView>(R.id.textButton)
        button.setOnClickListener {
            val intent = Intent(this, RegistrationActivity::class.java)
            startActivity(intent)
        }
    }

    private fun buildRecipeText(): String {
        // Lines are joined with CRLF: title, the ingredients heading, a blank line, then each
        // non-empty ingredient on its own line.
        var recipeText = this.textTitle!!.text.toString() + "\r\n"
        recipeText += getText(R.string.textIngr).toString() + "\r\n\r\n"

        for (i in ingredients.indices) {
            if (ingredients[i].isNotEmpty()) {
                recipeText += ingredients[i] + "\r\n"
            }
        }

        recipeText += "\r\n" + getText(R.string.textDirect).toString() + "\r\n\r\n"

        // Numbering counts only non-empty directions: for ["", "Mix", "Boil"] the text gets "1.
        // Mix" and "2. Boil".
        var j = 1

        for (i in directions.indices) {
            if (directions[i].isNotEmpty()) {
                recipeText += j.toString() + ". " + directions[i] + "\r\n"
                j++
            }
        }
        // The user is non-null in practice because the send button is shown only when the auth
        // listener sees a signed-in user; the display name and email become the last two lines.
        val user = FirebaseAuth.getInstance().currentUser
        recipeText += "\r\n" + user!!.displayName + "\r\n"
        recipeText += user.email + "\r\n"
        return recipeText
    }

    private fun sendRecipe() {
        // Moving focus to the title takes it away from whichever row EditText is being edited.
        // That row's focus listener then stores its text in the list before buildRecipeText reads
        // it.
        textTitle!!.requestFocus()
        textTitle!!.clearFocus()
        textTitle!!.requestFocus()

        if (this.textTitle!!.text.isNotEmpty()) {
            val recipeText = buildRecipeText()
            // The title names the uploaded files, so a '/' in it must not make a path.
            val fileTitle = this.textTitle!!.text.toString().replace('/', '_')
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // Only the active network's connected state is checked; with no network nothing is
            // uploaded and noInternetConnection is shown.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                val storage = FirebaseStorage.getInstance()
                // The bucket root comes from the database_name string resource; the photo goes to
                // NewRecipes/Image/<title>.jpg.
                val storageReference = storage.getReferenceFromUrl(getText(R.string.database_name).toString())
                val listRef = storageReference.child("NewRecipes/Image")
                val imageRef = listRef.child(fileTitle + ".jpg")
                if (this.hasImage) {
                    var bis: FileInputStream? = null
                    // Runtime permission exists only from API 23 (M); below that the file is
                    // opened directly. Without the permission bis stays null and the user sees
                    // noPhoto.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        val filePath = getPathFromUri(this.imageUri!!)
                        try {
                            if (filePath != null) bis = FileInputStream(File(filePath))
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    if (bis != null) {
                        loadingPanel!!.visibility = View.VISIBLE
                        uploading = true
                        // The two uploads are chained: the text file is written and sent only from
                        // this task's success callback. Any failure clears the spinner and the
                        // uploading flag.
                        val uploadTask = imageRef.putStream(bis)
                        uploadTask.addOnFailureListener {
                            bis?.close()
                            showSnackbar(getText(R.string.textShareError) as String)
                            loadingPanel!!.visibility = View.INVISIBLE
                            uploading = false
                        }.addOnSuccessListener {
                            bis?.close()
                            val storage2 = FirebaseStorage.getInstance()
                            val storageReference2 = storage2.getReferenceFromUrl(getText(R.string.database_name).toString())
                            val listRef2 = storageReference2.child("NewRecipes/Text")
                            val fileName = fileTitle + ".txt"
                            val textRef = listRef2.child(fileName)
                            try {
                                // The recipe text is written to a file in app-private storage
                                // under the same name it will have in the bucket, then reopened as
                                // a stream for putStream.
                                val osw = OutputStreamWriter(openFileOutput(fileName, Context.MODE_PRIVATE))
                                osw.write(recipeText)
                                osw.close()
                            } catch (t: Throwable) {
                                showSnackbar("Exception: $t")
                                loadingPanel!!.visibility = View.INVISIBLE
                                uploading = false
                                // Returning from the lambda ends only this callback; the image
                                // already uploaded stays in the bucket.
                                return@addOnSuccessListener
                            }

                            var fileInputStream: FileInputStream? = null
                            try {
                                fileInputStream = openFileInput(fileName)
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                                showSnackbar(getText(R.string.textShareError) as String)
                                loadingPanel!!.visibility = View.INVISIBLE
                                uploading = false
                                return@addOnSuccessListener
                            }

                            val uploadTask2 = textRef.putStream(fileInputStream!!)
                            uploadTask2.addOnFailureListener {
                                fileInputStream?.close()
                                showSnackbar(getText(R.string.textShareError) as String)
                                loadingPanel!!.visibility = View.INVISIBLE
                                uploading = false
                            }.addOnSuccessListener {
                                fileInputStream?.close()
                                showSnackbar(getText(R.string.textSendSuccesfull) as String)
                                loadingPanel!!.visibility = View.INVISIBLE
                                uploading = false
                                // The local text copy is removed only after a successful upload;
                                // on failure it stays in private storage.
                                deleteFile(fileName)
                            }
                        }
                    } else {
                        // The same message covers both a missing permission and a path that could
                        // not be opened.
                        showSnackbar(getText(R.string.noPhoto) as String)
                    }
                } else {
                    showSnackbar(getText(R.string.noPhoto) as String)
                }
            } else {
                showSnackbar(getText(R.string.noInternetConnection) as String)
            }
        } else {
            showSnackbar(getText(R.string.noEnterTitleRecipe) as String)
        }
    }

    private fun openCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Request code 0 marks a camera result in onActivityResult.
        startActivityForResult(cameraIntent, 0)
    }

    private fun openGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // Request code 1 marks a gallery result in onActivityResult.
        startActivityForResult(galleryIntent, 1)
    }

    /**
     * Resolves a URI to a readable file path. If the resolver gives no cursor, the URI's own path
     * is used, which suits the file URI saved for camera shots.
     */
    private fun getPathFromUri(uri: Uri): String? {
        val cursor = contentResolver.query(uri, null, null, null, null)
        return if (cursor == null) {
            uri.path
        } else {
            // The first row of the cursor holds the single image's columns.
            cursor.moveToFirst()
            val column = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            // getColumnIndex returns -1 when the DATA column is absent, which yields null here and
            // falls back to the copy below.
            val path = if (column < 0) null else cursor.getString(column)
            cursor.close()
            // Without a file path (as on recent Android) the image is read from a copy of it.
            path ?: ImageUtils.getFileFromUri(this, contentResolver, uri)?.path
        }
    }

    private fun showSnackbar(s: String) {
        // The snackbar is anchored to the mainLayout2 view and shown briefly.
        val coordinatorLayout = findViewById<RelativeLayout>(R.id.mainLayout2)
        val snack = Snackbar.make(coordinatorLayout, s, Snackbar.LENGTH_SHORT)
        snack.show()
    }

    private fun requestStoragePermission() {
        // Asks only on API 23+ and only if not yet granted; request code 1 here is separate from
        // the activity-result codes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
        }
    }

    @SuppressLint("InflateParams")
    private fun addDirection() {
        val directionRow = inflateDirectionView()
        val i = directionCount
        if (directions.isEmpty()) {
            directionDeleteButton = directionRow.findViewById(R.id.buttonDel)
            directionDeleteButton!!.visibility = View.INVISIBLE
        } else {
            directionDeleteButton!!.visibility = View.VISIBLE
        }
        directions.add("")
        val img = directionRow.findViewById<ImageButton>(R.id.buttonDel)
        img.setOnClickListener {
            // A row is removed only while more than one remains in the layout; otherwise the
            // remembered first-row delete button is hidden.
            if (directionsLayout!!.childCount > 1) {
                directionsLayout!!.removeView(directionRow)
                directions[i] = ""
            } else {
                directionDeleteButton!!.visibility = View.INVISIBLE
            }
        }
        val et = directionRow.findViewById<EditText>(R.id.editTextDir)
        // The new row takes focus, so the row edited before it loses focus and saves its text.
        et.requestFocus()
        // Text reaches the list only on focus loss, which is why sendRecipe moves focus to the
        // title before building the text.
        et.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val editText = v.findViewById<EditText>(R.id.editTextDir)
                directions[i] = editText.text.toString()
            }
        }
        directionsLayout!!.addView(directionRow)
        directionCount++
    }

    @SuppressLint("InflateParams")
    private fun inflateDirectionView(): View {
        // Inflated with no parent; the row is attached by addView in addDirection.
        return View.inflate(context, R.layout.item_dir_for_send,null)
    }

    @SuppressLint("InflateParams")
    private fun addIngredient() {
        val ingredientRow = inflateIngredientView()
        val i = ingredientCount
        if (ingredients.isEmpty()) {
            ingredientDeleteButton = ingredientRow.findViewById(R.id.buttonDel)
            ingredientDeleteButton!!.visibility = View.INVISIBLE
        } else {
            ingredientDeleteButton!!.visibility = View.VISIBLE
        }
        ingredients.add("")
        val img = ingredientRow.findViewById<ImageButton>(R.id.buttonDel)
        img.setOnClickListener {
            if (ingredientsLayout!!.childCount > 1) {
                ingredientsLayout!!.removeView(ingredientRow)
                ingredients[i] = ""
            } else {
                ingredientDeleteButton!!.visibility = View.INVISIBLE
            }
        }
        val et = ingredientRow.findViewById<EditText>(R.id.editTextIng)
        et.requestFocus()
        et.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val editText = v.findViewById<EditText>(R.id.editTextIng)
                ingredients[i] = editText.text.toString()
            }
        }
        ingredientsLayout!!.addView(ingredientRow)
        ingredientCount++
    }

    @SuppressLint("InflateParams")
    private fun inflateIngredientView(): View {
        return View.inflate(context, R.layout.item_ing_for_send,null)
    }

    private fun initViews() {
        loadingPanel = findViewById(R.id.loadingPanel)
        // The spinner stays hidden until sendRecipe starts an upload.
        loadingPanel!!.visibility = View.INVISIBLE

        // Lists are emptied before the first rows are added, since addIngredient and addDirection
        // choose their delete-button behaviour by whether the list is empty.
        ingredients.clear()
        directions.clear()

        layoutWithText = findViewById(R.id.layoutWithText)
        recipeImage = findViewById(R.id.imageRecipe)

        // Integer arithmetic gives a third of the screen height, e.g. 1920 * 1 / 3 = 640. The
        // image and its placeholder text layout are both made 640 by 640.
        val size = this.resources.displayMetrics.heightPixels * 1/3
        val params = recipeImage!!.layoutParams
        params.height = size
        params.width = size
        recipeImage!!.layoutParams = params

        val layoutText = findViewById<RelativeLayout>(R.id.layoutWithText)
        val paramsText = layoutText.layoutParams
        paramsText.height = size
        paramsText.width = size
        layoutText.layoutParams = paramsText

        this.recipeImage!!.setOnClickListener {
            // Tapping the image opens a chooser dialog; a new dialog is built on each tap and
            // stored in imageDialog so the buttons can cancel it.
            val builder = AlertDialog.Builder(context)
            val dialogView = View.inflate(context,R.layout.dialog_imagesend,null)
            val buttonCamera = dialogView.findViewById<TextView>(R.id.buttonCamera)
            val buttonGallery = dialogView.findViewById<TextView>(R.id.buttonGallery)
            builder.setView(dialogView)
            builder.setCancelable(true)
            buttonCamera.setOnClickListener {
                openCamera()
                // The dialog is cancelled after the intent is launched; the result arrives later
                // in onActivityResult.
                imageDialog!!.cancel()
            }
            buttonGallery.setOnClickListener {
                openGallery()
                imageDialog!!.cancel()
            }
            imageDialog = builder.create()
            imageDialog!!.window!!.setBackgroundDrawableResource(R.drawable.transparent)
            // requestFeature is called before show(), while the window has not yet been displayed.
            imageDialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            imageDialog!!.show()
        }
        // Both layouts must be found before addIngredient and addDirection run, because those
        // methods add rows into them.
        ingredientsLayout = findViewById(R.id.layoutIngredients)
        directionsLayout = findViewById(R.id.layoutDirections)
        addIngredient()
        addDirection()
        textTitle = findViewById(R.id.textTitle)
        textTitle!!.requestFocus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Gallery pick: the returned content URI is stored and displayed. The placeholder text
        // layout is hidden so the image shows.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            this.hasImage = true
            this.imageUri = intent!!.data
            layoutWithText!!.visibility = View.INVISIBLE
            // The image is center-cropped and kept out of the memory cache, so the newly chosen
            // picture is loaded instead of a cached one.
            Glide.with(this)
                .load(this.imageUri)
                .apply(RequestOptions()
                    .centerCrop()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .into(recipeImage!!)
        }
        // Camera shot: the returned bitmap is shown and also saved to a file so sendRecipe has
        // something to stream.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            try {
                this.hasImage = true
                this.imageUri = intent!!.data
                val bundle = intent.extras
                // The thumbnail bitmap arrives in the extras under the "data" key; a missing
                // bundle or key throws and is caught below.
                val photo = bundle!!["data"] as Bitmap
                val stream = ByteArrayOutputStream()
                // Compressed as JPEG at quality 50 before writing.
                photo.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                val date = dateFormat.format(Date())
                // The file goes to a folder named after app_name in external storage, named IMG_
                // plus the yyyyMMdd_HHmmss timestamp in the default locale.
                val f = File(Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name),
                    "IMG_$date.jpg")
                try {
                    f.parentFile!!.mkdirs()
                    f.createNewFile()
                    val fo = FileOutputStream(f)
                    fo.write(stream.toByteArray())
                    fo.close()
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                // The camera's result usually carries no URI: the copy saved above is the photo sent.
                if (this.imageUri == null) this.imageUri = Uri.fromFile(f)

                // Shows the in-memory bitmap directly rather than reloading the saved file.
                layoutWithText!!.visibility = View.INVISIBLE
                recipeImage!!.setImageBitmap(photo)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun onBackPressed() {
        // While uploading, the back key does nothing; the toolbar arrow also goes through this
        // method.
        if (!uploading)
            super.onBackPressed()
    }

    fun onClickAddDir(view: View) {
        addDirection()
    }

    fun onClickAddIng(view: View) {
        addIngredient()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the soft keyboard closed when the screen opens, even though fields request focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_send_recipe)

        // Repoints context at the activity; the inflaters and dialog builders use this field.
        context = this

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar!!.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar!!.setTitle(R.string.write_your_recipe)
        toolbar!!.setTitleTextColor(Color.BLACK)
        toolbar!!.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        setSupportActionBar(toolbar)
        toolbar!!.setNavigationOnClickListener {
            this@SendRecipeActivity.onBackPressed()
        }
        auth = FirebaseAuth.getInstance()

        val buttonOk = findViewById<View>(R.id.buttonOk)
        buttonOk.setOnClickListener {
            sendRecipe()
        }
        // Send controls start hidden and the registration prompt visible until the auth listener
        // reports a signed-in user.
        buttonOk.visibility = View.INVISIBLE
        val buttonView = findViewById<View>(R.id.sendView)
        buttonView.visibility = View.INVISIBLE

        val registerView = findViewById<RelativeLayout>(R.id.registerView)
        registerView.visibility = View.VISIBLE

        val bottomShadow = findViewById<View>(R.id.bottomShadow)
        bottomShadow.visibility = View.INVISIBLE

        this.initViews()


        // Runs on each auth state change once attached in onStart, toggling between send controls
        // and the registration prompt.
        authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            if (user != null) {
                // User is signed in
                buttonView.visibility = View.VISIBLE
                buttonOk.visibility = View.VISIBLE
                bottomShadow.visibility = View.VISIBLE
                registerView.visibility = View.INVISIBLE
                // Storage permission is requested only once a user is signed in, just before they
                // could send.
                requestStoragePermission()
            } else {
                // User is signed out
                buttonView.visibility = View.INVISIBLE
                buttonOk.visibility = View.INVISIBLE
                bottomShadow.visibility = View.INVISIBLE
                registerView.visibility = View.VISIBLE
                // Only wires the textButton click to open RegistrationActivity; nothing is
                // launched until it is tapped.
                openRegistration()
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true without inflating anything, so the options menu has no items.
        return true
    }

    override fun onStart() {
        super.onStart()
        // Attaching here makes the listener fire with the current user each time the screen
        // becomes visible.
        auth!!.addAuthStateListener(authListener!!)
    }

    override fun onStop() {
        super.onStop()
        // Detached on stop so auth changes are not handled while the screen is hidden.
        if (authListener != null) {
            auth!!.removeAuthStateListener(authListener!!)
        }
    }

}
