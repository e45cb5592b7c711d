/*
 * Base activity for the SDK's screens. It hides the soft keyboard when a touch lands outside the
 * focused EditText, and it pins the font scale to the default so layouts ignore the system
 * text-size setting. It also owns one loading dialog, created the first time it is needed.
 * showLoading sets the loading flag and shows the dialog; the dialog's dismiss listener clears the
 * flag, so hideLoading and onDestroy only need to dismiss.
 */
package com.m2.motusdk.core.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.m2.motusdk.R;
import com.m2.motusdk.core.ui.LoadingDialog;

public class M2Activity extends AppCompatActivity {
	private LoadingDialog loadingDialog;
	/**
	 * True from showLoading until the dialog is dismissed by any path, including hideLoading,
	 * onDestroy or a back press.
	 */
	private boolean loading = false;

	public boolean isLoading() {
		return loading;
	}

	private LoadingDialog getLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, R.style.progressDialog);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					loading = false;
				}
			});
		}
		return loadingDialog;
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = this.getCurrentFocus();
			// A null focus is handled here: isTouchOutside returns false for anything that is not
			// an EditText, so v is non-null when its token is read.
			if (isTouchOutside(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isTouchOutside(View v, MotionEvent event) {
		if (v instanceof EditText) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0],
					top = l[1],
					bottom = top + v.getHeight(),
					right = left + v.getWidth();
			// The bounds are exclusive, so a touch exactly on an edge counts as outside; the touch
			// point and the view location are both in window coordinates.
			return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
		}
		// 如果焦点不是EditText则忽略
		return false;
	}

	private void hideKeyboard(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		if (newConfig.fontScale != 1)
			getResources();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		// Any non-default scale, such as 1.3, is replaced by a default Configuration, so text
		// keeps its designed size.
		if (res.getConfiguration().fontScale != 1) {//非默认值
			Configuration newConfig = new Configuration();
			newConfig.setToDefaults();//设置默认
			res.updateConfiguration(newConfig, res.getDisplayMetrics());
		}
		return res;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog window from outliving the activity.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	public void showLoading() {
		if (!isFinishing()) {
			loading = true;
			getLoadingDialog().show();
		}
	}

	public void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
}
