/*
 * Runs the first step of a password reset. The user enters an account, submit checks it with
 * AppUtils.validateAccount, and then AccountManager.checkBindAccount reports what is bound to it.
 * While that request runs, a loading state blocks further submits. On success, the reset form for
 * the bound phone or e-mail replaces the content of fragment_container, and the account and
 * contact details go into that form.
 */
package com.m2.motusdk.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of a password reset: asks which phone or e-mail is bound to the account, then shows
 * the matching reset form below.
 */
public class M2ForgetPassAccountActivity extends M2Activity {
    private EditText accountInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_forget_pass_account);

        AppUtils.setupWindow(this);
        AppUtils.applyWindowInsets(this, findViewById(R.id.main));

        ImageButton backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        accountInput = findViewById(R.id.input_account_user);

        Button nextBtn = findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLoading blocks a second request while checkBindAccount is still pending.
                if (ClickUtils.isFastClick() || isLoading()) {
                    return;
                }

                submit();
            }
        });
    }

    private void submit() {
        final String account = accountInput.getText().toString();
        // A true result means the account was rejected, and nothing is sent.
        if (AppUtils.validateAccount(this, account)) {
            return;
        }

        final M2ForgetPassAccountActivity activity = this;
        activity.showLoading();
        AccountManager.getInstance().checkBindAccount(activity, account, new LoginCallback() {
            @Override
            public void onSuccess(String result) {
                // Loading is cleared before parsing, so a malformed answer still leaves the screen
                // usable.
                activity.hideLoading();
                try {
                    // a bound phone is preferred; the e-mail form is used otherwise
                    JSONObject json = new JSONObject(result);
                    String phone = json.optString("phone", "");
                    Fragment fragment;
                    if (!phone.equals("")) {
                        // For {"phone":"555","countrycode":"1"}, the phone form gets the account,
                        // "555" and "1". Missing keys become "".
                        fragment = FragForgetPwdPhone.newInstance(account, phone, json.optString("countrycode", ""));
                    } else {
                        fragment = FragForgetPwdEmail.newInstance(account, json.optString("email", ""));
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
                } catch (JSONException e) {
                    // Unparseable JSON is printed and no form appears, so the user can submit
                    // again.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                // The account field keeps its text, so submit can be retried.
                activity.hideLoading();
            }
        });
    }
}
