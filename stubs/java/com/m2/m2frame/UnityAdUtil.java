package com.m2.m2frame;

import android.util.Log;

/**
 * Stand-in for the Unity Ads ad wrapper (ad services are not part of this build).
 * getInstance and the members MainAdUtils calls, each only logging what it was asked.
 */
public class UnityAdUtil {
    private static final String TAG = "UnityAdUtil";

    private static UnityAdUtil mInstance;

    private UnityAdUtil() {

    }

    public static UnityAdUtil getInstance() {
        if (mInstance == null) {
            mInstance = new UnityAdUtil();
        }
        return mInstance;
    }

    public void showVideo() {
        Log.d(TAG, "showVideo: no ad network in this build");
    }
}
