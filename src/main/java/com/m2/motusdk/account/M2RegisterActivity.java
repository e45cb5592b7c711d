/*
 * Registration screen that creates an account and then logs it in with the same credentials. The
 * register button first checks the shared fast-click guard and whether a request is already
 * loading. submit then checks the agreement, the account and the password in that order, stopping
 * at the first failure with a toast. Only when requestRegister succeeds does requestLogin run, and
 * confirmAgreement runs only after both succeed. The loading indicator shown before the first
 * request is hidden at every end of that chain, whether it succeeds or fails.
 */
package com.m2.motusdk.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;

/**
 * Creates an account and logs it in at once. Opened from FragmentAccount with request 1028; the
 * login screen closes as well when this one returns RESULT_OK.
 */
public class M2RegisterActivity extends M2Activity {
    /**
     * Read only when submit runs, and always validated before any request uses the text.
     */
    private EditText accountInput;
    private EditText passwordInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_register);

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
        passwordInput = findViewById(R.id.input_account_password);

        Button registerBtn = findViewById(R.id.btn_register);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFastClick blocks taps within 500 ms of the last tap accepted anywhere in the
                // SDK. isLoading blocks taps while this screen's request is still running, so one
                // tap cannot register an account twice.
                if (ClickUtils.isFastClick() || isLoading()) {
                    return;
                }

                submit();
            }
        });
    }

    private void submit() {
        // the new account is logged in, so the login screen's agreement applies
        if (SdkData.needsAgreeCheck()) {
            AppUtils.showToast(this, R.string.tip_check_agree);
            return;
        }

        final String account = accountInput.getText().toString();
        // validateAccount returns true for a bad value after showing its own toast; for example
        // "abc" (3 characters) stops here.
        if (AppUtils.validateAccount(this, account)) {
            return;
        }
        final String password = passwordInput.getText().toString();
        if (AppUtils.validatePassword(this, password)) {
            return;
        }

        final M2RegisterActivity activity = this;
        activity.showLoading();
        // Both callbacks call hideLoading, so the screen never stays locked after a failure.
        AccountManager.getInstance().requestRegister(activity, account, password, new LoginCallback() {
            @Override
            public void onSuccess(String result) {
                // way 1, account type 8: an account login, as in FragmentAccount
                AccountManager.getInstance().requestLogin(activity, account, password, 1, 8, "", new LoginCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // The spinner is hidden before confirmAgreement runs, so whatever that
                        // call opens or closes is not covered by it.
                        activity.hideLoading();
                        AccountManager.getInstance().confirmAgreement(activity);
                    }

                    @Override
                    public void onFailure() {
                        activity.hideLoading();
                    }
                });
            }

            @Override
            public void onFailure() {
                // A failed registration ends here without trying to log in, and the typed input
                // stays in place for a retry.
                activity.hideLoading();
            }
        });
    }
}
