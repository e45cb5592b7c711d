/*
 * Base listener that BillingManager calls at each billing step. Subclasses override only the empty
 * hooks they need. Failure, error and cancel all lead to one report, so the game gets the same
 * "-1" result however a purchase ends without payment, while failures in setup, query, consume or
 * acknowledge stay silent.
 */
package com.m2.motusdk.sdk.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.m2.motusdk.core.data.SdkData;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing events for one activity (activityKey). isSelf is true when the event belongs to that
 * activity. Only a purchase that fails, errs or is cancelled is reported to the game; a paid
 * purchase is reported after the server check (BillingManager.handleReceiptResult).
 */
public class OnGoogleBillingListener {

    public String activityKey;

    /**
     * The hooks from here down to onBillingServiceDisconnected do nothing unless a subclass
     * overrides them.
     */
    public void onSetupSuccess(boolean isSelf) {
    }

    public void onQuerySuccess(String skuType, List<SkuDetails> list, boolean isSelf) {
    }

    public void onPurchaseSuccess(List<Purchase> list, boolean isSelf) {
    }

    public void onConsumeSuccess(String purchaseToken, boolean isSelf) {
    }

    public void onAcknowledgePurchaseSuccess(boolean isSelf) {
    }

    public void onBillingServiceDisconnected() {
    }

    public void onFail(BillingManager.BillingStage stage, int code, boolean isSelf) {
        reportPayFailure(stage, isSelf);
    }

    public void onError(BillingManager.BillingStage stage, boolean isSelf) {
        reportPayFailure(stage, isSelf);
    }

    public void onCancel(BillingManager.BillingStage stage, int code, boolean isSelf) {
        reportPayFailure(stage, isSelf);
    }

    private void reportPayFailure(BillingManager.BillingStage stage, boolean isSelf) {
        // Listeners of other activities skip the event, so one failure reaches the game once.
        // Failures outside the PURCHASE stage are not reported.
        if (!isSelf || stage != BillingManager.BillingStage.PURCHASE) {
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("result", "-1");
            // The ids are read from the static BillingManager.orderInfo, so they belong to
            // whatever order it holds when the failure arrives.
            obj.put("userId", BillingManager.orderInfo.userId);
            obj.put("orderId", BillingManager.orderInfo.orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put threw above, the game still receives the fields that were added.
        SdkData.getInitCallback().onPayRespone(obj.toString());
    }
}
