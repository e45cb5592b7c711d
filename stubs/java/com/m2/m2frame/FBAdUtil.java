package com.m2.m2frame;

import android.util.Log;

/**
 * Stand-in for the Facebook Audience Network ad wrapper (ad services are not part of this build).
 * getInstance and the members MainAdUtils calls, each only logging what it was asked.
 */
public class FBAdUtil {
    private static final String TAG = "FBAdUtil";

    private static FBAdUtil mInstance;

    private FBAdUtil() {

    }

    public static FBAdUtil getInstance() {
        if (mInstance == null) {
            mInstance = new FBAdUtil();
        }
        return mInstance;
    }

    public void showVideo() {
        Log.d(TAG, "showVideo: no ad network in this build");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }
}
