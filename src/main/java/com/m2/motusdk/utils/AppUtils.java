/*
 * Static helpers whose only shared state is the fixed timeout. Every network call goes through
 * request, which picks GET or POST by whether a body is given. It turns every failure into ""
 * after logging it through SdkData.logNetError, so callers only need to test for an empty string.
 * The async forms start one thread per call and invoke the callback on that thread, so a callback
 * that touches views must switch to the UI thread itself. The UI helpers need an Activity on the
 * UI thread, and the check methods return true on bad input after showing their own toast.
 */
package com.m2.motusdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.m2.motusdk.R;
import com.m2.motusdk.api.M2CommonCallback;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.core.ui.M2WebViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * SDK helpers: HTTP, locale, dialogs and toasts, input checks, window setup.
 */
public class AppUtils {

    /**
     * In milliseconds, and used for both the connect and the read timeout. A stalled call can
     * therefore wait 15 s to connect and again up to 15 s on each read.
     */
    private static final int TIMEOUT = 15000;

    // ======================== Network ========================

    /**
     * Runs on a new thread and calls the callback there; the body is "" on any failure.
     */
    public static void httpGet(final String url, final M2CommonCallback callback) {
        new Thread() {
            public void run() {
                // Passing a null body makes request send a GET.
                callback.onResult(request(url, null));
            }
        }.start();
    }

    /**
     * Runs on a new thread and calls the callback there; the body is "" on any failure.
     */
    public static void httpPost(final String url, final String body, final M2CommonCallback callback) {
        new Thread() {
            public void run() {
                callback.onResult(request(url, body));
            }
        }.start();
    }

    /**
     * Blocks until the answer arrives, so it must not run on the UI thread. "" on any failure.
     */
    public static String httpPost(String url, String body) {
        // Same path as the async form, run on the calling thread.
        return request(url, body);
    }

    /**
     * A GET when body is null, else a POST of body. Every failure (exception, status other than
     * 200, empty body) is reported through SdkData.logNetError and gives "".
     */
    private static String request(String url, String body) {
        // Stays 0 when the exception comes before a status line, so logNetError then receives 0.
        int code = 0;
        String result = "";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (body != null) {
                conn.setRequestMethod("POST");
                // setDoOutput must come before getOutputStream, which otherwise throws.
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            code = conn.getResponseCode();
            // For a status other than 200 the error body is read only so it can be logged.
            // getErrorStream can return null when the server sent no body.
            InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                result = readStream(in);
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            SdkData.logNetError(url, code, e.toString());
            return "";
        }
        // A 200 with an empty body also counts as a failure. For example, a 500 with body "err" is
        // logged with code 500 and "err", and the caller gets "".
        if (code != HttpURLConnection.HTTP_OK || "".equals(result)) {
            SdkData.logNetError(url, code, result);
            return "";
        }
        return result;
    }

    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The bytes are decoded as UTF-8 whatever charset the response declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * "" when the asset cannot be read.
     */
    public static String readAssetFile(Context context, String fileName) {
        try {
            // readStream closes the asset stream once it has been read.
            return readStream(context.getAssets().open(fileName));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void printLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    // ======================== Locale ========================

    public static String getLocalCountryCode(Context context) {
        // Reads the first locale of the configuration; for example en_US gives "US", and a locale
        // with no region gives "".
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * The app locale's language code. Type 1 adds the region for Chinese ("zh-TW", "zh-CN");
     * otherwise just the language ("en").
     */
    public static String getLanguageCode(Context context, int type) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Any type other than 1, or Chinese with no region, gives only the language; for example
        // zh_TW with type 0 gives "zh".
        if (type == 1 && "zh".equals(language) && !"".equals(locale.getCountry())) {
            return language + "-" + locale.getCountry();
        }
        return language;
    }

    // ======================== UI ========================

    public static void openUrl(Context context, String url) {
        // Opens the page in the SDK's own WebView activity rather than a browser, passing the
        // address as the "url" extra.
        Intent intent = new Intent(context, M2WebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showTip(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The callback gets "true" for the positive button and "false" for the negative one. The
     * dialog cannot be cancelled, so one of them always answers.
     */
    public static void showConfirmDialog(Activity activity, int titleId, String message, int positiveId,
                                         int negativeId, final M2CommonCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult("true");
                    }
                })
                .setNegativeButton(negativeId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult("false");
                    }
                })
                .show();
    }

    public static void showAlertDialog(Activity activity, int messageId, final M2CommonCallback callback) {
        // This dialog can still be cancelled, so closing it with back or a tap outside never calls
        // the callback.
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult("");
                    }
                })
                .show();
    }

    /**
     * After the agreement was declined: read it again (the same callback answers when it is
     * accepted), or quit the game.
     */
    public static void handleAgreementDeclined(final Activity activity, final M2CommonCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.mt_agreement_declined_notice)
                .setCancelable(false)
                .setPositiveButton(R.string.mt_read_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SdkData.showAgreementDialog(activity, callback);
                    }
                })
                .setNegativeButton(R.string.mt_quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // killProcess ends the whole app process, the game included, right after
                        // the activity is asked to finish.
                        activity.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .show();
    }

    public static void showPassword(Context context, CheckBox showBox, EditText input) {
        // The password is shown as plain text and the cursor is kept at the end of the text after
        // the switch.
        input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        input.setSelection(input.getText().length());
    }

    public static void hidePassword(Context context, CheckBox showBox, EditText input) {
        // Masks the text again and keeps the cursor at its end.
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setSelection(input.getText().length());
    }

    /**
     * Lets the activity draw behind the system bars; applyWindowInsets then pads its root view.
     */
    public static void setupWindow(Activity activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
    }

    public static void applyWindowInsets(Activity activity, View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // systemBars covers the status and navigation bars. Padding by them keeps content
                // clear of both, and returning the insets unconsumed lets child views see them
                // too.
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            }
        });
    }

    /**
     * Shows the activity as a full-width sheet at the bottom of the screen.
     */
    public static void applyWindowStyle(Activity activity) {
        Window window = activity.getWindow();
        // Only the window's gravity and size change; its height follows its content.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    // ======================== Checks and formats ========================

    /**
     * True (and a toast shown) when the account is not 6-20 letters, digits or '_'.
     */
    public static boolean validateAccount(Context context, String account) {
        // matches needs the whole string to fit the pattern. For example "user_01" passes, while
        // "user-01" and "abc12" (5 characters) fail.
        if (!account.matches("[A-Za-z0-9_]{6,20}")) {
            showToast(context, R.string.error_account_format);
            return true;
        }
        return false;
    }

    /**
     * True (and a toast shown) when the password is not 6-20 characters without spaces.
     */
    public static boolean validatePassword(Context context, String password) {
        // \S excludes any whitespace, not just spaces. For example "pass word" fails and "p@ss!!"
        // passes.
        if (!password.matches("\\S{6,20}")) {
            showToast(context, R.string.error_password_format);
            return true;
        }
        return false;
    }

    /**
     * "abcdef@mail.com" -> "ab****@mail.com"
     */
    public static String maskEmail(String email) {
        // Input with no '@' comes back unchanged.
        int at = email.indexOf('@');
        if (at < 0) {
            return email;
        }
        return email.substring(0, Math.min(2, at)) + "****" + email.substring(at);
    }

    /**
     * "13812345678" -> "138****5678"
     */
    public static String maskPhone(String phone) {
        // Numbers shorter than 8 characters are returned whole; for example "123456789" gives
        // "123****6789".
        if (phone.length() < 8) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package it cannot see, which is
            // the only way this returns false. On Android 11 and above that includes installed
            // packages hidden by package visibility rules.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Below Android Q other apps can still read a shared file by its path.
     */
    public static boolean canUseFilePath() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * SHA-256 of the account id, in lower-case hex.
     */
    public static String obfuscateAccountId(String accountId) {
        try {
            // The same id always gives the same 64-character string; "" comes back only when the
            // digest cannot be made.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(accountId.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x pads each byte to two digits, so 0x0a gives "0a", and a negative byte such
                // as -1 prints as "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
