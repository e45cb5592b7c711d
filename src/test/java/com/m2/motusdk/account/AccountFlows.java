package com.m2.motusdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.m2.m2frame.AppActivity;
import com.m2.m2frame.GameTest;
import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Steps the account tests share: the screens as the game opens them, registering, codes. */
abstract class AccountFlows extends GameTest {
    /**
     * The argument every test passes to the game's login call.
     */
    static final String MOTU = "{\"type\":\"motu\"}";
    /**
     * Static, so every test in the JVM shares one counter. It is seeded from the current second
     * modulo 100000, so runs started at different times begin from different numbers, and each
     * call to unique moves it forward by one.
     */
    private static int serial = (int) (System.currentTimeMillis() / 1000 % 100000);

    /** A name or phone number no other test has used on the shared stand-in, always 8 digits after the prefix. */
    static String unique(String prefix) {
        // The serial is padded to five digits and the random part (0 to 999) to three. For
        // example, serial 41 and random 7 give prefix + "00041" + "007".
        return prefix + String.format("%05d%03d", ++serial, (int) (Math.random() * 1000));
    }

    /** The stand-in's game config with one key changed. */
    static String gameConfig(String key, Object value) throws Exception {
        // The relative path resolves against the working directory, so the file must be reachable
        // from where the tests run. The file is read afresh on every call.
        String config = new String(Files.readAllBytes(Paths.get("stubs/server/gameconfig.json")), StandardCharsets.UTF_8);
        // put replaces the key if it exists and adds it otherwise. The whole config comes back as
        // one JSON string, ready for server.setGameConfig.
        return new JSONObject(config).put(key, value).toString();
    }

    /** The game's login call, answered by the login screen; its agreement box ticked. */
    M2LoginActivity loginScreen() {
        // The game's call comes first; the login screen is then built from what the game activity
        // started.
        channel().login(MOTU);
        return agreed(open(game, M2LoginActivity.class));
    }

    /** The game's "switchAccount" call, answered by the login screen. */
    M2LoginActivity switchScreen() {
        channel().extenInter("switchAccount", "");
        return agreed(open(game, M2LoginActivity.class));
    }

    private M2LoginActivity agreed(M2LoginActivity login) {
        // The box is clicked only when it is unticked, because a blind click would untick a box
        // the screen already shows as ticked.
        if (!((CheckBox) login.findViewById(R.id.check_agree)).isChecked()) {
            click(login, R.id.check_agree);
        }
        return login;
    }

    /** Waits until `from` has started a screen of this class (after a server answer), and builds it. */
    <T extends Activity> T awaitScreen(Activity from, Class<T> type) {
        await(() -> {
            // peek leaves the intent in place, so open can still take it afterwards. The null
            // checks cover the cases where nothing has started yet or the intent names no
            // component.
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
        });
        return open(from, type);
    }

    /** The class of the screen opened last, if any (the start-up permission request aside). */
    String startedScreen() {
        // getNextStartedActivity removes the intent it returns, so a second call looks at the
        // screen started before this one.
        Intent intent = shadowOf(game).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getShortClassName();
    }

    /** Registers on the login screen's register page; the login screen then closes. */
    void register(M2LoginActivity login, String acc, String pwd) {
        click(login, R.id.text_register);
        // The register link starts the register screen for a result, and returnResult later takes
        // up that request.
        M2RegisterActivity reg = open(login, M2RegisterActivity.class);
        type(reg, R.id.input_account_user, acc);
        type(reg, R.id.input_account_password, pwd);
        click(reg, R.id.btn_register);
        await(reg::isFinishing);
        returnResult(login, reg);
    }

    /** Hands a finished screen's result to the screen that started it. */
    void returnResult(Activity to, Activity finished) {
        ShadowActivity shadow = shadowOf(to);
        // The result goes to the request the parent made with a result expected. If the parent
        // made no such request, getNextStartedActivityForResult returns null and .intent throws.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // Lets the parent's handling of the result run before the caller checks toasts or answers.
        idle();
    }

    /** Fills in the account form (of the login or bind screen) and presses its button. */
    void logIn(Activity screen, String acc, String pwd) {
        // The login and bind screens share these view ids, including the button id login, so one
        // helper serves both.
        type(screen, R.id.input_account_user, acc);
        type(screen, R.id.input_account_password, pwd);
        click(screen, R.id.login);
    }

    /** The screen went back to the game, closing the screens above it. */
    void assertBackToGame(Activity screen) {
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP on an intent for the game activity closes every screen above it in the task.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Registers a new account through the screens; the game is then logged in with it. */
    String registered(String pwd) throws Exception {
        String acc = unique("user");
        M2LoginActivity login = loginScreen();
        register(login, acc, pwd);
        returnResult(login);
        // "0" is the result the tests treat as a successful login.
        assertEquals("0", awaitAnswer("onLoginRespone").getString("result"));
        return acc;
    }

    /** Logs the game in as a new guest through the login screen's guest button. */
    JSONObject guest() throws Exception {
        M2LoginActivity login = loginScreen();
        click(login, R.id.btn_guest_login);
        await(login::isFinishing);
        returnResult(login);
        return awaitAnswer("onLoginRespone");
    }

    /** Clicks a "get code" button and returns the code the stand-in sent to the target. */
    String sendCode(M2Activity screen, int button, String target) {
        // The code from before the click is remembered, so a code left over from an earlier
        // request to the same target can't end the wait early. The wait also lasts until the
        // screen stops loading.
        String before = server.lastCode(target);
        click(screen, button);
        await(() -> server.lastCode(target) != null && !server.lastCode(target).equals(before) && !screen.isLoading());
        return server.lastCode(target);
    }

    /** The game's "bindPhone" call on an account without phone: binds the number (US, dial code 1). */
    void bindPhone(String phone) {
        channel().extenInter("bindPhone", "");
        M2BindActivity bind = awaitScreen(game, M2BindActivity.class);
        type(bind, R.id.input_phone_number, phone);
        type(bind, R.id.input_sms_code, sendCode(bind, R.id.btn_phone_code, "1" + phone));
        click(bind, R.id.btn_phone_login);
        await(bind::isFinishing);
        returnResult(bind);
        // The success toast is read only after the result has reached the game activity.
        assertEquals(bind.getString(R.string.tip_bind_success), toast());
    }

    /** The deletion page showing now reports its box as "check" or "uncheck" (through m2://). */
    void box(M2AccDelAgreementActivity page, String event) {
        WebView web = page.findViewById(R.id.m2_webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "m2://event=" + event);
    }

    /** Both deletion pages, each confirmed once its box is ticked. */
    void agreeToDeletion(M2AccDelAgreementActivity page) {
        WebView web = page.findViewById(R.id.m2_webview);
        // The first page holds the terms; its confirm button stays disabled until the box is
        // ticked.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/DELTerms/"));
        assertFalse(page.findViewById(R.id.btn_confirm).isEnabled());
        box(page, "check");
        assertTrue(page.findViewById(R.id.btn_confirm).isEnabled());
        click(page, R.id.btn_confirm);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/DELAcc/"));
        // The second page starts with the confirm button disabled again, so its box has to be
        // ticked a second time.
        assertFalse(page.findViewById(R.id.btn_confirm).isEnabled());
        box(page, "check");
        click(page, R.id.btn_confirm);
    }

    /** The confirmation screen with the phrase filled in; returns the success screen. */
    M2AccDelSuccessActivity confirmDeletion(Activity from) {
        M2AccDelConfirmActivity confirm = open(from, M2AccDelConfirmActivity.class);
        click(confirm, R.id.btn_auto_input);
        click(confirm, R.id.btn_confirm);
        return awaitScreen(confirm, M2AccDelSuccessActivity.class);
    }

    String text(Activity screen, int id) {
        // The cast assumes the view with this id is a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    String toast() {
        // Returns the newest toast of the whole test, so a check made after a step that shows no
        // toast sees an earlier one.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Records how an account request ended: null until it answers. */
    static class Done implements LoginCallback {
        /**
         * Volatile because the await loop polls the field while the SDK's callback sets it. Null
         * means no answer yet; true or false records which callback ran.
         */
        volatile Boolean ok;

        @Override
        public void onSuccess(String result) {
            ok = true;
        }

        @Override
        public void onFailure() {
            ok = false;
        }
    }
}
