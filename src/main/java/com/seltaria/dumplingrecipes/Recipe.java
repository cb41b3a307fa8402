/*
 * Holds one recipe read from JSON and includes a nested parser that turns a JSON array of recipe
 * objects into a list of Recipe instances. RecipeParser's constructor is private, so the static
 * factory field is the only parser instance, and RecipeLoader calls it. Most fields are final;
 * only mark and feeds can change after construction, through their setters.
 */
package com.seltaria.dumplingrecipes;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Recipe implements Serializable {

    /**
     * This is the one parser instance. It holds no state, so every caller can share it.
     */
    public static final RecipeParser factory = new RecipeParser();

    private final String title;
    private final int category;
    private final String ingredients;
    private final String direction;
    private final int number;
    private final int meal;
    private final String author;
    private final String kcal;
    /**
     * These two fields are not final because setMark and setFeeds update them after parsing.
     */
    private String mark;
    private int feeds;

    public Recipe(String title, int category, String ingredients, String direction, int number, int meal,
                  int isNew, String author, String kcal, String mark, int feeds) {
        this.title = title;
        this.category = category;
        this.ingredients = ingredients;
        this.direction = direction;
        this.number = number;
        this.meal = meal;
        this.author = author;
        this.kcal = kcal;
        this.mark = mark;
        this.feeds = feeds;
    }

    public String getAuthor() {
        return author;
    }

    public void setFeeds(int feeds) {
        this.feeds = feeds;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public int getCategory() {
        return category;
    }

    public String getDirection() {
        return direction;
    }

    public int getFeeds() {
        return feeds;
    }

    public String getIngredients() {
        return ingredients;
    }

    public String getKcal() {
        return kcal;
    }

    public String getMark() {
        return mark;
    }

    public int getMeal() {
        return meal;
    }

    public int getNumber() {
        return number;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Turns JSON into Recipe objects. parseRecipes is the public entry point, and parseRecipe
     * handles a single object.
     */
    public static final class RecipeParser {
        private RecipeParser() {

        }

        /**
         * Each key that is missing falls back to "" for strings or 0 for ints. So an empty object
         * {} still yields a Recipe with a blank title and category 0. With org.json, a value that
         * cannot be read as an int also gives 0.
         */
        private Recipe parseRecipe(JSONObject recipe) {
            final String title = recipe.optString("title", "");
            final int category = recipe.optInt("category", 0);
            final String ingredients = recipe.optString("ingredients", "");
            final String direction = recipe.optString("direction", "");
            final int number = recipe.optInt("number", 0);
            final int meal = recipe.optInt("meal", 0);
            final int isNew = recipe.optInt("new", 0);
            final String author = recipe.optString("author", "");
            final String kcal = recipe.optString("kcal", "");
            final String mark = recipe.optString("mark", "");
            final int feeds = recipe.optInt("feeds", 0);
            return new Recipe(title, category, ingredients, direction, number, meal, isNew, author,
                    kcal, mark, feeds);
        }

        /**
         * Keeps the input order. An element that is not a JSON object makes getJSONObject throw,
         * and that element is skipped, so the list can be shorter than the array. For example,
         * [{"title":"A"}, 5, {}] gives two recipes, and an empty array gives an empty list.
         */
        public ArrayList<Recipe> parseRecipes(JSONArray array) {
            ArrayList<Recipe> recipes = new ArrayList<>();
            for (int i = 0, len = array.length(); i < len; i++) {
                try {
                    JSONObject o = array.getJSONObject(i);
                    recipes.add(parseRecipe(o));
                } catch (JSONException ignored) {
                }
            }
            return recipes;
        }
    }
}
