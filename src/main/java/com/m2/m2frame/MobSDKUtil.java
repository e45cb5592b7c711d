/*
 * Singleton wrapper for push-notification calls from the game; of its methods, only getRId sends
 * anything back to Lua, replying with a registration id.
 */
package com.m2.m2frame;

import com.m2.sdk.ChannelUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *  Mob SDK Utils for Android
 *
 */

public class MobSDKUtil {
    static final String TAG = "MobSDKUtil";

    MobSDKUtil(){

    }

    public static MobSDKUtil getInstance(){
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        /**
         * Calls the holder's own getInstance, not the outer one, so the instance is built once,
         * when the holder class is first loaded.
         */
        private static final MobSDKUtil INSTANCE = getInstance();

        private static MobSDKUtil getInstance(){
            return new MobSDKUtil();
        }
    }

    public void init() {

    }

    public void clearLocalPush() {

    }

    public void clearLocalPushById(String info) {

    }

    public void showLocalPush(String msg) {

    }

    public void getRId() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("registrationId", "");   //需要替换为实际获取到的id
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply is a JSON object with a single "registrationId" key, sent under the
        // "mobsdkGetRId" name.
        ChannelUtils.onExtenInterRespone("mobsdkGetRId", jsonObject.toString());
    }

    public void getRegistrationId() {
        //fixme:参考平台文档调整
    }

    public void setAppForegroundHiddenNotification(){

    }

    public void cleanTags() {

    }

    public void addTags(String ext) {

    }

    public void deleteTags(String ext) {

    }

    public void addPushReceiver() {

    }
}
