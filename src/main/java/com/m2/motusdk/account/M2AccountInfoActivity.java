/*
 * Builds an account summary screen entirely from launch extras read once in onCreate: account,
 * phone, e-mail, third-party type and a real-name flag. The bind buttons appear only for empty
 * fields and hand off to AccountManager.startBindActivity, which closes this screen. Real-name
 * verification opens on top of this screen, and deletion goes through
 * AccountManager.openDeleteAgreement. Every action button ignores taps that ClickUtils.isFastClick
 * rejects.
 */
package com.m2.motusdk.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;

/**
 * Shows what is bound to the logged-in account, with bind, real-name and delete actions.
 */
public class M2AccountInfoActivity extends M2Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_account_info);

        AppUtils.setupWindow(this);
        AppUtils.applyWindowInsets(this, findViewById(R.id.main));

        ImageButton backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        final String acc = intent.getStringExtra("acc");
        final String phone = intent.getStringExtra("phone");
        // A missing extra reads as false, so the real-name button shows and the status reads not
        // done.
        boolean realname = intent.getBooleanExtra("realname", false);

        ((TextView) findViewById(R.id.txt_account)).setText(acc);
        ((TextView) findViewById(R.id.txt_phone)).setText(phone);
        ((TextView) findViewById(R.id.txt_email)).setText(intent.getStringExtra("email"));
        ((TextView) findViewById(R.id.txt_third_type)).setText(intent.getStringExtra("thirdtype"));
        ((TextView) findViewById(R.id.txt_real_name)).setText(realname ? R.string.m2_real_name_done : R.string.m2_real_name_not_done);

        Button bindAccountBtn = findViewById(R.id.btn_bind_account);
        // Visible only when acc is exactly "". A missing extra gives null, which hides the button
        // as if an account were set.
        bindAccountBtn.setVisibility("".equals(acc) ? View.VISIBLE : View.GONE);
        bindAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                // Passes both current values with the way "account", and then closes this screen
                // right away instead of waiting for the bind.
                AccountManager.getInstance().startBindActivity(acc, phone, "account");
                finish();
            }
        });

        Button bindPhoneBtn = findViewById(R.id.btn_bind_phone);
        // Follows the same rule as the account button: it shows only when phone is exactly "", and
        // a tap binds with way "phone".
        bindPhoneBtn.setVisibility("".equals(phone) ? View.VISIBLE : View.GONE);
        bindPhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                AccountManager.getInstance().startBindActivity(acc, phone, "phone");
                finish();
            }
        });

        Button realNameBtn = findViewById(R.id.btn_real_name);
        realNameBtn.setVisibility(realname ? View.GONE : View.VISIBLE);
        realNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                // This screen stays open underneath. Its status text is set only in onCreate, so
                // it keeps showing the old flag after verification.
                startActivity(new Intent(M2AccountInfoActivity.this, M2RealNameActivity.class));
            }
        });

        Button deleteBtn = findViewById(R.id.btn_delete_account);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                AccountManager.getInstance().openDeleteAgreement(M2AccountInfoActivity.this);
            }
        });
    }
}
