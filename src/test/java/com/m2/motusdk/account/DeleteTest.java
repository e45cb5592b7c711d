/*
 * These tests cover the info screen and deletion. The info screen shows the account and the
 * real-name state. The real-name form refuses one ID number with an under-18 dialog and accepts
 * another. Deletion passes two agreement pages and a typed confirmation phrase, sometimes after a
 * real-name step, and ends by answering the game under accountDelete and dropping the stored
 * login. A deleted guest is offered its account back at the next guest login.
 */
package com.m2.motusdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.m2.motusdk.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game's "accountInfo" and "accountDelete" calls: account info, real name, deletion and its undo. */
public class DeleteTest extends AccountFlows {
    static final String NAME = "Han Meimei";
    static final String ADULT_ID = "110101199001011234";

    /** The info screen's real-name button, the form filled in and submitted. */
    M2RealNameActivity realName(M2AccountInfoActivity info, String id) {
        click(info, R.id.btn_real_name);
        M2RealNameActivity realName = open(info, M2RealNameActivity.class);
        type(realName, R.id.input_name, NAME);
        type(realName, R.id.input_id_card_number, id);
        click(realName, R.id.btn_submit);
        return realName;
    }

    @Test
    public void accountInfoAndRealNameEntry() throws Exception {
        startGame();
        String acc = registered("secret1");
        channel().extenInter("accountInfo", "");
        M2AccountInfoActivity info = awaitScreen(game, M2AccountInfoActivity.class);
        assertEquals(acc, text(info, R.id.txt_account));
        assertEquals(info.getString(R.string.m2_real_name_not_done), text(info, R.id.txt_real_name));
        assertTrue(info.findViewById(R.id.btn_bind_phone).isShown());
        assertFalse(info.findViewById(R.id.btn_bind_account).isShown());

        // This ID number is refused with an under-18 dialog, and the form stays open for another
        // try.
        M2RealNameActivity realName = realName(info, "110101201501011234");
        await(() -> !realName.isLoading());
        ShadowAlertDialog under18 = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(realName.getString(R.string.tip_below_18_login_forbidden), under18.getMessage().toString());
        assertFalse(realName.isFinishing());
        type(realName, R.id.input_id_card_number, ADULT_ID);
        click(realName, R.id.btn_submit);
        await(realName::isFinishing);

        // A fresh call is needed because the earlier info screen was filled in before the
        // verification.
        channel().extenInter("accountInfo", "");
        info = awaitScreen(game, M2AccountInfoActivity.class);
        assertEquals(info.getString(R.string.m2_real_name_done), text(info, R.id.txt_real_name));
        assertFalse(info.findViewById(R.id.btn_real_name).isShown());
        // its bind button opens the bind screen's phone form
        click(info, R.id.btn_bind_phone);
        assertTrue(open(game, M2BindActivity.class).findViewById(R.id.input_phone_number).isShown());
    }

    @Test
    public void accountDeleteAnswersTheGameAndForgetsTheLogin() throws Exception {
        startGame();
        registered("secret1");
        channel().extenInter("accountDelete", "");
        M2AccDelAgreementActivity page = awaitScreen(game, M2AccDelAgreementActivity.class);
        assertEquals("SDK version 1.6.1(146)", text(page, R.id.txt_version));
        // Ticking and then unticking the box leaves the confirm button disabled, which
        // agreeToDeletion checks next.
        box(page, "check");
        box(page, "uncheck");
        agreeToDeletion(page);
        M2AccDelConfirmActivity confirm = open(page, M2AccDelConfirmActivity.class);
        type(confirm, R.id.input_user_confirm, "delete my account");
        click(confirm, R.id.btn_confirm);
        // A phrase that differs from the string resource is refused with a toast; only the
        // resource's exact text passes.
        assertEquals(confirm.getString(R.string.mt_acc_del_confirm_error_wrong_input), toast());
        type(confirm, R.id.input_user_confirm, confirm.getString(R.string.mt_acc_del_confirm_user_input));
        click(confirm, R.id.btn_confirm);
        M2AccDelSuccessActivity done = awaitScreen(confirm, M2AccDelSuccessActivity.class);
        // The game receives an empty string under accountDelete.
        assertEquals("", lastExten("accountDelete"));
        click(done, R.id.btn_done);
        assertBackToGame(done);

        // no stored login any more: the next login shows the login screen
        channel().login(MOTU);
        // With the stored login gone, the login call starts the login screen instead of answering
        // at once.
        open(game, M2LoginActivity.class);
    }

    @Test
    public void aVerifiedAccountGivesItsRealNameToDelete() throws Exception {
        startGame();
        registered("secret1");
        channel().extenInter("accountInfo", "");
        M2AccountInfoActivity info = awaitScreen(game, M2AccountInfoActivity.class);
        M2RealNameActivity realName = realName(info, ADULT_ID);
        await(realName::isFinishing);

        // verified after the info screen was fetched: the deletion still asks for the real name
        channel().extenInter("accountDelete", "");
        M2AccDelAgreementActivity page = awaitScreen(game, M2AccDelAgreementActivity.class);
        agreeToDeletion(page);
        // The extra page asks for the name and ID number again before the confirmation screen.
        M2AccDelRealNameActivity step = open(page, M2AccDelRealNameActivity.class);
        type(step, R.id.input_name, NAME);
        type(step, R.id.input_id_card_number, ADULT_ID);
        click(step, R.id.btn_submit);
        // confirmDeletion fills in the phrase with the screen's own auto-input button.
        confirmDeletion(step);
        assertEquals("", lastExten("accountDelete"));
    }

    @Test
    public void aDeletedGuestIsOfferedItsAccountBackAtTheNextGuestLogin() throws Exception {
        startGame();
        String guestId = guest().getString("account");
        channel().extenInter("accountDelete", "");
        M2AccDelAgreementActivity page = awaitScreen(game, M2AccDelAgreementActivity.class);
        agreeToDeletion(page);
        confirmDeletion(page);

        M2LoginActivity login = loginScreen();
        click(login, R.id.btn_guest_login);
        // Pressing the guest button after deleting that guest shows an undo dialog before any
        // login happens.
        AlertDialog undo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.mt_give_up_acc_del), shadowOf(undo).getTitle().toString());
        // The days left appear as 14 or 15, so the pattern accepts either.
        assertTrue(shadowOf(undo).getMessage().toString().matches(".* 1[45] day.*"));
        undo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(login::isFinishing);
        returnResult(login);
        JSONObject answer = awaitAnswer("onLoginRespone");
        assertEquals(guestId, answer.getString("account"));
        // Undoing the deletion logs the same guest id back in as a guest (way 3).
        assertEquals(3, answer.getInt("way"));
    }
}
