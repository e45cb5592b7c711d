/*
 * These tests cover the game's login call through each route: a name and password (way 1), a phone
 * with an SMS code (way 2), the guest button (way 3), a Facebook screen that closes without a
 * login, the automatic guest login turned on by the game config, and a stored login answered at
 * once. Each test reads the answers the game receives under onLoginRespone.
 */
package com.m2.motusdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.facebook.FacebookActivity;
import com.m2.motusdk.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The game's login call: account, phone, guest, automatic guest and stored logins. */
public class LoginTest extends AccountFlows {

    @Test
    public void passwordLoginAnswersTheGameAndAWrongPasswordKeepsTheScreen() throws Exception {
        startGame();
        String acc = registered("secret1");
        channel().logout("");
        M2LoginActivity login = loginScreen();
        // A wrong password shows error_1003 and keeps the login screen open for another try.
        logIn(login, acc, "wrong11");
        await(() -> !login.isLoading());
        assertEquals(login.getString(R.string.error_1003), toast());
        assertFalse(login.isFinishing());

        logIn(login, acc, "secret1");
        await(login::isFinishing);
        returnResult(login);
        // One answer comes from registering and one from this login.
        assertEquals(2, answers("onLoginRespone").size());
        JSONObject answer = awaitAnswer("onLoginRespone");
        assertEquals("0", answer.getString("result"));
        assertEquals(1, answer.getInt("way"));
        assertEquals(acc, answer.getString("accountid"));
    }

    @Test
    public void phoneLoginWithSmsCode() throws Exception {
        startGame();
        M2LoginActivity login = loginScreen();
        click(login, R.id.tab_phone);
        String phone = unique("55");
        type(login, R.id.input_phone_number, phone);
        // the stand-in's country is US: the number goes out with dial code 1
        type(login, R.id.input_sms_code, sendCode(login, R.id.btn_phone_code, "1" + phone));
        click(login, R.id.btn_phone_login);
        await(login::isFinishing);
        returnResult(login);
        JSONObject answer = awaitAnswer("onLoginRespone");
        assertEquals("0", answer.getString("result"));
        assertEquals(2, answer.getInt("way"));
        assertEquals("1" + phone, answer.getString("accountid"));

        // the next login screen opens on the phone tab, the number without its dial code
        channel().logout("");
        // After logout, the login screen opens on the phone tab with the number shown without its
        // dial code.
        assertEquals(phone, text(loginScreen(), R.id.input_phone_number));
    }

    @Test
    public void guestButtonLogsIn() throws Exception {
        startGame();
        JSONObject answer = guest();
        assertEquals("0", answer.getString("result"));
        assertEquals(3, answer.getInt("way"));
        assertEquals(0, answer.getInt("accounttype"));
    }

    @Test
    public void facebookScreenClosingWithoutLoginLeavesTheLoginScreen() throws Exception {
        startGame();
        M2LoginActivity login = loginScreen();
        click(login, R.id.btn_facebook_login);
        // Facebook can't be reached here: its screen closes without a login
        FacebookActivity facebook = open(login, FacebookActivity.class);
        assertTrue(facebook.isFinishing());
        returnResult(login, facebook);
        // The cancel is only logged: the game gets no answer, and the login screen stays usable
        // for the guest button.
        assertTrue(ShadowLog.getLogsForTag("FacebookUtil").stream().anyMatch(log -> log.msg.equals("onCancel")));
        assertFalse(login.isFinishing());
        assertTrue(answers("onLoginRespone").isEmpty());

        click(login, R.id.btn_guest_login);
        await(login::isFinishing);
        returnResult(login);
        assertEquals("0", awaitAnswer("onLoginRespone").getString("result"));
    }

    @Test
    public void automaticGuestLoginOpensNoScreen() throws Exception {
        // The config is set before startGame so that the config the game fetches at start-up has
        // autologin 1.
        server.setGameConfig(gameConfig("autologin", 1));
        startGame();
        // The permission is granted before the login call; the test then expects no screen to be
        // started.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        channel().login(MOTU);
        JSONObject answer = awaitAnswer("onLoginRespone");
        assertNull(startedScreen());
        assertEquals("0", answer.getString("result"));
        assertEquals(3, answer.getInt("way"));
        assertTrue(answer.getString("account").length() > 0);
    }

    @Test
    public void storedLoginIsAnsweredAtOnce() throws Exception {
        startGame();
        String acc = registered("secret1");
        JSONObject first = awaitAnswer("onLoginRespone");
        channel().login(MOTU);
        // The stored account is answered without a screen, with the same account and pwd as at
        // registration.
        assertNull(startedScreen());
        assertEquals(2, answers("onLoginRespone").size());
        JSONObject second = awaitAnswer("onLoginRespone");
        assertEquals(first.getString("account"), second.getString("account"));
        assertEquals(first.getString("pwd"), second.getString("pwd"));
        assertEquals(acc, second.getString("accountid"));
    }
}
