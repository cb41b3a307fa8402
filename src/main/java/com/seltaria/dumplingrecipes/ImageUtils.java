package com.seltaria.dumplingrecipes;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    public static int getExifRotation(File imageFile) {
        if (imageFile == null) return 0;

        try {
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            // We only recognize a subset of orientation tag values.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;

                default:
                    return ExifInterface.ORIENTATION_UNDEFINED;
            }

        } catch (IOException e) {
            // Unreadable file: return undefined orientation.
            return 0;
        }
    }

    /**
     * Returns a file for the given file or content URI, or null if none can be resolved.
     */
    public static File getFileFromUri(Context context, ContentResolver resolver, Uri uri) {
        if (uri == null) return null;
        Cursor cursor = null;

        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());

        } else if ("content".equals(uri.getScheme())) {

            String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME};
            try {
                cursor = resolver.query(uri, filePathColumn, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    // Gallery3d URIs are read from the display name column.
                    int columnIndex;
                    if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                        columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                    } else {
                        columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    }

                    if (columnIndex != -1) {
                        String filePath = cursor.getString(columnIndex);
                        if (!TextUtils.isEmpty(filePath)) {
                            return new File(filePath);
                        }
                    }
                }
                // No usable path column: fall back to copying the file.
                return copyUriToFile(context, resolver, uri);

            } catch (IllegalArgumentException e) {
                // Fallback to copying the file.
                File file = copyUriToFile(context, resolver, uri);
                return file;

            } catch (SecurityException e) {
                // Permission denied.
                return null;
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return null;
    }

    /**
     * A utility method to create a temporary image file and return its path.
     *
     * @param context the current Context.
     * @return the file path of the created temp file.
     * @throws IOException if the temp file cannot be created.
     */
    private static String createTempImageFile(Context context) throws IOException {
        File file = File.createTempFile("image", "tmp", context.getCacheDir());
        return file.getAbsolutePath();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Copies the file given by {@code uri} to the application's cache directory. It is up to the
     * caller to clean up the returned file after they are done with it.
     */
    private static File copyUriToFile(Context context, ContentResolver resolver, Uri uri) {
        if (uri == null) return null;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            ParcelFileDescriptor parcelFD = resolver.openFileDescriptor(uri,"r");
            FileDescriptor imgSource = parcelFD.getFileDescriptor();
            inputStream = new FileInputStream(imgSource);
            String filepath = createTempImageFile(context);
            outputStream = new FileOutputStream(filepath);
            byte[] buffer = new byte[4096];
            int length = -1;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            File copiedFile = new File(filepath);
            return copiedFile;

        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }
}
