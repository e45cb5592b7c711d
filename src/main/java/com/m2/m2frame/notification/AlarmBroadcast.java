/*
 * Turns each delivered alarm into a notification by passing the string stored under
 * NotificationHelper.EXTRA, possibly null, to NotificationHelper.showNotification.
 */
package com.m2.m2frame.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms NotificationHelper schedules and posts their notification.
 */
public class AlarmBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.showNotification(context, intent.getStringExtra(NotificationHelper.EXTRA));
    }
}
