/*
 * Shows the user's favorite recipes in a list. The list is kept as one string of six-character ids
 * in private preferences and, for a signed-in user, mirrored at Favorites/<uid> in Firebase
 * Realtime Database. On resume the stored string is cut into ids, which are mapped to recipe
 * titles through the shared HomeActivity.recipes list and handed to a fresh adapter. A value
 * listener then replaces the local string with the server's whenever it changes, or uploads the
 * local one if the server node is empty. Deleting a row drops its id from numbersList and writes
 * the joined list back to both stores.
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
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

class FavoritesFragment2 : Fragment() {

    var preferences: SharedPreferences? = null
    private var context: Context? = null
    private var rootView: View? = null
    private var cache: HashMap<*, *>? = null
    private var language = ""
    /**
     * Rows on screen, each a map with the title under TITLE and the recipe's number under NUMBER;
     * replaced by a new list on each reload and shared by reference with the adapter.
     */
    private var items: ArrayList<HashMap<String, Any>>? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var mAuth: FirebaseAuth? = null
    var myRefFavorites: DatabaseReference? = null
    private var favoritesListener: ValueEventListener? = null
    private val chunkSize = 6

    var numbers: String? = "" //array of all the id's (numbers we are going to use
    //to load all necessary recipes) in a favorites list
    //joined together in one line
    private var offset = 500000
    private val favorites_preference= "myfavoritesnew"
    val numbersKey = "numbers"
    /**
     * Every id parsed from numbers, including those the current locale hides, so saveFavorites
     * writes the hidden ones back unchanged.
     */
    var  numbersList = ArrayList<String>()
    private val titleKey = "TITLE"
    private val numberKey = "NUMBER"



    /**
     * Builds a new adapter over the current items list on each call, so it must run after
     * reloadFavorites has replaced items.
     */
    private fun setupRecycler(){

        val recycleView = rootView?.findViewById<RecyclerView>(R.id.recycleView)
        recycleView?.setHasFixedSize(true)
        // use a linear layout manager
        val layoutManager = LinearLayoutManager(context)
        recycleView?.layoutManager = layoutManager

        // specify an adapter
        adapter = FavoritesAdapter(items)
        recycleView?.adapter = adapter
    }

    private fun setupDatabase(){
        val currentUser = mAuth!!.currentUser
        val db = FirebaseDatabase.getInstance().reference
        if (currentUser != null) {
            val activity = activity
            if (isAdded && activity != null) {
                myRefFavorites = db.child("Favorites").child(currentUser.uid)
                // Keeps a local copy of this node synced so its value can be served while offline.
                myRefFavorites!!.keepSynced(true)

                favoritesListener = myRefFavorites!!.addValueEventListener(object : ValueEventListener {

                    override fun onDataChange(dataSnapshot: DataSnapshot) {

                        if (dataSnapshot.value != null) {
                            // The server string wins: it overwrites the preferences copy before
                            // the list is rebuilt from it.
                            numbers = dataSnapshot.value!!.toString()


                            //fill preferences
                            val editor = preferences!!.edit()
                            editor.putString(numbersKey, numbers)
                            editor.apply()
                            loadFromPreferences()
                            reloadFavorites()


                        } else {
                            //write data to the server when user signed in for the first time
                            myRefFavorites!!.setValue(numbers)

                        }
                    }
                    // Errors are ignored, and the list keeps whatever preferences held.
                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_favorites_favorites, container, false)
        // The locale's language picks which id range is shown and how ids are formatted.
        language = Locale.getDefault().language

        mAuth = FirebaseAuth.getInstance()
        preferences = activity!!.getSharedPreferences(favorites_preference, Context.MODE_PRIVATE)

        context = getContext()!!
        return rootView
    }


    override fun onResume() {
        super.onResume()

        // Shows the locally stored favorites at once, before the server answers.
        loadFromPreferences()
        reloadFavorites()

        val currentUser = mAuth!!.currentUser


        loadFromPreferences()


        if (currentUser != null) {
            // The value listener fires with the current value once it is attached, so the list is
            // rebuilt again from server data.
            setupDatabase()
        } else {
            reloadFavorites()
        }


    }

    override fun onPause() {
        // onResume listens again.
        favoritesListener?.let { myRefFavorites?.removeEventListener(it) }
        favoritesListener = null
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }


    /**
     * Left-pads a recipe number with zeros to six characters; each of the five checks adds one, so
     * a one-digit input reaches six. For locales outside the five listed, it then turns the first
     * '0' into '5' unless the string already begins with 5. Example: "34" becomes "000034", then
     * "500034" in English, but stays "000034" in ru.
     */
    fun formatNumber(s: String): String {
        var str = s
        if (str.length < chunkSize) str = "0$str"
        if (str.length < chunkSize) str = "0$str"
        if (str.length < chunkSize) str = "0$str"
        if (str.length < chunkSize) str = "0$str"
        if (str.length < chunkSize) str = "0$str"
        return if (language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be" || str.startsWith(
                "5"
            )
        ) {
            str
        } else {
            str.replaceFirst("0".toRegex(), "5")
        }
    }


    fun loadImage(i: String, imageView: ImageView) {

        val s = formatNumber(i)  // 000001

        // The six-character id from formatNumber names the image file, for example img500034.jpg
        // under the configured base URL and path.
        val url =
            getString(R.string.url_for_recipes) + getString(R.string.path_to_database) + "images/img" + s + ".jpg"
        // Glide shows a placeholder until the image loads, caches both the original and the
        // resized data on disk, and scales to 256x256.
        Glide.with(this)
            .load(url)
            .apply((RequestOptions().placeholder(R.drawable.empty_image)).disallowHardwareConfig().diskCacheStrategy(DiskCacheStrategy.ALL).override(256, 256))
            .into(imageView)
    }

    fun clearCache() {
        if (cache != null) {
            cache!!.clear()
        }
    }


    inner class FavoritesAdapter(private val items: ArrayList<HashMap<String, Any>>?) : RecyclerView.Adapter<FavoritesAdapter.FavoritesViewHolder>() {


        private fun removeItem(position: Int) {
            // Removes from the fragment's list, which is the same object the adapter holds, so the
            // row count drops immediately.
            val removed = this@FavoritesFragment2.items!!.removeAt(position)

            //update numbers: the shown rows skip some stored ids, so the row's own id is removed
            numbersList.remove(formatNumber(removed[numberKey].toString()))


            // Writing to the server also fires the value listener, which rebuilds the whole list.
            saveFavorites() // write new data to the server

            // A full refresh rebinds every row, so each click listener picks up its new position.
            notifyDataSetChanged() // refresh the view
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoritesViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_for_favorites, parent, false)

            return FavoritesViewHolder(view, viewType)

        }
        //CALLBACKS
        override fun onBindViewHolder(holder: FavoritesViewHolder, position: Int) {
            // The position captured here goes stale after a removal until the next rebind.
            loadImage(items!![position][numberKey].toString(), holder.recipeImage)
            holder.titleView.text = items[position][titleKey] as CharSequence?
            holder.deleteIcon.setOnClickListener { removeItem(position) }

            holder.itemView.setOnClickListener {
                // Guards against a position left over from a row removed since binding.
                if (position < this@FavoritesFragment2.items!!.size) {
                    //number points to the recipe
                    (activity as HomeActivity).openRecipe(formatNumber(this@FavoritesFragment2.items!![position][numberKey].toString()))
                }
            }

        }

        override fun getItemCount(): Int {
            // An absent list counts as zero rows.
            return items?.let { if (it.size == 0) 0 else it.size  } ?: 0
        }

        inner class FavoritesViewHolder ( view: View, viewType: Int): RecyclerView.ViewHolder(view) {
            var recipeImage: CircleImageView = view.findViewById(R.id.imageRecipe)
            var titleView: TextView = view.findViewById(R.id.textTitle)
            var deleteIcon: ImageView = view.findViewById(R.id.delete_icon)
        }



    }




    fun reloadFavorites() {

        // Both lists are rebuilt from scratch from numbers on every call.
        numbersList.clear()
        items = ArrayList()
        items!!.clear()
        val buffer = CharArray(6)
        if (numbers != null) {
            // Only whole six-character chunks are read, and a trailing partial chunk is dropped.
            // Example: "000012500034" gives "000012" and "500034".
            for (i in 0 until numbers!!.length / 6) {
                // Copies characters from 6*i up to 6*i+6 into the reused buffer; String(buffer)
                // copies them out, so reusing the buffer does not alter earlier entries.
                numbers!!.toCharArray(buffer, 0, 6 * i, 6 * i + chunkSize)
                numbersList.add(String(buffer))
            }
        }

        // The recipe list is shared on HomeActivity and loaded only once, unless an id falls past
        // its end.
        if (HomeActivity.recipes == null) {
            val recipeLoader = RecipeLoader(context!!)
            HomeActivity.recipes = recipeLoader.loadRecipes()
        }

        for (i in 0 until numbersList.size) {
            var counter = numbersList[i].toInt()

            // Upper-range ids serve the other locales; with "500034" in English, counter becomes
            // 34 and row 34 of recipes is used.
            if (counter >= offset && language != "uk" && language != "ru" && language != "kk" && language != "az" && language != "be") {
                counter -= offset
                val item = HashMap<String, Any>()

                if (HomeActivity.recipes!!.size > counter) {
                    item[titleKey] = HomeActivity.recipes!![counter].title
                    item[numberKey] = HomeActivity.recipes!![counter].number.toString()
                    items!!.add(item)
                } else {
                    //at the end if alll recipes were not loaded
                    //and NUMBER recipe was not in the cache
                    val recipeLoader = RecipeLoader(context!!)
                    HomeActivity.recipes = recipeLoader.loadRecipes()

                    if (HomeActivity.recipes!!.size > counter) {
                        item[titleKey] = HomeActivity.recipes!![counter].title
                        item[numberKey] = HomeActivity.recipes!![counter].number.toString()
                        items!!.add(item)
                    }
                }
            }

            // Lower-range ids serve the five listed locales and index recipes unchanged, so
            // "000012" gives row 12. After the branch above has lowered counter, this test still
            // fails because its locale check excludes that locale.
            if (counter < offset && (language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be")) {

                val item = HashMap<String, Any>()

                if (HomeActivity.recipes!!.size > counter) {
                    item[titleKey] = HomeActivity.recipes!![counter].title
                    item[numberKey] = HomeActivity.recipes!![counter].number.toString()
                    items!!.add(item)
                } else {
                    val recipeLoader = RecipeLoader(context!!)
                    HomeActivity.recipes = recipeLoader.loadRecipes()

                    if (HomeActivity.recipes!!.size > counter) {
                        item[titleKey] = HomeActivity.recipes!![counter].title
                        item[numberKey] = HomeActivity.recipes!![counter].number.toString()
                        items!!.add(item)
                    }
                }

            }


        }

        // Rebinds the RecyclerView to a new adapter over the rebuilt items.
        setupRecycler()
    }

    fun loadFromPreferences() {

        // Keeps the current numbers if nothing was ever stored.
        if (preferences!!.contains(numbersKey)) {
            numbers = preferences!!.getString(numbersKey, ""/* default value */)
        }


    }

    fun saveFavorites() {

        // Joins the ids in order with no separator, matching the fixed-width format that
        // reloadFavorites parses.
        var string = ""

        for (i in 0 until numbersList.size) {
            string += numbersList[i]

        }

        //fill preferences
        val editor = preferences!!.edit()
        editor.putString(numbersKey, string)
        editor.apply()
        val currentUser = mAuth!!.currentUser
        if (currentUser != null) {
            //save data on the server
            if (myRefFavorites != null) {
                myRefFavorites!!.setValue(string)
            }
        }
    }




}
