/*
 * Resets a forgotten password through the phone number bound to an account. The host passes the
 * account, the bound number and its region code through newInstance; onAttach reads them and
 * replaces an empty region with "CN". onCreateView makes the global SdkData.country match that
 * region, shows the masked bound number with its dial code, and wires up code requests,
 * submission, password visibility and region picking. The typed digits are joined with the dial
 * code of the current SdkData.country and must equal the bound number before a code is sent or the
 * reset is submitted. Picking another region changes that global country and therefore changes the
 * comparison. Success follows the same saved-password and navigation steps as the email reset.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.core.region.RegionInfo;
import com.m2.motusdk.core.ui.M2RegionSelActivity;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;
import com.m2.motusdk.utils.CountdownCodeHelper;
import com.m2.motusdk.utils.PrefsUtils;

public class FragForgetPwdPhone extends Fragment {
    /**
     * Account whose password is reset. It is sent to changePassword and checked against the saved
     * and logged-in accounts after success.
     */
    private String account;

    EditText phoneInput;
    EditText smsCodeInput;
    EditText newPasswordInput;
    TextView regionText;

    /**
     * Bound number as passed in. It is compared with the output of prefixDialCode, so it must
     * already be in that dial-code-prefixed form.
     */
    private String phone;
    /**
     * Region of the bound number, which is also sent with code requests. Picking a region in the
     * selector does not update this field.
     */
    private String regionCode;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getArguments() != null) {
            phone = getArguments().getString("phone", "");
            account = getArguments().getString("account", "");
            regionCode = getArguments().getString("regionCode", "");
        }

        // Only an empty string is replaced: for example, "" becomes "CN".
        if ("".equals(regionCode)) {
            regionCode = "CN";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mt_find_by_phone, container, false);

        final M2Activity activity = (M2Activity) getActivity();

        if (activity == null) {
            return view;
        }

        TextView txtAccount = view.findViewById(R.id.txt_account);
        txtAccount.setText(account);

        phoneInput = view.findViewById(R.id.input_phone_number);
        smsCodeInput = view.findViewById(R.id.input_sms_code);

        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                submitReset();
            }
        });

        final TextView smsButton = view.findViewById(R.id.btn_phone_code);
        smsButton.setEnabled(true);

        // This binds to the same shared countdown instance the email reset screen uses; the
        // countdown starts only after a successful send.
        CountdownCodeHelper.getInstance().bindView(smsButton);

        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                String phoneNumber = phoneInput.getText().toString();
                if (phoneNumber.equals("")) {
                    AppUtils.showToast(activity, R.string.errorPhone);
                    return;
                }

                // prefixDialCode uses the global SdkData.country, which the region picker can
                // replace, so the same digits can produce a different full number after a new
                // region is picked.
                String fullPhone = SdkData.country.prefixDialCode(phoneNumber);
                if (!fullPhone.equals(phone)) {
                    AppUtils.showToast(activity, R.string.mismatch_phone);
                    return;
                }

                activity.showLoading();
                // Phone-only request: the email argument is empty, and the region comes from the
                // arguments rather than from the picker.
                AccountManager.getInstance().requestVerifyCode(activity, fullPhone, "", regionCode,
                        5, new LoginCallback() {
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
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // As on the confirm button, Done is debounced. Returning false leaves the IME
                    // event unconsumed.
                    if (ClickUtils.isFastClick()) {
                        return false;
                    }
                    submitReset();
                }
                return false;
            }
        });

        final CheckBox showPasswordBox = view.findViewById(R.id.btn_password_show);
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

        regionText = view.findViewById(R.id.txt_region);

        View.OnClickListener onGotoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                // 跳转到国家地区选择界面
                Intent selIntent = new Intent(activity, M2RegionSelActivity.class);
                // This is started from the fragment, not the activity, so the result comes back to
                // this fragment's onActivityResult under the same request code.
                startActivityForResult(selIntent, FragmentPhone.REQUEST_REGION_SEL);
            }
        };

        ImageView imgGoto = view.findViewById(R.id.img_goto_sel);
        imgGoto.setOnClickListener(onGotoListener);
        regionText.setOnClickListener(onGotoListener);

        // Global device data is refreshed first, then the country is overridden only when it
        // differs from the bound region. This must happen before updateRegionText and the
        // bound-number label, because both read SdkData.country.
        SdkData.refreshOnDeviceChange(activity);
        if (!SdkData.getCountryCode().equals(regionCode)) {
            SdkData.country = RegionInfo.forCode(getActivity(), regionCode);
        }

        updateRegionText();

        TextView txtboundPhone = view.findViewById(R.id.txt_bound_phone);
        // The current country's dial code is stripped, the rest is masked, and "+dialCode " is
        // prepended. With dial code 86, the label reads "+86 " followed by the masked digits.
        String maskStringPhone = SdkData.country.stripDialCode(phone);
        maskStringPhone = AppUtils.maskPhone(maskStringPhone);
        String defaultPhone = String.format("+%s %s", SdkData.country.dialCode, maskStringPhone);
        txtboundPhone.setText(defaultPhone);

        return view;
    }

    /**
     * The bound number and its region travel in the arguments Bundle, so they survive fragment
     * recreation.
     */
    public static FragForgetPwdPhone newInstance(String account, String phone, String regionCode) {
        FragForgetPwdPhone fragment = new FragForgetPwdPhone();
        Bundle args = new Bundle();
        args.putString("account", account);
        args.putString("phone", phone);
        args.putString("regionCode", regionCode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Checks run in this order: number present, full number matches, code present, password valid,
     * and the first failure stops. The full number is rebuilt with whatever SdkData.country is
     * current at this moment.
     */
    private void submitReset() {
        final M2Activity activity = (M2Activity) getActivity();
        if (activity == null) {
            return;
        }

        String phoneNumber = phoneInput.getText().toString();
        if (phoneNumber.equals("")) {
            AppUtils.showToast(activity, R.string.errorPhone);
            return;
        }

        String fullPhone = SdkData.country.prefixDialCode(phoneNumber);
        if (!fullPhone.equals(phone)) {
            AppUtils.showToast(activity, R.string.mismatch_phone);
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

        // The full dial-code-prefixed number is sent, and the email argument is empty.
        AccountManager.getInstance().changePassword(activity, account, newPassword, fullPhone, "", smsCode,
                new LoginCallback() {
                    @Override
                    public void onSuccess(String token) {
                        activity.hideLoading();
                        AppUtils.showToast(activity, R.string.tip_modify_pwd_success);

                        // The remembered password is replaced only when the remembered account is
                        // the one just reset.
                        if (AccountManager.getInstance().getSavedAccount().equals(account)) {
                            PrefsUtils.putString("m2sdkPwd", newPassword);
                        }

                        Intent intent;
                        // A reset of the logged-in account announces the change and returns to the
                        // class of SdkData.getActivity(); any other account goes to the login
                        // screen.
                        if (SdkData.loginAccount.equals(account)) {
                            AccountManager.getInstance().notifyPwdChanged();

                            intent = new Intent(activity, SdkData.getActivity().getClass());
                        } else {
                            intent = new Intent(activity, M2LoginActivity.class);
                        }

                        // An existing instance of the target is reused: activities above it are
                        // finished and it receives the intent.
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

    /**
     * 更新界面-区域
     */
    private void updateRegionText() {
        M2Activity activity = (M2Activity) getActivity();
        if (activity == null) {
            return;
        }

        // For example, a country named X with dial code 44 is shown as "X(+44)".
        String displayText = SdkData.country.name + "(+" + SdkData.country.dialCode + ")";
        regionText.setText(displayText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the region picker is handled; cancelling leaves the
        // country unchanged.
        if (requestCode == FragmentPhone.REQUEST_REGION_SEL && resultCode == android.app.Activity.RESULT_OK) {
            if (data != null) {
                String region = data.getStringExtra("regionCode");

                // This replaces the global SdkData.country, which every other reader of SdkData
                // sees as well. It also changes how the typed digits are prefixed in later checks.
                if (!SdkData.getCountryCode().equals(region)) {
                    SdkData.country = RegionInfo.forCode(getActivity(), region);
                }

                updateRegionText();
            }
        }
    }
}
