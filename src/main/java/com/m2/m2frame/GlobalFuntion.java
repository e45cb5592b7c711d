/*
 * Bridges game-side requests to the billing server and to modules found at run time. getPayData
 * and getPayDataNew POST order data as a UTF-8 form to ChannelAndroid.getPaydataUrl and return the
 * server's "reslut" field, the raw response body, or "{}". If the request throws, they show a
 * toast through showTip. The other methods look up classes by name and invoke their static
 * methods, so a class that is not present is caught and only prints a message.
 */
package com.m2.m2frame;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.m2.sdk.ChannelAndroid;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalFuntion {

    /**
     * A Toast must be shown on the UI thread, so the message is posted through runOnUiThread,
     * which lets the network methods call this from a worker thread.
     */
    private static void showTip(final String str) {
        AppActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppActivity.getActivity(), str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 向计费地址提交订单数据，返回服务器结果
     *
     * @param jsonObj 订单数据
     */
    public static String getPayData(JSONObject jsonObj) {
        // execute below blocks until the server answers, so this must be called off the main
        // thread, where Android rejects network access.
        HttpPost httppost = new HttpPost(ChannelAndroid.getPaydataUrl);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("platform", "" + ChannelAndroid.getCurrentPlatform()));
        String jsonDataStr = jsonObj.toString();
        // Each double quote gets a backslash before form encoding, so {"id":1} is sent in the data
        // field as {\"id\":1}.
        jsonDataStr = jsonDataStr.replace("\"", "\\\"");
        params.add(new BasicNameValuePair("data", jsonDataStr));
        // The result stays "{}" on a non-200 status or any thrown error, and becomes the raw body
        // on 200. It is replaced by the body's "reslut" string only when the body parses as JSON
        // with ret 0. A non-JSON body, or a missing ret or reslut, is caught and leaves the raw
        // body.
        String result = "{}";
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            httppost.setEntity(entity);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httppost);
            if (response.getStatusLine().getStatusCode() == 200) {
                String strResult = EntityUtils.toString(response.getEntity());
                result = strResult;
                try {
                    JSONObject jsObj = new JSONObject(strResult);
                    int ret = jsObj.getInt("ret");
                    if (ret == 0) {
                        result = jsObj.getString("reslut");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                System.out.println(result);
            } else {
                System.out.println("Error Response" + response.getStatusLine().toString());
            }
        } catch (Exception e) {
            showTip("网络信号弱，获取数据失败，请更换网络！");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 向计费地址提交订单数据，返回服务器结果
     *
     * @param jsonObj 订单数据（orderid、subject、money、body、params）
     */
    public static String getPayDataNew(JSONObject jsonObj) {
        HttpPost httppost = new HttpPost(ChannelAndroid.getPaydataUrl);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // The fields are added in order inside one try, so the first key missing from jsonObj
        // stops the rest. For example, without "money" only platform, acctype, appv, orderid and
        // subject are posted, and the request is still sent.
        try {
            params.add(new BasicNameValuePair("platform", "" + ChannelAndroid.getCurrentPlatform()));
            params.add(new BasicNameValuePair("acctype", "zFbApp"));
            params.add(new BasicNameValuePair("appv", "taptap"));
            params.add(new BasicNameValuePair("orderid", jsonObj.getString("orderid")));
            params.add(new BasicNameValuePair("subject", jsonObj.getString("subject")));
            params.add(new BasicNameValuePair("money", jsonObj.getString("money")));
            params.add(new BasicNameValuePair("body", jsonObj.getString("body")));
            params.add(new BasicNameValuePair("params", jsonObj.getString("params")));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Same status and parsing rules as getPayData: "{}" on failure, the raw body on 200, and
        // "reslut" when ret is 0.
        String result = "{}";
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            httppost.setEntity(entity);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httppost);
            if (response.getStatusLine().getStatusCode() == 200) {
                String strResult = EntityUtils.toString(response.getEntity());
                result = strResult;
                try {
                    JSONObject jsObj = new JSONObject(strResult);
                    int ret = jsObj.getInt("ret");
                    if (ret == 0) {
                        result = jsObj.getString("reslut");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                System.out.println(result);
            } else {
                System.out.println("Error Response" + response.getStatusLine().toString());
            }
        } catch (Exception e) {
            showTip("网络信号弱，获取数据失败，请更换网络！");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Calls the static MainAdUtils.showVideo(String) by reflection, hence the null receiver. A
     * missing class prints a message. Any other failure, such as a missing method or an exception
     * thrown inside it, prints the stack trace.
     */
    static void showVideo(String network) {
        String className = "com.m2.m2frame.MainAdUtils";
        String methodName = "showVideo";
        try {
            //获取类,
            Class newClass = Class.forName(className);
            //获取类的有参方法
            Method method = newClass.getMethod(methodName, String.class);
            //调用方法
            method.invoke(null, network);
        } catch (ClassNotFoundException e) {
            System.out.println("MainAdUtils类没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reflection path for any public static no-argument method of MainAdUtils named by
     * methodName. An unknown name raises NoSuchMethodException, which the generic catch prints.
     */
    static void mainAdReflectCall(String methodName) {
        String className = "com.m2.m2frame.MainAdUtils";
        try {
            //获取类,
            Class newClass = Class.forName(className);
            //获取类的无参方法
            Method method = newClass.getMethod(methodName);
            //调用方法
            method.invoke(null);
        } catch (ClassNotFoundException e) {
            System.out.println("MainAdUtils类没有找到");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String AVATAR_CLASS = "com.m2.m2mod.avatar.AvatarMod";

    /**
     * Both the avatar module and its PhotoCallBack interface are loaded by name. The caller's
     * InvocationHandler receives every call the module makes on the proxy callback.
     */
    public static void avatar_changeAvatar(Activity activity, InvocationHandler invocationHandler) {
        try {
            //获取反射class对象
            Class<?> cls = Class.forName(AVATAR_CLASS);
            Class<?> photoCallBackCls = Class.forName("com.m2.m2mod.avatar.PhotoCallBack");

            //动态代理
            Object proxyObj = Proxy.newProxyInstance(photoCallBackCls.getClassLoader(),
                    new Class[]{photoCallBackCls},
                    invocationHandler);
            //获取方法
            Method method = cls.getMethod("changeAvatar", Activity.class, photoCallBackCls);

            //触发调用
            method.invoke(null, activity, proxyObj);
        } catch (ClassNotFoundException e) {
            System.out.println("avatar class not found");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards activity results to the avatar module's static onActivityResult. requestCode and
     * resultCode are boxed by invoke and unboxed to match the int parameters looked up here.
     */
    public static void avatar_onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        try {
            //获取反射class对象
            Class<?> cls = Class.forName(AVATAR_CLASS);
            //获取方法
            Method method = cls.getMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class);

            //触发调用
            method.invoke(null, act, requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            System.out.println(AVATAR_CLASS + " not found");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
