/*
 * Keeps analytics calls in memory and in the log for the tests to inspect.
 */
package cn.thinkingdata.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the analytics SDK behind com.m2.m2frame.TDSDKUtil (not served here). It keeps what
 * it is asked in memory (records, userProperties) and logs and prints each call; nothing is sent anywhere.
 */
public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingAnalyticsSDK";

    private static ThinkingAnalyticsSDK sInstance;

    // calibrated time minus local time, in ms
    private static long timeOffset = 0;

    private final Context context;
    private final String distinctId = UUID.randomUUID().toString();
    private String accountId = "";
    private final JSONObject superProperties = new JSONObject();
    // event name -> start of timeEvent (elapsed ms)
    private final Map<String, Long> eventTimers = new HashMap<>();

    /**
     * Every event and user operation in order: {"#type","#event_name","#time","#distinct_id",
     * "#account_id","properties"}.
     */
    public final List<JSONObject> records = new ArrayList<>();

    // the user profile built by user_set / user_setOnce / user_add
    public final JSONObject userProperties = new JSONObject();

    private ThinkingAnalyticsSDK(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ThinkingAnalyticsSDK sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ThinkingAnalyticsSDK(context);
            log("init distinctId = " + sInstance.distinctId);
        }
        return sInstance;
    }

    /**
     * timestamp: the current time in ms from a trusted clock; event times follow it from now on.
     */
    public static void calibrateTime(long timestamp) {
        timeOffset = timestamp - System.currentTimeMillis();
        log("calibrateTime " + timestamp);
    }

    public String getDistinctId() {
        return distinctId;
    }

    public void login(String accountId) {
        this.accountId = accountId;
        log("login " + accountId);
    }

    public void logout() {
        log("logout " + accountId);
        accountId = "";
    }

    public void setSuperProperties(JSONObject properties) {
        copy(properties, superProperties);
        log("setSuperProperties " + superProperties);
    }

    public void timeEvent(String eventName) {
        eventTimers.put(eventName, SystemClock.elapsedRealtime());
        log("timeEvent " + eventName);
    }

    /**
     * properties may be null. An event started with timeEvent gets "#duration" in seconds.
     */
    public void track(String eventName, JSONObject properties) {
        JSONObject props = new JSONObject();
        copy(superProperties, props);
        if (properties != null)
            copy(properties, props);
        Long start = eventTimers.remove(eventName);
        try {
            if (start != null)
                props.put("#duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Events record only super properties and the given ones; the real SDK also adds its
        // preset device properties (#os, #device_model and others) to each event, which the stub
        // does not.
        record("track", eventName, props);
    }

    public void user_set(JSONObject properties) {
        copy(properties, userProperties);
        record("user_set", "", properties);
    }

    public void user_setOnce(JSONObject properties) {
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (!userProperties.has(key))
                    userProperties.put(key, properties.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        record("user_setOnce", "", properties);
    }

    public void user_add(JSONObject properties) {
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                userProperties.put(key, userProperties.optDouble(key, 0) + properties.getDouble(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        record("user_add", "", properties);
    }

    /**
     * The device facts every event would carry.
     */
    public JSONObject getPresetProperties() {
        JSONObject preset = new JSONObject();
        try {
            preset.put("#os", "Android");
            preset.put("#os_version", Build.VERSION.RELEASE);
            preset.put("#device_model", Build.MODEL);
            preset.put("#bundle_id", context.getPackageName());
            preset.put("#app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return preset;
    }

    private void record(String type, String eventName, JSONObject properties) {
        JSONObject item = new JSONObject();
        try {
            item.put("#type", type);
            item.put("#event_name", eventName);
            item.put("#time", System.currentTimeMillis() + timeOffset);
            item.put("#distinct_id", distinctId);
            item.put("#account_id", accountId);
            item.put("properties", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        records.add(item);
        log(item.toString());
    }

    private static void copy(JSONObject from, JSONObject to) {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                to.put(key, from.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Logs what the stand-in was asked and prints it, one line, as the bridge stand-in prints. */
    private static void log(String msg) {
        Log.d(TAG, msg);
        System.out.println("[analytics] " + TAG + " " + msg);
    }
}
