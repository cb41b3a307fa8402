/*
 * Shows the shopping list as an expandable list with one group per recipe and its ingredients as
 * children, and lets the user tick ingredients and delete the ticked ones. loadShoppingList reads
 * the stored JSON through ShoppingListStore into three index-aligned lists: groupList,
 * ingredientsList and checkList. The inner adapter renders those lists, and each tap updates
 * checkList and checkedCount, which in turn show or hide the activity's delete button and toolbar
 * back arrow. deleteCheckedItems rebuilds shoppingJson, writes it to a local file and, for a
 * signed-in user, to Firebase under Ingredients/<uid>. The cloud listener writes remote data back
 * to the file and reloads, while pendingSync makes it skip the echo of this fragment's own write.
 */
package com.seltaria.dumplingrecipes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ShoppingFragment : Fragment() {

    /**
     * Set in onCreateView; every later `appContext!!` assumes onCreateView has already run.
     */
    var appContext : Context? = null

    private var auth: FirebaseAuth? = null
    private var currentUser: FirebaseUser? = null
    var userIngredientsRef: DatabaseReference? = null
    private var ingredientsListener: ValueEventListener? = null
    private var rootRef: DatabaseReference? = null
    /**
     * Inflated once and then reused, so a recreated view keeps the same hierarchy and its list
     * view.
     */
    private lateinit var rootView: View

    /**
     * Number of ticked ingredients; a nonzero count means selection mode, with the delete button
     * shown and a back arrow in the toolbar.
     */
    var checkedCount = 0
    private var toolbar: Toolbar? = null
    private var deleteButton: Button? = null
    var shoppingList: NonScrollExpandableListView? = null

    /**
     * Shape, as parsed and rebuilt here: {"Ingredients":[{"<recipe
     * name>":[{"0":"flour"},{"1":"water"}]}, ...]}, where each ingredient's key is its index
     * within its recipe.
     */
    var shoppingJson = JSONObject()
    /**
     * Set true just before this fragment writes to the cloud, so that the listener ignores the
     * next onDataChange and clears the flag.
     */
    var pendingSync = false
    private var recipesArray: JSONArray = JSONArray()
    /**
     * groupList[i], ingredientsList[i][j] and checkList[i][j] describe the same recipe and
     * ingredient; every removal must touch all three lists at the same indices.
     */
    var groupList = ArrayList<Map<String, String>>()
    var ingredientsList = ArrayList<ArrayList<Map<String, String>>>()
    var checkList = ArrayList<ArrayList<Map<String, Boolean>>>()
    var adapter: ShoppingListAdapter? = null
    /**
     * Device language code, read in onCreateView and used only by formatRecipeId.
     */
    private var language = ""

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        // onResume listens again.
        ingredientsListener?.let { userIngredientsRef?.removeEventListener(it) }
        // Nulled so that a later onPause without a new listener has nothing to remove.
        ingredientsListener = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Reloading from storage resets every tick, so selection does not survive a pause.
        loadShoppingList()
        // The adapter keeps the groupList instance it was given, and loadShoppingList swaps in a
        // new list, so the adapter must be rebuilt after each load.
        adapter = ShoppingListAdapter(appContext!!, groupList)
        shoppingList?.setAdapter(adapter)

        // Cloud sync runs only for a signed-in user.
        currentUser = auth?.currentUser
        currentUser?.let {
            listenToCloudChanges()
        }

        // Every recipe group starts expanded so its ingredients are visible.
        for (i in 0 until groupList.size) {
            shoppingList?.expandGroup(i)
        }

        if(checkedCount > 0) {
            deleteButton!!.visibility = View.VISIBLE
            toolbar!!.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
            toolbar!!.setNavigationOnClickListener { uncheckAll() }
        } else {
            deleteButton!!.visibility = View.INVISIBLE
            (activity as HomeActivity).setupDrawer()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflation happens only on the first call; later calls return the same view.
        if (!::rootView.isInitialized) {
            rootView = inflater.inflate(R.layout.fragment_shopping, container, false)
        }

        language = Locale.getDefault().language
        checkedCount = 0
        appContext = context!!
        auth = FirebaseAuth.getInstance()
        shoppingList = rootView.findViewById(R.id.shoppingList)
        // The delete button and toolbar are looked up in the activity's layout, not in this
        // fragment's view.
        deleteButton = activity!!.findViewById<Button>(R.id.buttonDel)
        toolbar = activity!!.findViewById(R.id.toolbar)
        deleteButton!!.setOnClickListener { deleteCheckedItems() }

        return rootView
    }

    /**
     * Groups come from the constructor's list; children and their tick state come from the
     * fragment's ingredientsList and checkList at the same positions.
     */
    inner class ShoppingListAdapter(private val context: Context, private val groupList: ArrayList<Map<String, String>>) : BaseExpandableListAdapter() {
        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return ingredientsList[groupPosition][childPosition]
        }

        /**
         * Positions double as ids, which matches hasStableIds returning false.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        /**
         * Recycled views keep the previous item's icon, so the cart icon is reset from checkList
         * on every bind. The click listener is also replaced each time, so it always reads the
         * current positions.
         */
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            val view: View = convertView ?: View.inflate(context, R.layout.item_recipe_ing, null)
            val nameIngredient = view.findViewById<TextView>(R.id.textIngredient)
            val imageCart = view.findViewById<ImageView>(R.id.imageCart)
            imageCart.setImageResource(if (checkList[groupPosition][childPosition].getValue("check")) R.drawable.icon_shopping_checked else R.drawable.icon_shopping_uncheck)

            view.findViewById<RelativeLayout>(R.id.layout).setOnClickListener {
                // The stored maps have the read-only Map type, so a tap replaces the entry with a
                // new map instead of changing it in place.
                val mapCheck: MutableMap<String, Boolean> = HashMap()
                if (checkList[groupPosition][childPosition].getValue("check")) {
                    imageCart.setImageResource(R.drawable.icon_shopping_uncheck)
                    mapCheck["check"] = false
                    checkList[groupPosition][childPosition] = mapCheck
                    checkedCount--
                    if(checkedCount == 0) {
                        deleteButton!!.visibility = View.INVISIBLE
                        (activity as HomeActivity).setupDrawer()
                    }
                } else {
                    imageCart.setImageResource(R.drawable.icon_shopping_checked)
                    mapCheck["check"] = true
                    checkList[groupPosition][childPosition] = mapCheck
                    checkedCount++
                    if(deleteButton!!.visibility != View.VISIBLE) {
                        deleteButton!!.visibility = View.VISIBLE
                    }
                    // Each tick re-arms the back arrow, which clears all ticks through uncheckAll.
                    toolbar!!.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
                    toolbar!!.setNavigationOnClickListener { uncheckAll() }
                }
            }
            nameIngredient.text = "${ingredientsList[groupPosition][childPosition]["ingredient"]}"
            return view
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return ingredientsList[groupPosition].size
        }

        override fun getGroup(groupPosition: Int): Any {
            return groupList[groupPosition]
        }

        override fun getGroupCount(): Int {
            return groupList.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            val view: View = convertView ?: View.inflate(context, R.layout.item_top_shoppinglist, null)
            // Default listener, replaced below when the recipe is found
            view.setOnClickListener { }
            val nameRecipe = view.findViewById<TextView>(R.id.nameOfRecipe)
            val imageRecipe = view.findViewById<CircleImageView>(R.id.imageRecipe)
            val topView = view.findViewById<View>(R.id.topView)
            // The top view is hidden for the first group only.
            topView.visibility = if (groupPosition == 0) View.GONE else View.VISIBLE
            nameRecipe.text = "${groupList[groupPosition]["recipeName"]}"
            // The recipe catalogue is loaded once through RecipeLoader and cached in
            // HomeActivity.recipes for later binds.
            if(HomeActivity.recipes == null)
            {
                val loader = RecipeLoader(context)
                HomeActivity.recipes = loader.loadRecipes()
            }
            // Searches for the first recipe whose title equals the group name. When none matches,
            // no image is loaded and the empty click listener set above stays.
            for (index in 0 until HomeActivity.recipes.size) {
                if (HomeActivity.recipes[index].title == "${groupList[groupPosition]["recipeName"]}") {
                    val numRecipe = "${HomeActivity.recipes[index].number}"
                    loadRecipeImage(numRecipe, imageRecipe)
                    view.setOnClickListener { (activity as HomeActivity).openRecipe("${HomeActivity.recipes[index].number}") }
                    break
                }
            }
            return view
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return false
        }

    }

    /**
     * Clears every tick and leaves selection mode. Each ticked slot gets the same map instance,
     * which works because ticks are replaced, not mutated; a slot without a "check" key throws
     * through error("").
     */
    private fun uncheckAll() {
        val mapCheck: MutableMap<String, Boolean> = HashMap()
        mapCheck["check"] = false
        var i = checkList.size
        while (--i >= 0) {
            var j = checkList[i].size
            while (--j >= 0) {
                if (checkList[i][j]["check"] ?: error("")) checkList[i][j] = mapCheck
            }
        }
        adapter?.notifyDataSetChanged()
        deleteButton!!.visibility = View.INVISIBLE
        (activity as HomeActivity).setupDrawer()
        checkedCount = 0
    }

    /**
     * Walks groups and items from the end, so removeAt never shifts an index that is still to be
     * visited. Example: with checkList [[false,true],[true]], group 1 loses its only item and is
     * dropped from all three lists, and group 0 loses index 1, leaving [[false]].
     */
    private fun deleteCheckedItems() {
        var refreshList = false
        var ingredientsJSON = JSONArray()

        if (checkList.size > 0) {
            var i = checkList.size - 1
            while (i >= 0) {
                var j = checkList[i].size - 1
                while (j >= 0) {
                    if (checkList[i][j]["check"] ?: error("")) {
                        checkList[i].removeAt(j)
                        ingredientsList[i].removeAt(j)
                        // A group can only become empty when its item at index 0 is removed, so
                        // the inner loop ends right after the group is dropped.
                        if (checkList[i].size == 0) {
                            groupList.removeAt(i)
                            ingredientsList.removeAt(i)
                            checkList.removeAt(i)
                        }
                        refreshList = true
                    }
                    j--
                }
                i--
            }
            // The JSON is rebuilt only when something was removed; otherwise the existing
            // shoppingJson is written unchanged.
            if (refreshList) {
                ingredientsJSON = JSONArray()
                recipesArray = JSONArray()
                for (i in ingredientsList.indices) {
                    for (j in ingredientsList[i].indices) {
                        try {
                            val ingredienJSON = JSONObject()
                            // Keys are renumbered from 0 for each recipe, which keeps them
                            // matching the getString("$j") lookup in loadShoppingList.
                            ingredienJSON.put("$j", ingredientsList[i][j]["ingredient"])
                            ingredientsJSON.put(ingredienJSON)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    val ingredientsNamesJSON = JSONObject()
                    try {
                        ingredientsNamesJSON.put(groupList[i].getValue("recipeName"), ingredientsJSON)
                        // A fresh array starts for the next recipe's ingredients.
                        ingredientsJSON = JSONArray()
                        recipesArray.put(ingredientsNamesJSON)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                try {
                    shoppingJson = JSONObject()
                    shoppingJson.put("Ingredients", recipesArray)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            adapter?.notifyDataSetChanged()
            var fOut: FileOutputStream? = null
            try {
                // The file is deleted and then recreated, so it holds exactly the new JSON text.
                val file = File("data/data/${appContext!!.packageName}/shoplist.json")
                file.delete()
                fOut = FileOutputStream(file)
                val outWriter = OutputStreamWriter(fOut)
                outWriter.write(shoppingJson.toString())

                // The cloud copy is the whole list as one string. pendingSync is raised first so
                // the listener does not reload from this same write.
                userIngredientsRef?.let { ref ->
                    if (currentUser != null) {
                        pendingSync = true
                        ref.setValue(shoppingJson.toString())
                    }
                }

                outWriter.close()
                // The confirmation appears only when at least one ingredient was removed.
                if (refreshList) showSnackbar(getText(R.string.ingredientsWasDel) as String)
            } catch (e: Throwable) {
                fOut?.close()
                showSnackbar("Exception: $e")
            }
        }
        // Selection mode ends whether or not anything was deleted.
        checkedCount = 0
        deleteButton!!.visibility = View.INVISIBLE
        (activity as HomeActivity).setupDrawer()
    }

    /**
     * Attaches a listener to Ingredients/<uid> and keeps that path synced locally. A remote value
     * holding the expected JSON replaces the local file and rebuilds the list; any other value,
     * including none, is overwritten with the local shoppingJson. The returned listener is stored
     * so onPause can detach it.
     */
    private fun listenToCloudChanges() {
        currentUser = auth?.currentUser
        rootRef = FirebaseDatabase.getInstance().reference
        currentUser?.let { user ->
            userIngredientsRef = rootRef!!.child("Ingredients")
                .child(user.uid)
            userIngredientsRef?.let { ref ->
                ref.keepSynced(true)
                ingredientsListener = ref.addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (!pendingSync) {
                            val json = dataSnapshot.value?.toString()
                            // The value is written as a plain string by
                            // setValue(shoppingJson.toString()), so its toString gives back the
                            // JSON text, which is checked for the expected top-level key.
                            if(json != null && json.contains("{\"Ingredients\"")) {
                                var fOut: FileOutputStream? = null
                                try {
                                    val file = File("data/data/" + appContext!!.packageName + "/" + "shoplist.json")
                                    file.delete()
                                    fOut = FileOutputStream(file)
                                    val outWriter = OutputStreamWriter(fOut)
                                    outWriter.write(json)
                                    outWriter.close()
                                } catch (e: Throwable) {
                                    fOut?.close()
                                }
                                // The file has just been replaced, so the lists are reparsed, and
                                // the adapter is rebuilt because the lists are new instances.
                                loadShoppingList()
                                adapter = ShoppingListAdapter(appContext!!, groupList)
                                shoppingList?.setAdapter(adapter)
                                for (i in 0 until groupList.size) shoppingList?.expandGroup(i)
                            } else {
                                if(userIngredientsRef == null) return
                                // The upload's own echo will arrive as another onDataChange, which
                                // the pendingSync branch absorbs.
                                pendingSync = true
                                userIngredientsRef?.setValue(shoppingJson.toString())
                            }
                        } else {
                            pendingSync = false
                        }
                    }

                    // Database errors are ignored; the list keeps whatever was loaded last.
                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })
            }
        }
    }

    /**
     * Replaces all three lists and recipesArray with new instances and starts every ingredient
     * unticked. Each recipe object is read by its first key as the recipe name, and ingredient j
     * is read under the key "j". A JSONException, such as a missing "Ingredients" key, is only
     * logged and ends parsing.
     */
    fun loadShoppingList() {
        shoppingJson = JSONObject()
        recipesArray = JSONArray()
        val list = ShoppingListStore(appContext!!)
        shoppingJson = list.readShoppingList()

        groupList = ArrayList<Map<String, String>>()
        ingredientsList = ArrayList<ArrayList<Map<String, String>>>()
        checkList = ArrayList<ArrayList<Map<String, Boolean>>>()
        // Every item is read back unchecked.
        checkedCount = 0

        try {
            recipesArray = shoppingJson.getJSONArray("Ingredients")
            for (i in 0 until recipesArray.length()) {
                val ingredientsJSON = recipesArray.getJSONObject(i)
                val nameRecipe = ingredientsJSON.names()[0].toString()
                val mapName: MutableMap<String, String> = HashMap()
                mapName["recipeName"] = nameRecipe
                groupList.add(mapName)
                val namesOfRecipe = ingredientsJSON.getJSONArray(nameRecipe)
                val listOfIngredients = ArrayList<Map<String, String>>()
                val listOfCheckbox = ArrayList<Map<String, Boolean>>()
                for (j in 0 until namesOfRecipe.length()) {
                    val mapOfIngredients: MutableMap<String, String> = HashMap()
                    mapOfIngredients["ingredient"] = namesOfRecipe.getJSONObject(j).getString("$j")
                    listOfIngredients.add(mapOfIngredients)
                    val mapCheck: MutableMap<String, Boolean> = HashMap()
                    mapCheck["check"] = false
                    listOfCheckbox.add(mapCheck)
                }
                ingredientsList.add(listOfIngredients)
                checkList.add(listOfCheckbox)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the image URL from two string resources followed by "images/img", the formatted id
     * and ".jpg". Glide shows a placeholder, skips the memory cache, caches the resized resource
     * on disk and loads it at 256x256.
     */
    fun loadRecipeImage(num: String, image: ImageView) {
        var recipeNum = num
        recipeNum = formatRecipeId(recipeNum)
        val url =  getText(R.string.url_for_recipes).toString() + getText(R.string.path_to_database) + "images/img" + recipeNum + ".jpg"

        Glide.with(this)
            .load(url)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.empty_image)
                    .disallowHardwareConfig()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .override(256, 256)
            )
            .into(image)
    }

    /**
     * Left-pads the id with zeros to six characters; the five checks cover ids of one to five
     * characters. For languages outside the listed five, the first "0" becomes "5" unless the id
     * already starts with 5: "42" becomes "000042" and then "500042", but stays "000042" for "uk".
     */
    fun formatRecipeId(id: String): String {
        var recipeId = id
        if (recipeId.length < 6) recipeId = "0$recipeId"
        if (recipeId.length < 6) recipeId = "0$recipeId"
        if (recipeId.length < 6) recipeId = "0$recipeId"
        if (recipeId.length < 6) recipeId = "0$recipeId"
        if (recipeId.length < 6) recipeId = "0$recipeId"
        if (language != "uk" && language != "ru" && language != "kk" && language != "az" && language != "be") {
            if (!recipeId.startsWith("5")) {
                recipeId = recipeId.replaceFirst("0".toRegex(), "5")
            }
        }
        return recipeId
    }

    /**
     * The message is anchored to the activity's mainLayout, so the fragment must be attached to
     * its activity.
     */
    private fun showSnackbar(text: String) {
        Snackbar.make(activity!!.findViewById<ConstraintLayout>(R.id.mainLayout), text, Snackbar.LENGTH_SHORT).show()
    }
}
