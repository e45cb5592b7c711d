/*
 * Turns a JSON event description into one Facebook App Events call. facebookEvent reads eventName,
 * a numeric eventValue and a nested parameters JSON string, then picks the logEvent overload that
 * matches which of value and parameters came through. getInstance lazily creates one shared
 * instance that holds no state.
 */
package com.m2.m2frame;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.util.Iterator;

import org.json.JSONObject;

public class FacebookUtil {
    private static final String TAG = "FacebookUtil";

    private static FacebookUtil mFacebookUtil = null;

    private FacebookUtil() {}

    public static FacebookUtil getInstance() {
        if (mFacebookUtil == null) {
            mFacebookUtil = new FacebookUtil();
        }
        return mFacebookUtil;
    }


    public void facebookEvent(String jsonData){
        String eventValue = "";
        String eventName = "";
        String eventParameters = "";
        double eventDoubleValue = 0.0;
        Bundle bundle = null;

        AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.getActivity());


        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // A missing key or unparsable value throws into the catch below and leaves every later
            // field at its default. For example, eventValue "abc" makes parseDouble throw, so the
            // value stays 0.0, the bundle stays null, and eventName is logged with 0.0.
            eventName = jsonObject.getString("eventName");
            eventValue = jsonObject.getString("eventValue");
            if(eventValue.length()>0)
                eventDoubleValue =  Double.parseDouble(eventValue);
            eventParameters = jsonObject.getString("parameters");
            // parameters is itself a JSON string. Each entry whose key and value are both
            // non-empty goes into the Bundle as a string, and the rest are dropped.
            if (eventParameters.length() > 0) {
                jsonObject = new JSONObject(eventParameters);
                bundle = new Bundle();
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jsonObject.getString(key);
                    if (key.length() > 0 && value.length() > 0)
                        bundle.putString(key,value);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // 解析出错时仍按已解析出的部分上报
        if( eventValue.length()>0 && bundle!=null && bundle.size()>0){
            logger.logEvent(eventName, eventDoubleValue, bundle);
        }else if(eventValue.length()>0){
            logger.logEvent(eventName,eventDoubleValue);
        }else if(bundle!=null && bundle.size()>0){
            logger.logEvent(eventName,bundle);
        }else{
            logger.logEvent(eventName);
        }

    }
}
