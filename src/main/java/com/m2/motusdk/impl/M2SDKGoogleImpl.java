/*
 * Extends the base implementation with Google Play billing, Google sign-out and Facebook setup.
 * init runs the base setup first, then sets BillingManager's static options before building the
 * shared billingManager. requestProductInfo, pay, checkOrder and onPause all use billingManager,
 * so init must have run before any of them. Most overrides call the base method first and then add
 * the billing or sign-out step.
 */
package com.m2.motusdk.impl;

import android.app.Activity;
import android.content.Intent;

import com.m2.motusdk.account.AccountManager;
import com.m2.motusdk.api.M2CommonCallback;
import com.m2.motusdk.api.M2InitCallback;
import com.m2.motusdk.order.PayOrderInfo;
import com.m2.motusdk.sdk.billing.BillingManager;
import com.m2.motusdk.sdk.billing.OnGoogleBillingListener;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.utils.SdkBridge;

class M2SDKGoogleImpl extends M2SDKImpl {
  private final String LOG_TAG = "M2SDKGoogleImpl";

  private BillingManager billingManager = null;

  @Override
  public void init(Activity activity, M2InitCallback call) {
    super.init(activity, call);
    // The static purchase options are set before the billing instance is created and initialised
    // on the next line.
    BillingManager.setSkus(null, null);
    BillingManager.setConsumeOnPurchase(true);
    BillingManager.setAcknowledgeOnPurchase(true);

    billingManager =  BillingManager.getInstance().addOnGoogleBillingListener(activity, new OnGoogleBillingListener()).init(activity);
    SdkBridge.initGoogle();
    // Reads the activity that super.init stored in SdkData, so the base init must come first.
    SdkBridge.onFacebookCreate(SdkData.getActivity().getApplication());
    SdkData.onThirdPartyReady();
  }

  @Override
  public void logout(String param) {
    super.logout(param);
    // The base clears stored account data before the Google session is signed out.
    SdkBridge.logoutGoogle();
  }

  @Override
  public void accountInfo() {
    AccountManager.getInstance().verifyLogin();
  }

  @Override
  public void requestProductInfo(String content, M2CommonCallback callback) {
    super.requestProductInfo(content, callback);
    billingManager.requestProductInfo(content, callback);
  }

  @Override
  public void pay(String orderData) {
    super.pay(orderData);
    // The order string is parsed into PayOrderInfo, whose productId selects the item passed to the
    // purchase flow.
    PayOrderInfo orderInfo = new PayOrderInfo(orderData);
    billingManager.purchase(SdkData.getActivity(), orderInfo.productId, orderInfo);
  }

  @Override
  public void checkOrder(String param) {
    super.checkOrder(param);
    billingManager.queryPurchases(SdkData.getActivity());
    // Current purchases are queried on the active activity, then BillingManager is asked to
    // recheck receipts.
    BillingManager.recheckReceipts();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onStart(String param) {
  }

  @Override
  public void onPause() {
    super.onPause();
    // Runs after the base dismisses its dialogs and hands the current activity to the billing
    // manager's onDestroy on every pause.
    billingManager.onDestroy(SdkData.getActivity());
  }
}
