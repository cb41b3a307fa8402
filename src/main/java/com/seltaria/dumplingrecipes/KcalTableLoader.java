/*
 * Loads a calorie table from a raw JSON resource chosen by device language and returns its
 * "KcalTab" array, or an empty array when reading or parsing fails, without throwing.
 */
package com.seltaria.dumplingrecipes;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KcalTableLoader {
   private Context context;

   public KcalTableLoader(Context mContext) {
      super();
      this.context = mContext;
   }

   public final JSONArray readKcalTable() {
      Locale locale = Locale.getDefault();
      String language = locale.getLanguage();
      // The languages uk, ru, kk, az and be pick "kcaltabru", and any other language, for example
      // de, picks "kcaltaben".
      String resourceName = "uk".equals(language) || "ru".equals(language) || "kk".equals(language) || "az".equals(language) || "be".equals(language) ? "kcaltabru" : "kcaltaben";
      // The resource is looked up by name at runtime, and an unknown name gives id 0, which makes
      // openRawResource throw Resources.NotFoundException.
      InputStream stream = this.context.getResources().openRawResource(this.context.getResources().getIdentifier(resourceName, "raw", "com.seltaria.dumplingrecipes"));
      StringWriter writer = new StringWriter();

      try {
         BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
         String line;
         while ((line = reader.readLine()) != null) {
            // Line breaks are dropped, and because JSON treats them as whitespace the joined text
            // still parses.
            writer.write(line);
         }
      } catch (Exception e) {
         Log.e("1", "Unhandled exception while using JSONResourceReader", e);
      } finally {
         try {
            stream.close();
         } catch (Exception e) {
            Log.e("1", "Unhandled exception while using JSONResourceReader", e);
         }
      }

      String json = writer.toString();
      JSONArray kcalTable = new JSONArray();
      JSONObject jsonObj = new JSONObject();

      try {
         // On a parse error jsonObj stays an empty object, so the "KcalTab" lookup fails and the
         // empty default array is returned.
         jsonObj = new JSONObject(json);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      try {
         kcalTable = jsonObj.getJSONArray("KcalTab");
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return kcalTable;
   }
}
