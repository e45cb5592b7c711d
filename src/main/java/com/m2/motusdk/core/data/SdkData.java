/*
 * Keeps the SDK's shared state in static fields: service base addresses, game identifiers, login,
 * pay and share switches, the signed-in user, the region and a server clock. Startup needs
 * setActivity and setInitCallback first; then init reads the bundled properties file and manifest
 * metadata, builds the region list, fetches the endpoint JSON (trying a fallback address if one is
 * set), posts the game-config request, shows the agreement dialog when required, and marks the
 * data side ready. The game's init callback fires only when both the data side and
 * onThirdPartyReady have reported, in either order. Login switches from the server are saved to
 * preferences and restored from there when no server login list arrived. The remaining methods
 * build request URLs from the current base addresses and pass charge and network-error logs to the
 * init callback.
 */
package com.m2.motusdk.core.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.m2.motusdk.R;
import com.m2.motusdk.api.M2CommonCallback;
import com.m2.motusdk.api.M2InitCallback;
import com.m2.motusdk.core.region.RegionInfo;
import com.m2.motusdk.core.ui.WebDialog;
import com.m2.motusdk.order.PayOrderInfo;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.DeviceInfo;
import com.m2.motusdk.utils.PackageUtils;
import com.m2.motusdk.utils.PrefsUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers read and write one shared copy of this state.
 */
public class SdkData {

    private static final String LOG = "M2Data";

    // ========== 版本常量 ==========
    public static final String SDK_VERSION = "1.6.1";
    /**
     * Both version values are sent back to the game as strings by buildInitJson.
     */
    public static final int SDK_BUILD = 146;

    // ========== URL ==========
    private static String sdkJsonUrl = "https://geo.sdkhost.example/sdk.json";
    /**
     * An empty value means there is no fallback, so when the primary endpoint request fails,
     * fetchSdkUrls goes straight on with the built-in addresses; the sdk_json and back_sdk_json
     * properties can replace both addresses.
     */
    private static String backSdkJsonUrl = "";
    /**
     * Sent as "review" in the game-config request, changed by applyGameInfo, and it also allows
     * logout when logoutMode is 2.
     */
    private static boolean reviewMode = false;

    /**
     * These base addresses are defaults; applySdkUrls overwrites each one whose key is present in
     * the fetched endpoint JSON, and the getters append a path to them.
     */
    private static String biUrl = "https://bicn.sdkhost.example";
    private static String m2Url = "https://logsdkcn.sdkhost.example/account";
    /**
     * Used in place of m2Url only while toggleSecondaryUrl has switched to the secondary and this
     * is non-empty; it stays empty unless the endpoint JSON carries m2_url_2nd.
     */
    private static String m2Url2nd = "";
    private static String wxTicketUrl = "http://msg.sdkhost.example:8080/getwxticket";
    private static String chargeUrl = "https://logsdkcn.sdkhost.example/charge";
    /**
     * Same rule as m2Url2nd, applied by getChargeUrl and filled from charge_url_2nd.
     */
    private static String chargeUrl2nd = "";
    /**
     * Prefix for the web pages built by getFeedbackUrl, getGamePromptUrl and the other page
     * getters; path segments are appended with no separator added, so the value must end with a
     * slash.
     */
    private static String faqUrl = "https://faqview.sdkhost.example/webapp/dist/#/";
    /**
     * Replaced by faq_http when the endpoint JSON carries it.
     */
    private static String faqHttp = "https://faqback.sdkhost.example/";

    public static String appName = "";//游戏名称

    /**
     * Inserted as a path segment of the feedback page URL.
     */
    public static String feedbackId = "0";
    /**
     * Defaults that init overwrites from manifest metadata; gameId, platformId and channelId go
     * through Integer.parseInt with an empty default, so a missing key makes init throw
     * NumberFormatException, while companyId keeps its default when its key is empty.
     */
    public static int gameId = 1;
    public static String gameCode = "m2frame_";
    public static String biKey = "motu_m2frame";
    public static int companyId = 1;
    public static int channelId = 0;
    public static int platformId = 2;

    /**
     * Set once the first game-config request has been posted, before any response; applyGameInfo
     * refetches only when this is true, so a review change made earlier is simply carried in the
     * first request.
     */
    private static boolean gameConfigLoaded;
    public static boolean wxLoginEnabled = false;
    public static boolean qqLoginEnabled = false;
    public static boolean cachedFbLoginEnabled = false;
    /**
     * True only after a code-0 response whose gameconfig holds a loginlist; while false,
     * loadCachedLoginFlags restores the login switches from preferences.
     */
    public static boolean configLoaded = false;

    /**
     * The login switches start from the properties file, are cleared and rebuilt from the server's
     * loginlist and keys on a code-0 response, and are then saved to preferences.
     */
    public static boolean autoLoginEnabled = false;
    public static boolean phoneLoginEnabled = false;
    public static boolean guestLoginEnabled = false;
    public static boolean m2AccountLoginEnabled = false;
    public static boolean fbLoginEnabled = false;
    public static boolean gpLoginEnabled = false;
    public static boolean hwLoginEnabled = false;//华为
    public static boolean emailLoginEnabled = false;
    public static boolean bindPhoneEnabled = false;
    public static boolean userAgreementEnabled = false;

    /**
     * realNameMode 0 turns off needsAgreeCheck and 3 makes isRealNameRequired true; encryptEnabled
     * is true for any non-zero "encrypt"; logoutMode is read by isLogoutEnabled.
     */
    public static int realNameMode = 0;
    public static boolean encryptEnabled = true;
    public static int logoutMode = 0;


    /**
     * First set from the local country code in initAfterConfig, then replaced if the game-config
     * response carries countrycode; getCountryCode tolerates null here.
     */
    public static RegionInfo country = new RegionInfo();
    /**
     * serverTimeOffset holds the server seconds from the last config response and serverTimeBase
     * the local seconds when it arrived; both stay 0 until then.
     */
    public static long serverTimeOffset = 0;
    public static int serverTimeBase = 0;

    // ========== 支付类型开关 ==========
    public static boolean wechatPayEnabled = true;
    /**
     * Pay switches start true, but a code-0 response with gameconfig clears both and turns back on
     * only the names listed in paylist.
     */
    public static boolean alipayEnabled = true;

    // ========== 分享开关 ==========
    public static boolean shareSaveEnabled = false;
    /**
     * Cleared and rebuilt from sharelist in the same way as the pay switches; hasAnyShare combines
     * them.
     */
    public static boolean shareFacebookEnabled = false;
    public static boolean shareTwitterEnabled = false;
    public static boolean shareInstagramEnabled = false;
    public static boolean shareQqEnabled = false;
    public static boolean shareWechatEnabled = false;

    /**
     * Only defaults for the session fields are set here.
     */
    public static String sdkUserId = "";
    public static String sdkUserToken = "";
    public static String nickName = "";
    public static String originalId = "";
    public static int accountType = 0;
    public static int loginWay = 0;
    public static boolean accDelNeedRealName = false;
    public static String loginAccount = "";
    public static boolean reservedFlagS = false;
    /**
     * Once true, needsAgreeCheck stops asking even when realNameMode is non-zero.
     */
    public static boolean agreeChecked = false;
    public static boolean reservedFlagU = false;

    /**
     * Filled by loadCountryCodes, one entry per key of the country-code asset; it appends without
     * clearing, and getCountryList hands out this same list.
     */
    private static ArrayList<RegionInfo> countryList = new ArrayList<>();

    /**
     * deviceKey is the locale captured in loadCountryCodes, and refreshOnDeviceChange compares
     * against it; countryCodeJson stays null if the asset is empty or cannot be parsed.
     */
    private static String deviceKey;
    private static JSONObject countryCodeJson;

    /**
     * Held weakly so this class does not keep the activity alive; once it is collected,
     * getActivity throws.
     */
    private static WeakReference<Activity> activityRef;
    private static M2InitCallback initCallback;

    /**
     * sdkDataReady and thirdPartyReady are never reset, and tryFinishInit needs both to be true.
     */
    private static boolean sdkDataReady = false;

    private static boolean thirdPartyReady = false;

    /**
     * Flipped by toggleSecondaryUrl; it affects account and charge URLs only.
     */
    private static boolean useSecondaryUrl = false;

    /**
     * 加载m2_config.properties配置
     */
    public static void loadConfig(Context mContext) {
        try {
            Properties props = new Properties();
            // The stream is closed on every path; a missing asset throws IOException, which the
            // catch below turns into a RuntimeException.
            try (InputStream in = mContext.getResources().getAssets().open("m2_config.properties")) {
                props.load(in);
            }
            // Each switch is true only when its key is present and reads "true" (in any letter
            // case); a missing key or any other value gives false, overwriting whatever the field
            // held.
            guestLoginEnabled = (props.getProperty("open_guest") != null) && Boolean.parseBoolean(props.getProperty("open_guest"));
            autoLoginEnabled = (props.getProperty("auto_guest") != null) && Boolean.parseBoolean(props.getProperty("auto_guest"));
            fbLoginEnabled = (props.getProperty("open_fb_login") != null) && Boolean.parseBoolean(props.getProperty("open_fb_login"));
            gpLoginEnabled = (props.getProperty("open_gp_login") != null) && Boolean.parseBoolean(props.getProperty("open_gp_login"));
            hwLoginEnabled = (props.getProperty("open_hw_login") != null) && Boolean.parseBoolean(props.getProperty("open_hw_login"));
            m2AccountLoginEnabled = (props.getProperty("open_m2_account") != null) && Boolean.parseBoolean(props.getProperty("open_m2_account"));
            phoneLoginEnabled = (props.getProperty("open_phone") != null) && Boolean.parseBoolean(props.getProperty("open_phone"));
            bindPhoneEnabled = (props.getProperty("open_bind_phone") != null) && Boolean.parseBoolean(props.getProperty("open_bind_phone"));
            emailLoginEnabled = (props.getProperty("open_email") != null) && Boolean.parseBoolean(props.getProperty("open_email"));
            qqLoginEnabled = (props.getProperty("open_qq_login") != null) && Boolean.parseBoolean(props.getProperty("open_qq_login"));
            wxLoginEnabled = (props.getProperty("open_wx_login") != null) && Boolean.parseBoolean(props.getProperty("open_wx_login"));

            // The endpoint addresses change only when their keys are present, so an absent key
            // keeps the built-in primary and the empty fallback.
            if (props.getProperty("sdk_json") != null) {
                sdkJsonUrl = props.getProperty("sdk_json");
            }
            if (props.getProperty("back_sdk_json") != null) {
                backSdkJsonUrl = props.getProperty("back_sdk_json");
            }

        } catch (Exception exception) {
            // Any failure, including a missing file or a read error, becomes an unchecked
            // exception with the original cause, so init stops here.
            RuntimeException exception2 = new RuntimeException(("m2_config.properties" + "配置存在问题"));
            exception2.initCause(exception);
            throw exception2;
        }
    }

    /**
     * 处理游戏返回的config
     */
    public static void applyGameInfo(String gameInfoJson) {
        try {
            // Invalid JSON from the game is only printed, so neither the channel nor the review
            // state changes.
            JSONObject obj = new JSONObject(gameInfoJson);

            // channelId 更新
            channelId = obj.has("channelId")
                    ? obj.getInt("channelId") : channelId;

            // review mode 切换 & 重新拉取游戏配置
            if (obj.has("isReview")) {
                boolean isReview = obj.getBoolean("isReview");
                // Only an actual change counts: if reviewMode is false and the game sends isReview
                // true after startup, reviewMode becomes true and a new request goes out with
                // "review": true; the refresh callback only logs, and the new response updates the
                // shared switches without calling the init callback again.
                if (isReview != reviewMode) {
                    reviewMode = isReview;
                    if (gameConfigLoaded) {
                        Log.i(LOG, "refresh game config.");
                        fetchGameConfig(new M2CommonCallback() {
                            @Override
                            public void onResult(String json) {
                                Log.i(LOG, "refresh game config complete!");
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Activity getActivity() {
        // Throws if setActivity was never called or the activity has been collected; almost every
        // method here goes through this, so setActivity must come before init.
        if (activityRef == null || activityRef.get() == null) {
            throw new RuntimeException("initSDK()引用的activity可能为空");
        }
        return activityRef.get();
    }

    public static M2InitCallback getInitCallback() {
        // Init success and all logs are delivered through this callback, so setInitCallback must
        // come before init and before any log call.
        if (initCallback == null) {
            throw new RuntimeException("调用initSDK()时M2InitCallback不应为空");
        }
        return initCallback;
    }

    public static void setInitCallback(M2InitCallback callback) {
        initCallback = callback;
    }

    public static void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * 初始化：读取配置、国家码列表，拉取SDK地址
     */
    public static void init() {
        // loadConfig runs first so that any endpoint addresses from the properties file are in
        // place before fetchSdkUrls reads them.
        loadConfig(getActivity());
        gameId = Integer.parseInt(DeviceInfo.getMetaData("M2SDK_GAME_ID", ""));
        biKey = DeviceInfo.getMetaData("M2SDK_BI_KEY", "");
        gameCode = DeviceInfo.getMetaData("M2SDK_GAME_CODE", "");
        platformId = Integer.parseInt(DeviceInfo.getMetaData("PLATFORM_ID", ""));
        channelId = Integer.parseInt(DeviceInfo.getMetaData("CHANNEL_ID", ""));
        appName = getAppName(getActivity());

        String companyTemp = DeviceInfo.getMetaData("M2SDK_COMPANY_ID", "");
        // The company id is optional: an empty metadata value keeps the current companyId instead
        // of being parsed.
        companyId = (!companyTemp.equals("")) ? Integer.parseInt(companyTemp) : companyId;

        PackageUtils.setPackageName(getActivity().getPackageName());
        // The region list is built synchronously; fetchSdkUrls then starts the asynchronous chain
        // that ends in onConfigReady.
        loadCountryCodes();
        fetchSdkUrls();
    }

    private static void loadCountryCodes() {
        deviceKey = DeviceInfo.getLocale(getActivity());
        String codeStr = AppUtils.readAssetFile(getActivity(), "mt_country_code.json");
        // An empty asset leaves countryList empty and countryCodeJson null.
        if ("".equals(codeStr)) return;
        try {
            countryCodeJson = new JSONObject(codeStr);
            Iterator<String> iterator = countryCodeJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                RegionInfo code = RegionInfo.forCode(getActivity(), key);
                // Compares against country as it stands at this moment; initAfterConfig replaces
                // country later and does not update these flags.
                code.checked = key.equals(getCountryCode());
                countryList.add(code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads display names for the selected region and every list entry, so names follow a new
     * locale.
     */
    private static void notifyCountryChanged() {
        Activity context = SdkData.getActivity();
        country.loadName(context);
        for (RegionInfo code : countryList) {
            code.loadName(context);
        }
    }

    private static void fetchSdkUrls() {
        // An empty string means the request failed; primary failure moves to the fallback when one
        // is set, and if that fails too, startup goes on with the built-in addresses. Every branch
        // reaches initAfterConfig exactly once, either directly or through applySdkUrls.
        AppUtils.httpGet(sdkJsonUrl, new M2CommonCallback() {
            public void onResult(String json) {
                if (json.equals("")) {
                    Log.e(LOG, "get sdk URL fail");
                    if ("".equals(backSdkJsonUrl)) {
                        initAfterConfig();
                    } else {
                        AppUtils.httpGet(backSdkJsonUrl, new M2CommonCallback() {
                            public void onResult(String json) {
                                if (json.equals("")) {
                                    Log.e(LOG, "get sdk back URL fail");
                                    initAfterConfig();
                                } else {
                                    applySdkUrls(json);
                                }
                            }
                        });
                    }
                } else {
                    applySdkUrls(json);
                }
            }
        });
    }

    private static void applySdkUrls(String jsonStr) {
        try {
            // Only keys that are present overwrite a base address; invalid JSON leaves the
            // remaining addresses as they were and still continues to initAfterConfig, so startup
            // does not stop.
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("bi_url")) {
                biUrl = jsonObject.getString("bi_url");
            }
            if (jsonObject.has("m2_url")) {
                m2Url = jsonObject.getString("m2_url");
            }
            if (jsonObject.has("charge_url")) {
                chargeUrl = jsonObject.getString("charge_url");
            }
            if (jsonObject.has("wxticket_url")) {
                wxTicketUrl = jsonObject.getString("wxticket_url");
            }
            if (jsonObject.has("faq_url")) {
                faqUrl = jsonObject.getString("faq_url");
            }
            if (jsonObject.has("faq_http")) {
                faqHttp = jsonObject.getString("faq_http");
            }
            if (jsonObject.has("m2_url_2nd")) {
                m2Url2nd = jsonObject.getString("m2_url_2nd");
            }
            if (jsonObject.has("charge_url_2nd")) {
                chargeUrl2nd = jsonObject.getString("charge_url_2nd");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(LOG, "get sdk URL success");
        initAfterConfig();
    }

    public static void fetchGameConfig(final M2CommonCallback callback) {
        JSONObject reqObj = new JSONObject();
        try {
            // Request body shape: {"gameid":gameId,"packagename":package
            // name,"review":reviewMode}; it is posted to the account base plus /getgameconfig, so
            // it follows the secondary-address switch.
            reqObj.put("gameid", gameId);
            reqObj.put("packagename", getActivity().getPackageName());
            reqObj.put("review", reviewMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppUtils.httpPost(getAccountUrl("/getgameconfig"), reqObj.toString(), new M2CommonCallback() {
            public void onResult(String json) {

                Log.d(LOG, json);
                // An empty response changes no state and still calls back, so the startup chain
                // continues.
                if (json.equals("")) {
                    Log.e(LOG, "get game config fail");
                    callback.onResult("");
                    return;
                }
                try {
                    JSONObject resultJson = new JSONObject(json);
                    int code = resultJson.getInt("code");
                    // Only code 0 changes state; other codes are logged and every field keeps its
                    // value.
                    if (code == 0) {
                        // On any code-0 response the eight login switches are cleared, even when
                        // gameconfig is absent; then only listed ids turn back on. Example:
                        // loginlist [0,12] enables guest and Facebook and leaves the others false,
                        // and unknown ids are ignored.
                        guestLoginEnabled = false;
                        fbLoginEnabled = false;
                        gpLoginEnabled = false;
                        hwLoginEnabled = false;
                        m2AccountLoginEnabled = false;
                        phoneLoginEnabled = false;
                        qqLoginEnabled = false;
                        wxLoginEnabled = false;
                        if (resultJson.has("gameconfig")) {
                            String gameConfigStr = resultJson.getString("gameconfig");
                            JSONObject gameConfigJson = new JSONObject(gameConfigStr);
                            if (gameConfigJson.has("loginlist")) {
                                JSONArray loginList = gameConfigJson.getJSONArray("loginlist");
                                for (int i = 0; i < loginList.length(); i++) {
                                    int login = loginList.getInt(i);
                                    switch (login) {
                                        case 0:
                                            guestLoginEnabled = true;
                                            break;
                                        case 1:
                                            phoneLoginEnabled = true;
                                            break;
                                        case 2:
                                            wxLoginEnabled = true;
                                            break;
                                        case 3:
                                            qqLoginEnabled = true;
                                            break;
                                        case 5:
                                            gpLoginEnabled = true;
                                            break;
                                        case 8:
                                            m2AccountLoginEnabled = true;
                                            break;
                                        case 12:
                                            fbLoginEnabled = true;
                                            break;
                                        case 15:
                                            hwLoginEnabled = true;
                                            break;
                                    }
                                }
                                // Without a loginlist this stays false, and buildInitJson later
                                // restores the login switches from preferences.
                                configLoaded = true;
                            }

                            // Each of these keys changes its field only when present; 1 means on
                            // and any other number means off, except encrypt, where any non-zero
                            // value means on.
                            if (gameConfigJson.has("autologin")) {
                                autoLoginEnabled = (gameConfigJson.getInt("autologin") == 1);
                            }

                            if (gameConfigJson.has("useragr")) {
                                userAgreementEnabled = (gameConfigJson.getInt("useragr") == 1);
                            }

                            if (gameConfigJson.has("realname")) {
                                realNameMode = gameConfigJson.getInt("realname");
                            }

                            if (gameConfigJson.has("bindemail")) {
                                emailLoginEnabled = (gameConfigJson.getInt("bindemail") == 1);
                            }

                            if (gameConfigJson.has("bindphone")) {
                                bindPhoneEnabled = (gameConfigJson.getInt("bindphone") == 1);
                            }

                            if (gameConfigJson.has("encrypt")) {
                                encryptEnabled = (gameConfigJson.getInt("encrypt") != 0);
                            }

                            if (gameConfigJson.has("logout")) {
                                logoutMode = gameConfigJson.getInt("logout");
                            }

                            // 初始化支付类型开关
                            wechatPayEnabled = false;
                            alipayEnabled = false;
                            // Without a paylist both pay switches stay off; names other than
                            // "wechat" and "alipay" are ignored.
                            if (gameConfigJson.has("paylist")) {
                                JSONArray payList = gameConfigJson.getJSONArray("paylist");
                                for (int i = 0; i < payList.length(); i++) {
                                    String pay = payList.getString(i);
                                    switch (pay) {
                                        case "wechat":
                                            wechatPayEnabled = true;
                                            break;
                                        case "alipay":
                                            alipayEnabled = true;
                                            break;
                                    }
                                }
                            }

                            // 初始化分享开关
                            shareSaveEnabled = false;
                            shareFacebookEnabled = false;
                            shareTwitterEnabled = false;
                            shareInstagramEnabled = false;
                            shareQqEnabled = false;
                            shareWechatEnabled = false;
                            // Without a sharelist every share switch stays off, and unknown names
                            // are ignored.
                            if (gameConfigJson.has("sharelist")) {
                                JSONArray shareList = gameConfigJson.getJSONArray("sharelist");
                                for (int i = 0; i < shareList.length(); i++) {
                                    String share = shareList.getString(i);
                                    switch (share) {
                                        case "save":
                                            shareSaveEnabled = true;
                                            break;
                                        case "facebook":
                                            shareFacebookEnabled = true;
                                            break;
                                        case "twitter":
                                            shareTwitterEnabled = true;
                                            break;
                                        case "instagram":
                                            shareInstagramEnabled = true;
                                            break;
                                        case "qq":
                                            shareQqEnabled = true;
                                            break;
                                        case "wechat":
                                            shareWechatEnabled = true;
                                            break;
                                    }
                                }
                            }

                            // Saves the eleven login switches under the keys loadCachedLoginFlags
                            // reads back, which differ from the properties-file keys (for example
                            // "open_gp" rather than "open_gp_login"); the other config values are
                            // not saved.
                            PrefsUtils.putBoolean(getActivity(), "open_guest", guestLoginEnabled);
                            PrefsUtils.putBoolean(getActivity(), "open_gp", gpLoginEnabled);
                            PrefsUtils.putBoolean(getActivity(), "open_hw", hwLoginEnabled);
                            PrefsUtils.putBoolean(getActivity(), "open_fb", fbLoginEnabled);
                            PrefsUtils.putBoolean(getActivity(), "open_auto", autoLoginEnabled);
                            PrefsUtils.putBoolean(getActivity(), "open_m2_account", m2AccountLoginEnabled);
                            PrefsUtils.putBoolean(getActivity(), "open_phone", phoneLoginEnabled);
                            PrefsUtils.putBoolean(getActivity(), "open_email", emailLoginEnabled);
                            PrefsUtils.putBoolean(getActivity(), "open_bind_phone", bindPhoneEnabled);
                            PrefsUtils.putBoolean(getActivity(), "open_qq", qqLoginEnabled);
                            PrefsUtils.putBoolean(getActivity(), "open_wx", wxLoginEnabled);
                        }
                        if (resultJson.has("countrycode")) {
                            String code2 = resultJson.getString("countrycode");
                            // A server-supplied country code replaces the local one chosen in
                            // initAfterConfig.
                            country = RegionInfo.forCode(getActivity(), code2);
                        }
                        if (resultJson.has("servertime")) {
                            // Records the local seconds at receipt next to the server seconds, so
                            // getServerTimeSeconds can move the server time forward.
                            serverTimeBase = nowSecondsInt();
                            serverTimeOffset = resultJson.getLong("servertime");
                        }
                    } else {
                        Log.e(LOG, "get game config return code:" + code);
                    }
                } catch (JSONException e) {
                    // A JSON error partway leaves the fields already set as they are, and
                    // execution still reaches the callback below.
                    e.printStackTrace();
                }
                Log.d(LOG, "get game config success");
                // The callback is called with "" on every path after a non-empty response,
                // including non-zero codes and parse errors, so the callback only means the
                // request has finished.
                callback.onResult("");
            }
        });
        // Set as soon as the request is posted, not when it succeeds.
        gameConfigLoaded = true;
    }

    public static boolean isAccountLoginHidden() {
        // True when neither the account login nor the phone login is enabled.
        return !m2AccountLoginEnabled
                && !phoneLoginEnabled;
    }

    public static boolean isThirdPartyLoginHidden() {
        // True only when all five third-party logins are off.
        return !fbLoginEnabled
                && !gpLoginEnabled
                && !qqLoginEnabled
                && !wxLoginEnabled
                && !hwLoginEnabled;
    }

    /**
     * 是否开启了任何分享
     *
     * @return true/false
     */
    public static boolean hasAnyShare() {
        return shareSaveEnabled
                || shareFacebookEnabled
                || shareTwitterEnabled
                || shareInstagramEnabled
                || shareQqEnabled
                || shareWechatEnabled;
    }

    private static void initAfterConfig() {
        // A region is set from the local country code first, so one exists even if the config
        // request fails.
        String code = AppUtils.getLocalCountryCode(getActivity());
        country = RegionInfo.forCode(getActivity(), code);
        fetchGameConfig(new M2CommonCallback() {
            public void onResult(String json) {
                // The config response may arrive off the UI thread, so the dialog work is posted
                // to the UI thread; userAgreementEnabled is read only after the response has been
                // handled.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // 弹出用户协议对话框
                        SdkData.checkAgreement(SdkData.getActivity(), SdkData.userAgreementEnabled, new M2CommonCallback() {
                            public void onResult(String result) {
                                SdkData.onConfigReady();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 检查用户是否已同意用户协议，未同意时弹出协议对话框
     */
    public static void checkAgreement(final Activity mContext, boolean enabled, final M2CommonCallback callback) {
        // The callback runs once in each branch. Acceptance is stored in preferences, so the
        // dialog appears only until the user has agreed once, and it never appears when the
        // feature is off.
        if (enabled) {
            boolean hasAccept = PrefsUtils.getBoolean(mContext, "mt_has_accept_agreement", false);
            if (!hasAccept) {
                showAgreementDialog(mContext, new M2CommonCallback() {
                    @Override
                    public void onResult(String json) {
                        PrefsUtils.putBoolean(mContext, "mt_has_accept_agreement", true);
                        callback.onResult("");
                    }
                });
            } else {
                callback.onResult("");
            }
        } else {
            callback.onResult("");
        }
    }

    /**
     * 显示弹框
     */
    public static void showAgreementDialog(final Activity mContext, final M2CommonCallback callback) {
        String gamePrompt = SdkData.getGamePromptUrl(mContext);
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.m2_web_dialog, null, false);
        final WebDialog messageBox = new WebDialog(mContext, dialogView);
        // The dialog cannot be cancelled by back or outside touches, so only its two buttons close
        // it.
        messageBox.setCancelable(false);
        messageBox.setCanceledOnTouchOutside(false);
        messageBox.show();
        messageBox.setTitleText(mContext.getResources().getString(R.string.mt_agreement_title));
        messageBox.loadPage(gamePrompt);
        messageBox.setPositiveButton(mContext.getResources().getString(R.string.mt_agree_and_continue), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageBox.dismiss();
                callback.onResult("");
            }
        });
        // A decline is handed to AppUtils.handleAgreementDeclined, and the flow continues only if
        // that calls back; the same callback is used, so checkAgreement then stores the agreement
        // as accepted as well.
        messageBox.setNegativeButton(mContext.getResources().getString(R.string.mt_disagree), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageBox.dismiss();
                AppUtils.handleAgreementDeclined(mContext, new M2CommonCallback() {
                    @Override
                    public void onResult(String json) {
                        callback.onResult("");
                    }
                });
            }
        });

    }

    public static void onConfigReady() {
        // Either ready signal may come first; whichever arrives second triggers success, and
        // because the flags are never cleared, a repeated signal fires onInitSuccess again.
        sdkDataReady = true;
        tryFinishInit();
    }

    public static void onThirdPartyReady() {
        thirdPartyReady = true;
        tryFinishInit();
    }

    private static void tryFinishInit() {
        // Until both sides are ready it only logs the two flags.
        if (sdkDataReady && thirdPartyReady) {
            Log.i(LOG, "m2sdk init success");
            getInitCallback().onInitSuccess(buildInitJson());
        } else {
            Log.i(LOG, "m2sdk init not Success, need to wait. "
                    + "current data:" + sdkDataReady + " third:" + thirdPartyReady);
        }
    }

    public static String buildInitJson() {
        // Cached switches are restored first, so switch_guest reflects preferences when no server
        // login list arrived. Output shape:
        // {"switch_guest":"true","version":"1.6.1","build":"146"}, with every value as a string.
        loadCachedLoginFlags();
        JSONObject app = new JSONObject();
        try {
            app.put("switch_guest", String.valueOf(guestLoginEnabled));
            app.put("version", SDK_VERSION);
            app.put("build", String.valueOf(SDK_BUILD));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return app.toString();
    }

    /**
     * 未读取到服务端配置时，读取缓存的配置，恢复相应信息
     */
    public static void loadCachedLoginFlags() {
        // Runs only while configLoaded is false; each stored value defaults to the current field,
        // so a key that was never saved keeps the value from the properties file.
        if (!configLoaded) {
            Log.e(LOG, "Read Config error, use default para");
            gpLoginEnabled = PrefsUtils.getBoolean(getActivity(), "open_gp", gpLoginEnabled);
            hwLoginEnabled = PrefsUtils.getBoolean(getActivity(), "open_hw", hwLoginEnabled);
            fbLoginEnabled = PrefsUtils.getBoolean(getActivity(), "open_fb", fbLoginEnabled);
            guestLoginEnabled = PrefsUtils.getBoolean(getActivity(), "open_guest", guestLoginEnabled);
            autoLoginEnabled = PrefsUtils.getBoolean(getActivity(), "open_auto", autoLoginEnabled);

            m2AccountLoginEnabled = PrefsUtils.getBoolean(getActivity(), "open_m2_account", m2AccountLoginEnabled);
            phoneLoginEnabled = PrefsUtils.getBoolean(getActivity(), "open_phone", phoneLoginEnabled);
            bindPhoneEnabled = PrefsUtils.getBoolean(getActivity(), "open_bind_phone", bindPhoneEnabled);
            emailLoginEnabled = PrefsUtils.getBoolean(getActivity(), "open_email", emailLoginEnabled);
            qqLoginEnabled = PrefsUtils.getBoolean(getActivity(), "open_qq", qqLoginEnabled);
            wxLoginEnabled = PrefsUtils.getBoolean(getActivity(), "open_wx", wxLoginEnabled);
        }
    }

    // ======================== 日志记录 ========================

    public static void logChargeByOrder(int phase, PayOrderInfo order, String content) {
        // Charge log built from an order object.
        logChargeInternal(phase, order, null, content);
    }

    /**
     * Charge log built from an order JSON.
     */
    public static void logCharge(int phase, org.json.JSONObject orderJson, String content) {
        logChargeInternal(phase, null, orderJson, content);
    }

    private static void logChargeInternal(int phase, PayOrderInfo order, org.json.JSONObject orderJson, String content) {
        JSONObject logJson = new JSONObject();
        // A null order selects the JSON path: the opt getters give 0 or "" for missing keys, while
        // the order path parses userId and iapId with Long.parseLong and Integer.parseInt, whose
        // NumberFormatException is not caught here.
        boolean useJsonMode = (order == null);
        try {
            long userId = useJsonMode ? orderJson.optLong("userid") : Long.parseLong(order.userId);
            String orderId = useJsonMode ? orderJson.optString("orderid") : order.orderId;
            int iapId = useJsonMode ? orderJson.optInt("iapid") : Integer.parseInt(order.iapId);
            logJson.put("userid", userId);
            logJson.put("orderid", orderId);
            logJson.put("type", phase);
            logJson.put("content", content);
            logJson.put("iapid", iapId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.printLog(LOG, "logCharge:" + logJson);
        // Charge logs go out with type 0, shaped
        // {"userid":..,"orderid":..,"type":phase,"content":..,"iapid":..}.
        getInitCallback().onLog(0, logJson.toString());
    }

    public static void logNetError(String url, int statusCode, String body) {
        JSONObject logJson = new JSONObject();
        try {
            logJson.put("url", url);
            logJson.put("code", statusCode);
            logJson.put("content", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.printLog(LOG, "logNetError:" + logJson);
        // Network-error logs use type 1, with the url, HTTP status and body.
        getInitCallback().onLog(1, logJson.toString());
    }


    // ======================== 工具方法 ========================

    public static synchronized String getAppName(Context context) {
        try {
            // Returns the application label as text, or null on any failure, so appName may be
            // null.
            return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sources are tried in order: the IMEI, then the oaid, then the Android id. The last
     * result is returned without being checked.
     */
    public static String getUniqueId() {
        String deviceId = DeviceInfo.getImei();
        if (isInvalidId(deviceId)) {
            deviceId = DeviceInfo.oaid;
            if (isInvalidId(deviceId)) {
                deviceId = DeviceInfo.getAndroidId();
            }
        }
        return deviceId;
    }

    private static boolean isInvalidId(String deviceId) {
        // An empty string, "0", or anything starting with eight zeros counts as missing; for
        // example "000000000000000" is treated as invalid.
        return deviceId.equals("") || deviceId.equals("0") || deviceId.startsWith("00000000");
    }

    static int nowMillisInt() {
        // The cast keeps only the low 32 bits of the millisecond clock, so the value wraps and is
        // not a full timestamp.
        return (int) System.currentTimeMillis();
    }

    static int nowSecondsInt() {
        // Epoch seconds narrowed to int; it supplies both serverTimeBase and the live term in
        // getServerTimeSeconds.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * This is the server time moved forward by the local seconds elapsed since the response.
     * Example: servertime 1000000 received when local seconds were 900000; at local 900060 the
     * result is 1000000 + 900060 - 900000 = 1000060. With no servertime yet (offset 0, base 0) it
     * returns the local seconds. The result is never below the server time received, even if
     * the local clock is set back.
     */
    public static int getServerTimeSeconds() {
        long currentTime = serverTimeOffset + nowSecondsInt();
        return (int) Math.max(currentTime - serverTimeBase, serverTimeOffset);
    }

    public static String getTimezoneOffset() {
        Calendar systemDate = Calendar.getInstance();
        Date now = new Date();
        // Moves the calendar back by the zone's raw offset and divides the millisecond difference
        // by one hour, so daylight saving is not included and fractional zones are truncated.
        // Example: a raw offset of 28,800,000 ms gives a difference of about that size, 8 whole
        // hours, returned as "+8"; zero or a negative result carries no plus sign.
        int rawOffset = systemDate.get(Calendar.ZONE_OFFSET);
        System.out.println(rawOffset);
        systemDate.add(Calendar.MILLISECOND, -rawOffset);
        Long sysTimeMillis = systemDate.getTimeInMillis();
        int offset = (int) (Long.valueOf(now.getTime()) - sysTimeMillis) / (3600 * 1000);
        if (offset > 0) {
            return "+" + offset;
        }
        return String.valueOf(offset);
    }

    // ======================== URL ========================

    static String getScreenSize(Context context) {
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        // Width then height in pixels, for example "1080x2400".
        return display.widthPixels + "x" + display.heightPixels;
    }

    public static String getAccountUrl(String script) {
        // The script is appended directly, so it must start with a slash, as "/getgameconfig"
        // does; with the switch on but no secondary address, the primary is used.
        if (useSecondaryUrl && !"".equals(m2Url2nd)) {
            return m2Url2nd + script;
        }
        return m2Url + script;
    }

    static String getBiUrl(String script) {
        // The BI base ignores the secondary-address switch.
        return biUrl + script;
    }

    public static String getChargeUrl(String script) {
        // Same selection rule as getAccountUrl, using the charge addresses.
        if (useSecondaryUrl && !"".equals(chargeUrl2nd)) {
            return chargeUrl2nd + script;
        }
        return chargeUrl + script;
    }

    public static String getFeedbackUrl(Context context) {
        // Path is feedback/feedbackId/language/device id, where the id comes from getUniqueId.
        return faqUrl + "feedback/" + feedbackId + "/" + AppUtils.getLanguageCode(context, 1) + "/" + SdkData.getUniqueId();
    }

    static String getGamePromptUrl(Context context) {
        // This page is loaded in the agreement dialog; like the pages below, it is keyed by
        // language and companyId.
        return faqUrl + "gameprompt/" + AppUtils.getLanguageCode(context, 1) + "/" + companyId;
    }

    public static String getAgreementUrl(Context context) {
        return faqUrl + "agreement/" + AppUtils.getLanguageCode(context, 1) + "/" + companyId;
    }

    public static String getPrivacyUrl(Context context) {
        return faqUrl + "privacy/" + AppUtils.getLanguageCode(context, 1) + "/" + companyId;
    }

    public static String getTermsUrl(Context context) {
        return faqUrl + "DELTerms/" + AppUtils.getLanguageCode(context, 1) + "/" + companyId;
    }

    public static String getAccountDeleteUrl(Context context) {
        return faqUrl + "DELAcc/" + AppUtils.getLanguageCode(context, 1) + "/" + companyId;
    }

    public static void toggleSecondaryUrl() {
        // Each call flips the choice for account and charge URLs; BI and FAQ pages are not
        // affected.
        useSecondaryUrl = !useSecondaryUrl;
    }

    public static boolean needsAgreeCheck() {
        // Mode 0 never asks for a check. Any other mode asks until agreeChecked is set.
        if (realNameMode == 0) return false;
        return !agreeChecked;
    }

    public static boolean isRealNameRequired() {
        // Only mode 3 counts as required.
        return realNameMode == 3;
    }

    public static boolean isLogoutEnabled() {
        // Mode 1 always allows logout, mode 2 only in review mode, and any other mode never.
        return (logoutMode == 1) || (logoutMode == 2 && reviewMode);
    }

    public static JSONObject getCountryCodeJson() {
        // The parsed country-code asset, or null if it was empty or invalid.
        return countryCodeJson;
    }

    public static String getCountryCode() {
        return (country == null) ? "" : country.code;
    }

    public static ArrayList<RegionInfo> getCountryList() {
        // Returns the live list, so changes made by a caller are seen everywhere.
        return countryList;
    }


    public static void refreshOnDeviceChange(Context context) {
        // deviceKey is set in loadCountryCodes, so this must run after init; an unchanged locale
        // does nothing, and a new one reloads every region name.
        String newKey = DeviceInfo.getLocale(context);
        if (deviceKey.equals(newKey)) return;
        deviceKey = newKey;
        notifyCountryChanged();
    }

    public static void onConfigurationChanged(Configuration config) {
    }
}
