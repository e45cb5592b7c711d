/*
 * Checks that AppActivity's lifecycle reaches the ad SDKs and the share controller, that the
 * main-process check runs, and that SDK error and charge logs are held back until the game is
 * entered. Lifecycle steps are driven through the ActivityController held by GameTest. Effects are
 * read from Robolectric's log buffer, the latest dialog and the onExtenInterRespone answers.
 */
package com.m2.m2frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.share.ShareController;
import com.m2.motusdk.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The activity's lifecycle as the channel passes it on, and the game's entry. */
public class FrameLifecycleTest extends GameTest {

    private static List<String> logs(String tag) {
        List<String> list = new ArrayList<>();
        // Keeping only messages, in order, lets a whole sequence be compared as one string such as
        // [onPause, onResume].
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) list.add(item.msg);
        return list;
    }

    @Test
    public void pauseResumeAndDestroyReachAdsAndSdk() {
        startGame();
        // Clearing after startGame leaves only the lifecycle messages that follow.
        ShadowLog.clear();
        controller.pause();
        assertEquals("[onPause]", logs("IronSourceUtil").toString());
        controller.resume();
        assertEquals("[onPause, onResume]", logs("IronSourceUtil").toString());
        ShareController.getInstance().showProgressDialog();
        Dialog progress = latestDialog();
        assertTrue(progress.isShowing());
        // Destroying must dismiss the progress dialog and reach FBAdUtil exactly once.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        assertEquals("[onDestroy]", logs("FBAdUtil").toString());
        // a new game activity shows the progress on its own window
        launch();
        ShareController.getInstance().showProgressDialog();
        // The dialog's context wraps the newly launched activity, so ShareController follows the
        // newest game activity, not the destroyed one.
        assertSame(game, ((ContextWrapper) latestDialog().getContext()).getBaseContext());
    }

    @Test
    public void startsWhenNoRunningProcessHasItsPid() {
        GoogleAppBaseData app = (GoogleAppBaseData) RuntimeEnvironment.getApplication();
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The only listed process is "other" with pid -1, which does not match this process, and
        // checkMainProcess must still complete.
        shadowOf(manager).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo("other", -1, null)));
        app.checkMainProcess(app);
    }

    @Test
    public void sdkErrorsWaitForTheGameAndComeWithTheirDelay() throws Exception {
        startGame();
        Field buffer = GoogleChannelBase.class.getDeclaredField("sdkLogMap");
        buffer.setAccessible(true);
        ((Map<?, ?>) buffer.get(null)).clear();
        // a failed request and a plain-text error, then a charge log, all before the game is entered
        AppUtils.httpPost(SdkData.getAccountUrl("/nowhere"), "{}");
        Thread.sleep(5);
        SdkData.getInitCallback().onLog(1, "boom");
        SdkData.getInitCallback().onLog(0, "{\"orderid\":\"o-0\"}");
        channel().extenInter("initSDK", "");
        controller.pause().resume();
        // Neither initSDK nor a pause and resume before entry may flush the buffer.
        assertFalse(game.hasEnterGame);
        assertNull(lastExten("m2SDKError"));
        // Waiting over a second makes every kept log at least one whole second old when it is
        // finally sent.
        Thread.sleep(1100);

        // the player grants the SDK's permissions and the game comes back
        PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Granting every permission the activity last asked for, then resuming, is what sets
        // hasEnterGame.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        controller.pause().resume();
        assertTrue(game.hasEnterGame);
        channel().extenInter("initSDK", "");
        // Calling initSDK twice more still yields exactly two errors, so the buffer is sent once
        // and then emptied.
        channel().extenInter("initSDK", "");

        List<String> errors = new ArrayList<>();
        for (String answer : answers("onExtenInterRespone")) {
            JSONObject json = new JSONObject(answer);
            if (json.getString("type").equals("m2SDKError")) errors.add(json.getString("data"));
        }
        assertEquals(2, errors.size());
        // The two errors can arrive in either order. The one starting with a brace is the network
        // JSON, and the other is the text form.
        String text = errors.get(0).startsWith("{") ? errors.get(1) : errors.get(0);
        JSONObject net = new JSONObject(errors.get(0).startsWith("{") ? errors.get(0) : errors.get(1));
        // whole seconds since each log was kept
        assertTrue(text, text.matches("delayTime:[1-3]/boom"));
        assertEquals(404, net.getInt("code"));
        // A range of 1 to 3 seconds allows for the 1.1 s sleep plus the time taken before sending.
        assertTrue(net.getInt("delayTime") >= 1 && net.getInt("delayTime") <= 3);
        // The charge log kept before entry is never sent, unlike the errors.
        assertNull(lastExten("sendChargeLog"));

        // once entered, logs go straight on
        SdkData.getInitCallback().onLog(1, "late");
        SdkData.getInitCallback().onLog(0, "{\"orderid\":\"o-1\"}");
        // After entry, the text arrives without a delayTime prefix.
        assertEquals("late", lastExten("m2SDKError"));
        assertEquals("{\"orderid\":\"o-1\"}", lastExten("sendChargeLog"));
    }
}
