/*
 * Callbacks through which the SDK reports results to the game, most of them as a string.
 * onPermissionsOK fires after any permission answer, whether the permissions were granted or not.
 */
package com.m2.motusdk.api;

/**
 * The game's listener for every SDK result, handed in through M2SDK.initSDK.
 */
public interface M2InitCallback {
    void onInitSuccess(String result);

    void onShareRespone(String result);

    void onLoginRespone(String result);

    void onSwitchRespone(String result);

    void onPwdChangeRespone(String result);

    void onPayRespone(String result);

    void onBindRespone(String result, M2CommonCallback callback);

    void onPermissionsOK();

    void onLog(int logType, String log);

    void onAccountDel(String result);
}
