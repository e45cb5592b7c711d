/*
 * Thin wrappers over one private SharedPreferences file named "m2sdk". Every key from every caller
 * shares that one namespace, so the same key name used in two places overwrites. Writes use apply,
 * so reads see them at once while they reach disk in the background.
 */
package com.m2.motusdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.m2.motusdk.core.data.SdkData;

import java.util.Set;

/**
 * The SDK's saved values, all in one SharedPreferences file. The forms without a Context use the
 * SDK's current activity (SdkData.getActivity()).
 */
public class PrefsUtils {

    private static final String FILE_NAME = "m2sdk";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        // The forms without a Context fail with a NullPointerException while SdkData.getActivity()
        // is null.
        return getString(SdkData.getActivity(), key, defValue);
    }

    public static void putString(String key, String value) {
        putString(SdkData.getActivity(), key, value);
    }

    public static int getInt(String key, int defValue) {
        return prefs(SdkData.getActivity()).getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs(SdkData.getActivity()).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static Set<String> getStringSet(Context context, String key, Set<String> defValue) {
        // Android asks that the returned set not be changed in place; store a new set through
        // putStringSet instead.
        return prefs(context).getStringSet(key, defValue);
    }

    public static void putStringSet(Context context, String key, Set<String> value) {
        prefs(context).edit().putStringSet(key, value).apply();
    }
}
