/*
 * Static Android helpers for local notifications, plus a few UI and file tasks. buildNotification
 * turns a message and optional sound and large-icon names into a Notification, which
 * showNotification posts under an id. cleanNotificationById removes that id from the status bar
 * and also cancels any alarm NotificationHelper scheduled under it. The other methods read the
 * device locale and the app label, build themed dialogs and turn a File into a Uri another app can
 * open. No state is kept between calls.
 */
package com.m2.m2frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.core.os.ConfigurationCompat;

import com.m2.m2frame.notification.NotificationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class XSupportHelper {

    final private static String TAG = "XSupportHelper";

    /**
     * Reads the system-wide configuration rather than the app's, so a locale set inside the app is
     * ignored; the first entry of the list is the device's preferred locale.
     */
    public static Locale getSystemLanguage(){

        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
    }

    /**
     * Both sound and largeIcon must be non-null, and an empty string skips that feature. The title
     * is always the app label, the message shows in expanded big-text style, and tapping the
     * notification dismisses it.
     */
    static public Notification buildNotification(Context context, String channelID, int icon, PendingIntent pendingIntent, String msg, String sound, String largeIcon)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channelID)
                .setSmallIcon(icon)
                .setContentTitle(getApplicationName(context))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if ( !sound.equals("")) {
            Log.i(TAG,"packageName:"+context.getPackageName());
            // getIdentifier returns 0 when no raw resource has that name, so an unknown sound
            // leaves the channel's default sound in place.
            int soundId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
            if (soundId > 0) {
                Log.i(TAG,"find sound:"+soundId);
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId));
            }
        }

        if ( !largeIcon.equals("")){

            InputStream bis = null;
            // A path starting with a slash is read from the file system; anything else is an asset
            // path, e.g. "assets/icons/big.png" becomes "icons/big.png" before AssetManager.open.
            if (!largeIcon.startsWith("/")){

                if (largeIcon.startsWith("assets/"))
                    largeIcon = largeIcon.substring("assets/".length());

                AssetManager am = context.getAssets();
                try {
                    bis = am.open(largeIcon);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else{
                try {
                    bis = new FileInputStream(largeIcon);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            Bitmap lBitmap = BitmapFactory.decodeStream(bis, null, new BitmapFactory.Options());
            builder.setLargeIcon(lBitmap);
            // An open failure above is only logged and leaves bis null; otherwise the stream is
            // closed here once decoding is done.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return builder.build();
    }

    static public void showNotification(Context context, Notification notification, int nId)
    {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(nId, notification);

    }

    static public void cleanNotificationById(Context context, int nId)
    {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(nId);
        // Also cancels any pending alarm scheduled under the same id, so a repeating notification
        // stops coming back.
        NotificationHelper.cancelAlarm(context,nId);
    }

    static public void cleanAllNotification(Context context)
    {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancelAll();
    }

    static public boolean areNotificationsEnabled(Context context)
    {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * Falls back to an empty title if the label lookup throws.
     */
    private static String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();

        try {
            return String.valueOf(packageManager.getApplicationLabel(context.getApplicationInfo()));
        }
        catch (Exception  e){
            e.printStackTrace();
        }
        return "";

    }

    public static AlertDialog.Builder getTipsBuilder(Context context)
    {
        // Wrapping the context in the AppCompat theme gives the dialog that styling whatever theme
        // the caller's context carries.
        return new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat));
    }

    static public Uri getFileUri(Activity activity, File file)
    {
        Uri imgUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imgUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".changeavatar.fileProvider", file);
        } else {
            imgUri = Uri.fromFile(file);
        }
        return imgUri;
    }

}
