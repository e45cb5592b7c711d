/*
 * Checks that SDK init is held back until the user agrees to the agreement dialog, and that the
 * result it then hands the game matches what the game can read back later with m2sdkGetInfo.
 */
package com.m2.motusdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.m2.m2frame.GameTest;
import com.m2.motusdk.R;
import com.m2.motusdk.core.data.SdkData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class InitTest extends GameTest {
    @Test
    public void initWaitsForTheAgreementAndReachesTheGame() throws Exception {
        launch();
        await(() -> latestDialog() != null && latestDialog().isShowing());
        // While the dialog is showing, the init result stays empty; only agree() lets init finish.
        assertEquals("", initResult());
        agree();
        await(() -> !initResult().isEmpty());
        JSONObject init = new JSONObject(initResult());
        assertEquals("1.6.1", init.getString("version"));
        assertEquals("146", init.getString("build"));
        assertEquals("true", init.getString("switch_guest"));
        assertEquals(8, SdkData.getCountryList().size());
        assertEquals("US", SdkData.getCountryCode());
        channel().extenInter("m2sdkGetInfo", "");
        assertEquals(init.toString(), new JSONObject(lastExten("m2sdkGetInfo")).toString());
    }

    @Test
    public void declinedAgreementCanBeReadAgainAndAccepted() {
        launch();
        // Declining opens a second alert; pressing its positive button still leaves init empty, so
        // the agreement must then be accepted with agree() before init completes.
        clickDialogView(R.id.negativeTextView);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(asked.isShowing());
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", initResult());
        agree();
        await(() -> !initResult().isEmpty());
    }
}
