package com.m2.m2frame;

import android.util.Log;

/**
 * Stand-in for the ironSource ad wrapper (ad services are not part of this build).
 * getInstance and the members MainAdUtils calls, each only logging and printing what it was asked.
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
        log("showVideo: no ad network in this build");
    }

    public void onPause() {
        log("onPause");
    }

    public void onResume() {
        log("onResume");
    }

    /** Logs what the stand-in was asked and prints it, one line, as the bridge stand-in prints. */
    private static void log(String msg) {
        Log.d(TAG, msg);
        System.out.println("[ad] " + TAG + " " + msg);
    }
}
