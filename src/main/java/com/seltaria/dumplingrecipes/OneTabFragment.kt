/*
 * Builds a home screen that shows one randomly chosen recipe on top and, below it, four category
 * rows of five randomly chosen recipes each, with star ratings read from the Firebase Realtime
 * Database. onCreateView runs the setup once per fragment instance: it loads the shared recipe
 * list, groups recipe indices by category, and draws five distinct indices per category into
 * recipeIndices. It then builds the vertical HomeAdapter and attaches a rating listener for the
 * top recipe. HomeAdapter binds the top section and each category row, giving every row its own
 * RecipeAdapter of cards whose ratings come from per-card listeners. formatRecipeId turns recipe
 * indices into database keys and image names, and it depends on languageCode being set first.
 */
package com.seltaria.dumplingrecipes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.hedgehog.ratingbar.RatingBar
import com.joooonho.SelectableRoundedImageView
import java.util.Locale
import java.util.Random

class OneTabFragment : Fragment() {

    /**
     * Review count and mean star rating of the top recipe; the listener in onCreateView writes
     * them and binding position 0 reads them.
     */
    var totalReviews = 0
    var averageStars = 0f

    var fragmentContext: Context? = null
    /**
     * Inflated once and kept, so later onCreateView calls return this same view without repeating
     * the setup or attaching new listeners.
     */
    private var rootView: View? = null

    private var adapter: HomeAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Key under which each category map stores its title; HomeAdapter reads the same literal
     * "TITLE".
     */
    private val titleKey = "TITLE"

    private val categoryItems = ArrayList<HashMap<String, Any>>()
    /**
     * Index into HomeActivity.recipes of the top recipe, also formatted into its database key and
     * image name.
     */
    private var numDay = 0

    /**
     * Sized 4 by 5 in onCreateView: the row is the category (0 to 3), the column is the card
     * position, and the value is an index into HomeActivity.recipes.
     */
    var recipeIndices = Array(0) { IntArray(0) }

    /**
     * Recipe indices per category, appended by groupRecipesByType and emptied pick by pick in
     * shuffleRecipeIndices.
     */
    private val firstTypeIds = ArrayList<Int>()
    private val secondTypeIds = ArrayList<Int>()
    private val thirdTypeIds = ArrayList<Int>()
    private val fourthTypeIds = ArrayList<Int>()
    /**
     * Same shape as recipeIndices, holding the review count per card as written by the listeners
     * in HomeAdapter; cards without reviews keep 0.
     */
    var reviewCounts = Array(0) { IntArray(0) }
    private var languageCode = ""

    /**
     * Mean star value per card at the same [category][card] position; cards without reviews keep
     * 0.
     */
    var ratings = Array(0) { FloatArray(0) }
    var databaseReference: DatabaseReference? = null

    /**
     * Builds one title map per category string and attaches a HomeAdapter, which puts the top
     * section in front, so the list shows five rows; rootView must already be inflated.
     */
    private fun setupCategories() {
        // Filling category list with data for RecyclerView
        categoryItems.clear()
        categoryItems.add(HashMap<String, Any>().apply {
            put(titleKey, getText(R.string.textCategory1))
        })
        categoryItems.add(HashMap<String, Any>().apply {
            put(titleKey, getText(R.string.textCategory2))
        })
        categoryItems.add(HashMap<String, Any>().apply {
            put(titleKey, getText(R.string.textCategory3))
        })
        categoryItems.add(HashMap<String, Any>().apply {
            put(titleKey, getText(R.string.textCategory4))
        })

        recyclerView = rootView!!.findViewById(R.id.recycleView)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = LinearLayoutManager(fragmentContext)

        adapter = HomeAdapter(categoryItems)
        recyclerView?.adapter = adapter
        recyclerView?.scrollToPosition(0)
    }

    private fun shuffleRecipeIndices() {
        // Picking random recipe indices for each of the four categories
        for (i in recipeIndices[0].indices) {
            // Drawing from the remaining list and removing the pick keeps the five indices of a
            // category distinct; each category list needs at least five entries, because nextInt
            // requires a positive bound.
            val random = Random().nextInt(firstTypeIds.size)
            recipeIndices[0][i] = firstTypeIds[random]
            firstTypeIds.removeAt(random)
        }
        for (i in recipeIndices[1].indices) {
            val random = Random().nextInt(secondTypeIds.size)
            recipeIndices[1][i] = secondTypeIds[random]
            secondTypeIds.removeAt(random)
        }
        for (i in recipeIndices[2].indices) {
            val random = Random().nextInt(thirdTypeIds.size)
            recipeIndices[2][i] = thirdTypeIds[random]
            thirdTypeIds.removeAt(random)
        }
        for (i in recipeIndices[3].indices) {
            val random = Random().nextInt(fourthTypeIds.size)
            recipeIndices[3][i] = fourthTypeIds[random]
            fourthTypeIds.removeAt(random)
        }
    }

    /**
     * Sorts every recipe index into one of the four lists by its category value 0 to 3, leaving
     * out any other value. The lists are appended to, not cleared, so this relies on running once
     * per fragment under the rootView guard.
     */
    private fun groupRecipesByType() {
        // Grouping recipes by their category
        if (HomeActivity.recipes == null) HomeActivity.recipes = RecipeLoader(fragmentContext!!).loadRecipes()

        for (i in HomeActivity.recipes!!.indices) when (HomeActivity.recipes!![i].category) {
            0 -> firstTypeIds.add(i)
            1 -> secondTypeIds.add(i)
            2 -> thirdTypeIds.add(i)
            3 -> fourthTypeIds.add(i)
        }
    }

    /**
     * Only delegates to the base class; rootView, the arrays and the database listeners are all
     * kept.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The steps inside depend on their order: recipes must exist before grouping, grouping
        // must precede shuffling, and the arrays must be sized before shuffling fills them.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false)
            // Kept for the adapters and image loads, which run after this method returns.
            fragmentContext = context!!

            // Get current language code
            languageCode = Locale.getDefault().language

            // Load all recipes
            if (HomeActivity.recipes == null)
                HomeActivity.recipes = RecipeLoader(fragmentContext!!).loadRecipes()

            // Group recipes by category (1st, 2nd, 3rd, 4th type)
            groupRecipesByType()

            // Pick a random recipe index for the top section
            numDay = Random().nextInt(HomeActivity.recipes!!.size)

            // Create two-dimensional arrays for each type and 5 cards in each,
            // store ratings and review counts
            recipeIndices = Array(4) { IntArray(5) }
            // Four categories by five cards; shuffleRecipeIndices fills recipeIndices, and the
            // card listeners fill this array and ratings.
            reviewCounts = Array(4) { IntArray(5) }
            ratings = Array(4) { FloatArray(5) }

            // Pick random recipe IDs from each type list
            shuffleRecipeIndices()

            // Set up and display recipe categories in the RecyclerView
            setupCategories()

            // Fetch and display rating data for the random recipe
            // Get a reference to the Firebase Realtime Database instance
            databaseReference = FirebaseDatabase.getInstance().reference

            // Load data for the selected random recipe
            val query = databaseReference!!.child(getText(R.string.name_database_posts).toString())
                .child("user-posts").child(formatRecipeId(numDay.toString()))
            // keepSynced keeps this location's local copy current, and addValueEventListener stays
            // attached, so onDataChange runs once with the current data and again after every
            // change.
            query.keepSynced(true)
            query.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Each child under the recipe's key is one user's entry, and the average
                    // divides by all children, including those without starCount: entries of 5, 4
                    // and one without starCount give 9 / 3 = 3.0 from 3 reviews.
                    val count = dataSnapshot.childrenCount.toInt()
                    if (count > 0) {
                        var sumUserRating = 0f
                        val valuesArray =
                            (dataSnapshot.value as Map<*, *>).values.toTypedArray()
                        // Values are visited in the map's iteration order; count equals the number
                        // of children, so each entry is read once.
                        for (l in 0 until count) {
                            val userValues = valuesArray[l] as HashMap<*, *>
                            if (userValues["starCount"] != null) {
                                val starCount =
                                    userValues["starCount"] as Long
                                sumUserRating += starCount.toFloat()
                            }
                        }
                        // Calculate the average rating
                        totalReviews = count
                        averageStars = sumUserRating / count
                        // Rebinds only the top row, which reads totalReviews and averageStars;
                        // with no entries the fields stay 0 and nothing is redrawn.
                        adapter!!.notifyItemChanged(0)
                    }
                }

                // Errors are ignored, so the top section keeps showing zero reviews.
                override fun onCancelled(databaseError: DatabaseError) {}
            })
        }

        // Log analytics
        val firebaseAnalytics = FirebaseAnalytics.getInstance(fragmentContext!!)
        val bundle = Bundle()
        bundle.putString("full_text", "home screen")
        firebaseAnalytics.logEvent("home_screen", bundle)

        // Return the created layout
        return rootView
    }

    /**
     * Joins two string resources with images/img, the id and .jpg, so id 500042 ends in
     * images/img500042.jpg, and loads the image at 256 by 256; Glide.with(this) ties the request
     * to this fragment's lifecycle.
     */
    fun loadImage(num: String, image: ImageView, context: Context) {
        val id = formatRecipeId(num)
        val url = StringBuilder(context.getText(R.string.url_for_recipes).toString())
            .append(context.getText(R.string.path_to_database))
            .append("images/img").append(id).append(".jpg").toString()
        Glide.with(this).load(url)
            .apply(
                RequestOptions().placeholder(R.drawable.empty_image).disallowHardwareConfig()
                    .diskCacheStrategy(DiskCacheStrategy.ALL).override(256, 256)
            )
            .into(image)
    }

    /**
     * Pads with up to five leading zeros, so "42" becomes "000042", "7" becomes "000007", and
     * "123456" or anything longer stays unchanged.
     */
    fun formatRecipeId(value: String): String {
        var result = value
        // Fill in leading zeros until the ID is 6 digits long
        if (result.length < 6) result = "0$result"
        if (result.length < 6) result = "0$result"
        if (result.length < 6) result = "0$result"
        if (result.length < 6) result = "0$result"
        if (result.length < 6) result = "0$result"
        // If language is not Ukrainian / Russian / Kazakh / Azerbaijani / Belarusian,
        // replace the first '0' with '5' to form correct recipe ID
        if (languageCode != "uk" && languageCode != "ru" && languageCode != "kk" && languageCode != "az" &&
            languageCode != "be" && !result.startsWith("5")
        ) {
            // The first '0' becomes '5' unless the ID already starts with '5', so "000042" becomes
            // "500042" and "000005" becomes "500005". A second call leaves the result unchanged, which
            // is why an already formatted ID can be formatted again, as the top section's image load does.
            result = result.replaceFirst("0".toRegex(), "5")
        }
        return result
    }

    /**
     * Same URL as loadImage, loaded at 18 by 18; the top section uses it for bigImage.
     */
    fun loadSmallImage(num: String, image: ImageView, context: Context) {
        val id = formatRecipeId(num)
        val url = StringBuilder(context.getText(R.string.url_for_recipes).toString())
            .append(context.getText(R.string.path_to_database))
            .append("images/img").append(id).append(".jpg").toString()
        Glide.with(this).load(url)
            .apply(
                RequestOptions().placeholder(R.drawable.empty_image).disallowHardwareConfig()
                    .diskCacheStrategy(DiskCacheStrategy.ALL).override(18, 18)
            )
            .into(image)
    }

    /**
     * Same URL as loadImage, loaded at 512 by 512; the top section uses it for randomImage.
     */
    fun loadLargeImage(num: String, image: ImageView, context: Context) {
        val id = formatRecipeId(num)
        val url = StringBuilder(context.getText(R.string.url_for_recipes).toString())
            .append(context.getText(R.string.path_to_database))
            .append("images/img").append(id).append(".jpg").toString()
        Glide.with(this).load(url)
            .apply(
                RequestOptions().placeholder(R.drawable.empty_image).disallowHardwareConfig()
                    .diskCacheStrategy(DiskCacheStrategy.ALL).override(512, 512)
            )
            .into(image)
    }

    // Adapter for the home list: top section and one row per category
    inner class HomeAdapter(private val items: ArrayList<HashMap<String, Any>>?) :
        RecyclerView.Adapter<HomeAdapter.HomeViewHolder>() {

        /**
         * Given to every category row's horizontal list so that card views can be reused across
         * rows; HomeViewHolder replaces it each time a category holder is created.
         */
        private var recycledPool: RecyclerView.RecycledViewPool? = null
        /**
         * Position 0 gets this type, and every other position gets the base class default of 0.
         */
        val topViewType = 1

        fun setRecycledPool(pool: RecyclerView.RecycledViewPool?) {
            recycledPool = pool
        }

        /**
         * Position 0 is the top section, and position i above 0 is category i - 1; position 3, for
         * example, shows categoryItems[2] with the cards of recipeIndices[2].
         */
        override fun onBindViewHolder(holder: HomeViewHolder, i: Int) {
            if (i > 0) { // Bind each horizontal RecyclerView inside category items
                val index = i - 1
                holder.moreButton!!.text = getText(R.string.textMore)
                // Captures the category index 0 to 3 for this bind, so the list that opens matches
                // the row's category.
                holder.moreButton!!.setOnClickListener { v: View? ->
                    (activity as HomeActivity).openRecipesList(
                        index
                    )
                }
                holder.categoryName!!.text = items!![index]["TITLE"] as CharSequence?

                // Create a list wrapper for integer values to be passed to the horizontal adapter
                val listForAdapterInt = ArrayList<Int>()
                // Holds five copies of the category index: RecipeAdapter takes the row from this
                // list and the column from its own position.
                for (a in 0..4) listForAdapterInt.add(index)

                holder.recyclerView!!.setHasFixedSize(true)
                holder.recyclerView!!.setRecycledViewPool(recycledPool)
                val layoutManager = LinearLayoutManager(fragmentContext, LinearLayoutManager.HORIZONTAL, false)
                // Lets the layout manager prepare the first three cards before the row scrolls
                // into view.
                layoutManager.initialPrefetchItemCount = 3
                holder.recyclerView!!.layoutManager = layoutManager

                // Set up the horizontal RecyclerView with recipe items
                val horizontalAdapter = RecipeAdapter(listForAdapterInt)
                holder.recyclerView!!.adapter = horizontalAdapter

                // Fetch data for each recipe card in the horizontal list
                for (k in 0..4) {
                    // Each of the five cards gets its own listener on user-posts under its
                    // formatted id, and because these listeners stay attached, later rating
                    // changes update the arrays and redraw the card.
                    val query = databaseReference!!.child(
                        getText(R.string.name_database_posts).toString()
                    ).child("user-posts").child(formatRecipeId(recipeIndices[index][k].toString()))
                    query.keepSynced(true)
                    query.addValueEventListener(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            val count = dataSnapshot.childrenCount.toInt()
                            if (count > 0) {
                                var sum = 0f
                                val data = dataSnapshot.value as Map<*, *>
                                val valuesArray = data.values.toTypedArray()
                                for (l in 0 until count) {
                                    val userValues = valuesArray[l] as HashMap<*, *>
                                    if (userValues["starCount"] != null) {
                                        val starCount =
                                            userValues["starCount"] as Long
                                        sum += starCount.toFloat()
                                    }
                                }
                                // Stored at [category][card], so RecipeAdapter finds it at the
                                // same place; the average counts entries without starCount, as in
                                // the top section.
                                reviewCounts[index][k] = count
                                ratings[index][k] = sum / count
                            }
                            // Redraws card k even when there are no entries, which shows the zero
                            // defaults.
                            horizontalAdapter.notifyItemChanged(k)
                        }

                        override fun onCancelled(databaseError: DatabaseError) {}
                    })
                }
            } else if (i == 0) { // Bind top section (random recipe with ingredients etc.)
                // numDay picks both the recipe shown here and the key its rating and images come
                // from.
                holder.randomTitle!!.text = HomeActivity.recipes!![numDay].title
                val formattedId = formatRecipeId(numDay.toString())
                loadLargeImage(formattedId, holder.randomImage!!, fragmentContext!!)

                loadSmallImage(formatRecipeId(numDay.toString()), holder.bigImage!!, fragmentContext!!)

                holder.mainLayout!!.setOnClickListener { v: View? ->
                    (activity as HomeActivity).openRecipe(
                        formatRecipeId(numDay.toString())
                    )
                }
                // Shows the values the top listener last stored, which stay 0 until it fires.
                holder.kolText!!.text = totalReviews.toString()

                holder.randomRating!!.setStar(averageStars)

                holder.searchButton!!.setOnClickListener { v: View? ->
                    (activity as HomeActivity).openFind()
                }

                // Newlines are replaced with spaces, so the ingredient list reads as one run of
                // text.
                val ingredients =
                    HomeActivity.recipes!![numDay].ingredients.replace("\n", " ")
                holder.ingredientsText!!.text = ingredients
            }
        }

        /**
         * Chooses the layout by view type: type 1 gets the top section, and any other type gets a
         * category row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
            val view: View
            if (viewType != topViewType) {
                // Inflate layout for each category section
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_with_recycleview, parent, false)
            } else {
                // Inflate top section layout (random recipe)
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.top_home_layout, parent, false)
            }
            return HomeViewHolder(view, viewType)
        }

        override fun getItemCount(): Int {
            if (items == null) return 0
            // One row per category plus the top section; an empty list shows only the top section,
            // and a null list shows nothing.
            return if (items.size != 0) items.size + 1 else 1
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) topViewType else super.getItemViewType(position)
        }

        // ViewHolder holding all views for a category or top section
        inner class HomeViewHolder(itemView: View, viewType: Int) :
            RecyclerView.ViewHolder(itemView) {
            // Views for category section
            var categoryName: TextView? = null
            var moreButton: Button? = null
            var recyclerView: RecyclerView? = null

            // Views for top (random recipe) section
            var randomTitle: TextView? = null
            var randomImage: ImageView? = null
            var bigImage: ImageView? = null
            var randomRating: RatingBar? = null
            var kolText: TextView? = null
            var mainLayout: ConstraintLayout? = null
            var searchButton: Button? = null
            var ingredientsText: TextView? = null

            init {
                // Only the views of the matching layout are looked up and the rest stay null, so
                // binding must follow the same split between position 0 and the other positions.
                if (viewType != topViewType) {
                    // Initialize category section views
                    categoryName = itemView.findViewById(R.id.nameCategory)
                    moreButton = itemView.findViewById(R.id.buttonMore)
                    recyclerView = itemView.findViewById(R.id.recycleView)
                    // Each new category holder installs a fresh pool on the adapter, so rows bound
                    // afterwards share the most recent pool.
                    setRecycledPool(RecyclerView.RecycledViewPool())
                } else {
                    // Initialize top section views
                    randomTitle = itemView.findViewById(R.id.titleRandom)
                    randomImage = itemView.findViewById(R.id.imageRandom)
                    bigImage = itemView.findViewById(R.id.imageBig)
                    randomRating = itemView.findViewById(R.id.barRandom)
                    kolText = itemView.findViewById(R.id.kolRandom)
                    mainLayout = itemView.findViewById(R.id.mainLayout)
                    searchButton = itemView.findViewById(R.id.buttonSearch)
                    ingredientsText = itemView.findViewById(R.id.textIngredients)
                }
            }
        }
    }

    // Adapter for horizontal item cards (each recipe card)
    inner class RecipeAdapter(private val recipeIds: ArrayList<Int>?) :
        RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        /**
         * recipeIds[position] is the category row and position is the card column; card 3 in
         * category 2 reads recipeIndices[2][3], ratings[2][3] and reviewCounts[2][3].
         */
        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            // Load image and bind data to each recipe card
            val imageId =
                formatRecipeId(recipeIndices[recipeIds!![position]][position].toString())
            loadImage(imageId, holder.imageView, fragmentContext!!)
            holder.titleText.text =
                HomeActivity.recipes!![recipeIndices[recipeIds[position]][position]].title
            holder.ratingBar.setStar(ratings[recipeIds[position]][position])
            holder.kolText.text = reviewCounts[recipeIds[position]][position].toString()

            // Set click listener to open the selected recipe
            holder.itemView.setOnClickListener { v: View? ->
                (activity as HomeActivity).openRecipe(
                    formatRecipeId(
                        recipeIndices[recipeIds[position]][position].toString()
                    )
                )
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_for_category, parent, false)
            return RecipeViewHolder(view, viewType)
        }

        override fun getItemCount(): Int {
            if (recipeIds == null) return 0
            // Returns the list size, which is five for the lists HomeAdapter builds.
            return if (recipeIds.size != 0) recipeIds.size else 0
        }

        // ViewHolder for a horizontal recipe card
        inner class RecipeViewHolder(itemView: View, viewType: Int) :
            RecyclerView.ViewHolder(itemView) {
            var imageView: SelectableRoundedImageView
            var ratingBar: RatingBar
            var kolText: TextView
            var titleText: TextView

            init {
                // Views are looked up once per holder, and each bind reuses them.
                imageView = itemView.findViewById(R.id.imageRecipe)
                ratingBar = itemView.findViewById(R.id.ratingBar)
                kolText = itemView.findViewById(R.id.textKol)
                titleText = itemView.findViewById(R.id.textRecipe)
            }
        }
    }
}
