/*
 * Username and password screen used both for logging in and for binding an account, as chosen by
 * the is_bind argument; is_switch marks an account switch. In plain login mode it pre-fills the
 * remembered account and password, while in bind or switch mode the fields start empty.
 * submitLogin validates the inputs and then calls one of two requests. bindAccount hands its
 * outcome back to the host activity as a RESULT_OK result carrying a needClose extra. requestLogin
 * instead continues with the agreement confirmation. The register and forgot-password links are
 * hidden while binding.
 */
package com.m2.motusdk.account;

import android.app.Activity;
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

public class FragmentAccount extends Fragment {
    /**
     * Starts as the argument value and falls back to the remembered account. submitLogin reads the
     * input field rather than this field.
     */
    private String account;
    /**
     * Filled from the saved password only when none was passed and an account is known.
     */
    private String password;
    /**
     * Bind mode changes the hint, the button label, link visibility, the initial password
     * visibility and which request is sent.
     */
    private boolean isBind;
    /**
     * Switch mode leaves the fields empty, as bind mode does, but still sends a normal login.
     */
    private boolean isSwitch;

    EditText accountInput;
    EditText passwordInput;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {
            account = getArguments().getString("account", "");
            password = getArguments().getString("pwd", "");
            isBind = getArguments().getBoolean("is_bind", false);
            isSwitch = getArguments().getBoolean("is_switch", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        final M2Activity activity = (M2Activity) getActivity();
        if (activity == null) {
            return view;
        }

        accountInput = view.findViewById(R.id.input_account_user);

        // For example, newInstance("", "", false) starts with the remembered account, while a
        // non-empty account argument is kept as given.
        if (account.equals("")) {
            account = AccountManager.getInstance().getSavedAccount();
        }

        // The fields are pre-filled only in plain login mode. In switch and bind modes the
        // fallback values are still loaded but not shown.
        if (!isSwitch && !isBind) {
            accountInput.setText(account);
        }

        accountInput.setHint(isBind ? R.string.prompt_bind_account : R.string.prompt_account_user);

        passwordInput = view.findViewById(R.id.input_account_password);
        // The saved password is used only alongside a known account, so an empty account is never
        // paired with a stored password.
        if (password.equals("") && !account.equals("")) {
            password = AccountManager.getInstance().getSavedPwd();
        }

        if (!isSwitch && !isBind) {
            passwordInput.setText(password);
        }

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (ClickUtils.isFastClick()) {
                        return false;
                    }

                    // Done is also ignored while a request is running: loading is shown before
                    // each request and hidden in every callback.
                    if (activity.isLoading()) {
                        return false;
                    }

                    submitLogin();
                }
                return false;
            }
        });

        Button btnLogin = view.findViewById(R.id.login);
        btnLogin.setText(getResources().getString(isBind ? R.string.bind : R.string.action_sign_in));
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                if (activity.isLoading()) {
                    return;
                }

                submitLogin();
            }
        });

        TextView regText = view.findViewById(R.id.text_register);
        regText.setVisibility(isBind ? View.GONE : View.VISIBLE);
        regText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                Intent intent = new Intent(activity, M2RegisterActivity.class);
                // This is launched from the activity with request code 1028, so the result goes to
                // the host activity, not to this fragment.
                activity.startActivityForResult(intent, 1028);
            }
        });

        TextView forgetPwdText = view.findViewById(R.id.text_forget_password);
        forgetPwdText.setVisibility(isBind ? View.GONE : View.VISIBLE);
        forgetPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                Intent intent = new Intent(activity, M2ForgetPassAccountActivity.class);
                activity.startActivity(intent);
            }
        });

        final CheckBox showPasswordBox = view.findViewById(R.id.btn_password_show);
        // When binding, the password starts visible and the box checked; for login it starts
        // hidden.
        if (isBind) {
            showPasswordBox.setChecked(true);
            AppUtils.showPassword(activity, showPasswordBox, passwordInput);
        } else {
            showPasswordBox.setChecked(false);
            AppUtils.hidePassword(activity, showPasswordBox, passwordInput);
        }

        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppUtils.showPassword(activity, showPasswordBox, passwordInput);
                } else {
                    AppUtils.hidePassword(activity, showPasswordBox, passwordInput);
                }
            }
        });

        return view;
    }

    public static FragmentAccount newInstance(String account, String pwd, boolean isBind, boolean isSwitch) {
        FragmentAccount fragmentAccount = new FragmentAccount();
        Bundle args = new Bundle();
        args.putString("account", account);
        args.putString("pwd", pwd);
        args.putBoolean("is_bind", isBind);
        args.putBoolean("is_switch", isSwitch);
        fragmentAccount.setArguments(args);

        return fragmentAccount;
    }

    /**
     * Convenience overload that always sets is_switch to false.
     */
    public static FragmentAccount newInstance(String account, String pwd, boolean isBind) {
        FragmentAccount fragmentAccount = new FragmentAccount();
        Bundle args = new Bundle();
        args.putString("account", account);
        args.putString("pwd", pwd);
        args.putBoolean("is_bind", isBind);
        args.putBoolean("is_switch", false);
        fragmentAccount.setArguments(args);

        return fragmentAccount;
    }

    /**
     * 登录或绑定账号
     */
    private void submitLogin() {
        // Checks run in this order: agreement (login only), account, then password. Each validator
        // returning true aborts the submission.
        final M2Activity activity = (M2Activity) getActivity();
        if (activity == null) {
            return;
        }

        // 绑定的时候，不做此检查
        if (!isBind && SdkData.needsAgreeCheck()) {
            AppUtils.showToast(activity, R.string.tip_check_agree);
            return;
        }

        // Fresh text is read into locals that shadow the fields, so any edits made after
        // pre-filling are what get sent.
        String account = accountInput.getText().toString();
        if (AppUtils.validateAccount(activity, account)) {
            return;
        }

        String password = passwordInput.getText().toString();
        if (AppUtils.validatePassword(activity, password)) {
            return;
        }

        activity.showLoading();
        if (isBind) {
            // Success and pending both finish with RESULT_OK; only the needClose extra tells them
            // apart, false on success and true when pending.
            AccountManager.getInstance().bindAccount(activity, account, password, 1,
                    8, "", new BindCallback() {
                        @Override
                        public void onSuccess() {
                            activity.hideLoading();

                            Intent intent = new Intent();
                            intent.putExtra("needClose", false);

                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        }

                        @Override
                        public void onFailure() {
                            activity.hideLoading();
                        }

                        @Override
                        public void onBindPending() {
                            activity.hideLoading();

                            Intent intent = new Intent();
                            intent.putExtra("needClose", true);

                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        }
                    });
        } else {
            AccountManager.getInstance().requestLogin(activity, account, password, 1,
                    8, "", new LoginCallback() {
                        @Override
                        public void onSuccess(String token) {
                            activity.hideLoading();
                            // A successful login does not close this screen here; confirmAgreement
                            // continues the flow.
                            AccountManager.getInstance().confirmAgreement(activity);
                        }

                        @Override
                        public void onFailure() {
                            activity.hideLoading();
                        }
                    });
        }
    }
}
