/*
 * Asks for storage and phone-state permissions and records the outcome in the static
 * permissionsGranted flag. checkPermissions and requestStoragePermission test first and request
 * only when something is missing, while requestPermissions asks unconditionally through the SDK's
 * current activity. Every request uses code 1040, so the host activity's result callback must
 * reach onRequestPermissionsResult, which sets the flag and notifies the game.
 */
package com.m2.motusdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.m2.motusdk.core.data.SdkData;

/**
 * Runtime permissions the SDK asks for. All requests use one request code, and their result
 * comes back through onRequestPermissionsResult.
 */
public class PermissionUtils {

    private static final int REQUEST_CODE = 1040;

    /**
     * hasPermission(Activity) is true only when both of these are held.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Set by the last check and by the last request result: whether every permission was granted.
     */
    public static boolean permissionsGranted = false;

    public static boolean isSupported() {
        // Runtime permissions exist from Android M (API 23); below it, permissions are granted at
        // install.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermission(Activity activity) {
        for (String permission : PERMISSIONS) {
            if (!hasPermission(activity, permission)) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions() {
        // Uses SdkData's activity rather than a passed one, so the answer arrives at that
        // activity's result callback.
        ActivityCompat.requestPermissions(SdkData.getActivity(), PERMISSIONS, REQUEST_CODE);
    }

    public static void checkPermissions(Activity activity) {
        // When everything is already held, no request is made and no onPermissionsOK call follows.
        permissionsGranted = hasPermission(activity);
        if (!permissionsGranted) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
        }
    }

    public static void requestStoragePermission(Activity activity) {
        // Only storage is checked here, so the flag then says nothing about phone state.
        permissionsGranted = hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!permissionsGranted) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        }
    }

    /**
     * True when the result answers the SDK's own request. Every answer, granted or not, settles
     * the request through onPermissionsOK; permissionsGranted tells whether all were granted (an
     * empty result means the request was interrupted, which counts as not granted).
     */
    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        // For example, results {GRANTED, DENIED} give false, and results {GRANTED, GRANTED} give
        // true.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        permissionsGranted = granted;
        // Called on every answer to code 1040, including denials, so the game must read
        // permissionsGranted rather than treat this call as success.
        SdkData.getInitCallback().onPermissionsOK();
        return true;
    }
}
