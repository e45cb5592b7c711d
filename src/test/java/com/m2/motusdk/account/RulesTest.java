/*
 * These tests check rules the account flows rest on. Error codes show their text, or the number
 * when no text matches. Logins are refused without the ticked agreement, for an unknown name, or
 * for a phone that was sent no code. A deleted guest can be restored only within the window.
 * Regions add and remove their dial codes. Request bodies are plain JSON only when the config's
 * encrypt flag is 0.
 */
package com.m2.motusdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.m2.motusdk.R;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.core.region.RegionInfo;
import com.m2.motusdk.utils.PrefsUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Rules the account jobs rest on. */
public class RulesTest extends AccountFlows {

    @Test
    public void errorCodesShowTheirTextOrTheCode() {
        startGame();
        AccountManager manager = AccountManager.getInstance();
        // -1003 has its own text; -4242 has none, so the toast shows the number.
        manager.showErrorCode(game, -1003);
        assertEquals(game.getString(R.string.error_1003), toast());
        manager.showErrorCode(game, -4242);
        assertEquals("error code = -4242", toast());
    }

    @Test
    public void refusedLoginsShowWhyAndAPhoneWithoutCodeIsAskedForOne() {
        startGame();
        M2LoginActivity login = loginScreen();
        // with the agreement box unticked nothing logs in
        click(login, R.id.check_agree);
        click(login, R.id.btn_guest_login);
        assertEquals(login.getString(R.string.tip_check_agree), toast());
        click(login, R.id.check_agree);
        logIn(login, unique("nobody"), "secret1");
        await(() -> !login.isLoading());
        // An unknown name is refused with error_1002.
        assertEquals(login.getString(R.string.error_1002), toast());

        // the stand-in answers -1002 to a phone that was sent no code: the SDK shows 1007
        click(login, R.id.tab_phone);
        type(login, R.id.input_phone_number, unique("88"));
        type(login, R.id.input_sms_code, "123456");
        click(login, R.id.btn_phone_login);
        await(() -> !login.isLoading());
        assertEquals(login.getString(R.string.error_1007), toast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aDeletedGuestCanBeRestoredFor15Days() {
        startGame();
        AccountManager manager = AccountManager.getInstance();
        int day = 24 * 3600;
        PrefsUtils.putString("m2guestAccId", "100");
        // Deleted 16 days ago, past the window: the callback reports success with no dialog, and
        // the stored guest id is cleared.
        PrefsUtils.putInt("m2guestDelTime", SdkData.getServerTimeSeconds() - 16 * day);
        Done late = new Done();
        manager.checkGuestDeletion(game, late);
        assertTrue(late.ok);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", manager.getGuestAccId());

        PrefsUtils.putString("m2guestAccId", "100");
        // Deleted 60 seconds short of 14 days ago: the dialog says " 1 day" is left. Its negative
        // button reports failure and keeps the guest id.
        PrefsUtils.putInt("m2guestDelTime", SdkData.getServerTimeSeconds() - 14 * day + 60);
        Done within = new Done();
        manager.checkGuestDeletion(game, within);
        AlertDialog undo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(undo).getMessage().toString().contains(" 1 day"));
        undo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(within.ok);
        assertEquals("100", manager.getGuestAccId());
    }

    @Test
    public void regionsPrefixAndStripTheirDialCode() {
        startGame();
        RegionInfo japan = RegionInfo.forCode(game, "JP");
        // Japan adds 81 in front. Stripping removes it, and leaves a number without it unchanged.
        assertEquals("8190123", japan.prefixDialCode("90123"));
        assertEquals("90123", japan.stripDialCode("8190123"));
        assertEquals("90123", japan.stripDialCode("90123"));
        // an unknown code is China, whose numbers go out as typed
        RegionInfo unknown = RegionInfo.forCode(game, "ZZ");
        // The fallback region adds nothing and strips nothing, so "8613812" passes both ways
        // untouched.
        assertEquals("China", unknown.name);
        assertEquals("8613812", unknown.prefixDialCode("8613812"));
        assertEquals("8613812", unknown.stripDialCode("8613812"));
    }

    @Test
    public void requestsArePlainJsonOnlyWhenTheConfigSaysSo() throws Exception {
        server.setGameConfig(gameConfig("encrypt", 0));
        startGame();
        guest();
        // With encrypt 0, the guest login's body is sent as plain JSON.
        assertTrue(server.lastRequest("newlogin").startsWith("{\""));

        // back to the stand-in's config (encrypt 1), fetched again when the review flag changes
        server.setGameConfig(null);
        channel().extenInter("config", "{\"isReview\":true}");
        await(() -> SdkData.encryptEnabled);
        M2LoginActivity login = switchScreen();
        click(login, R.id.btn_guest_login);
        await(login::isFinishing);
        String sent = server.lastRequest("newlogin");
        assertFalse(sent.startsWith("{"));
        // The body is URL-decoded, then Base64-decoded, to get back the JSON, which carries the
        // guest way 3.
        String plain = new String(Base64.getDecoder().decode(URLDecoder.decode(sent, "UTF-8")), StandardCharsets.UTF_8);
        assertEquals(3, new JSONObject(plain).getInt("way"));
    }
}
