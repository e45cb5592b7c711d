/*
 * Schedules and shows local notifications described by a JSON payload. setAlarmWithData and the
 * public setAlarm overloads build that payload and hand it to AlarmManager as an exact wake-up
 * alarm whose broadcast carries it under EXTRA. showNotification parses such a payload, resolves
 * the activity to open from platform info and posts the notification through XSupportHelper. A
 * payload marked not-once schedules itself again a day later, and cancelAlarm stops it. Alarms are
 * keyed by the notification id, which serves as the PendingIntent request code.
 */
package com.m2.m2frame.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.m2.m2frame.PlatformInfo;
import com.m2.m2frame.XSupportHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {
    final static String TAG = "NotificationHelper";
    final static String ACTION_SUFFIX = ".M2RECEIVER";
    /**
     * Key names shared by the payload writers here and the reader in showNotification; renaming
     * one breaks alarms already pending, whose payloads hold the old names.
     */
    public final static String INT_ID = "notification_id";
    public final static String BOOL_ADD_NUM = "add_number";
    public final static String STR_MSG = "message";
    public final static String STR_SOUND = "sound";
    public final static String STR_LARGE_ICON = "large_icon";
    public final static String BOOL_ONCE = "is_once";
    public final static String LONG_TIME = "time";
    public final static String EXTRA = "extra";

    /**
     * Default channel id, replaced by the sound name when a payload names a sound.
     */
    static String CHANNEL_ID = "M2";
    static String CHANNEL_NAME = "M2Push";

    public static void createNotificationChannel(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(true);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    
    /**
     * Each key is optional and a missing key keeps the default below. Malformed JSON leaves the
     * defaults for every key not yet read, so a notification may still be shown with an empty
     * message and id 0.
     */
    static public void showNotification(Context context, String extra){
        String message = "";
        String sound = "";
        String largeIcon = "";
        boolean bAddNumber = false;
        boolean bOnce = true;
        long nextTime = 0;

        int nId =0;

        try {
            JSONObject jsonobject = new JSONObject(extra);
            if (jsonobject.has(STR_MSG))
                message = jsonobject.getString(STR_MSG);
            if (jsonobject.has(INT_ID))
                nId =  jsonobject.getInt(INT_ID);
            if (jsonobject.has(BOOL_ADD_NUM) && jsonobject.getBoolean(BOOL_ADD_NUM))
                bAddNumber  = true;
            if ( jsonobject.has(BOOL_ONCE) && !jsonobject.getBoolean(BOOL_ONCE))
                bOnce = false;
            if ( jsonobject.has(LONG_TIME))
                nextTime = jsonobject.getLong(LONG_TIME);
            if ( jsonobject.has(STR_SOUND))
                sound = jsonobject.getString(STR_SOUND);
            if ( jsonobject.has(STR_LARGE_ICON))
                largeIcon = jsonobject.getString(STR_LARGE_ICON);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String activityName =  PlatformInfo.getInfoWithKey(context,"NOTIFY_ACTIVITY_NAME","");
        Log.i(TAG, "class Name:"+activityName);

        Class<?> launchTarget = null;
        try {

            launchTarget = Class.forName(activityName);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Without a resolvable activity nothing is posted, and a repeating notification is not
        // rescheduled either.
        if (launchTarget == null){
            return;
        }

        Intent notificationIntent = new Intent(context, launchTarget);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed request code 1002 and the lack of extras mean every notification shares one
        // content PendingIntent that only opens the activity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1002, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE:0);

        String channelID = CHANNEL_ID;
        // A named sound selects a channel with that same id, since on API 26+ the sound belongs to
        // the channel rather than to the notification.
        if (!sound.equals(""))
            channelID = sound;

        // Prefers a drawable named push_icon and falls back to the launcher icon when
        // getIdentifier returns 0.
        int smallIcon = context.getResources().getIdentifier("push_icon", "drawable", context.getPackageName());
        if ( smallIcon <= 0 )
            smallIcon = context.getApplicationInfo().icon;

        Notification notification = XSupportHelper.buildNotification(context,channelID,smallIcon,contentIntent,message,sound,largeIcon);
        if ( bAddNumber)
            notification.number++;

        XSupportHelper.showNotification(context, notification,nId);

        if (!bOnce){
            // The next fire time comes from the payload's scheduled time, not the current clock,
            // e.g. time 1,000,000 gives 87,400,000. Sound and large icon are not carried into the
            // new payload.
            long time = 86400000 + nextTime;  // 24h
            setAlarm(context,message, time,bAddNumber,nId, bOnce);
        }
    }

    static public void setAlarmWithData(Context context, String data)
    {
        try {
            JSONObject jData = new JSONObject(data);
            // Here time is a delay in seconds, e.g. 60 gives now plus 60,000 ms. It is overwritten
            // with that absolute time so the repeat logic in showNotification adds a day to the
            // real fire time; other keys in data pass through unchanged.
            int nId =  jData.optInt(INT_ID);
            int time = jData.optInt(LONG_TIME);  //s
            long when = System.currentTimeMillis() + time * 1000L;
            jData.put(LONG_TIME, when);
            NotificationHelper.setAlarm(context,jData.toString(),when,nId);

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static public void setAlarm(Context context, String msg, long time, boolean bAddNumber, int nId, boolean bOnce){

        setAlarm(context, msg, time, "",bAddNumber, nId,bOnce);

    }

    static public void setAlarm(Context context, String msg, long time, String sound, boolean bAddNumber, int nId, boolean bOnce){

        JSONObject jData = new JSONObject();
        try {
            jData.put(STR_MSG, msg);
            jData.put(BOOL_ADD_NUM, bAddNumber);
            jData.put(INT_ID, nId);
            jData.put(BOOL_ONCE,bOnce);
            jData.put(LONG_TIME, time);
            // Sound is only written when non-empty, which matches the empty default that
            // showNotification uses.
            if ( !sound.equals(""))
                jData.put(STR_SOUND, sound);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        setAlarm(context,jData.toString(), time, nId);
    }

    static private void setAlarm(Context context, String extra, long time,  int nId) {

        Intent alarmIntent = new Intent();
        String alarm_action = context.getPackageName()+ACTION_SUFFIX;
        alarmIntent.setAction(alarm_action);
        Log.i(TAG, alarm_action);
        // On API 26+, manifest receivers miss most implicit broadcasts, so the intent is made
        // explicit to AlarmBroadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            alarmIntent.setClass(context.getApplicationContext(), AlarmBroadcast.class);

        alarmIntent.putExtra(EXTRA, extra);

        // Using nId as the request code gives each id one alarm slot. Scheduling the same id again
        // replaces the earlier alarm and its extras through FLAG_UPDATE_CURRENT, and cancelAlarm
        // can find it without knowing the extras.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context,nId,alarmIntent,Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE:PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // time is absolute wall-clock milliseconds, and this variant still fires while the
            // device is idle in Doze.
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarmPendingIntent);
        }else{
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, time, alarmPendingIntent);
        }
        Log.i(TAG,"send notification:"+extra);
    }

    static public void cancelAlarm(Context context, int nId)
    {
        Intent alarmIntent = new Intent();
        alarmIntent.setAction(context.getPackageName()+ACTION_SUFFIX);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            alarmIntent.setClass(context.getApplicationContext(), AlarmBroadcast.class);

        // For cancel to find the alarm, this intent must match the scheduling one in action,
        // component and request code; extras are not compared.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context,nId,alarmIntent,Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE:PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mAlarmManager.cancel(alarmPendingIntent);
    }

}
