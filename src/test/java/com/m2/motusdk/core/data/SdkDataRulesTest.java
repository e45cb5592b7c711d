/*
 * Checks how SdkData turns the server's game config and the game's info into its static flags and
 * values. The tests set a config on the test server, start the game, then read the SdkData fields.
 * One test fakes a fresh process by resetting the SDK and its configLoaded flag. The time test
 * saves and restores the two server-time statics around its assertions.
 */
package com.m2.motusdk.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.m2.m2frame.GameTest;

import org.json.JSONObject;
import org.junit.Test;

public class SdkDataRulesTest extends GameTest {
    @Test
    public void gameConfigListsSetTheFlags() {
        // The test expects every listed login and share option to be on and every unlisted one to
        // be off; with realname 3 real names are required, and with encrypt 0 encryption is off.
        server.setGameConfig("{\"loginlist\":[2,3,15,12],\"useragr\":1,\"realname\":3,\"encrypt\":0,"
                + "\"sharelist\":[\"twitter\",\"instagram\",\"qq\"]}");
        startGame();
        assertTrue(SdkData.wxLoginEnabled && SdkData.qqLoginEnabled && SdkData.hwLoginEnabled && SdkData.fbLoginEnabled);
        assertFalse(SdkData.guestLoginEnabled || SdkData.phoneLoginEnabled || SdkData.gpLoginEnabled || SdkData.m2AccountLoginEnabled);
        assertTrue(SdkData.isRealNameRequired());
        assertFalse(SdkData.encryptEnabled);
        assertTrue(SdkData.shareTwitterEnabled && SdkData.shareInstagramEnabled && SdkData.shareQqEnabled);
        assertFalse(SdkData.shareFacebookEnabled || SdkData.shareSaveEnabled || SdkData.shareWechatEnabled);
    }

    @Test
    public void unreadableGameConfigFallsBackToTheLastStoredFlags() throws Exception {
        server.setGameConfig("{\"loginlist\":[0],\"useragr\":1}");
        startGame();
        // The next start, in a new process, cannot read the game config
        freshSdk();
        set(SdkData.class, "configLoaded", false);
        server.setGameConfig("{broken");
        launch();
        await(() -> !initResult().isEmpty());
        // Init still finishes and takes switch_guest from the flags stored on the first start, not
        // from the unreadable config.
        assertEquals("true", new JSONObject(initResult()).getString("switch_guest"));
        assertFalse(SdkData.m2AccountLoginEnabled);
    }

    @Test
    public void applyGameInfoKeepsWhatItIsNotGiven() throws Exception {
        startGame();
        SdkData.applyGameInfo("{\"channelId\":5}");
        // A second call that leaves out channelId keeps the 5 set by the first.
        SdkData.applyGameInfo("{\"isReview\":false}");
        assertEquals(5, SdkData.channelId);
        server.setGameConfig("{\"loginlist\":[0],\"useragr\":1,\"sharelist\":[\"save\"]}");
        // isReview is already false, so this call changes nothing and must not fetch the new
        // sharelist; the sleep and idle give any fetch time to land before the check.
        SdkData.applyGameInfo("{\"isReview\":false}");
        Thread.sleep(300);
        idle();
        assertFalse(SdkData.hasAnyShare());
    }

    @Test
    public void serverTimeRunsOnFromTheServersClock() {
        long offset = SdkData.serverTimeOffset;
        int base = SdkData.serverTimeBase;
        try {
            // The one-second delta in each assertion allows for the clock ticking between reading
            // now and the call.
            int now = SdkData.nowSecondsInt();
            SdkData.serverTimeOffset = 0;
            SdkData.serverTimeBase = 0;
            assertEquals(now, SdkData.getServerTimeSeconds(), 1);
            // received 60 s ago: the server's clock an hour ahead of the device's, then an hour behind
            SdkData.serverTimeBase = now - 60;
            // The expected value is offset plus time since base: (now + 3600 - 60) + 60 = now +
            // 3600.
            SdkData.serverTimeOffset = now + 3600 - 60;
            assertEquals(now + 3600, SdkData.getServerTimeSeconds(), 1);
            SdkData.serverTimeOffset = now - 3600 - 60;
            assertEquals(now - 3600, SdkData.getServerTimeSeconds(), 1);
            // the device clock was set back an hour since
            SdkData.serverTimeBase = now + 3600;
            assertEquals(now - 3600 - 60, SdkData.getServerTimeSeconds(), 1);
        } finally {
            SdkData.serverTimeOffset = offset;
            SdkData.serverTimeBase = base;
        }
    }
}
