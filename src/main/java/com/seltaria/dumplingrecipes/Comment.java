/*
 * Holds one user comment and turns it into a string-keyed map for writing to the Firebase Realtime
 * Database. @IgnoreExtraProperties lets Firebase skip keys in stored data that have no matching
 * field.
 */
package com.seltaria.dumplingrecipes;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public final class Comment {

    private String uid;
    private String author;
    private String body;
    private String photoUser;
    private Map<String, Boolean> stars;
    private int starCount;

    /**
     * The int argument goes straight into starCount while the stars map starts empty, so the count
     * does not come from the map's size.
     */
    public Comment(String uid, String author, String body, int stars, String photoUser) {
        this.uid = uid;
        this.author = author;
        this.body = body;
        this.photoUser = photoUser;
        this.stars = new HashMap<>();
        this.starCount = stars;
    }

    @Exclude
    public final Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        // A null author stops the method with NullPointerException before any map is returned. The
        // other fields are put in as they are, nulls included.
        if (author == null)
            throw new NullPointerException();
        result.put("author", author);
        result.put("body", body);
        result.put("starCount", starCount);
        result.put("stars", stars);
        result.put("photoUser", photoUser);
        return result;
    }

}
