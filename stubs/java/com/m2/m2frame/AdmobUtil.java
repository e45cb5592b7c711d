package com.m2.m2frame;

import android.util.Log;

/**
 * Stand-in for the AdMob ad wrapper (ad services are not part of this build).
 * getInstance and the members MainAdUtils calls, each only logging and printing what it was asked.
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
        log("showVideo: no ad network in this build");
    }

    /** Logs what the stand-in was asked and prints it, one line, as the bridge stand-in prints. */
    private static void log(String msg) {
        Log.d(TAG, msg);
        System.out.println("[ad] " + TAG + " " + msg);
    }
}
