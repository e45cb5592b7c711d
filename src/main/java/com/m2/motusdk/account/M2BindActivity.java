/*
 * Shows one bind form, chosen from the "way" extra, inside fragment_container. The back button
 * finishes without setting a result.
 */
package com.m2.motusdk.account;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.utils.AppUtils;

/**
 * Binds an account or a phone ("way" extra) to the logged-in account. The form finishes this
 * screen with RESULT_OK, for request 1033 of AccountManager.
 */
public class M2BindActivity extends M2Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_bind);

        AppUtils.setupWindow(this);
        AppUtils.applyWindowInsets(this, findViewById(R.id.main));

        ImageButton backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only "phone" picks the phone form; a missing or different value gives the account form.
        // Both are built with true where M2LoginActivity passes false.
        Fragment fragment = "phone".equals(getIntent().getStringExtra("way"))
                ? FragmentPhone.newInstance("", true)
                : FragmentAccount.newInstance("", "", true);
        // Runs on every onCreate, so a recreated activity gets a fresh form in place of the
        // restored one.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }
}
