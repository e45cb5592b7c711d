/*
 * Gives the last confirmation before the account is deleted: the user must type an exact phrase,
 * or tap to fill it in, before logoutAccount is called. The card id and name come from intent
 * extras set by the real-name screen; when the screen is opened straight from the agreement step,
 * both stay empty strings. A successful request opens the success screen; a failed one only clears
 * loading, so the user can try again.
 */
package com.m2.motusdk.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;

public class M2AccDelConfirmActivity extends M2Activity {
    private final String logTag = "M2AccDelConfirm";
    /**
     * Empty strings unless the starting intent carries the cardId and name extras.
     */
    private String cardId = "";
    private String userName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_acc_del_confirm);

        AppUtils.setupWindow(this);
        AppUtils.applyWindowInsets(this, findViewById(R.id.main));

        Intent intent = getIntent();
        if (intent.hasExtra("cardId")) {
            cardId = intent.getStringExtra("cardId");
        }
        if (intent.hasExtra("name")) {
            userName = intent.getStringExtra("name");
        }

        Button cancelBtn = findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tip = findViewById(R.id.txt_tip);
        final String confirmDeleteTip = getResources().getString(R.string.mt_acc_del_confirm_notice);
        String warn = getResources().getString(R.string.mt_acc_del_confirm_notice_warn);

        // The warning is expected to occur inside the notice text; if it starts at index 10 with
        // length 5, characters 10 to 14 are drawn in red.
        int start = confirmDeleteTip.indexOf(warn);
        tip.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString spannableString = new SpannableString(confirmDeleteTip);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
        spannableString.setSpan(colorSpan, start, start + warn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tip.setText(spannableString);

        final String autoInputText = getResources().getString(R.string.mt_acc_del_confirm_user_input);
        final EditText userInput = findViewById(R.id.input_user_confirm);

        TextView autoInput = findViewById(R.id.btn_auto_input);
        autoInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills in the exact phrase that the confirm check compares against.
                userInput.setText(autoInputText);
            }
        });

        Button confirmBtn = findViewById(R.id.btn_confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                if (userInput == null) {
                    return;
                }

                final M2AccDelConfirmActivity activity = M2AccDelConfirmActivity.this;
                // The comparison is exact, so any difference in case, spacing or punctuation is
                // rejected.
                if (!userInput.getText().toString().equals(autoInputText)) {
                    AppUtils.showToast(activity, R.string.mt_acc_del_confirm_error_wrong_input);
                    return;
                }

                activity.showLoading();

                AccountManager.getInstance().logoutAccount(activity, cardId, userName, new LoginCallback() {
                    @Override
                    public void onSuccess(String result) {
                        activity.hideLoading();
                        Intent intent = new Intent(M2AccDelConfirmActivity.this, M2AccDelSuccessActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure() {
                        activity.hideLoading();
                    }
                });
            }
        });
    }
}
