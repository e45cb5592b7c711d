/*
 * Collects a name and an ID card number, rejects empty fields with a toast, and sends both to
 * AccountManager.addRealName while a loading state blocks repeat submits. Success closes the
 * screen. Failure only clears loading, so the user can correct the input and retry.
 */
package com.m2.motusdk.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;

/**
 * Real-name verification of the logged-in account. Closes once the server accepts it.
 */
public class M2RealNameActivity extends M2Activity {
    private EditText nameInput;
    private EditText idCardInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_real_name);

        AppUtils.setupWindow(this);
        AppUtils.applyWindowInsets(this, findViewById(R.id.main));

        ImageButton backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameInput = findViewById(R.id.input_name);
        idCardInput = findViewById(R.id.input_id_card_number);

        Button submitBtn = findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick() || isLoading()) {
                    return;
                }

                submit();
            }
        });
    }

    private void submit() {
        String name = nameInput.getText().toString();
        // Only the exact empty string is rejected, so whitespace passes to the server. The name is
        // checked before the ID number, so when both are empty only the name toast shows.
        if (name.equals("")) {
            AppUtils.showToast(this, R.string.error_empty_name);
            return;
        }
        String idCard = idCardInput.getText().toString();
        if (idCard.equals("")) {
            AppUtils.showToast(this, R.string.error_empty_id_card_number);
            return;
        }

        final M2RealNameActivity activity = this;
        activity.showLoading();
        // The argument order is ID number first, then name.
        AccountManager.getInstance().addRealName(activity, idCard, name, new LoginCallback() {
            @Override
            public void onSuccess(String result) {
                activity.hideLoading();
                // Finishing returns to the screen that opened this one, such as the account info
                // screen.
                activity.finish();
            }

            @Override
            public void onFailure() {
                activity.hideLoading();
            }
        });
    }
}
