/*
 * These tests cover binding. A guest bound to a new account name keeps its account id and later
 * logs in under that name. A bound phone then shows on the info screen. Binding the name and
 * password of another existing account switches the SDK to that account once the game confirms.
 * Each test starts the game, logs in through the AccountFlows helpers and reads what the SDK
 * reported under the checkBind extension.
 */
package com.m2.motusdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.m2.motusdk.R;

import org.json.JSONObject;
import org.junit.Test;

/** The game's "bindAccount" / "bindPhone" calls: bind screens, account info, switching to the bound account. */
public class BindTest extends AccountFlows {

    @Test
    public void bindAccountBindsTheGuest() throws Exception {
        startGame();
        String guestId = guest().getString("account");
        channel().extenInter("bindAccount", "");
        M2BindActivity bind = awaitScreen(game, M2BindActivity.class);
        // The bind screen reuses the login form: its button reads as bind, and the register link
        // is hidden.
        assertEquals(bind.getString(R.string.bind), text(bind, R.id.login));
        assertEquals(View.GONE, bind.findViewById(R.id.text_register).getVisibility());
        String acc = unique("bound");
        logIn(bind, acc, "secret1");
        await(bind::isFinishing);
        returnResult(bind);
        assertEquals(bind.getString(R.string.tip_bind_success), toast());
        JSONObject bound = new JSONObject(lastExten("checkBind"));
        // checkBind reports the guest's id as accid and the new name as accountid.
        assertEquals(guestId, bound.getString("accid"));
        assertEquals(acc, bound.getString("accountid"));

        // the game's next login is the bound account
        channel().login(MOTU);
        // The stored login is answered without a screen, with way 1, the bound name as nickname
        // and the guest's original account id.
        JSONObject stored = awaitAnswer("onLoginRespone");
        assertEquals(guestId, stored.getString("account"));
        assertEquals(1, stored.getInt("way"));
        assertEquals(acc, stored.getString("nickName"));
    }

    @Test
    public void bindPhoneThenAccountInfoWhenBound() throws Exception {
        startGame();
        String acc = registered("secret1");
        String phone = unique("77");
        bindPhone(phone);
        // The bound phone is reported with its dial code in front.
        assertEquals("1" + phone, new JSONObject(lastExten("checkBind")).getString("accountid"));

        // Once a phone is bound, the same call opens the info screen instead of the bind screen,
        // and both bind buttons are hidden.
        channel().extenInter("bindPhone", "");
        M2AccountInfoActivity info = awaitScreen(game, M2AccountInfoActivity.class);
        assertEquals(acc, text(info, R.id.txt_account));
        assertEquals("1" + phone, text(info, R.id.txt_phone));
        assertFalse(info.findViewById(R.id.btn_bind_phone).isShown());
        assertFalse(info.findViewById(R.id.btn_bind_account).isShown());
    }

    @Test
    public void bindingAnotherAccountsCredentialsSwitchesToIt() throws Exception {
        startGame();
        String other = registered("secret1");
        String otherId = awaitAnswer("onLoginRespone").getString("account");
        channel().logout("");
        guest();

        channel().extenInter("bindAccount", "");
        M2BindActivity bind = awaitScreen(game, M2BindActivity.class);
        logIn(bind, other, "secret1");
        await(bind::isFinishing);
        returnResult(bind);
        // No success toast appears, because these credentials belong to an existing account. The
        // SDK asks the game through checkBind, naming that account as bindaccid and sending the
        // guest's token.
        assertFalse(bind.getString(R.string.tip_bind_success).equals(toast()));
        JSONObject check = new JSONObject(lastExten("checkBind"));
        assertEquals(otherId, check.getString("bindaccid"));
        String guestToken = check.getString("token");

        // The game's answer with ret 0 confirms the switch. The SDK then takes the other account's
        // id, gets a new token and forgets the guest id.
        channel().extenInter("checkBindResult", "{\"ret\":0}");
        await(() -> otherId.equals(AccountManager.getInstance().getAccId())
                && !guestToken.equals(AccountManager.getInstance().getToken()));
        assertEquals("", AccountManager.getInstance().getGuestAccId());
        channel().login(MOTU);
        JSONObject stored = awaitAnswer("onLoginRespone");
        assertEquals(otherId, stored.getString("account"));
        assertEquals(other, stored.getString("accountid"));
        assertTrue(stored.getString("pwd").length() > 0);
    }
}
