/*
 * Shows a searchable calorie table whose rows are parsed once in onCreate into two separate lists:
 * allItems is the source and filteredItems backs the adapter. Each change to the search text
 * refills filteredItems in place from allItems, and then the adapter redraws. A banner ad loads
 * unless the user is premium through a purchase or a recent reward. The ad's measured height sets
 * the height of a transparent list footer, so the list ends with blank space as tall as the ad.
 * onCreate must call loadAd before setupList, because the footer reads adHeight.
 */
package com.seltaria.dumplingrecipes

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import com.google.android.gms.ads.AdView

import java.util.Locale
import java.util.concurrent.TimeUnit

class KcalActivity : androidx.appcompat.app.AppCompatActivity() {
/*die Variablen*/
    private var searchView: SearchView? = null
    /**
     * Ad height in pixels. It stays 0 when premium users skip the ad, and then the footer keeps
     * its layout height.
     */
    private var adHeight: Int = 0
    private lateinit var prefs: SharedPreferences
    private lateinit var filteredItems: ArrayList<NutritionInfo>
    private lateinit var allItems: ArrayList<NutritionInfo>
    private lateinit var listView: ListView
    /**
     * Null until setupList runs. The search listener and getAdapter both depend on it.
     */
    private var adapter: KcalListAdapter? = null
    private var adView: AdView? = null

    /**
     * The premium flag lives in the "premium" preferences file under "numbers", and any non-empty
     * string there counts as purchased.
     */
    private val premiumKey    = "premium"
    private val numbersKey    = "numbers"

    // The reward is stored as a timestamp and stays valid for one day
    private fun isRecentlyRewarded(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Reads the "reward" file, which is separate from the premium file even though both use
        // the "numbers" key.
        val mPrefs = this.getSharedPreferences("reward", Context.MODE_PRIVATE)
        val numbers = if (mPrefs.contains("numbers")) {
            mPrefs.getString("numbers", "")!!
        } else ""
        // The stored string must parse as a Long, and length > 1 rejects empty and one-character
        // values. Example: a stored value of 1000 and a current time of 86400999 differ by
        // 86399999, which is under 86400000, so the result is true.
        return numbers.length > 1 && (currentTime - numbers.toLong() < TimeUnit.DAYS.toMillis(1))
    }

    private fun loadAd(){
        // INVISIBLE keeps the ad's space in the layout. adHeight stays 0, so the footer is not
        // resized.
        if (isPremium()) adView!!.visibility = View.INVISIBLE else{
            val adRequest = com.google.android.gms.ads.AdRequest.Builder().build()
            adView!!.loadAd(adRequest)
            // The height is read from the ad size right after the request, without waiting for the
            // ad to load.
            adHeight = adView!!.adSize.getHeightInPixels(this)
        }
    }
    private fun setupList() {
        listView = findViewById(R.id.kcalList)
        val footerLayout = View.inflate(this, R.layout.transparent_footer, null)
        val footerInside = footerLayout.findViewById<LinearLayout>(R.id.inside)
        // Without a measured ad height, the footer keeps the height set in its layout file.
        if (adHeight>0){
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, adHeight)
            footerInside.layoutParams = params
        }
        listView.addFooterView(footerLayout)
        // The adapter wraps the filteredItems list itself, so filterItems can change it in place
        // and only notifyDataSetChanged is needed afterwards.
        adapter    = KcalListAdapter(this, filteredItems)
        listView.adapter = adapter
        listView.setTextFilterEnabled(true)

    }

    // Premium if purchased, or while a recent reward is still valid
    private fun isPremium(): Boolean {
        // Reassigns the prefs field on every call.
        prefs = getSharedPreferences(premiumKey, Context.MODE_PRIVATE)
        var premium = ""
        if (prefs.contains(numbersKey)) {
            premium = prefs.getString(numbersKey, "")!!
        }
        if (premium.isEmpty()  && isRecentlyRewarded()) {
            premium = "1"
        }
        return premium.isNotEmpty()
    }

    private fun setupToolbar(){
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        toolbar.setTitleTextAppearance(this@KcalActivity, R.style.OpenSansTextAppearance)
        toolbar.title = getText(R.string.textCalor)
        toolbar.setTitleTextColor(Color.BLACK)
        setSupportActionBar(toolbar)
        // Sends the close icon through onBackPressed so the keyboard is hidden first.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@KcalActivity.onBackPressed()
            }
        })
    }

    /**
     * Case-insensitive substring match using Locale.ROOT. An empty query matches every item and
     * restores the full list; for example, "app" keeps a name like "Apple". It does not notify the
     * adapter, so callers must do that.
     */
    fun filterItems(findText: String) {
        filteredItems.clear()
        for (i in 0 until allItems.size) {
            if (allItems[i].name.toLowerCase(Locale.ROOT).contains(findText.toLowerCase(Locale.ROOT))) filteredItems.add(allItems[i])

        }
    }

    override  fun onBackPressed() {
        // Hides the soft keyboard before leaving so it does not stay open over the previous
        // screen.
        val keyboard = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kcal)
        setupToolbar()
        adView = findViewById(R.id.adView)
        // Die erste KCAL-Liste zum füllen der Liste
        val array =  KcalTableLoader(this).readKcalTable()
        val nutritionParser: NutritionInfo.Companion = NutritionInfo.Companion
        // allItems and filteredItems come from two separate parse calls, so clearing filteredItems
        // never empties allItems.
        allItems = nutritionParser.parseNutritionList(array)
        filteredItems = nutritionParser.parseNutritionList(array)
        // loadAd must run before setupList so that adHeight is set when the footer is built.
        loadAd()
        setupList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.for_kcal, menu)
        val searchItem: MenuItem? = menu.findItem(R.id.action_search)
        val searchManager: SearchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        if (searchItem != null) {
            searchView = searchItem.actionView as SearchView
            searchView?.setBackgroundColor(Color.WHITE)
            val searchPlate = searchView?.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text) as SearchView.SearchAutoComplete
            searchPlate.setHintTextColor(androidx.core.content.ContextCompat.getColor(this,R.color.text30))
            searchPlate.setTextColor(androidx.core.content.ContextCompat.getColor(this,R.color.text87))
            searchPlate.setTextSize(14F)
            searchPlate.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(this, R.font.open_sans))
            searchView?.maxWidth = Int.MAX_VALUE

            searchView?.queryHint = getText(R.string.textSearchProduct)
            val searchPlateView = searchView?.findViewById<View>(R.id.search_plate)
            // Throws if the SearchView has no search_plate view.
            searchPlateView!!.setBackgroundColor(Color.WHITE)
            searchView?.setOnQueryTextListener(
                object : SearchView.OnQueryTextListener {
                    // Each keystroke refilters the list and redraws it. Returning false leaves
                    // SearchView's default handling in place.
                    override fun onQueryTextChange(newText: String): Boolean {
                        filterItems(newText)
                        adapter!!.notifyDataSetChanged()
                        return false
                    }

                    override fun onQueryTextSubmit(query: String): Boolean {
                        return false
                    }
                })
        }
        searchView?.setSearchableInfo(searchManager.getSearchableInfo( componentName))
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Releases the ad view before the activity is torn down.
        adView?.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            // Passing false for submit only sets the text, which fires onQueryTextChange and
            // filters the list.
            if (searchView != null) searchView?.setQuery(query, false)
        }
    }

    override fun onPause() {
        // Pauses and resumes the ad together with the activity lifecycle.
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    fun getAdapter(): KcalListAdapter? {
        return adapter
    }

    inner class KcalListAdapter(con: Context, objects: ArrayList<NutritionInfo>) :
        ArrayAdapter<NutritionInfo>(con, R.layout.item_for_kcal, objects) {
        private val inflater: LayoutInflater = LayoutInflater.from(con)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val viewHolder: ViewHolder
            // On first use, inflates the row and caches its child views in a ViewHolder. Recycled
            // rows take the holder from the tag and skip the findViewById lookups.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_for_kcal, parent, false)
                viewHolder = ViewHolder()
                viewHolder.nameView = view.findViewById(R.id.textName)
                viewHolder.proteinView = view.findViewById(R.id.textProt)
                viewHolder.fatView = view.findViewById(R.id.textFat)
                viewHolder.carbView = view.findViewById(R.id.textCarb)
                viewHolder.kcalView = view.findViewById(R.id.textKcal)
                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = convertView.tag as ViewHolder
            }
            // getItem reads from filteredItems, so each row shows the current filter result.
            viewHolder.nameView.text = getItem(position)!!.name
            viewHolder.proteinView.text = getItem(position)!!.protein
            viewHolder.fatView.text = getItem(position)!!.fat
            viewHolder.carbView.text = getItem(position)!!.carbs
            viewHolder.kcalView.text = getItem(position)!!.kcal
            return view
        }

        private inner class ViewHolder {
            lateinit var nameView: TextView
            lateinit var proteinView: TextView
            lateinit var carbView: TextView
            lateinit var fatView: TextView
            lateinit var kcalView: TextView
        }
    }
}
