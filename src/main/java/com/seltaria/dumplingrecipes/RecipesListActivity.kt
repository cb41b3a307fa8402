/*
 * Shows the recipes of one category or meal, picked by a number from the launching intent, and
 * lets the user reorder them with a spinner. Each row shows a live average rating read from
 * Firebase Realtime Database. The filtered list `recipes` is one ArrayList shared by the sort
 * methods, the adapter and the rating listeners. Each sort refills it in a new order, builds a new
 * adapter over it, then attaches one rating listener per recipe that writes feeds and mark back
 * into it and refreshes that row. Unless stored preferences grant reward access, a banner ad is
 * pinned to the bottom and the list ends with a footer row as tall as the banner.
 */
package com.seltaria.dumplingrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.hedgehog.ratingbar.RatingBar
import com.joooonho.SelectableRoundedImageView

import java.math.BigDecimal
import java.util.concurrent.TimeUnit

class RecipesListActivity : AppCompatActivity() {

    /**
     * Values below 100 select recipes by category, and values from 100 up select them by meal. The
     * same number picks the toolbar title, and it stays 0 when the intent has no extra.
     */
    private var numCategory = 0
    private var adapter: RecipeAdapter? = null
    private val recipes = ArrayList<Recipe>()
    private var toolbar: Toolbar? = null
    /**
     * Self reference, returned by getActivity and used as the Context for the loader and the
     * layout manager.
     */
    private var activity: RecipesListActivity = this

    private var rootReference: DatabaseReference? = null
    /**
     * These hold only the node and listener of the last recipe handled by loadRecipeRatings, so
     * removal goes through postsListeners instead.
     */
    private var postsReference: DatabaseReference? = null
    private var postsListener: ValueEventListener? = null
    // Every rating listener with its node, so that all of them can be removed.
    private val postsListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    /**
     * Stays null when hasRewardAccess returns true, so the footer and the lifecycle calls treat it
     * as absent.
     */
    private var adView: AdView? = null

    private var analytics: FirebaseAnalytics? = null

    //для покупки
    private val preferencesName = "premium"
    /**
     * Key read both in the "premium" preferences by hasRewardAccess and in the "reward"
     * preferences by isRewardActive.
     */
    private val numbersKey = "numbers"

    //локальные
    private var preferences: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipes_list)

        if (intent != null) {
            numCategory = intent.getIntExtra("numCategory", 0)
        }

        loadBannerAd()
        initFirebase()
        setupToolbar()

        // The toolbar's arrow behaves like the system back button.
        toolbar?.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        // HomeActivity.recipes is a shared cache of every recipe. It is loaded here only if no
        // other screen has filled it yet, so later visits reuse the same list.
        if (HomeActivity.recipes == null){
            val loader = RecipeLoader(activity)
            HomeActivity.recipes = loader.loadRecipes()
        }
        val recipesAll : ArrayList<Recipe> = HomeActivity.recipes!!

        // Example: numCategory 3 keeps recipes whose category is 3, and numCategory 101 keeps
        // recipes whose meal is 101. The matching references are copied into this screen's own
        // list, so sorting never reorders the cache.
        if (numCategory < 100) {
            for (i in 0 until recipesAll.size) {
                if (recipesAll[i].category == numCategory) {
                    recipes.add(recipesAll[i])
                }
            }
        } else {
            for (i in 0 until recipesAll.size) {
                if (recipesAll[i].meal == numCategory) {
                    recipes.add(recipesAll[i])
                }
            }
        }

        // The order of these labels must match the positions handled in onItemSelected below.
        val items = arrayOf(getString(R.string.textOldFirst), getString(R.string.textNewFirst), getString(R.string.textByAlphabet), getString(R.string.textAlphabetReverse), getString(R.string.textByKolFeedsReverse), getString(R.string.textByMarkReverse))
        val spinner = findViewById<Spinner>(R.id.spinner)

        // адаптер
        val adapterSpinner = ArrayAdapter(this, R.layout.spinner_item_top, R.id.textItem, items)
        adapterSpinner.setDropDownViewResource(R.layout.spinner_item)

        spinner.adapter = adapterSpinner
        // A Spinner also reports its initial selection once laid out, so position 0 (oldest first)
        // runs right after creation. That first call builds the adapter and starts the rating
        // listeners, since onCreate shows nothing itself.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when (position) {
                    0 -> sortByOldFirst()
                    1 -> sortByNewFirst()
                    2 -> sortByAlphabet()
                    3 -> sortByAlphabetReverse()
                    4 -> sortByKolFeedsReverse()
                    5 -> sortByMarkReverse()
                    else -> System.out.print("11")
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_list, menu)

        // Item 0 of menu_list opens FindActivity. Returning false leaves the click unconsumed, so
        // normal menu handling still runs.
        menu.getItem(0).setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                openFindActivity()
                return false
            }
        })
        return true
    }


    /**
     * Listeners are removed here so no rating callback writes into the cleared list or notifies
     * the adapter after the screen is gone.
     */
    override fun onDestroy() {
        recipes.clear()
        removeRatingListeners()
        adView?.destroy()
        super.onDestroy()
    }

    /**
     * The banner is paused and resumed along with the activity; both calls do nothing when adView
     * is null.
     */
    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()

    }

    /**
     * Every sort method follows the same steps. sortedWith returns a new list, which is copied
     * back into recipes so the list object held by the adapter and listeners stays the same. Then
     * the adapter is rebuilt and ratings are reloaded. Here ascending numbers give an order such
     * as 3, 7, 12.
     */
    private fun sortByOldFirst() {
        val sortedRecipes = ArrayList<Recipe>()
        sortedRecipes.addAll(recipes.sortedWith(compareBy { it.number }))
        recipes.clear()
        recipes.addAll(sortedRecipes)
        showRecipes(recipes)
        loadRecipeRatings()
    }

    private fun sortByNewFirst() {
        val sortedRecipes = ArrayList<Recipe>()
        sortedRecipes.addAll(recipes.sortedWith(compareByDescending { it.number }))
        recipes.clear()
        recipes.addAll(sortedRecipes)
        showRecipes(recipes)
        loadRecipeRatings()
    }

    private fun sortByAlphabet() {
        val sortedRecipes = ArrayList<Recipe>()
        sortedRecipes.addAll(recipes.sortedWith(compareBy { it.title }))
        recipes.clear()
        recipes.addAll(sortedRecipes)
        showRecipes(recipes)
        loadRecipeRatings()
    }

    private fun sortByAlphabetReverse() {
        val sortedRecipes = ArrayList<Recipe>()
        sortedRecipes.addAll(recipes.sortedWith(compareByDescending { it.title }))
        recipes.clear()
        recipes.addAll(sortedRecipes)
        showRecipes(recipes)
        loadRecipeRatings()
    }

    /**
     * mark is a String, so it is compared as text: "4.5" comes before "4.0", which comes before
     * "0". Ties go to more ratings first, then title A to Z. These values are the ones left by the
     * previous rating load, because loadRecipeRatings resets them only after the sort.
     */
    private fun sortByMarkReverse() {
        val sortedRecipes = ArrayList<Recipe>()
        sortedRecipes.addAll(
            recipes.sortedWith(
                compareByDescending<Recipe> { it.mark }
                    .thenByDescending { it.feeds }
                    .thenBy { it.title }
            )
        )
        recipes.clear()
        recipes.addAll(sortedRecipes)
        showRecipes(recipes)
        loadRecipeRatings()
    }

    /**
     * Most-rated first, with ties broken by the higher mark text, then by title. As in
     * sortByMarkReverse, the counts come from the previous load.
     */
    private fun sortByKolFeedsReverse() {
        val sortedRecipes = ArrayList<Recipe>()
        sortedRecipes.addAll(
            recipes.sortedWith(
                compareByDescending<Recipe> { it.feeds }
                    .thenByDescending { it.mark }
                    .thenBy { it.title }
            )
        )
        recipes.clear()
        recipes.addAll(sortedRecipes)
        showRecipes(recipes)
        loadRecipeRatings()
    }


    /**
     * A new layout manager and adapter are created on every call. Each caller passes the
     * activity's own list, so both list names inside RecipeAdapter refer to one object.
     */
    private fun showRecipes(recipes: ArrayList<Recipe>) {
        val recycler = findViewById<RecyclerView>(R.id.recycleView)
        recycler.setHasFixedSize(true)
        val manager = LinearLayoutManager(activity)
        recycler.layoutManager = manager
        adapter = RecipeAdapter(recipes)

        recycler.adapter = adapter
    }

    /**
     * Detaches every listener registered by loadRecipeRatings and empties the list, so a second
     * call has nothing left to remove.
     */
    private fun removeRatingListeners() {
        for ((reference, listener) in postsListeners) reference.removeEventListener(listener)
        postsListeners.clear()
    }

    private fun loadRecipeRatings() {
        // The listeners of an earlier order are replaced by new ones.
        removeRatingListeners()
        var numRecipe: String

        val len = recipes.size
        for (i in 0 until len) {
            // Rating nodes are keyed by the recipe number padded to six digits; for example,
            // number 42 reads user-posts/000042.
            numRecipe = padWithZeros(recipes[i].number.toString())

            //Связь с базой данных
            postsReference = rootReference!!.child(getText(R.string.name_database_posts).toString()).child("user-posts").child(numRecipe)
            // Asks the database client to keep this node synced locally, so repeated visits can
            // answer from the local copy.
            postsReference!!.keepSynced(true)

            // Rows show zero ratings until the first callback for this recipe arrives.
            recipes[i].feeds = 0
            recipes[i].mark = "0"
            // The recipe object is captured rather than its index, because a later sort can move
            // it; onDataChange finds its current index with indexOf.
            val recipe = recipes[i]
            // Обновление данных при их изменении
            postsListener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (recipes.size >= 1) {
                        val j = recipes.indexOf(recipe)
                        // Each child of the node is one rating entry. The sum of starCount is
                        // divided by all children, so a child without starCount counts as zero.
                        // Example: children with 5, 4 and 3 give star 12, number 3, mark "4.0" and
                        // feeds 3.
                        val number = dataSnapshot.childrenCount.toInt()
                        var star = 0f
                        if (number > 0) {
                            val feedsMap = dataSnapshot.value as Map<String, Any>?
                            val starsValue = feedsMap!!.values.toTypedArray()
                            for (k in 0 until number) {
                                val map = starsValue[k] as HashMap<*, *>
                                if (map["starCount"] != null) {
                                    star += (map["starCount"] as Long).toFloat()
                                }

                            }
                            recipes[j].feeds = number
                            recipes[j].mark = (star / number).toString()
                        }
                        // Refreshes only this row. With no children, the row shows the reset
                        // values 0 and "0".
                        adapter!!.notifyItemChanged(j)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            }

            // addValueEventListener fires once with the current data and again on every change, so
            // ratings stay current while the screen is open.
            postsReference!!.addValueEventListener(postsListener!!)
            postsListeners.add(Pair(postsReference!!, postsListener!!))
        }
    }

    private fun initFirebase() {
        // Logs one list_screen event each time this activity is created.
        analytics = FirebaseAnalytics.getInstance(this)
        val bundle1 = Bundle()
        bundle1.putString("full_text", "list screen")
        analytics!!.logEvent("list_screen", bundle1)

        // loadRecipeRatings builds every rating path from this root, so this must run before the
        // spinner's first selection.
        rootReference = FirebaseDatabase.getInstance().reference
    }

    private fun setupToolbar() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar!!.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)

        // Numbers 0 to 13 map to the fourteen category titles, and 100 to 103 map to the meal
        // titles. Any other number leaves the title unset here.
        when(numCategory){
            0 -> toolbar?.setTitle(getString(R.string.textCategory1))
            1 -> toolbar?.setTitle(getString(R.string.textCategory2))
            2 -> toolbar?.setTitle(getString(R.string.textCategory3))
            3 -> toolbar?.setTitle(getString(R.string.textCategory4))
            4 -> toolbar?.setTitle(getString(R.string.textCategory5))
            5 -> toolbar?.setTitle(getString(R.string.textCategory6))
            6 -> toolbar?.setTitle(getString(R.string.textCategory7))
            7 -> toolbar?.setTitle(getString(R.string.textCategory8))
            8 -> toolbar?.setTitle(getString(R.string.textCategory9))
            9 -> toolbar?.setTitle(getString(R.string.textCategory10))
            10 -> toolbar?.setTitle(getString(R.string.textCategory11))
            11 -> toolbar?.setTitle(getString(R.string.textCategory12))
            12 -> toolbar?.setTitle(getString(R.string.textCategory13))
            13 -> toolbar?.setTitle(getString(R.string.textCategory14))
            100 -> toolbar?.setTitle(getString(R.string.textBreakfast))
            101 -> toolbar?.setTitle(getString(R.string.textSupper))
            102 -> toolbar?.setTitle(getString(R.string.textLunch))
            103 -> toolbar?.setTitle(getString(R.string.textDinner))
        }

        toolbar?.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        toolbar?.setTitleTextColor(Color.BLACK)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Prepends up to five zeros, stopping once the text reaches six characters. For example, "7"
     * becomes "000007" and "1234" becomes "001234"; text of six or more characters is returned
     * unchanged.
     */
    fun padWithZeros(numeric: String): String {
        var numeric = numeric
        if (numeric.length < 6) {
            numeric = "0$numeric"
        }
        if (numeric.length < 6) {
            numeric = "0$numeric"
        }
        if (numeric.length < 6) {
            numeric = "0$numeric"
        }
        if (numeric.length < 6) {
            numeric = "0$numeric"
        }
        if (numeric.length < 6) {
            numeric = "0$numeric"
        }
        return numeric
    }

    /**
     * The float is first turned into its decimal text, so rounding acts on the printed value.
     * ROUND_HALF_UP rounds halves away from zero; at scale 1, 4.25 gives 4.3 and 3.3333333 gives
     * 3.3.
     */
    fun roundToScale(value: Float, scale: Int): BigDecimal {
        return BigDecimal("" + value)
            .setScale(scale, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * The URL joins the two string resources, images/img, the six-digit number and .jpg; for
     * example, number 5 ends in images/img000005.jpg. Glide shows the placeholder until loading
     * ends, caches both the source and the resized image on disk, and decodes at 256 by 256 pixels
     * without hardware bitmaps.
     */
    fun loadRecipeImage(num: String, image: ImageView) {
        val numRecipe = padWithZeros(num)
        val path = getText(R.string.url_for_recipes).toString() + getText(R.string.path_to_database) + "images/img" + numRecipe + ".jpg"

        Glide.with(this).load(path)
            .apply(
                RequestOptions().placeholder(R.drawable.empty_image).disallowHardwareConfig()
                    .diskCacheStrategy(DiskCacheStrategy.ALL).override(256, 256)
            ).into(image)
    }

    /**
     * Adapter over the filtered list plus one trailing footer row. Rows read feeds and mark
     * through the activity's list and everything else through the constructor list. showRecipes
     * passes the same list to both, so their indices line up.
     */
    inner class RecipeAdapter(private val recipes: ArrayList<Recipe>?) : RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {
        /**
         * View type of the footer; ordinary rows get the default type 0 from getItemViewType.
         */
        private val FOOTER_TYPE = 1

        override fun onBindViewHolder(holder: RecipeViewHolder, i: Int) {
            // The footer's position equals the list size, so this check skips binding for it.
            if (i < recipes!!.size) {
                holder.ratingBar!!.setStar(this@RecipesListActivity.recipes[i].mark.toFloat())

                holder.kolTextView!!.text = "(" + this@RecipesListActivity.recipes[i].feeds + ")"

                // With no ratings the text is a plain "0"; otherwise the mark is shown to one
                // decimal, so "4.3333335" becomes 4.3.
                holder.markTextView!!.text = if (this@RecipesListActivity.recipes[i].feeds > 0) roundToScale(this@RecipesListActivity.recipes[i].mark.toFloat(), 1).toString() else "0"

                val ingridientsText = getString(R.string.textIngr) + " " + recipes[i].ingredients.replace("\n", " ")

                holder.ingredientsTextView!!.text = ingridientsText

                val numberRecipe = recipes[i].number.toString()
                loadRecipeImage(numberRecipe, holder.imageView!!)

                holder.titleTextView!!.text = recipes[i].title
                // i is the position at bind time, and the listener checks it against the list size
                // when clicked. Padding i and parsing it back gives i again (3 becomes "000003",
                // then 3). So the extra "numRecipe" carries a one-element list holding this row's
                // recipe.
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (i < recipes.size) {
                            val intent = Intent(this@RecipesListActivity, RecipeActivity::class.java)
                            val numRecipes = ArrayList<Recipe>()
                            numRecipes.add(recipes[Integer.parseInt(padWithZeros(i.toString()))])
                            intent.putExtra("numRecipe", numRecipes)

                            startActivity(intent)
                        }
                    }
                })
            }
        }

        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            i: Int
        ): RecipeViewHolder {
            val v: View
            // In this adapter the second argument is the view type. The footer is sized to the
            // banner's height so the last recipe can scroll above the banner pinned to the bottom;
            // without a banner the layout keeps its own height.
            if (i == FOOTER_TYPE) {
                v = LayoutInflater.from(viewGroup.context)
                    .inflate(
                        R.layout.transparent_footer,
                        viewGroup, false
                    )
                val linearLayout = v.findViewById<LinearLayout>(R.id.layout)
                if (adView != null) {
                    val adSize = adView!!.adSize
                    val paramBanner = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        adSize.getHeightInPixels(getActivity())
                    )
                    linearLayout.layoutParams = paramBanner
                }

            } else {
                v = LayoutInflater.from(viewGroup.context)
                    .inflate(
                        R.layout.item_for_recipes_list,
                        viewGroup, false
                    )
            }
            return RecipeViewHolder(v, i)
        }

        /**
         * Example: 10 recipes give 11 rows, the last being the footer. An empty list still gives
         * the lone footer, and only a null list gives none.
         */
        override fun getItemCount(): Int {
            if (recipes == null) {
                return 0
            }
            if (recipes.size != 0) {
                return recipes.size + 1
            }
            return 1
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == recipes!!.size || position == recipes.size + 1) {
                FOOTER_TYPE
            } else super.getItemViewType(position)
        }

        /**
         * i is the view type passed from onCreateViewHolder, not a position.
         */
        inner class RecipeViewHolder(v: View, i: Int) : RecyclerView.ViewHolder(v) {
            var ratingBar: RatingBar? = null
                private set
            var kolTextView: TextView? = null
                private set
            var markTextView: TextView? = null
                private set
            var imageView: SelectableRoundedImageView? = null
                private set
            var titleTextView: TextView? = null
                private set
            var ingredientsTextView: TextView? = null
                private set

            init {
                // the footer row has none of these views
                if (i != FOOTER_TYPE) {
                    ratingBar = v.findViewById(R.id.ratingBar)
                    kolTextView = v.findViewById(R.id.textKol)
                    markTextView = v.findViewById(R.id.textMark)
                    imageView = v.findViewById(R.id.imageRecipe)
                    titleTextView = v.findViewById(R.id.textTitle)
                    ingredientsTextView = v.findViewById(R.id.textIngredients)
                }
            }
        }
    }

    // a reward stays active for one day after the stored time
    private fun isRewardActive(): Boolean {
        // Example: a stored time of 1,000,000 ms stays active until the clock reaches 87,400,000
        // ms, since one day is 86,400,000 ms. The stored text must be longer than one character
        // and parse as a Long.
        val currentTime = System.currentTimeMillis()

        val prefs = getSharedPreferences("reward", Context.MODE_PRIVATE)
        var timePref = ""
        if (prefs.contains(numbersKey)) timePref = prefs.getString(numbersKey, "")!!

        return timePref.length > 1 && currentTime - java.lang.Long.valueOf(timePref) < TimeUnit.DAYS.toMillis(1)
    }

    /**
     * Used by the adapter to pass a Context to AdSize.getHeightInPixels.
     */
    fun getActivity(): RecipesListActivity {
        return activity
    }

    /**
     * The adaptive banner size takes a width in density-independent pixels; for example, 1080
     * pixels at density 3.0 give 360. The returned height depends on that width and on the current
     * orientation.
     */
    private fun buildAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        val adWidthPixels = outMetrics.widthPixels
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * The ad view needs its id before the ConstraintSet connects it, and it must be added to the
     * layout before clone so the set includes it. It is pinned to the parent's bottom, left and
     * right edges. This runs in onCreate, before the first selection builds the adapter, so
     * footers can read the banner's size. If mainLayout is missing, the view is created but never
     * attached or loaded.
     */
    private fun loadBannerAd() {
        if(!hasRewardAccess()) {
            val mConstraintLayout: ConstraintLayout? = findViewById(R.id.mainLayout)
            adView = AdView(this)
            val nextId = ViewIdGenerator.generateViewId()
            adView!!.id = nextId
            if (mConstraintLayout != null) {
                mConstraintLayout.addView(adView)
                val set = ConstraintSet()
                set.clone(mConstraintLayout)
                set.connect(adView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
                set.connect(adView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
                set.connect(adView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
                set.applyTo(mConstraintLayout)

                adView!!.adUnitId = getString(R.string.banner_list)
                adView!!.adSize = buildAdSize()
                val adRequest = AdRequest.Builder().build()
                adView!!.loadAd(adRequest)
            }

        }
    }

    /**
     * Any non-empty value under numbersKey in the "premium" preferences grants access; otherwise
     * access holds only while isRewardActive is true. The loaded preferences are also kept in the
     * preferences field.
     */
    private fun hasRewardAccess(): Boolean {

        preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

        var code = ""
        if (preferences!!.contains(numbersKey)) {
            code = preferences!!.getString(numbersKey, "")!!

        }
        if (code.isEmpty()) {
            if (isRewardActive()) {
                code = "1"
            }
        }

        return code.isNotEmpty()

    }

    /**
     * Opens FindActivity without extras, leaving this screen on the back stack.
     */
    private fun openFindActivity() {
        val intent = Intent(this, FindActivity::class.java)
        startActivity(intent)
    }

}
