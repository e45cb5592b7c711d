package com.m2.motusdk.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.m2.motusdk.account.LoginCallback;

import java.lang.reflect.Method;

/**
 * Each platform helper is found by class name at runtime, so this class needs none of them to
 * compile. If a helper class is missing, a message is printed and the call does nothing, or the
 * isXxxAvailable methods return false. Each helper must have a static getInstance() and public
 * methods with exactly the parameter types given here. A renamed method or a changed signature
 * raises NoSuchMethodException, which is only printed.
 */
@SuppressWarnings("ALL")
public class SdkBridge {
    // facebook
    public static void loginFacebook(Activity activity, LoginCallback callback) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.FacebookUtil");
            Method method = c.getMethod("getInstance");
            // getInstance must be static, because invoke ignores the receiver for static methods.
            // If it were an instance method, invoking it on the Class object would throw.
            Object FacebookUtil = method.invoke(c);
            Method loginMethod = c.getMethod("login", Activity.class, LoginCallback.class);
            // An exception thrown inside the helper arrives wrapped in InvocationTargetException
            // and is only printed. It never reaches the caller, and this bridge never calls the
            // callback itself.
            loginMethod.invoke((Object)c.cast(FacebookUtil), activity, callback);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.FacebookUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The three result values are passed through unchanged. The int parameters are looked up as
     * primitive int.class, and invoke boxes the arguments.
     */
    public static void onFacebookActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.FacebookUtil");
            Method method = c.getMethod("getInstance");
            Object FacebookUtil = method.invoke(c);
            Method loginMethod = c.getMethod("onActivityResult", int.class, int.class, Intent.class);
            loginMethod.invoke((Object)c.cast(FacebookUtil), requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.FacebookUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * getMethod matches declared parameter types exactly, so the helper's onCreate must declare
     * Application itself and not a subclass.
     */
    public static void onFacebookCreate(Application application) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.FacebookUtil");
            Method method = c.getMethod("getInstance");
            Object FacebookUtil = method.invoke(c);
            Method loginMethod = c.getMethod("onCreate", Application.class);
            loginMethod.invoke((Object)c.cast(FacebookUtil), application);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.FacebookUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void shareFacebook(String id) {
        
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.FacebookUtil");
            Method method = c.getMethod("getInstance");
            Object FacebookUtil = method.invoke(c);
            Method loginMethod = c.getMethod("share", String.class);
            loginMethod.invoke((Object)c.cast(FacebookUtil), id);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.FacebookUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    public static void shareInstagram(String id) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.FacebookUtil");
            Method method = c.getMethod("getInstance");
            Object FacebookUtil = method.invoke(c);
            // Instagram sharing goes through the Facebook helper's instagramShare method, so it
            // needs FacebookUtil on the classpath.
            Method loginMethod = c.getMethod("instagramShare", String.class);
            loginMethod.invoke((Object)c.cast(FacebookUtil), id);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.FacebookUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // google
    public static void loginGoogle(Activity activity, LoginCallback callback) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.GoogleLoginUtil");
            Method method = c.getMethod("getInstance");
            Object googleLoginUtil = method.invoke(c);
            Method loginMethod = c.getMethod("login", Activity.class, LoginCallback.class);
            loginMethod.invoke((Object)c.cast(googleLoginUtil), activity, callback);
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
            Method loginMethod = c.getMethod("onActivityResult", int.class, int.class, Intent.class);
            loginMethod.invoke((Object)c.cast(googleLoginUtil), requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.GoogleLoginUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The helper must provide a no-argument init.
     */
    public static void initGoogle() {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.GoogleLoginUtil");
            Method method = c.getMethod("getInstance");
            Object googleLoginUtil = method.invoke(c);
            Method loginMethod = c.getMethod("init");
            loginMethod.invoke((Object)c.cast(googleLoginUtil));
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
            Method loginMethod = c.getMethod("logout");
            loginMethod.invoke((Object)c.cast(googleLoginUtil));
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.GoogleLoginUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // twitter
    public static void shareTwitter(String id) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.TwitterUtil");
            Method method = c.getMethod("getInstance");
            Object twitterUtil = method.invoke(c);
            Method loginMethod = c.getMethod("share", String.class);
            loginMethod.invoke((Object)c.cast(twitterUtil), id);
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
            Method loginMethod = c.getMethod("isAvailable");
            Object isAvailable = loginMethod.invoke((Object)c.cast(wechatUtil));
            return isAvailable != null && (boolean)isAvailable;
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.wx.WechatUtil没有找到");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public static void loginWechat(Activity activity, LoginCallback callback) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.wx.WechatUtil");
            Method method = c.getMethod("getInstance");
            Object wechatUtil = method.invoke(c);
            Method loginMethod = c.getMethod("login", Activity.class, LoginCallback.class);
            loginMethod.invoke((Object)c.cast(wechatUtil), activity, callback);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.wx.WechatUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void shareWechat(String id) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.wx.WechatUtil");
            Method method = c.getMethod("getInstance");
            Object wechatUtil = method.invoke(c);
            Method loginMethod = c.getMethod("share", String.class);
            loginMethod.invoke((Object)c.cast(wechatUtil), id);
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
            Method loginMethod = c.getMethod("isAvailable");
            Object isAvailable = loginMethod.invoke((Object)c.cast(qqUtil));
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
            Method loginMethod = c.getMethod("login", Activity.class, LoginCallback.class);
            loginMethod.invoke((Object)c.cast(qqUtil), activity, callback);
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
            Method loginMethod = c.getMethod("onActivityResult", int.class, int.class, Intent.class);
            loginMethod.invoke((Object)c.cast(qqUtil), requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.qq.QQUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void shareQq(String id) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.qq.QQUtil");
            Method method = c.getMethod("getInstance");
            Object qqUtil = method.invoke(c);
            // The QQ helper's share method is named shareToQQ, not share like the other helpers.
            Method loginMethod = c.getMethod("shareToQQ", String.class);
            loginMethod.invoke((Object)c.cast(qqUtil), id);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.qq.QQUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // HWSDK
    public static void loginHuawei(Activity activity, LoginCallback callback) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.HWSDKUtil");
            Method method = c.getMethod("getInstance");
            Object hwSDKUtil = method.invoke(c);
            Method loginMethod = c.getMethod("login", Activity.class, LoginCallback.class);
            loginMethod.invoke((Object)c.cast(hwSDKUtil), activity, callback);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.HWSDKUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Unlike the other result forwarders, the Huawei helper's onActivityResult takes the Activity
     * as its first parameter.
     */
    public static void onHuaweiActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Class c = Class.forName("com.m2.motusdk.sdk.HWSDKUtil");
            Method method = c.getMethod("getInstance");
            Object hwSDKUtil = method.invoke(c);
            Method loginMethod = c.getMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class);
            loginMethod.invoke((Object)c.cast(hwSDKUtil), activity, requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            System.out.println("com.m2.motusdk.sdk.HWSDKUtil没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
