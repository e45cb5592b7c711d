/*
 * Runs shares for the SDK as a singleton. `share` opens M2ShareActivity when any share target is
 * enabled, and otherwise sends an image straight to the system chooser. Results come back through
 * onActivityResult, which first forwards to the Facebook handler and then turns request codes 1030
 * (Twitter) and 1036 (chooser) into a success notice. notifyShareSuccess and notifyShareFailure
 * dismiss the progress dialog and pass JSON with "result" set to "0" or "-1" to the init
 * callback's onShareRespone. The class also builds file URIs under the app's M2FileProvider
 * authority and saves images to the album.
 */
package com.m2.motusdk.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.m2.motusdk.R;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.core.ui.LoadingDialog;
import com.m2.motusdk.utils.AlbumUtils;
import com.m2.motusdk.utils.PermissionUtils;
import com.m2.motusdk.utils.SdkBridge;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享类
 */
public class ShareController {

    private static ShareController instance;

    /**
     * Cached loading dialog tied to the activity current when it was built; it is created only
     * through getProgressDialog.
     */
    private LoadingDialog progressDialog;

    /**
     * Created with the current activity, and again once that activity has been replaced.
     */
    private LoadingDialog getProgressDialog() {
        // The owner is compared by identity with SdkData's current activity, so a dialog built for
        // an earlier activity is replaced rather than reused.
        if (progressDialog == null || progressDialog.getOwnerActivity() != SdkData.getActivity()) {
            progressDialog = new LoadingDialog(SdkData.getActivity(), R.style.progressDialog);
            progressDialog.setOwnerActivity(SdkData.getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
        }
        return progressDialog;
    }

    private ShareController() {
    }

    public static ShareController getInstance() {
        if (instance == null) {
            instance = new ShareController();
        }
        return instance;
    }

    /**
     * 开始分享
     */
    public void share(String ext) {
        // Without any enabled target the picker is skipped and only the chooser path is tried.
        if (SdkData.hasAnyShare()) {
            startShareActivity(ext);
        } else {
            shareImageViaChooser(ext);
        }
    }

    private void startShareActivity(String ext) {
        Intent intent = new Intent(SdkData.getActivity(), M2ShareActivity.class);
        intent.putExtra("ext", ext);
        SdkData.getActivity().startActivity(intent);
    }

    /**
     * Only shareType "image" launches anything; other types, or a JSON error, start no activity
     * and send no callback.
     */
    private void shareImageViaChooser(String ext) {
        try {
            JSONObject jo = new JSONObject(ext);
            String shareType = jo.optString("shareType");
            if (shareType.equals("image")) {
                String imageName = jo.optString("imageName");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("image/*");
                File file = new File(imageName);
                // 分享图片
                sendIntent.putExtra(Intent.EXTRA_STREAM, getInstance().getFileUri(file));
                // Uses an empty chooser title and request code 1036, which onActivityResult maps
                // to success.
                SdkData.getActivity().startActivityForResult(Intent.createChooser(sendIntent, ""), 1036);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 当启动分享页返回
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook handler receives every result, whatever the request code, before the codes
        // below are checked.
        SdkBridge.onFacebookActivityResult(requestCode, resultCode, data);

        // 1030: Twitter share, 1036: system chooser share
        if (requestCode == 1030) {
            // 确保识别码是RESULT_OK即可判断用户完成分享
            if (resultCode == Activity.RESULT_OK) {
                notifyShareSuccess();
            }
        } else if (requestCode == 1036) {
            // Chooser returns count as success without looking at resultCode.
            notifyShareSuccess();
        }

    }

    public void notifyShareSuccess() {
        getInstance().dismissProgressDialog();
        JSONObject jo = new JSONObject();
        try {
            // Example: a successful share reaches the callback as {"result":"0"}, and
            // notifyShareFailure sends {"result":"-1"}.
            jo.put("result", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkData.getInitCallback().onShareRespone(jo.toString());
    }

    public void notifyShareFailure() {
        getInstance().dismissProgressDialog();
        JSONObject jo = new JSONObject();
        try {
            jo.put("result", "-1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkData.getInitCallback().onShareRespone(jo.toString());
    }

    /**
     * Only clears the dialog; no result is sent to the callback.
     */
    public void resetShareState() {
        getInstance().dismissProgressDialog();
    }

    public void showProgressDialog() {
        Activity activity = SdkData.getActivity();
        // Skips showing when there is no activity or it is finishing, so no dialog window is
        // attached to an activity that is going away.
        if (activity != null && !activity.isFinishing()) {
            getProgressDialog().show();
        }
    }

    public void dismissProgressDialog() {
        // The null check covers calls made before any dialog was ever shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 适配7.0 url
     */
    public Uri getFileUri(File file) {
        // From API 24, passing a file URI to another app throws FileUriExposedException, so a
        // FileProvider content URI is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(SdkData.getActivity(), getFileProviderAuthority(), file);
        } else {
            return Uri.fromFile(file);
        }
    }


    public String getFileProviderAuthority() {
        StringBuilder sb = new StringBuilder();
        // Example: package com.example.game gives authority com.example.game.M2FileProvider, which
        // must match the provider declared in the manifest.
        sb.append(SdkData.getActivity().getPackageName()).append(".M2FileProvider");
        return sb.toString();
    }

    /**
     * 保存图片到相册
     */
    public void saveImageToAlbum(String ext) {
        try {
            JSONObject jo = new JSONObject(ext);
            // A missing "imageName" throws here and is only printed, so no toast appears.
            String imagePath = jo.getString("imageName");
            final Activity activity = SdkData.getActivity();
            // Below API 29, PermissionUtils.permissionsGranted is read right after the request,
            // and when it is false the method returns without a toast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                PermissionUtils.requestStoragePermission(SdkData.getActivity());
                if (!PermissionUtils.permissionsGranted) return;
            }
            // A null path from AlbumUtils selects the error toast; any other path selects the
            // success toast.
            String resultPath = AlbumUtils.saveToAlbum(activity, imagePath);
            Toast.makeText(
                    activity,
                    resultPath == null ? activity.getResources().getString(R.string.error_save_album) : activity.getResources().getString(R.string.tip_save_album_success),
                    Toast.LENGTH_LONG
            ).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
