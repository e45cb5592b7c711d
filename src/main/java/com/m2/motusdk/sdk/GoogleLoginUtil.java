/*
 * Runs Google sign-in through Play services and turns the signed-in account into a JSON login
 * payload for LoginCallback. init builds signInClient only when the SERVER_CLIENT_ID metadata is
 * set. login signs out any previous session and starts the sign-in activity with RC_SIGN_IN. The
 * host must route onActivityResult here so the result reaches handleSignInTask. Success and
 * failure are both reported to the callback stored by login.
 */
package com.m2.motusdk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.m2.motusdk.R;
import com.m2.motusdk.account.LoginCallback;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLoginUtil {

    /**
     * onActivityResult compares against this request code and ignores all other results.
     */
    private static final int RC_SIGN_IN = 9002;

    private static GoogleLoginUtil instance;
    /**
     * Stays null until init finds a server client id; logout returns early while it is null.
     */
    private GoogleSignInClient signInClient;
    private LoginCallback loginCallback;

    public static GoogleLoginUtil getInstance() {
        if (instance == null) {
            instance = new GoogleLoginUtil();
        }
        return instance;
    }

    public void init() {
        String serverClientId = DeviceInfo.getMetaData("SERVER_CLIENT_ID", "");
        // Without a server client id no ID token can be requested, so sign-in is left
        // unconfigured.
        if (serverClientId == null || serverClientId.length() == 0) {
            return;
        }
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail()
                .build();

        // Built on the application context, so the client does not hold the current activity.
        signInClient = GoogleSignIn.getClient(SdkData.getActivity().getApplicationContext(), gso);
    }

    public void login(Activity activity, LoginCallback loginCallback) {
        Log.d("GoogleLoginUtil", "login");
        String serverClientId = DeviceInfo.getMetaData("SERVER_CLIENT_ID", "");
        // Fails at once, before the callback is stored, when no server client id is configured.
        if (serverClientId == null || serverClientId.length() == 0) {
            loginCallback.onFailure();
            return;
        }
        this.loginCallback = loginCallback;
        // Signing out first clears the last chosen account, so the sign-in flow asks for an
        // account again.
        logout();
        Intent signInIntent = signInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // Any result other than RESULT_OK, including a cancelled picker, is reported as a
            // failure without reading the intent.
            if (resultCode != Activity.RESULT_OK) {
                if (loginCallback != null) {
                    loginCallback.onFailure();
                }
                return;
            }
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInTask(task);
        }
    }

    private void handleSignInTask(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed; the status code is logged, and
            // the user sees a network-error toast.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            sendAccountToServer(account);
        } catch (ApiException e) {
            int code = e.getStatusCode();
            Log.w("GoogleLoginUtil", "signInResult:failed code=" + code + ": " + GoogleSignInStatusCodes.getStatusCodeString(code));
            AppUtils.showToast(SdkData.getActivity(), R.string.tip_login_fail_with_net_error);
            if (loginCallback != null) {
                loginCallback.onFailure();
            }
        }
    }

    private void sendAccountToServer(GoogleSignInAccount account) {
        String serverClientId = DeviceInfo.getMetaData("SERVER_CLIENT_ID", "");
        if (serverClientId == "") {
            return;
        }
        String id = "";
        String idToken = "";
        String email = "";
        String name = "";
        // A null account still produces a payload, with empty fields and client_id cleared.
        if (account != null) {
            id = account.getId();
            idToken = account.getIdToken();
            email = account.getEmail();
            name = account.getDisplayName();
        } else {
            serverClientId = "";
        }
        // The ID token and client id go in extParam together with name and email.
        JSONObject extParam = new JSONObject();
        try {
            extParam.put("idtoken", idToken);
            extParam.put("client_id", serverClientId);
            extParam.put("username", name);
            extParam.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject info = new JSONObject();
        try {
            // userName holds the Google account id and userPass stays empty; loginType 4 and
            // accountType 5 are fixed values for this path.
            info.put("userName", id);
            info.put("userPass", "");
            info.put("loginType", 4);
            info.put("accountType", 5);
            info.put("extParam", extParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The payload is passed as a JSON string; nothing is reported when no callback is set.
        if (loginCallback != null) {
            loginCallback.onSuccess(info.toString());
        }
    }

    public void logout() {
        if (signInClient == null) {
            return;
        }
        // Sign-out completes asynchronously with an empty listener, so login starts the sign-in
        // intent without waiting for it.
        signInClient.signOut().addOnCompleteListener(SdkData.getActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

            }
        });
    }
}
