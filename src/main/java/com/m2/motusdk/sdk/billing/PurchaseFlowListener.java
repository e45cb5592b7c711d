package com.m2.motusdk.sdk.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.order.PayOrderInfo;
import com.m2.motusdk.utils.AppUtils;

import java.util.List;

class PurchaseFlowListener implements SkuDetailsResponseListener{

	final PayOrderInfo orderInfo;
	final Activity activity;
	final BillingManager billingManager;
	final String activityKey;

	PurchaseFlowListener(BillingManager manager,PayOrderInfo orderInfo,Activity activity,String activityKey) {
		billingManager = manager;
		this.orderInfo = orderInfo;
		this.activity = activity;
		this.activityKey = activityKey;
	}
	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
		Log.i("GoogleBillingUtil", "onSkuDetailsResponse code ="
				+ billingResult.getResponseCode());
		StringBuilder msg = new StringBuilder("onSkuDetailsResponse,"+billingResult.toString());
		// The response code is not checked; a non-null, non-empty list is enough to go ahead.
		if (skuDetails != null) {
			Log.i("GoogleBillingUtil", "onSkuDetailsResponse skuDetails size =" + skuDetails.size());
			msg.append(" skuDetails size =").append(skuDetails.size());
			for (int count = 0; count < skuDetails.size(); count++) {
				SkuDetails skuDetail = skuDetails.get(count);
				BillingManager.logMessage("onSkuDetailsResponse sku =" + skuDetail.getSku()
						+ "price =" + skuDetail.getPrice());
			}

			if (!skuDetails.isEmpty()) {
				// The order is saved before the purchase screen opens, so findOrderInfo can find
				// it by productId if the purchase result is only seen later through
				// queryPurchases.
				BillingManager.saveOrderInfo();


				String gameUserId = AppUtils.obfuscateAccountId(orderInfo.userId);
				BillingFlowParams.Builder params = BillingFlowParams
						.newBuilder().setSkuDetails(
								skuDetails.get(0))
						.setObfuscatedAccountId(gameUserId);

				// Only whether the screen opened is logged here. The purchase outcome arrives in
				// BillingManager's onPurchasesUpdated.
				BillingResult result = BillingManager.billingClient.launchBillingFlow(activity, params.build());
				SdkData.logChargeByOrder(301,orderInfo,result.getResponseCode() == BillingClient.BillingResponseCode.OK ? "" : result.toString());
				return;
			}
		}


		// Reached when the details list is null or empty, so no purchase screen was shown.
		for (OnGoogleBillingListener listener : BillingManager.listeners) {
			listener.onError(BillingManager.BillingStage.PURCHASE,
					listener.activityKey.equals(activityKey));
		}
		SdkData.logChargeByOrder(203, orderInfo, msg.toString());
	}
}
