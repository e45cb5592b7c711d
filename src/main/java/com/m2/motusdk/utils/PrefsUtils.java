package com.m2.motusdk.utils;

import android.content.Context;

import com.m2.motusdk.core.data.SdkData;

/**
 * PrefsUtils2 for the SDK's current activity (SdkData.getActivity()).
 */
public class PrefsUtils {

    public static String getString(String key, String defValue) {
        return PrefsUtils2.getString(SdkData.getActivity(), key, defValue);
    }

    public static void putString(String key, String value) {
        PrefsUtils2.putString(SdkData.getActivity(), key, value);
    }

    public static int getInt(String key, int defValue) {
        return PrefsUtils2.prefs(SdkData.getActivity()).getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        PrefsUtils2.prefs(SdkData.getActivity()).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PrefsUtils2.getBoolean(context, key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PrefsUtils2.putBoolean(context, key, value);
    }
}
