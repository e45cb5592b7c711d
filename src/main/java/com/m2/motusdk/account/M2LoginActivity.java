/*
 * Drives the login screen. onCreate shows or hides the account and phone tabs and the guest,
 * Facebook and Google buttons according to SdkData switches, restores the agreement checkbox from
 * preferences into SdkData.agreeChecked, and picks the first form. Form logins happen in
 * FragmentAccount or FragmentPhone, which receive isSwitch. Guest and third-party logins start
 * here, must pass refuseClick, and end in loginResult, whose success calls
 * AccountManager.confirmAgreement. Third-party logins first go through SdkBridge, whose activity
 * results are forwarded from onActivityResult, and the register screen's result is handled there
 * too.
 */
package com.m2.motusdk.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;
import com.m2.motusdk.utils.PrefsUtils;
import com.m2.motusdk.utils.SdkBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: account / phone tabs, the agreement checkbox and the guest and third-party
 * buttons. Every successful login ends in AccountManager.confirmAgreement, which closes it with
 * RESULT_OK.
 */
public class M2LoginActivity extends M2Activity {
    /**
     * Both tab views are looked up even when hidden, because showTab sets their selected state.
     */
    private TextView accountTab;
    private TextView phoneTab;
    /**
     * Read from the "isSwitch" extra, false if absent, and handed unchanged to whichever form
     * showTab builds.
     */
    private boolean isSwitch;

    /**
     * End of a login request started here.
     */
    private final LoginCallback loginResult = new LoginCallback() {
        @Override
        public void onSuccess(String result) {
            // Balances the showLoading made before each requestLogin or guestLogin started from
            // this screen.
            hideLoading();
            AccountManager.getInstance().confirmAgreement(M2LoginActivity.this);
        }

        @Override
        public void onFailure() {
            hideLoading();
        }
    };

    /**
     * Result of the Facebook / Google login: the JSON of the account to log in with, or "" when
     * the cached login has already been saved.
     */
    private final LoginCallback thirdPartyResult = new LoginCallback() {
        @Override
        public void onSuccess(String result) {
            // Only the exact empty string skips a request. Any other text must be JSON with all
            // five keys, or a JSONException is printed and no request is sent.
            if (result.equals("")) {
                AccountManager.getInstance().confirmAgreement(M2LoginActivity.this);
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                showLoading();
                // getInt also accepts numeric strings such as "1", so loginType and accountType
                // may arrive quoted.
                AccountManager.getInstance().requestLogin(M2LoginActivity.this, json.getString("userName"),
                        json.getString("userPass"), json.getInt("loginType"), json.getInt("accountType"),
                        json.getString("extParam"), loginResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Nothing is shown or cleared here, because no loading was started for the third-party
        // step.
        @Override
        public void onFailure() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_login);

        AppUtils.setupWindow(this);
        AppUtils.applyWindowInsets(this, findViewById(R.id.main));

        isSwitch = getIntent().getBooleanExtra("isSwitch", false);

        ImageButton closeBtn = findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED marks this close as a dismissal, not a login.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        accountTab = findViewById(R.id.tab_account);
        accountTab.setVisibility(SdkData.m2AccountLoginEnabled ? View.VISIBLE : View.GONE);
        accountTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                showTab(false);
            }
        });

        phoneTab = findViewById(R.id.tab_phone);
        phoneTab.setVisibility(SdkData.phoneLoginEnabled ? View.VISIBLE : View.GONE);
        phoneTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                showTab(true);
            }
        });

        // With both logins off (M2ThirdLoginActivity) no form is shown. Otherwise the last login
        // type picks the tab: 2 is phone.
        if (SdkData.m2AccountLoginEnabled || SdkData.phoneLoginEnabled) {
            // Worked cases: with account and phone on and last type 2, phone is shown; with both
            // on and any other type, account is shown. With account on and phone off, account is
            // shown; with account off and phone on, phone is shown.
            showTab(!SdkData.m2AccountLoginEnabled
                    || (SdkData.phoneLoginEnabled && AccountManager.getInstance().getLastAccType() == 2));
        }

        CheckBox agreeBox = findViewById(R.id.check_agree);
        agreeBox.setChecked(PrefsUtils.getBoolean(this, "m2_is_agree_checked", false));
        // setChecked ran before the listener was attached, so the restored value is copied to
        // SdkData.agreeChecked by hand.
        SdkData.agreeChecked = agreeBox.isChecked();
        agreeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // confirmAgreement saves it once a login succeeds
                SdkData.agreeChecked = isChecked;
            }
        });

        View thirdPartyLayout = findViewById(R.id.layout_third_party);
        thirdPartyLayout.setVisibility(SdkData.isThirdPartyLoginHidden() ? View.GONE : View.VISIBLE);

        Button guestBtn = findViewById(R.id.btn_guest_login);
        // guestLoginEnabled only hides the button; the click path does not check it again.
        guestBtn.setVisibility(SdkData.guestLoginEnabled ? View.VISIBLE : View.GONE);
        guestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refuseClick()) {
                    return;
                }
                final M2LoginActivity activity = M2LoginActivity.this;
                // A guest account in its deletion period is restored first, if the user agrees.
                AccountManager.getInstance().checkGuestDeletion(activity, new LoginCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // Loading starts only after the deletion check succeeds, so an onFailure
                        // from the check leaves no loading state to clear.
                        activity.showLoading();
                        AccountManager.getInstance().guestLogin(activity, loginResult);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        });

        Button fbBtn = findViewById(R.id.btn_facebook_login);
        fbBtn.setVisibility(SdkData.fbLoginEnabled ? View.VISIBLE : View.GONE);
        fbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refuseClick()) {
                    return;
                }
                // The outcome comes back through thirdPartyResult. onActivityResult forwards every
                // result to SdkBridge.onFacebookActivityResult.
                SdkBridge.loginFacebook(M2LoginActivity.this, thirdPartyResult);
            }
        });

        Button googleBtn = findViewById(R.id.btn_google_login);
        googleBtn.setVisibility(SdkData.gpLoginEnabled ? View.VISIBLE : View.GONE);
        googleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refuseClick()) {
                    return;
                }
                // Works like Facebook, but only request code 9002 is forwarded to
                // SdkBridge.onGoogleActivityResult.
                SdkBridge.loginGoogle(M2LoginActivity.this, thirdPartyResult);
            }
        });
    }

    private void showTab(boolean phone) {
        accountTab.setSelected(!phone);
        phoneTab.setSelected(phone);
        // Each call builds a new empty form and replaces the current one. Text typed in the other
        // tab is not carried over, and tapping the selected tab resets it.
        Fragment fragment = phone ? FragmentPhone.newInstance("", false, isSwitch)
                : FragmentAccount.newInstance("", "", false, isSwitch);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * The guest and third-party buttons refuse like the forms do: repeated taps, a running
     * request, or the agreement not ticked yet.
     */
    private boolean refuseClick() {
        // Checks run in order: fast click, then a pending request, then the agreement. Only the
        // last one shows a toast.
        if (ClickUtils.isFastClick() || isLoading()) {
            return true;
        }
        if (SdkData.needsAgreeCheck()) {
            AppUtils.showToast(this, R.string.tip_check_agree);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // M2RegisterActivity has already logged the new account in.
        if (requestCode == 1028 && resultCode == RESULT_OK) {
            AccountManager.getInstance().confirmAgreement(this);
        }
        // Forwarded for every request code, including 1028 and 9002.
        SdkBridge.onFacebookActivityResult(requestCode, resultCode, data);
        if (requestCode == 9002) {
            SdkBridge.onGoogleActivityResult(requestCode, resultCode, data);
        }
    }
}
