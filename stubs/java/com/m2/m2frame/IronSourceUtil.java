package com.m2.m2frame;

import android.util.Log;

/**
 * Stand-in for the ironSource ad wrapper (ad services are not part of this build).
 * getInstance and the members MainAdUtils calls, each only logging what it was asked.
 */
public class IronSourceUtil {
    private static final String TAG = "IronSourceUtil";

    private static IronSourceUtil mInstance;

    private IronSourceUtil() {

    }

    public static IronSourceUtil getInstance() {
        if (mInstance == null) {
            mInstance = new IronSourceUtil();
        }
        return mInstance;
    }

    public void showVideo() {
        Log.d(TAG, "showVideo: no ad network in this build");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }
}
