/*
 * Runs the home screen of a recipe app: three tabs (home, favorites, shopping list) in a
 * ViewPager, a side drawer, a bottom banner ad, an in-app purchase and a rewarded video that both
 * turn ads off, and a sign-in header in the drawer. onCreate wires these in a fixed order, because
 * later steps read fields that earlier ones set, such as the preferences read by the ad setup and
 * the drawer header views that the auth listener writes to. Ad removal is kept in two
 * SharedPreferences files: a premium flag set from billing results, and a reward timestamp that
 * counts for one day. The tab listener decides when the banner, toolbar title, menu item 0 and
 * delete button appear, and the ad callbacks set the bannerVisible and adHeight values it reads. A
 * launch intent can preselect a tab or open one recipe by number.
 */
package com.seltaria.dumplingrecipes

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem

import de.hdodenhof.circleimageview.CircleImageView

import hotchemi.android.rate.AppRate

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The activity is also the rewarded video listener, so the reward callbacks below arrive on this
 * instance and can change the banner and the reward preferences directly.
 */
class HomeActivity : AppCompatActivity(),
        RewardedVideoAdListener {

    private var toolbar: Toolbar? = null
    private var tabLayout: TabLayout? = null
    private var billingClient: BillingClient? = null
    /**
     * Last purchase list received by purchaseListener; only read inside that listener.
     */
    private var purchases: List<Purchase>? = null
    /**
     * Premium preferences: under prefskey a non-empty string means ads were bought, and an empty
     * string or a missing key means they were not.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Reward preferences, reassigned on every reward check or grant; they hold the reward time in
     * milliseconds as a string.
     */
    private var rewardPreferences: SharedPreferences? = null
    private var drawer: Drawer? = null
    private var loggedIn = false
    private var adView: AdView? = null
    /**
     * Banner height in pixels, used as the tab layout's bottom margin so the tabs sit above the
     * banner; it stays 0 when no ad is requested.
     */
    private var adHeight: Int = 0
    private var nameView: TextView? = null
    private var avatarView: CircleImageView? = null
    private var accountLayout: RelativeLayout? = null
    private var rewardedVideoAd: RewardedVideoAd? = null
    private var context: Context? = null
    /**
     * True only after a banner has loaded and while ads are not removed; showAdBanner does nothing
     * while it is false.
     */
    private var bannerVisible = false
    /**
     * Options menu kept from onCreateOptionsMenu so tab changes can hide or show its item 0; null
     * until the menu is created.
     */
    private var menuMain: Menu? = null
    private var deleteButton: Button? = null
    private var editIcon: ImageView? = null
    /**
     * Set when the launch intent selected a tab, so that a banner which loads later is still shown
     * for that tab.
     */
    private var fromShortcut = false
    /**
     * Time in milliseconds of the previous back press, used for the two-second double-press exit.
     */
    private var lastBackPress: Long = 0
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mAuth: FirebaseAuth? = null
    private var mAuthListener: FirebaseAuth.AuthStateListener? = null

    private val prefsName = "premium"
    private val prefskey = "numbers"
    /**
     * Product details keyed by SKU and filled by querySkuDetails; launchPurchase can only start a
     * purchase for a SKU present here.
     */
    private val skuDetailsMap = HashMap<String, SkuDetails>()
    /**
     * The single product ID this screen queries, buys and matches in purchase lists.
     */
    private val sku = "no_ads_app"
    private val rewardPrefsName = "reward"
    private val rewardPrefsKey = "numbers"
    /**
     * Delete button visibility remembered for the shopping tab while another tab is shown; see
     * onTabReselected.
     */
    private var deleteButtonVisibility = View.INVISIBLE
    /**
     * Launch intent actions that preselect the favorites tab (position 1) or the shopping tab
     * (position 2).
     */
    private val FAVORITY = "favorites"
    private val CART = "shoppingCart"

    /**
     * Builds the side drawer on the first call, with the navbar_header layout and five
     * non-selectable items. Later calls keep the drawer and only point the toolbar's navigation
     * click back at opening it, which replaces any other navigation listener set on the toolbar.
     * Both paths end by setting the menu icon as the action bar home indicator, so setupToolbar
     * must have run first or supportActionBar is null.
     */
    fun setupDrawer() {
        // Open Sans font shared by all five drawer items; it needs context, which onCreate sets
        // before this runs.
        val typeDefaultFont = ResourcesCompat.getFont(context!!, R.font.open_sans)
        if (drawer == null) {
            // withSelectedItem(-1) starts with no item highlighted. The click handler maps
            // positions 1 to 5 onto the five items in the order they are added: send recipe,
            // no-ads dialog, rate app, other apps, write to us.
            drawer = DrawerBuilder()
                    .withActivity(this)
                    .withToolbar(toolbar!!)
                    .withSliderBackgroundColor(Color.WHITE)
                    .withTranslucentStatusBar(true)
                    .withActionBarDrawerToggle(false)
                    .withHeader(R.layout.navbar_header) // load our navbar_header.xml
                    .withSelectedItem(-1)
                    .addDrawerItems(
                            PrimaryDrawerItem().withName(R.string.textSendRecipe).withTypeface(typeDefaultFont).withIcon(R.drawable.ic_write_recipe).withSelectable(false).withIconColor(ContextCompat.getColor(this, R.color.text87)),
                            PrimaryDrawerItem().withName(R.string.buyNoAds).withTypeface(typeDefaultFont).withIcon(R.drawable.ic_off_ads).withSelectable(false).withIconColor(ContextCompat.getColor(this, R.color.text87)),
                            PrimaryDrawerItem().withName(R.string.rate_app).withTypeface(typeDefaultFont).withIcon(R.drawable.ic_rate_app).withSelectable(false).withIconColor(ContextCompat.getColor(this, R.color.text87)),
                            PrimaryDrawerItem().withName(R.string.other_app).withTypeface(typeDefaultFont).withIcon(R.drawable.ic_other_apps).withSelectable(false).withIconColor(ContextCompat.getColor(this, R.color.text87)),
                            PrimaryDrawerItem().withName(R.string.writeToUs).withTypeface(typeDefaultFont).withIcon(R.drawable.ic_contact_us).withSelectable(false).withIconColor(ContextCompat.getColor(this, R.color.text87))
                    ).withOnDrawerItemClickListener { view, position, drawerItem ->
                        if (position == 1) {
                            startActivity(Intent(this@HomeActivity, SendRecipeActivity::class.java))
                        }
                        if (position == 2) {
                            // Each network-bound drawer item checks the active network first, and
                            // shows a no-connection snackbar instead when there is none or it is
                            // not connected.
                            val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val networkInfo = connMgr.activeNetworkInfo
                            if (networkInfo != null && networkInfo.isConnected) {
                                showNoAdsDialog()
                            } else {
                                showSnackbar(getText(R.string.noInternetConnection) as String)
                            }
                        }
                        if (position == 3) {
                            val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val networkInfo = connMgr.activeNetworkInfo
                            if (networkInfo != null && networkInfo.isConnected) {
                                // Check if Google Play is installed
                                val appPackageName = this@HomeActivity.packageName
                                try {
                                    // The market: scheme opens the store app; when no activity
                                    // handles it, the catch falls back to the store's web page for
                                    // the same package.
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                                } catch (anfe: android.content.ActivityNotFoundException) {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")))
                                }
                            } else {
                                showSnackbar(getText(R.string.noInternetConnection) as String)
                            }
                        }
                        if (position == 4) {
                            val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val networkInfo = connMgr.activeNetworkInfo
                            if (networkInfo != null && networkInfo.isConnected) {
                                //Send developer page
                                try {
                                    // Same store-app-then-web fallback as the rating item, for a
                                    // publisher search page.
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleStudio")))
                                } catch (anfe: android.content.ActivityNotFoundException) {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:ExampleStudio")))
                                }
                            } else {
                                showSnackbar(getText(R.string.noInternetConnection) as String)
                            }
                        }
                        if (position == 5) {
                            val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val networkInfo = connMgr.activeNetworkInfo
                            if (networkInfo != null && networkInfo.isConnected) {
                                sendFeedbackEmail()
                            } else {
                                showSnackbar(getText(R.string.noInternetConnection) as String)
                            }
                        }
                        // Returning false leaves the click unconsumed, so the drawer's own
                        // handling still runs after these actions.
                        false
                    }
                    .build()
        } else {
            toolbar!!.setNavigationOnClickListener { drawer!!.openDrawer() }
        }
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Order matters here. context and preferences are set before setupBilling and setupAds read
     * them. The tabs exist only after setupWithViewPager, so setupTabIcons follows it. The drawer
     * header views are looked up after setupDrawer and before setupAuth, whose listener writes to
     * them once onStart registers it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Initializes the ads SDK with the app ID before any banner or rewarded request below.
        MobileAds.initialize(this, getString(R.string.ads_app_id))
        MobileAds.setAppVolume(0.5f)
        context = this
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Fills the shared companion recipe list, which openRecipe indexes and the launch intent
        // number is checked against.
        recipes = RecipeLoader(context!!).loadRecipes()
        preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        setupBilling()
        setupAds()

        deleteButton = findViewById(R.id.buttonDel)

        // One rewarded video instance, whose callbacks come back to this activity.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        rewardedVideoAd!!.rewardedVideoAdListener = this


        setupToolbar()
        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        tabLayout = findViewById(R.id.tabs)
        setupViewPager(viewPager)
        tabLayout!!.setupWithViewPager(viewPager)
        setupTabIcons()
        setupDrawer()

        val headerResult = drawer!!.header
        nameView = headerResult.findViewById(R.id.textName)
        avatarView = headerResult.findViewById(R.id.imageUser)
        accountLayout = headerResult.findViewById(R.id.layout)
        editIcon = headerResult.findViewById(R.id.iconEdit)
        setupRatingPrompt()

        setupAuth()


        // A shortcut action selects its tab at once. That selection runs the tab listener, which
        // cannot show a banner yet because none has loaded, so fromShortcut lets onAdLoaded show
        // it later.
        when {
            FAVORITY == intent.action -> {
                fromShortcut = true
                tabLayout!!.getTabAt(1)!!.select()
            }
            CART == intent.action -> {
                fromShortcut = true
                tabLayout!!.getTabAt(2)!!.select()
            }
        }

        // Recipe number from the launch intent, or an empty string when the extra is absent, in
        // which case nothing is opened.
        val s = if (intent.getStringExtra("numOpenRecipe") != null) intent.getStringExtra("numOpenRecipe") else ""

        if (s!!.isNotEmpty()) {
                // The first character is replaced by 0 before parsing. Example: "512" becomes
                // "012" and parses to 12, which must be below recipes.size. formatId then gives
                // "000012" for the listed languages or "500012" for others, and openRecipe maps
                // both back to index 12.
                val sString = s.replaceRange(0, 1, "0").toString()
                val sInt = Integer.parseInt(sString)
                if (sInt<recipes.size) {
                    openRecipe(formatId(sString))
                }
        }


    }



    /**
     * Parses a six-digit id produced by formatId and starts RecipeActivity with the one matching
     * recipe in a list extra. For the listed language codes the id is the list index itself; for
     * any other language 500000 is subtracted, so "500012" opens index 12. The id must map to an
     * index inside recipes.
     */
    fun openRecipe(s: String) {
        val intent = Intent(this, RecipeActivity::class.java)
        val recipeForOpen = ArrayList<Recipe>()
        val numInt = Integer.parseInt(s)
        val langCodeSystem = Locale.getDefault()
        val lang = langCodeSystem.language
        when (lang) {
            "uk", "ru", "kk", "az", "be" -> recipeForOpen.add(recipes[numInt])
            else -> recipeForOpen.add(recipes[numInt-500000])
        }
        intent.putExtra("numRecipe", recipeForOpen)
        startActivity(intent)
    }

    /**
     * Opens the recipe list for a category; the caller's category number goes through unchanged as
     * the numCategory extra.
     */
    fun openRecipesList(numCategory: Int) {
        val intent = Intent(context, RecipesListActivity::class.java)
        intent.putExtra("numCategory", numCategory)
        startActivity(intent)
    }

    /**
     * Pairs with onStop: the sign-in client is connected and the auth listener registered only
     * while the activity is visible.
     */
    override fun onStart() {
        super.onStart()
        if (mGoogleApiClient != null) { mGoogleApiClient!!.connect() }
        if (mAuth != null) {
            mAuth!!.addAuthStateListener(mAuthListener!!)
        }
    }

    /**
     * Removes the listener added in onStart so no header updates arrive while stopped, then
     * disconnects the sign-in client.
     */
    override fun onStop() {
        super.onStop()

        if (mAuthListener != null) {
            mAuth!!.removeAuthStateListener(mAuthListener!!)
        }

        mGoogleApiClient!!.disconnect()
    }


    /**
     * Inflates the toolbar menu and wires its first item to sharing. The menu is kept in menuMain
     * because tab changes hide that item on tabs 1 and 2 and show it again on tab 0.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.share_search, menu)
        val shareItem = menu.getItem(0)
        shareItem.setOnMenuItemClickListener {
            shareApp()
            // False leaves the click unconsumed, so the menu's normal handling still follows.
            false
        }
        menuMain = menu
        return true
    }

    /**
     * Shares an invitation text followed by the store link for this package, through a chooser. A
     * share event is logged before the chooser opens, and a missing share target shows a snackbar
     * instead.
     */
    private fun shareApp() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"

        val shareMsg = getText(R.string.invitation_message).toString() + "\n\n"

        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg + "http://play.google.com/store/apps/details?id=" + packageName)
        // The HTML text extra is added only from API 16 up, where the constant exists; the plain
        // text extra is always sent as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            @Suppress("DEPRECATION")
            sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml("<p><b>$shareMsg</b></p><a> http://play.google.com/store/apps/details?id=$packageName</a>"))
        }
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name_second))
        try {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "share_app")
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "app")
            mFirebaseAnalytics!!.logEvent("share_app", params)
            startActivity(Intent.createChooser(sendIntent, getText(R.string.invitation_title)))
        } catch (e: ActivityNotFoundException) {
            showSnackbar(getText(R.string.textShareError) as String)
        }
    }



    /**
     * Ends the billing connection and destroys the banner before the activity is torn down; each
     * one is checked for null first.
     */
    public override fun onDestroy() {
        if (billingClient != null) {
            billingClient!!.endConnection()
        }
        if (adView != null) {
            adView!!.destroy()
        }
        super.onDestroy()
    }

    /**
     * Banner pause and resume follow the activity's own pause and resume.
     */
    public override fun onPause() {
        if (adView != null) {
            adView!!.pause()
        }
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView!!.resume()
        }
    }

    /**
     * The order of addFragment fixes the tab positions used everywhere else: 0 home, 1 favorites,
     * 2 shopping. setupTabIcons later gives each tab a custom view with its own text.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = SectionsPagerAdapter(supportFragmentManager)
        adapter.addFragment(OneTabFragment(), "ONE")
        adapter.addFragment(FavoritesFragment(), "Three")
        adapter.addFragment(ShoppingFragment(), "Four")
        viewPager.adapter = adapter
    }

    /**
     * Receives purchase updates from the billing flow. On an OK result with a list, it refreshes
     * product details, acknowledges each purchase, and hides ads if any purchase for this screen's
     * SKU is in the PURCHASED state; otherwise it writes an empty premium flag. Any other response
     * code, a canceled purchase included, leaves the flag and the ads as they are.
     */
    private val purchaseListener = PurchasesUpdatedListener { billingResult, purchaseList ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && purchaseList != null) {
            querySkuDetails()


            for (purchase in purchaseList) {
                acknowledgePurchase(purchase)
            }
            purchases = purchaseList
            val purchasesCount = purchases!!.size
            var anyPurchase = false
            for (i in 0 until purchasesCount) {
                val purchase = purchases!![i]
                // Only the first SKU of each purchase is compared with sku.
                val sku = purchase.skus[0]
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                        && TextUtils.equals(this@HomeActivity.sku, sku)) {
                    anyPurchase = true
                    hideAds()
                }
            }
            // Without a matching purchase the flag is cleared, so an earlier removal stored in
            // preferences stops counting at the next isAdsRemoved check.
            if (!anyPurchase) {
                val editor = preferences!!.edit()
                editor.putString(prefskey, "")
                editor.apply()
            }
        }
    }



    /**
     * Pager adapter over two parallel lists that addFragment keeps at the same length; a position
     * indexes both lists, so getItem and getPageTitle agree.
     */
    inner class SectionsPagerAdapter : FragmentPagerAdapter {

        private val mFragments = ArrayList<Fragment>()
        private val mFragmentTitles = ArrayList<String>()

        constructor(fm: FragmentManager) : super(fm)

        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            return mFragments[position]
        }

        override fun getCount(): Int {
            return mFragments.size
        }

        fun addFragment(fragment: androidx.fragment.app.Fragment, title: String) {
            mFragments.add(fragment)
            mFragmentTitles.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitles[position]
        }
    }

    /**
     * Acknowledges a purchase only once it is PURCHASED and not yet acknowledged, so pending and
     * already acknowledged purchases pass through untouched; the result callback is empty.
     */
    fun acknowledgePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
            billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { }
        }
    }

    /**
     * Fetches in-app details for the single sku asynchronously and stores each returned item in
     * skuDetailsMap under its own SKU. Until this completes with OK, launchPurchase finds nothing
     * and does nothing.
     */
    fun querySkuDetails() {
        val skuList = ArrayList<String>()
        skuList.add(sku)

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient!!.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (skuDetails in skuDetailsList!!) {
                    val sku = skuDetails.sku
                    skuDetailsMap[sku] = skuDetails
                }
            }
        }
    }

    /**
     * Shows the banner and lifts the tab layout by adHeight only once a banner has loaded. Menu
     * item 0 is hidden in either case, which matches tabs 1 and 2.
     */
    private fun showAdBanner() {
        if (bannerVisible) {
            adView!!.visibility = View.VISIBLE
            val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, adHeight)
            tabLayout!!.layoutParams = params
        }
        if (menuMain != null) {
            val menuSearch = menuMain!!.getItem(0)
            menuSearch.isVisible = false
        }
    }

    /**
     * Adds a banner AdView at runtime, pinned to the bottom, left and right of mainLayout, with a
     * generated id so that ConstraintSet can refer to it. The banner starts invisible and is
     * requested only when ads are not removed; otherwise it stays unloaded, adHeight stays 0 and
     * bannerVisible stays false.
     */
    private fun setupAds() {
        val layout = findViewById<ConstraintLayout>(R.id.mainLayout)
        adView = AdView(this)
        adView!!.id = ViewIdGenerator.generateViewId()

        if (layout != null) {
            layout.addView(adView)
            val constraintSet = ConstraintSet()
            // The set is cloned from the layout after addView, so the new view's constraints are
            // applied alongside the existing ones.
            constraintSet.clone(layout)
            constraintSet.connect(adView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            constraintSet.connect(adView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
            constraintSet.connect(adView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
            constraintSet.applyTo(layout)


            adView!!.adUnitId = getString(R.string.banner_home)
            adView!!.adSize = bannerSize
            adView!!.visibility = View.INVISIBLE

            if (!isAdsRemoved()) {
                val adRequest = AdRequest.Builder().build()
                adView!!.loadAd(adRequest)
                // The height comes from the chosen ad size, before the ad itself has loaded.
                adHeight = adView!!.adSize.getHeightInPixels(context)
                adView!!.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        // Only these two error codes reset bannerVisible; other failures leave it
                        // as it was.
                        if (errorCode == AdRequest.ERROR_CODE_NO_FILL || errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                            bannerVisible = false
                        }
                    }

                    // After a shortcut launch, the tab chosen in onCreate could not show the
                    // banner because it had not loaded yet, so it is shown now, once. Otherwise
                    // the banner waits for the next switch to tab 1 or 2.
                    override fun onAdLoaded() {
                        bannerVisible = true
                        if (adView!!.visibility == View.INVISIBLE) {
                            if (fromShortcut) {
                                fromShortcut = false
                                showAdBanner()
                            }
                        }

                    }

                }
            }
        }
    }

    /**
     * Permanent removal after a matching purchase: stores "1" under prefskey, hides and destroys
     * the banner, drops the tab margin and clears bannerVisible so later tab changes do not show
     * it.
     */
    private fun hideAds() {
        val editor = preferences!!.edit()
        editor.putString(prefskey, "1")
        editor.apply()
        adView!!.visibility = View.GONE
        adView!!.destroy()
        val tabParams = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
        tabParams.setMargins(0, 0, 0, 0)
        tabLayout!!.layoutParams = tabParams
        bannerVisible = false
    }

    /**
     * Rating prompt conditions: at least 2 days since install and 5 launches, with a 2-day
     * reminder after Later. monitor records this launch, and onBackPressed asks for the dialog.
     */
    private fun setupRatingPrompt() {
        AppRate.with(this)
                .setInstallDays(2)
                .setLaunchTimes(5)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setCancelable(false)
                .setTextRateNow(R.string.rateNow)
                .setTextLater(R.string.rateLater)
                .setTextNever(R.string.rateNever)
                .setOnClickButtonListener(LogIndexListener)
                .monitor()
    }

    /**
     * All snackbars are anchored on mainLayout.
     */
    private fun showSnackbar(message: String) {
        val coordinatorLayout = findViewById<ConstraintLayout>(R.id.mainLayout)
        Snackbar.make(coordinatorLayout!!, message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Registers the toolbar as the action bar with an empty title; tabs 1 and 2 set titles later,
     * and tab 0 clears the title again.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        toolbar!!.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar!!.setTitle("")
        toolbar!!.setTitleTextColor(Color.BLACK)

        setSupportActionBar(toolbar)
    }

    fun openFind() {
        val intent = Intent(this, FindActivity::class.java)
        startActivity(intent)
    }


    /**
     * Builds the billing client with purchaseListener and pending purchases enabled, then
     * connects. Only a successful setup fetches product details and restores past purchases.
     */
    private fun setupBilling() {
        val builder = BillingClient.newBuilder(this)
        builder.setListener(purchaseListener).enablePendingPurchases()
        billingClient = builder.build()
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        querySkuDetails()
                        restorePurchases()
                    }
            }
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Reads the client's in-app purchase list and applies the same rule as purchaseListener: a
     * PURCHASED purchase for sku hides ads, and no such purchase clears the premium flag. It runs
     * only after a successful connection in setupBilling.
     */
    private fun restorePurchases() {
        val result = billingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
        val purchaseList = result.purchasesList
        var anyPurchase = false
        for (purchase in purchaseList!!) {
            val sku = purchase.skus[0]
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                    && TextUtils.equals(this@HomeActivity.sku, sku)) {
                anyPurchase = true
                hideAds()
            }
        }
        if (!anyPurchase) {
            val editor = preferences!!.edit()
            editor.putString(prefskey, "")
            editor.apply()
        }
    }

    /**
     * The mailto: data with ACTION_SENDTO limits the chooser to apps that handle email; the app's
     * second name goes in as the subject.
     */
    private fun sendFeedbackEmail() {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.type = "text/plain"
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@studio.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name_second))
        try {
            startActivity(Intent.createChooser(emailIntent, getText(R.string.sendMail)))
        } catch (ex: ActivityNotFoundException) {
            showSnackbar("There are no email clients installed.")
        }

    }


    /**
     * Starts the purchase flow only when querySkuDetails has already cached details for this SKU;
     * otherwise the tap has no effect. The result arrives in purchaseListener.
     */
    private fun launchPurchase(sku: String) {
        if (skuDetailsMap[sku] != null) {
            val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsMap[sku]!!)
                    .build()
            billingClient!!.launchBillingFlow(this, billingFlowParams)
        }
    }

    /**
     * Builds the Google sign-in client, which requests an ID token for the configured web client
     * and the email, and an auth listener that rewrites the drawer header on each sign-in state
     * change. This only builds them; onStart connects and registers them, and onStop undoes that.
     */
    private fun setupAuth() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
        mGoogleApiClient = GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()
        mAuth = FirebaseAuth.getInstance()
        mAuthListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            // Signed in: the avatar and edit icon are shown, the name uses the normal text color,
            // and a header tap opens the account screen when online.
            if (user != null) {
                loggedIn = true
                avatarView!!.visibility = View.VISIBLE
                accountLayout!!.setOnClickListener {
                    val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networkInfo = connMgr.activeNetworkInfo
                    if (networkInfo != null && networkInfo.isConnected) {
                        startActivity(Intent(this@HomeActivity, AccountActivity::class.java))
                    } else {
                        showSnackbar(getText(R.string.noInternetConnection) as String)
                    }
                }
                // photoUrl.toString() gives "null" when there is no URL, which is four characters,
                // so a missing photo takes the else branch with the default avatar.
                if (user.photoUrl.toString().length > 5) {
                    val photoUrl = user.photoUrl.toString()
                    // Glide loads only while the activity is neither finishing nor destroyed.
                    if (isContextAlive(context)) {
                        Glide.with(context!!).load(photoUrl).apply(RequestOptions().error(R.drawable.empty_avatar).centerCrop().disallowHardwareConfig().diskCacheStrategy(DiskCacheStrategy.ALL)).into(avatarView!!)
                    }
                } else {
                    if (isContextAlive(context)) {
                        // An unloadable model makes Glide show the error drawable
                        Glide.with(context!!).load("ff").apply(RequestOptions().error(R.drawable.empty_avatar).centerCrop().disallowHardwareConfig().diskCacheStrategy(DiskCacheStrategy.ALL)).into(avatarView!!)
                    }
                }
                nameView!!.text = user.displayName
                nameView!!.setTextColor(ContextCompat.getColor(this, R.color.text87))
                editIcon!!.visibility = View.VISIBLE
            } else {
                editIcon!!.visibility = View.GONE
                loggedIn = false
                accountLayout!!.setOnClickListener {
                    val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networkInfo = connMgr.activeNetworkInfo
                    if (networkInfo != null && networkInfo.isConnected) {
                        startActivity(Intent(this@HomeActivity, RegistrationActivity::class.java))
                    } else {
                        showSnackbar(getText(R.string.noInternetConnection) as String)
                    }
                }
                nameView!!.text = getText(R.string.textCreatAccount)
                nameView!!.setTextColor(ContextCompat.getColor(this, R.color.textBlue))
                avatarView!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Gives each of the three tabs a custom view with text and an icon, then adds the listener
     * that drives the per-tab state. It must run after setupWithViewPager has created the tabs, or
     * getTabAt returns null.
     */
    private fun setupTabIcons() {
        // Tab icons load the unloadable model "1", so Glide shows the error drawable
        var view = View.inflate(context, R.layout.custom_tab, null)
        var text = view.findViewById<TextView>(R.id.text)
        text.setText(R.string.textHome)
        // Tab 0 starts with the filled home icon and the others with outline icons, because the
        // pager opens on position 0.
        Glide.with(context!!).load("1").apply(RequestOptions().disallowHardwareConfig().error(R.drawable.ic_home_black_24dp).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)).into(view.findViewById<ImageView>(R.id.icon))
        tabLayout!!.getTabAt(0)!!.customView = view

        view = View.inflate(context, R.layout.custom_tab, null)
        text = view.findViewById(R.id.text)
        text.setText(R.string.textFavMain)
        Glide.with(context!!).load("1").apply(RequestOptions().error(R.drawable.ic_heart_outline_black_24dp).fitCenter().disallowHardwareConfig().diskCacheStrategy(DiskCacheStrategy.ALL)).into(view.findViewById<ImageView>(R.id.icon))
        tabLayout!!.getTabAt(1)!!.customView = view

        view = View.inflate(context, R.layout.custom_tab, null)
        text = view.findViewById(R.id.text)
        text.setText(R.string.textCart)
        Glide.with(context!!).load("1").apply(RequestOptions().disallowHardwareConfig().error(R.drawable.ic_cart_outline_black_24dp).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)).into(view.findViewById<ImageView>(R.id.icon))
        tabLayout!!.getTabAt(2)!!.customView = view

        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // A newly selected tab gets the same title, icon, banner and delete button as a
                // tab tapped again.
                onTabReselected(tab)
            }

            // Unselected tabs go back to outline icons; a tab without an icon view makes the
            // listener return early.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        val view = tab.customView
                        val icon = view!!.findViewById<ImageView>(R.id.icon) ?: return

                        Glide.with(context!!).load("1").apply(RequestOptions().disallowHardwareConfig().error(R.drawable.ic_home_outline_black_24dp).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)).into(icon)
                    }
                    1 -> {
                        val view = tab.customView
                        val icon = view!!.findViewById<ImageView>(R.id.icon) ?: return

                        Glide.with(context!!).load("1").apply(RequestOptions().disallowHardwareConfig().error(R.drawable.ic_heart_outline_black_24dp).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)).into(icon)
                    }
                    2 -> {
                        val view = tab.customView
                        val icon = view!!.findViewById<ImageView>(R.id.icon) ?: return

                        Glide.with(context!!).load("1").apply(RequestOptions().disallowHardwareConfig().error(R.drawable.ic_cart_outline_black_24dp).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)).into(icon)

                    }
                }
            }

            // Per-tab state. The delete button's visibility belongs to the shopping tab: moving to
            // favorites saves it in deleteButtonVisibility and hides the button, returning to
            // shopping restores it, and the home tab resets the saved value to INVISIBLE.
            // setupDrawer runs when the button is hidden on favorites, and on shopping when the
            // restored value is INVISIBLE.
            override fun onTabReselected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        applyHomeTab(tab)
                        deleteButtonVisibility = View.INVISIBLE
                    }
                    1 -> {
                        showAdBanner()
                        toolbar!!.title = getString(R.string.textFavorites)
                        val view = tab.customView
                        val icon = view!!.findViewById<ImageView>(R.id.icon)
                        if (icon != null) {
                            Glide.with(context!!).load("1").apply(RequestOptions().disallowHardwareConfig().error(R.drawable.ic_heart_black_24dp).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)).into(icon)
                        }
                        // Example: the delete button is VISIBLE on shopping, then favorites is
                        // chosen, so VISIBLE is saved, the button is hidden and the drawer is
                        // reattached. Back on shopping, the saved VISIBLE skips setupDrawer and
                        // shows the button again.
                        deleteButtonVisibility = deleteButton!!.visibility
                        if (deleteButton!!.visibility == View.VISIBLE) {
                            deleteButton!!.visibility = View.INVISIBLE
                            setupDrawer()
                        }
                    }
                    2 -> {
                        showAdBanner()
                        val view = tab.customView
                        val icon = view!!.findViewById<ImageView>(R.id.icon)
                        if (icon != null) {
                            Glide.with(context!!).load("1").apply(RequestOptions().disallowHardwareConfig().error(R.drawable.ic_cart_black_24dp).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)).into(icon)
                        }
                        toolbar!!.title = getString(R.string.shoppingList)
                        if (deleteButtonVisibility == View.INVISIBLE) {
                            setupDrawer()
                        }
                        deleteButton!!.visibility = deleteButtonVisibility
                    }
                }
            }
        })
    }

    /**
     * Home tab state: filled home icon, banner hidden, tab margin cleared if a banner had added
     * one, menu item 0 shown and no title.
     */
    private fun applyHomeTab(tab: TabLayout.Tab) {
        val view = tab.customView
        val icon = view!!.findViewById<ImageView>(R.id.icon)
        if (icon != null) {
            Glide.with(context!!).load("1").apply(RequestOptions().disallowHardwareConfig().error(R.drawable.ic_home_black_24dp).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)).into(icon)
        }
        adView!!.visibility = View.INVISIBLE
        if (bannerVisible) {
            val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            tabLayout!!.layoutParams = params
        }
        if (menuMain != null) {
            val menuSearch = menuMain!!.getItem(0)
            menuSearch.isVisible = true
        }
        toolbar!!.setTitle("")
    }

    /**
     * False for a null context, or from API 17 up for an activity that is destroyed or finishing.
     * Any other context counts as alive, including an activity on older APIs, where isDestroyed is
     * not available.
     */
    private fun isContextAlive(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        if (context is Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return !context.isDestroyed && !context.isFinishing
            }
        }
        return true
    }

    /**
     * No-ads dialog offering a purchase or a rewarded video. On confirm, the premium choice starts
     * the purchase flow, and the other choice plays a video unless a reward from the last day is
     * still active. The dialog closes after either choice.
     */
    private fun showNoAdsDialog() {
        val dialog = Dialog(context!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(R.drawable.transparent)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_no_ads)
        dialog.setCancelable(true)
        val dismissButton = dialog.findViewById<Button>(R.id.buttonCancel)
        val buttonBuy = dialog.findViewById<Button>(R.id.buttonOk)
        val title = dialog.findViewById<TextView>(R.id.textTitle)
        val radioButton = dialog.findViewById<RadioButton>(R.id.radioChoosed)
        val radioButtonAll = dialog.findViewById<RadioButton>(R.id.radioAll)

        title.text = getText(R.string.dialogTitleAds)
        radioButton.text = getText(R.string.checkPremium)
        radioButtonAll.text = getText(R.string.checkWatch)
        dismissButton.setOnClickListener { dialog.dismiss() }

        buttonBuy.setOnClickListener {
            if (radioButton.isChecked) {
                launchPurchase(sku)
            } else {
                val rewardActive = isRewardActiveNow()
                if (!rewardActive)
                    showRewardAd()
                else
                    showSnackbar(getText(R.string.alreadyHaveNoAds) as String)
            }
            dialog.dismiss()

        }
        dialog.show()
    }

    /**
     * Ads count as removed when the premium flag is non-empty or a reward is still active.
     * Example: flag "" with a reward stored 3 hours ago gives true, and flag "" with no reward
     * gives false.
     */
    private fun isAdsRemoved(): Boolean {
        var premium = if (preferences!!.contains(prefskey)) preferences!!.getString(prefskey, "") else ""
        if (premium != null && premium.isEmpty() && isRewardActiveNow()) {
            premium = "1"
        }
        return premium!!.isNotEmpty()
    }

    /**
     * The stored value is the reward time in milliseconds as a string. More than one character is
     * required before parsing, and the reward holds for 86,400,000 ms. Example: stored 1,000,000
     * and now 87,399,999 give a difference just under one day, so true; one millisecond later it
     * is false.
     */
    private fun isRewardActiveNow(): Boolean {
        val time = System.currentTimeMillis()
        rewardPreferences = getSharedPreferences(rewardPrefsName, Context.MODE_PRIVATE)
        var prefsTime = if (rewardPreferences!!.contains(rewardPrefsKey)) rewardPreferences!!.getString(rewardPrefsKey, "") else ""
        if (prefsTime!!.length > 1) {
            val diff = time - prefsTime.toLong()
            if (diff < TimeUnit.DAYS.toMillis(1)) {
                return true
            }
        }
        return false
    }

    /**
     * Adaptive banner size for the current orientation at full screen width in dp. Example: 1080
     * pixels at density 2.625 gives 411 dp after truncation.
     */
    private val bannerSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            val adWidth = (outMetrics.widthPixels / density).toInt()

            return AdSize.getCurrentOrientationBannerAdSizeWithWidth(this, adWidth)
        }

    // Loads the rewarded video; it is shown once loaded
    private fun showRewardAd() {
        rewardedVideoAd!!.loadAd(getText(R.string.reward_ad).toString(),
                AdRequest.Builder().build())
    }

    /**
     * Exit needs two presses within 2000 ms. Example: a press at 10,000 ms shows the hint, and one
     * at 11,500 falls inside the window and exits, unless the rating dialog meets its conditions
     * and is shown instead. lastBackPress updates on every press, so a press at 12,500 after one
     * at 10,000 only shows the hint again.
     */
    override fun onBackPressed() {
        if (lastBackPress + 2000 > System.currentTimeMillis()) {
            if (!AppRate.showRateDialogIfMeetsConditions(this)) {
                super.onBackPressed()
            }
        } else
            showSnackbar(getText(R.string.tap_agan) as String)


        lastBackPress = System.currentTimeMillis()
    }

    /**
     * The video is shown as soon as it loads, which completes the flow that showRewardAd starts.
     */
    override fun onRewardedVideoAdLoaded() {
        rewardedVideoAd!!.show()
    }

    override fun onRewardedVideoAdOpened() {

    }

    override fun onRewardedVideoStarted() {}

    override fun onRewardedVideoAdClosed() {

    }

    /**
     * Accepts only the reward types "coins" and "reward". It stores the current time for
     * isRewardActiveNow, then removes the banner for this session the same way as hideAds, but
     * without setting the premium flag, so later launches skip ads only while that time is less
     * than a day old.
     */
    override fun onRewarded(rewardItem: RewardItem) {
        if (rewardItem.type == "coins" || rewardItem.type == "reward") {
            val time = System.currentTimeMillis()
            rewardPreferences = getSharedPreferences(rewardPrefsName, Context.MODE_PRIVATE)
            val editor = rewardPreferences!!.edit()
            editor.putString(rewardPrefsKey, time.toString() + "")
            editor.apply()
            adView!!.visibility = View.INVISIBLE
            adView!!.destroy()
            val tabParams = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
            tabParams.setMargins(0, 0, 0, 0)
            tabLayout!!.layoutParams = tabParams
            bannerVisible = false
            showSnackbar(getString(R.string.adsOff))
        }
    }

    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoAdFailedToLoad(i: Int) {

    }

    override fun onRewardedVideoCompleted() {

    }

    /**
     * Pads an id to six characters with up to five leading zeros, so inputs of one to five
     * characters reach six. Outside the listed languages, an id that does not start with 5 has its
     * first 0 replaced by 5. Example: "12" becomes "000012", then "500012" in other languages, and
     * openRecipe subtracts 500000 again.
     */
    fun formatId(id: String): String {
        var sTemp = id
        val langCodeSystem = Locale.getDefault()
        val lang = langCodeSystem.language
        if (sTemp.length < 6) sTemp = "0$sTemp"
        if (sTemp.length < 6) sTemp = "0$sTemp"
        if (sTemp.length < 6) sTemp = "0$sTemp"
        if (sTemp.length < 6) sTemp = "0$sTemp"
        if (sTemp.length < 6) sTemp = "0$sTemp"
        if (!(lang == "uk" || lang == "ru" || lang == "kk" || lang == "az" || lang == "be" || sTemp.startsWith("5"))) {
            sTemp = sTemp.replaceFirst("0".toRegex(), "5")
        }
        return sTemp
    }

    companion object {

        /**
         * Recipe list shared by all instances through the companion. onCreate replaces it on each
         * creation, and openRecipe and the launch intent check index into it.
         */
        var recipes: ArrayList<Recipe> = ArrayList()
    }


}
