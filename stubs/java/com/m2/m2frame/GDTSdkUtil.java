package com.m2.m2frame;

import android.util.Log;

/**
 * Stand-in for the GDT (Tencent) ad wrapper (ad services are not part of this build).
 * getInstance and the members MainAdUtils calls, each only logging and printing what it was asked.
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
        log("showVideo: no ad network in this build");
    }

    /** Logs what the stand-in was asked and prints it, one line, as the bridge stand-in prints. */
    private static void log(String msg) {
        Log.d(TAG, msg);
        System.out.println("[ad] " + TAG + " " + msg);
    }
}
