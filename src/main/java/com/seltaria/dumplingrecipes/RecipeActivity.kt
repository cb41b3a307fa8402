/*
 * Shows one dumpling recipe on a two-tab screen, with ingredients on one tab and directions on the
 * other, plus ratings, favorites, a made mark, calendar planning, sharing and ads. onCreate takes
 * the recipe from the launching intent or from a deep-link number and derives the six-character
 * recipe id. Every later step keys on that id: the local wishlist and made lists, the Realtime
 * Database ratings and favorites nodes, image URLs and share links. Favorites and made marks are
 * kept in SharedPreferences as strings of concatenated six-character ids. For a signed-in user,
 * the favorites string is also mirrored to the database between onStart and onStop. Ads are set up
 * only when there is neither a premium preference nor a reward from the last day, and a loaded
 * banner lifts the content by its height.
 */
package com.seltaria.dumplingrecipes

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.Indexable
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.hedgehog.ratingbar.RatingBar

import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

class RecipeActivity : AppCompatActivity() {

    /**
     * Premium state is read from this preference file; isPremium treats any non-empty string
     * stored under premiumKey as premium.
     */
    private val premiumPrefName = "premium"
    private val premiumKey = "numbers"
    /**
     * Visibility of the add-all button, saved when the directions tab opens so the ingredients tab
     * can restore it; it starts as INVISIBLE.
     */
    var buttonVisibility = View.INVISIBLE
    /**
     * 1 while the current recipe is in the wishlist, 0 otherwise; toggleFavorite branches on it,
     * and loadSavedLists and the onStart listener recompute it.
     */
    var favoriteState = 0
    /**
     * Matched in onRequestPermissionsResult to tell that a result belongs to the calendar
     * permission request.
     */
    private val calendarRequestCode = 20
    private var language = ""
    private var interstitialAd: InterstitialAd? = null
    private var auth: FirebaseAuth? = null
    private var postRef: DatabaseReference? = null
    private var postListener: ValueEventListener? = null
    private var databaseRef: DatabaseReference? = null
    private var favoritesRef: DatabaseReference? = null
    private var favoritesListener: ValueEventListener? = null
    private var ratingsListener: ValueEventListener? = null
    private var bannerAd: AdView? = null
    // Each instance has its own; the fragments show their snackbars in their activity's view.
    var mainView: View? = null

    private var analytics: FirebaseAnalytics? = null
    private var premiumPrefs: SharedPreferences? = null

    var favorButton: ImageButton? = null

    /**
     * Only the first element is used; it comes from the intent extra or, for a deep link, is the
     * single recipe picked by number.
     */
    private var recipes: ArrayList<Recipe>? = null

    private var title = ""
    private val ingredients = ArrayList<String>()
    private val directions = ArrayList<String>()

    var addAllButton: Button? = null

    /**
     * Wishlist as concatenated six-character recipe ids, e.g. "000012000345" holds two recipes;
     * filled from preferences and, when signed in, replaced by the database value.
     */
    var wishlistIds: String? = ""
    private val wishlistPrefName = "myfavoritesnew"
    private val wishlistKey = "numbers"
    private var wishlistPrefs: SharedPreferences? = null



    /**
     * Made list in the same concatenated six-character form as wishlistIds, stored only in local
     * preferences.
     */
    private var madeIds: String? = ""
    private val madePrefName = "mymade"
    private val madeKey = "numbers"
    private var madePrefs: SharedPreferences? = null

    /**
     * Set to this activity in onCreate and used as the Context for color and banner height
     * lookups.
     */
    var savedContext: Context? = null
    /**
     * Zero-padded six-character id, set in onCreate before initFirebase and loadSavedLists, which
     * both depend on it.
     */
    var recipeId = ""
    /**
     * 1 when recipeId is found in madeIds; plays the same role for the made button as
     * favoriteState does for the heart.
     */
    private var madeState = 0

    /**
     * Averages the starCount fields of the children under the recipe's post node and shows the
     * count, the stars and the mean rounded to one place. A child without starCount still counts
     * in the divisor: children with 5, 4 and no starCount give 9 / 3 = 3.0, shown as "(3)" and
     * "3.0".
     */
    private inner class RatingsListener: ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
        }
        /**
         * The three views are reset first, so a node with no children shows zero ratings rather
         * than values from an earlier snapshot.
         */
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val rb = findViewById<RatingBar>(R.id.ratingBar)
            val textKol = findViewById<TextView>(R.id.textKol)
            val textMark = findViewById<TextView>(R.id.textMark)
            textKol.text = "(0)"
            rb.setStar(0.0f)
            textMark.text = "0"
            var stars = 0.0f
            val num = dataSnapshot.childrenCount.toInt()
            if(num > 0) {
                // Assumes the snapshot value is a map whose values are maps; their order does not
                // matter, since only the sum is used.
                val values = dataSnapshot.value as Map<*,*>
                val items = values.values.toTypedArray()
                for (i in 0 until num) {
                    if((items[i] as HashMap<*, *>)["starCount"] != null)
                        stars += ((items[i] as HashMap<*, *>)["starCount"] as Long).toFloat()
                }
                textKol.text = "(" + num.toString() + ")"
                stars /= num
                rb.setStar(stars)
                textMark.text = roundRating(stars, 1).toString()
            }

        }
    }

    /**
     * Left-pads with zeros to six characters, adding at most five; e.g. "42" becomes "000042", and
     * an id of six or more characters comes back unchanged. The wishlist and made parsers slice on
     * this six-character width.
     */
    fun formatRecipeId(value: String):String{
        var rId = value
        for (i in 0..4){
            if (rId.length < 6){
                rId = "0$rId"
            }
        }
        return rId
    }

    /**
     * Builds the BigDecimal from the float's string form, so rounding works on the printed digits;
     * with HALF_UP and one place, 4.25 gives 4.3 and 3.6666667 gives 3.7.
     */
    fun roundRating(d: Float, decimalPlace: Int): BigDecimal {
        var bd = BigDecimal("" + d)
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP)
        return bd
    }

    /**
     * Shows the interstitial if one has finished loading, then closes the screen as usual.
     */
    override fun onBackPressed() {
        if (interstitialAd != null && interstitialAd?.isLoaded == true) {
            interstitialAd?.show()
        }
        super.onBackPressed()
    }

    /**
     * Setup order matters. mainView and the ads come first. The recipe and recipeId must exist
     * before Firebase and the saved lists use them. The recipe details must be loaded before the
     * app index entry and the pager fragments receive the lists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe_tabs)
        val data = intent.data
        mainView = findViewById(R.id.mainLayout)
        setupBannerAd()
        savedContext = this
        // A recipe list passed as a serializable extra takes precedence over a deep link.
        recipes = getIntent().getSerializableExtra("numRecipe") as ArrayList<Recipe>?
        if (recipes == null) {
            // Deep-link launch: loads every recipe into HomeActivity.recipes and keeps the one
            // whose index is the launch URI's num query parameter. This path needs that URI, and
            // num must be a valid index into the loaded list.
            val rl = RecipeLoader(savedContext!!)
            HomeActivity.recipes = rl.loadRecipes()
            recipes = ArrayList()
            recipes!!.add(HomeActivity.recipes[data!!.getQueryParameter("num")!!.toInt()])
        }
        // The buttons are looked up and wired before loadSavedLists, which dereferences
        // favorButton and madeButton.
        addAllButton = findViewById(R.id.buttonAddAll)
        favorButton = findViewById(R.id.imageFavor)
        favorButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                toggleFavorite()
            }
        })
        madeButton = findViewById(R.id.buttonMade)
        madeButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                toggleMade()
            }
        })
        findViewById<View>(R.id.rateView).setOnClickListener(View.OnClickListener { openFeedbacks() })
        // The id comes from the recipe number, e.g. number 7 gives "000007".
        recipeId = formatRecipeId(recipes!![0].number.toString())
        language = Locale.getDefault().language
        // Needs recipeId, since the ratings nodes are keyed on it.
        initFirebase()
        ingredients.clear()
        loadSavedLists()
        // Fills the title, ingredients and directions, which setupViewPager passes into the
        // fragments and the app index reads, so this must run before both.
        loadRecipeDetails()
        //FIREBASE SHARE CONTENT
        shareRecipeContent()
        setupToolbar()
        viewPager = findViewById(R.id.viewpager)
        setupViewPager(viewPager!!)
        tabLayout = findViewById(R.id.tabs)
        tabLayout!!.setupWithViewPager(viewPager)
        setupTabIcons()
        findViewById<View>(R.id.buttonPlan).setOnClickListener(View.OnClickListener { addEventWithPermission() })
        findViewById<View>(R.id.buttonRate).setOnClickListener(View.OnClickListener { openFeedbacks() })
    }

    /**
     * Takes the share action as the first item of menu_recipe; returning false from its listener
     * leaves the click unconsumed, so normal item handling still runs.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_recipe, menu)
        val share = menu.getItem(0)
        share.setOnMenuItemClickListener { shareRecipeLink(); false
        }
        return true
    }

    /**
     * Detaches both ratings listeners from postRef when postListener was stored, then releases the
     * banner before the activity goes away.
     */
    override fun onDestroy() {
        if (postListener != null) {
            postRef!!.removeEventListener(postListener!!)
            // The second ratings listener sits on the same node.
            postRef!!.removeEventListener(ratingsListener!!)
        }
        postRef = null
        System.gc()
        if (bannerAd != null) {
            bannerAd!!.destroy()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.itemKcal) {
            openKcal()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Forwards the activity's pause to the banner; onResume resumes it.
     */
    override fun onPause() {
        if (bannerAd != null) {
            bannerAd!!.pause()
        }
        super.onPause()
    }

    /**
     * After the user grants the calendar permission, retries adding the event; a denial or an
     * empty result, as from a cancelled dialog, does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == calendarRequestCode) {
            if (grantResults.size != 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addEventWithPermission()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (bannerAd != null) {
            bannerAd!!.resume()
        }
    }

    override fun onStop() {
        // onStart adds the favorites listener again.
        if (favoritesListener != null) {
            favoritesRef!!.removeEventListener(favoritesListener!!)
            favoritesListener = null
        }
        super.onStop()
    }

    /**
     * For a signed-in user, listens to Favorites/<uid> and treats the stored string as the
     * wishlist, re-marking the heart on each change. With no user signed in, nothing is attached
     * and the wishlist stays local.
     */
    override fun onStart() {
        super.onStart()
        val cUser = auth!!.currentUser
        if (cUser != null) {
            favoritesRef = databaseRef!!.child("Favorites").child(cUser.uid)
            // keepSynced keeps a local copy of this node current, so the value is available even
            // without a connection.
            favoritesRef!!.keepSynced(true)
            favoritesListener = favoritesRef!!.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                }
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A missing node leaves the wishlist and heart as loadSavedLists set them; a
                    // remote value updates only memory, not the preferences.
                    if (dataSnapshot.value != null) {
                        val value = dataSnapshot.value
                        wishlistIds = value!!.toString()
                        favoriteState = 0
                        favorButton!!.setImageResource(R.drawable.ic_heart_outline_white_36dp)
                        if (wishlistIds != null) {
                            // Slices the string into six-character ids; characters past the last
                            // full multiple of six are ignored.
                            val num = wishlistIds!!.length / 6
                            for (i in 0 until num) {
                                val idPost = wishlistIds!!.substring(i * 6, i * 6 + 6)
                                if (idPost == recipeId) {
                                    favorButton!!.setImageResource(R.drawable.ic_heart_white_36dp)
                                    favoriteState = 1
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Flips this recipe's wishlist membership. It updates the icon, preferences and analytics,
     * writes the database copy when onStart has set favoritesRef, and then shows a snackbar.
     */
    private fun toggleFavorite() {
        val editor = wishlistPrefs!!.edit()
        if (favoriteState == 0) {
            favorButton!!.setImageResource(R.drawable.ic_heart_white_36dp)
            favoriteState = 1
            // Appending relies on favoriteState == 0 meaning that recipeId is not yet in the
            // string.
            wishlistIds = wishlistIds!! + recipeId
            editor.putString(wishlistKey, wishlistIds)
            editor.apply()
            val parameters = Bundle()
            parameters.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
            parameters.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
            analytics!!.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, parameters)
            if (favoritesRef != null) {
                favoritesRef!!.setValue(wishlistIds)
            }
            showSnackbar(getText(R.string.addedToFavorites) as String)
        } else {
            favorButton!!.setImageResource(R.drawable.ic_heart_outline_white_36dp)
            favoriteState = 0
            // Rebuilds the list without any occurrence of recipeId; e.g. "000012000007000345"
            // minus "000007" becomes "000012000345". Preferences are written only when something
            // was removed.
            val num = wishlistIds!!.length / 6
            var finalWishlist = ""
            for (i in 0 until num) {
                val idPostChek = wishlistIds!!.substring(i * 6, i * 6 + 6)
                if (idPostChek != recipeId) {
                    finalWishlist += idPostChek
                }
            }
            if (finalWishlist != wishlistIds) {
                wishlistIds = finalWishlist
                editor.putString(wishlistKey, wishlistIds)
                editor.apply()
            }
            val parameters = Bundle()
            parameters.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
            parameters.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            analytics!!.logEvent("dell_from_wishlist", parameters)
            if (favoritesRef != null) {
                favoritesRef!!.setValue(wishlistIds)
            }
            showSnackbar(getText(R.string.dellFromFavorites) as String)
        }
    }

    /**
     * Same add/remove logic as toggleFavorite, applied to madeIds, but kept only in local
     * preferences and shown through text color and background instead of an icon.
     */
    private fun toggleMade() {
        val editor = madePrefs!!.edit()
        if (madeState == 0) {
            madeButton!!.setTextColor(ContextCompat.getColor(savedContext!!,R.color.colorAccent))
            madeButton!!.setBackgroundResource(R.drawable.rectangle_rounded_white_whitecorners)
            madeState = 1
            madeIds = madeIds!! + recipeId
            editor.putString(madeKey, madeIds)
            editor.apply()

            val parameters = Bundle()
            parameters.putString(FirebaseAnalytics.Param.ITEM_ID, "add_to_made")
            parameters.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            analytics!!.logEvent("add_to_made", parameters)
            showSnackbar(getText(R.string.addedToMade) as String)
        } else {
            madeButton!!.setTextColor(Color.WHITE)
            madeButton!!.setBackgroundResource(R.drawable.rectangle_rounded_accent_whitecorners)
            madeState = 0
            var finalMade = ""
            val kolId = madeIds!!.length / 6
            for (cId in 0 until kolId) {
                val madeIdPostChek = madeIds!!.substring(cId * 6, cId * 6 + 6)
                if (madeIdPostChek != recipeId) {
                    finalMade += madeIdPostChek
                }
            }
            if (finalMade != madeIds) {
                madeIds = finalMade
                editor.putString(madeKey, madeIds)
                editor.apply()
            }
            showSnackbar(getText(R.string.dellFromMade) as String)

            val parameters = Bundle()
            parameters.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_made")
            parameters.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            analytics!!.logEvent("dell_from_made", parameters)
        }
    }

    /**
     * Opens the feedback screen only when a network is connected, passing the padded id and the
     * title; offline it shows a snackbar instead.
     */
    private fun openFeedbacks() {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected) {
            val intent = Intent(this, FeedbacksActivity::class.java)
            intent.putExtra("numRecipe", recipeId)
            intent.putExtra("titleRecipe", title)
            startActivity(intent)
        } else {
            showSnackbar(getText(R.string.noInternetConnection) as String)
        }
    }

    private fun openKcal() {
        val intent = Intent(this, KcalActivity::class.java)
        startActivity(intent)
    }

    /**
     * A reward lasts one day: the reward preference holds a millisecond timestamp as a string, and
     * the reward is active while less than 24 hours have passed since then; e.g. a timestamp from
     * one hour ago counts as active.
     */
    private fun isRewardActive(): Boolean {
        var isRewardActive = false
        val rightNow = System.currentTimeMillis()
        val rewardPrefs = getSharedPreferences("reward", Context.MODE_PRIVATE)
        var stringRewardTime = ""
        if (rewardPrefs.contains("numbers")) {
            stringRewardTime = rewardPrefs.getString("numbers", "")!!
        }
        // A string of one character or less counts as no reward; a non-numeric value would make
        // toLong throw.
        if (stringRewardTime.length > 1) {
            val diff = rightNow - stringRewardTime.toLong()
            if (diff < TimeUnit.DAYS.toMillis(1)) {
                isRewardActive = true
            }
        }
        return isRewardActive;
    }

    /**
     * On API 23 and later, WRITE_CALENDAR is a runtime permission. Without it, the permission is
     * requested, and onRequestPermissionsResult calls back here after a grant; older versions go
     * straight to the intent.
     */
    private fun addEventWithPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), calendarRequestCode)
            } else {
                addEventToCalendar()
            }
        }
        else {
            addEventToCalendar()
        }
    }

    /**
     * Opens a calendar app's insert screen, prefilled with the recipe title in quotes; the user
     * confirms there, so nothing is written directly. If no app handles the intent, the exception
     * is caught and nothing happens.
     */
    private fun addEventToCalendar() {
        try {
            val intent = Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(
                    CalendarContract.Events.TITLE,
                    getText(R.string.prepareText).toString() + " " + "\"" + title + " " + "\""
                )
                .putExtra(
                    CalendarContract.Events.DESCRIPTION,
                    getText(R.string.textDescriptionEvent).toString() + " " + "\"" + title + " " + "\""
                )
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            //нет корректного приложения календаря
        }

    }

    /**
     * Sets up ads only for non-premium users: an interstitial loaded now for onBackPressed, and an
     * adaptive banner added at the bottom of mainLayout. When the banner loads, its height is
     * reserved as bottom margin so it does not cover the content.
     */
    private fun setupBannerAd() {
        if (!isPremium()) {
            interstitialAd = InterstitialAd(this)
            interstitialAd!!.setAdUnitId(getText(R.string.interstitial).toString())
            loadInterstitialAd()
            val mainLayout = findViewById<RelativeLayout>(R.id.mainLayout)
            bannerAd = AdView(this)
            if (mainLayout != null) {
                mainLayout.addView(bannerAd)
                // The cast to RelativeLayout params relies on addView having given the banner
                // mainLayout's default params; aligning it to the parent's bottom pins it there.
                val params = bannerAd!!.layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                bannerAd!!.layoutParams = params
                bannerAd!!.setAdUnitId(getString(R.string.banner_recipe))
                bannerAd!!.setAdSize(getAdSize())
                val adRequest = AdRequest.Builder().build()
                bannerAd!!.loadAd(adRequest)
                bannerAd!!.setAdListener(object : AdListener(){
                    override fun onAdLoaded() {
                        val configuration = resources.configuration
                        // In portrait, the pager and the add-all button get bottom margins, and
                        // any cast or layout failure there is ignored; in landscape, the whole
                        // main layout is lifted instead.
                        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            if (viewPager != null) {
                                try {
                                    if (viewPager != null) {
                                        val params = viewPager!!.layoutParams as CoordinatorLayout.LayoutParams
                                        if (bannerAd != null) {
                                            // The pager gets the banner height plus 8 px, e.g. a
                                            // 150 px banner gives a 158 px bottom margin, while
                                            // the button gets just the 150 px.
                                            params.setMargins(0, 0, 0, 8 + bannerAd!!.adSize.getHeightInPixels(savedContext))
                                            if (viewPager != null) {
                                                viewPager!!.layoutParams = params
                                                if (addAllButton != null) {
                                                    val paramsBtn = addAllButton!!.layoutParams as RelativeLayout.LayoutParams
                                                    if (bannerAd != null) {
                                                        paramsBtn.setMargins(0, 0, 0, bannerAd!!.adSize.getHeightInPixels(savedContext))
                                                        addAllButton!!.layoutParams = paramsBtn
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (ignored: Exception) {
                                }

                            }
                        } else {
                            // Landscape uses the same 8 px plus banner height, applied as
                            // mainLayout's own bottom margin.
                            val margin = (8 + bannerAd!!.adSize.getHeightInPixels(savedContext)).toFloat()
                            val layout = findViewById<RelativeLayout>(R.id.mainLayout)
                            if (layout != null) {
                                val rlp = layout.layoutParams as RelativeLayout.LayoutParams
                                rlp.setMargins(0, 0, 0, margin.toInt())
                                layout.layoutParams = rlp
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner; e.g. 1080 px at density
     * 2.625 gives 411 dp, and the size is picked for the current orientation.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val adWidthPixels = outMetrics.widthPixels

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Any non-empty premium string counts as premium, and an empty one still counts while a reward
     * is active. Reading it also stores premiumPrefs as a side effect.
     */
    private fun isPremium(): Boolean {
        var premiumNum: String? = ""
        premiumPrefs = getSharedPreferences(premiumPrefName, Context.MODE_PRIVATE)
        if (premiumPrefs!!.contains(premiumKey))
            premiumNum = premiumPrefs!!.getString(premiumKey, "")
        if (premiumNum!!.isEmpty() && isRewardActive()) {
            premiumNum = "1"
        }
        return premiumNum.length > 0
    }

    /**
     * Loads both id lists from preferences and sets the heart and made button to match recipeId,
     * so it must run after recipeId and both buttons are set. Missing keys leave the lists at
     * their initial empty strings.
     */
    private fun loadSavedLists() {
        wishlistPrefs = getSharedPreferences(wishlistPrefName, Context.MODE_PRIVATE)
        if (wishlistPrefs!!.contains(wishlistKey))
            wishlistIds = wishlistPrefs!!.getString(wishlistKey, "")
        madePrefs = getSharedPreferences(madePrefName, Context.MODE_PRIVATE)
        if (madePrefs!!.contains(madeKey)) {
            madeIds = madePrefs!!.getString(madeKey, "")
        }
        //check wishlist
        favoriteState = 0
        favorButton!!.setImageResource(R.drawable.ic_heart_outline_white_36dp)
        // Each six-character slice is compared with recipeId; a match marks the recipe as
        // wishlisted.
        if (wishlistIds != null) {
            val kolId = wishlistIds!!.length / 6
            for (cId in 0 until kolId) {
                val idPostChek = wishlistIds!!.substring(cId * 6, cId * 6 + 6)
                if (idPostChek == recipeId) {
                    favorButton!!.setImageResource(R.drawable.ic_heart_white_36dp)
                    favoriteState = 1
                }
            }
        }
        //check made
        madeButton!!.setTextColor(Color.WHITE)
        madeButton!!.setBackgroundResource(R.drawable.rectangle_rounded_accent_whitecorners)
        madeState = 0
        // The same scan runs over the made list; a match switches the button to accent-colored
        // text on a white background.
        if (madeIds != null) {
            val kolId = madeIds!!.length / 6
            for (cId in 0 until kolId) {
                val madeIdPostChek = madeIds!!.substring(cId * 6, cId * 6 + 6)
                if (madeIdPostChek == recipeId) {
                    madeButton!!.setTextColor(ContextCompat.getColor(savedContext!!,R.color.colorAccent))
                    madeButton!!.setBackgroundResource(R.drawable.rectangle_rounded_white_whitecorners)
                    madeState = 1
                }
            }
        }
    }

    /**
     * Requests an interstitial in the background; onBackPressed shows it only once isLoaded is
     * true.
     */
    private fun loadInterstitialAd() {
        val request = AdRequest.Builder().build()
        interstitialAd!!.loadAd(request)
    }

    /**
     * Logs the screen view, then attaches ratings listeners under the posts node named by a string
     * resource, at user-posts/<recipeId>. Both listeners run the same averaging on the same views.
     * auth is obtained here for onStart's favorites listener.
     */
    private fun initFirebase() {
        analytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString("full_text", "recipe screen")
        analytics!!.logEvent("recipe_screen", bundle)
        databaseRef = FirebaseDatabase.getInstance().reference
        postRef = databaseRef!!
            .child(getText(R.string.name_database_posts).toString())
            .child("user-posts")
            .child(recipeId)
        postRef!!.keepSynced(true)
        auth = FirebaseAuth.getInstance()
        // Stored in the postListener field below, so onDestroy can detach it and knows whether to
        // remove both listeners.
        val postListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val rb = findViewById<RatingBar>(R.id.ratingBar)
                val textKol = findViewById<TextView>(R.id.textKol)
                val textMark = findViewById<TextView>(R.id.textMark)
                textKol.text = "(0)"
                rb.setStar(0.0f)
                textMark.text = "0"
                var stars = 0.0f
                val num = dataSnapshot.childrenCount.toInt()
                if (num > 0) {
                    val values = dataSnapshot.value as Map<*,*>
                    val items = values.values.toTypedArray()
                    for (i in 0 until num) {
                        if((items[i] as HashMap<*, *>)["starCount"] != null) {
                            stars += ((items[i] as HashMap<*, *>)["starCount"] as Long).toFloat()
                        }
                    }
                    textKol.text = "(" + num.toString() + ")"

                    stars /= num
                    rb.setStar(stars)
                    textMark.text = roundRating(stars, 1).toString()
                }
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        // Add value event listener to the post
        postRef!!.addValueEventListener(postListener)
        this.postListener = postListener

        val recipeRef = databaseRef!!.child(getText(R.string.name_database_posts).toString()).child("user-posts")
        val recipeListener = RatingsListener()
        val recipeRef2 = recipeRef.child(recipeId)
        recipeRef2.keepSynced(true)
        recipeRef2.addValueEventListener(recipeListener)
        ratingsListener = recipeListener
    }

    /**
     * Registers the recipe with the app index. The entry holds the title as name and the full
     * image URL. Its description has each ingredient followed by ", ", then a newline, then each
     * direction followed by ", ". It reads title and the lists, so it must follow
     * loadRecipeDetails.
     */
    private fun shareRecipeContent() {
        var ingred = ""
        var dirs = "\n"

        for (i in directions.indices)
            dirs += directions[i] + ", "
        for (i in ingredients.indices)
            ingred += ingredients[i] + ", "

        // recipeId already has six characters, so formatRecipeId on the next line returns it
        // unchanged.
        val urlImage = "${getText(R.string.url_for_recipes)}${getText(R.string.path_to_database)}images/img$recipeId.jpg"
        val urlArticle = getText(R.string.url_for_deeplink).toString() + "recipe" + formatRecipeId(recipeId)
        val linkContent = Indexable.Builder()
            .setName(title)
            .setDescription(ingred + dirs)
            .setImage(urlImage)
            .setUrl(urlArticle).build()
        FirebaseAppIndex.getInstance().update(linkContent)
    }

    // Builds a short dynamic link to the recipe page and offers it for sharing
    private fun shareRecipeLink() {
        // Builds a long dynamic link around the recipe page URL, then asks the service to shorten
        // it. The chooser opens and the share is logged only in the success listener, so if
        // shortening fails nothing is shown.
        val deepLink = Uri.parse(getString(R.string.url_for_deeplink) + "recipe" + formatRecipeId(recipeId) + ".html")
        val domain = getString(R.string.domen_deeplink)
        var shortIngredients = ""
        for (i in 0 until ingredients.size) {
            shortIngredients += ingredients[i]
            if (i == 2) break
            shortIngredients += "\n"
        }
        // The Android parameters tie the link to this app's package name.
        val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(deepLink)
            .setDomainUriPrefix(domain)
            .setAndroidParameters(DynamicLink.AndroidParameters.Builder(packageName).setMinimumVersion(7).build())
            .buildDynamicLink()
        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLongLink(dynamicLink.uri)
            .buildShortDynamicLink()
            .addOnSuccessListener { result ->
                val shortLink = result.shortLink
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, shortLink.toString())
                startActivity(Intent.createChooser(intent, getText(R.string.textShare)))
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "share_dynamic_link")
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Recipe")
                analytics!!.logEvent(FirebaseAnalytics.Event.SHARE, bundle)
            }
    }

    /**
     * Uses the toolbar as the action bar with an empty title; its back arrow goes through
     * onBackPressed, so the interstitial logic applies there too.
     */
    private fun setupToolbar() {
        val toolbar : Toolbar = findViewById(R.id.toolbar)
        toolbar.title = ""
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        setSupportActionBar(toolbar)
        // Implement listener
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Creates the ingredients and directions fragments, passing the lists and title as arguments,
     * and adds them in that order. setupTabIcons relies on tab 0 being ingredients and tab 1
     * directions.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = RecipePagerAdapter(supportFragmentManager)
        val ingredients = IngredientsFragment()
        val bundle = Bundle()
        bundle.putStringArrayList("inglist", this.ingredients)
        bundle.putString("title", title)
        ingredients.arguments = bundle
        adapter.addFragment(ingredients, "ONE")
        val directions = DirectionsFragment()
        val bundle2 = Bundle()
        bundle2.putStringArrayList("dirlist", this.directions)
        directions.arguments = bundle2
        adapter.addFragment(directions, "TWO")
        viewPager.adapter = adapter
    }

    /**
     * Fills title, directions and ingredients from the first recipe by splitting on newlines and
     * dropping trailing empty lines; e.g. "flour\nwater\n\n" gives ["flour", "water"]. It also
     * fills the header views and sizes the image.
     */
    private fun loadRecipeDetails() {
        ingredients.clear()
        title = recipes!![0].title
        val dr = recipes!![0].direction
        val sStepping = dr.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()
        directions.addAll(sStepping)
        val ing = recipes!![0].ingredients
        val kcalText: TextView
        // Calories are shown only for the listed languages, and even then hidden when the text is
        // shorter than five characters.
        if (language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be"){
            kcalText = findViewById(R.id.textKcal)
            kcalText.text = recipes!![0].kcal
            if(recipes!![0].kcal.length < 5) kcalText.visibility = View.GONE
        }
        else{
            kcalText = findViewById(R.id.textKcal)
            kcalText.visibility = View.GONE
        }
        val sIng = ing.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()
        ingredients.addAll(sIng)
        val textName : TextView = findViewById(R.id.textName)
        val textRecipeAuthor : TextView = findViewById(R.id.textAuthor)
        // An empty author hides both the author label and the name.
        if(recipes!![0].author.isNotEmpty()) textName.text = recipes!![0].author
        else{
            textName.visibility = View.GONE
            textRecipeAuthor.visibility = View.GONE
        }
        val recipeTitle = findViewById<TextView>(R.id.recipeTitle)
        val heroImg = findViewById<ImageView>(R.id.recipeImage)
        recipeTitle.text = title
        loadImages(recipeId, heroImg)

        // Makes the image square with a side of screen width minus the marginImageRecipe
        // dimension; e.g. 1080 px and a 60 px margin give 1020 x 1020.
        val displaymetrics = resources.displayMetrics
        val params = heroImg.layoutParams
        params.height = (displaymetrics.widthPixels - resources.getDimension(R.dimen.marginImageRecipe)).toInt()
        params.width = params.height
        heroImg.layoutParams = params
    }

    private var tabLayout: TabLayout? = null
    /**
     * Set in onCreate; the banner's onAdLoaded also changes its bottom margin and checks it for
     * null first.
     */
    var viewPager: ViewPager? = null
    /**
     * TextView used as the made toggle; it must be set before loadSavedLists runs.
     */
    private var madeButton: TextView? = null

    /**
     * Replaces the tab titles with custom TextViews, with ingredients colored as selected, and
     * recolors them on selection changes. Opening directions saves the add-all button's
     * visibility, then hides the button and its shadow. Returning to ingredients applies the saved
     * value to both.
     */
    private fun setupTabIcons() {
        var tabView =  View.inflate(this, R.layout.custom_tab_recipe, null) as TextView
        tabView.text = getText(R.string.textIngred)
        tabView.setTextColor(ContextCompat.getColor(savedContext!!,R.color.text87))
        tabLayout!!.getTabAt(0)!!.customView = tabView

        tabView =  View.inflate(this, R.layout.custom_tab_recipe, null) as TextView
        tabView.text = getText(R.string.textDirection)
        tabView.setTextColor(ContextCompat.getColor(savedContext!!,R.color.text30))
        tabLayout!!.getTabAt(1)!!.customView = tabView

        val shadow = findViewById<View>(R.id.viewAddShadow)
        this.tabLayout!!.addOnTabSelectedListener(

            object : TabLayout.OnTabSelectedListener {
                override fun onTabUnselected(tab: TabLayout.Tab) {
                    val tabView =  tab.customView!!.findViewById<TextView>(R.id.tab)
                    tabView.setTextColor(ContextCompat.getColor(savedContext!!,R.color.text30))
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    val tabView =  tab.customView!!.findViewById<TextView>(R.id.tab)
                    tabView.setTextColor(ContextCompat.getColor(savedContext!!,R.color.text87))
                    if (tab.position == 1 ) {
                        buttonVisibility = addAllButton!!.visibility
                        addAllButton!!.visibility = View.INVISIBLE
                        shadow.visibility = View.INVISIBLE
                    }
                    // Returning to ingredients restores the saved visibility.
                    if (tab.position == 0 ) {
                        shadow.visibility = buttonVisibility
                        addAllButton!!.visibility = buttonVisibility
                    }
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            }
        )
    }

    /**
     * Loads the full image from images/ with the small one from imagesSmall/ as a quick thumbnail,
     * both named by the padded id. The placeholder shows until one arrives, DiskCacheStrategy.ALL
     * caches original and resized data, and decoding is capped at 512 x 512.
     */
    private fun loadImages(recipeId: String, heroImg: ImageView) {
        val recipeFormat = formatRecipeId(recipeId)
        val urlBig =
            "${getText(R.string.url_for_recipes)}${getText(R.string.path_to_database)}images/img$recipeFormat.jpg"
        val urlSmall =
            "${getText(R.string.url_for_recipes)}${getText(R.string.path_to_database)}imagesSmall/img$recipeFormat.jpg"
        Glide.with(this)
            .load(urlBig)
            .thumbnail(Glide.with(this).load(urlSmall))
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.empty_image).disallowHardwareConfig().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(512, 512)
            ).into(heroImg)
    }

    /**
     * Needs mainView, which onCreate sets first.
     */
    private fun showSnackbar(text: String) {
        Snackbar.make(mainView!!, text, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Keeps fragments and their titles in two parallel lists indexed by page position;
     * setupViewPager adds all pages before the adapter is handed to the pager.
     */
    inner class RecipePagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val fragments = ArrayList<Fragment>()
        private val fragmentTitles = ArrayList<String>()

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return fragmentTitles[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            fragmentTitles.add(title)
        }

        /**
         * Returns the stored instance; FragmentPagerAdapter calls this only when it holds no
         * fragment for that position yet.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }
    }

}
