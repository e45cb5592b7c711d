/*
 * Wraps the Play Billing client as a process-wide singleton that fetches product details, launches
 * in-app purchases, consumes or acknowledges completed purchases, and sends their receipts to the
 * SDK's charge server for verification. One static BillingClient and its builder are shared by all
 * callers. init must run before anything that touches billingClient. ensureConnected starts the
 * connection lazily and returns false until it is ready, so work requested too early is dropped,
 * and the setup callback then re-queries SKUs. Results go to registered OnGoogleBillingListener
 * objects keyed by activity class name, and each callback says whether the event came from that
 * listener's own activity. The static orderInfo carries the current order through purchase,
 * consume and receipt check, while preferences keep order details under "gp_ori_order_list" and
 * receipts awaiting server verification under "ORDER_LIST".
 */
package com.m2.motusdk.sdk.billing;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.m2.motusdk.R;
import com.m2.motusdk.api.M2CommonCallback;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.order.PayOrderInfo;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.PrefsUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in static fields, so every path that reaches the single instance sees the same
 * client, SKU lists, listeners and current order.
 */
public class BillingManager {

    /**
     * 计费流程
     */
    public enum BillingStage {
        /**
         * Passed to onFail, onError and onCancel so a listener can tell which step of the billing
         * flow the failure came from.
         */
        QUERY("query"), PURCHASE("purchase"), SETUP("setup"), COMSUME("comsume"),AcKnowledgePurchase("AcKnowledgePurchase");
        public String label;

        private BillingStage(String label) {
            this.label = label;
        }
    }

    /**
     * SKU lists used by querySkus to build detail queries and by getSkuType to classify a
     * purchase. While empty, nothing is queried and getSkuType returns null.
     */
    private static String[] inAppSkus = new String[] {};
    private static String[] subsSkus = new String[] {};
    /**
     * Package-private so PurchaseFlowListener can call launchBillingFlow on it. Null until the
     * first init call builds it.
     */
    static BillingClient billingClient;
    /**
     * Kept so later init, startPurchase and onDestroy calls can reassign the purchase listener
     * without building a new client.
     */
    private static BillingClient.Builder clientBuilder;
    /**
     * Receives every purchase update from the client. Its activityKey is overwritten by each init
     * and startPurchase call, so results are attributed to the activity that called last.
     */
    private PurchaseUpdateListener purchaseListener = new PurchaseUpdateListener();
    /**
     * Package-private so PurchaseFlowListener can notify it. addOnGoogleBillingListener keeps at
     * most one entry per activity key.
     */
    static List<OnGoogleBillingListener> listeners = new ArrayList<OnGoogleBillingListener>();
    /**
     * Holds the last listener added for each activity key, alongside the list.
     */
    private static Map<String, OnGoogleBillingListener> listenerMap = new HashMap<String, OnGoogleBillingListener>();
    /**
     * For INAPP purchases, consuming takes priority: while this is true, the acknowledge branch is
     * never reached for INAPP.
     */
    private static boolean consumeOnPurchase = true;
    /**
     * Matters for INAPP purchases only when consumeOnPurchase is false, and for SUBS purchases
     * always.
     */
    private static boolean acknowledgeOnPurchase = true;	// 支付完成后是否确认(acknowledge)
    private static final BillingManager instance = new BillingManager();
    
    /**
     * A null argument leaves that list as it was. For example, setSkus({"a"}, null) replaces the
     * in-app list and keeps the subscription list. Copies are stored, so later edits to the
     * caller's arrays have no effect here.
     */
    public static void setSkus(String[] SkuInapp,String[] SkuSubs) {
		if(SkuInapp!=null)
			inAppSkus = Arrays.copyOf(SkuInapp, SkuInapp.length);
		if(SkuSubs!=null)
			subsSkus = Arrays.copyOf(SkuSubs, SkuSubs.length);
	}    

    public static BillingManager getInstance() {
        return instance;
    }

    private BillingManager() {
    }
    
    /**
     * Set by purchase, possibly replaced by a stored order in queryPurchasesByType, and read by
     * the consume, acknowledge and purchase-update callbacks. Only one order is tracked at a time,
     * so a second purchase overwrites the first.
     */
    public static PayOrderInfo orderInfo = null;//当前交易更新时的orderInfo
    public PayOrderInfo getOrderInfo()
    {
    	return orderInfo;
    }

    /**
     * 初始化
     */
    public BillingManager init(Activity activity) {
    	
    	// The key is set first so the listener is tagged correctly whether the client is built now
    	// or already exists.
    	purchaseListener.activityKey = getActivityKey(activity);
        // Double-checked creation: the outer test avoids taking the lock once the client exists,
        // and the inner test stops two racing threads from each building a client.
        if (billingClient == null) {
            synchronized (instance) {

                if (billingClient == null) {
                    // Pending purchases are enabled on the builder, so the client can report
                    // purchases that are not yet PURCHASED. The update handler skips those for
                    // consume and acknowledge.
                    clientBuilder = BillingClient.newBuilder(activity);
                    billingClient = clientBuilder
                            .setListener(purchaseListener).enablePendingPurchases().build();
                } else {
                    // Another thread built the client first, so only the stored builder's listener
                    // is reassigned and the client is not rebuilt.
                    clientBuilder.setListener(purchaseListener);
                }
            }
        } else {
            // Same as above: the existing client is kept and only the builder's listener is set
            // again.
            clientBuilder.setListener(purchaseListener);
        }

        synchronized (instance) {
            // If already connected, both SKU types are queried now. Otherwise ensureConnected
            // starts connecting and the setup callback runs the same two queries.
            if (instance.isActivityReady(activity)) {
                instance.queryInAppSkus(getActivityKey(activity));
                instance.querySubsSkus(getActivityKey(activity));
            }

            return instance;
        }
    }

    /**
     * Returns true only when the client exists and is ready. Calling this also starts a connection
     * if there is none.
     */
    public boolean isActivityReady(Activity activity) {
        return ensureConnected(getActivityKey(activity));
    }

    /**
     * Returns true only for a ready client. Otherwise it starts an asynchronous connection and
     * returns false at once, so the caller's action is not run this time. On a successful setup,
     * both SKU queries are issued and every listener gets onSetupSuccess, with true only for the
     * listener of the activity that asked.
     */
    private boolean ensureConnected(final String activityKey) {
        if (billingClient == null) {
            Log.e("GoogleBillingUtil","初始化失败" + ":mBillingClient==null");
            return false;
        }

        // Returning early here avoids starting a second connection while one is active.
        if (billingClient.isReady())
        {
            return true;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i("GoogleBillingUtil", "onBillingSetupFinished = "
                        + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryInAppSkus(activityKey);
                    querySubsSkus(activityKey);
                    for (OnGoogleBillingListener listener : listeners) {
                        // Every listener is told. The flag is true only for the listener whose
                        // activity started this connection.
                        listener.onSetupSuccess(listener.activityKey.equals(activityKey));
                    }
                } else {
                    Log.e("GoogleBillingUtil", "初始化失败"
                            + ":onSetupFail:code=" + billingResult.getResponseCode());
                	for (OnGoogleBillingListener listener : listeners) {
                        listener.onFail(BillingStage.SETUP,billingResult.getResponseCode(),
                                listener.activityKey.equals(activityKey));
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is tried here. The next ensureConnected call starts a new
                // connection.
                for (OnGoogleBillingListener listener : listeners) {
                	listener.onBillingServiceDisconnected();
                }
                Log.e("GoogleBillingUtil", "初始化失败" + ":onBillingServiceDisconnected");
            }

        });
        // The connection result arrives later through the callback above, so the answer for now is
        // always false.
        return false;
    }
    
    /**
     * Turns a details response into a JSON object keyed by SKU. Each entry holds localizedTitle,
     * localizedDescription, price as a two-decimal number and priceLocale. The callback fires only
     * on an OK response with a non-null list, so on failure it is never called.
     */
    class ProductInfoListener implements SkuDetailsResponseListener
    {
    	M2CommonCallback m2callback;
    	public ProductInfoListener(M2CommonCallback callback)
    	{
    		m2callback = callback;
    	}
		@Override
		public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
			Log.i("GoogleBillingUtil", "onSkuDetailsResponse code ="
					+ billingResult.getResponseCode());
			if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && skuDetails != null) {
				JSONObject root = new JSONObject();
				Log.i("GoogleBillingUtil", "onSkuDetailsResponse skuDetails size =" + skuDetails.size());
				// Matches runs of characters other than digits, '.', ',', the Arabic decimal
				// separator and Arabic-Indic digits. Removing them from a formatted price keeps
				// only its numeric part, for example "$1.99" becomes "1.99".
				String sign_float = "[^\\d.,٫٠١٢٣٤٥٦٧٨٩]+";
				Pattern sign_pattern = Pattern.compile(sign_float);
				for (int count = 0; count < skuDetails.size(); count++) {
					SkuDetails skuDetail = skuDetails.get(count);
					logMessage("onSkuDetailsResponse sku =" + skuDetail.getSku()
							+ "\n price =" + skuDetail.getPrice()
							+ "\n title =" + skuDetail.getTitle()
							+ "\n description =" + skuDetail.getDescription());
					
					String price = sign_pattern.matcher(skuDetail.getPrice()).replaceAll("");
					// Removes the numeric part to keep the currency text, for example "$1.99"
					// gives priceLocale "$".
					String priceLocale = skuDetail.getPrice().replaceAll(price, "");
					logMessage("priceLocale =" + priceLocale +" price =" + price);
					
					// The numeric price is replaced by the micros amount divided by 1,000,000 and
					// rounded half-up to two places. For example, 1990000 gives "1.99" and 1234567
					// gives "1.23". This keeps the value independent of locale digit formatting.
					price = new BigDecimal(skuDetail.getPriceAmountMicros())
							.divide(new BigDecimal(1000000),2,BigDecimal.ROUND_HALF_UP).toString();
					logMessage("price =" + price);
					JSONObject productDetail = new JSONObject();
					try {
						productDetail.put("localizedTitle", skuDetail.getTitle());
						productDetail.put("localizedDescription", skuDetail.getDescription());
						productDetail.put("price",price);
						productDetail.put("priceLocale",priceLocale);
						// A SKU that appears twice overwrites its earlier entry.
						root.put(skuDetail.getSku(), productDetail);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// An OK response with an empty list still calls back, with "{}".
				m2callback.onResult(root.toString());
				if(!skuDetails.isEmpty())
				{
					return;
				}
			}
		}
    	
    }

    /**
     * Takes a JSON array of SKU strings and queries them as INAPP products. The in-app SKU list is
     * replaced first, and the subscription list is left as it was, so getSkuType can later
     * classify purchases of these SKUs. Malformed JSON is only printed and the callback is never
     * called. The connection is not checked, so init must have built billingClient.
     */
    public void requestProductInfo(String jsonArray,M2CommonCallback m2callback)
    {
    	Log.i("GoogleBillingUtil", "requestProductInfo param =" + jsonArray);
    	List<String> skuInapp = new ArrayList<String>();
    	try {
			JSONArray skus = new JSONArray(jsonArray);
			for(int i = 0;i < skus.length();i++)
			{
				skuInapp.add(skus.getString(i));
			}
			// Passing null keeps the current subscription SKUs.
			setSkus(skuInapp.toArray(new String[skuInapp.size()]),null);
			SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
			skuDetailsParamsBuilder.setSkusList(skuInapp).setType(BillingClient.SkuType.INAPP);
			ProductInfoListener skuDetailsResponseListener = new ProductInfoListener(m2callback);
            billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), skuDetailsResponseListener);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    }

    /**
     * Queries the stored in-app SKUs. Nothing is sent if the client is not connected.
     */
    private void queryInAppSkus(String activityKey) {
        querySkus(activityKey, BillingClient.SkuType.INAPP);
    }
    
    public void querySubsSkus(String activityKey) {
        querySkus(activityKey, BillingClient.SkuType.SUBS);
    }

    /**
     * Builds a details query from the stored SKU list of the given type and sends it only when
     * connected. An empty list sends nothing, so no listener callback follows. Results go to
     * SkuDetailsListener.
     */
    private void querySkus(final String activityKey, final String skuType) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (billingClient == null) {
                    for (OnGoogleBillingListener listener : listeners) {
                        listener.onError( BillingStage.QUERY, listener.activityKey.equals(activityKey));
                    }
                } else {
                    List<String> list = new ArrayList<String>();
                    // Any type other than INAPP or SUBS leaves the list empty, so no query is
                    // sent.
                    if (skuType.equals(BillingClient.SkuType.INAPP)) {
                        Collections.addAll(list, inAppSkus);
                    } else if (skuType.equals(BillingClient.SkuType.SUBS)) {
                        Collections.addAll(list, subsSkus);
                    }
                    if (!list.isEmpty()) {
                        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams
                                .newBuilder();
                        skuDetailsParamsBuilder.setSkusList(list).setType(
                                skuType);
                        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsListener(skuType,activityKey);
                        billingClient.querySkuDetailsAsync(
                                skuDetailsParamsBuilder.build(),
                                skuDetailsResponseListener);
                    }
                }
            }
        };

        runIfConnected(activityKey, runnable);
    }

    /**
     * Stores the order as the current one before the flow starts, so the purchase-update and
     * consume callbacks can attach the token and transaction id to it. Purchases made through here
     * are always INAPP.
     */
    public void purchase(Activity activity, String productId, PayOrderInfo orderInfo) {
        this.orderInfo = orderInfo;
    	SdkData.logChargeByOrder(201, this.orderInfo, "");
    	startPurchase(activity, productId, BillingClient.SkuType.INAPP, orderInfo);
    }

    /**
     * Needs an existing client and a ready connection. When not connected, listeners get onError
     * and the failure is logged. The connection that ensureConnected starts does not retry the
     * purchase, so the caller must call purchase again. When connected, it queries the single
     * product's details, and PurchaseFlowListener opens the purchase screen.
     */
    private void startPurchase(final Activity activity, final String productId,
            String skuType, final PayOrderInfo orderInfo) {
        String activityKey = getActivityKey(activity);
        if (billingClient == null) {
            for (OnGoogleBillingListener listener : listeners) {
                listener.onError( BillingStage.PURCHASE, listener.activityKey.equals(activityKey));
            }
            Log.d("GoogleBillingUtil", "mBillingClient==null");
            SdkData.logChargeByOrder(203, orderInfo, "mBillingClient==null");
            return;
        }

        if (ensureConnected(activityKey)){

        	// Points purchase updates at this activity, so the listener flagged as the owner in
        	// onPurchasesUpdated is the one that started the purchase.
        	purchaseListener.activityKey = activityKey;
        	clientBuilder.setListener(purchaseListener);
        	
            List<String> list = new ArrayList<String>();
            list.add(productId);
            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams
                    .newBuilder();
            skuDetailsParamsBuilder.setSkusList(list).setType(skuType);
            SkuDetailsResponseListener skuDetailsResponseListener = new PurchaseFlowListener(this,orderInfo,activity,activityKey);
            billingClient.querySkuDetailsAsync(
                    skuDetailsParamsBuilder.build(),
                    skuDetailsResponseListener);
        } else {
            Log.d("GoogleBillingUtil", "startConnection fail");
            for (OnGoogleBillingListener listener : listeners) {
                listener.onError( BillingStage.PURCHASE, listener.activityKey.equals(activityKey));
            }
            SdkData.logChargeByOrder(203, orderInfo, "startConnection failed");
        }

    }

    //consume method
    private void consumeOrder(final String activityKey, String purchaseToken){
    	// The current order can be null, for example for an owned purchase found by queryPurchases
    	// with no matching stored order.
    	if(orderInfo != null) {
            consume(activityKey, purchaseToken, orderInfo.extendInfo);
        } else {
            consume(activityKey, purchaseToken, null);
        }
    }

    /**
     * Does nothing when there is no client. The outcome, including receipt verification, is
     * handled in ConsumeListener.
     */
    private void consume(final String activityKey, String purchaseToken, String extendInfo) {
        if (billingClient == null) {
            return;
        }

        ConsumeParams.Builder consumeParams = ConsumeParams
                .newBuilder();
        consumeParams.setPurchaseToken(purchaseToken);
        ConsumeResponseListener listener = new ConsumeListener(activityKey);
        billingClient.consumeAsync(consumeParams.build(), listener);
    }
    
    //acknowledge method  
    private void acknowledgeOrder(final String activityKey, String purchaseToken){
    	// Same choice as for consume: extendInfo is taken from the current order when there is
    	// one.
    	if(orderInfo != null) {
            acknowledge(activityKey, purchaseToken, orderInfo.extendInfo);
        } else {
            acknowledge(activityKey, purchaseToken, null);
        }
    }
    
    /**
     * Does nothing when there is no client. The outcome is reported to listeners by
     * AcknowledgeListener.
     */
    private void acknowledge(final String activityKey, String purchaseToken, String extendInfo) {
        if (billingClient == null) {
            return;
        }
        AcknowledgePurchaseParams.Builder acknowledgeParams = AcknowledgePurchaseParams.newBuilder();
        acknowledgeParams.setPurchaseToken(purchaseToken);
        AcknowledgePurchaseResponseListener listener = new AcknowledgeListener(activityKey);
        billingClient.acknowledgePurchase(acknowledgeParams.build(), listener);
    	
    }

    /**
     * Re-processes INAPP purchases the account already owns, for example after the app restarts
     * before a consume finished. Each PURCHASED item goes through the same consume or acknowledge
     * choice as a new purchase.
     */
    public void queryPurchases(Activity activity) {
        queryPurchasesByType(getActivityKey(activity), BillingClient.SkuType.INAPP);
    }

    private void queryPurchasesByType(final String activityKey, final String skuType) {
        if (billingClient == null) {
            return;
        }
        // If not ready, it starts a connection and returns. The query is not retried once
        // connected, so the caller must call again.
        if (!billingClient.isReady()) {
            ensureConnected(activityKey);
            return;
        }

        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
			
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
				// A non-OK response is dropped without notifying listeners.
				if((billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)){
	                return;
	            }
	            for (Purchase purchase : list) {
	                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
	                    continue;
	                }
	                // Only the first SKU of a purchase is used to match a stored order.
	                String productId = purchase.getSkus().get(0);
	                   
	                // The productId is set on the current order before the lookup, so it is kept
	                // even when no stored order matches.
	                if(orderInfo != null) {
	                   orderInfo.productId = productId;
	                }
	                // A stored order matched by transaction id, or else by productId with no
	                // transaction yet, becomes the current order. The consume callback then
	                // verifies the order this purchase belongs to.
	                PayOrderInfo storedOrderInfo = findOrderInfo(productId,purchase.getOrderId());
	                if(storedOrderInfo != null) {
	                    orderInfo = storedOrderInfo;
	                }
	            
	                // For INAPP, consuming wins over acknowledging. Subscriptions are only
	                // acknowledged, and only if not already acknowledged.
	                if (skuType.equals(BillingClient.SkuType.INAPP)) {
	                    if (consumeOnPurchase) {
	                        consumeOrder(activityKey, purchase.getPurchaseToken());
	                        
	                    } else if (acknowledgeOnPurchase) {
		                    if(!purchase.isAcknowledged()){		                       
		                    	acknowledgeOrder(activityKey,purchase.getPurchaseToken());
		                   	}
	                    }
	                } else if (skuType.equals(BillingClient.SkuType.SUBS)) {
	                    if (acknowledgeOnPurchase) {
	                    	if(!purchase.isAcknowledged()){
		                            
                            acknowledgeOrder(activityKey,purchase.getPurchaseToken());
	                   	}
	                   }
	                }
	                StringBuilder msg = new StringBuilder();
                    msg.append("productId=").append(productId).append(" gpOrderId=").append(purchase.getOrderId());
                    // The log entry is written only when there is a current order to attach it to.
                    if(orderInfo!=null)
                        SdkData.logChargeByOrder(931, orderInfo, msg.toString());
	            }
			}
		};

        billingClient.queryPurchasesAsync(skuType,purchasesResponseListener );
    }

    /**
     * @param sku product ID (sku码、商品ID)
     * @return skuType (值只有：商品：BillingClient.SkuType.INAPP；订阅：BillingClient.SkuType.SUBS；未识别到：null)
     */
    public String getSkuType(String sku) {
        // The in-app list is checked first, so a SKU in both lists is treated as INAPP. A SKU in
        // neither list returns null, and onPurchasesUpdated then neither consumes nor acknowledges
        // that purchase.
        if (Arrays.asList(inAppSkus).contains(sku)) {
            return BillingClient.SkuType.INAPP;
        } else if (Arrays.asList(subsSkus).contains(sku)) {
            return BillingClient.SkuType.SUBS;
        }

        return null;
    }

    private String getActivityKey(Activity activity) {
        // The key is the activity's class name, so two instances of the same activity class share
        // one key and one listener slot.
        return activity.getLocalClassName();
    }

    /**
     * Runs the task on the caller's thread only when already connected. Otherwise the task is
     * dropped, though the setup callback then issues both SKU queries itself.
     */
    private void runIfConnected(final String activityKey, final Runnable runnable) {
        if (ensureConnected(activityKey)){
            runnable.run();
        } else {
            return;
        }
    }

    /**
     * 是否购买时自动consume,默认true
     * @param consume
     */
    public static void setConsumeOnPurchase(boolean consume) {
        consumeOnPurchase = consume;
    }

    /**
     * 是否购买完成时自动acknowledge,默认true
     * @param acknowledge
     */
    public static void setAcknowledgeOnPurchase(boolean acknowledge) {
        acknowledgeOnPurchase = acknowledge;
    }

    /**
     * Tags the listener with its activity key, then removes any listener already held for that key
     * before adding this one. The loop runs backwards so removing an element does not skip the
     * next. Returns this so calls can be chained.
     */
    public BillingManager addOnGoogleBillingListener(Activity activity, OnGoogleBillingListener onGoogleBillingListener) {
        String activityKey = onGoogleBillingListener.activityKey = getActivityKey(activity);
        listenerMap.put(getActivityKey(activity), onGoogleBillingListener);
        // 每个activity只保留一个监听
        for (int i = listeners.size() - 1; i >= 0; i--) {
            OnGoogleBillingListener listener = listeners.get(i);
            if (listener.activityKey.equals(activityKey)) {
                listeners.remove(listener);
            }
        }
        listeners.add(onGoogleBillingListener);
        return this;
    }

    public void removeOnGoogleBillingListener(OnGoogleBillingListener onGoogleBillingListener) {
        // Removes the listener from the list only; the entry in listenerMap stays.
        listeners.remove(onGoogleBillingListener);
    }

    public void removeListeners(Activity activity) {
        String activityKey = getActivityKey(activity);
        // Iterates over a copy because removeOnGoogleBillingListener changes the list during the
        // loop.
        for (OnGoogleBillingListener listener : new ArrayList<>(listeners)) {
            if (listener.activityKey.equals(activityKey)) {
                removeOnGoogleBillingListener(listener);
                listenerMap.remove(activityKey);
            }
        }
    }

    /**
     * Clears the builder's listener and drops this activity's listeners. The client and its
     * connection stay as they are.
     */
    public void onDestroy(Activity activity) {
        if (clientBuilder != null) {
            clientBuilder.setListener(null);
        }
        removeListeners(activity);
    }

    //购买商品和订阅结果的回调
   private class PurchaseUpdateListener implements PurchasesUpdatedListener{

        /**
         * Key of the activity that last called init or startPurchase. Listeners with this key get
         * true as the owner flag.
         */
        public String activityKey;

       @Override
       public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
           int code = billingResult.getResponseCode();
           Log.i("GoogleBillingUtil", "onPurchasesUpdated code =" + code);
           // On OK with a list, each PURCHASED item links its order id to the current order, which
           // is then saved, and is consumed or acknowledged by type. Listeners still receive the
           // whole list, including pending items. Any other result is treated as a failure of the
           // current order.
           if (code == BillingClient.BillingResponseCode.OK
                   && list != null) {
               Log.i("GoogleBillingUtil", "onPurchasesUpdated list size ="
                       + list.size());
               StringBuilder msg = new StringBuilder("List size="+list.size());
               for (Purchase purchase : list) {
                   Log.i("GoogleBillingUtil", "onPurchasesUpdated purchase.getPurchaseState() ="
                                   + purchase.getPurchaseState());
                    msg.append(" purchaseState=").append(purchase.getPurchaseState());
                   // Items that are not PURCHASED, such as pending ones, are neither saved,
                   // consumed nor acknowledged here.
                   if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                       continue;
                   }
                   String productId = purchase.getSkus().get(0);
                   String skuType = getSkuType(productId);
                   Log.i("GoogleBillingUtil", "onPurchasesUpdated purchase.getSku() ="
                                   + productId + "purchase.skuType() ="
                                   + skuType);

                   String googleOrderId = purchase.getOrderId();
                   // Saving the order id as transactionId lets findOrderInfo match this order by
                   // transaction id if the consume has to be redone through queryPurchases.
                   if(orderInfo != null) {								//保存googleOrderId
                            orderInfo.transactionId = googleOrderId;
                       saveOrderInfo();
                    }
                    msg.append(" googleOrderId=").append(googleOrderId);
                   // A SKU missing from both lists, for example one not passed to setSkus or
                   // requestProductInfo, is left unconsumed and unacknowledged.
                   if (skuType != null) {
                       if (skuType.equals(BillingClient.SkuType.INAPP)) {
                           if (consumeOnPurchase) {
                               consumeOrder(activityKey, purchase.getPurchaseToken());

                            } else {
                                if(acknowledgeOnPurchase){	
                                    if(!purchase.isAcknowledged()){
                                    acknowledgeOrder(activityKey,purchase.getPurchaseToken());
                                   }
                               }
                           }
                       } else if (skuType.equals(BillingClient.SkuType.SUBS)) {
                            if(acknowledgeOnPurchase){
                                if(!purchase.isAcknowledged()){
                                acknowledgeOrder(activityKey,purchase.getPurchaseToken());
                                }
                            }
                       }
                   }
               }
                if(orderInfo!=null)
                        SdkData.logChargeByOrder(303,orderInfo,msg.toString());
               for (OnGoogleBillingListener listener : listeners) {
                   listener.onPurchaseSuccess(
                           list, listener.activityKey.equals(activityKey));
               }
           } else {
               String errorLog = "购买失败," + billingResult;
               Log.i("GoogleBillingUtil",errorLog);
               // Without a current order, a failure is only logged. Listeners are not told and no
               // stored order is removed.
               if(orderInfo == null) {
                   Log.e("GoogleBillingUtil", "orderInfo is null");
                   return;
               }
               // A generic ERROR keeps the stored order, so a later queryPurchases can still match
               // it. Every other failure code, such as a cancel or already owned, removes it from
               // "gp_ori_order_list".
               if(code != BillingClient.BillingResponseCode.ERROR){
                   removeOrderInfoByOrderId(orderInfo.orderId);
               }
                for (OnGoogleBillingListener listener : listeners) {
                   // A user cancel goes to onCancel. Every other code goes to onFail with the raw
                   // response code.
                   if(code == BillingClient.BillingResponseCode.USER_CANCELED){
                       listener.onCancel(
                               BillingStage.PURCHASE,code,
                               listener.activityKey.equals(activityKey));
                   } else {
                       listener.onFail(
                               BillingStage.PURCHASE,code,
                               listener.activityKey.equals(activityKey));
                   }
               }

               // Any purchases that came with a failed result are appended to the log for
               // diagnosis.
               String purchaseListLog = "";
                if(list!=null && !list.isEmpty())
                {
                    StringBuilder str = new StringBuilder("异常订单");
                    for(Purchase purchase : list)
                    {
                        str.append(" purchaseState=").append(purchase.getPurchaseState()).append(" googleOrderId=").append(purchase.getOrderId());
                    }
                    purchaseListLog = str.toString();
                }

                errorLog = errorLog + purchaseListLog;
                // The log code depends on the case: a cancel, an item already owned, or any other
                // failure.
                if(code == BillingClient.BillingResponseCode.USER_CANCELED){
                    SdkData.logChargeByOrder(308, orderInfo, purchaseListLog);
                } else if(code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                    SdkData.logChargeByOrder(305, orderInfo, errorLog);
                } else {
                    SdkData.logChargeByOrder(304, orderInfo, errorLog);
                }
           }
       }
   }

    /**
     * Reports the result of a SKU query of one type. A non-OK code or a null list sends onFail
     * with the QUERY stage to every listener. Otherwise every listener gets onQuerySuccess with
     * the type and details.
     */
    private class SkuDetailsListener implements SkuDetailsResponseListener{

        private String skuType;
        private String activityKey;
        public SkuDetailsListener(String skuType,String activityKey){
            this.skuType = skuType;
            this.activityKey = activityKey;
        }
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            int code = billingResult.getResponseCode();
            if (code != BillingClient.BillingResponseCode.OK
                    || list == null) {
                for (OnGoogleBillingListener listener : listeners) {
                    listener.onFail(
                            BillingStage.QUERY,code,
                            listener.activityKey.equals(activityKey));
                }
                Log.e("GoogleBillingUtil", "query fail," + billingResult);
            } else {
                for (OnGoogleBillingListener listener : listeners) {
                    listener.onQuerySuccess(
                            skuType,list,
                            listener.activityKey.equals(activityKey));
                }
            }
        }
    }

    /**
     * Finishes a consume. On success with a current order, it stores the token as the receipt and
     * sets result "0". It then queues the order's web JSON in "ORDER_LIST" and starts server
     * verification. Next it notifies listeners and drops the order from "gp_ori_order_list".
     */
    private class ConsumeListener implements ConsumeResponseListener{

        private String activityKey;
        public ConsumeListener(String activityKey){
            this.activityKey = activityKey;
        }
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

            int code = billingResult.getResponseCode();
            String logMsg = billingResult.toString();
            // ITEM_NOT_OWNED also counts as success, because the purchase is already gone from the
            // account. Its receipt is still verified and an extra log entry is written.
            if (code == BillingClient.BillingResponseCode.OK || code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                logMsg = "consume OK,"+logMsg;
                Log.i("GoogleBillingUtil", logMsg);
                PayOrderInfo orderInfo = getInstance().getOrderInfo();
                // With no current order, this returns before listeners are notified, so no
                // onConsumeSuccess is sent.
                if(orderInfo == null)
                    return;
                orderInfo.setReceipt(purchaseToken);
                orderInfo.setResult("0");
                JSONObject obj = orderInfo.toWebJson();
                // The order is queued before the network check, so if verification never
                // completes, recheckReceipts can send it again. handleReceiptResult removes it
                // once the server returns code 0.
                addOrderInfo(obj);
                checkReceipt(obj,false);
                for (OnGoogleBillingListener listener : listeners) {
                    listener.onConsumeSuccess(purchaseToken,
                            listener.activityKey.equals(activityKey));
                }
                // The order detail is removed as soon as verification has started. The
                // "ORDER_LIST" entry stays until the server confirms it.
                removeOrderInfoByOrderId(orderInfo.orderId);
                if(BillingManager.orderInfo != null && code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                {
                    SdkData.logChargeByOrder(335, BillingManager.orderInfo, logMsg);
                }
            } else {
                for (OnGoogleBillingListener listener : listeners) {
                    listener.onFail(
                            BillingStage.COMSUME,code,
                            listener.activityKey.equals(activityKey));
                }
                logMsg = "consume fail,"+logMsg;
                // No local orderInfo is declared in this branch, so this reads the outer class's
                // static current order.
                if(orderInfo != null)
                {
                    SdkData.logChargeByOrder(333, orderInfo,logMsg);
                }
                Log.e("GoogleBillingUtil", logMsg);
            }
        }
    }
    
    //acknowledge callback
    private class AcknowledgeListener implements AcknowledgePurchaseResponseListener{

        private String activityKey;
        public AcknowledgeListener(String activityKey){
            this.activityKey = activityKey;
        }
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			// A successful acknowledge only notifies listeners. Unlike a consume, it does not
			// start a receipt check.
			int code = billingResult.getResponseCode();
			if (code == BillingClient.BillingResponseCode.OK) {
                for (OnGoogleBillingListener listener : listeners) {
					listener.onAcknowledgePurchaseSuccess(
						listener.activityKey.equals(activityKey));
				}
            } else {
				for (OnGoogleBillingListener listener : listeners) {
                    listener.onFail( BillingStage.AcKnowledgePurchase, code, listener.activityKey.equals(activityKey));
                }
                String errorLog = "AcknowledgePurchase fail," + billingResult;
                Log.e("GoogleBillingUtil", errorLog);
            }
		}
    }

    // OrderInfo Database
    public static void checkReceiptWithRetry(final JSONObject orderJson, final boolean isNewOrder) {
        // Runs on a new thread and makes up to 5 attempts, each after a one-second sleep, stopping
        // at the first non-empty response, which goes to handleReceiptResult. For example, empty,
        // empty, then a reply means 3 posts, about 3 seconds and two retry logs. After 5 empty
        // replies it gives up, and the order stays in "ORDER_LIST" for recheckReceipts.
        final int MAX_RECHECK_RECEIPT_TIME = 5;
        new Thread() {
            public void run() {
                int retryNum = 0;
                String resultStr = "";
                while(retryNum < MAX_RECHECK_RECEIPT_TIME && (resultStr == null || resultStr.equals(""))) {
                    retryNum ++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    resultStr = AppUtils.httpPost(
                            SdkData.getChargeUrl("/google/pay"),
                            orderJson.toString());
                    if (!resultStr.equals("")) {
                        handleReceiptResult(orderJson, resultStr, isNewOrder);
                        return;
                    }
                    // isNewOrder is true for checks started by recheckReceipts, and that picks the
                    // second log code.
                    int logTypeSync = 409;
                    if(isNewOrder)
                    {
                        logTypeSync = 909;
                    }
                    SdkData.logCharge(logTypeSync, orderJson, "Retry count:" + retryNum);
                }
            }
        }.start();

    }

    /**
     * Counts as success only when the reply parses and its "code" is 0. In that case the order is
     * removed from "ORDER_LIST" by its "orderid". A parse error or any other code gives result
     * "-1". In both cases the game's init callback gets the result with userId and orderId, and a
     * success or failure log follows.
     */
    private static void handleReceiptResult(JSONObject orderJson, String fromServer,boolean isNewOrder) {
        String orderId = "";
        boolean isSuccess = false;
        try {
            JSONObject responseJson = new JSONObject(fromServer);
            int resultCode = responseJson.getInt("code");
            if(resultCode == 0)
            {
                logMessage("-----------checkGoogleReceipt 校验成功 --------");
                orderId = orderJson.getString("orderid");
                removeOrderInfo(orderId);
                isSuccess = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("result", isSuccess ? "0" : "-1");		// 0:成功, -1:失败
            obj.put("userId", orderJson.getString("userid"));
            obj.put("orderId", orderJson.getString("orderid"));			// 已支付的 orderId
        } catch (JSONException e) {
            e.printStackTrace();
        }		
        SdkData.getInitCallback().onPayRespone(obj.toString());		// 通知游戏支付处理结果
        if (isSuccess) {
            int logTypeASync = 402;
            if(isNewOrder)
            {
                logTypeASync = 902;
            }
            SdkData.logCharge(logTypeASync, orderJson, "");
        } else {
            logMessage("-----------checkGoogleReceipt 校验失败 --------");
            int logTypeASync = 403;
            if(isNewOrder)
            {
                logTypeASync = 903;
            }
            SdkData.logCharge(logTypeASync,orderJson,fromServer);
        }
    }
    
	
	/**
	 * Logs the attempt, then posts the order JSON to the charge server's "/google/pay" endpoint.
	 * An empty reply is treated as a timeout. It shows a toast only when isNewOrder is false, that
	 * is, not during recheckReceipts, and then hands the order to the retry thread. Any other
	 * reply goes straight to handleReceiptResult.
	 */
	public static void checkReceipt(final JSONObject orderJson, final boolean isNewOrder) {
		logMessage("checkReceipt");
		int logType = 401;
		if(isNewOrder)
		{
			logType = 901;
		}
		SdkData.logCharge(logType, orderJson, "");
		AppUtils.httpPost(SdkData.getChargeUrl("/google/pay"),
			orderJson.toString(), new M2CommonCallback() {

					@Override
					public void onResult(String result) {

						if (result.equals("")) {// 超时
							if (!isNewOrder) {
								final Activity activity = SdkData.getActivity();
								// The toast is posted to the SDK activity's UI thread rather than
								// shown from the callback's thread.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												activity,
												activity.getResources()
														.getString(R.string.mt_order_verify_time_out),
												Toast.LENGTH_SHORT)
												.show();
									}
								});
							}
							checkReceiptWithRetry(orderJson, isNewOrder);
						} else {
							handleReceiptResult(orderJson, result, isNewOrder);
						}

					}
				});
    }
    
	/**
	 * Epoch seconds, used for the "ts" age stamp in "ORDER_LIST".
	 */
	private static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Appends the order to the "ORDER_LIST" JSON array with a "ts" stamp, which is also added to
     * the caller's object. An order without an "orderid", or with an empty one, is skipped.
     * Duplicates are not checked, but removeOrderInfo drops every entry with a matching id.
     */
    public static void addOrderInfo(JSONObject orderJson) {
        logMessage("-----------addOrderInfo--------");
        try {
            if (!orderJson.has("orderid") || orderJson.getString("orderid").equals("")) {
                Log.e("GoogleBillingUtil", "addOrderInfo fail, no orderid");
                return;
            }

            long currentTimeSeconds = currentTimeSeconds();
            orderJson.put("ts", currentTimeSeconds);

            String orderString = PrefsUtils.getString(SdkData.getActivity(), "ORDER_LIST", "[]");
            JSONArray orderArray = new JSONArray(orderString);
            orderArray.put(orderJson);
            PrefsUtils.putString(SdkData.getActivity(), "ORDER_LIST", orderArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites "ORDER_LIST" without every entry whose "orderid" matches. Entries with no "orderid"
     * are kept. If the stored text cannot be parsed, nothing is written.
     */
    public static void removeOrderInfo(String orderId) {
        logMessage("-----------removeOrderInfo--------");
        String orderString = PrefsUtils.getString(SdkData.getActivity(), "ORDER_LIST", "[]");
        try {
            JSONArray orderArray = new JSONArray(orderString);
            JSONArray newOrderArray = new JSONArray();
            for(int i = 0; i < orderArray.length(); i++) {
                JSONObject node = orderArray.getJSONObject(i);
                if(node.has("orderid") && node.getString("orderid").equals(orderId))
                    continue;

                newOrderArray.put(node);
            }
            PrefsUtils.putString(SdkData.getActivity(), "ORDER_LIST", newOrderArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends every order read from "ORDER_LIST" through checkReceipt with isNewOrder true, which
     * skips the timeout toast. Expired entries are first pruned from storage by
     * removeExpiredOrders. "ts" is removed from each in-memory node, so the body sent matches what
     * ConsumeListener first posted.
     */
    public static void recheckReceipts() {
        logMessage("-----------recheckGoogleReceipt--------");
        String orderString = PrefsUtils.getString(SdkData.getActivity(), "ORDER_LIST", "[]");
        removeExpiredOrders(orderString);
        try {
            JSONArray orderArray = new JSONArray(orderString);
            for(int i = 0; i < orderArray.length(); i++) {
                JSONObject node = orderArray.getJSONObject(i);
                node.remove("ts");
                checkReceipt(node,true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops entries whose "ts" is more than 7 days (604800 seconds) old. For example, an entry
     * stamped 700000 seconds ago is removed. An entry without "ts" is stamped with the current
     * time, so its week starts now. Storage is rewritten only when something changed.
     */
    private static void removeExpiredOrders(String orderString) {
        boolean isChanged = false;
        try {
            JSONArray orderArray = new JSONArray(orderString);
            JSONArray newOrderArray = new JSONArray();
            for(int i = 0; i < orderArray.length(); i++) {
                JSONObject node = orderArray.getJSONObject(i);
                long currentTimeSeconds = currentTimeSeconds();
                if(node.has("ts")) {
                    long oldTs = node.getLong("ts");
                    long timeout = 7 * 24 * 60 * 60;
                    long deltaSeconds = currentTimeSeconds - oldTs;
                    if(deltaSeconds > timeout) {
                        isChanged = true;
                        continue;
                    }
                } else {
                    node.put("ts", currentTimeSeconds);
                    isChanged = true;
                }

                newOrderArray.put(node);
            }
            if (isChanged) {
                PrefsUtils.putString(SdkData.getActivity(), "ORDER_LIST", newOrderArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Log lines all go through AppUtils.printLog under the same tag used by the Log calls in this
     * class.
     */
    static void logMessage(String message) {
        AppUtils.printLog("GoogleBillingUtil", message);
    }


    /**
     * Looks up a saved order in "gp_ori_order_list" in two passes: first an exact, non-empty
     * transactionId match, then an entry with no transactionId whose productId equals the given
     * one. An empty transaction id returns null at once. An empty productId skips the second pass.
     */
    public static PayOrderInfo findOrderInfo(String productId,String googleTransactionId) {
        if(googleTransactionId.equals(""))
            return null;

        Set<String> orderSet = PrefsUtils.getStringSet(SdkData.getActivity(), "gp_ori_order_list", null);
        if (orderSet != null) {
            // Match googleTransactionId first
            for (String str : orderSet) {
                PayOrderInfo orderInfo = new PayOrderInfo(str);
                if (!orderInfo.transactionId.isEmpty() && orderInfo.transactionId.equals(googleTransactionId))
                    return orderInfo;
            }
            if(productId.equals(""))
                return null;

            //Match productId
            for (String str : orderSet) {
                PayOrderInfo orderInfo = new PayOrderInfo(str);
                if(orderInfo.transactionId.isEmpty() && !orderInfo.productId.equals("") && orderInfo.productId.equals(productId))
                    return orderInfo;
            }
        }
        return null;
    }

    /**
     * Saves the current order's detail JSON to "gp_ori_order_list". It first drops any entry with
     * the same non-empty orderId, and any entry for the same product that has no transactionId
     * yet. This leaves at most one unlinked entry per product, which is the one findOrderInfo's
     * second pass returns.
     */
    public static void saveOrderInfo() {
        if (orderInfo == null) {
            return;
        }
        Set<String> orderSet = PrefsUtils.getStringSet(SdkData.getActivity(), "gp_ori_order_list", null);
        // Changes are made on a new set and then written back in one call.
        Set<String> orderSaveSet = new HashSet<>();
        if (orderSet != null) {
            orderSaveSet.addAll(orderSet);
            for (String json : orderSet) {
                PayOrderInfo oldOrderInfo = new PayOrderInfo(json);
                if(!oldOrderInfo.orderId.equals("") && oldOrderInfo.orderId.equals(orderInfo.orderId))	//若已存在旧orderId，则删除旧的保存值
                    orderSaveSet.remove(json);
                else if (oldOrderInfo.transactionId.isEmpty() && !oldOrderInfo.productId.equals("") && oldOrderInfo.productId.equals(orderInfo.productId))   //若存在productId一样的更新为最新信息
                    orderSaveSet.remove(json);
            }
        }

        orderSaveSet.add(orderInfo.toDetailJson().toString());
        PrefsUtils.putStringSet(SdkData.getActivity(), "gp_ori_order_list", orderSaveSet);
    }

    /**
     * Removes every saved entry whose non-empty orderId equals the given one. An empty orderId
     * removes nothing, and the set is written back either way.
     */
    public static void removeOrderInfoByOrderId(String orderId)
    {
        Set<String> orderSet = PrefsUtils.getStringSet(SdkData.getActivity(), "gp_ori_order_list", null);
        Set<String> orderSaveSet = new HashSet<>();
        if (orderSet != null) {
            orderSaveSet.addAll(orderSet);
            for (String json : orderSet) {
                PayOrderInfo oldOrderInfo = new PayOrderInfo(json);
                if(!oldOrderInfo.orderId.equals("") && oldOrderInfo.orderId.equals(orderId))   //删除orderId相同的保存值
                    orderSaveSet.remove(json);
            }
        }
        PrefsUtils.putStringSet(SdkData.getActivity(), "gp_ori_order_list", orderSaveSet);
    }

    
}
