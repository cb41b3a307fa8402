/*
 * Loads the saved shopping list as a JSONObject from shoplist.json in the app's data directory.
 * The file is created empty when it is missing, so the first call finds an empty file. Any read or
 * parse failure is logged or printed, and the method then returns an empty JSONObject, never null.
 */
package com.seltaria.dumplingrecipes;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShoppingListStore {
    private Context context;

    public ShoppingListStore(Context context) {
        this.context = context;
    }

    public final JSONObject readShoppingList() {
        String packageName = context.getApplicationContext().getPackageName();
        String path = "data/data/" + packageName + "/shoplist.json";
        // Empty default that is returned when parsing below fails.
        JSONObject obj = new JSONObject();
        File file = new File(path);
        // Creating the file means later calls find it. On a fresh install the empty file reads as
        // "", which fails to parse and gives the empty default.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        StringWriter writer = new StringWriter();
        try {
            // Lines are joined without newlines, which JSON parsing does not need.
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
                // The stream is closed whether or not reading succeeded. Errors from close are
                // only logged.
                inputStream.close();
            } catch (Exception e) {
                Log.e("1", "Unhandled exception while using JSONResourceReader", e);
            }
        }
        String json = writer.toString();
        try {
            // Only text holding a single JSON object replaces the default. An array or an empty
            // string leaves obj empty.
            obj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

}
