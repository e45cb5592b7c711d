/*
 * Connects the game to Firebase Cloud Messaging for fetching the registration token and for
 * subscribing to or leaving a topic. Each public call starts an asynchronous Firebase task and
 * returns at once. The result arrives later in a completion listener, or at once if setup throws,
 * and sendResult always packs it into JSON and hands it to ChannelUtils.onExtenInterRespone.
 */
package com.m2.m2frame;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.m2.sdk.ChannelUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase Cloud Messaging calls from the game. Each answer goes back under the name it was asked
 * with: {"result":"0"|"-1", "token" or "topic", "msg" on failure}.
 */
public class M2FCMService {
    private static final String TAG = "M2FCMService";

    public static void getToken() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // A failed task with no exception still reports msg "null" through
                    // String.valueOf, so the result is "-1", not "0".
                    if (task.isSuccessful())
                        sendResult("getFCMToken", "token", task.getResult(), null);
                    else
                        sendResult("getFCMToken", "token", "", String.valueOf(task.getException()));
                }
            });
        } catch (Exception e) {
            // e.g. no FirebaseApp in this process
            e.printStackTrace();
            sendResult("getFCMToken", "token", "", e.toString());
        }
    }

    /**
     * json: {"topic":"..."}
     */
    public static void subscribeToTopic(String json) {
        topicCall("subscribeToTopic", json);
    }

    /**
     * json: {"topic":"..."}
     */
    public static void unsubscribeFromTopic(String json) {
        topicCall("unsubscribeFromTopic", json);
    }

    /**
     * type: "subscribeToTopic" or "unsubscribeFromTopic", also the name of the answer.
     */
    private static void topicCall(final String type, String json) {
        // Starts as "" so the catch can still report a topic when the JSON has no "topic" key or
        // cannot be parsed.
        String topic = "";
        try {
            topic = new JSONObject(json).getString("topic");
            final String fTopic = topic;
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // Any type other than "subscribeToTopic" unsubscribes. For type "subscribeToTopic" and
            // json {"topic":"news"}, success sends {"result":"0","topic":"news"}.
            Task<Void> call = type.equals("subscribeToTopic") ? messaging.subscribeToTopic(topic) : messaging.unsubscribeFromTopic(topic);
            call.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    sendResult(type, "topic", fTopic, task.isSuccessful() ? null : String.valueOf(task.getException()));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(type, "topic", topic, e.toString());
        }
    }

    /**
     * msg null means success.
     */
    private static void sendResult(String type, String key, String value, String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            // For example, sendResult("getFCMToken","token","",e) gives
            // {"result":"-1","token":"","msg":e}. If a put fails, the error is printed and the
            // partly built object is still sent.
            jsonObject.put("result", msg == null ? "0" : "-1");
            jsonObject.put(key, value);
            if (msg != null)
                jsonObject.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, type + " " + jsonObject.toString());
        ChannelUtils.onExtenInterRespone(type, jsonObject.toString());
    }
}
