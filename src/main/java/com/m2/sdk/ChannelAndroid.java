/*
 * Holds channel state in statics: a platform id that setPlatform stores and getCurrentPlatform
 * returns, an ad id, and the pay-data URL, which is read once when the class loads.
 */
package com.m2.sdk;

import com.m2.m2frame.PlatformInfo;

public class ChannelAndroid {

    private static int platform = 0;

    public static String adId = "0";

    // 计费地址, from manifest meta-data PAYDATA_URL
    public static String getPaydataUrl = PlatformInfo.getInfoWithKey("PAYDATA_URL", "");

    public static void setPlatform(int platformId) {
        platform = platformId;
    }

    public static int getCurrentPlatform() {
        return platform;
    }
}
