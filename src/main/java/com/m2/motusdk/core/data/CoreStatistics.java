/*
 * Sends BI reports without waiting for them. Each report gathers game ids from SdkData and device
 * details from DeviceInfo into one JSON object, adds the event name and its data, and posts it on
 * a background thread. The reply is only logged, so a failed report is neither retried nor seen by
 * the caller.
 */
package com.m2.motusdk.core.data;

import android.util.Log;

import com.m2.motusdk.api.M2CommonCallback;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BI reports: each one is a single JSON POST to the BI host's /event.
 */
public class CoreStatistics {

    private static final String LOG = "CoreStatistics";

    public static void reportInstall() {
        // Install and start-up reports carry an empty data field.
        report("install", "");
    }

    public static void reportStartUp() {
        report("start_up", "");
    }

    public static void reportBiEvent(String eventName, String eventData) {
        report(eventName, eventData);
    }

    private static void report(final String event, String data) {
        JSONObject json = new JSONObject();
        // If a put throws, the fields already added are still sent in the post below.
        try {
            json.put("gameid", SdkData.gameId);
            json.put("bikey", SdkData.biKey);
            json.put("gamecode", SdkData.gameCode);
            json.put("channel", SdkData.channelId);
            json.put("platform", SdkData.platformId);
            json.put("deviceid", SdkData.getUniqueId());
            json.put("model", DeviceInfo.getModel());
            json.put("manufacturer", DeviceInfo.getManufacturer());
            json.put("osversion", DeviceInfo.getOsVersion());
            json.put("network", DeviceInfo.getNetworkType());
            json.put("appversion", DeviceInfo.getVersionName());
            json.put("screen", SdkData.getScreenSize(SdkData.getActivity()));
            json.put("time", SdkData.getServerTimeSeconds());
            json.put("event", event);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The post goes to SdkData's BI host with the path "/event" appended.
        AppUtils.httpPost(SdkData.getBiUrl("/event"), json.toString(), new M2CommonCallback() {
            @Override
            public void onResult(String result) {
                // Runs on the HTTP thread. result is "" when the post failed.
                Log.d(LOG, "report " + event + ": " + result);
            }
        });
    }
}
