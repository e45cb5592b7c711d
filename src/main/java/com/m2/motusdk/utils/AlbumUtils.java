/*
 * Copies an existing image file into the shared Pictures collection along one of two paths, chosen
 * by the OS version. From Android Q it inserts a MediaStore row and streams the bytes into it,
 * which needs no storage permission. Below Q it writes into the public Pictures directory and then
 * asks the media scanner to index the file. Both paths share copy, and any exception becomes a
 * null result.
 */
package com.m2.motusdk.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an image into the device gallery.
 */
public class AlbumUtils {

    /**
     * Returns the saved image's content uri (Android Q and above) or file path (below), or null
     * when the file is missing or the copy fails.
     */
    public static String saveToAlbum(Activity activity, String path) {
        File file = new File(path);
        // Also rejects paths that do not exist and paths that point to a directory.
        if (!file.isFile()) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                // The image lands in Pictures, and the file name becomes its display name.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the provider refuses the row.
                if (uri == null) {
                    return null;
                }
                // If openOutputStream returns null, copy throws and the catch below turns that
                // into null.
                copy(file, activity.getContentResolver().openOutputStream(uri));
                return uri.toString();
            }
            // Writing here below Q needs WRITE_EXTERNAL_STORAGE, which
            // PermissionUtils.requestStoragePermission asks for.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            File target = new File(dir, file.getName());
            // An existing file with the same name in Pictures is overwritten.
            copy(file, new FileOutputStream(target));
            // Lets the gallery list the new file
            MediaScannerConnection.scanFile(activity, new String[]{target.getAbsolutePath()}, null, null);
            return target.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Closes both streams when done, so callers pass a fresh output stream and must not reuse it.
     */
    private static void copy(File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read signals the end of the file.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
