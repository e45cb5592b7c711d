/*
 * Runs the SDK's account flows: login, account switching, binding, registration, password changes,
 * real-name checks and account deletion. Public entry points do one of two things. Some open an
 * account activity with a request code that onActivityResult later routes back to the game's init
 * callback. Others start a worker thread that builds a JSON body, sends it through postEncrypted,
 * and returns to the UI thread to read the "code" field and call a LoginCallback, BindCallback or
 * M2CommonCallback. Session state is kept twice, in SdkData static fields for the running process
 * and in PrefsUtils keys such as m2sdkAccId and m2sdkToken that survive restarts, and
 * saveLoginState and clearAccountData update both together.
 */
package com.m2.motusdk.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.m2.motusdk.R;
import com.m2.motusdk.api.M2CommonCallback;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.core.region.RegionInfo;
import com.m2.motusdk.core.ui.LoadingDialog;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.DeviceInfo;
import com.m2.motusdk.utils.M2Native;
import com.m2.motusdk.utils.PermissionUtils;
import com.m2.motusdk.utils.PrefsUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录相关管理器类
 * 处理窗口的调用和登录相关网络请求
 */
public class AccountManager {
    // 缓存的绑定信息，获取成功后赋值，登录或绑定后清空
    private String bindInfo = "";

    /**
     * Built lazily by getLoadingDialog against whichever activity SdkData returned at that first
     * call; later calls reuse that same dialog object even if SdkData's activity has since
     * changed.
     */
    private LoadingDialog loadingDialog;

    /**
     * Single shared manager, created on the first getInstance call and kept for the process, so
     * the bindInfo cache and the loading dialog are shared by every caller.
     */
    private static AccountManager instance;

    /**
     * Private so that getInstance is the only way to obtain a manager and all state stays in the
     * one shared instance.
     */
    private AccountManager() {
    }

    /**
     * Creates the progress dialog on first use with the progressDialog style and returns the same
     * object afterwards; showLoadingIfActive is its only caller.
     */
    private LoadingDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(SdkData.getActivity(), R.style.progressDialog);
            // Taps outside do not close the dialog, so it stays up until dismissLoading runs when
            // the request completes.
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        return loadingDialog;
    }

    /**
     * Lazy creation: the first call builds the instance and every later call returns it unchanged.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * 登录入口
     */
    public void startLogin(String extInfo) {
        // If extInfo does not parse as JSON, the exception is printed and control falls through to
        // the saved-credential logic below, exactly as if "show" had been absent.
        try {
            JSONObject jObj = new JSONObject(extInfo);
            // A webId in extInfo replaces SdkData.feedbackId; without one the current value is
            // written back unchanged.
            String web_id = jObj.has("webId") ? jObj.getString("webId") : SdkData.feedbackId;
            SdkData.feedbackId = web_id;
            String show = jObj.has("show") ? jObj.getString("show") : "";
            // Only the exact string "true" forces the login window, even when a saved account id
            // and token exist; "TRUE" or a boolean true read as a string other than "true" does
            // not.
            if (show.equals("true")) {
                SdkData.loadCachedLoginFlags();
                startLoginActivity();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both a saved account id and a saved token are needed to skip the UI; then the game
        // receives the stored credentials immediately with no server round trip.
        if (!getAccId().equals("") && !getToken().equals("")) {
            notifyStoredLogin();
        } else {
            SdkData.loadCachedLoginFlags();
            //是否已经创建过游客（不可以反复创建游客）
            boolean b = PrefsUtils.getBoolean(SdkData.getActivity(), "hasCreateGuest", false);
            //是否需要自动创建游客
            if (SdkData.guestLoginEnabled && SdkData.autoLoginEnabled && getGuestAccId().equals("") && !b
                    && PermissionUtils.hasPermission(SdkData.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Auto guest creation needs guest login and auto login enabled, no stored guest
                // id, the hasCreateGuest flag unset (saveLoginState sets it after the first way 3
                // login) and storage permission; failing any of these opens the login window
                // instead.
                loginWithStoredCredentials();
            } else {
                // Reached when auto guest creation is not allowed, so the user picks a login
                // method manually.
                startLoginActivity();
            }
        }
    }

    /**
     * Clears loginAccount, then opens the third-party-only window when SdkData reports account
     * login hidden, otherwise the full login window; both use request code 1029, which
     * onActivityResult turns into onLoginRespone.
     */
    private void startLoginActivity() {
        SdkData.loginAccount = "";
        if (SdkData.isAccountLoginHidden()) {
            Intent intent = new Intent(SdkData.getActivity(), M2ThirdLoginActivity.class);
            SdkData.getActivity().startActivityForResult(intent, 1029);
        } else {
            Intent intent = new Intent(SdkData.getActivity(), M2LoginActivity.class);
            SdkData.getActivity().startActivityForResult(intent, 1029);
        }
    }

    /**
     * Same window choice as startLoginActivity but with the isSwitch extra and request code 1031,
     * so onActivityResult reports to onSwitchRespone; extInfo is not read and loginAccount is left
     * as it is.
     */
    public void startSwitchAccount(String extInfo) {
        SdkData.loadCachedLoginFlags();
        Intent intent;
        if (SdkData.isAccountLoginHidden()) {
            intent = new Intent(SdkData.getActivity(), M2ThirdLoginActivity.class);
        } else {
            intent = new Intent(SdkData.getActivity(), M2LoginActivity.class);
        }
        intent.putExtra("isSwitch", true);
        SdkData.getActivity().startActivityForResult(intent, 1031);
    }


    /**
     * Binds a credential (chosen by way and accountType) to the account id and token saved in
     * prefs. On code 0 the server either returns bindaccid, meaning the credential belongs to
     * another account, or completes the bind. With bindaccid the game is asked through
     * onBindRespone and the caller gets onBindPending at once. Otherwise prefs and SdkData take
     * the returned accid and token, the game is told, and onSuccess runs. Network errors, non-zero
     * codes and parse errors all end in onFailure.
     */
    public void bindAccount(final Activity activity, final String account, final String password, final int way, final int accountType, final String extParam, final BindCallback callback) {
        final String accId = PrefsUtils.getString("m2sdkAccId", "");
        final String token = PrefsUtils.getString("m2sdkToken", "");
        // Captured before the request because both completion branches later overwrite m2AccType,
        // and the guest cleanup must depend on the type at the moment binding began.
        final boolean isGuest = (getAccType() == 0);

        final String url = "/newbind";
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("gameid", SdkData.gameId);
                    json.put("accid", accId);
                    json.put("acc", account);
                    json.put("pwd", password);
                    json.put("way", way);
                    json.put("accounttype", accountType);
                    json.put("extparam", extParam);
                    json.put("platform", SdkData.platformId);
                    json.put("token", token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs on the worker thread; an empty result stands for a network failure and is
                // handled first on the UI thread.
                final String jsonStr = postEncrypted(url, json.toString());
                // Every SdkData and prefs write and every callback below happens on the given
                // activity's UI thread, never on the worker.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonStr.equals("")) {
                            AppUtils.showToast(activity, R.string.error_bad_net);
                            callback.onFailure();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            int code = json.getInt("code");
                            if (code == 0) {
                                // Nickname precedence is username from extParam, then email, then
                                // the raw account string; saveLoginState applies the same order
                                // after a login.
                                SdkData.nickName = "";
                                SdkData.originalId = account;
                                SdkData.accountType = accountType;
                                SdkData.loginWay = way;
                                // Drops the cached bind info so that the next getBindInfo call
                                // fetches the updated bindings from the server.
                                bindInfo = "";
                                if (!extParam.equals("")) {
                                    try {
                                        JSONObject obj = new JSONObject(extParam);
                                        if (obj.has("username")) {
                                            SdkData.nickName = obj.getString("username");
                                        }
                                        if (SdkData.nickName.equals("") && obj.has("email")) {
                                            SdkData.nickName = obj.getString("email");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (SdkData.nickName.equals("")) {
                                    SdkData.nickName = account;
                                }
                                // A bindaccid in the response means the account must switch to the
                                // one that already owns the credential instead of finishing the
                                // bind here.
                                if (json.has("bindaccid")) {
                                    //需要切换到新账号
                                    final String bindAccId = json.getString("bindaccid");
                                    JSONObject obj = new JSONObject();
                                    obj.put("accid", accId);
                                    obj.put("token", token);
                                    obj.put("bindaccid", bindAccId);
                                    obj.put("nickName", SdkData.nickName);
                                    obj.put("way", way);
                                    obj.put("accountid", SdkData.originalId);
                                    obj.put("accounttype", SdkData.accountType);
                                    // The game decides whether to switch; its reply must be JSON
                                    // with ret equal to 0, and anything else, including unparsable
                                    // text, leaves the current account in place.
                                    SdkData.getInitCallback().onBindRespone(obj.toString(), new M2CommonCallback() {
                                        @Override
                                        public void onResult(String strCallbackResult) {
                                            try {
                                                JSONObject obj = new JSONObject(strCallbackResult);
                                                if (obj.has("ret") && obj.getInt("ret") == 0) {
                                                    // Uses the type captured before the request, since
                                                    // SdkData fields were already overwritten above.
                                                    if (isGuest) {
                                                        clearGuestInfo();
                                                    }
                                                    // Prefs point at the target account before
                                                    // requestLogin runs, so they do so even if that
                                                    // login fails; a successful login then overwrites
                                                    // both id and token through saveLoginState.
                                                    PrefsUtils.putString("m2sdkAccId", bindAccId);
                                                    //切换新账号
                                                    requestLogin(activity, account, password, way, accountType, extParam, new LoginCallback() {
                                                        @Override
                                                        public void onSuccess(String result) {
                                                        }

                                                        @Override
                                                        public void onFailure() {
                                                        }
                                                    });
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    //绑定中
                                    callback.onBindPending();
                                } else {
                                    // A guest that completes a bind is no longer a guest, so its
                                    // stored guest id and deletion time are cleared and a later
                                    // auto login will not try to reuse them.
                                    if (isGuest) {
                                        clearGuestInfo();
                                    }
                                    // Login way is saved first so that notifyStoredLogin on the
                                    // next start reports the bound way.
                                    PrefsUtils.putInt("m2sdkLoginWay", way);

                                    //绑定完成
                                    final String sdkUserId = json.getString("accid");
                                    final String sdkUserToken = json.getString("token");

                                    PrefsUtils.putString("m2sdkAccId", sdkUserId);
                                    PrefsUtils.putString("m2sdkToken", sdkUserToken);
                                    PrefsUtils.putString("m2NickName", SdkData.nickName);
                                    PrefsUtils.putString("m2OriId", SdkData.originalId);
                                    PrefsUtils.putInt("m2AccType", SdkData.accountType);
                                    // Way 1 keeps account and password for later logins, way 2
                                    // keeps the phone with its dial code removed by
                                    // SdkData.country, and any other way keeps neither.
                                    if (way == 1) {
                                        PrefsUtils.putString("m2sdkAccount", account);
                                        PrefsUtils.putString("m2sdkPwd", password);
                                    } else if (way == 2) {
                                        PrefsUtils.putString("m2sdkPhone", SdkData.country.stripDialCode(account));
                                    }
                                    JSONObject obj = new JSONObject();
                                    obj.put("accid", sdkUserId);
                                    obj.put("token", sdkUserToken);
                                    obj.put("nickName", SdkData.nickName);
                                    obj.put("way", way);
                                    obj.put("accountid", SdkData.originalId);
                                    obj.put("accounttype", SdkData.accountType);
                                    // The game's reply is ignored here because the bind is already
                                    // final.
                                    SdkData.getInitCallback().onBindRespone(obj.toString(), new M2CommonCallback() {
                                        @Override
                                        public void onResult(String strCallbackResult) {

                                        }
                                    });
                                    callback.onSuccess();
                                }
                            } else {
                                // Non-zero codes show the matching localized message through
                                // showErrorCode before failing.
                                showErrorCode(activity, code);
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            // A response missing code, accid or token lands here and is reported
                            // as a plain failure.
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Each of these four helpers only shows one fixed string resource as a tip; showLoginFailTip
     * uses the network-error variant of the message.
     */
    public void showBindSuccessTip(Activity activity) {
        AppUtils.showTip(activity, activity.getResources().getString(R.string.tip_bind_success));
    }

    public void showBindFailTip(Activity activity) {
        AppUtils.showTip(activity, activity.getResources().getString(R.string.tip_bind_fail));
    }

    public void showLoginSuccessTip(Activity activity) {
        AppUtils.showTip(activity, activity.getResources().getString(R.string.tip_login_success));
    }

    public void showLoginFailTip(Activity activity) {
        AppUtils.showTip(activity, activity.getResources().getString(R.string.tip_login_fail_with_net_error));
    }

    /**
     * 检查绑定状态，若已绑定,则将信息保存，并打开详情窗口. type - “account”: 检查账号绑定，"phone": 检查手机号
     */
    public void checkBindStatus(final String type) {
        // Any type other than "account" or "phone" leaves both flags false, so the enabled-feature
        // check is skipped and the account details window always opens after the fetch.
        final boolean isAccount = "account".equals(type);
        final boolean isPhone = "phone".equals(type);
        // Login flags are reloaded from cache first so that the feature switches read below are
        // current.
        SdkData.loadCachedLoginFlags();
        // When the requested bind type is switched off, the normal account-info path runs instead,
        // which also opens the login window if nobody is logged in.
        if ((isAccount && !SdkData.m2AccountLoginEnabled) || (isPhone && !SdkData.bindPhoneEnabled)) {
            verifyLogin();
            return;
        }
        // requestAccountInfo shows the loading dialog and turns an empty response into a toast, so
        // onResult here only ever sees a non-empty string.
        requestAccountInfo(SdkData.getActivity(), new M2CommonCallback() {
            @Override
            public void onResult(String strCallbackResult) {
                try {
                    JSONObject json1 = new JSONObject(strCallbackResult);
                    int code = json1.getInt("code");
                    if (code == 0) {
                        String acc = json1.getString("acc");
                        String phone = json1.getString("phone");
                        // getBoolean and getString throw if any of these keys is missing, which
                        // stops this branch after printing the trace, with no window and no
                        // message.
                        boolean realname = json1.getBoolean("realname");
                        String thirdtype = json1.getString("thirdtype");
                        String email = json1.getString("email");
                        SdkData.accDelNeedRealName = realname;

                        // Only an unbound target opens the bind window; if the account or phone is
                        // already bound, the details window is shown instead.
                        if ((isAccount && "".equals(acc)) || (isPhone && "".equals(phone))) {
                            startBindActivity(acc, phone, type);
                        } else {
                            startAccountInfoActivity(acc, phone, realname, thirdtype, email);
                        }
                    } else {
                        showErrorCode(SdkData.getActivity(), code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * hasBindAccount and hasBindPhone tell the bind window which credentials already exist, with
     * null and empty both counting as unbound; request code 1033 leads to the success tip in
     * onActivityResult.
     */
    public void startBindActivity(String acc, String phone, String type) {
        Activity activity = SdkData.getActivity();
        Intent intent = new Intent(activity, M2BindActivity.class);
        intent.putExtra("way", type);
        intent.putExtra("hasBindAccount", acc != null && !acc.equals(""));
        intent.putExtra("hasBindPhone", phone != null && !phone.equals(""));
        activity.startActivityForResult(intent, 1033);
    }

    /**
     * 判断是否已登录，未登录则启动登录窗口，若已登录，验证token后启动详情窗口
     */
    public void verifyLogin() {
        // No saved account id means not logged in; the login window opens only when permissions
        // are already granted, otherwise the method returns after the permission check with
        // nothing else done.
        if (getAccId().equals("")) {
            PermissionUtils.checkPermissions(SdkData.getActivity());
            if (!PermissionUtils.permissionsGranted) {
                return;
            }
            SdkData.loadCachedLoginFlags();
            startLoginActivity();
            return;
        }
        SdkData.loadCachedLoginFlags();
        // Logged in: the account info is fetched and the details window opened.
        fetchAccountInfo();
    }

    /**
     * Like the account branch of checkBindStatus but also refreshes SdkData.country from the
     * optional countrycode, which defaults to empty before being passed to RegionInfo.forCode.
     */
    public void fetchAccountInfo() {
        final Activity activity = SdkData.getActivity();
        requestAccountInfo(activity, new M2CommonCallback() {
            @Override
            public void onResult(String strCallbackResult) {
                try {
                    JSONObject json = new JSONObject(strCallbackResult);
                    int code = json.getInt("code");
                    if (code == 0) {
                        String acc = json.getString("acc");
                        String phone = json.getString("phone");
                        boolean realname = json.getBoolean("realname");
                        String thirdtype = json.getString("thirdtype");
                        String email = json.getString("email");
                        SdkData.accDelNeedRealName = realname;
                        final String countrycode = json.optString("countrycode", "");
                        // The region is set before the details window opens so that the window
                        // reads the current region.
                        SdkData.country = RegionInfo.forCode(activity, countrycode);
                        startAccountInfoActivity(acc, phone, realname, thirdtype, email);
                    } else {
                        showErrorCode(activity, code);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shorthand for requestAccountInfoWithLoading with the loading dialog shown.
     */
    public void requestAccountInfo(Activity activity, M2CommonCallback callback) {
        requestAccountInfoWithLoading(activity, callback, true);
    }

    /**
     * Wraps fetchBindInfo: when showLoading is true the dialog is shown before the request and
     * dismissed on return. An empty response becomes a bad-network toast and the caller's callback
     * is then never invoked, so callers only handle real responses.
     */
    public void requestAccountInfoWithLoading(final Activity activity, final M2CommonCallback callback, final boolean showLoading) {
        if (showLoading) {
            showLoadingIfActive();
        }
        fetchBindInfo(activity, new M2CommonCallback() {
            @Override
            public void onResult(String strCallbackResult) {
                if (showLoading) {
                    dismissLoading();
                }
                if (strCallbackResult.equals("")) {
                    AppUtils.showToast(activity, R.string.error_bad_net);
                } else {
                    callback.onResult(strCallbackResult);
                }
            }
        });
    }

    /**
     * Passes the fetched account, phone, real-name flag, third-party type and email to the details
     * window as extras.
     */
    public void startAccountInfoActivity(String acc, String phone, boolean realname, String thirdtype, String email) {
        Intent intent = new Intent(SdkData.getActivity(), M2AccountInfoActivity.class);
        intent.putExtra("acc", acc);
        intent.putExtra("phone", phone);
        intent.putExtra("realname", realname);
        intent.putExtra("thirdtype", thirdtype);
        intent.putExtra("email", email);
        // Started without a request code, so no result from this window reaches onActivityResult.
        SdkData.getActivity().startActivity(intent);
    }

    /**
     * Posts the saved account id to /getbindinfo on a worker thread. The raw response is cached in
     * bindInfo only when non-empty, so a failed fetch never replaces an earlier good cache. The
     * callback always receives the raw string, which may be empty.
     */
    public void fetchBindInfo(final Activity activity, final M2CommonCallback callback) {
        final String url = "/getbindinfo";
        final String accId = PrefsUtils.getString("m2sdkAccId", "");
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("gameid", SdkData.gameId);
                    json.put("accid", accId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String jsonStr = postEncrypted(url, json.toString());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!"".equals(jsonStr)) {
                            bindInfo = jsonStr;
                        }
                        callback.onResult(jsonStr);
                    }
                });
            }
        }.start();
    }

    // 打开账户删除协议. The deletion asks for the real name when the account has one
    // (SdkData.accDelNeedRealName), so the flag is fetched for the logged-in account first.
    public void openDeleteAgreement(final Activity activity) {
        if (SdkData.isLogoutEnabled()) {
            requestAccountInfo(activity, new M2CommonCallback() {
                @Override
                public void onResult(String strCallbackResult) {
                    try {
                        JSONObject json = new JSONObject(strCallbackResult);
                        int code = json.getInt("code");
                        if (code == 0) {
                            // The real-name flag is refreshed from the server before the agreement
                            // window opens.
                            SdkData.accDelNeedRealName = json.getBoolean("realname");
                            Intent intent = new Intent(activity, M2AccDelAgreementActivity.class);
                            activity.startActivity(intent);
                        } else {
                            showErrorCode(activity, code);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Resets the session keys to empty strings and the type and way to -1. Saved account,
     * password, phone and guest id are kept, so the login screens can still use them.
     */
    public void clearAccountData() {
        PrefsUtils.putString("m2sdkAccId", "");
        PrefsUtils.putString("m2sdkToken", "");
        PrefsUtils.putString("m2NickName", "");
        PrefsUtils.putString("m2OriId", "");
        PrefsUtils.putInt("m2AccType", -1);
        PrefsUtils.putInt("m2sdkLoginWay", -1);
        SdkData.loginAccount = "";
    }

    /**
     * Every login report goes through this one call to the game's onLoginRespone.
     */
    public void notifyLoginResponse(String jsonStr) {
        SdkData.getInitCallback().onLoginRespone(jsonStr);
    }

    /**
     * 先check本地存储账号
     */
    public void checkRealNameForSavedAccount() {
        // Uses the account id saved in prefs; an empty id makes checkRealName do nothing.
        String accId = PrefsUtils.getString("m2sdkAccId", "");
        checkRealName(accId);
    }

    /**
     * 检查实名认证状态
     *
     * @param accId 账号id
     */
    public void checkRealName(final String accId) {
        // The server check runs only when real-name mode is above 0, an account id exists and this
        // account has not yet been marked locally by markAuthorized.
        boolean needCheckRealName = SdkData.realNameMode > 0 && !accId.equals("") && !hasAuthorized(accId);
        if (needCheckRealName) {
            checkRealNameStatus(SdkData.getActivity(), accId, new LoginCallback() {
                @Override
                public void onSuccess(String param) {
                    // An empty card id means no real name on record, so the real-name window
                    // opens; a failed check is ignored and opens nothing.
                    if (param.equals("")) {
                        Intent intent = new Intent(SdkData.getActivity(), M2RealNameActivity.class);
                        SdkData.getActivity().startActivity(intent);
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        }
    }

    // 免注册
    public void loginWithStoredCredentials() {
        // Auto guest login. checkGuestDeletion may first offer to undo a pending guest deletion.
        // On success guestLogin posts the stored guest id with way 3, and the result is reported
        // to the game as a login response.
        final Activity activity = SdkData.getActivity();
        // The dialog stays up across both asynchronous steps, and each exit path below calls
        // dismissLoading.
        showLoadingIfActive();
        checkGuestDeletion(activity, new LoginCallback() {
            @Override
            public void onSuccess(String param1) {
                guestLogin(activity, new LoginCallback() {
                    @Override
                    public void onSuccess(String param2) {
                        // 自动登录
                        JSONObject json = new JSONObject();
                        try {
                            // The report uses way 3 and account type 0 with the ids that
                            // saveLoginState just wrote to SdkData; only this path sets loginType.
                            json.put("loginType", "m2sdk");
                            json.put("result", "0");
                            json.put("account", SdkData.sdkUserId);
                            json.put("pwd", SdkData.sdkUserToken);
                            json.put("nickName", SdkData.nickName);
                            json.put("way", 3);
                            json.put("accountid", "");
                            json.put("accounttype", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Guest sessions record the account id as loginAccount, since no username
                        // exists.
                        SdkData.loginAccount = SdkData.sdkUserId;
                        notifyLoginResponse(json.toString());
                        dismissLoading();
                    }

                    @Override
                    public void onFailure() {
                        JSONObject json = new JSONObject();
                        try {
                            // A failed guest login sends only result 1, with no details for the
                            // game.
                            json.put("result", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        notifyLoginResponse(json.toString());
                        dismissLoading();
                    }
                });
            }

            @Override
            public void onFailure() {
                // Declining the restore, or a failed restore, ends here with the dialog dismissed
                // and no login report sent to the game.
                dismissLoading();
            }
        });
    }

    //已保存密码，直接登录
    public void notifyStoredLogin() {
        //自动登录
        JSONObject json = new JSONObject();
        // Every field comes from prefs rather than SdkData session fields, so the report repeats
        // what the last successful login or bind saved.
        try {
            json.put("result", "0");
            json.put("account", getAccId());
            json.put("pwd", getToken());
            json.put("nickName", getNickName());
            json.put("way", getLoginWay());
            json.put("accountid", getOriginalId());
            json.put("accounttype", getAccType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // loginAccount takes the username saved by a way 1 login, which can differ from the
        // account id sent as "account".
        SdkData.loginAccount = getSavedAccount();
        notifyLoginResponse(json.toString());
    }

    //同意协议，直接关闭当前页面
    public void confirmAgreement(Activity activity) {
        // The agreement checkbox state is saved before the window closes, so it is kept for the
        // next launch.
        PrefsUtils.putBoolean(activity, "m2_is_agree_checked", SdkData.agreeChecked);

        // RESULT_OK lets the window that started this one know the agreement was accepted.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * Keys are per account id, so authorizing one account says nothing about another on the same
     * device.
     */
    public boolean hasAuthorized(String accId) {
        return PrefsUtils.getBoolean(SdkData.getActivity(), "mt_has_auth_" + accId, false);
    }

    public void markAuthorized(String accId) {
        PrefsUtils.putBoolean(SdkData.getActivity(), "mt_has_auth_" + accId, true);
    }

    /**
     * The token comes from SdkData.sdkUserToken, which changePassword and modifyPassword update,
     * while the other fields come from prefs.
     */
    public void notifyPwdChanged() {
        JSONObject json = new JSONObject();
        try {
            json.put("result", "0");
            json.put("account", getAccId());
            json.put("pwd", SdkData.sdkUserToken);
            json.put("nickName", getNickName());
            json.put("way", getLoginWay());
            json.put("accountid", getOriginalId());
            json.put("accounttype", getAccType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkData.getInitCallback().onPwdChangeRespone(json.toString());
    }

    /**
     * These getters read prefs on each call, so values reflect the last write even after a
     * restart; -1 means no type or way is recorded, the value clearAccountData writes.
     */
    public String getAccId() {
        return PrefsUtils.getString("m2sdkAccId", "");
    }

    public String getToken() {
        return PrefsUtils.getString("m2sdkToken", "");
    }

    public String getNickName() {
        return PrefsUtils.getString("m2NickName", "");
    }

    public String getOriginalId() {
        return PrefsUtils.getString("m2OriId", "");
    }

    public int getAccType() {
        return PrefsUtils.getInt("m2AccType", -1);
    }

    public String getSavedAccount() {
        return PrefsUtils.getString("m2sdkAccount", "");
    }

    public String getSavedPwd() {
        return PrefsUtils.getString("m2sdkPwd", "");
    }

    public String getSavedPhone() {
        return PrefsUtils.getString("m2sdkPhone", "");
    }

    public int getLoginWay() {
        return PrefsUtils.getInt("m2sdkLoginWay", -1);
    }

    /**
     * Written only by saveLoginState for ways 1 and 2, so it shows which of account or phone login
     * succeeded last.
     */
    public int getLastAccType() {
        return PrefsUtils.getInt("last_m2_acc_Type", -1);
    }

    public String getGuestAccId() {
        return PrefsUtils.getString("m2guestAccId", "");
    }

    /**
     * A guest id and deletion time of 0 count as "no guest" for startLogin and checkGuestDeletion.
     */
    public void clearGuestInfo() {
        PrefsUtils.putString("m2guestAccId", "");
        PrefsUtils.putInt("m2guestDelTime", 0);
    }

    /**
     * Guest login is way 3 with account type 0, no password and no extParam; an empty guest id is
     * still sent as it is.
     */
    public void guestLogin(Activity context, final LoginCallback callback) {
        requestLogin(context, getGuestAccId(), "", 3, 0, "", callback);
    }

    /**
     * m2guestDelTime holds the server time in seconds that logoutAccount saved when a guest
     * deleted itself. Within 15 days (1,296,000 seconds) the user is asked whether to undo the
     * deletion. After that the guest record is dropped and login goes ahead with an empty guest
     * id.
     */
    public void checkGuestDeletion(final Activity activity, final LoginCallback callback) {
        int time = PrefsUtils.getInt("m2guestDelTime", 0);
        if (time > 0) {
            if (SdkData.getServerTimeSeconds() - time <= 15 * 24 * 3600) {
                // Whole days left, rounded down: deleted at 1,000,000 and now 1,259,200 gives
                // (1,000,000 + 1,296,000 − 1,259,200) / 86,400 = 12.
                int day = (time + 15 * 24 * 3600 - SdkData.getServerTimeSeconds()) / 24 / 3600;
                String notice = String.format(activity.getResources().getString(R.string.mt_give_up_acc_del_notice), day);
                AppUtils.showConfirmDialog(activity,
                        R.string.mt_give_up_acc_del, notice, R.string.btn_guest, R.string.cancel,
                        new M2CommonCallback() {
                            @Override
                            public void onResult(String strCallbackResult) {
                                // "true" is the confirm button; any other answer fails the flow,
                                // and no login is attempted.
                                if ("true".equals(strCallbackResult)) {
                                    // 撤销游客账号的注销
                                    cancelLogout(activity, getGuestAccId(), new LoginCallback() {
                                        @Override
                                        public void onSuccess(String param) {
                                            // Reset so that the restored guest does not trigger
                                            // the prompt again on the next login.
                                            PrefsUtils.putInt("m2guestDelTime", 0);
                                            callback.onSuccess("");
                                        }

                                        @Override
                                        public void onFailure() {
                                            callback.onFailure();
                                        }
                                    });
                                } else {
                                    callback.onFailure();
                                }
                            }
                        });
                // Returns so that the onSuccess below is not called while the dialog is still
                // waiting for an answer.
                return;
            } else {
                // The 15-day window has passed, so the old guest id is forgotten.
                clearGuestInfo();
            }
        }
        // Also reached when no deletion is pending, that is when the stored time is 0.
        callback.onSuccess("");
    }

    /**
     * Must be forwarded from the host activity's onActivityResult. Codes 1029 and 1031 come from
     * the login and switch windows, and 1033 from the bind window; other codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1029 || requestCode == 1031) {
            JSONObject json = new JSONObject();
            // RESULT_OK builds the report from the SdkData session fields; any other result code,
            // including a cancel, sends only result 1.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    json.put("result", "0");
                    json.put("account", SdkData.sdkUserId);
                    json.put("pwd", SdkData.sdkUserToken);
                    json.put("nickName", SdkData.nickName);
                    json.put("way", SdkData.loginWay);
                    json.put("accountid", SdkData.originalId);
                    json.put("accounttype", SdkData.accountType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // For account type 12 the full report JSON is also saved under last_fb_login_data.
                if (SdkData.accountType == 12) {
                    PrefsUtils.putString(SdkData.getActivity(), "last_fb_login_data", json.toString());
                }
            } else {
                try {
                    json.put("result", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Set for both success and failure from the saved username.
            SdkData.loginAccount = getSavedAccount();
            if (requestCode == 1031) {
                SdkData.getInitCallback().onSwitchRespone(json.toString());
            } else {
                notifyLoginResponse(json.toString());
            }
        } else if (requestCode == 1033) {
            if (resultCode == Activity.RESULT_OK) {
                // A needClose extra in the returned intent hides the success tip; a null intent
                // shows it.
                boolean needClose = data != null && data.getBooleanExtra("needClose", false);
                if (!needClose) {
                    AccountManager.getInstance().showBindSuccessTip(SdkData.getActivity());
                }
            }
        }
    }

    /**
     * Maps the absolute code to a string resource: -1007 looks up error_1007, and when no such
     * resource exists the tip shows "error code = -1007" as raw text.
     */
    public void showErrorCode(Activity activity, int errCode) {
        int resId = activity.getResources().getIdentifier("error_" + (errCode < 0 ? -errCode : errCode), "string", activity.getPackageName());
        AppUtils.showTip(activity, resId == 0 ? "error code = " + errCode : activity.getString(resId));
    }


    /**
     * Shows the dialog only when SdkData's current activity exists and is not finishing.
     */
    private void showLoadingIfActive() {
        Activity activity = SdkData.getActivity();
        if (activity != null && !activity.isFinishing()) {
            getLoadingDialog().show();
        }
    }

    /**
     * Does nothing when no dialog was ever created.
     */
    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Logs in with account, password, way and accountType on a worker thread, sending device
     * identifiers with the request. On code 0 the returned accid and token go through
     * saveLoginState before onSuccess, which receives an empty string. Errors show a message and
     * fail.
     */
    public void requestLogin(final Activity activity, final String account, final String password, final int way, final int accountType, final String extParam, final LoginCallback callback) {
        final String url = "/newlogin";
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("gameid", SdkData.gameId);
                    json.put("acc", account);
                    json.put("pwd", password);
                    json.put("way", way);
                    json.put("accounttype", accountType);
                    json.put("extparam", extParam);
                    json.put("platform", SdkData.platformId);
                    // Device identifiers and locale details come from SdkData and DeviceInfo at
                    // send time; idfa, idfv and ip are always sent empty from this code.
                    json.put("deviceid", SdkData.getUniqueId());
                    json.put("idfa", "");
                    json.put("idfv", "");
                    json.put("imei", DeviceInfo.getImei());
                    json.put("androidid", DeviceInfo.getAndroidId());
                    json.put("oaid", DeviceInfo.oaid);
                    json.put("ip", "");
                    json.put("tz", SdkData.getTimezoneOffset());
                    json.put("ryos", "Android");
                    json.put("appver", DeviceInfo.getVersionName());
                    json.put("libver", "1.0.0");
                    json.put("channel", SdkData.channelId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String jsonStr = postEncrypted(url, json.toString());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonStr.equals("")) {
                            AppUtils.showToast(activity, R.string.error_bad_net);
                            callback.onFailure();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            int code = json.getInt("code");
                            if (code == 0) {
                                // Cleared so that saveLoginState chooses the nickname fresh for
                                // this login.
                                SdkData.nickName = "";
                                final String sdkUserId = json.getString("accid");
                                final String sdkUserToken = json.getString("token");

                                // Saves before the callback so that the callback can read the new
                                // session from SdkData.
                                saveLoginState(activity, account, password, way, accountType, extParam, sdkUserId, sdkUserToken);

                                callback.onSuccess("");
                            } else {
                                //手机号登录，短信不存在，引导到短信登录
                                if (way == 2 && code == -1002) {
                                    // A phone login returning -1002 shows the -1007 message
                                    // instead, through the same showErrorCode lookup.
                                    code = -1007;
                                }
                                showErrorCode(activity, code);
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Saves a successful login to SdkData and prefs. bindAccount repeats the nickname rules, so
     * changes here may need matching changes there.
     */
    public void saveLoginState(Activity activity, String account, String password, int way, int accountType, String extParam, String sdkUserId, String sdkUserToken) {
        SdkData.sdkUserId = sdkUserId;
        SdkData.sdkUserToken = sdkUserToken;
        SdkData.originalId = account;
        SdkData.accountType = accountType;
        SdkData.loginWay = way;

        // Dropped because the bind info belonged to the previous session.
        bindInfo = "";//清空绑定信息

        PrefsUtils.putString("m2sdkToken", sdkUserToken);
        PrefsUtils.putString("m2sdkAccId", sdkUserId);

        // 记录每种登录方式的最新登录的帐号
        switch (way) {
            case 1:
                PrefsUtils.putString("m2sdkAccount", account);
                PrefsUtils.putString("m2sdkPwd", password);
                // last_m2_acc_Type stores the way (1 or 2), not the accountType argument.
                PrefsUtils.putInt("last_m2_acc_Type", way);
                // Provisional name, replaced below by a username or email from extParam when one
                // is present.
                SdkData.nickName = account;//先设为用户名
                break;
            case 2:
                // The phone is saved without its dial code, stripped through the current
                // SdkData.country.
                PrefsUtils.putString("m2sdkPhone", SdkData.country.stripDialCode(account));
                PrefsUtils.putInt("last_m2_acc_Type", way);
                SdkData.nickName = account;//先设为手机号
                break;
            case 3:
                // Guests are named with the localized guest string, and m2guestAccId lets later
                // guest logins reuse this id.
                SdkData.nickName = activity.getResources().getString(R.string.guest);
                PrefsUtils.putString("m2guestAccId", sdkUserId);
                //已创建游客
                PrefsUtils.putBoolean(SdkData.getActivity(), "hasCreateGuest", true);
                break;
        }

        //立即记录登录方式
        PrefsUtils.putInt("m2sdkLoginWay", way);
        // 获取第三方传回来的昵称
        if (!extParam.equals("")) {
            // An extParam that is not JSON is ignored and the provisional nickname kept.
            try {
                JSONObject obj = new JSONObject(extParam);
                if (obj.has("username")) {
                    SdkData.nickName = obj.getString("username");

                }
                if (SdkData.nickName.equals("") && obj.has("email")) {
                    SdkData.nickName = obj.getString("email");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Fallback for ways outside 1 to 3 with no name in extParam, or when the chosen name
        // turned out empty.
        if (SdkData.nickName.equals("")) {
            SdkData.nickName = account;
        }
        PrefsUtils.putString("m2NickName", SdkData.nickName);

        // The original account string and type are saved so that notifyStoredLogin can report them
        // on the next start.
        PrefsUtils.putString("m2OriId", SdkData.originalId);
        PrefsUtils.putInt("m2AccType", SdkData.accountType);
    }


    /**
     * Registers an account and password as way 1 with the same device details as requestLogin;
     * success only calls onSuccess and saves no session.
     */
    public void requestRegister(Activity activity, final String account, final String password, final LoginCallback callback) {
        final String url = "/register";
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("gameid", SdkData.gameId);
                    json.put("acc", account);
                    json.put("pwd", password);
                    json.put("way", 1);
                    json.put("platform", SdkData.platformId);
                    json.put("deviceid", SdkData.getUniqueId());
                    json.put("idfa", "");
                    json.put("idfv", "");
                    json.put("imei", DeviceInfo.getImei());
                    json.put("androidid", DeviceInfo.getAndroidId());
                    json.put("oaid", DeviceInfo.oaid);
                    json.put("ip", "");
                    json.put("tz", SdkData.getTimezoneOffset());
                    json.put("ryos", "Android");
                    json.put("appver", DeviceInfo.getVersionName());
                    json.put("libver", "1.0.0");
                    json.put("channel", SdkData.channelId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String jsonStr = postEncrypted(url, json.toString());
                //执行完毕后更新UI
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonStr.equals("")) {
                            AppUtils.showToast(activity, R.string.error_bad_net);
                            callback.onFailure();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            int code = json.getInt("code");
                            if (code == 0) {
                                callback.onSuccess("");
                            } else {
                                showErrorCode(activity, code);
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Requests a verification code. Empty phone, email or countrycode values are left out of the
     * body rather than sent empty, and type is passed through unchanged.
     */
    public void requestVerifyCode(Activity activity, final String phone, final String email, final String countrycode, int type, final LoginCallback callback) {
        final String url = "/getcode";
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("gameid", SdkData.gameId);
                    if (!phone.equals(""))
                        json.put("phone", phone);
                    if (!email.equals(""))
                        json.put("email", email);
                    if (!countrycode.equals(""))
                        json.put("countrycode", countrycode);
                    // Language comes from AppUtils.getLanguageCode for the given activity.
                    json.put("language", AppUtils.getLanguageCode(activity, 1));
                    json.put("type", type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String jsonStr = postEncrypted(url, json.toString());
                //执行完毕后更新UI
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonStr.equals("")) {
                            AppUtils.showToast(activity, R.string.error_bad_net);
                            callback.onFailure();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            int code = json.getInt("code");
                            if (code == 0) {
                                callback.onSuccess("");
                            } else {
                                showErrorCode(activity, code);
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Unlike the other requests, success passes the full response string to onSuccess so that the
     * caller can read its fields.
     */
    public void checkBindAccount(Activity activity, final String account, final LoginCallback callback) {
        final String url = "/checkbind";
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("gameid", SdkData.gameId);
                    json.put("acc", account);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String jsonStr = postEncrypted(url, json.toString());
                //执行完毕后更新UI
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonStr.equals("")) {
                            AppUtils.showToast(activity, R.string.error_bad_net);
                            callback.onFailure();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            int code = json.getInt("code");
                            if (code == 0) {
                                callback.onSuccess(jsonStr);
                            } else {
                                showErrorCode(activity, code);
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Resets a password using a code sent to the phone or email. The returned token replaces the
     * saved one only when the returned accid matches the logged-in account, so resetting another
     * account leaves the current session as it is.
     */
    public void changePassword(Activity activity, final String account, final String password, final String phone, final String email, final String code, final LoginCallback callback) {
        final String url = "/changepwd";

        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("gameid", SdkData.gameId);
                    json.put("acc", account);
                    json.put("pwd", password);
                    if (!phone.equals(""))
                        json.put("phone", phone);
                    if (!email.equals(""))
                        json.put("email", email);
                    json.put("code", code);
                    json.put("platform", SdkData.platformId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String jsonStr = postEncrypted(url, json.toString());
                //执行完毕后更新UI
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonStr.equals("")) {
                            AppUtils.showToast(activity, R.string.error_bad_net);
                            callback.onFailure();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            int code = json.getInt("code");
                            if (code == 0) {
                                String token = json.getString("token");
                                String accid = json.getString("accid");
                                // A missing token or accid key throws before this comparison and
                                // the reset is reported as failed.
                                if (getAccId().equals(accid)) {
                                    Log.d("M2LoginUtil", "same account, save token");
                                    SdkData.sdkUserToken = token;
                                    PrefsUtils.putString("m2sdkToken", token);
                                }
                                callback.onSuccess("");
                            } else {
                                showErrorCode(activity, code);
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Binds an email to the account identified by account and password, using a verification code;
     * only the callback reports the result.
     */
    public void bindEmail(Activity activity, final String account, final String password, final String email, final String code, final LoginCallback callback) {
        final String url = "/bindemail";
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("gameid", SdkData.gameId);
                    json.put("acc", account);
                    json.put("pwd", password);
                    json.put("email", email);
                    json.put("code", code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String jsonStr = postEncrypted(url, json.toString());
                //执行完毕后更新UI
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonStr.equals("")) {
                            AppUtils.showToast(activity, R.string.error_bad_net);
                            callback.onFailure();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            int code = json.getInt("code");
                            if (code == 0) {
                                callback.onSuccess("");
                            } else {
                                showErrorCode(activity, code);
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Changes the password from old to new. The returned token always replaces the session token
     * in SdkData and prefs, with no accid comparison as changePassword makes.
     */
    public void modifyPassword(Activity activity, final String account, final String password, final String newPassword, final LoginCallback callback) {
        final String url = "/modifypwd";
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("gameid", SdkData.gameId);
                    json.put("acc", account);
                    json.put("pwd", password);
                    json.put("newpwd", newPassword);
                    json.put("platform", SdkData.platformId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String jsonStr = postEncrypted(url, json.toString());
                //执行完毕后更新UI
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonStr.equals("")) {
                            AppUtils.showToast(activity, R.string.error_bad_net);
                            callback.onFailure();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            int code = json.getInt("code");
                            if (code == 0) {
                                String token = json.getString("token");
                                SdkData.sdkUserToken = token;
                                PrefsUtils.putString("m2sdkToken", SdkData.sdkUserToken);
                                callback.onSuccess("");
                            } else {
                                showErrorCode(activity, code);
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Queries the real-name record for an account. A non-empty cardid marks the account authorized
     * locally, so checkRealName skips it from then on. onSuccess receives the card id, or an empty
     * string when the key is absent.
     */
    public void checkRealNameStatus(Activity activity, final String account, final LoginCallback callback) {
        final String url = "/checkrealname";
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("gameid", SdkData.gameId);
                    json.put("acc", account);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String jsonStr = postEncrypted(url, json.toString());
                //执行完毕后更新UI
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonStr.equals("")) {
                            AppUtils.showToast(activity, R.string.error_bad_net);
                            callback.onFailure();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            int code = json.getInt("code");
                            if (code == 0) {
                                String cardId = json.has("cardid") ? json.getString("cardid") : "";
                                if (!cardId.equals("")) {
                                    markAuthorized(account);
                                }
                                callback.onSuccess(cardId);
                            } else {
                                showErrorCode(activity, code);
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Sends an ID card number and name for the account id read from prefs when the call starts.
     */
    public void addRealName(Activity activity, final String cardId, final String name, final LoginCallback callback) {
        final String url = "/addrealname";
        final String accId = PrefsUtils.getString("m2sdkAccId", "");
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("gameid", SdkData.gameId);
                    json.put("acc", accId);
                    json.put("cardid", cardId);
                    json.put("name", name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String jsonStr = postEncrypted(url, json.toString());
                //执行完毕后更新UI
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonStr.equals("")) {
                            AppUtils.showToast(activity, R.string.error_bad_net);
                            callback.onFailure();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            int code = json.getInt("code");
                            if (code == 0) {
                                // 本地记录已经验证
                                markAuthorized(accId);
                                callback.onSuccess("");
                            } else {
                                // Code 17 shows its own alert instead of the generic error tip;
                                // the callback fails either way.
                                if (code == 17) {
                                    AppUtils.showAlertDialog(activity,
                                            R.string.tip_below_18_login_forbidden, new M2CommonCallback() {
                                                @Override
                                                public void onResult(String strCallbackResult) {

                                                }
                                            });
                                } else {
                                    showErrorCode(activity, code);
                                }
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Asks the server to delete the current account (allgame 0) with the card id and name. On
     * success the session is cleared and the game is told through onAccountDel.
     */
    public void logoutAccount(Activity activity, final String cardId, final String name, final LoginCallback callback) {
        final String url = "/logout";
        final String accId = getAccId();
        final String token = getToken();
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("gameid", SdkData.gameId);
                    json.put("accid", accId);
                    json.put("token", token);
                    json.put("platform", SdkData.platformId);
                    json.put("allgame", 0);
                    json.put("cardid", cardId);
                    json.put("name", name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String jsonStr = postEncrypted(url, json.toString());
                //执行完毕后更新UI
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonStr.equals("")) {
                            AppUtils.showToast(activity, R.string.error_bad_net);
                            callback.onFailure();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            int code = json.getInt("code");
                            if (code == 0) {
                                // The guest check must run before clearAccountData, which resets
                                // m2AccType to -1.
                                if (getAccType() == 0) { //游客
                                    // 注销找回需要
                                    PrefsUtils.putInt("m2guestDelTime", SdkData.getServerTimeSeconds());
                                }
                                // The saved account, password, phone and guest id stay, as
                                // clearAccountData leaves them.
                                clearAccountData();
                                SdkData.getInitCallback().onAccountDel("");
                                callback.onSuccess("");
                            } else {
                                showErrorCode(activity, code);
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    }
                });
            }
        }.start();
    }

    // 取消注销账户
    public void cancelLogout(Activity activity, final String accId, final LoginCallback callback) {
        final String url = "/unlogout";
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("gameid", SdkData.gameId);
                    json.put("accid", accId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String jsonStr = postEncrypted(url, json.toString());
                //执行完毕后更新UI
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonStr.equals("")) {
                            AppUtils.showToast(activity, R.string.error_bad_net);
                            callback.onFailure();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            int code = json.getInt("code");
                            if (code == 0) {
                                callback.onSuccess("");
                            } else {
                                showErrorCode(activity, code);
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    }
                });
            }
        }.start();
    }


    /**
     * A cache hit answers at once on the caller's thread; a miss calls fetchBindInfo, which
     * answers later on the UI thread and can pass an empty string after a network failure.
     */
    public void getBindInfo(M2CommonCallback callback) {
        if ("".equals(bindInfo)) {
            fetchBindInfo(SdkData.getActivity(), callback);
        } else {
            callback.onResult(bindInfo);
        }
    }


    /**
     * 发送请求，开启加密时对请求加密并对响应解密
     */
    private String postEncrypted(
            String url,
            String json
    ) {
        // Empty is the failure value that every caller checks before parsing.
        String result = "";
        // With encryption off, the JSON is posted as it is and the response returned unchanged.
        if (!SdkData.encryptEnabled) {
            result = AppUtils.httpPost(SdkData.getAccountUrl(url), json);
        } else {
            try {
                // With encryption on, the body goes through M2Native.a and is URL-encoded before
                // posting.
                json = M2Native.a(json);
                Log.i("M2LoginUtil", "[C++ ]: request encrypted");
                json = URLEncoder.encode(json, "UTF-8");
                result = AppUtils.httpPost(SdkData.getAccountUrl(url), json);
                // A response starting with { or [ is already JSON and is returned as it is; any
                // other non-empty response goes through M2Native.b, and an empty one stays empty.
                if (!"".equals(result) && !result.startsWith("{") && !result.startsWith("[")) {
                    result = M2Native.b(result);
                    Log.i("M2LoginUtil", "[C++ ]: response decrypted");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Java platforms always support UTF-8, so this branch cannot run in practice.
                throw new AssertionError("UTF-8 is unknown");
            }
        }
        return result;
    }
}
