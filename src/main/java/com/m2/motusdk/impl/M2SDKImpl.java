/*
 * Base M2SDK2 implementation that forwards each call to shared singletons. SdkData holds
 * configuration and the current activity, AccountManager handles login and binding,
 * ShareController handles sharing, PermissionUtils handles runtime permissions and CoreStatistics
 * handles events. init must run before most calls, because it stores in SdkData the activity and
 * init callback that later methods read back. Payment, order checks and product queries are empty
 * here, so subclasses such as the Google one supply them.
 */
package com.m2.motusdk.impl;

import android.app.Activity;
import android.app.Application;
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
  /**
   * Log tag used only for unsupported event types; its value names the subclass even in this base
   * class.
   */
  private final String tag = "M2SDKGoogleImpl";

  @Override
  public void setConfig(String param) {
    SdkData.applyGameInfo(param);
  }

  @Override
  public String getSDKInfo() {
    return SdkData.buildInitJson();
  }

  @Override
  public void init(Activity activity, M2InitCallback call) {
    SdkData.setActivity(activity);
    SdkData.setInitCallback(call);
    initCore();
  }

  /**
   * Runs after init has stored the activity and callback in SdkData, and then starts SdkData's own
   * initialisation.
   */
  public void initCore() {
    SdkData.getActivity();
    SdkData.init();
  }

  @Override
  public void onStart(String param) {
  }

  @Override
  public void login(String param) {
    AccountManager.getInstance().startLogin(param);
  }

  @Override
  public void switchAccount(String param) {
    AccountManager.getInstance().startSwitchAccount(param);
  }

  @Override
  public void logout(String param) {
    AccountManager.getInstance().clearAccountData();
  }

  @Override
  public void accountInfo() {
    AccountManager.getInstance().verifyLogin();
  }

  @Override
  public void recordEvent(String param, String eventName, String eventData) {
    // Only the type "biEvent" is forwarded, passing eventName and eventData to CoreStatistics; any
    // other type is logged and dropped, and a null type throws NullPointerException from the
    // string switch.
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
  public void share(String param) {
    ShareController.getInstance().share(param);
  }

  @Override
  public void requestPermissions() {
    PermissionUtils.requestPermissions();
  }

  @Override
  public void pay(String param) {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every result goes to both managers whatever its request code, so login and share flows
    // started elsewhere can both see it.
    AccountManager.getInstance().onActivityResult(requestCode, resultCode, data);
    ShareController.getInstance().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onPause() {
    // Clears any loading or progress dialog that would otherwise stay over the paused activity.
    AccountManager.getInstance().dismissLoading();
    ShareController.getInstance().dismissProgressDialog();
  }

  @Override
  public void checkOrder(String param) {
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
  public void checkAgreement(Activity activity, M2CommonCallback cb) {
    // The activity is stored before the agreement check, so later SdkData lookups have it even if
    // init has not run yet.
    SdkData.setActivity(activity);
    SdkData.checkAgreement(activity, true, cb);
  }

  @Override
  public void requestProductInfo(String params, M2CommonCallback callback) {
  }

  @Override
  public void checkRealName() {
    AccountManager.getInstance().checkRealNameForSavedAccount();
  }

  @Override
  public void sendBiEvent(String eventName) {
    // Only "install" and "start_up" are reported; other names are ignored silently, and null
    // throws NullPointerException.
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
    // The keywords "agreement" and "privacy" map to URLs built by SdkData for the activity. Any
    // other value is opened as a URL itself; for example, "privacy" opens getPrivacyUrl(ac).
    if ("agreement".equals(param)) {
      AppUtils.openUrl(ac, SdkData.getAgreementUrl(ac));
    } else if ("privacy".equals(param)) {
      AppUtils.openUrl(ac, SdkData.getPrivacyUrl(ac));
    } else {
      AppUtils.openUrl(ac, param);
    }
  }

  @Override
  public void bindAccount() {
    // Both bind methods share checkBindStatus and differ only by the "account" or "phone" string.
    AccountManager.getInstance().checkBindStatus("account");
  }

  @Override
  public void bindPhone() {
    AccountManager.getInstance().checkBindStatus("phone");
  }

  @Override
  public void getBindInfo(M2CommonCallback callback) {
    AccountManager.getInstance().getBindInfo(callback);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    SdkData.onConfigurationChanged(newConfig);
  }

  @Override
  public void accountDelete() {
    AccountManager.getInstance().openDeleteAgreement(SdkData.getActivity());
  }
}
