/*
 * Base for the frame tests. Before each test it resets the SDK's static state and the recorded
 * bridge calls. It gives subclasses helpers to launch AppActivity, accept the agreement, drive
 * dialogs and views, and read the script's answers. An answer is a [function, value] pair in
 * Cocos2dxLuaJavaBridge.calls, filtered by function name and, for extension answers, by the JSON
 * type field. await alternates running the main looper with short sleeps so the SDK's background
 * threads can finish.
 */
package com.m2.m2frame;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.m2.motusdk.account.AccountManager;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.sdk.billing.BillingManager;
import com.m2.motusdk.share.ShareController;
import com.m2.motusdk.utils.ClickUtils;
import com.m2.motusdk.utils.CountdownCodeHelper;
import com.m2.standin.StandInServer;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the game as the program joins it: AppActivity in Robolectric, the stand-in server on its
 * port, the game script's calls on the channel and its answers read from the bridge stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /**
     * Static, so one server on port 18080 serves every test in the JVM. The first freshSdk starts
     * it, and it is never stopped here.
     */
    protected static StandInServer server;
    protected ActivityController<AppActivity> controller;
    protected AppActivity game;

    @Before
    public void freshSdk() throws Exception {
        if (server == null) {
            server = new StandInServer(18080);
            server.start();
        }
        // The game config is reset for each test because the server outlives tests.
        server.setGameConfig(null);
        // Clearing recorded calls means answers and lastExten see only this test's answers.
        Cocos2dxLuaJavaBridge.calls.clear();
        // The SDK keeps its state in statics, which outlive a Robolectric test: start each test
        // as a new process would.
        set(SdkData.class, "sdkDataReady", false);
        set(SdkData.class, "thirdPartyReady", false);
        set(SdkData.class, "reviewMode", false);
        SdkData.accDelNeedRealName = false;
        SdkData.getCountryList().clear();
        set(AccountManager.class, "instance", null);
        set(ShareController.class, "instance", null);
        set(BillingManager.class, "billingClient", null);
        BillingManager.orderInfo = null;
        set(ClickUtils.class, "lastClickTime", -1L);
        set(CountdownCodeHelper.class, "instance", null);
    }

    /** Starts the game and returns once the agreement is accepted and init has succeeded. */
    protected AppActivity startGame() {
        launch();
        agree();
        // Polls getSdkInitResult until it is non-empty, and each poll removes its own answer
        // again.
        await(() -> !initResult().isEmpty());
        return game;
    }

    protected AppActivity launch() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        game = controller.get();
        return game;
    }

    /** Presses "agree" on the agreement dialog once it shows. */
    protected void agree() {
        clickDialogView(com.m2.motusdk.R.id.positiveTextView);
    }

    protected void clickDialogView(int id) {
        // The dialog may appear only after several looper passes, so this polls until it is
        // showing and contains the view.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    protected String initResult() {
        channel().extenInter("getSdkInitResult", "");
        String data = lastExten("getSdkInitResult");
        // The query's answer is the last recorded call. Removing it keeps these polls out of any
        // answer counts.
        Cocos2dxLuaJavaBridge.calls.remove(Cocos2dxLuaJavaBridge.calls.size() - 1);
        return data;
    }

    protected ChannelBase channel() {
        return game.channel;
    }

    /** Every value the script got under this function name, oldest first. */
    protected List<String> answers(String function) {
        List<String> list = new ArrayList<>();
        // Iterates under the list's lock, since answers can arrive from other threads while the
        // test reads them.
        synchronized (Cocos2dxLuaJavaBridge.calls) {
            for (String[] call : Cocos2dxLuaJavaBridge.calls) {
                if (call[0].equals(function)) list.add(call[1]);
            }
        }
        return list;
    }

    /** The data of the latest extension answer of this type, or null. */
    protected String lastExten(String type) {
        String data = null;
        for (String value : answers("onExtenInterRespone")) {
            try {
                JSONObject json = new JSONObject(value);
                // Every match overwrites data, so a repeated type returns its newest data.
                if (json.getString("type").equals(type)) data = json.getString("data");
            } catch (Exception e) {
                // An answer that is not JSON with a type field fails the test and shows that text.
                throw new AssertionError(value, e);
            }
        }
        return data;
    }

    /** Waits for the answer under this function name and returns it as JSON. */
    protected JSONObject awaitAnswer(String function) throws Exception {
        await(() -> !answers(function).isEmpty());
        List<String> list = answers(function);
        // When several answers exist, the newest is parsed and returned.
        return new JSONObject(list.get(list.size() - 1));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and lets the SDK's threads work until the condition holds (10 s at most). */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            // The condition is checked before the deadline, so one that is already true returns at
            // once. After 10000 ms the test fails with "timed out".
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Builds the activity that `from` started last (it must be of the given class). */
    protected <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        // The started intent must target exactly the given class, otherwise the message shows
        // which class was started.
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands a finished activity's result to the game, as Android does. */
    protected void returnResult(Activity finished) {
        assertTrue(finished.isFinishing());
        // The result is delivered against the intent the game started for a result, the way
        // Android routes onActivityResult.
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    protected void click(View view) {
        set(ClickUtils.class, "lastClickTime", -1L);
        // A hidden view fails the test instead of being clicked.
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
        idle();
    }

    protected static void set(Class<?> type, String field, Object value) {
        try {
            // Sets a static field, private or not. Any failure, such as a misspelled name, becomes
            // an AssertionError.
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
