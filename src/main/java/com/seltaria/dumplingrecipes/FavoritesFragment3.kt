/*
 * Shows the user's saved favorite recipes as a list, reading their ids from private shared
 * preferences each time the fragment resumes. The ids are stored as one string of six-character
 * chunks. loadItems splits that string into numberList, keeps only ids whose range matches the
 * device language, looks each one up in the shared HomeActivity.recipes list and hands title and
 * number maps to FavoritesAdapter. Each row loads its picture through Glide and opens its recipe
 * in HomeActivity on tap. A row's delete icon drops its id from numberList and writes the whole
 * list back. onCreateView must run before onResume, because it sets the preferences, language and
 * context that loading uses.
 */
package com.seltaria.dumplingrecipes

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

class FavoritesFragment3 : Fragment() {

    private var rootView: View? = null
    private var prefs: SharedPreferences? = null
    private var context: Context? = null

    /**
     * Row data, one map per shown recipe holding TITLE and NUMBER strings; the adapter holds this
     * same list, so removals here change its count.
     */
    private var items: ArrayList<HashMap<String, Any>>? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private val prefsName = "mymade"

    private var language = ""
    /**
     * Stored ids at or above this value are shown only when the language is outside the five
     * listed codes, and the value is subtracted to get a recipe index; for example 500042 gives
     * index 42.
     */
    private var offset = 500000
    private val numbersKey = "numbers"
    private var numbers: String? = ""
    /**
     * Ids parsed from numbers, including ones not shown for the current language, so saving keeps
     * them.
     */
    val numberList = ArrayList<String>()
    private val titleKey = "TITLE"
    private val numberKey = "NUMBER"

    override fun onResume() {
        super.onResume()
        // Ids are reread before the list is rebuilt, so any change to the stored string since the
        // last visit shows up.
        loadNumbers()
        loadItems()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_favorites_favorites, container, false)
        language = Locale.getDefault().getLanguage()
        FirebaseAuth.getInstance()
        prefs = activity!!.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        context = getContext()!!

        return rootView
    }

    private fun setupRecycler() {
        val recyclerView = rootView?.findViewById<RecyclerView>(R.id.recycleView)
        recyclerView?.setHasFixedSize(true)
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager
        adapter = FavoritesAdapter(items)
        recyclerView?.adapter = adapter
    }

    private fun loadItems() {
        // Cleared first so that repeated resumes do not append the same ids twice.
        numberList.clear()
        items = ArrayList()
        items!!.clear()
        val numberLength = 6
        val parts = CharArray(numberLength)
        if (numbers != null) {
            // Integer division drops a trailing chunk shorter than six characters; for example, a
            // 13-character string yields two ids.
            val numberCount = numbers!!.length / numberLength
            for (i in 0 until numberCount) {
                numbers!!.toCharArray(parts, 0, i * numberLength, i * numberLength + numberLength)
                numberList.add(String(parts))
            }
        }
        if (HomeActivity.recipes == null){
            HomeActivity.recipes = RecipeLoader(context!!).loadRecipes()
        }
        val count = numberList.size
        var i = 0
        while (i < count) {
            val num = numberList[i]
            // toInt throws if a chunk is not numeric, which stops the whole load.
            val number = num.toInt()
            // For a given language only one of the two branches can match, so ids from the other
            // range are skipped here but stay in numberList.
            if (number >= offset && language != "uk" && language != "ru" && language != "kk" && language != "az" && language != "be") {
                val newNum = number - offset
                val item = HashMap<String, Any>()
                // A recipes list too short for the index is reloaded once; if it is still too
                // short, the favorite is left out of the rows.
                if (HomeActivity.recipes!!.size <= newNum){
                    HomeActivity.recipes = RecipeLoader(context!!).loadRecipes()
                }
                if (HomeActivity.recipes!!.size > newNum) {
                    item[titleKey] = HomeActivity.recipes!![newNum].title
                    item[numberKey] = HomeActivity.recipes!![newNum].number.toString()
                    items!!.add(item)
                }
            } else if (number < offset && (language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be")) {
                val item = HashMap<String, Any>()
                // Same reload-and-retry as the branch above, but here the id itself is the index.
                if (HomeActivity.recipes!!.size > number) {
                    item[titleKey] = HomeActivity.recipes!![number].title
                    item[numberKey] = HomeActivity.recipes!![number].number.toString()
                    items!!.add(item)
                } else{
                    HomeActivity.recipes = RecipeLoader(context!!).loadRecipes()
                    if (HomeActivity.recipes!!.size > number) {
                        item[titleKey] = HomeActivity.recipes!![number].title
                        item[numberKey] = HomeActivity.recipes!![number].number.toString()
                        items!!.add(item)
                    }
                }
            }
            i++
        }
        // A new adapter is built on every load and replaces the previous one.
        setupRecycler()
    }

    fun loadImage(num: String, image: ImageView) {
        val finalNumber = formatNumber(num)
        val url = getString(R.string.url_for_recipes) + getString(R.string.path_to_database) + "images/img" + finalNumber + ".jpg"

        // Images skip the memory cache but keep the original download on disk, and are sized to
        // 256 by 256 pixels.
        Glide.with(this)
            .load(url)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.empty_image)
                    .centerCrop()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .override(256, 256)
            )
            .into(image)
    }

    /**
     * Left-pads to six digits and, for languages outside the listed five, turns the first zero
     * into a 5 unless the string already starts with 5; for example "42" becomes "000042" and then
     * "500042".
     */
    fun formatNumber(num: String): String {
        var newString = num
        val numberLength = 6
        if (newString.length < numberLength) {
            newString = "0$newString"
        }
        if (newString.length < numberLength) {
            newString = "0$newString"
        }
        if (newString.length < numberLength) {
            newString = "0$newString"
        }
        if (newString.length < numberLength) {
            newString = "0$newString"
        }
        if (newString.length < numberLength) {
            newString = "0$newString"
        }
        // A padded id with no zero and no leading 5 comes back unchanged from replaceFirst.
        if (language != "uk" && language != "ru" && language != "kk" && language != "az" && language != "be" && !newString.startsWith(
                "5"
            )
        ) {
            // replace the leading 0 with 5
            newString = Regex("0").replaceFirst(newString, "5")
        }
        return newString
    }

    fun saveNumbers() {
        // Ids are joined with no separator, so loadItems can only split them back if each one is
        // exactly six characters.
        var saveString = ""
        for (i in numberList.indices) {
            saveString += numberList[i]
        }
        val editor = prefs!!.edit()
        editor.putString(numbersKey, saveString)
        // apply writes to disk asynchronously, while the in-memory preferences see the new value
        // at once.
        editor.apply()
    }

    private fun loadNumbers() {
        // Without the key, numbers keeps its earlier value instead of being reset.
        if (prefs!!.contains(numbersKey)) {
            numbers = prefs!!.getString(numbersKey, "")
        }
    }

    inner class FavoritesAdapter(private val items: ArrayList<HashMap<String, Any>>?) :
        RecyclerView.Adapter<FavoritesAdapter.FavoritesViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoritesViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val photoView: View = inflater.inflate(R.layout.item_for_favorites, parent, false)
            return FavoritesViewHolder(photoView, viewType)
        }

        override fun onBindViewHolder(holder: FavoritesViewHolder, position: Int) {
            // The positions captured by the listeners below stay current because removeItem calls
            // notifyDataSetChanged, which rebinds the visible rows.
            loadImage(items!![position]["NUMBER"].toString(),holder.image)
            holder.title.text = items[position]["TITLE"] as CharSequence?

            holder.deleteIcon.setOnClickListener {
             // remove item from list
             removeItem(position)
            }
            // The size check guards against a stale position, and the cast needs the host activity
            // to be a HomeActivity.
            holder.itemView.setOnClickListener { // get number from items
                if (position < this@FavoritesFragment3.items!!.size) {
                    val num = this@FavoritesFragment3.items!![position]["NUMBER"].toString()
                    (activity as HomeActivity).openRecipe(formatNumber(num))
                }
            }
        }

        private fun removeItem(position: Int) {
            // Removes the row from the list the adapter shares; the id is then matched by value,
            // and ArrayList.remove drops only its first occurrence.
            val removed = this@FavoritesFragment3.items!!.removeAt(position)
            // The shown rows skip some stored ids, so the row's own id is removed.
            numberList.remove(formatNumber(removed["NUMBER"].toString()))
            // The whole remaining list is saved, including ids hidden for this language.
            saveNumbers()
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            // Zero rows when no list has been set.
            return items?.size ?: 0
        }

        inner class FavoritesViewHolder(view: View, viewType: Int) :
            RecyclerView.ViewHolder(view) {
            val image: CircleImageView = view.findViewById(R.id.imageRecipe)
            val title: TextView = view.findViewById(R.id.textTitle)
            val deleteIcon: ImageView = view.findViewById(R.id.delete_icon)
        }
    }
}
