/*
 * Shows the search layout and, when started with the search action, reads the query string from
 * the intent extras.
 */
package com.seltaria.dumplingrecipes;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class SearchActivity extends AppCompatActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_search);
      Intent intent = this.getIntent();
      // Any other action, such as a launcher start, only shows the layout.
      if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
         this.getIntent().getStringExtra(SearchManager.QUERY);
      }

   }
}
