/*
 * Full-screen WebView page that loads the url extra and lets the page close the activity through a
 * custom scheme. A non-empty JSScheme extra hides the top bar. Every link navigation is caught by
 * the WebViewClient, and a URL with that scheme whose remainder contains event=close finishes the
 * activity. The back button walks back through the WebView history before finishing, and the title
 * bar shows each loaded page's title.
 */
package com.m2.motusdk.core.ui;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;

import java.net.URI;

public class M2WebViewActivity extends M2Activity {

	private static String TAG = "M2WebViewActivity";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motu_web);
		AppUtils.setupWindow(this);
		AppUtils.applyWindowInsets(this, findViewById(R.id.main));

		WebView webView = findViewById(R.id.m2_webview);

		ImageView backBtn = findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 防止重复点击
				if (ClickUtils.isFastClick()) {
					return;
				}
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});

		ImageView closeBtn = findViewById(R.id.close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 防止重复点击
				if (ClickUtils.isFastClick()) {
					return;
				}
				finish();
			}
		});

		// Missing extras become empty strings, so an absent url loads an empty address and an
		// absent scheme keeps the top bar visible.
		String url = "";
		if(getIntent().getStringExtra("url") != null){
			url = getIntent().getStringExtra("url");
		}
		String jsScheme = "";
		if(getIntent().getStringExtra("JSScheme") != null){
			jsScheme = getIntent().getStringExtra("JSScheme");
		}

		if(!jsScheme.equals("")){
			View topLayer = findViewById(R.id.top_layer);
			topLayer.setVisibility(View.GONE);
		}

		WebSettings webSettings = webView.getSettings();
		//设置自适应屏幕，两者合用
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		//设置缩放工具
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		} else {
			//扩大比例的缩放
			webSettings.setBuiltInZoomControls(true);
		}
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);

		webView.loadUrl(url);
		final String scheme = jsScheme;
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					URI uri = URI.create(url);
					if(uri != null && uri.getScheme().equals(scheme)){
						Log.d(TAG, url);
						String remain = url.replace(scheme+"://", "");
						if(remain.contains("event=close")) {
							finish();
						}
					}
				}catch(Exception e) {
					Log.d(TAG, "Failed to create URI from url");
				}

				// Returning true for every URL means the WebView itself never loads a link the
				// page navigates to.
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String title = view.getTitle();
				TextView titleTextView = findViewById(R.id.title);
				titleTextView.setText(title);
			}
		});
	}
}
