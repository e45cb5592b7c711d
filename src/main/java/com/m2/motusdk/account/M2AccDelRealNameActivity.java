/*
 * Collects the user's name and ID card number before account deletion and passes them on to the
 * confirm screen. Submit checks only that both fields are non-empty, then hands the values over as
 * the cardId and name extras that M2AccDelConfirmActivity reads and sends with logoutAccount. The
 * back and cancel buttons both just finish this screen.
 */
package com.m2.motusdk.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;

import java.util.Locale;

public class M2AccDelRealNameActivity extends M2Activity {
    private final String logTag = "M2AccDelRealName";

    private EditText nameInput;
    private EditText idCardInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_acc_del_real_name);

        AppUtils.setupWindow(this);
        AppUtils.applyWindowInsets(this, findViewById(R.id.main));

        TextView appVersionText = findViewById(R.id.txt_version);
        String ver = SdkData.SDK_VERSION;
        String rev = String.format(Locale.ENGLISH, "(%d)", SdkData.SDK_BUILD);
        appVersionText.setText(getResources().getString(R.string.txt_sdk_version) + ver + rev);

        ImageButton backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button cancelBtn = findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.nameInput = findViewById(R.id.input_name);
        this.idCardInput = findViewById(R.id.input_id_card_number);

        Button submitBtn = findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                submit();
            }
        });
    }

    private void submit() {
        // Guards against a call made before onCreate has looked up the fields.
        if (nameInput == null || idCardInput == null) {
            return;
        }

        String name = nameInput.getText().toString();
        // Only the empty string is rejected, so input made only of spaces gets through.
        if (name.equals("")) {
            AppUtils.showToast(this, R.string.error_empty_name);
            return;
        }
        String idCard = idCardInput.getText().toString();
        if (idCard.equals("")) {
            AppUtils.showToast(this, R.string.error_empty_id_card_number);
            return;
        }

        // These extra keys must match the ones M2AccDelConfirmActivity reads, or it falls back to
        // empty strings.
        Intent intent = new Intent(M2AccDelRealNameActivity.this, M2AccDelConfirmActivity.class);
        intent.putExtra("cardId", idCard);
        intent.putExtra("name", name);
        startActivity(intent);
    }
}
