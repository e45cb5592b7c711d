/*
 * Calls the SDK the way the game does, through channel() calls and extenInter commands, and checks
 * what reaches the test server and what is answered back to the game. BI checks count the server's
 * records before a call and search only the newer ones, so events sent while the game started
 * cannot satisfy them. Permission tests answer the request the launch made and look at the game's
 * flags. Login tests reuse guestLogin, and the failure test swaps the private BI URL by reflection
 * and restores it afterwards.
 */
package com.m2.motusdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import com.m2.m2frame.GameTest;
import com.m2.motusdk.R;
import com.m2.motusdk.account.M2LoginActivity;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.share.M2ShareActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class GameCallsTest extends GameTest {
    /**
     * Granting both of these before launch lets the game start without any permission request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /** Waits for the BI record of this event sent after `before` records, and returns it. */
    private JSONObject biRecord(int before, String event) throws Exception {
        // The wait matches the raw text, and the loop then parses each newer record and returns
        // the first whose event matches exactly, so an earlier record of the same event is never
        // returned.
        await(() -> server.biRecords().stream().skip(before).anyMatch(r -> r.contains("\"event\":\"" + event + "\"")));
        for (String r : server.biRecords().subList(before, server.biRecords().size())) {
            JSONObject json = new JSONObject(r);
            if (json.getString("event").equals(event)) return json;
        }
        throw new AssertionError(event);
    }

    @Test
    public void biInstallAndStartupReachTheServer() throws Exception {
        startGame();
        // Snapshot of the record count, so that BI records sent during startGame cannot satisfy
        // the searches below.
        int before = server.biRecords().size();
        channel().extenInter("sendBiInstall", "");
        channel().extenInter("sendBiStartup", "");
        JSONObject install = biRecord(before, "install");
        assertEquals(1001, install.getInt("gameid"));
        assertEquals("m2_pixel_heroes", install.getString("bikey"));
        assertEquals(0, install.getInt("channel"));
        biRecord(before, "start_up");
    }

    @Test
    public void configSetsTheChannelAndAReviewChangeFetchesTheGameConfig() throws Exception {
        startGame();
        assertFalse(SdkData.hasAnyShare());
        // The new config is only served once the SDK asks for it again; before the config call,
        // hasAnyShare is false.
        server.setGameConfig("{\"loginlist\":[0],\"useragr\":1,\"sharelist\":[\"save\"]}");
        // With isReview changing to true, the test expects a new game config fetch, which brings
        // the "save" share entry and turns hasAnyShare on; the channel id 7 is then seen in the
        // start_up record.
        channel().extenInter("config", "{\"channelId\":7,\"isReview\":true}");
        await(SdkData::hasAnyShare);
        channel().share("{\"shareType\":\"image\",\"imageName\":\"x.png\"}");
        assertEquals(M2ShareActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        int before = server.biRecords().size();
        channel().extenInter("sendBiStartup", "");
        assertEquals(7, biRecord(before, "start_up").getInt("channel"));
    }

    @Test
    public void aDeniedPermissionSettlesTheRequestAndIsAskedForAgain() {
        launch();
        assertFalse(game.isRequestPermissionsResult);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // One permission granted and one denied: the request still counts as answered, though not
        // every permission was given.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, denied});
        assertTrue(game.isRequestPermissionsResult);
        // The pause and resume cycle comes before hasEnterGame is checked.
        controller.pause().resume();
        assertTrue(game.hasEnterGame);
        // not all granted: the account page asks again before it opens
        channel().extenInter("accountInfo", "");
        // A different request object shows the SDK asked for the permissions again instead of
        // opening the account page.
        assertNotSame(request, shadowOf(game).getLastRequestedPermission());
        initSettled();
    }

    /** Lets init reach the agreement, so that none of its work is left for the next test. */
    private void initSettled() {
        await(() -> latestDialog() != null && latestDialog().isShowing());
    }

    @Test
    public void grantedPermissionsNeedNoRequest() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        launch();
        assertNull(shadowOf(game).getLastRequestedPermission());
        assertTrue(game.isRequestPermissionsResult);
        assertTrue(game.hasEnterGame);
        initSettled();
    }

    private void guestLogin() throws Exception {
        channel().login("{\"type\":\"motu\"}");
        M2LoginActivity login = open(game, M2LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.check_agree)).setChecked(true);
        click(login, R.id.btn_guest_login);
        await(login::isFinishing);
        returnResult(login);
        // Result "0" is the success the game is told about.
        assertEquals("0", awaitAnswer("onLoginRespone").getString("result"));
    }

    @Test
    public void bindInfoAfterALogin() throws Exception {
        startGame();
        guestLogin();
        channel().extenInter("getBindInfo", "");
        await(() -> lastExten("getBindInfo") != null);
        JSONObject info = new JSONObject(lastExten("getBindInfo"));
        assertEquals(0, info.getInt("code"));
        // A guest account has neither an account name nor a phone bound, so both come back as
        // empty strings.
        assertEquals("", info.getString("acc"));
        assertEquals("", info.getString("phone"));
    }

    @Test
    public void logoutForgetsTheStoredAccount() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        startGame();
        guestLogin();
        // With the account stored, a second login answers the game at once: two answers and no
        // login activity started.
        channel().login("{\"type\":\"motu\"}");
        assertEquals(2, answers("onLoginRespone").size());
        assertNull(shadowOf(game).getNextStartedActivity());
        // After logout, login gives no new answer (the count stays 2) and the login screen opens
        // again.
        channel().logout("");
        assertEquals(1, answers("onLogoutRespone").size());
        channel().login("{\"type\":\"motu\"}");
        assertEquals(2, answers("onLoginRespone").size());
        open(game, M2LoginActivity.class);
    }

    private long errors() {
        // Counts error reports so each loop pass can wait for one newer than its own baseline.
        return answers("onExtenInterRespone").stream().filter(a -> a.contains("\"m2SDKError\"")).count();
    }

    @Test
    public void failingRequestsAreReportedToTheGame() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        startGame();
        channel().extenInter("initSDK", "");
        // biUrl is private and static, so reflection is the only way in; the finally block
        // restores it so later tests in the same JVM still reach the test server.
        java.lang.reflect.Field bi = SdkData.class.getDeclaredField("biUrl");
        bi.setAccessible(true);
        String biUrl = (String) bi.get(null);
        try {
            // A missing path on the BI server expects HTTP 404; port 1 on loopback gives no HTTP
            // response at all and is expected to be reported with code 0.
            String[] urls = {biUrl + "/missing", "http://127.0.0.1:1"};
            int[] codes = {404, 0};
            for (int i = 0; i < urls.length; i++) {
                long before = errors();
                bi.set(null, urls[i]);
                channel().extenInter("sendBiInstall", "");
                await(() -> errors() > before);
                JSONObject error = new JSONObject(lastExten("m2SDKError"));
                // The reported URL is the BI base URL with "/event" appended, for either failure.
                assertEquals(urls[i] + "/event", error.getString("url"));
                assertEquals(codes[i], error.getInt("code"));
            }
        } finally {
            bi.set(null, biUrl);
        }
    }
}
