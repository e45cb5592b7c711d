/*
 * Resets a forgotten password through the email bound to an account. The host passes the account
 * and the bound email through newInstance, onAttach reads them back, and onCreateView shows the
 * account and a masked form of the email and wires up the controls. The typed email must equal the
 * bound email before a verification code is requested and before the reset is submitted.
 * submitReset also rejects an empty code, so in practice a code has to be requested first. On
 * success the remembered password is refreshed when it belongs to this account, and the user is
 * sent back to the game screen or to the login screen.
 */
package com.m2.motusdk.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;
import com.m2.motusdk.utils.CountdownCodeHelper;
import com.m2.motusdk.utils.PrefsUtils;

public class FragForgetPwdEmail extends Fragment {
    /**
     * Account whose password is reset. It is sent unchanged to changePassword and compared with
     * the saved and logged-in accounts after success.
     */
    private String account;
    /**
     * Unmasked bound email. The typed email is compared to it with exact, case-sensitive equality,
     * so different letter case or extra spaces count as a mismatch.
     */
    private String boundEmail;

    EditText emailInput;
    EditText smsCodeInput;
    EditText newPasswordInput;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Without arguments both fields stay null; newInstance always sets both keys.
        if (getArguments() != null) {
            boundEmail = getArguments().getString("email", "");
            account = getArguments().getString("account", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mt_find_by_email, container, false);

        final M2Activity activity = (M2Activity) getActivity();

        // When the fragment is not attached, the bare layout is returned with no listeners, so
        // none of its buttons react.
        if (activity == null) {
            return view;
        }

        TextView txtAccount = view.findViewById(R.id.txt_account);
        txtAccount.setText(account);

        TextView txtboundEmail = view.findViewById(R.id.txt_bound_email);
        // Only the masked form is shown, so the user has to type the full address to prove they
        // know it.
        String maskStringEmail = AppUtils.maskEmail(boundEmail);
        txtboundEmail.setText(maskStringEmail);

        emailInput = view.findViewById(R.id.input_email);
        smsCodeInput = view.findViewById(R.id.input_sms_code);

        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce used by every control here: a second tap inside the ClickUtils window
                // is ignored.
                if (ClickUtils.isFastClick()) {
                    return;
                }

                submitReset();
            }
        });

        final TextView smsButton = view.findViewById(R.id.btn_sms_code);
        smsButton.setEnabled(true);

        // The countdown helper is one shared instance, and the phone reset screen binds its own
        // button to the same instance. The countdown starts only after a code send succeeds.
        CountdownCodeHelper.getInstance().bindView(smsButton);

        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                String email = emailInput.getText().toString();
                if (email.equals("")) {
                    AppUtils.showToast(activity, R.string.emptyEmail);
                    return;
                }

                // These are the same checks as in submitReset, so no code is ever requested for an
                // address other than the bound one.
                if (!email.equals(boundEmail)) {
                    AppUtils.showToast(activity, R.string.mismatch_email);
                    return;
                }

                // Loading is hidden in both callbacks, so every outcome clears it.
                activity.showLoading();

                // Email-only request: the phone and region arguments are empty.
                AccountManager.getInstance().requestVerifyCode(activity, "", email, "",
                        8, new LoginCallback() {
                            @Override
                            public void onSuccess(String token) {
                                activity.hideLoading();
                                AppUtils.showToast(activity, R.string.tip_send_code_success);

                                CountdownCodeHelper.getInstance().startCountdown(activity);
                            }

                            @Override
                            public void onFailure() {
                                activity.hideLoading();
                            }
                        });
            }
        });

        newPasswordInput = view.findViewById(R.id.input_new_password);
        newPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key submits like the confirm button. Returning false on
                // every path leaves the event unconsumed, so the default IME handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (ClickUtils.isFastClick()) {
                        return false;
                    }
                    submitReset();
                }
                return false;
            }
        });

        final CheckBox showPasswordBox = view.findViewById(R.id.btn_password_show);
        // The new password starts visible; the listener below switches between visible and hidden
        // as the box changes.
        showPasswordBox.setChecked(true);
        AppUtils.showPassword(activity, showPasswordBox, newPasswordInput);

        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppUtils.showPassword(activity, showPasswordBox, newPasswordInput);
                } else {
                    AppUtils.hidePassword(activity, showPasswordBox, newPasswordInput);
                }
            }
        });

        return view;
    }

    /**
     * Values go into the arguments Bundle rather than fields, so they are restored when the system
     * recreates the fragment.
     */
    public static FragForgetPwdEmail newInstance(String account, String email) {
        FragForgetPwdEmail fragment = new FragForgetPwdEmail();
        Bundle args = new Bundle();
        args.putString("account", account);
        args.putString("email", email);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Checks run in this order: email present, email matches, code present, password valid. The
     * first failure shows its toast and stops; validatePassword returning true aborts the
     * submission.
     */
    private void submitReset() {
        final M2Activity activity = (M2Activity) getActivity();
        if (activity == null) {
            return;
        }

        String email = emailInput.getText().toString();
        if (email.equals("")) {
            AppUtils.showToast(activity, R.string.emptyEmail);
            return;
        }

        if (!email.equals(boundEmail)) {
            AppUtils.showToast(activity, R.string.mismatch_email);
            return;
        }

        String smsCode = smsCodeInput.getText().toString();
        if (smsCode.equals("")) {
            AppUtils.showToast(activity, R.string.emptyCode);
            return;
        }

        final String newPassword = newPasswordInput.getText().toString();
        if (AppUtils.validatePassword(activity, newPassword)) {
            return;
        }

        activity.showLoading();

        // The phone argument is empty; the email and the typed code identify the reset.
        AccountManager.getInstance().changePassword(activity, account, newPassword, "", email, smsCode,
                new LoginCallback() {
                    @Override
                    public void onSuccess(String token) {
                        activity.hideLoading();
                        AppUtils.showToast(activity, R.string.tip_modify_pwd_success);

                        // The remembered password is overwritten only when the remembered account
                        // is the one just reset, so another account's saved credentials stay
                        // intact.
                        if (AccountManager.getInstance().getSavedAccount().equals(account)) {
                            PrefsUtils.putString("m2sdkPwd", newPassword);
                        }

                        Intent intent;
                        // If the reset account is the one logged in, the change is announced and
                        // the user returns to the class of SdkData.getActivity(); otherwise the
                        // login screen opens.
                        if (SdkData.loginAccount.equals(account)) {
                            AccountManager.getInstance().notifyPwdChanged();
                            intent = new Intent(activity, SdkData.getActivity().getClass());
                        } else {
                            intent = new Intent(activity, M2LoginActivity.class);
                        }

                        // CLEAR_TOP plus SINGLE_TOP finishes any activities above an existing
                        // instance of the target and delivers the intent to that instance instead
                        // of creating a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.startActivity(intent);
                    }

                    @Override
                    public void onFailure() {
                        activity.hideLoading();
                    }
                });
    }
}
