package com.m2.motusdk.account;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;

import java.net.URI;
import java.util.Locale;

public class M2AccDelAgreementActivity extends M2Activity {
    private final String logTag = "M2AccDelAgreement";
    private WebView webView;
    private Button confirmButton;
    /**
     * 0 before onCreate, 1 while the terms page is shown, 2 once the deletion page has been
     * requested; it then stays at 2, so each later press opens the next screen again.
     */
    private int step = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m2_acc_del_agreement);

        AppUtils.setupWindow(this);
        AppUtils.applyWindowInsets(this, findViewById(R.id.main));

        TextView appVersionText = findViewById(R.id.txt_version);
        String ver = SdkData.SDK_VERSION;
        // Locale.ENGLISH keeps the digits ASCII, so a build of 42 becomes "(42)".
        String rev = String.format(Locale.ENGLISH, "(%d)", SdkData.SDK_BUILD);
        appVersionText.setText(getResources().getString(R.string.txt_sdk_version) + ver + rev);

        ImageButton backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        step = 1;
        String url = SdkData.getTermsUrl(M2AccDelAgreementActivity.this);
        final String actionUrl = SdkData.getAccountDeleteUrl(M2AccDelAgreementActivity.this);

        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                if (step == 1) {
                    // The button is disabled before the new page loads, so it cannot be pressed
                    // again until that page sends its own check event.
                    setConfirmEnabled(false);
                    M2AccDelAgreementActivity.this.webView.loadUrl(actionUrl);
                    step++;
                } else if (step == 2) {
                    if (SdkData.accDelNeedRealName) {
                        Intent intent = new Intent(M2AccDelAgreementActivity.this, M2AccDelRealNameActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(M2AccDelAgreementActivity.this, M2AccDelConfirmActivity.class);
                        startActivity(intent);
                    }

                }
            }
        });
        // Confirm stays disabled until the terms page reports that its box is checked.
        setConfirmEnabled(false);

        webView = findViewById(R.id.m2_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    URI uri = URI.create(url);

                    if (uri != null && uri.getScheme().equals("m2")) {
                        // the page reports its checkbox state through m2:// urls
                        Log.d(logTag, url);
                        url = url.replace("m2://", "");
                        // After the scheme is stripped, a url containing event=check enables the
                        // button and one containing event=uncheck disables it; any other m2 url
                        // only gets logged.
                        if (url.contains("event=check")) {
                            setConfirmEnabled(true);
                        } else if (url.contains("event=uncheck")) {
                            setConfirmEnabled(false);
                        }
                    }
                } catch (Exception e) {
                    Log.d(logTag, "Failed to create URI from url");
                }

                // Returning true cancels every link navigation the page starts itself, m2 or not;
                // pages reach the view only through the explicit loadUrl calls.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }

    private void setConfirmEnabled(boolean flag) {
        // Does nothing until the button has been looked up in onCreate.
        if (this.confirmButton == null) {
            return;
        }

        this.confirmButton.setEnabled(flag);
        // Context.getColorStateList(int) needs API 23, so older devices change only the enabled
        // state, not the tint or the label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.confirmButton.setBackgroundTintList(getColorStateList(flag ? R.color.m2_dark_blue : R.color.m2_light_grey));
            this.confirmButton.setText(getResources().getString(
                    flag ? R.string.mt_acc_del_agree_and_next : R.string.mt_acc_del_confirm_word));
        }
    }
}
