/*
 * Wraps the Adjust SDK as a lazily created singleton that tracks installs, sessions and events.
 * onCreate reads the app token from PlatformInfo, starts the SDK in production mode and registers
 * lifecycle callbacks that forward activity resume and pause. init then reads the Google
 * advertising id asynchronously and the Adjust id synchronously, copying each non-null id into
 * PlatformInfo's static fields and into this instance. register and adjustEvent take JSON strings
 * and turn them into tracked Adjust events.
 */
package com.m2.m2frame;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeviceIdsRead;

import org.json.JSONObject;

public class AdjustUtil {

    private static AdjustUtil mAdjustUtil;

    private static final String TAG = "AdjustUtil";

    /**
     * Holds "" until the Google ad id callback delivers a non-null value, so getGoogleAdId can
     * return "" right after init.
     */
    private String googleAdId = "";

    /**
     * Set either by init or by the attribution callback, whichever supplies a non-null id; the
     * later one wins.
     */
    private String adjustAdId = "";

    public static String appToken = "";

    private AdjustUtil() {

    }

    public static AdjustUtil getInstance() {
        if (mAdjustUtil == null) {
            mAdjustUtil = new AdjustUtil();
        }
        return mAdjustUtil;
    }
	

    public void onCreate(Application application) {
		Log.e(TAG, "onCreate");

		// Falls back to "" when no ADJUST_APP_TOKEN entry is found, and that empty token is still
		// passed to AdjustConfig.
		AdjustUtil.appToken = PlatformInfo.getInfoWithKey(application.getApplicationContext(),"ADJUST_APP_TOKEN","");
		Log.d(TAG,"onCreate appToken = "+ AdjustUtil.appToken  );

		AdjustConfig config = new AdjustConfig(application, AdjustUtil.appToken , AdjustConfig.ENVIRONMENT_PRODUCTION);
		// The SDK holds back its first session and events for 5.5 seconds after start.
		config.setDelayStart(5.5);
		config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
			    @Override
			    public void onAttributionChanged(AdjustAttribution attribution) {
					Log.e(TAG, "onAttributionChanged");
                    // An attribution without an adid leaves the previously stored id untouched.
                    if(null != attribution && null != attribution.adid){
                        Log.e(TAG, "onAttributionChanged adjustADID = " + attribution.adid);
                        PlatformInfo.adjustADID = attribution.adid;
                        adjustAdId = attribution.adid;
                    }
			    }
		});
		Adjust.onCreate(config);
		// Without this registration the SDK would never receive onResume and onPause, so sessions
		// would not be tracked.
		application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
	}


    public void init(AppActivity activity){
        // The id arrives in a callback, so it may not be stored yet when init returns.
        Adjust.getGoogleAdId(activity, new OnDeviceIdsRead() {
            @Override
            public void onGoogleAdIdRead(String _googleAdId) {
                if(_googleAdId != null) {
                    PlatformInfo.googleADID =  _googleAdId;
                    googleAdId = _googleAdId;
                }
                // When the id read is null, this logs the earlier value, which is "" on the first
                // call.
                Log.e(TAG, "onGoogleAdIdRead  = " + googleAdId);
            }
        });

        // Can be null before the SDK has an id; the fields then keep their values until the
        // attribution callback fills them.
        String _adjustAdId =  Adjust.getAdid();
        Log.e(TAG, "_adjustAdId  = " + _adjustAdId);
        if(_adjustAdId != null){
            PlatformInfo.adjustADID = _adjustAdId;
            adjustAdId = _adjustAdId;
            Log.e(TAG, "adjustAdId  = " + adjustAdId);
        }
    }
	
    /**
     * Only resume and pause are forwarded; the other lifecycle events are ignored.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

    }

    public String getGoogleAdId() {
        return googleAdId;
    }

    public String getAdjustAdId() {
        return adjustAdId;
    }

    public void addSessionCallbackParameter(String paramKey, String paramValue){
        Adjust.addSessionCallbackParameter(paramKey, paramValue);
    }

    /**
     * optString yields "" for missing keys, so a payload without userId or eventToken still sets
     * an empty session parameter and still tracks an event.
     */
    public void register(String jsonstring){

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonstring);
            String loginID = jsonObject.optString("userId");

            addSessionCallbackParameter("ta_account_id", loginID);

            String eventToken = jsonObject.optString("eventToken");
            Adjust.trackEvent(new AdjustEvent(eventToken));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void adjustEvent(String jsonstring) {

        JSONObject paramJsonObject = null;
        String eventName = "";
        String eventToken = "";
        double eventValue = 0.0;
        String paramStr = "";

        // Fields parsed before a failure are kept; the event is tracked either way.
        try {
            JSONObject jsonObject = new JSONObject(jsonstring);
            eventName = jsonObject.getString("eventName");
            eventToken = jsonObject.getString("eventToken");

            // getString throws on a missing key, which ends parsing here and leaves the later
            // fields at their defaults.
            String _eventValue = jsonObject.getString("eventValue");

            // An empty string keeps eventValue at 0.0.
            if (_eventValue.length() > 0) {
                eventValue = Double.parseDouble(_eventValue);
            }

            paramStr = jsonObject.getString("parameters");
        } catch (Exception e) {
            e.printStackTrace();
        }

        AdjustEvent adjustEvent = new AdjustEvent(eventToken);

        // Only purchases carry revenue. For parameters {"eventOrderId":"o1","eventCurrency":"USD"}
        // and eventValue "9.99", the event gets order id o1 and revenue 9.99 USD. If either key is
        // missing, neither setter runs, but the event is still tracked.
        if (eventName.equals("purchase")) {
            try {
                if (paramStr.length() > 0) {
                    paramJsonObject = new JSONObject(paramStr);
                    String eventOrderId = paramJsonObject.getString("eventOrderId");   //order.id
                    String eventCurrency = paramJsonObject.getString("eventCurrency"); // order.currency
                    adjustEvent.setOrderId(eventOrderId);
                    adjustEvent.setRevenue(eventValue, eventCurrency);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Adjust.trackEvent(adjustEvent);
    }


}
