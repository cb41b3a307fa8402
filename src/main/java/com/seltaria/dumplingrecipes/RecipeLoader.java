/*
 * Builds the full recipe list from two JSON sources. The first is a bundled raw resource whose
 * name comes from a string resource. The second is an optional update file in the app's data
 * directory. Each source is read line by line into a string, parsed as an object with a "Recipes"
 * array, and passed through Recipe.factory. Read or parse failures are logged or printed and lead
 * to an empty list for that source rather than an exception.
 */
package com.seltaria.dumplingrecipes;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecipeLoader {
    private Context context;

    public RecipeLoader(Context context) {
        this.context = context;
    }

    public final ArrayList<Recipe> loadRecipes() {
        String fileName = context.getString(R.string.main_file_name);
        String updateFileName = context.getString(R.string.update_name);
        // The raw resource id is looked up by name at runtime with getIdentifier under
        // BuildConfig.APPLICATION_ID, so the file name can be set in string resources.
        InputStream inputStream = context.getResources().openRawResource(
            context.getResources().getIdentifier(fileName,
                "raw", BuildConfig.APPLICATION_ID));

        StringWriter writer = new StringWriter();
        try {
            // Lines are joined without newlines. That works here because JSON does not need line
            // breaks between tokens.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = reader.readLine();
            while (line != null) {
                writer.write(line);
                line = reader.readLine();
            }
        } catch (Exception e) {
            Log.e("1", "Unhandled exception while using JSONResourceReader", e);
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                Log.e("1", "Unhandled exception while using JSONResourceReader", e);
            }
        }

        String packageName = context.getPackageName();
        // The update file path is built from the package name as "data/data/<package>/<update
        // name>".
        File file = new File("data/data/" + packageName + "/" + updateFileName);

        // Recipes from the downloaded update file are appended after the bundled ones.
        ArrayList<Recipe> arrayUpd = new ArrayList<>();
        if (file.exists()) {

            try {
                // inputStream is reused here. The bundled resource stream was already closed in
                // the finally block above.
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            StringWriter writerUpdate = new StringWriter();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = reader.readLine();
                while (line != null) {
                    writerUpdate.write(line);
                    line = reader.readLine();
                }
            } catch (Exception e) {
                Log.e("1", "Unhandled exception while using JSONResourceReader", e);
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.e("1", "Unhandled exception while using JSONResourceReader", e);
                }
            }

            String jsonUpd = writerUpdate.toString();
            JSONArray recipes;
            // These defaults are an empty array and an empty object. If the update text fails to
            // parse or has no "Recipes" key, parseRecipes gets an empty array and returns an empty
            // list instead of failing on null.
            recipes = new JSONArray();
            JSONObject jsonObjUpdate = new JSONObject();
            try {
                jsonObjUpdate = new JSONObject(jsonUpd);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                recipes = jsonObjUpdate.getJSONArray("Recipes");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            arrayUpd = Recipe.factory.parseRecipes(recipes);

        }

        // The bundled text is parsed only after the update file is handled. It uses the same
        // fallbacks, so a broken bundle gives an empty list.
        String json = writer.toString();

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonArray = jsonObj.getJSONArray("Recipes");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<Recipe> array;
        // When the update produced any recipes, the bundled ones come first and the update ones
        // follow. For example, 10 bundled and 3 update recipes give 13, with the update recipes at
        // indices 10 to 12. Otherwise the bundled list is returned as it is.
        if (arrayUpd.size() > 0) {
            array = new ArrayList<>();
            array.addAll(Recipe.factory.parseRecipes(jsonArray));
            array.addAll(arrayUpd);
            arrayUpd.clear();
        } else
            array = Recipe.factory.parseRecipes(jsonArray);
        return array;
    }
}
