/*
 * One static timestamp guards every button that calls isFastClick, so the 500 ms window is shared
 * across screens: a tap on one button blocks a tap on another.
 */
package com.m2.motusdk.utils;

import android.os.SystemClock;

/**
 * Guards buttons against repeated taps.
 */
public class ClickUtils {

    private static final long MIN_INTERVAL = 500;

    // -1: no click accepted yet
    private static long lastClickTime = -1;

    /**
     * True within 500 ms of the last accepted click. A fast click is not accepted, so it does not
     * restart the interval.
     */
    public static boolean isFastClick() {
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < MIN_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
