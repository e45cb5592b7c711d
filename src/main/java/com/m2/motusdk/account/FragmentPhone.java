/*
 * Runs the phone-number screen inside an M2Activity: the user enters a number, requests an SMS
 * code, types the code and submits it either to log in or to bind the number to the current
 * account. The arguments written by newInstance are read in onAttach and then decide, in
 * onCreateView, whether the number field is prefilled and what the submit button does. Before
 * every AccountManager request the number is prefixed with the dial code of the shared
 * SdkData.country. The region picker's result replaces that shared country, and refreshRegion
 * redraws the label from it. Loading is shown before each request and hidden again in every
 * callback.
 */
package com.m2.motusdk.account;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.core.region.RegionInfo;
import com.m2.motusdk.core.ui.M2RegionSelActivity;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;
import com.m2.motusdk.utils.CountdownCodeHelper;

public class FragmentPhone extends Fragment {
    /**
     * Request code that onActivityResult checks to pick out the result of the region picker.
     */
    static final int REQUEST_REGION_SEL = 1037;

    private String phone;
    /**
     * When true, submit binds the number instead of logging in, skips the agreement check,
     * relabels the button and leaves the field empty.
     */
    private boolean isBind;
    /**
     * When true, the number field starts empty.
     */
    private boolean isSwitch;
    TextView regionText;
    EditText phoneInput;
    EditText smsCodeInput;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // With no arguments, both flags keep their default of false.
        if (getArguments() != null) {
            this.phone = getArguments().getString("phone", "");
            this.isBind = getArguments().getBoolean("is_bind", false);
            this.isSwitch = getArguments().getBoolean("is_switch", false);
        }
    }

    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone, container, false);

        final M2Activity activity = (M2Activity)getActivity();

        // Without a host activity, the inflated layout is returned with no listeners or prefill.
        if (activity == null) {
            return view;
        }

        // phone number
        phoneInput = view.findViewById(R.id.input_phone_number);
        String currentPhone = this.phone;
        // An empty argument falls back to the number AccountManager has saved.
        if (currentPhone.equals("")) {
            currentPhone = AccountManager.getInstance().getSavedPhone();
        }
        // Only a plain login gets a prefilled number; switch and bind flows start with an empty
        // field.
        if (!this.isSwitch && !this.isBind) {
            phoneInput.setText(currentPhone);
        }

        // code
        smsCodeInput = view.findViewById(R.id.input_sms_code);
        smsCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's Done key submits under the same fast-click and loading guards as
                // the login button.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (!ClickUtils.isFastClick() && !activity.isLoading()) {
                        submit();
                    }
                }

                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });

        // log in
        Button loginBtn = view.findViewById(R.id.btn_phone_login);
        loginBtn.setText(getResources().getString(this.isBind ? R.string.bind : R.string.action_sign_in));
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ClickUtils.isFastClick() && !activity.isLoading()) {
                    submit();
                }
            }
        });

        // SMS
        TextView smsCodeBtn = view.findViewById(R.id.btn_phone_code);
        // The button is registered with the shared CountdownCodeHelper, and startCountdown is
        // called only after a code has been sent successfully.
        smsCodeBtn.setEnabled(true);
        CountdownCodeHelper.getInstance().bindView(smsCodeBtn);

        smsCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                String phone = phoneInput.getText().toString();
                if (phone.equals("")) {
                    AppUtils.showToast(activity, R.string.errorPhone);
                    return;
                }
                // The code request uses the dial-code-prefixed number, the same form that submit
                // sends later.
                String queryPhone = SdkData.country.prefixDialCode(phone);
                activity.showLoading();

                AccountManager.getInstance().requestVerifyCode(activity, queryPhone, "", SdkData.getCountryCode(), 1, new LoginCallback() {
                    @Override
                    public void onSuccess(String result) {
                        activity.hideLoading();

                        AppUtils.showToast(activity, R.string.tip_send_code_success);
                        CountdownCodeHelper.getInstance().startCountdown(activity);
                    }

                    @Override
                    public void onFailure() {
                        // On failure only the loading state is cleared, so no countdown starts and
                        // the user can ask again at once.
                        activity.hideLoading();
                    }
                });
            }
        });

        // phone region
        regionText = view.findViewById(R.id.txt_region);
        // One listener serves both the arrow image and the region label.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                Intent intent = new Intent(activity, M2RegionSelActivity.class);
                // The fragment's own startActivityForResult is used so that the result comes back
                // to this fragment's onActivityResult.
                startActivityForResult(intent, REQUEST_REGION_SEL);
            }
        };

        ImageView selImg = view.findViewById(R.id.img_goto_sel);
        selImg.setOnClickListener(listener);
        regionText.setOnClickListener(listener);

        // The shared data is refreshed first so that refreshRegion reads the current country.
        SdkData.refreshOnDeviceChange(activity);
        refreshRegion();

        return view;
    }

    /**
     * Arguments are stored in a Bundle so that onAttach can read them back when the fragment is
     * attached.
     */
    public static FragmentPhone newInstance(String paramPhone, boolean isBind, boolean isSwitch) {
        FragmentPhone fragment = new FragmentPhone();

        Bundle args = new Bundle();
        args.putString("phone", paramPhone);
        args.putBoolean("is_bind", isBind);
        args.putBoolean("is_switch", isSwitch);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Same as the three-argument factory with isSwitch fixed to false.
     */
    public static FragmentPhone newInstance(String paramPhone, boolean isBind) {
        FragmentPhone fragment = new FragmentPhone();

        Bundle args = new Bundle();
        args.putString("phone", paramPhone);
        args.putBoolean("is_bind", isBind);
        args.putBoolean("is_switch", false);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Checks run in order (agreement for login only, then the number, then the code), and the
     * first failure shows a toast and stops before any request is made.
     */
    private void submit() {
        M2Activity activity = (M2Activity)getActivity();

        if (activity == null) {
            return;
        }

        if (!this.isBind) {
            if (SdkData.needsAgreeCheck()) {
                AppUtils.showToast(activity, R.string.tip_check_agree);
                return;
            }
        }

        String phone = phoneInput.getText().toString();
        if (phone.equals("")) {
            AppUtils.showToast(activity, R.string.errorPhone);
            return;
        }
        String code = smsCodeInput.getText().toString();
        if (code.equals("")) {
            AppUtils.showToast(activity, R.string.emptyCode);
            return;
        }
        // The number is prefixed only after it has passed the empty check.
        phone = SdkData.country.prefixDialCode(phone);

        activity.showLoading();
        if (this.isBind) {
            // Both success and pending return RESULT_OK and finish the host; the needClose extra
            // tells the caller apart, false on success and true when the bind is pending. Failure
            // only hides loading and keeps the screen open.
            AccountManager.getInstance().bindAccount(activity, phone, code, 2, 1,
                    SdkData.getCountryCode(), new BindCallback() {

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
            AccountManager.getInstance().requestLogin(activity, phone, code, 2, 1,
                    SdkData.getCountryCode(), new LoginCallback() {

                @Override
                public void onSuccess(String result) {
                    activity.hideLoading();
                    // After a successful login, the agreement is confirmed through AccountManager.
                    AccountManager.getInstance().confirmAgreement(activity);
                }

                @Override
                public void onFailure() {
                    activity.hideLoading();
                }
            });
        }
    }

    private void refreshRegion() {
        M2Activity activity = (M2Activity)getActivity();
        if (activity == null) {
            return;
        }

        // For a country named Japan with dial code 81, the label reads "Japan(+81)".
        String regionName = SdkData.country.name + "(+" + SdkData.country.dialCode + ")";
        regionText.setText(regionName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a picker result with RESULT_OK and non-null data is handled; cancelling leaves the
        // country as it was.
        if (requestCode == REQUEST_REGION_SEL && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String countryCode = data.getStringExtra("regionCode");
                // The shared country is rebuilt only when the picked code differs, but the label
                // is refreshed either way.
                if (!SdkData.getCountryCode().equals(countryCode)) {
                    SdkData.country = RegionInfo.forCode(getActivity(), countryCode);
                }

                refreshRegion();
            }
        }
    }
}
