package com.m2.motusdk.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.m2.motusdk.account.AccountManager;
import com.m2.motusdk.api.M2CommonCallback;
import com.m2.motusdk.api.M2InitCallback;
import com.m2.motusdk.core.data.CoreStatistics;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.share.ShareController;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.PermissionUtils;

class M2SDKImpl implements M2SDK2 {
  private final String tag = "M2SDKGoogleImpl";

  @Override
  public void setUserInfo(String param) {
    SdkData.applyGameInfo(param);
  }

  @Override
  public String getSdkVersion() {
    return SdkData.buildInitJson();
  }

  @Override
  public void init(Activity activity, M2InitCallback call) {
    SdkData.setActivity(activity);
    SdkData.setInitCallback(call);
    initCore();
  }

  public void initCore() {
    SdkData.getActivity();
    SdkData.init();
  }

  @Override
  public void onStart(String param) {
  }

  @Override
  public void quickLogin(String param) {
    AccountManager.getInstance().startLogin(param);
  }

  @Override
  public void bindAccount(String param) {
    AccountManager.getInstance().startSwitchAccount(param);
  }

  @Override
  public void exit(String param) {
    AccountManager.getInstance().clearAccountData();
  }

  @Override
  public void logout() {
    AccountManager.getInstance().verifyLogin();
  }

  @Override
  public void recordEvent(String param, String eventName, String eventData) {
    switch (param) {
      case "biEvent":
        CoreStatistics.reportBiEvent(eventName, eventData);
        break;
      default:
        Log.e(tag, "not support event type: " + param);
        break;
    }
  }

  @Override
  public void shareToPlatform(String param) {
    ShareController.getInstance().share(param);
  }

  @Override
  public void requestPermissions() {
    PermissionUtils.requestPermissions();
  }

  @Override
  public void submitData(String param) {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    AccountManager.getInstance().onActivityResult(requestCode, resultCode, data);
    ShareController.getInstance().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onPause() {
    AccountManager.getInstance().dismissLoading();
    ShareController.getInstance().dismissProgressDialog();
  }

  @Override
  public void onLogout(String param) {
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
    return PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public boolean hasPermission(Activity activity) {
    return PermissionUtils.hasPermission(activity);
  }

  @Override
  public boolean isSupported() {
    return PermissionUtils.isSupported();
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public void initApplication(Application application, M2CommonCallback cb) {
  }

  @Override
  public void openAccountPage(Activity activity, M2CommonCallback cb) {
    SdkData.setActivity(activity);
    SdkData.checkAgreement(activity, true, cb);
  }

  @Override
  public void shareContent(String params, M2CommonCallback callback) {
  }

  @Override
  public void showUserCenter() {
    AccountManager.getInstance().checkRealNameForSavedAccount();
  }

  @Override
  public void reportEvent(String eventName) {
    switch(eventName) {
      case "install" :
        CoreStatistics.reportInstall();
        break;
      case "start_up" :
         CoreStatistics.reportStartUp();
        break;
    }
  }

  @Override
  public void openWebPage(String param) {
    Activity ac = SdkData.getActivity();
    if ("agreement".equals(param)) {
      AppUtils.openUrl((Context) ac, SdkData.getAgreementUrl(ac));
    } else if ("privacy".equals(param)) {
      AppUtils.openUrl((Context) ac, SdkData.getPrivacyUrl(ac));
    } else {
      AppUtils.openUrl((Context) ac, param);
    }
  }

  @Override
  public void showAccountLogin() {
    AccountManager.getInstance().checkBindStatus("account");
  }

  @Override
  public void showPhoneLogin() {
    AccountManager.getInstance().checkBindStatus("phone");
  }

  @Override
  public void setLoginCallback(M2CommonCallback call) {
    AccountManager.getInstance().getBindInfo(call);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    SdkData.onConfigurationChanged(newConfig);
  }

  @Override
  public void showToolbar() {
    AccountManager.getInstance().openDeleteAgreement(SdkData.getActivity());
  }
}
