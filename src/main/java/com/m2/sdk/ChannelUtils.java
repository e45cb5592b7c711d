/*
 * Forwards SDK results to the game script. Each on…Respone method passes its string unchanged to
 * the Lua global function of the same name through Cocos2dxLuaJavaBridge. onExtenInterRespone
 * first wraps a type and a value into one JSON string. actionActivity is a shared static that
 * getActivity returns, and nothing here assigns it.
 */
package com.m2.sdk;

import com.m2.m2frame.AppActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands SDK results to the game script, one global Lua function per kind of result.
 */
public class ChannelUtils {

    /**
     * Stays null until other code assigns it, and getActivity returns whatever is stored at the
     * time of the call.
     */
    public static AppActivity actionActivity;

    public static AppActivity getActivity() {
        return actionActivity;
    }

    public static void onInitedRespone(String param) {
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onInitedRespone", param);
    }

    public static void onLogoutRespone(String param) {
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onLogoutRespone", param);
    }

    public static void onShareRespone(String param) {
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onShareRespone", param);
    }

    public static void onLoginRespone(String param) {
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onLoginRespone", param);
    }

    public static void onPayRespone(String param) {
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onPayRespone", param);
    }

    /**
     * Extension answers go to one Lua function as {"type":type,"data":value}; value is passed as a
     * string, not parsed.
     */
    public static void onExtenInterRespone(String type, String value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            // With org.json, putting a null value removes the key, so onExtenInterRespone("x",
            // null) sends {"type":"x"}.
            jsonObject.put("data", value);
        } catch (JSONException e) {
            // A null type makes put throw. The trace is printed and the object is sent with only
            // the fields put so far, for example {}.
            e.printStackTrace();
        }
        // This runs even after a failed put, so the script always receives a call for each answer.
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onExtenInterRespone", jsonObject.toString());
    }
}
