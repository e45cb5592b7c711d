/*
 * Shows the last screen of account deletion: the SDK version and a Done button that returns to the
 * activity held by SdkData, clearing the deletion screens above it.
 */
package com.m2.motusdk.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;

import java.util.Locale;

public class M2AccDelSuccessActivity extends M2Activity {
    private final String logTag = "M2AccDelSuccess";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_acc_del_success);

        AppUtils.setupWindow(this);
        AppUtils.applyWindowInsets(this, findViewById(R.id.main));

        TextView appVersionText = findViewById(R.id.txt_version);
        String ver = SdkData.SDK_VERSION;
        String rev = String.format(Locale.ENGLISH, "(%d)", SdkData.SDK_BUILD);
        appVersionText.setText(getResources().getString(R.string.txt_sdk_version) + ver + rev);

        Button doneBtn = findViewById(R.id.btn_done);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                // With CLEAR_TOP and SINGLE_TOP, if that activity is already in the task, the
                // activities above it are finished and the existing instance receives the intent
                // in onNewIntent instead of being recreated.
                Intent intent = new Intent(M2AccDelSuccessActivity.this, SdkData.getActivity().getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }
}
