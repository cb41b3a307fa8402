/*
 * Shows a searchable, sortable list of recipes with round thumbnails, plus a bottom banner ad for
 * users who are not premium. onCreate copies every recipe from the shared HomeActivity.recipes
 * cache into recipes, a list of maps keyed by TITLE and NUMBER, and the adapter displays that same
 * list. Typing in the toolbar search view calls filterRecipes, which rebuilds the list and
 * reapplies the spinner's sort, while choosing in the spinner only re-sorts the current list in
 * place. Tapping a row opens RecipeActivity with the matching Recipe from the cache. The banner is
 * created before the list is laid out, and when adView is set the list's footer row takes the
 * banner's height.
 */
package com.seltaria.dumplingrecipes

import android.app.SearchManager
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
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import de.hdodenhof.circleimageview.CircleImageView
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

class FindActivity : AppCompatActivity() {
    private var recyclerView: RecyclerView? = null
    lateinit var adapter: RecipeListAdapter

    var adView: AdView? = null
    private var searchView: SearchView? = null
    private lateinit var sortSpinner: Spinner

    private lateinit var toolbar: Toolbar
    /**
     * Rows shown by the adapter: each map holds a title under TITLE and a number string under
     * NUMBER. The adapter keeps this same ArrayList, so every change is made in place and followed
     * by notifyDataSetChanged.
     */
    private lateinit var recipes: ArrayList<HashMap<String, Any?>>

    private lateinit var prefs: SharedPreferences
    /**
     * These key values must stay equal to the literals "NUMBER" and "TITLE" used by the
     * comparators and the adapter, because rows are written through these fields but read through
     * those literals.
     */
    private var numberKey = "NUMBER"
    private val titleKey = "TITLE"
    /**
     * premiumPrefsName and numbersKey name the preference file and key read by isPremium.
     */
    private val premiumPrefsName = "premium"
    private val numbersKey = "numbers"

    /**
     * Assigned in init and again in onCreate; used for colors, the font and the banner height in
     * pixels.
     */
    lateinit var context: Context

    init {
        context = this
    }

    /**
     * Orders rows by title with String.compareTo, which compares char codes, so it is
     * case-sensitive: "Zucchini" sorts before "apple". A row without a TITLE string makes the cast
     * throw.
     */
    private class AscendingTitleComparator : Comparator<HashMap<String, Any?>> {
        override fun compare(b1: HashMap<String, Any?>?, b2: HashMap<String, Any?>?): Int {
            val title1 = b1?.get("TITLE") as String
            val title2 = b2?.get("TITLE") as String
            return title1.compareTo(title2)
        }
    }

    /**
     * Same as the ascending title order with the arguments swapped, which gives the reverse order.
     */
    private class DescendingTitleComparator : Comparator<HashMap<String, Any?>> {
        override fun compare(b1: HashMap<String, Any?>?, b2: HashMap<String, Any?>?): Int {
            val title1 = b1?.get("TITLE") as String
            val title2 = b2?.get("TITLE") as String
            return title2.compareTo(title1)
        }
    }

    /**
     * Numbers are compared by value, so "9" sorts before "10". The cast throws if an entry has no
     * "NUMBER" string.
     */
    private class AscendingNumberComparator : Comparator<HashMap<String, Any?>> {
        override fun compare(b1: HashMap<String, Any?>?, b2: HashMap<String, Any?>?): Int {
            val number1 = b1?.get("NUMBER") as String
            val number2 = b2?.get("NUMBER") as String
            return number1.toInt().compareTo(number2.toInt())
        }
    }

    /**
     * Swaps the operands of the ascending number order, so "10" comes before "9"; the same cast
     * and toInt rules apply.
     */
    private class DescendingNumberComparator : Comparator<HashMap<String, Any?>> {
        override fun compare(b1: HashMap<String, Any?>?, b2: HashMap<String, Any?>?): Int {
            val number1 = b1?.get("NUMBER") as String
            val number2 = b2?.get("NUMBER") as String
            return number2.toInt().compareTo(number1.toInt())
        }
    }

    /**
     * Each sort builds a sorted copy and then refills recipes in place instead of replacing it,
     * because the adapter holds this exact list; a new list would leave the adapter showing the
     * old rows. sortedWith is stable, so equal keys keep their current relative order.
     */
    private fun sortAlphabet() {
        val temp: ArrayList<HashMap<String, Any?>> = ArrayList()
        temp.addAll(recipes.sortedWith(AscendingTitleComparator()))

        recipes.clear()
        recipes.addAll(temp)
        adapter.notifyDataSetChanged()
    }

    private fun sortAlphabetReverse() {
        val temp: ArrayList<HashMap<String, Any?>> = ArrayList()
        temp.addAll(recipes.sortedWith(DescendingTitleComparator()))

        recipes.clear()
        recipes.addAll(temp)
        adapter.notifyDataSetChanged()
    }

    /**
     * Highest number first; sortOldFirst gives the reverse. Both parse NUMBER with toInt, so a
     * non-numeric value throws.
     */
    private fun sortNewFirst() {
        val temp: ArrayList<HashMap<String, Any?>> = ArrayList()
        temp.addAll(recipes.sortedWith(DescendingNumberComparator()))

        recipes.clear()
        recipes.addAll(temp)
        adapter.notifyDataSetChanged()
    }

    private fun sortOldFirst() {
        val temp: ArrayList<HashMap<String, Any?>> = ArrayList()
        temp.addAll(recipes.sortedWith(AscendingNumberComparator()))

        recipes.clear()
        recipes.addAll(temp)
        adapter.notifyDataSetChanged()
    }

    /**
     * Reads a millisecond timestamp string from the reward preferences and reports whether less
     * than one day has passed since it. For example, a value one hour old gives 3,600,000 <
     * 86,400,000, so true. A missing key gives an empty string, and the length check
     * short-circuits before toLong, so false.
     */
    private fun isRewardActive(): Boolean {
        val currentTime = System.currentTimeMillis()
        val sharedPref = getSharedPreferences("reward", Context.MODE_PRIVATE)
        val rewardExists = sharedPref.contains("numbers")
        val rewardTimeStr =
            if (rewardExists) sharedPref.getString("numbers", "")!! else ""

        return rewardTimeStr.length > 1 && currentTime - rewardTimeStr.toLong() < TimeUnit.DAYS.toMillis(
            1
        )
    }

    /**
     * Converts the screen width from pixels to dp, e.g. 1080 px at density 2.625 gives 411 dp, and
     * asks the ads library for a banner size of that width in the current orientation.
     */
    private fun createAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density
        val adWidth = (widthPixels / density).toInt()
        return AdSize.getCurrentOrientationBannerAdSizeWithWidth(this, adWidth)
    }


    /**
     * Only non-premium users get a banner. The AdView needs an id before ConstraintSet can address
     * it, and it is added to mainLayout before the set is cloned so the clone includes it. Ad unit
     * and size are set before loadAd, as the ads library requires.
     */
    private fun setupBannerAd(){

        if (!isPremium()) {

            val mainLayout = findViewById<ConstraintLayout>(R.id.mainLayout)

            adView = AdView(this)
            adView?.id = ViewIdGenerator.generateViewId()

            if (mainLayout != null) {
                mainLayout.addView(adView)
                val adId = adView?.id

                val set = ConstraintSet()
                set.clone(mainLayout)

                if (adId != null) {
                    // The banner is pinned to the bottom and both sides of mainLayout.
                    set.connect(adId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
                    set.connect(adId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
                    set.connect(adId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
                }
                set.applyTo(mainLayout)

                adView?.adUnitId = getString(R.string.banner_search)
                adView?.adSize = createAdSize()
                val adRequest = AdRequest.Builder().build()
                adView?.loadAd(adRequest)
            }
        }

    }

    /** Called to clean up the AdView.  */
    override fun onDestroy() {
        // adView stays null for premium users, so these lifecycle forwards then do nothing.
        adView?.destroy()
        super.onDestroy()
    }

    /** Called when leaving the activity.  */
    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    /** Called when returning to the activity.  */
    public override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    /**
     * The sorts and filterRecipes call adapter, which is assigned only here, so onCreate runs this
     * before attaching the spinner listener.
     */
    private fun setupRecyclerView() {

        if (recyclerView != null) {
            recyclerView!!.setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(this)
            recyclerView!!.layoutManager = layoutManager
            adapter = RecipeListAdapter(recipes)
            recyclerView!!.adapter = adapter
        }
    }

    /**
     * Premium when the stored numbers string is non-empty, or, when it is empty or missing, when
     * isRewardActive reports a reward less than a day old; the "1" only serves as a non-empty
     * marker. Also assigns prefs as a side effect.
     */
    private fun isPremium(): Boolean {
        prefs = getSharedPreferences(premiumPrefsName, Context.MODE_PRIVATE)
        val numbersStr = if (prefs.contains(numbersKey)) prefs.getString(
            numbersKey,
            ""
        )!! else ""

        val activeReward: Boolean = numbersStr.isNullOrEmpty() && isRewardActive()
        val alternateNumbersStr: String = if (activeReward) "1" else numbersStr

        return alternateNumbersStr.isNotEmpty()

    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.title = ""
    }

    /**
     * Left-pads with zeros to six characters in five fixed steps: "42" becomes "000042", an empty
     * string becomes "00000", and strings of six or more characters come back unchanged.
     */
    fun formatNumber(value: String): String {
        var number = value

        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"

        return number

    }

    /**
     * Builds the image URL from two string resources followed by images/img, the six-character
     * padded number and .jpg, so "7" loads images/img000007.jpg under that base. Glide shows the
     * placeholder until loading finishes and scales the result to 256 by 256 with a center crop.
     */
    fun loadRecipeImage(num: String, image: ImageView) {

        val strNumber = formatNumber(num)

        //ссылка на картинку
        val urlRecipe =
            "${getText(R.string.url_for_recipes)}${getText(R.string.path_to_database)}images/img$strNumber.jpg"

        Glide.with(this)
            .load(urlRecipe)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.empty_image)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .override(256, 256)
            )
            .into(image)

    }

    /**
     * Rebuilds recipes from the full cache, keeping each recipe whose lowercased title and
     * ingredients, joined together, contain the lowercased query; an empty query keeps every
     * recipe. The result is then sorted by the spinner's current choice, and each sort notifies
     * the adapter.
     */
    fun filterRecipes(findText: String) {
        recipes.clear()
        val allRecipes = HomeActivity.recipes
        for (i in 0..allRecipes!!.size - 1) {

            if ((allRecipes[i].title.lowercase() + allRecipes[i].ingredients.lowercase())
                    .contains(findText.lowercase(), ignoreCase = false)
            ) {
                val item: HashMap<String, Any?> = HashMap()
                item[titleKey] = allRecipes[i].title
                item[numberKey] = allRecipes[i].number.toString()
                recipes.add(item)
            }
        }

        val sortPosition = sortSpinner.selectedItemPosition

        when (sortPosition) {
            0 -> sortOldFirst()
            1 -> sortNewFirst()
            2 -> sortAlphabet()
            3 -> sortAlphabetReverse()
            else -> System.out.print("11")
        }

    }

    /**
     * Shows one row per item plus a trailing footer row; items is the activity's recipes list
     * itself.
     */
    inner class RecipeListAdapter(private val items: ArrayList<HashMap<String, Any?>>) :
        RecyclerView.Adapter<RecipeListAdapter.RecipeViewHolder>() {
        /**
         * View type for the footer; ordinary rows get the default type 0 from
         * super.getItemViewType.
         */
        private val FOOTER_VIEW = 1

        inner class RecipeViewHolder(itemView: View, viewType: Int) :
            RecyclerView.ViewHolder(itemView) {
            lateinit var titleView: TextView
            lateinit var imageView: CircleImageView

            /**
             * Footer holders leave titleView and imageView uninitialized, so reading them would
             * throw; onBindViewHolder skips the footer position.
             */
            init {
                // смотрите, если он не ноги, тогда, пожалуйста, найди другие вещи
                if (viewType != FOOTER_VIEW) {
                    titleView = itemView.findViewById(R.id.recipeTitle)
                    imageView = itemView.findViewById(R.id.recipeImage)
                }
            }
        }

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {

            // The footer sits at position items.size and is not bound.
            if (position < items.size) {

                loadRecipeImage(
                    items[position]["NUMBER"].toString(),
                    holder.imageView
                )

                holder.titleView.text = items[position]["TITLE"] as CharSequence?

                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The listener reads recipes at the position captured when the row was
                        // bound.
                        if (position < recipes.size) {
                            val number = recipes[position]["NUMBER"].toString()

                            val nextScreen = Intent(
                                this@FindActivity,
                                RecipeActivity::class.java
                            )
                            val recipeList = ArrayList<Recipe>()
                            // Padding does not change the parsed value. Unless the device language
                            // is uk, ru, kk, az or be, 500000 is subtracted before indexing the
                            // cache: NUMBER "500012" then gives index 12, while for those
                            // languages the number itself is the index.
                            var recipeNumber = formatNumber(number).toInt()
                            val language = Locale.getDefault().language

                            //если это русский, то не вычитаем
                            if (language != "uk" && language != "ru" && language != "kk" && language != "az" && language != "be"){
                                recipeNumber -= 500000
                            }

                            // The chosen Recipe is passed as a one-element list under the
                            // numRecipe extra.
                            recipeList.add(HomeActivity.recipes!![recipeNumber])
                            nextScreen.putExtra("numRecipe", recipeList)
                            startActivity(nextScreen)
                        }
                    }
                })

            }
        }

        /**
         * When a banner exists the footer gets the banner's height in pixels, leaving empty space
         * at the end of the list equal to the banner pinned over the bottom of mainLayout; for
         * premium users the footer keeps its inflated size.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            // Создание новые представления (вызывает менеджер макетов)
            val v: View
            if (viewType == FOOTER_VIEW) {
                v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.transparent_footer, parent, false)
                if (adView != null) {
                    val layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        createAdSize().getHeightInPixels(context)
                    )
                    v.layoutParams = layoutParams
                }
            } else {
                v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_for_search, parent, false)
            }

            return RecipeViewHolder(v, viewType)
        }

        // Возвращает размер набора данных (вызывается менеджером макета)
        override fun getItemCount(): Int {
            // Both branches equal items.size + 1: the footer is always present, even when the
            // filter matches nothing.
            return if (items.size == 0) {
                1
            } else {
                items.size + 1
            }
        }

        override fun getItemViewType(position: Int): Int {
            // The last position, items.size, is the footer.
            if (position == items.size) {
                return FOOTER_VIEW
            }

            return super.getItemViewType(position)
        }
    }

    /**
     * Order matters here: the banner is set up first so adView is known when footers are created,
     * recipes is filled before setupRecyclerView hands it to the adapter, and the spinner listener
     * is attached only after adapter exists because every sort notifies it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_find)
        context = this

        setupBannerAd()

        recyclerView = findViewById(R.id.recipeListFind)
        setupToolbar()

        recipes = ArrayList()

//        подгружаем все рецепты
        if (HomeActivity.recipes == null) {
            // HomeActivity.recipes is a shared cache; it is loaded here only if still null, and
            // every later read uses it directly.
            val recipeLoader = RecipeLoader(context)
            HomeActivity.recipes = recipeLoader.loadRecipes()
        }

        val allRecipes = HomeActivity.recipes

        for (i in allRecipes!!.indices) {
            val item = HashMap<String, Any?>()
            item[titleKey] = allRecipes[i].title
            item[numberKey] = allRecipes[i].number.toString()
            recipes.add(item)
        }

        setupRecyclerView()

        //установка параметров для спинера
        val items = arrayOf(
            getString(R.string.textOldFirst),
            getString(R.string.textNewFirst),
            getString(R.string.textByAlphabet),
            getString(R.string.textAlphabetReverse)
        )

        // находим элемент спинера
        sortSpinner = findViewById(R.id.spinner)

        // Создаем адаптер
        val adapterSpinner = ArrayAdapter(
            this,
            R.layout.spinner_item_top,
            R.id.textItem,
            items)

        // Определяем разметку для использования при выборе элемента
        adapterSpinner.setDropDownViewResource(R.layout.spinner_item)

        // Применяем адаптер к элементу спинера
        sortSpinner.adapter = adapterSpinner

        sortSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?, position: Int, id: Long
            ) {

                // Positions follow the order of the items array: old first, new first, A to Z, Z
                // to A. filterRecipes repeats this mapping, so both must change together.
                when (position) {
                    0 -> sortOldFirst()
                    1 -> sortNewFirst()
                    2 -> sortAlphabet()
                    3 -> sortAlphabetReverse()
                    else -> System.out.print("11")

                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

    }

    /**
     * Expands the search action at once so the screen opens in search mode, then styles the search
     * field and wires its events.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.for_kcal, menu)

        //найдем searchView и зададим ему настройки
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchMenuItem = menu.findItem(R.id.action_search)

        if (searchMenuItem != null) {

            searchMenuItem.expandActionView()

            searchView = searchMenuItem.actionView as SearchView
            searchView?.setIconifiedByDefault(true)
            searchView!!.setBackgroundColor(Color.WHITE)

            val textView = searchView!!.findViewById<AutoCompleteTextView>(R.id.search_src_text)
            textView.setHintTextColor(ContextCompat.getColor(context, R.color.text30))
            textView.setTextColor(ContextCompat.getColor(context, R.color.text87))
            textView.textSize = 14f
            searchView!!.queryHint = getText(R.string.findText)

            val plate = searchView!!.findViewById<View>(R.id.search_plate)
            plate.setBackgroundColor(Color.WHITE)
            // Integer.MAX_VALUE lets the search view take the full toolbar width.
            searchView!!.maxWidth = Integer.MAX_VALUE
            textView.typeface =
                ResourcesCompat.getFont(context, R.font.open_sans)

            searchMenuItem.setOnActionExpandListener(object :
                MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return false
                }

                // Collapsing the search action leaves the screen through onBackPressed.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    onBackPressed()
                    return false
                }
            })

            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        return false
                    }

                    // Every change, including clearing the field, refilters the whole cache, so
                    // clearing shows every recipe again.
                    override fun onQueryTextChange(newText: String): Boolean {
                        filterRecipes(newText)
                        adapter.notifyDataSetChanged()
                        return false
                    }
                })

            // Links the view to this activity's searchable configuration; since onQueryTextSubmit
            // returns false, the default submit handling can send an ACTION_SEARCH intent back
            // here.
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        }

        return super.onCreateOptionsMenu(menu)
    }

    //если уже приложение открыто и нажать на поиск, то вызовет метод
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Setting the query without submitting still fires onQueryTextChange, so the list is
        // filtered to it.
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            //use the query to search
            searchView?.setQuery(query, false)
        }
    }

}
