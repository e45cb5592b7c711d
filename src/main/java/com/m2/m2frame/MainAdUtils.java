/*
 * Routes video-ad playback and activity lifecycle calls from the game to the per-network ad
 * helpers.
 */
package com.m2.m2frame;

public class MainAdUtils {
    public static void init(){

    }

    public static void showVideo(String network){

        // An unmatched name shows nothing, and a null name throws NullPointerException in the
        // string switch.
        switch (network){
            case "admob":
                AdmobUtil.getInstance().showVideo();
                break;
            case "fbad":
                FBAdUtil.getInstance().showVideo();
                break;
            case "irons":
                IronSourceUtil.getInstance().showVideo();
                break;
            case "unity":
                UnityAdUtil.getInstance().showVideo();
                break;
            case "vungle":
                VungleUtil.getInstance().showVideo();
                break;
            case "GDTSDK":
                GDTSdkUtil.getInstance().showVideo();
                break;

        }

    }

    /**
     * Only IronSource receives pause and resume, and only Facebook ads receive destroy.
     */
    public static void onPause(){
        IronSourceUtil.getInstance().onPause();
    }

    public static void onResume(){
        IronSourceUtil.getInstance().onResume();
    }

    public static void onDestroy(){
        FBAdUtil.getInstance().onDestroy();
    }

}
