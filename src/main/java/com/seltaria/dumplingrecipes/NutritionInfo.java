/*
 * Holds one nutrition entry as five strings and builds lists of them from a JSON array through the
 * shared Companion instance, which reads each element as an object with fixed keys.
 */
package com.seltaria.dumplingrecipes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NutritionInfo {
   /**
    * This is the single shared instance, and the private constructor means only this class can
    * create it.
    */
   public static final NutritionInfo.Companion Companion = new NutritionInfo.Companion();
   private final String carbs;
   private final String fat;
   private final String kcal;
   private final String name;
   private final String protein;

   public NutritionInfo(String name, String prot, String fat, String carb, String kcal) {
      super();
      this.name = name;
      this.protein = prot;
      this.fat = fat;
      this.carbs = carb;
      this.kcal = kcal;
   }

   public final String getCarbs() {
      return this.carbs;
   }

   public final String getFat() {
      return this.fat;
   }

   public final String getKcal() {
      return this.kcal;
   }

   public final String getName() {
      return this.name;
   }

   public final String getProtein() {
      return this.protein;
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Missing keys become empty strings rather than errors, and the carbs value comes from the
       * "carbo" key.
       */
      private final NutritionInfo parseNutrition(JSONObject object) {
         String name = object.optString("name", "");
         String prot = object.optString("protein", "");
         String fat = object.optString("fat", "");
         String carb = object.optString("carbo", "");
         String kcal = object.optString("kcal", "");
         return new NutritionInfo(name, prot, fat, carb, kcal);
      }

      /**
       * Elements that are not JSON objects are skipped, so the list can be shorter than the array:
       * for [{...}, 5, {...}] it holds two entries.
       */
      public final ArrayList<NutritionInfo> parseNutritionList(JSONArray array) {
         ArrayList<NutritionInfo> list = new ArrayList<>();
         int length = array.length();

         for(int index = 0; index < length; ++index) {
            try {
               JSONObject jsonObject = array.getJSONObject(index);
               NutritionInfo info = this.parseNutrition(jsonObject);
               list.add(info);
            } catch (JSONException e) {
            }
         }

         return list;
      }
   }
}
