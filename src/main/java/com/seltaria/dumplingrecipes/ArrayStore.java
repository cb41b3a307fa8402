/*
 * Application entry point that enables MultiDex before anything else loads, lets onCreate run at
 * most once, skips normal start-up when required splits are missing, and turns on Firebase
 * Realtime Database disk persistence.
 */
package com.seltaria.dumplingrecipes;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;
import com.google.firebase.database.FirebaseDatabase;

public final class ArrayStore extends Application {
   private boolean onCreateCalled;

   private void initialize() {
   }

   @Override
   protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);
      // This runs before onCreate, so classes from secondary dex files can be loaded later.
      MultiDex.install(this);
   }

   @Override
   public void onCreate() {
      if (this.onCreateCalled) {
         throw new IllegalStateException("The onCreate method must be invoked at most once.");
      } else {
         this.onCreateCalled = true;
         // Skip normal start-up when the app gets disabled for missing splits.
         if (!MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) {
            super.onCreate();
            this.initialize();
         }
         // This runs even when start-up was skipped, and persistence must be set before any other
         // database use.
         FirebaseDatabase.getInstance().setPersistenceEnabled(true);
      }
   }
}
