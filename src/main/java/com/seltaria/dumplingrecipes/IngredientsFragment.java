/*
 * Shows a recipe's ingredients as a list whose rows toggle each ingredient in or out of a shopping
 * cart, and stores that cart as JSON in a local file and, for a signed-in user, in a Firebase
 * Realtime Database node. onCreateView reads the ingredient names and recipe title from the
 * arguments; onResume reloads the checked states, subscribes to the user's node and rebuilds the
 * adapter. Row clicks and the add-all button change checkedStates, then saveShoppingList rewrites
 * this recipe's entry and writes the whole list out. The suppressUpdates flag makes the listener
 * skip the callback caused by the fragment's own write.
 */
package com.seltaria.dumplingrecipes;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IngredientsFragment extends Fragment {
    private ArrayList<String> ingredientList;
    private String title;
    /**
     * Position of this recipe's entry inside ingredientsArray, or -1 when the stored list has no
     * entry for the title.
     */
    private int recipeIndex;
    /**
     * Entries for all recipes, each a JSONObject mapping a recipe title to its array of checked
     * ingredients.
     */
    private JSONArray ingredientsArray;
    private JSONArray recipeIngredients;
    /**
     * Wrapper of the form {"Ingredients": ingredientsArray}; its text is what goes to the file and
     * to the database node.
     */
    private JSONObject ingredientsObject;
    private com.google.firebase.database.DatabaseReference ingredientsRef;
    private ValueEventListener ingredientsListener;
    private com.google.firebase.database.DatabaseReference database;
    private FirebaseAuth auth;
    private FirebaseUser currentUser;
    /**
     * Keyed by ingredient position 0..n-1; allChecked, anyChecked, toggleAll and saveShoppingList
     * walk keys 0..size-1, so the keys must stay contiguous from zero.
     */
    private HashMap<Integer, Boolean> checkedStates;
    /**
     * Set after the fragment writes to the database; the listener then ignores one change event
     * and clears it.
     */
    private boolean suppressUpdates;
    private Button addAllButton;
    private View shadowView;
    private View rootView;
    private HashMap cache;
    private RecyclerView recyclerView;
    private Context context;
    private IngredientAdapter adapter;

    public final class IngredientAdapter extends RecyclerView.Adapter<IngredientAdapter.IngredientViewHolder> {
        // View type of the trailing empty row
        private final int emptyViewType;
        /**
         * The same list object as ingredientList, passed in by setupRecyclerView.
         */
        private final ArrayList<String> items;

        public final class IngredientViewHolder extends RecyclerView.ViewHolder {
            private ImageView cartImage;
            private TextView ingredientText;

            public final TextView getIngredientText() {
                return this.ingredientText;
            }

            public final ImageView getCartImage() {
                return this.cartImage;
            }

            /**
             * The trailing empty row inflates a layout without these views, so its text and image
             * fields stay null.
             */
            public IngredientViewHolder(View view, int viewType) {
                super(view);
                if (viewType != IngredientAdapter.this.getEmptyViewType()) {
                    this.ingredientText = view.findViewById(R.id.textIngredient);
                    this.cartImage = view.findViewById(R.id.imageCart);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Adds one trailing empty row after the ingredients: 3 ingredients give 4 rows, an
            // empty list gives 1, a null list gives 0.
            return this.items == null ? 0 : this.items.size() != 0 ? this.items.size() + 1 : 1;
        }

        @Override
        public IngredientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == this.emptyViewType) {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_row_toolbar, parent, false);
                return new IngredientViewHolder(root, viewType);
            }
            View root2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recipe_ing, parent, false);
            return new IngredientViewHolder(root2, viewType);
        }

        @Override
        public void onBindViewHolder(final IngredientViewHolder holder, final int position) {
            // Positions at or past items.size() are the empty row, which gets no text, image or
            // click handler.
            if (position < this.items.size()) {
                holder.getIngredientText().setText(IngredientsFragment.this.ingredientList.get(position));
                if (!IngredientsFragment.this.checkedStates.get(position)) {
                    holder.getCartImage().setImageResource(R.drawable.icon_shopping_uncheck);
                } else {
                    holder.getCartImage().setImageResource(R.drawable.icon_shopping_checked);
                }
                // The listener captures this row's position, so it reads and writes checkedStates
                // for that ingredient.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Unchecking saves, then shows "add all" unless every item is still
                        // checked, and hides the button and shadow once nothing is left checked.
                        if (IngredientsFragment.this.checkedStates.get(position)) {
                            holder.getCartImage().setImageResource(R.drawable.icon_shopping_uncheck);
                            IngredientsFragment.this.checkedStates.put(position, false);
                            IngredientsFragment.this.showSnackbar(IngredientsFragment.this.getString(R.string.dellIngInshoppingCart));
                            IngredientsFragment.this.saveShoppingList();
                            if (!IngredientsFragment.this.allChecked()) {
                                IngredientsFragment.this.getAddAllButton().setText(IngredientsFragment.this.getText(R.string.addAllToCart));
                            }
                            if (!IngredientsFragment.this.anyChecked()) {
                                IngredientsFragment.this.getAddAllButton().setVisibility(View.INVISIBLE);
                                IngredientsFragment.this.getShadowView().setVisibility(View.INVISIBLE);
                            }
                        } else {
                            holder.getCartImage().setImageResource(R.drawable.icon_shopping_checked);
                            IngredientsFragment.this.checkedStates.put(position, true);
                            IngredientsFragment.this.showSnackbar(IngredientsFragment.this.getString(R.string.addIngInshoppingCart));
                            IngredientsFragment.this.saveShoppingList();
                            // Text is reset to "add all" first and switched to "remove all" only
                            // when this click completed the set.
                            IngredientsFragment.this.getAddAllButton().setText(IngredientsFragment.this.getText(R.string.addAllToCart));
                            if (IngredientsFragment.this.allChecked()) {
                                IngredientsFragment.this.getAddAllButton().setText(IngredientsFragment.this.getText(R.string.delAllFromCart));
                            }
                            IngredientsFragment.this.getAddAllButton().setVisibility(View.VISIBLE);
                            IngredientsFragment.this.getShadowView().setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The default view type is 0, so the empty row's type 1 keeps the two layouts apart.
            if (position >= this.items.size()) {
                return this.emptyViewType;
            } else {
                return super.getItemViewType(position);
            }
        }

        public final int getEmptyViewType() {
            return this.emptyViewType;
        }

        public IngredientAdapter(ArrayList<String> items) {
            this.items = items;
            this.emptyViewType = 1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.database = FirebaseDatabase.getInstance().getReference();
        this.auth = FirebaseAuth.getInstance();
        this.currentUser = this.auth.getCurrentUser();
        // Signed-in path clears the states before loading, then subscribes so remote changes
        // refresh the list.
        if (this.currentUser != null) {
            int size = this.ingredientList.size();
            for (int i = 0; i < size; i++) {
                this.checkedStates.put(i, false);
            }
            loadIngredients();
            if (allChecked()) {
                this.addAllButton.setText(getString(R.string.delAllFromCart));
            } else {
                this.addAllButton.setText(getString(R.string.addAllToCart));
            }
            subscribeToIngredients();
        } else {
            loadIngredients();
            if (allChecked()) {
                this.addAllButton.setText(getString(R.string.delAllFromCart));
            } else {
                this.addAllButton.setText(getString(R.string.addAllToCart));
            }
        }
        // A new adapter is built on every resume, so it binds the states just loaded.
        setupRecyclerView();
    }

    @Override
    public void onPause() {
        // onResume subscribes again.
        if (this.ingredientsRef != null && this.ingredientsListener != null) {
            this.ingredientsRef.removeEventListener(this.ingredientsListener);
        }
        this.ingredientsListener = null;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    @Override
    public void onDestroy() {
        this.ingredientsRef = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused if the fragment's view is requested again; the
        // arguments are read only at that point.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_ingredients, container, false);
            this.context = super.getContext();
            this.checkedStates = new HashMap<>();
            this.ingredientList = getArguments().getStringArrayList("inglist");
            this.title = getArguments().getString("title");
            // Button and shadow live in the host activity's layout and stay hidden until a checked
            // ingredient is found or clicked.
            this.shadowView = getActivity().findViewById(R.id.viewAddShadow);
            this.addAllButton = getActivity().findViewById(R.id.buttonAddAll);
            this.shadowView.setVisibility(View.INVISIBLE);
            this.addAllButton.setVisibility(View.INVISIBLE);
            this.addAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    toggleAll();
                }
            });
            this.recyclerView = this.rootView.findViewById(R.id.recipeList);
        }
        return this.rootView;
    }

    private final void toggleAll() {
        // Both branches below set the text again, so this first assignment is always overwritten.
        if (allChecked()) {
            this.addAllButton.setText(getText(R.string.delAllFromCart));
        } else {
            this.addAllButton.setText(getText(R.string.addAllToCart));
        }
        // When every ingredient is checked the button clears them all and hides; otherwise it
        // checks them all and stays visible.
        if (allChecked()) {
            int size = this.checkedStates.size();
            for (int i = 0; i < size; i++) {
                this.checkedStates.put(i, false);
            }
            saveShoppingList();
            this.adapter.notifyDataSetChanged();
            this.addAllButton.setText(getText(R.string.addAllToCart));
            showSnackbar(getString(R.string.dellIngInshoppingCart));
            this.addAllButton.setVisibility(View.INVISIBLE);
            this.shadowView.setVisibility(View.INVISIBLE);
            return;
        }
        int size2 = this.checkedStates.size();
        for (int i2 = 0; i2 < size2; i2++) {
            this.checkedStates.put(i2, true);
        }
        saveShoppingList();
        this.adapter.notifyDataSetChanged();
        this.addAllButton.setText(getText(R.string.delAllFromCart));
        this.addAllButton.setVisibility(View.VISIBLE);
        this.shadowView.setVisibility(View.VISIBLE);
        showSnackbar(getString(R.string.addIngInshoppingCart));
    }

    private final void setupRecyclerView() {
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.adapter = new IngredientAdapter(this.ingredientList);
        this.recyclerView.setAdapter(this.adapter);
    }

    private final void subscribeToIngredients() {
        this.database = FirebaseDatabase.getInstance().getReference();
        if (this.currentUser != null) {
            com.google.firebase.database.DatabaseReference reference = this.database;
            if (reference != null) {
                // The user's list lives under Ingredients/<uid>.
                com.google.firebase.database.DatabaseReference ingredientsNode = reference.child("Ingredients");
                FirebaseUser user = this.currentUser;
                if (user != null) {
                    this.ingredientsRef = ingredientsNode.child(user.getUid());
                    com.google.firebase.database.Query query = this.ingredientsRef;
                    if (query != null) {
                        // keepSynced asks the database client to keep this node cached and current
                        // while it is held.
                        query.keepSynced(true);
                        loadIngredients();
                        com.google.firebase.database.Query query2 = this.ingredientsRef;
                        if (query2 != null) {
                            this.ingredientsListener = query2.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }

                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // A change that follows the fragment's own setValue is
                                    // skipped; the else branch clears the flag so only that one
                                    // event is ignored.
                                    if (!isSuppressUpdates()) {
                                        boolean z = true;
                                        if (dataSnapshot.getValue() != null) {
                                            Object value = dataSnapshot.getValue();
                                            if (value != null) {
                                                String obj = value.toString();
                                                // The node holds the text written by
                                                // saveShoppingList, so a value containing the
                                                // Ingredients key is taken as a stored list: it is
                                                // copied to the local file, reloaded and redrawn.
                                                if (obj.contains("{\"Ingredients\"")) {
                                                    try {
                                                        File file = new File(new StringBuilder().append("data/data/").append(getContext().getPackageName()).append("/").append("shoplist.json").toString());
                                                        file.delete();
                                                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
                                                        outputStreamWriter.write(obj);
                                                        outputStreamWriter.close();
                                                    } catch (Throwable th) {
                                                        // a failed local copy is ignored
                                                    }
                                                    loadIngredients();
                                                    IngredientAdapter adapter = getAdapter();
                                                    if (adapter != null) {
                                                        adapter.notifyDataSetChanged();
                                                        return;
                                                    } else {
                                                        Intrinsics.throwNpe();
                                                        throw null;
                                                    }
                                                } else if (getIngredientsRef() != null) {
                                                    com.google.firebase.database.DatabaseReference ingredientsRef = getIngredientsRef();
                                                    if (ingredientsRef != null) {
                                                        ingredientsRef.setValue(String.valueOf(getIngredientsObject()));
                                                        return;
                                                    } else {
                                                        Intrinsics.throwNpe();
                                                        throw null;
                                                    }
                                                } else {
                                                    return;
                                                }
                                            } else {
                                                Intrinsics.throwNpe();
                                                throw null;
                                            }
                                        }
                                        // An empty node is seeded with the local list.
                                        if (getIngredientsRef() != null) {
                                            z = false;
                                        }
                                        if (!z) {
                                            com.google.firebase.database.DatabaseReference ingredientsRef2 = getIngredientsRef();
                                            if (ingredientsRef2 != null) {
                                                ingredientsRef2.setValue(String.valueOf(getIngredientsObject()));
                                                return;
                                            } else {
                                                Intrinsics.throwNpe();
                                                throw null;
                                            }
                                        }
                                        return;
                                    }
                                    setSuppressUpdates(false);
                                }
                            });
                            return;
                        }
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    Intrinsics.throwNpe();
                    throw null;
                }
                Intrinsics.throwNpe();
                throw null;
            }
            Intrinsics.throwNpe();
            throw null;
        }
    }

    private void showSnackbar(String str) {
        View rootView = ((RecipeActivity) getActivity()).getMainView();
        Snackbar.make(rootView.findViewById(R.id.mainLayout), str, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Does nothing until setupRecyclerView has created the adapter.
     */
    public final void saveShoppingList() {
        if (this.adapter != null) {
            ArrayList<String> arrayList = new ArrayList<>();
            int size = this.checkedStates.size();
            for (int i = 0; i < size; i++) {
                // With ingredients [flour, water, salt] and positions 0 and 2 checked, arrayList
                // becomes [flour, salt].
                if (this.checkedStates.get(i)) {
                    arrayList.add(this.ingredientList.get(i));
                }
            }
            JSONArray jSONArray = new JSONArray();
            int size2 = arrayList.size();
            for (int i2 = 0; i2 < size2; i2++) {
                try {
                    JSONObject jSONObject = new JSONObject();
                    // Each item is keyed by its index among the checked items, giving
                    // [{"0":"flour"},{"1":"salt"}], the form loadIngredients reads back.
                    jSONObject.put(String.valueOf(i2), arrayList.get(i2));
                    jSONArray.put(jSONObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            JSONObject jSONObject2 = new JSONObject();
            try {
                jSONObject2.put(this.title, jSONArray);
                // A known entry is replaced in place; an unknown one is appended and its index
                // remembered.
                if (this.recipeIndex >= 0) {
                    if (jSONArray.length() > 0) {
                        this.ingredientsArray.put(this.recipeIndex, jSONObject2);
                    } else {
                        // With nothing checked, this recipe's entry is dropped by copying every
                        // other entry into a new array.
                        JSONArray jSONArray2 = new JSONArray();
                        int length = this.ingredientsArray.length();
                        for (int i3 = 0; i3 < length; i3++) {
                            if (i3 != this.recipeIndex) {
                                jSONArray2.put(this.ingredientsArray.get(i3));
                            }
                        }
                        this.ingredientsArray = new JSONArray();
                        int length2 = jSONArray2.length();
                        for (int i4 = 0; i4 < length2; i4++) {
                            this.ingredientsArray.put(jSONArray2.get(i4));
                        }
                        // Pointing recipeIndex at the end makes the next non-empty save put its
                        // entry there, which JSONArray appends.
                        this.recipeIndex = this.ingredientsArray.length();
                    }
                } else {
                    this.recipeIndex = this.ingredientsArray.length();
                    this.ingredientsArray.put(jSONObject2);
                }
                this.ingredientsObject = new JSONObject();
                this.ingredientsObject.put("Ingredients", this.ingredientsArray);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            try {
                // The file is deleted and written again with the whole list.
                File file = new File("data/data/" + this.context.getPackageName() + "/" + "shoplist.json");
                file.delete();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
                outputStreamWriter.write(String.valueOf(this.ingredientsObject));
                if (this.ingredientsRef != null) {
                    ingredientsRef.setValue(String.valueOf(this.ingredientsObject));
                    // The write to the node fires the listener, so the flag makes it skip that
                    // event.
                    this.suppressUpdates = true;
                }
                outputStreamWriter.close();
            } catch (Throwable th) {
                // Any failure while writing is shown to the user in a snackbar.
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Exception: ");
                sb2.append(th);
                showSnackbar(sb2.toString());
            }
        }
    }

    public final boolean allChecked() {
        // With an empty map the loop never runs and the result is true; {0:true,1:false} gives
        // false.
        int size = this.checkedStates.size();
        boolean all = true;
        for (int i = 0; i < size; i++) {
            boolean checked = this.checkedStates.get(i);
            all = all && checked;
        }
        return all;
    }

    public final boolean anyChecked() {
        // Returns on the first checked entry; an empty map gives false.
        int size = this.checkedStates.size();
        for (int i = 0; i < size; i++) {
            if (this.checkedStates.get(i)) {
                return true;
            }
        }
        return false;
    }

    public final void loadIngredients() {
        this.ingredientsObject = new JSONObject();
        this.ingredientsArray = new JSONArray();
        this.recipeIngredients = new JSONArray();
        // Found again below, or -1 when the list no longer holds this recipe.
        this.recipeIndex = -1;
        Context context2 = this.context;
        if (context2 != null) {
            // A null result from the store leads to the throw below.
            this.ingredientsObject = new ShoppingListStore(context2).readShoppingList();
            try {
                JSONObject jSONObject = this.ingredientsObject;
                if (jSONObject != null) {
                    // A missing Ingredients key throws JSONException, which is caught, so
                    // recipeIngredients stays empty and every ingredient loads unchecked.
                    this.ingredientsArray = jSONObject.getJSONArray("Ingredients");
                    int length = this.ingredientsArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject jSONObject2 = this.ingredientsArray.getJSONObject(i);
                        // The first entry that has this recipe's title as a key is used.
                        if (jSONObject2.has(this.title)) {
                            this.recipeIngredients = jSONObject2.getJSONArray(this.title);
                            this.recipeIndex = i;
                            break;
                        }
                    }
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArrayList<String> arrayList = this.ingredientList;
            if (arrayList != null) {
                int size = arrayList.size();
                for (int i2 = 0; i2 < size; i2++) {
                    // Each ingredient starts unchecked and becomes checked only if a stored item
                    // matches its text.
                    this.checkedStates.put(i2, false);
                    String str2 = "";
                    int length2 = this.recipeIngredients.length();
                    int i3 = 0;
                    while (true) {
                        if (i3 >= length2) {
                            break;
                        }
                        try {
                            // Stored item i3 is read under the key String.valueOf(i3), matching
                            // saveShoppingList; with [{"0":"flour"},{"1":"salt"}] and ingredients
                            // [flour, water, salt] the states become {0:true,1:false,2:true}.
                            str2 = this.recipeIngredients.getJSONObject(i3).getString(String.valueOf(i3));
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                            str2 = "";
                        }
                        ArrayList<String> arrayList2 = this.ingredientList;
                        if (arrayList2 == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        } else if (arrayList2.get(i2).equals(str2)) {
                            this.checkedStates.put(i2, true);
                            Button button = this.addAllButton;
                            if (button != null) {
                                button.setVisibility(View.VISIBLE);
                                View view = this.shadowView;
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                    break;
                                } else {
                                    Intrinsics.throwNpe();
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwNpe();
                                throw null;
                            }
                        } else {
                            i3++;
                        }
                    }
                }
                return;
            }
            Intrinsics.throwNpe();
            throw null;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    public final void setSuppressUpdates(boolean z) {
        this.suppressUpdates = z;
    }

    public void clearCache() {
        HashMap hashMap = this.cache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public final Button getAddAllButton() {
        return this.addAllButton;
    }

    public final Context getContext() {
        return this.context;
    }

    public final JSONObject getIngredientsObject() {
        return this.ingredientsObject;
    }

    public final IngredientAdapter getAdapter() {
        return this.adapter;
    }

    public final com.google.firebase.database.DatabaseReference getIngredientsRef() {
        return this.ingredientsRef;
    }

    public final boolean isSuppressUpdates() {
        return this.suppressUpdates;
    }

    public final View getShadowView() {
        return this.shadowView;
    }

    /**
     * Defaults let the helper methods see empty collections and recipeIndex -1 before onCreateView
     * and loadIngredients fill them.
     */
    public IngredientsFragment() {
        ArrayList<String> arrayList = new ArrayList<>();
        this.ingredientList = arrayList;
        this.checkedStates = new HashMap<>();
        this.ingredientsArray = new JSONArray();
        this.recipeIngredients = new JSONArray();
        this.recipeIndex = -1;
    }
}
