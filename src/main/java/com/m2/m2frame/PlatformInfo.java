/*
 * Reads application meta-data values from the manifest as strings and keeps a few device
 * identifiers in static fields for other code to read. distinctId is filled in by
 * TDSDKUtil.onCreate.
 */
package com.m2.m2frame;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Settings from the manifest's meta-data, and the device ids the frame collects.
 */
public class PlatformInfo {

    public static String adjustADID = "";

    public static String googleADID = "";

    public static String distinctId = "";

    /**
     * Numeric meta-data values come back as their text, e.g. "2". def when the key is absent.
     */
    public static String getInfoWithKey(Context context, String key, String def) {
        try {
            // A NameNotFoundException for the app's own package is printed, and def is returned.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = appInfo.metaData.get(key);
            if (value != null)
                return value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return def;
    }

    public static String getInfoWithKey(String key, String def) {
        // Does the same lookup, using GoogleAppBaseData.getApplication() as the Context.
        return getInfoWithKey(GoogleAppBaseData.getApplication(), key, def);
    }
}
