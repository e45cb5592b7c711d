/*
 * Hosts the app's single activity and passes every Android lifecycle event and result callback to
 * one channel object built in onCreate. onCreate publishes the instance through the static
 * getActivity() and ChannelUtils.actionActivity, registers the notification channel, then builds a
 * GoogleChannelBase and hands it the saved state. Each later callback calls super first and then
 * the matching channel method, so the channel sees events in the order Android delivers them.
 * showTips can be called from any thread and builds the quit dialog on the UI thread.
 */
package com.m2.m2frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.m2.m2frame.notification.NotificationHelper;
import com.m2.sdk.ChannelUtils;

/**
 * Launcher activity. The game view is not part of this build; every lifecycle call goes to the
 * channel.
 */
public class AppActivity extends Activity {

    /**
     * The latest instance to pass through onCreate. It is assigned only there, so getActivity()
     * returns null before the first onCreate.
     */
    private static AppActivity sActivity = null;

    // set once the permission step is settled (the request answered, or no request needed)
    public boolean isRequestPermissionsResult = false;

    /**
     * Set to true at most once, in onResume, and only after isRequestPermissionsResult is true.
     * Nothing here sets it back to false.
     */
    public boolean hasEnterGame = false;

    /**
     * Null until onCreate runs. Every other callback dereferences it and relies on Android calling
     * onCreate first.
     */
    ChannelBase channel;

    public static AppActivity getActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        // Both static references are set before the channel is built, so they already point at
        // this activity when activityCreate runs.
        ChannelUtils.actionActivity = this;

        NotificationHelper.createNotificationChannel(this);

        channel = new GoogleChannelBase();
        channel.activityCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        channel.activityOnStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        channel.activityOnReStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        channel.activityResume();
        if (isRequestPermissionsResult && !hasEnterGame)
            hasEnterGame = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        channel.activityPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        channel.activityStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        channel.activityDestory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The boolean that activityResult returns is ignored here, after super has already run.
        channel.activityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        channel.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        channel.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        channel.activityConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        channel.activityWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        channel.saveInstanceState(outState);
    }

    /**
     * Exit dialog for the back key. The game asks for it from its own thread, so it is shown
     * through runOnUiThread.
     */
    public void showTips() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = XSupportHelper.getTipsBuilder(AppActivity.this);
                builder.setMessage("Do you want to quit the game?");
                builder.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finish() lets onPause, onStop and onDestroy run, and each of them
                        // reaches the channel.
                        finish();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }
}
