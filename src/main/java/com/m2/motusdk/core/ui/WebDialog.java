/*
 * Full-width dialog that shows a WebView with a spinning loading overlay until a page finishes.
 * Every link the page follows goes to AppUtils.openUrl with the SDK's activity instead of loading
 * inside the dialog. The caller supplies the content view, which must contain the loading,
 * spinner, web view, title and button ids looked up here. loadPage records the requested URL as
 * pendingUrl and loads it, and onPageFinished compares each finished URL against it. The title and
 * button setters look up views in the content, so they work once onCreate has run, which happens
 * when the dialog is first shown.
 */
package com.m2.motusdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.m2.motusdk.R;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.utils.AppUtils;

public class WebDialog extends Dialog {

    public enum Gravity {
        CENTER, TOP, BOTTOM
    }

    private Gravity gravity;
	private View contentView;

    /**
     * Empty until loadPage is called; while it is empty, onPageFinished only hides the loading
     * overlay.
     */
    private String pendingUrl = "";

    public WebDialog(Context context, View contentView) {
		super(context, R.style.M2Dialog);
        this.gravity = Gravity.CENTER;
		this.contentView = contentView;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Without a content view nothing below runs, and the dialog shows empty.
		if(contentView == null) {
			return;
		}
		setContentView(contentView);
		// The dialog closes neither on back nor on an outside touch, so it closes only when
		// dismiss is called, for example from a button listener.
		setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window w = getWindow();
        assert w != null;
        switch (gravity) {
            case TOP:
                w.setGravity(android.view.Gravity.TOP);
                break;
            case BOTTOM:
                w.setGravity(android.view.Gravity.BOTTOM);
                break;
            case CENTER:
                w.setGravity(android.view.Gravity.CENTER);
                break;
			default:
				break;
        }
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        w.setAttributes(lp);

		RelativeLayout dialogLoading = findViewById(R.id.dialog_loading);
        dialogLoading.setVisibility(View.VISIBLE);

		ImageView ivBg = findViewById(R.id.iv_bg);

		Animation rotateAnimation = AnimationUtils.loadAnimation (getContext (),
                R.anim.anim_upload_progress);
		ivBg.setAnimation(rotateAnimation);

		final WebView webView = findViewById(R.id.dialog_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// Page text renders at 150% of its normal size.
		webView.getSettings().setTextZoom(150);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("M2WebDialog", "open:" + url);
                openUrl(url);
                // Returning true keeps the WebView on its current page.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url;
				// On API 21 and later the URL comes from the request; otherwise the request's
				// string form is used.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					url = request.getUrl().toString();
				} else {
					url = request.toString();
				}
				Log.d("M2WebDialog", "open:" + url);
                openUrl(url);
                return true;			
            }

			@Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!pendingUrl.equals("") && !pendingUrl.equals(url)) {
                    webView.loadUrl(pendingUrl);
                    Log.d("M2WebDialog", "open:" + url);
                    openUrl(url);
                }
				dialogLoading.setVisibility(View.GONE);
            }
        });
    }

	private void openUrl(String url) {
		AppUtils.openUrl(SdkData.getActivity(), url);
	}

    public void setTitleText(String str) {
        TextView title = findViewById(R.id.title);
        title.setText(str);
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
        TextView positiveTextView = findViewById(R.id.positiveTextView);
        positiveTextView.setText(text);
        positiveTextView.setOnClickListener(listener);
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
        TextView negativeTextView = findViewById(R.id.negativeTextView);
        negativeTextView.setText(text);
        negativeTextView.setOnClickListener(listener);
    }

    public void loadPage(String linkUrl) {
        WebView webView = findViewById(R.id.dialog_web_view);
        pendingUrl = linkUrl;
        webView.loadUrl(linkUrl);
    }

}
