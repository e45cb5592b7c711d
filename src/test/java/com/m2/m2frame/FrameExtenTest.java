/*
 * Exercises extenInter commands that GoogleChannelBase handles itself, each sent as a type plus a
 * payload string, and checks the effect in the third-party SDK reached or in the
 * onExtenInterRespone answer. Effects are observed in three ways: Robolectric's log buffer for the
 * ad and Facebook SDKs, a recording proxy swapped into Adjust's default instance, and the records
 * and userProperties fields of the analytics SDK instance. Payloads are JSON text, and nested
 * parameters travel as a JSON string inside them, which is why those literals are escaped twice.
 */
package com.m2.m2frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustInstance;
import com.adjust.sdk.IActivityHandler;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.m2.motusdk.core.data.SdkData;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The extension calls GoogleChannelBase handles itself. */
public class FrameExtenTest extends GameTest {

    @Test
    public void backKeyAsksAndQuits() throws Exception {
        startGame();
        // the script calls from its own thread
        Thread script = new Thread(() -> channel().extenInter("keyBackActivity", ""));
        script.start();
        // join waits for the call to return. idle then runs whatever it posted to the main looper,
        // so the dialog exists before it is looked up.
        script.join();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive click lets the quit work run, so the activity is finishing.
        idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void showVideoReachesTheAdNetwork() {
        startGame();
        // Clearing the buffer first makes the single IronSourceUtil entry belong to this call.
        ShadowLog.clear();
        channel().extenInter("showVideo", "{\"videoType\":\"irons\"}");
        assertEquals(1, ShadowLog.getLogsForTag("IronSourceUtil").size());
        assertTrue(ShadowLog.getLogsForTag("IronSourceUtil").get(0).msg.startsWith("showVideo"));
    }

    /** The app events the Facebook SDK built, as JSON. */
    private List<JSONObject> fbEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            // A matching message is "Created app event '" followed by the event JSON and a closing
            // quote. substring(19, length - 1) drops that 19-character prefix and the final quote.
            if (item.msg.startsWith("Created app event '"))
                events.add(new JSONObject(item.msg.substring(19, item.msg.length() - 1)));
        }
        return events;
    }

    @Test
    public void fbEventIsLoggedWithValueAndParameters() throws Exception {
        startGame();
        FacebookSdk.setIsDebugEnabled(true);
        // Debug mode plus APP_EVENTS logging makes the Facebook SDK log each event it builds, and
        // fbEvents parses those lines.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        ShadowLog.clear();
        // eventValue "2.5" must arrive as the double _valueToSum, and each key of the parameters
        // string must become its own event field.
        channel().extenInter("fbEvent", "{\"eventName\":\"level_up\",\"eventValue\":\"2.5\",\"parameters\":\"{\\\"hero\\\":\\\"k\\\"}\"}");
        JSONObject event = fbEvents().get(0);
        assertEquals("level_up", event.getString("_eventName"));
        assertEquals(2.5, event.getDouble("_valueToSum"), 0);
        assertEquals("k", event.getString("hero"));
        // no value, and a parameter with an empty value is dropped
        channel().extenInter("fbEvent", "{\"eventName\":\"tutorial\",\"eventValue\":\"\",\"parameters\":\"{\\\"a\\\":\\\"b\\\",\\\"c\\\":\\\"\\\"}\"}");
        // Index 1 is the second event built since the buffer was cleared.
        event = fbEvents().get(1);
        assertFalse(event.has("_valueToSum"));
        assertEquals("b", event.getString("a"));
        assertFalse(event.has("c"));
    }

    /** Runs the body with Adjust's handler replaced by one that records what Adjust is asked. */
    private List<Object[]> withAdjust(Runnable body) throws Exception {
        Field field = AdjustInstance.class.getDeclaredField("activityHandler");
        field.setAccessible(true);
        // The original handler is saved so the finally block can put it back even when the body
        // throws.
        Object saved = field.get(Adjust.getDefaultInstance());
        List<Object[]> calls = new ArrayList<>();
        // A dynamic proxy implements IActivityHandler and only records each method name with its
        // argument array, so Adjust does no real work.
        field.set(Adjust.getDefaultInstance(), Proxy.newProxyInstance(IActivityHandler.class.getClassLoader(),
                new Class<?>[]{IActivityHandler.class}, (proxy, method, args) -> {
                    calls.add(new Object[]{method.getName(), args});
                    // Methods returning primitive boolean get FALSE, because a null would fail
                    // when unboxed. All other methods get null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        try {
            body.run();
        } finally {
            field.set(Adjust.getDefaultInstance(), saved);
        }
        return calls;
    }

    private static List<AdjustEvent> tracked(List<Object[]> calls) {
        List<AdjustEvent> events = new ArrayList<>();
        for (Object[] call : calls) {
            // Only trackEvent calls are kept, and their first argument is the AdjustEvent.
            if (call[0].equals("trackEvent")) events.add((AdjustEvent) ((Object[]) call[1])[0]);
        }
        return events;
    }

    @Test
    public void adjustPurchaseCarriesRevenueAndOrder() throws Exception {
        startGame();
        // For a purchase, eventValue 4.99 becomes revenue, and the eventOrderId and eventCurrency
        // parameters fill orderId and currency.
        List<AdjustEvent> events = tracked(withAdjust(() -> channel().extenInter("adjustEvent",
                "{\"eventName\":\"purchase\",\"eventToken\":\"abc123\",\"eventValue\":\"4.99\","
                        + "\"parameters\":\"{\\\"eventOrderId\\\":\\\"o-9\\\",\\\"eventCurrency\\\":\\\"USD\\\"}\"}")));
        assertEquals("abc123", events.get(0).eventToken);
        assertEquals(4.99, events.get(0).revenue, 0);
        assertEquals("USD", events.get(0).currency);
        assertEquals("o-9", events.get(0).orderId);
    }

    @Test
    public void adjustRevenueOnlyForPurchases() throws Exception {
        startGame();
        List<AdjustEvent> events = tracked(withAdjust(() -> {
            channel().extenInter("adjustEvent", "{\"eventName\":\"level\",\"eventToken\":\"lvl123\",\"eventValue\":\"3\","
                    + "\"parameters\":\"{\\\"eventOrderId\\\":\\\"o-1\\\",\\\"eventCurrency\\\":\\\"USD\\\"}\"}");
            channel().extenInter("adjustEvent", "{\"eventName\":\"purchase\",\"eventToken\":\"buy123\",\"eventValue\":\"\",\"parameters\":\"\"}");
        }));
        // A non-purchase event gets neither revenue nor orderId even when both are given. A
        // purchase with an empty value gets no revenue.
        assertEquals("lvl123", events.get(0).eventToken);
        assertNull(events.get(0).revenue);
        assertNull(events.get(0).orderId);
        assertEquals("buy123", events.get(1).eventToken);
        assertNull(events.get(1).revenue);
    }

    @Test
    public void tdAjRegisterSetsAccountAndTracks() throws Exception {
        startGame();
        List<Object[]> calls = withAdjust(() -> channel().extenInter("tdAjRegister", "{\"userId\":\"42\",\"eventToken\":\"reg123\"}"));
        // Index 0 fixes the order: ta_account_id is set to the user id before the token is
        // tracked.
        assertEquals("addSessionCallbackParameter", calls.get(0)[0]);
        assertEquals("ta_account_id", ((Object[]) calls.get(0)[1])[0]);
        assertEquals("42", ((Object[]) calls.get(0)[1])[1]);
        assertEquals("reg123", tracked(calls).get(0).eventToken);
    }

    @Test
    public void checkBindResultGoesBackToTheSdk() {
        startGame();
        List<String> results = new ArrayList<>();
        // The bind data is forwarded to the script as a checkBind answer. The later
        // checkBindResult payload must reach results::add unchanged.
        SdkData.getInitCallback().onBindRespone("{\"bindaccid\":\"100002\"}", results::add);
        assertEquals("{\"bindaccid\":\"100002\"}", lastExten("checkBind"));
        channel().extenInter("checkBindResult", "{\"ret\":0}");
        assertEquals("[{\"ret\":0}]", results.toString());
    }

    @Test
    public void firebaseCallsFailWithoutFirebase() throws Exception {
        startGame();
        channel().extenInter("getFCMToken", "");
        channel().extenInter("subscribeToTopic", "{\"topic\":\"news\"}");
        channel().extenInter("unsubscribeFromTopic", "{\"topic\":\"news\"}");
        // Every Firebase call answers result -1, and the topic calls also echo the topic they were
        // given.
        assertEquals("-1", new JSONObject(lastExten("getFCMToken")).getString("result"));
        JSONObject sub = new JSONObject(lastExten("subscribeToTopic"));
        assertEquals("-1", sub.getString("result"));
        assertEquals("news", sub.getString("topic"));
        assertEquals("-1", new JSONObject(lastExten("unsubscribeFromTopic")).getString("result"));
    }

    @Test
    public void analyticsCallsReachTheAnalyticsSdk() throws Exception {
        startGame();
        ThinkingAnalyticsSDK td = ThinkingAnalyticsSDK.sharedInstance(game);
        // Remembering the count skips the records that startGame produced.
        int before = td.records.size();
        channel().extenInter("setAccountId", "u-7");
        channel().extenInter("tdSetSuperProperties", "{\"server\":\"s1\"}");
        // Calibrating to 1000000 ms sets the analytics clock near that value, which is why the
        // battle event's #time stays below 1100000.
        channel().extenInter("tdCalibrateTime", "1000000");
        channel().extenInter("tdTrackEvent", "{\"eventName\":\"battle\",\"properties\":{\"wave\":3}}");
        channel().extenInter("tdUserSet", "{\"level\":5}");
        // setOnce must keep the level 5 set earlier but store first, which was not yet set.
        channel().extenInter("tdUserSetOnce", "{\"level\":9,\"first\":\"x\"}");
        channel().extenInter("tdUserAdd", "{\"gold\":10}");
        channel().extenInter("tdTimeEvent", "boss");
        // tdTimeEvent started a timer for boss, so the later boss event carries #duration.
        // onLogout in between leaves its #account_id empty.
        channel().extenInter("onLogout", "");
        channel().extenInter("tdTrackEvent", "{\"eventName\":\"boss\"}");
        channel().extenInter("tdGetPresetProp", "");

        JSONObject battle = td.records.get(before);
        assertEquals("battle", battle.getString("#event_name"));
        assertEquals("u-7", battle.getString("#account_id"));
        // server comes from the super properties and sits beside the event's own wave property.
        assertEquals("s1", battle.getJSONObject("properties").getString("server"));
        assertEquals(3, battle.getJSONObject("properties").getInt("wave"));
        assertTrue(battle.getLong("#time") < 1100000);
        assertEquals(5, td.userProperties.getInt("level"));
        assertEquals("x", td.userProperties.getString("first"));
        assertEquals(10, td.userProperties.getDouble("gold"), 0);
        JSONObject boss = td.records.get(td.records.size() - 1);
        assertEquals("", boss.getString("#account_id"));
        assertTrue(boss.getJSONObject("properties").has("#duration"));
        assertEquals("Android", new JSONObject(lastExten("tdGetPresetProp")).getString("#os"));
        // Calibrating back to the real time keeps the skewed clock out of later tests that use the
        // same shared instance.
        channel().extenInter("tdCalibrateTime", String.valueOf(System.currentTimeMillis()));
    }

    @Test
    public void hotfixIsTimed() throws Exception {
        startGame();
        ThinkingAnalyticsSDK td = ThinkingAnalyticsSDK.sharedInstance(game);
        channel().extenInter("onStartHotfix", "");
        channel().extenInter("onEndHotfix", "");
        // The hotfix event is the latest record, and the start–end pair makes it timed.
        JSONObject hotfix = td.records.get(td.records.size() - 1);
        assertEquals("hotfix", hotfix.getString("#event_name"));
        assertTrue(hotfix.getJSONObject("properties").has("#duration"));
    }
}
