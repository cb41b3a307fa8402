/*
 * Wraps a set of crash report files under one identifier as a Java-type Report, treating the first
 * file as the primary one and offering removal that logs and deletes each file.
 */
package com.crashlytics.android.core;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import sdk.core.android.runtime.SdkRuntime;

class JavaReport implements Report {
   private final Map<String, String> customHeaders;
   private final File[] files;
   private final String identifier;

   public JavaReport(String identifier, File[] files) {
      this.files = files;
      this.customHeaders = new HashMap<>(ReportConstants.HEADER_CAPACITY);
      this.identifier = identifier;
   }

   @Override
   public File[] getFiles() {
      return this.files;
   }

   @Override
   public String getFileName() {
      // Assumes at least one file; an empty array throws ArrayIndexOutOfBoundsException here and
      // in getFile.
      return this.files[0].getName();
   }

   @Override
   public File getFile() {
      return this.files[0];
   }

   @Override
   public String getIdentifier() {
      return this.identifier;
   }

   @Override
   public Type getType() {
      return Type.JAVA;
   }

   @Override
   public Map<String, String> getCustomHeaders() {
      // Nothing in this class adds headers, so callers get an empty map they cannot modify.
      return Collections.unmodifiableMap(this.customHeaders);
   }

   @Override
   public void remove() {
      File[] reportFiles = this.files;
      int count = reportFiles.length;

      for(int index = 0; index < count; ++index) {
         File file = reportFiles[index];
         SdkRuntime.getLogger().log("CrashlyticsCore", "Removing invalid report file at " + file.getPath());
         // Files are deleted in array order, and the loop continues whatever delete returns.
         file.delete();
      }

   }
}
