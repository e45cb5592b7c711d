/*
 * Static entry point for the game. Each method fetches the default M2SDK2 from ImplLoader on every
 * call and passes its arguments on unchanged, so this class holds no state of its own. getSDKInfo,
 * requestPermissions and onRequestPermissionsResult answer directly. requestProductInfo and
 * getBindInfo answer through the callback they are given, and other results go to the
 * M2InitCallback passed to initSDK.
 */
package com.m2.motusdk.api;

import android.app.Activity;
import android.content.Intent;

import com.m2.motusdk.impl.ImplLoader;
import com.m2.motusdk.impl.M2SDK2;

/**
 * The game's entry to the SDK. Every call hands on to the loaded M2SDK2 implementation.
 */
public class M2SDK {

    /**
     * The callback given here is the one the SDK later uses for its pay, permission and other
     * results.
     */
    public static void initSDK(Activity activity, M2InitCallback callback) {
        ImplLoader.getDefaultImpl().init(activity, callback);
    }

    public static void login(String param) {
        ImplLoader.getDefaultImpl().login(param);
    }

    public static void switchAccount(String param) {
        ImplLoader.getDefaultImpl().switchAccount(param);
    }

    public static void logout(String param) {
        ImplLoader.getDefaultImpl().logout(param);
    }

    public static void accountInfo() {
        ImplLoader.getDefaultImpl().accountInfo();
    }

    public static void share(String param) {
        ImplLoader.getDefaultImpl().share(param);
    }

    public static void pay(String param) {
        ImplLoader.getDefaultImpl().pay(param);
    }

    /**
     * The product info arrives through this callback, not through M2InitCallback.
     */
    public static void requestProductInfo(String param, M2CommonCallback callback) {
        ImplLoader.getDefaultImpl().requestProductInfo(param, callback);
    }

    public static void checkOrder(String param) {
        ImplLoader.getDefaultImpl().checkOrder(param);
    }

    /**
     * Answers synchronously with the implementation's string.
     */
    public static String getSDKInfo() {
        return ImplLoader.getDefaultImpl().getSDKInfo();
    }

    public static void setConfig(String param) {
        ImplLoader.getDefaultImpl().setConfig(param);
    }

    public static void sendBiEvent(String eventName) {
        ImplLoader.getDefaultImpl().sendBiEvent(eventName);
    }

    public static void bindAccount() {
        ImplLoader.getDefaultImpl().bindAccount();
    }

    public static void bindPhone() {
        ImplLoader.getDefaultImpl().bindPhone();
    }

    public static void getBindInfo(M2CommonCallback callback) {
        ImplLoader.getDefaultImpl().getBindInfo(callback);
    }

    public static void accountDelete() {
        ImplLoader.getDefaultImpl().accountDelete();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ImplLoader.getDefaultImpl().onActivityResult(requestCode, resultCode, data);
    }

    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The boolean comes straight from the implementation, so the game can tell whether the
        // result was taken.
        return ImplLoader.getDefaultImpl().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onResume() {
        // The resume is forwarded as the implementation's onStart with an empty parameter.
        ImplLoader.getDefaultImpl().onStart("");
    }

    // Dismisses the SDK's dialogs and detaches the billing listeners
    public static void onDestroy() {
        ImplLoader.getDefaultImpl().onPause();
    }

    /**
     * True when a permission request was started; its answer, granted or not, then comes through
     * M2InitCallback.onPermissionsOK.
     */
    public static boolean requestPermissions(Activity activity) {
        M2SDK2 impl = ImplLoader.getDefaultImpl();
        // Nothing is asked when runtime permissions are not supported or every permission is
        // already held. A false result then tells the game not to wait for onPermissionsOK.
        if (impl.isSupported() && !impl.hasPermission(activity)) {
            impl.requestPermissions();
            return true;
        }
        return false;
    }
}
