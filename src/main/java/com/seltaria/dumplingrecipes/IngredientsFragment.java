package com.seltaria.dumplingrecipes;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IngredientsFragment extends Fragment {
    private ArrayList<String> ingredientList;
    private String title;
    private int recipeIndex;
    private JSONArray ingredientsArray;
    private JSONArray recipeIngredients;
    private JSONObject ingredientsObject;
    private com.google.firebase.database.DatabaseReference ingredientsRef;
    private ValueEventListener ingredientsListener;
    private com.google.firebase.database.DatabaseReference database;
    private FirebaseAuth auth;
    private FirebaseUser currentUser;
    private HashMap<Integer, Boolean> checkedStates;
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

            public IngredientViewHolder(View view, int viewType) {
                super(view);
                Intrinsics.checkNotNullParameter(view, "view");
                if (viewType != IngredientAdapter.this.getEmptyViewType()) {
                    this.ingredientText = (TextView) view.findViewById(R.id.textIngredient);
                    this.cartImage = (ImageView) view.findViewById(R.id.imageCart);
                }
            }
        }

        @Override
        public int getItemCount() {
            return this.items == null ? 0 : this.items.size() != 0 ? this.items.size() + 1 : 1;
        }

        @Override
        public IngredientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            if (viewType == this.emptyViewType) {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_row_toolbar, parent, false);
                Intrinsics.checkNotNullExpressionValue(root, "LayoutInflater.from(pare\u2026w_toolbar, parent, false)");
                return new IngredientViewHolder(root, viewType);
            }
            View root2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recipe_ing, parent, false);
            Intrinsics.checkNotNullExpressionValue(root2, "LayoutInflater.from(pare\u2026ecipe_ing, parent, false)");
            return new IngredientViewHolder(root2, viewType);
        }

        @Override
        public void onBindViewHolder(final IngredientViewHolder holder, final int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            if (this.items == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            if (position < this.items.size()) {
                TextView ingredientText = holder.getIngredientText();
                if (ingredientText == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                ArrayList<String> arrayList = IngredientsFragment.this.ingredientList;
                if (arrayList == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                ingredientText.setText(arrayList.get(position));
                Object obj = IngredientsFragment.this.checkedStates.get(position);
                if (obj == null) {
                    Intrinsics.throwNpe();
                    throw null;
                } else if (!((Boolean) obj).booleanValue()) {
                    ImageView cartImage = holder.getCartImage();
                    if (cartImage == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    cartImage.setImageResource(R.drawable.icon_shopping_uncheck);
                } else {
                    ImageView cartImage2 = holder.getCartImage();
                    if (cartImage2 == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    cartImage2.setImageResource(R.drawable.icon_shopping_checked);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Object obj = IngredientsFragment.this.checkedStates.get(position);
                        if (obj == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        } else if (((Boolean) obj).booleanValue()) {
                            ImageView cartImage = holder.getCartImage();
                            if (cartImage == null) {
                                Intrinsics.throwNpe();
                                throw null;
                            }
                            cartImage.setImageResource(R.drawable.icon_shopping_uncheck);
                            IngredientsFragment.this.checkedStates.put(position, false);
                            IngredientsFragment.this.showSnackbar(IngredientsFragment.this.getString(R.string.dellIngInshoppingCart));
                            IngredientsFragment.this.saveShoppingList();
                            if (!IngredientsFragment.this.allChecked()) {
                                Button addAllButton = IngredientsFragment.this.getAddAllButton();
                                if (addAllButton == null) {
                                    Intrinsics.throwNpe();
                                    throw null;
                                }
                                addAllButton.setText(IngredientsFragment.this.getText(R.string.addAllToCart));
                            }
                            if (!IngredientsFragment.this.anyChecked()) {
                                Button addAllButton2 = IngredientsFragment.this.getAddAllButton();
                                if (addAllButton2 == null) {
                                    Intrinsics.throwNpe();
                                    throw null;
                                }
                                addAllButton2.setVisibility(View.INVISIBLE);
                                View shadowView = IngredientsFragment.this.getShadowView();
                                if (shadowView == null) {
                                    Intrinsics.throwNpe();
                                    throw null;
                                }
                                shadowView.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            ImageView cartImage2 = holder.getCartImage();
                            if (cartImage2 == null) {
                                Intrinsics.throwNpe();
                                throw null;
                            }
                            cartImage2.setImageResource(R.drawable.icon_shopping_checked);
                            IngredientsFragment.this.checkedStates.put(position, true);
                            IngredientsFragment.this.showSnackbar(IngredientsFragment.this.getString(R.string.addIngInshoppingCart));
                            IngredientsFragment.this.saveShoppingList();
                            Button addAllButton3 = IngredientsFragment.this.getAddAllButton();
                            if (addAllButton3 == null) {
                                Intrinsics.throwNpe();
                                throw null;
                            }
                            addAllButton3.setText(IngredientsFragment.this.getText(R.string.addAllToCart));
                            if (IngredientsFragment.this.allChecked()) {
                                Button addAllButton4 = IngredientsFragment.this.getAddAllButton();
                                if (addAllButton4 == null) {
                                    Intrinsics.throwNpe();
                                    throw null;
                                }
                                addAllButton4.setText(IngredientsFragment.this.getText(R.string.delAllFromCart));
                            }
                            Button addAllButton5 = IngredientsFragment.this.getAddAllButton();
                            if (addAllButton5 == null) {
                                Intrinsics.throwNpe();
                                throw null;
                            }
                            addAllButton5.setVisibility(View.VISIBLE);
                            View shadowView2 = IngredientsFragment.this.getShadowView();
                            if (shadowView2 == null) {
                                Intrinsics.throwNpe();
                                throw null;
                            }
                            shadowView2.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (this.items == null) {
                Intrinsics.throwNpe();
                throw null;
            } else if (position >= this.items.size()) {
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
        FirebaseUser currentUser;
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        Intrinsics.checkNotNullExpressionValue((Object) firebaseDatabase, "FirebaseDatabase.getInstance()");
        this.database = firebaseDatabase.getReference();
        this.auth = FirebaseAuth.getInstance();
        FirebaseAuth firebaseAuth = this.auth;
        if (firebaseAuth != null) {
            currentUser = firebaseAuth.getCurrentUser();
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
        this.currentUser = currentUser;
        if (this.currentUser != null) {
            ArrayList<String> arrayList = this.ingredientList;
            if (arrayList == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                this.checkedStates.put(i, false);
            }
            loadIngredients();
            if (allChecked()) {
                Button button = this.addAllButton;
                if (button != null) {
                    button.setText(getString(R.string.delAllFromCart));
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } else {
                Button button2 = this.addAllButton;
                if (button2 != null) {
                    button2.setText(getString(R.string.addAllToCart));
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }
            subscribeToIngredients();
        } else {
            loadIngredients();
            if (allChecked()) {
                Button button3 = this.addAllButton;
                if (button3 != null) {
                    button3.setText(getString(R.string.delAllFromCart));
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } else {
                Button button4 = this.addAllButton;
                if (button4 != null) {
                    button4.setText(getString(R.string.addAllToCart));
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }
        }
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
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_ingredients, container, false);
            this.context = super.getContext();
            this.checkedStates = new HashMap<>();
            Bundle arguments = getArguments();
            if (arguments == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            this.ingredientList = arguments.getStringArrayList("inglist");
            Bundle arguments2 = getArguments();
            if (arguments2 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            this.title = arguments2.getString("title");
            Activity activity = getActivity();
            if (activity == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            this.shadowView = activity.findViewById(R.id.viewAddShadow);
            Activity activity2 = getActivity();
            if (activity2 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            this.addAllButton = (Button) activity2.findViewById(R.id.buttonAddAll);
            View view = this.shadowView;
            if (view == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            view.setVisibility(View.INVISIBLE);
            Button button = this.addAllButton;
            if (button == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            button.setVisibility(View.INVISIBLE);
            Button button2 = this.addAllButton;
            if (button2 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    toggleAll();
                }
            });
            View view2 = this.rootView;
            if (view2 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            this.recyclerView = view2.findViewById(R.id.recipeList);
        }
        return this.rootView;
    }

    private final void toggleAll() {
        if (allChecked()) {
            Button button = this.addAllButton;
            if (button == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            button.setText(getText(R.string.delAllFromCart));
        } else {
            Button button2 = this.addAllButton;
            if (button2 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            button2.setText(getText(R.string.addAllToCart));
        }
        if (allChecked()) {
            int size = this.checkedStates.size();
            for (int i = 0; i < size; i++) {
                this.checkedStates.put(Integer.valueOf(i), Boolean.valueOf(false));
            }
            saveShoppingList();
            IngredientAdapter ingredientAdapter = this.adapter;
            if (ingredientAdapter != null) {
                ingredientAdapter.notifyDataSetChanged();
                Button button3 = this.addAllButton;
                if (button3 == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                button3.setText(getText(R.string.addAllToCart));
                showSnackbar(getString(R.string.dellIngInshoppingCart));
                Button button4 = this.addAllButton;
                if (button4 == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                button4.setVisibility(View.INVISIBLE);
                View view = this.shadowView;
                if (view == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                view.setVisibility(View.INVISIBLE);
                return;
            }
            Intrinsics.throwNpe();
            throw null;
        }
        int size2 = this.checkedStates.size();
        for (int i2 = 0; i2 < size2; i2++) {
            this.checkedStates.put(Integer.valueOf(i2), Boolean.valueOf(true));
        }
        saveShoppingList();
        IngredientAdapter ingredientAdapter2 = this.adapter;
        if (ingredientAdapter2 != null) {
            ingredientAdapter2.notifyDataSetChanged();
            Button button5 = this.addAllButton;
            if (button5 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            button5.setText(getText(R.string.delAllFromCart));
            Button button6 = this.addAllButton;
            if (button6 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            button6.setVisibility(View.VISIBLE);
            View view2 = this.shadowView;
            if (view2 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            view2.setVisibility(View.VISIBLE);
            showSnackbar(getString(R.string.addIngInshoppingCart));
            return;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    private final void setupRecyclerView() {
        RecyclerView recyclerView2 = this.recyclerView;
        if (recyclerView2 == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        recyclerView2.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
        RecyclerView recyclerView3 = this.recyclerView;
        if (recyclerView3 == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        recyclerView3.setLayoutManager(linearLayoutManager);
        this.adapter = new IngredientAdapter(this.ingredientList);
        RecyclerView recyclerView4 = this.recyclerView;
        if (recyclerView4 == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        recyclerView4.setAdapter(this.adapter);
    }

    private final void subscribeToIngredients() {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        Intrinsics.checkNotNullExpressionValue((Object) firebaseDatabase, "FirebaseDatabase.getInstance()");
        this.database = firebaseDatabase.getReference();
        if (this.currentUser != null) {
            com.google.firebase.database.DatabaseReference reference = this.database;
            if (reference != null) {
                com.google.firebase.database.DatabaseReference ingredientsNode = reference.child("Ingredients");
                FirebaseUser user = this.currentUser;
                if (user != null) {
                    this.ingredientsRef = ingredientsNode.child(user.getUid());
                    com.google.firebase.database.Query query = this.ingredientsRef;
                    if (query != null) {
                        query.keepSynced(true);
                        loadIngredients();
                        com.google.firebase.database.Query query2 = this.ingredientsRef;
                        if (query2 != null) {
                            this.ingredientsListener = query2.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    Intrinsics.checkNotNullParameter(databaseError, "databaseError");
                                }

                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    Intrinsics.checkNotNullParameter(dataSnapshot, "dataSnapshot");
                                    if (!isSuppressUpdates()) {
                                        boolean z = true;
                                        if (dataSnapshot.getValue() != null) {
                                            Object value = dataSnapshot.getValue();
                                            if (value != null) {
                                                String obj = value.toString();
                                                if (StringsKt.contains((CharSequence) obj, (CharSequence) "{\"Ingredients\"", false)) {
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
                                                        ingredientsRef.setValue((Object) String.valueOf(getIngredientsObject()));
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
                                        if (getIngredientsRef() != null) {
                                            z = false;
                                        }
                                        if (!z) {
                                            com.google.firebase.database.DatabaseReference ingredientsRef2 = getIngredientsRef();
                                            if (ingredientsRef2 != null) {
                                                ingredientsRef2.setValue((Object) String.valueOf(getIngredientsObject()));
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
        if (rootView != null) {
            Snackbar.make((RelativeLayout) rootView.findViewById(R.id.mainLayout), str, Snackbar.LENGTH_SHORT).show();
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    public final void saveShoppingList() {
        if (this.adapter != null) {
            ArrayList arrayList = new ArrayList();
            int size = this.checkedStates.size();
            for (int i = 0; i < size; i++) {
                Object obj = this.checkedStates.get(i);
                if (obj != null) {
                    Intrinsics.checkNotNullExpressionValue(obj, "myChecked[i]!!");
                    if (((Boolean) obj).booleanValue()) {
                        ArrayList<String> arrayList2 = this.ingredientList;
                        if (arrayList2 == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                        arrayList.add(arrayList2.get(i));
                    }
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }
            JSONArray jSONArray = new JSONArray();
            int size2 = arrayList.size();
            for (int i2 = 0; i2 < size2; i2++) {
                try {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put(String.valueOf(i2), arrayList.get(i2));
                    jSONArray.put(jSONObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            JSONObject jSONObject2 = new JSONObject();
            try {
                jSONObject2.put(this.title, jSONArray);
                if (this.recipeIndex >= 0) {
                    if (jSONArray.length() > 0) {
                        this.ingredientsArray.put(this.recipeIndex, jSONObject2);
                    } else {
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
                        this.recipeIndex = this.ingredientsArray.length();
                    }
                } else {
                    this.recipeIndex = this.ingredientsArray.length();
                    this.ingredientsArray.put(jSONObject2);
                }
                this.ingredientsObject = new JSONObject();
                if (this.ingredientsObject != null) {
                    JSONObject jSONObject3 = this.ingredientsObject;
                    if (jSONObject3 != null) {
                        jSONObject3.put("Ingredients", this.ingredientsArray);
                    } else {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            try {
                File file = new File("data/data/" + this.context.getPackageName() + "/" + "shoplist.json");
                file.delete();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
                outputStreamWriter.write(String.valueOf(this.ingredientsObject));
                if (this.ingredientsRef != null) {
                    if (ingredientsRef == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    ingredientsRef.setValue((Object) String.valueOf(this.ingredientsObject));
                    this.suppressUpdates = true;
                }
                outputStreamWriter.close();
            } catch (Throwable th) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Exception: ");
                sb2.append(th);
                showSnackbar(sb2.toString());
            }
        }
    }

    public final boolean allChecked() {
        HashMap<Integer, Boolean> hashMap = this.checkedStates;
        if (hashMap != null) {
            int size = hashMap.size();
            boolean z = true;
            for (int i = 0; i < size; i++) {
                Boolean bool = (Boolean) hashMap.get(Integer.valueOf(i));
                if (bool != null) {
                    z = z && bool.booleanValue();
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }
            return z;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    public final boolean anyChecked() {
        HashMap<Integer, Boolean> hashMap = this.checkedStates;
        if (hashMap != null) {
            int size = hashMap.size();
            for (int i = 0; i < size; i++) {
                Boolean bool = (Boolean) hashMap.get(Integer.valueOf(i));
                if (bool == null) {
                    Intrinsics.throwNpe();
                    throw null;
                } else if (bool.booleanValue()) {
                    return true;
                }
            }
            return false;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    public final void loadIngredients() {
        this.ingredientsObject = new JSONObject();
        this.ingredientsArray = new JSONArray();
        this.recipeIngredients = new JSONArray();
        // Found again below, or -1 when the list no longer holds this recipe.
        this.recipeIndex = -1;
        Context context2 = this.context;
        if (context2 != null) {
            this.ingredientsObject = new ShoppingListStore(context2).readShoppingList();
            try {
                JSONObject jSONObject = this.ingredientsObject;
                if (jSONObject != null) {
                    JSONArray jSONArray = jSONObject.getJSONArray("Ingredients");
                    Intrinsics.checkNotNullExpressionValue((Object) jSONArray, "ingredientsObject!!.getJSONArray(\"Ingredients\")");
                    this.ingredientsArray = jSONArray;
                    int length = this.ingredientsArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject jSONObject2 = this.ingredientsArray.getJSONObject(i);
                        if (jSONObject2.has(this.title)) {
                            JSONArray jSONArray2 = jSONObject2.getJSONArray(this.title);
                            Intrinsics.checkNotNullExpressionValue((Object) jSONArray2, "obj.getJSONArray(title)");
                            this.recipeIngredients = jSONArray2;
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
                    this.checkedStates.put(Integer.valueOf(i2), Boolean.valueOf(false));
                    String str2 = "";
                    int length2 = this.recipeIngredients.length();
                    int i3 = 0;
                    while (true) {
                        if (i3 >= length2) {
                            break;
                        }
                        try {
                            String string = this.recipeIngredients.getJSONObject(i3).getString(String.valueOf(i3));
                            Intrinsics.checkNotNullExpressionValue((Object) string, "ingredientsList.getJSONO\u2026).getString(j.toString())");
                            str2 = string;
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                            str2 = "";
                        }
                        ArrayList<String> arrayList2 = this.ingredientList;
                        if (arrayList2 == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        } else if (Intrinsics.areEqual((Object) ((String) arrayList2.get(i2)), (Object) str2)) {
                            this.checkedStates.put(Integer.valueOf(i2), Boolean.valueOf(true));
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

    public IngredientsFragment() {
        ArrayList<String> arrayList = new ArrayList<>();
        this.ingredientList = arrayList;
        this.checkedStates = new HashMap<>();
        this.ingredientsArray = new JSONArray();
        this.recipeIngredients = new JSONArray();
        this.recipeIndex = -1;
    }
}
