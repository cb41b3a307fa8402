package com.seltaria.dumplingrecipes

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.StorageMetadata
import io.fabric.sdk.android.Fabric
import java.io.File
import java.io.IOException

class SplashScreenActivity : AppCompatActivity() {

    private var navigating = false
    private var downloadText: TextView? = null
    private var canNavigate = true

    private var context :Context = this
    private val prefsName = "premium"

    private var openRecipe = ""

    private fun handleDeepLink(intent: Intent) {
        val action = intent.action
        val data = intent.data

        if (Intent.ACTION_VIEW == action) {
            val segment = data!!.lastPathSegment!!
            // Keeps characters 6 to 11 of the last path segment. As for dynamic links, a shorter
            // segment holds no recipe id and leaves openRecipe as it was.
            if (segment.length >= 12) openRecipe = segment.substring(6,12)
        }
    }

    private fun scheduleHomeNavigation(seconds: Int) {
        // Only the first accepted call schedules navigation. canNavigate is false while a download
        // runs, and calls during that time are dropped.
        if  (canNavigate && !navigating) {
            navigating = true
            // Handler class is used to perform an action after a specific period of time OR to send and process Message and Runnable objects associated with a thread's MessageQueue
            Handler().postDelayed({
                val intent = Intent(this@SplashScreenActivity, HomeActivity::class.java)
                // openRecipe is read when the runnable fires, so a value set after scheduling is
                // still passed on. It is empty if no link or extra set it.
                intent.putExtra("numOpenRecipe", openRecipe)
                startActivity(intent)
                System.gc()
                finish()
            }, (seconds * 1000).toLong())

        }
    }

    private fun checkConnectivity() {
        // Detect whether the user is connected to the internet or not
        val cm = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // This mAll of ConnectivityManager requires Manifest perm ACCESS_NETWORK_STATE
        val netInfo = cm.activeNetworkInfo
        //Because activeNetworkInfo return null conditionally, we have to check if the object is null or not, otherwise the app would crash
        if (netInfo != null && netInfo.isConnected) {
            // The update check takes over navigation. Without a connection, home opens after 3
            // seconds.
            checkForUpdate()
        } else {
            scheduleHomeNavigation(3)
        }
    }

    private fun resolveDynamicLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this) { pendingDyLink ->
                    if (pendingDyLink != null) {
                        pendingDyLink.getUpdateAppIntent(this)
                        val uri = pendingDyLink.link
                        // The length check keeps substring(6,12) from throwing on a short segment.
                        if (uri!!.lastPathSegment!!.length >= 12)
                        openRecipe = uri.lastPathSegment!!.substring(6,12)
                    }
                }
                .addOnFailureListener(this, IgnoreFailureListener.instance)
    }

    private fun checkForUpdate() {
        // Download the update file from Firebase Storage, or replace the local copy when the remote one is newer
        val mStorage = FirebaseStorage.getInstance()
        val mStorageRef = mStorage.reference
        val updateRef = mStorageRef.child("${getText(R.string.path_to_update)}${getText(R.string.update_name)}")

        val updateName = getString(R.string.update_name)
        val rootPath = "data/data/$packageName/$updateName"
        val localFile = File(rootPath)

        // This reduces to "exists and not writable". A read-only file means an earlier download
        // finished, so only its freshness is checked.
        if (localFile.exists() && !(localFile.exists() and localFile.canWrite())) { //the file exists and was made read-only after a complete download
            updateRef.metadata.addOnSuccessListener(object : OnSuccessListener<StorageMetadata> {
                override fun onSuccess(mStorageMetadata: StorageMetadata?) {
                    // The local copy is replaced only when updatedTimeMillis is greater than the file's
                    // last-modified time. Otherwise home opens normally.
                    if (mStorageMetadata!!.updatedTimeMillis > localFile.lastModified()) {
                        // delete the file because there is an updated version.
                        localFile.delete() //delete the old version to replace.

                        try {
                            localFile.createNewFile() //create a file to replace the deleted one, the download is written into it
                        } catch (e: IOException) {
                            e.printStackTrace()
                            scheduleHomeNavigation(3)
                        }

                        // Blocks scheduleHomeNavigation until a download listener sets it back to
                        // true. The 10-second fallback in onCreate does not check this flag.
                        canNavigate = false
                        // asynchronous operation, wait for streamDownloadTask to complete
                        val streamDownloadTask = updateRef.getFile(localFile)

                        streamDownloadTask.addOnSuccessListener(object : OnSuccessListener<FileDownloadTask.TaskSnapshot> {
                            override fun onSuccess(snapshot: FileDownloadTask.TaskSnapshot?) {
                                // Marking the file read-only before navigating makes the next
                                // launch take the freshness-check branch.
                                localFile.setReadOnly() //a read-only file marks a completed download

                                canNavigate = true
                                scheduleHomeNavigation(3)
                            }
                        })

                        streamDownloadTask.addOnFailureListener(OnFailureListener { e ->
                            downloadText!!.visibility = View.INVISIBLE
                            // Removing the partial file makes the next launch download it again.
                            localFile.delete()
                            canNavigate = true
                            scheduleHomeNavigation(3)
                        })

                        streamDownloadTask.addOnProgressListener(OnProgressListener<FileDownloadTask.TaskSnapshot> { snapshot ->
                            downloadText!!.visibility = View.VISIBLE
                            downloadText!!.setText(R.string.downloadUpdate)
                        })



                    } else {
                        downloadText!!.visibility = View.INVISIBLE
                        canNavigate = true
                        scheduleHomeNavigation(3)
                    }
                }
            }).addOnFailureListener(OnFailureListener { e ->
                downloadText!!.visibility = View.INVISIBLE
                canNavigate = true
                scheduleHomeNavigation(3)
            })


        } else { // the file does not exist or was not completely downloaded
            //1st lets create a file to temp store there so we download the file through this localFile, then we are only wanna keep it in read only mode

            try {
                localFile.createNewFile() //create the file the download is written into
            } catch (e: IOException) {
                e.printStackTrace()
                scheduleHomeNavigation(3)
            }

            val streamDownloadTask = updateRef.getFile(localFile)

            // Set before any listener can run, so a completion listener always re-enables
            // navigation.
            canNavigate = false
            streamDownloadTask.addOnSuccessListener(object : OnSuccessListener<FileDownloadTask.TaskSnapshot> {
                override fun onSuccess(snapshot: FileDownloadTask.TaskSnapshot?) {
                    localFile.setReadOnly() //a read-only file marks a completed download
                    canNavigate = true
                    scheduleHomeNavigation(3)
                }
            })

            streamDownloadTask.addOnFailureListener(OnFailureListener { e ->
                downloadText!!.visibility = View.INVISIBLE
                localFile.delete()
                canNavigate = true
                scheduleHomeNavigation(3)
            })

            streamDownloadTask.addOnProgressListener(OnProgressListener<FileDownloadTask.TaskSnapshot> { snapshot ->
                downloadText!!.visibility = View.VISIBLE
                downloadText!!.setText(R.string.downloadUpdate)
            })

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // When required splits are missing the app is disabled and no other setup runs.
        if (MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) return
//get the intent that started this intent
        val bundle = intent.extras
        if (bundle != null)
            for (key in bundle.keySet())
                // Only the first "r" extra is used. A deep link or dynamic link handled later
                // overwrites openRecipe.
                if (key == "r") {
                    val value = intent.extras?.get(key)
                    openRecipe = value.toString()
                    break
                }
        super.onCreate(savedInstanceState)

        Fabric.with(this, Crashlytics())

        setContentView(R.layout.activity_splash_screen)

        context = this

        // Status bar colour needs API 21; dark status bar icons need API 23.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            val w = window
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            w.statusBarColor = ContextCompat.getColor(context, R.color.colorAccent)
            //make the icons dark instead of bright color in the status bar
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val decorView = w.decorView
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }


        // The order decides which value wins: extra, then deep link, then the asynchronous dynamic
        // link if it resolves before navigation.
        handleDeepLink(getIntent())

        resolveDynamicLink()

        getSharedPreferences(prefsName, Context.MODE_PRIVATE)

        // Must be set before checkConnectivity, because the download listeners dereference it with
        // !!.
        downloadText = findViewById<TextView>(R.id.textDownload)

        FirebaseAnalytics.getInstance(this)


        checkConnectivity() // this will ONLY handle if the device is connected to the internet or no, then it will call checkForUpdate!


        // Handler class is used to refer to the Runnable just to delay the app
        // Run in queue!
        Handler().postDelayed({
            // Fallback after 10 seconds. It is skipped once scheduleHomeNavigation has set
            // navigating, and sets it itself, so home is opened only once.
            if (!navigating) {
                navigating = true
                val intent = Intent(this@SplashScreenActivity, HomeActivity::class.java)
                intent.putExtra("numOpenRecipe", openRecipe)
                startActivity(intent)
                System.gc()
                finish()
            }
        }, 10000)

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Only updates openRecipe. A navigation already scheduled picks up the new value if it has
        // not fired yet.
        handleDeepLink(intent)
    }
}
