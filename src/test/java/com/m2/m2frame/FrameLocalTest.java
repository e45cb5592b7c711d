/*
 * Works through the frame's helpers without any SDK login. Alarms are fired by hand through
 * Robolectric's AlarmManager shadow, and the posted notifications are read back by id from the
 * NotificationManager shadow. The pay-data calls go to the server at ChannelAndroid.getPaydataUrl,
 * and the locale check builds a plain Activity after changing the application's locale.
 */
package com.m2.m2frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.m2.m2frame.notification.NotificationHelper;
import com.m2.sdk.ChannelAndroid;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Local notifications, the pay-data service and the language rule: the frame's own helpers. */
public class FrameLocalTest extends GameTest {
    /**
     * One day in milliseconds, the gap between repeats of a notification that is not once.
     */
    private static final long DAY = 86400000L;

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    /** Fires the only scheduled alarm, as the system does at its time, and returns that time. */
    private long fire() {
        // Requiring exactly one alarm checks that each repeat replaces the previous alarm instead
        // of adding to it.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        alarms().fireAlarm(alarm);
        // Idling lets the main looper run any work the fired alarm caused before the notification
        // is read.
        idle();
        return alarm.getTriggerAtMs();
    }

    private CharSequence text(int id) {
        // The message is read from the big-text extra, so the notification must carry it there.
        return notifications().getNotification(id).extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
    }

    @Test
    public void alarmPostsTheNotificationAgainNextDayUntilCleared() {
        launch();
        long now = System.currentTimeMillis();
        NotificationHelper.setAlarmWithData(app(), "{\"notification_id\":7,\"message\":\"Energy full\",\"time\":60,\"is_once\":false}");
        long first = fire();
        // time is in seconds: 60 gives a trigger 60000 ms after now, and the bound allows up to
        // one second of delay in scheduling.
        assertTrue(first >= now + 60000 && first < now + 61000);
        assertEquals("Energy full", text(7).toString());
        // Firing a repeating alarm schedules the next one exactly DAY after the trigger it fired.
        assertEquals(first + DAY, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        XSupportHelper.cleanNotificationById(app(), 7);
        assertNull(notifications().getNotification(7));
        // cleanNotificationById removes both the shown notification and the pending alarm for that
        // id.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void repeatsChainDailyAndOnceNotificationsDoNot() {
        launch();
        NotificationHelper.setAlarmWithData(app(), "{\"notification_id\":8,\"message\":\"Daily\",\"time\":10,\"is_once\":false,\"add_number\":true}");
        long first = fire();
        // Two firings trace first, then first + DAY, leaving the next alarm at first + 2 DAY.
        assertEquals(first + DAY, fire());
        assertEquals("Daily", text(8).toString());
        // With add_number true, the number after these two firings is 1.
        assertEquals(1, notifications().getNotification(8).number);
        assertEquals(first + 2 * DAY, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        XSupportHelper.cleanNotificationById(app(), 8);

        // Leaving out is_once makes a one-off alarm, so nothing is scheduled after it fires.
        NotificationHelper.setAlarmWithData(app(), "{\"notification_id\":9,\"message\":\"Once\",\"time\":10}");
        fire();
        assertEquals("Once", text(9).toString());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void payDataAsksThePayServerAboutTheOrder() throws Exception {
        launch();
        JSONObject order = new JSONObject().put("orderid", "pd-1").put("money", "6");
        // getPayData returns the server's JSON text. status changes from unpaid to paid once the
        // server has the order marked as paid.
        assertEquals("unpaid", new JSONObject(GlobalFuntion.getPayData(order)).getString("status"));
        server.setPaid("pd-1");
        assertEquals("paid", new JSONObject(GlobalFuntion.getPayData(order)).getString("status"));
        JSONObject newOrder = new JSONObject().put("orderid", "pd-2").put("subject", "gems").put("money", "6")
                .put("body", "60 gems").put("params", "{\"server\":1}");
        // getPayDataNew sends the fuller order, and the answer echoes its orderid.
        JSONObject result = new JSONObject(GlobalFuntion.getPayDataNew(newOrder));
        assertEquals("pd-2", result.getString("orderid"));
        assertEquals("unpaid", result.getString("status"));
    }

    @Test
    public void payDataFailuresGiveAnEmptyResult() throws Exception {
        launch();
        String url = ChannelAndroid.getPaydataUrl;
        try {
            ChannelAndroid.getPaydataUrl = url.replace("/paydata", "/nowhere");
            assertEquals("{}", GlobalFuntion.getPayData(new JSONObject().put("orderid", "pd-3")));
            ChannelAndroid.getPaydataUrl = "http://127.0.0.1:1/paydata";
            assertEquals("{}", GlobalFuntion.getPayData(new JSONObject().put("orderid", "pd-3")));
            idle();
            // Both failures return the text {}, and a non-empty toast appears once the main looper
            // runs.
            assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        } finally {
            // Restored in finally, because the field is a static that every later test reads.
            ChannelAndroid.getPaydataUrl = url;
        }
    }

    @Test
    public void newActivitiesFollowTheSystemLanguage() {
        Resources resources = app().getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(Locale.GERMAN);
        // German is forced on the application first, so the check shows the new activity was reset
        // to the system language, unless that language is German itself.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertEquals(XSupportHelper.getSystemLanguage(), activity.getResources().getConfiguration().getLocales().get(0));
    }
}
