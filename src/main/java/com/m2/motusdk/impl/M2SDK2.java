/*
 * Declares every operation the game layer calls on a platform SDK: configuration, init, account
 * flows, payment and order checks, sharing, permissions, event reporting, and forwarding of
 * Activity lifecycle callbacks. ImplLoader creates the implementation reflectively and throws if
 * the class does not implement this interface. Most operations take one string parameter, and
 * several report back through callback arguments.
 */
package com.m2.motusdk.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import com.m2.motusdk.api.M2CommonCallback;
import com.m2.motusdk.api.M2InitCallback;

public interface M2SDK2 {
  void setConfig(String config);

  String getSDKInfo();

  /**
   * In the shown implementations, init stores the activity and callback that later calls read
   * back, so it must run before login, pay and the other account and billing calls.
   */
  void init(Activity activity, M2InitCallback callback);

  void onStart(String config);

  void login(String param);

  void switchAccount(String param);

  void logout(String param);

  void accountInfo();

  void recordEvent(String event, String eventName, String eventData);

  void share(String params);

  void requestPermissions();

  void pay(String data);

  void onActivityResult(int requestCode, int resultCode, Intent data);

  void onPause();

  void checkOrder(String param);

  boolean onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults);

  boolean hasPermission(Activity context);

  boolean isSupported();

  void onDestroy();

  void initApplication(Application application, M2CommonCallback cb);

  void checkAgreement(Activity activity, M2CommonCallback cb);

  void requestProductInfo(String params, M2CommonCallback callback);

  void checkRealName();

  void sendBiEvent(String eventName);

  void openWebPage(String param);

  void bindAccount();

  void bindPhone();

  void getBindInfo(M2CommonCallback callback);

  void onConfigurationChanged(Configuration newConfig);

  void accountDelete();
}
