/*
 * Static helpers that report device, network, locale and package facts as strings. Most of them
 * take their Context from SdkData.getActivity(), so that activity must be set before they are
 * called; getOperatorName, getLocale and the two-argument getMetaData take a Context from the
 * caller instead. Most lookups turn failures into a fallback such as "NONE", "UNKNOWN", an empty
 * string or the caller's default, and do not throw.
 */
package com.m2.motusdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.m2.motusdk.core.data.SdkData;

public class DeviceInfo {
    /**
     * Public and starts empty; nothing in this class writes or reads it.
     */
    public static String oaid = "";
    
    /**
     * Gives "WIFI", "2G", "3G", "4G", the raw subtype name for other mobile subtypes, or "NONE".
     */
    public static String getNetworkType() {
        Context context = SdkData.getActivity();
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returned when there is no active network, when the network is not yet connected, and for
        // transport types other than Wi-Fi and mobile.
        String netType = "NONE";
        
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                String subTypeName = networkInfo.getSubtypeName();
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_1xRTT: return "2G";

                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD: return "3G";

                    case TelephonyManager.NETWORK_TYPE_LTE: return "4G";
                    // Subtypes not listed above fall back to the subtype name: a name of
                    // "TD-SCDMA", "WCDMA" or "CDMA2000" in any letter case gives "3G", and any
                    // other name is returned as it is.
                    default:
                        if (subTypeName.equalsIgnoreCase("TD-SCDMA") || subTypeName.equalsIgnoreCase("WCDMA")
                            || subTypeName.equalsIgnoreCase("CDMA2000")) {
                            return "3G";
                        } else return subTypeName;
                }
            }
        }
        return netType;
    }
    
    /**
     * Reads the subscriber ID and matches its leading digits against fixed prefixes to pick one of
     * three carrier labels. An ID with no known prefix is returned whole, and a null or empty ID
     * gives "UNKNOWN". Any exception, such as a SecurityException when the permission is missing,
     * is logged and gives an empty string.
     */
    public static String getOperatorName(Context context) {
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telManager.getSubscriberId();
            if (operator == null || (operator.equals(""))) {
                return "UNKNOWN";
            }
            if (operator.startsWith("46000") || operator.startsWith("46002") || operator.startsWith("46007")
                || operator.startsWith("46008")) {
                return "中国移动";
            } else if (operator.startsWith("46001") || operator.startsWith("46006") || operator.startsWith("46009")) {
                return "中国联通";
            } else if (operator.startsWith("46003") || operator.startsWith("46005") || operator.startsWith("46011")) {
                return "中国电信";
            } else {
                return operator.toString();
            }
        } catch (Exception e) {
            Log.e("getOperators", e.getMessage());
        }

        return "";
    }
    
    public static String getLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // From Android N the configuration holds a locale list, and its first entry is the primary
        // locale; older versions only have the single config.locale. The result looks like
        // "en_US".
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0).toString() :
            config.locale.toString();
    }
    
    public static String getPackageName() {
        Context context = SdkData.getActivity();
        return context.getPackageName();
    }
    
    /**
     * A failed package lookup leaves packageInfo null and gives an empty string; otherwise
     * versionName is returned unchanged.
     */
    public static String getVersionName() {
        Context context = SdkData.getActivity();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(SdkData.getActivity().getPackageName(),
                PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (packageInfo == null) {
            return "";
        }
        return packageInfo.versionName;
    }
    
    /**
     * Same as the overload below, using the SDK's activity as the Context.
     */
    public static String getMetaData(String key, String defaultValue) {
        return getMetaData(SdkData.getActivity(), key, defaultValue);
    }
    
    /**
     * Meta-data values are turned into text with String.valueOf, so an integer 5 in the manifest
     * comes back as "5". A missing key gives defaultValue. An app with no meta-data has a null
     * bundle, which throws inside the try and also gives defaultValue.
     */
    public static String getMetaData(Context context, String key, String defaultValue) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        String value;
        try {
            applicationInfo =
                packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData.containsKey(key)) {
                value = String.valueOf(applicationInfo.metaData.get(key));
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
        return value;
    }
    
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }
    
    public static String getModel() {
        return Build.MODEL;
    }
    
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
    
    /**
     * 读取手机的IMEI信息
     */
    public static String getImei() {
        // A null device ID and any exception, including a missing phone-state permission, both
        // give an empty string. The value read is also printed to standard output.
        String m_szImei;
        try {
            TelephonyManager TelephonyMgr = (TelephonyManager) SdkData.getActivity().getSystemService(
                Context.TELEPHONY_SERVICE);
            m_szImei = TelephonyMgr.getDeviceId();// 取出IMEI
            if (m_szImei == null) {
                m_szImei = "";
            }
            System.out.println("szImei = " + m_szImei);
        } catch (Exception e) {
            m_szImei = "";
            System.out.println("error at getIMEI");
        }
        return m_szImei;
    }
    
    /**
     * 读取手机的AndroidID信息
     */
    public static String getAndroidId() {
        // Unlike getImei, this has no null check: a null from Settings.Secure is returned as it
        // is, and only an exception gives an empty string.
        String m_szAndroidID;
        try {
            m_szAndroidID =
                Settings.Secure.getString(SdkData.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);// 取出AndroidID
            System.out.println("m_szAndroidID = " + m_szAndroidID);
        } catch (Exception e) {
            m_szAndroidID = "";
            System.out.println("error at getAndroidID");
        }
        return m_szAndroidID;
        
    }
    
}
