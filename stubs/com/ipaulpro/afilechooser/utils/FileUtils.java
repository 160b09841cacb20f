// Stand-in written for this project: a small working replacement for aFileChooser's FileUtils
// (com.ipaulpro.afilechooser.utils), which cannot be had here; only the members the app calls.
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

    private FileUtils() {
    }

    /** The file system path of a file:// or content:// uri, or null when none is known. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }
        String column = MediaStore.MediaColumns.DATA;
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {column}, null, null,
                    null);
        } catch (IllegalArgumentException e) {
            return null; // the provider has no such column
        }
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            int index = cursor.getColumnIndex(column);
            return index < 0 ? null : cursor.getString(index);
        } finally {
            cursor.close();
        }
    }
}
