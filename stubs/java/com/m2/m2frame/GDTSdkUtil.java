package com.m2.m2frame;

import android.util.Log;

/**
 * Stand-in for the GDT (Tencent) ad wrapper (ad services are not part of this build).
 * getInstance and the members MainAdUtils calls, each only logging what it was asked.
 */
public class GDTSdkUtil {
    private static final String TAG = "GDTSdkUtil";

    private static GDTSdkUtil mInstance;

    private GDTSdkUtil() {

    }

    public static GDTSdkUtil getInstance() {
        if (mInstance == null) {
            mInstance = new GDTSdkUtil();
        }
        return mInstance;
    }

    public void showVideo() {
        Log.d(TAG, "showVideo: no ad network in this build");
    }
}
