package com.google.firebase.appindexing;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Firebase App Indexing's Indexable: a page of the app described for the index. */
public interface Indexable {

    /** Collects name, description, image and URL; the built indexable shows them as its text. */
    class Builder {
        private final Map<String, String> properties = new LinkedHashMap<>();

        public Builder setName(String name) {
            properties.put("name", name);
            return this;
        }

        public Builder setDescription(String description) {
            properties.put("description", description);
            return this;
        }

        public Builder setImage(String url) {
            properties.put("image", url);
            return this;
        }

        public Builder setUrl(String url) {
            properties.put("url", url);
            return this;
        }

        public Indexable build() {
            final String text = "Indexable" + properties;
            return new Indexable() {
                @Override
                public String toString() {
                    return text;
                }
            };
        }
    }
}
