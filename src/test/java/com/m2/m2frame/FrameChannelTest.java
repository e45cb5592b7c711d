/*
 * Drives ChannelBase's init, login, logout, share and pay the way the game script calls them, then
 * checks which activity AppActivity started and which Lua answers were recorded. Each test first
 * uses startGame or enterGame from GameTest, so the agreement has been accepted and SDK init has
 * finished before the call under test. Answers are read from Cocos2dxLuaJavaBridge.calls through
 * answers and awaitAnswer. Started activities are read through Robolectric's shadow of the game
 * activity.
 */
package com.m2.m2frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustInstance;
import com.m2.motusdk.account.M2LoginActivity;
import com.m2.motusdk.utils.PrefsUtils;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;

/** The channel's main calls as the game script makes them. */
public class FrameChannelTest extends GameTest {

    /** Starts the game with the SDK's permissions granted, so nothing else is started. */
    private void enterGame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE");
        startGame();
    }

    @Test
    public void initAnswersOnceAndStartsAdjust() throws Exception {
        // The app starts Adjust before a test can grant INTERNET (granted at install on a device)
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // onCreate is called by hand after the grant, so Adjust starts with INTERNET available.
        // The finally block tears the default instance down so later tests do not find it started.
        AdjustUtil.getInstance().onCreate(app);
        try {
            startGame();
            channel().init("");
            // init is called twice but only one onInitedRespone is expected, so a repeated init
            // must not answer again.
            channel().init("");
            assertEquals(1, answers("onInitedRespone").size());
            // activityHandler is private in AdjustInstance and is read by reflection. A non-null
            // value means Adjust was started.
            Field handler = AdjustInstance.class.getDeclaredField("activityHandler");
            handler.setAccessible(true);
            assertNotNull("Adjust not started", handler.get(Adjust.getDefaultInstance()));
            // The distinct id generated by the analytics SDK must equal PlatformInfo.distinctId
            // once startup has finished.
            assertEquals(ThinkingAnalyticsSDK.sharedInstance(app).getDistinctId(), PlatformInfo.distinctId);
        } finally {
            Adjust.getDefaultInstance().teardown();
        }
    }

    @Test
    public void motuLoginOpensTheSdkLoginAndOtherTypesDoNothing() {
        enterGame();
        channel().login("{\"type\":\"facebook\"}");
        // getNextStartedActivity returns null when nothing was started, so a facebook login opens
        // no screen.
        assertNull(shadowOf(game).getNextStartedActivity());
        channel().login("{\"type\":\"motu\"}");
        assertLoginOpened();
    }

    @Test
    public void loginWithoutTypeDoesNothingButUnreadableTextLogsIn() {
        enterGame();
        channel().login("{}");
        assertNull(shadowOf(game).getNextStartedActivity());
        // Text that is not JSON still opens the SDK login, while valid JSON without a type does
        // not.
        channel().login("motu");
        assertLoginOpened();
    }

    private void assertLoginOpened() {
        // This also consumes the started entry, so each call checks exactly one start:
        // M2LoginActivity, for a result, with request code 1029.
        IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(M2LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1029, started.requestCode);
    }

    @Test
    public void logoutAnswersAndForgetsTheAccount() throws Exception {
        startGame();
        // An account id and token are stored first, so the motu login can answer with that
        // account.
        PrefsUtils.putString("m2sdkAccId", "100001");
        PrefsUtils.putString("m2sdkToken", "tok");
        channel().login("{\"type\":\"motu\"}");
        assertEquals("100001", awaitAnswer("onLoginRespone").getString("account"));
        channel().logout("");
        assertEquals(1, answers("onLogoutRespone").size());
        // After logout, a new motu login opens the login screen, which shows the stored account
        // was dropped.
        channel().login("{\"type\":\"motu\"}");
        assertLoginOpened();
    }

    @Test
    public void imageShareAnswersWhenTheChooserReturns() throws Exception {
        startGame();
        channel().share("{\"shareType\":\"image\",\"imageName\":\"/sdcard/shot.png\"}");
        IntentForResult chooser = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Feeding RESULT_OK back for the chooser intent is what makes the channel send its share
        // answer with result "0".
        shadowOf(game).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("0", awaitAnswer("onShareRespone").getString("result"));
    }

    @Test
    public void payWithoutStoreFails() throws Exception {
        startGame();
        // With no store to connect to, pay answers result -1 and still echoes the orderId it was
        // given.
        channel().pay("{\"orderId\":\"o-1\",\"productId\":\"gem_1\",\"userId\":\"7\",\"iapId\":\"3\"}");
        JSONObject pay = awaitAnswer("onPayRespone");
        assertEquals("-1", pay.getString("result"));
        assertEquals("o-1", pay.getString("orderId"));
    }
}
