/*
 * Reaches optional login and sharing integrations by reflection, so the SDK builds and runs
 * whether or not their classes are packaged. Each method follows one pattern: load a helper class
 * by its fully qualified name, call its static getInstance to get the shared object, then look up
 * one instance method by name and exact parameter types and invoke it with the caller's arguments.
 * Nothing is cached, so every call repeats the class and method lookups. Exceptions never escape.
 * A missing class prints a one-line notice, any other failure prints a stack trace, and the two
 * availability checks return false in both cases.
 */
package com.m2.motusdk.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.m2.motusdk.account.LoginCallback;

import java.lang.reflect.Method;

/**
 * "ALL" silences every warning in the class, including those for the raw Class type and the
 * unchecked reflective calls used throughout.
 */
@SuppressWarnings("ALL")
public class SdkBridge {
    // facebook
    public static void loginFacebook(Activity activity, LoginCallback callback) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.FacebookUtil");
            Method method = c.getMethod("getInstance");
            // For a static method, invoke ignores its receiver, so the class object passed here
            // only fills that slot.
            Object facebookUtil = method.invoke(c);
            // The parameter types must match the helper's declared signature exactly. Otherwise
            // getMethod throws NoSuchMethodException, which the generic catch only prints.
            Method helperMethod = c.getMethod("login", Activity.class, LoginCallback.class);
            // An exception thrown inside the helper arrives wrapped in InvocationTargetException
            // and is only printed. This method never calls the callback itself, so any result
            // reaches the caller only through the helper.
            helperMethod.invoke(facebookUtil, activity, callback);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.FacebookUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Forwards every activity result without checking the request code; the helper decides what to
     * do with it.
     */
    public static void onFacebookActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.FacebookUtil");
            Method method = c.getMethod("getInstance");
            Object facebookUtil = method.invoke(c);
            Method helperMethod = c.getMethod("onActivityResult", int.class, int.class, Intent.class);
            // Autoboxing turns the two ints into Integer objects for invoke, which unboxes them to
            // match the int.class parameters.
            helperMethod.invoke(facebookUtil, requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.FacebookUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Takes an Application rather than an Activity, so the helper's onCreate receives the
     * application object.
     */
    public static void onFacebookCreate(Application application) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.FacebookUtil");
            Method method = c.getMethod("getInstance");
            Object facebookUtil = method.invoke(c);
            Method helperMethod = c.getMethod("onCreate", Application.class);
            helperMethod.invoke(facebookUtil, application);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.FacebookUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The payload is one String handed over unparsed; its format is left to the helper's share
     * method.
     */
    public static void shareFacebook(String data) {
        
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.FacebookUtil");
            Method method = c.getMethod("getInstance");
            Object facebookUtil = method.invoke(c);
            Method helperMethod = c.getMethod("share", String.class);
            helperMethod.invoke(facebookUtil, data);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.FacebookUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    public static void shareInstagram(String data) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.FacebookUtil");
            Method method = c.getMethod("getInstance");
            Object facebookUtil = method.invoke(c);
            // Uses the same helper class as the four methods above, through its method named
            // instagramShare.
            Method helperMethod = c.getMethod("instagramShare", String.class);
            helperMethod.invoke(facebookUtil, data);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.FacebookUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // google
    public static void loginGoogle(Activity activity, LoginCallback callback) {
        try {
            // A second helper class, loaded separately; its absence does not affect the methods
            // above.
            Class c = Class.forName("com.m2.motusdk.sdk.GoogleLoginUtil");
            Method method = c.getMethod("getInstance");
            Object googleLoginUtil = method.invoke(c);
            Method helperMethod = c.getMethod("login", Activity.class, LoginCallback.class);
            helperMethod.invoke(googleLoginUtil, activity, callback);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.GoogleLoginUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onGoogleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.GoogleLoginUtil");
            Method method = c.getMethod("getInstance");
            Object googleLoginUtil = method.invoke(c);
            Method helperMethod = c.getMethod("onActivityResult", int.class, int.class, Intent.class);
            helperMethod.invoke(googleLoginUtil, requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.GoogleLoginUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void initGoogle() {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.GoogleLoginUtil");
            Method method = c.getMethod("getInstance");
            Object googleLoginUtil = method.invoke(c);
            // Looked up with no parameter types, so it matches only a zero-argument init on the
            // helper.
            Method helperMethod = c.getMethod("init");
            helperMethod.invoke(googleLoginUtil);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.GoogleLoginUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void logoutGoogle() {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.GoogleLoginUtil");
            Method method = c.getMethod("getInstance");
            Object googleLoginUtil = method.invoke(c);
            // Like init, a zero-argument call; the logout runs entirely inside the helper.
            Method helperMethod = c.getMethod("logout");
            helperMethod.invoke(googleLoginUtil);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.GoogleLoginUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // twitter
    public static void shareTwitter(String data) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.TwitterUtil");
            Method method = c.getMethod("getInstance");
            Object twitterUtil = method.invoke(c);
            Method helperMethod = c.getMethod("share", String.class);
            helperMethod.invoke(twitterUtil, data);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.TwitterUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // WeChat
    public static boolean isWechatAvailable() {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.wx.WechatUtil");
            Method method = c.getMethod("getInstance");
            Object wechatUtil = method.invoke(c);
            Method helperMethod = c.getMethod("isAvailable");
            // invoke returns a boolean method's result boxed as a Boolean.
            Object isAvailable = helperMethod.invoke(wechatUtil);
            // A null result counts as unavailable. A non-Boolean result would throw
            // ClassCastException, which the generic catch turns into false.
            return isAvailable != null && (boolean)isAvailable;
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.wx.WechatUtil没有找到");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Same login signature as the other login bridges: an Activity and a LoginCallback, passed
     * through unchanged.
     */
    public static void loginWechat(Activity activity, LoginCallback callback) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.wx.WechatUtil");
            Method method = c.getMethod("getInstance");
            Object wechatUtil = method.invoke(c);
            Method helperMethod = c.getMethod("login", Activity.class, LoginCallback.class);
            helperMethod.invoke(wechatUtil, activity, callback);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.wx.WechatUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void shareWechat(String data) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.wx.WechatUtil");
            Method method = c.getMethod("getInstance");
            Object wechatUtil = method.invoke(c);
            Method helperMethod = c.getMethod("share", String.class);
            helperMethod.invoke(wechatUtil, data);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.wx.WechatUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // QQ
    public static boolean isQqAvailable() {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.qq.QQUtil");
            Method method = c.getMethod("getInstance");
            Object qqUtil = method.invoke(c);
            Method helperMethod = c.getMethod("isAvailable");
            Object isAvailable = helperMethod.invoke(qqUtil);
            return isAvailable != null && (boolean)isAvailable;
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.qq.QQUtil没有找到");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public static void loginQq(Activity activity, LoginCallback callback) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.qq.QQUtil");
            Method method = c.getMethod("getInstance");
            Object qqUtil = method.invoke(c);
            Method helperMethod = c.getMethod("login", Activity.class, LoginCallback.class);
            helperMethod.invoke(qqUtil, activity, callback);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.qq.QQUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onQqActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.qq.QQUtil");
            Method method = c.getMethod("getInstance");
            Object qqUtil = method.invoke(c);
            Method helperMethod = c.getMethod("onActivityResult", int.class, int.class, Intent.class);
            helperMethod.invoke(qqUtil, requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.qq.QQUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void shareQq(String data) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.qq.QQUtil");
            Method method = c.getMethod("getInstance");
            Object qqUtil = method.invoke(c);
            // This helper's share method is looked up under the name shareToQQ rather than share.
            Method helperMethod = c.getMethod("shareToQQ", String.class);
            helperMethod.invoke(qqUtil, data);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.qq.QQUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // HWSDK
    public static void loginHuawei(Activity activity, LoginCallback callback) {
        try {
            // Loaded under the name HWSDKUtil; if it is missing, both methods below only print a
            // notice.
            Class c = Class.forName("com.m2.motusdk.sdk.HWSDKUtil");
            Method method = c.getMethod("getInstance");
            Object hwSDKUtil = method.invoke(c);
            Method helperMethod = c.getMethod("login", Activity.class, LoginCallback.class);
            helperMethod.invoke(hwSDKUtil, activity, callback);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.HWSDKUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Unlike the other activity-result forwarders, this one also passes the Activity, so the
     * helper must declare onActivityResult(Activity, int, int, Intent) for the lookup to succeed.
     */
    public static void onHuaweiActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.HWSDKUtil");
            Method method = c.getMethod("getInstance");
            Object hwSDKUtil = method.invoke(c);
            Method helperMethod = c.getMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class);
            helperMethod.invoke(hwSDKUtil, activity, requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.HWSDKUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
