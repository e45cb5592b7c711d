/*
 * Shares a local image to the Twitter app. `share` parses the JSON request, and for shareType
 * "image" it checks that the file exists and turns it into a shareable URI via ShareController. It
 * then launches a send intent pinned to a Twitter activity, or a web tweet intent when no such
 * activity resolves. Early failures (app not installed, missing file) go out through
 * ShareController.notifyShareFailure. Success is reported later, when
 * ShareController.onActivityResult receives request code 1030.
 */
package com.m2.motusdk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.m2.motusdk.R;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.share.ShareController;
import com.m2.motusdk.utils.AppUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterUtil {

	private static TwitterUtil instance;

	private TwitterUtil() {}

	/**
	 * Creates the single instance on the first call and hands back that same object afterwards.
	 */
	public static TwitterUtil getInstance() {
		if (instance == null) {
			instance = new TwitterUtil();
		}
		return instance;
	}

	public void share(String jsonData) {
		JSONObject jo = null;
		String shareType = "";
		String imageName = "";

		// The install check runs before any parsing, so even an unparsable request gets the toast
		// and a failure callback when the app is absent.
		if (!AppUtils.isAppInstalled(SdkData.getActivity(), "com.twitter.android")) {
			AppUtils.showToast(SdkData.getActivity(), R.string.tip_share_fail_with_no_twitter);
			ShareController.getInstance().notifyShareFailure();
			return;
		}

		// A parse error is only printed; shareType then stays empty and none of the branches below
		// matches.
		try {
			jo = new JSONObject(jsonData);
			if (jo.has("title")) {
				jo.getString("title");
			}
			if (jo.has("description")) {

				jo.getString("description");
			}
			if (jo.has("shareType")) {

				shareType = jo.getString("shareType");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (shareType.equals("text")) {

		} else if (shareType.equals("image")) {
			try {
				imageName = jo.getString("imageName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Activity activity = SdkData.getActivity();
			File file = new File(imageName);
			// A missing file is reported as a failure before any activity is launched.
			if (!file.exists()) {
				Log.e("TwitterUtil", imageName + "not exists");
				ShareController.getInstance().notifyShareFailure();
				return;
			}
			// On API 24 and above this is a FileProvider content URI; below that it is a file URI.
			Uri imageData = ShareController.getInstance().getFileUri(file);
			startTwitterShare(activity, imageData);
		} else if (shareType.equals("music")) {

		} else if (shareType.equals("webpage")) {
			try {
				jo.getString("webpageUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (shareType.equals("miniprogram")) {

		} else if (shareType.equals("video")) {

		}
	}

	private void startTwitterShare(Activity activity, Uri imageUri) {
		// An explicit Twitter activity is preferred; null means none resolved.
		Intent intent = findTwitterIntent(activity, imageUri);
		if (intent == null) {
			// The fallback opens the tweet web page with empty text and the image URI's string as
			// the url parameter.
			intent = buildWebShareIntent(imageUri, "");
		}
		if (null == intent) {
			return;
		}
		// request code handled by ShareController.onActivityResult
		activity.startActivityForResult(intent, 1030);
	}

	private Intent findTwitterIntent(Activity activity, Uri localImageUri) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder().toString());
		shareIntent.setType("text/plain");

		if (localImageUri != null) {
			shareIntent.putExtra(Intent.EXTRA_STREAM, localImageUri);
			// The MIME type switches to image/jpeg once a stream is attached, so the query below
			// matches image-share targets.
			shareIntent.setType("image/jpeg");
		}

		// 查找推特官方应用
		List<ResolveInfo> resolveInfoList = activity.getPackageManager().queryIntentActivities(shareIntent,
				PackageManager.MATCH_DEFAULT_ONLY);

		// Picks the first resolved activity whose package starts with com.twitter.android,
		// skipping the DMActivity entry.
		for (ResolveInfo info : resolveInfoList) {
			if (info.activityInfo.packageName.startsWith("com.twitter.android")
					&& !info.activityInfo.name.equals("com.twitter.app.dm.DMActivity")) {

				// Setting the class name makes the intent explicit, so no chooser appears.
				shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				return shareIntent;
			}
		}

		return null;
	}

	private Intent buildWebShareIntent(Uri localImageUri, String description) {
		String resultUrl = "";
		if (localImageUri != null) {
			resultUrl = localImageUri.toString();
		}

		String urlStr = String.format("https://twitter.com/intent/tweet?text=%s&url=%s", encodeUrlParam(description),
				encodeUrlParam(resultUrl));

		return new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
	}

	private String encodeUrlParam(String param) {
		// Null, empty and unencodable input all yield an empty parameter.
		if (param == null || param.equals("")) {
			return "";
		} else {
			try {
				return URLEncoder.encode(param, "UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

}
