/*
 * Wraps one ThinkingAnalyticsSDK instance behind a lazily created singleton, so the game can log
 * in and out, set super and user properties, and track or time events. onCreate must run first: it
 * creates the SDK instance and copies its distinct id into PlatformInfo.distinctId, and every
 * other instance method dereferences that field. JSON arguments are parsed here and passed on as
 * JSONObject.
 */
package com.m2.m2frame;

import android.app.Application;
import android.util.Log;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics calls from the game. The arguments are the game's JSON strings; bad JSON is printed
 * and the call dropped.
 */
public class TDSDKUtil {
    private static final String TAG = "TDSDKUtil";

    private static TDSDKUtil mTDSDKUtil;

    /**
     * Null until onCreate runs, so calls made before it throw NullPointerException.
     */
    private ThinkingAnalyticsSDK instance;

    private TDSDKUtil() {

    }

    public static TDSDKUtil getInstance() {
        if (mTDSDKUtil == null) {
            mTDSDKUtil = new TDSDKUtil();
        }
        return mTDSDKUtil;
    }

    public void onCreate(Application application) {
        instance = ThinkingAnalyticsSDK.sharedInstance(application);
        PlatformInfo.distinctId = instance.getDistinctId();
        Log.d(TAG, "onCreate distinctId = " + PlatformInfo.distinctId);
    }

    public void login(String accountId) {
        instance.login(accountId);
    }

    public void logout() {
        instance.logout();
    }

    public void setSuperProperties(String jsonstring) {
        try {
            instance.setSuperProperties(new JSONObject(jsonstring));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * {"eventName":"...","properties":{...}}; properties may be left out.
     */
    public void trackEvent(String jsonstring) {
        try {
            JSONObject jsonObject = new JSONObject(jsonstring);
            // A missing eventName throws JSONException and drops the event. A missing or
            // non-object properties value becomes null.
            instance.track(jsonObject.getString("eventName"), jsonObject.optJSONObject("properties"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * eventName: the plain event name; its next track carries the duration.
     */
    public void timeEvent(String eventName) {
        instance.timeEvent(eventName);
    }

    public void userSet(String jsonstring) {
        try {
            instance.user_set(new JSONObject(jsonstring));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void userSetOnce(String jsonstring) {
        try {
            instance.user_setOnce(new JSONObject(jsonstring));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void userAdd(String jsonstring) {
        try {
            instance.user_add(new JSONObject(jsonstring));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPresetPropertiesString() {
        return instance.getPresetProperties().toString();
    }

    public void calibrateTime(long timestamp) {
        // This is a static call on the SDK class, so it does not need onCreate to have run.
        ThinkingAnalyticsSDK.calibrateTime(timestamp);
    }

    public void onStartHotfix() {
        // Pairs with onEndHotfix. Both use the name "hotfix", so the track in onEndHotfix carries
        // the time since this call.
        instance.timeEvent("hotfix");
    }

    public void onEndHotfix() {
        instance.track("hotfix", null);
    }
}
