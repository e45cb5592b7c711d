/*
 * Wraps the Facebook SDK for login and sharing, plus intent-based image shares to the Facebook and
 * Instagram apps. onCreate must run first: it initialises the SDK, creates the callbackManager
 * used by onActivityResult and every share dialog, and registers one login callback. That callback
 * serves two flows, told apart by sharePending. A normal login fetches the profile and hands a
 * JSON login payload to loginCallback, while a login started by share resumes the pending share.
 * Failed normal logins fall back to a cached account saved in preferences.
 */
package com.m2.motusdk.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.m2.motusdk.R;
import com.m2.motusdk.account.AccountManager;
import com.m2.motusdk.account.LoginCallback;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.share.ShareController;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.PrefsUtils;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtil {

    /**
     * Single instance, built on the first getInstance call and kept afterwards.
     */
    private static FacebookUtil instance;
    /**
     * Set by login and kept between calls; the login callback and loginWithCachedAccount report to
     * it and skip reporting when it is null.
     */
    private LoginCallback loginCallback;
    /**
     * Created in onCreate; onActivityResult and share dereference it, so calling either before
     * onCreate throws NullPointerException.
     */
    private CallbackManager callbackManager;
    /**
     * Set true by the image branch of share when it must log in first, and reset to false by
     * login; it decides which flow the login callback follows.
     */
    private boolean sharePending = false;
    /**
     * The share JSON that is replayed through share once the login started by share succeeds.
     */
    private String pendingShareData = "";

    private FacebookUtil() {
    }

    public static FacebookUtil getInstance() {
        if (instance == null) {
            instance = new FacebookUtil();
        }
        return instance;
    }

    public void onCreate(Application application) {
        Log.e("FacebookUtil", "onCreate");
        // The SDK is initialised before app activation is logged and the callback manager is
        // created.
        FacebookSdk.sdkInitialize(application);
        AppEventsLogger.activateApp(application);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                Log.d("FacebookUtil", "onSuccess");
                // A login started by share builds no login payload; it replays the pending share
                // and returns.
                if (sharePending) {
                    Log.d("FacebookUtil", "share login success");
                    share(pendingShareData);
                    return;
                }
                AccessToken accessToken = loginResult.getAccessToken();
                if (accessToken != null) {
                    // The Graph "me" request runs asynchronously, and its callback builds the
                    // login payload from the returned profile fields.
                    GraphRequest request = GraphRequest.newMeRequest(
                            accessToken,
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject json, GraphResponse response) {
                                    // No profile JSON falls back to the cached account instead of
                                    // reporting failure directly.
                                    if (json == null) {
                                        Log.e("FacebookUtil", "json is null");
                                        loginWithCachedAccount();
                                        return;
                                    }
                                    Log.d("FacebookUtil", json.toString());
                                    try {
                                        // Missing profile fields default to empty strings, so a
                                        // profile without email still produces a payload.
                                        String name = "";
                                        if (json.has("name")) {
                                            name = json.getString("name");
                                        }
                                        String email = "";
                                        if (json.has("email")) {
                                            email = json.getString("email");
                                        }
                                        String tokenForBusiness = "";
                                        if (json.has("token_for_business")) {
                                            tokenForBusiness = json.getString("token_for_business");
                                        }

                                        // extParam carries the Facebook user id, name and email;
                                        // its "nikename" key takes the email value.
                                        JSONObject extParam = new JSONObject();
                                        extParam.put("userid", accessToken.getUserId());
                                        extParam.put("nikename", email);
                                        extParam.put("username", name);
                                        extParam.put("email", email);

                                        JSONObject info = new JSONObject();
                                        try {
                                            // userName holds the business token and userPass the
                                            // access token; loginType 4 and accountType 12 are
                                            // fixed values for this login path.
                                            info.put("userName", tokenForBusiness);
                                            info.put("userPass", accessToken.getToken());
                                            info.put("loginType", 4);
                                            info.put("accountType", 12);
                                            info.put("extParam", extParam.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // The payload is passed as a JSON string; with no callback
                                        // set, it is dropped.
                                        if (loginCallback != null) {
                                            loginCallback.onSuccess(info.toString());
                                        }

                                    } catch (JSONException e) {
                                        // A JSON error while reading fields falls back to the
                                        // cached account, just like the null-JSON case.
                                        e.printStackTrace();
                                        loginWithCachedAccount();
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // Requests only these fields; token_for_business becomes the userName in the
                    // payload.
                    parameters.putString("fields", "id, name, email, token_for_business");
                    request.setParameters(parameters);
                    request.executeAsync();
                } else {
                    // A success without an access token also falls back to the cached account.
                    loginWithCachedAccount();
                }
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("FacebookUtil", "onError" + error.toString());
                // A failed login started by share is reported as a share failure, not a login
                // failure.
                if (sharePending) {
                    Log.d("FacebookUtil", "share login onError");
                    ShareController.getInstance().notifyShareFailure();
                } else {
                    loginWithCachedAccount();
                }
            }

            @Override
            public void onCancel() {
                Log.d("FacebookUtil", "onCancel");
                // Cancelling a normal login reports failure directly, without the cached-account
                // fallback used for errors.
                if (sharePending) {
                    Log.d("FacebookUtil", "share login onCancel");
                    ShareController.getInstance().notifyShareFailure();
                } else if (loginCallback != null) {
                    loginCallback.onFailure();
                }
            }
        });

    }

    /**
     * Replays the last saved Facebook login when one exists in preferences and
     * SdkData.cachedFbLoginEnabled is set. In that case it restores the account through
     * AccountManager and reports success. Otherwise it shows the login-failure tip and reports
     * failure. A saved entry missing any of the keys read below reports failure through the
     * JSONException branch.
     */
    private void loginWithCachedAccount() {
        String data = PrefsUtils.getString(SdkData.getActivity(), "last_fb_login_data", "");
        if (!"".equals(data) && SdkData.cachedFbLoginEnabled) {
            if (loginCallback != null) {
                try {
                    JSONObject json = new JSONObject(data);
                    String account = json.getString("account");
                    String pwd = json.getString("pwd");
                    String name = json.getString("nickName");
                    SdkData.nickName = name;
                    int way = json.getInt("way");
                    String accountid = json.getString("accountid");
                    int accountType = json.getInt("accounttype");
                    // The login state is saved through AccountManager before success is reported,
                    // and success carries an empty string instead of the JSON payload built by the
                    // Graph path.
                    AccountManager.getInstance().saveLoginState(SdkData.getActivity(), accountid, "", way, accountType, "", account, pwd);
                    loginCallback.onSuccess("");
                } catch (JSONException e) {
                    loginCallback.onFailure();
                    e.printStackTrace();
                }
            }
        } else {
            AccountManager.getInstance().showLoginFailTip(SdkData.getActivity());
            if (loginCallback != null) {
                loginCallback.onFailure();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to callbackManager, so the login and share-dialog callbacks registered
        // on it fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void login(Activity mActivity, LoginCallback loginCallback) {
        Log.d("FacebookUtil", "login");
        // Clearing sharePending makes the shared login callback treat this as a normal login.
        sharePending = false;
        this.loginCallback = loginCallback;
        // Logging out first drops any current Facebook session before a new login with
        // public_profile and email is requested.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "email"));
    }

    /**
     * Shares through the Facebook app. It fails with a toast when that package is absent;
     * otherwise it shows progress and acts on the JSON's shareType. Unparseable JSON leaves
     * shareType empty, and the default branch reports that as a failure.
     */
    public void share(String data) {
        if (!AppUtils.isAppInstalled(SdkData.getActivity(), "com.facebook.katana")) {
            ShareController.getInstance().notifyShareFailure();
            AppUtils.showToast(SdkData.getActivity(), R.string.tip_share_fail_with_no_facebook);
            return;
        }
        ShareController.getInstance().showProgressDialog();
        JSONObject jsonObject = null;
        String shareType = "";
        try {
            jsonObject = new JSONObject(data);
            if (jsonObject.has("title")) {
                jsonObject.getString("title");
            }
            if (jsonObject.has("description")) {
                jsonObject.getString("description");
            }
            if (jsonObject.has("shareType")) {
                shareType = jsonObject.getString("shareType");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ShareDialog shareDialog = new ShareDialog(SdkData.getActivity());
        // This dialog callback is registered on the shared callbackManager, so its outcome arrives
        // through onActivityResult.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onSuccess(Sharer.Result result) {
                Log.i("FacebookUtil", "share success");
                ShareController.getInstance().notifyShareSuccess();
            }

            @Override
            public void onCancel() {
                Log.i("FacebookUtil", "cancel share");
                // Cancel resets the share state instead of reporting failure.
                ShareController.getInstance().resetShareState();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("FacebookUtil", "shareDialog onError = " + error.toString());
                ShareController.getInstance().notifyShareFailure();
            }
        });
        // Only "image" and "webpage" do any work. "text", "music", "video" and "miniprogram" do
        // nothing further, and any other type is reported as a failure.
        switch (shareType) {
            case "text":
                break;
            case "image":
                String path = "";
                try {
                    path = jsonObject.getString("imageName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // When file paths cannot be used, the image is sent by intent to the Facebook app
                // instead of through ShareDialog.
                if (!AppUtils.canUseFilePath()) {
                    shareToFacebook(SdkData.getActivity(), "image/*", path);
                    return;
                }

                File file = new File(path);
                // A missing file fails the share before any dialog or login is started.
                if (!file.exists()) {
                    Log.e("FacebookUtil", path + "not exists");
                    ShareController.getInstance().notifyShareFailure();
                    return;
                }
                Uri uri = ShareController.getInstance().getFileUri(file);
                SharePhoto photo = new SharePhoto.Builder()
                        .setImageUrl(uri)
                        .build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();
                // The share dialog is preferred. Without it, the content is published through
                // ShareApi when the token has publish_actions.
                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    shareDialog.show(content);
                } else {
                    if (hasPublishPermission()) {
                        ShareApi.share(content, shareCallback);
                    } else {
                        // Log in first; the share is resumed from the login callback
                        sharePending = true;
                        // The original JSON is kept, so the login callback can call share again
                        // with it.
                        pendingShareData = data;
                        LoginManager.getInstance().logInWithReadPermissions(SdkData.getActivity(), Arrays.asList("public_profile", "email"));
                    }
                }
                break;
            case "music":
                break;
            case "video":
                break;
            case "webpage":
                String link = "";
                try {
                    // A JSON error leaves link at its empty default, and the dialog is still
                    // shown.
                    link = jsonObject.getString("webpageUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                shareDialog.show(new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(link))
                        .build()
                );
                break;
            case "miniprogram":
                break;
            default:
                ShareController.getInstance().notifyShareFailure();
                break;
        }
    }

    /**
     * Used only by the ShareApi path; cancel reports nothing to ShareController.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            ShareController.getInstance().notifyShareSuccess();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            Log.e("FacebookUtil", "share error FacebookException:" + error.toString());
            ShareController.getInstance().notifyShareFailure();
        }
    };

    /**
     * True only when an active current access token includes publish_actions.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.isCurrentAccessTokenActive() ? AccessToken.getCurrentAccessToken() : null;
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * Instagram counterpart of share. It requires the Instagram app and handles only the "image"
     * type, through an intent. Unknown types are reported as a failure. Unlike share, it shows no
     * progress dialog and registers no Facebook callback.
     */
    public void instagramShare(String data) {

        if (!AppUtils.isAppInstalled(SdkData.getActivity(), "com.instagram.android")) {
            ShareController.getInstance().notifyShareFailure();
            AppUtils.showToast(SdkData.getActivity(), R.string.tip_share_fail_with_no_instagram);
            return;
        }
        JSONObject jsonObject = null;
        String shareType = "";
        try {
            jsonObject = new JSONObject(data);
            if (jsonObject.has("title")) {
                jsonObject.getString("title");
            }
            if (jsonObject.has("description")) {
                jsonObject.getString("description");
            }
            if (jsonObject.has("shareType")) {
                shareType = jsonObject.getString("shareType");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        switch (shareType) {
            case "text":
                break;
            case "image":
                String path = "";
                try {
                    path = jsonObject.getString("imageName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                shareToInstagram(SdkData.getActivity(), "image/*", path);
                break;
            case "music":
                break;
            case "video":
                break;
            case "webpage":
                break;
            case "miniprogram":
                break;
            default:
                ShareController.getInstance().notifyShareFailure();
                break;
        }
    }

    /**
     * Builds an ACTION_SEND intent carrying the file URI from ShareController, restricts it to the
     * Instagram package, wraps it in a chooser and starts it with request code 1036, so the result
     * returns through the activity's onActivityResult.
     */
    private void shareToInstagram(Activity activity, String type, String path) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);
        File file = new File(path);
        shareIntent.putExtra(Intent.EXTRA_STREAM, ShareController.getInstance().getFileUri(file));
        shareIntent.setPackage("com.instagram.android");
        activity.startActivityForResult(Intent.createChooser(shareIntent, ""), 1036);

    }

    /**
     * Same as shareToInstagram but restricted to the Facebook app package.
     */
    private void shareToFacebook(Activity activity, String type, String path) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);
        File file = new File(path);
        shareIntent.putExtra(Intent.EXTRA_STREAM, ShareController.getInstance().getFileUri(file));
        shareIntent.setPackage("com.facebook.katana");
        activity.startActivityForResult(Intent.createChooser(shareIntent, ""), 1036);

    }


}
