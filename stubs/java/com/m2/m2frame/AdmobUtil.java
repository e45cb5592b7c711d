package com.m2.m2frame;

import android.util.Log;

/**
 * Stand-in for the AdMob ad wrapper (ad services are not part of this build).
 * getInstance and the members MainAdUtils calls, each only logging what it was asked.
 */
public class AdmobUtil {
    private static final String TAG = "AdmobUtil";

    private static AdmobUtil mInstance;

    private AdmobUtil() {

    }

    public static AdmobUtil getInstance() {
        if (mInstance == null) {
            mInstance = new AdmobUtil();
        }
        return mInstance;
    }

    public void showVideo() {
        Log.d(TAG, "showVideo: no ad network in this build");
    }
}
