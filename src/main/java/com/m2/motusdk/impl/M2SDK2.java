package com.m2.motusdk.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import com.m2.motusdk.api.M2CommonCallback;
import com.m2.motusdk.api.M2InitCallback;

public interface M2SDK2 {
  void setUserInfo(String val);

  String getSdkVersion();

  void init(Activity app, M2InitCallback call);

  void onStart(String config);

  void quickLogin(String credentials);

  void bindAccount(String credentials);

  void exit(String config);

  void logout();

  void recordEvent(String event, String eventName, String eventData);

  void shareToPlatform(String params);

  void requestPermissions();

  void submitData(String data);

  void onActivityResult(int requestCode, int resultCode, Intent data);

  void onPause();

  void onLogout(String config);

  boolean onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults);

  boolean hasPermission(Activity context);

  boolean isSupported();

  void onDestroy();

  void initApplication(Application application, M2CommonCallback cb);

  void openAccountPage(Activity activity, M2CommonCallback cb);

  void shareContent(String params, M2CommonCallback callback);

  void showUserCenter();

  void reportEvent(String eventName);

  void openWebPage(String param);

  void showAccountLogin();

  void showPhoneLogin();

  void setLoginCallback(M2CommonCallback call);

  void onConfigurationChanged(Configuration newConfig);

  void showToolbar();
}
