/*
 * Stand-in for Google Play's store (a billing service that is not part of this build): a
 * BillingClient put in place of the one BillingManager builds, with the called members only. It
 * knows the products in stubs/store/products.json and answers every purchase unpaid: the player
 * cancels it, unless a test sets completePurchase. queryPurchasesAsync answers the owned list.
 */
package com.m2.motusdk.sdk.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoreStandIn extends BillingClient {
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();

    List<SkuDetails> details = new ArrayList<>();
    /** Set by a test only: the store then completes purchases instead of the player cancelling them. */
    public boolean completePurchase;
    boolean interrupted;
    List<Purchase> owned = new ArrayList<>();

    /** Builds the store and installs it as the device's store; call once the game is up. */
    public static StoreStandIn install() {
        StoreStandIn store = new StoreStandIn();
        BillingManager.billingClient = store;
        return store;
    }

    StoreStandIn() {
        try {
            JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/store/products.json")), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                details.add(new SkuDetails(new JSONObject().put("productId", p.getString("id")).put("type", SkuType.INAPP)
                        .put("price", p.getString("price")).put("price_amount_micros", p.getLong("micros"))
                        .put("price_currency_code", p.getString("currency")).put("title", p.getString("title"))
                        .put("description", p.getString("description")).toString()));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stays CONNECTED even after endConnection, which does nothing here; the library turns to
     * CLOSED.
     */
    public int getConnectionState() { return ConnectionState.CONNECTED; }
    public boolean isReady() { return true; }
    public BillingResult isFeatureSupported(String f) { return OK; }
    /**
     * Answers at once on the calling thread, where the library reports setup asynchronously.
     */
    public void startConnection(BillingClientStateListener l) { l.onBillingSetupFinished(OK); }
    public void endConnection() { }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> found = new ArrayList<>();
        // Matches ids only and ignores the type in params, unlike the library.
        for (SkuDetails d : details) if (params.getSkusList().contains(d.getSku())) found.add(d);
        l.onSkuDetailsResponse(OK, found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        try {
            Field f = BillingManager.class.getDeclaredField("purchaseListener");
            f.setAccessible(true);
            PurchasesUpdatedListener listener = (PurchasesUpdatedListener) f.get(BillingManager.getInstance());
            if (interrupted) {
                return OK;
            }
            if (!completePurchase) {
                // Tells the listener before launchBillingFlow returns, where the library answers
                // only after the purchase screen closes.
                listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
                return OK;
            }
            String sku = BillingManager.orderInfo.productId;
            Purchase p = new Purchase("{\"orderId\":\"GPA." + sku + "\",\"productId\":\"" + sku + "\",\"purchaseState\":1,"
                    + "\"purchaseToken\":\"token-" + sku + "\",\"acknowledged\":false}", "sig");
            listener.onPurchasesUpdated(OK, Collections.singletonList(p));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return OK;
    }

    /**
     * Consuming leaves owned unchanged, so a consumed item is still listed by queryPurchasesAsync.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) { l.onConsumeResponse(OK, params.getPurchaseToken()); }
    public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { l.onAcknowledgePurchaseResponse(OK); }
    public void queryPurchasesAsync(String type, PurchasesResponseListener l) { l.onQueryPurchasesResponse(OK, owned); }
    /**
     * Null here, where the library returns a PurchasesResult.
     */
    public Purchase.PurchasesResult queryPurchases(String type) { return null; }
    /**
     * This and launchPriceChangeConfirmationFlow never call their listener, unlike the library.
     */
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { }
    public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
}
