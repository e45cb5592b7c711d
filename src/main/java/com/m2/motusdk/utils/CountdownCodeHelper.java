/*
 * Drives a 60-second countdown on a TextView through one shared instance. bindView attaches the
 * current view by weak reference and, while a countdown runs, copies the latest text onto it.
 * startCountdown ticks once a second, disabling the view and writing the remaining seconds, then
 * re-enables it with its action label when time runs out.
 */
package com.m2.motusdk.utils;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.m2.motusdk.R;

import java.lang.ref.WeakReference;

public class CountdownCodeHelper {
    private CountDownTimer timer;
    /**
     * Empty means no countdown is running; bindView uses this to decide whether a newly bound view
     * must show the running count.
     */
    private String currentText = "";
    WeakReference<TextView> viewRef;
    
    private static CountdownCodeHelper instance;
    
    public static CountdownCodeHelper getInstance() {
        if (instance == null) {
            instance = new CountdownCodeHelper();
        }
        return instance;
    }
    
    public void bindView(TextView view) {
        // The weak reference lets a destroyed screen's view be collected; the tick handlers skip
        // the update when it has gone.
        viewRef = new WeakReference<>(view);
        if (!currentText.equals("")) {
            view.setEnabled(false);
            view.setText(currentText);
        }
    }
    
    public void startCountdown(Activity activity) {
        String countdownFormat = activity.getResources().getString(R.string.countdownCode);
        if (timer == null) {
            // Built only on the first call, so the format string and activity captured here serve
            // every later countdown too.
            timer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Seconds are rounded, not truncated: 59,400 ms left shows 59 and 59,600 ms
                    // left shows 60.
                    currentText = String.format(countdownFormat, Math.round(millisUntilFinished / 1000.0));
                    TextView view = viewRef.get();
                    if (view != null) {
                        view.setEnabled(false);
                        view.setText(currentText);
                    }
                }
                
                @Override
                public void onFinish() {
                    currentText = "";
                    TextView view = viewRef.get();
                    if (view != null) {
                        view.setEnabled(true);
                        view.setText(activity.getResources().getString(R.string.action_get_code));
                    }
                }
            };
        }
        timer.start();
    }
}
