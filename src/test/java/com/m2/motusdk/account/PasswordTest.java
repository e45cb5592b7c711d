/*
 * These tests cover registering, forgotten passwords and switching accounts. A forgotten password
 * is reset by a code sent to the bound phone or e-mail. The phone route answers the game under
 * switchAccount when the account is the one logged in, even after the screen is gone. The e-mail
 * route, after a logout, only returns to the login screen. Switching accounts answers under
 * switchAccount, never under onLoginRespone.
 */
package com.m2.motusdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


import com.m2.motusdk.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Registering, forgotten passwords and switching accounts. */
public class PasswordTest extends AccountFlows {

    @Test
    public void registerLogsTheNewAccountIn() throws Exception {
        startGame();
        String acc = registered("secret1");
        JSONObject answer = awaitAnswer("onLoginRespone");
        assertEquals(1, answer.getInt("way"));
        // A registered name account reports accounttype 8 and way 1, with the name as both
        // accountid and nickname.
        assertEquals(8, answer.getInt("accounttype"));
        assertEquals(acc, answer.getString("accountid"));
        assertEquals(acc, answer.getString("nickName"));
    }

    @Test
    public void forgotPasswordByPhoneTellsTheGameWhenItIsTheLoggedInAccount() throws Exception {
        startGame();
        String acc = registered("secret1");
        String accId = awaitAnswer("onLoginRespone").getString("account");
        String phone = unique("66");
        bindPhone(phone);
        M2LoginActivity login = switchScreen();
        click(login, R.id.text_forget_password);
        // Built through a controller instead of open, so the test can pause, stop and destroy it
        // before the server answers.
        ActivityController<M2ForgetPassAccountActivity> screen =
                Robolectric.buildActivity(M2ForgetPassAccountActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        M2ForgetPassAccountActivity forget = screen.get();
        type(forget, R.id.input_account_user, acc);
        click(forget, R.id.btn_next);
        // The bound-phone form appears in the same screen once the server has found the account.
        await(() -> forget.findViewById(R.id.txt_bound_phone) != null);
        // The masked number keeps the first three and last four digits. For example, "6600041123"
        // shows as "+1 660****1123".
        assertEquals("+1 " + phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4), text(forget, R.id.txt_bound_phone));
        type(forget, R.id.input_phone_number, phone);
        type(forget, R.id.input_sms_code, sendCode(forget, R.id.btn_phone_code, "1" + phone));
        type(forget, R.id.input_new_password, "secret2");
        click(forget, R.id.btn_confirm);
        // the player leaves the screen before the answer comes
        screen.pause().stop().destroy();
        await(() -> lastExten("switchAccount") != null);
        assertEquals(forget.getString(R.string.tip_modify_pwd_success), toast());
        JSONObject changed = new JSONObject(lastExten("switchAccount"));
        assertEquals("0", changed.getString("result"));
        assertEquals(accId, changed.getString("account"));
        // The pwd field carries the SDK's current token.
        assertEquals(AccountManager.getInstance().getToken(), changed.getString("pwd"));
        assertBackToGame(forget);

        // the new password logs in
        logIn(login, acc, "secret2");
        await(login::isFinishing);
    }

    @Test
    public void forgotPasswordByEmailReturnsToTheLoginScreen() throws Exception {
        startGame();
        String acc = registered("secret1");
        String email = unique("mail") + "@example.com";
        // nothing on the screens binds an e-mail: bind it as the SDK's own call would
        Done sent = new Done();
        AccountManager.getInstance().requestVerifyCode(game, "", email, "", 0, sent);
        await(() -> sent.ok != null);
        Done bound = new Done();
        AccountManager.getInstance().bindEmail(game, acc, "secret1", email, server.lastCode(email), bound);
        await(() -> bound.ok != null);
        channel().logout("");

        M2LoginActivity login = loginScreen();
        click(login, R.id.text_forget_password);
        M2ForgetPassAccountActivity forget = open(login, M2ForgetPassAccountActivity.class);
        type(forget, R.id.input_account_user, acc);
        click(forget, R.id.btn_next);
        await(() -> forget.findViewById(R.id.txt_bound_email) != null);
        assertEquals(email.substring(0, 2) + "****@example.com", text(forget, R.id.txt_bound_email));
        type(forget, R.id.input_email, email);
        type(forget, R.id.input_sms_code, sendCode(forget, R.id.btn_sms_code, email));
        type(forget, R.id.input_new_password, "secret3");
        click(forget, R.id.btn_confirm);
        await(() -> forget.getString(R.string.tip_modify_pwd_success).equals(toast()));
        // After the logout no account is logged in, so the game gets no switchAccount answer; the
        // screen returns to the login screen.
        assertNull(lastExten("switchAccount"));
        assertEquals(M2LoginActivity.class.getName(), shadowOf(forget).getNextStartedActivity().getComponent().getClassName());

        logIn(login, acc, "secret3");
        await(login::isFinishing);
    }

    @Test
    public void switchAccountAnswersUnderItsExtension() throws Exception {
        startGame();
        registered("secret1");
        M2LoginActivity login = switchScreen();
        // The switch screen opens with an empty name field even though an account is logged in.
        assertEquals("", text(login, R.id.input_account_user));
        click(login, R.id.btn_guest_login);
        await(login::isFinishing);
        returnResult(login);
        JSONObject switched = new JSONObject(lastExten("switchAccount"));
        assertEquals("0", switched.getString("result"));
        assertEquals(3, switched.getInt("way"));
        // The only onLoginRespone answer is the one from registering; the guest login from the
        // switch screen is answered under switchAccount alone.
        assertEquals(1, answers("onLoginRespone").size());

        // closing the screen answers "1"
        M2LoginActivity again = switchScreen();
        click(again, R.id.btn_close);
        returnResult(again);
        // Closing the screen without logging in reports result "1".
        assertEquals("1", new JSONObject(lastExten("switchAccount")).getString("result"));
    }
}
