/*
 * Drives three SDK screens from the running game and checks what each shows and where its buttons
 * lead. Each test first starts the game or launches it through the shared flow helpers, then steps
 * from one activity to the next with open, click and returnResult. The third-party login screen is
 * reached through a game config that lists no account or phone login. The region picker hands its
 * dial code back to the phone login. The agreement dialog's web view hands a link on to the web
 * page activity.
 */
package com.m2.motusdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.m2.motusdk.R;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.core.ui.M2RegionSelActivity;
import com.m2.motusdk.core.ui.M2WebViewActivity;

import org.json.JSONArray;
import org.junit.Test;

/** The screens no other test opens: third-party login, region picker, web page. */
public class ScreensTest extends AccountFlows {

    @Test
    public void withoutAccountAndPhoneLoginTheThirdPartyScreenOpens() throws Exception {
        // With loginlist [0,5,12] the test expects a third-party screen with the account and phone
        // tabs hidden, no fragment loaded, and only the Facebook, Google and guest buttons shown.
        server.setGameConfig(gameConfig("loginlist", new JSONArray("[0,5,12]")));
        startGame();
        channel().login(MOTU);
        M2ThirdLoginActivity login = open(game, M2ThirdLoginActivity.class);
        assertFalse(login.findViewById(R.id.tab_account).isShown());
        assertFalse(login.findViewById(R.id.tab_phone).isShown());
        assertEquals(0, ((ViewGroup) login.findViewById(R.id.fragment_container)).getChildCount());
        assertTrue(login.findViewById(R.id.btn_facebook_login).isShown());
        assertTrue(login.findViewById(R.id.btn_google_login).isShown());
        assertTrue(login.findViewById(R.id.btn_guest_login).isShown());
    }

    @Test
    public void aPickedRegionGivesThePhoneItsDialCode() {
        startGame();
        M2LoginActivity login = loginScreen();
        click(login, R.id.tab_phone);
        assertEquals("United States(+1)", text(login, R.id.txt_region));
        click(login, R.id.txt_region);
        M2RegionSelActivity picker = open(login, M2RegionSelActivity.class);
        RecyclerView list = picker.findViewById(R.id.rv_country);
        // Searching "+81" must narrow the country list to exactly one entry before it is picked.
        type(picker, R.id.input_search, "+81");
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // A RecyclerView creates its child views only in layout, so without measure and layout
        // getChildAt(0) would be null and there would be nothing to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        click(list.getChildAt(0));
        assertTrue(picker.isFinishing());
        // Picking a row only finishes the picker; the dial code reaches the login screen once the
        // picker's result is passed back.
        returnResult(login, picker);
        assertEquals("Japan(+81)", text(login, R.id.txt_region));
        String phone = unique("90");
        type(login, R.id.input_phone_number, phone);
        // The code request is expected for the dial code without its plus sign followed by the
        // number, here "81" and then the typed digits.
        sendCode(login, R.id.btn_phone_code, "81" + phone);
    }

    @Test
    public void aLinkInTheAgreementOpensTheWebPage() {
        launch();
        // The agreement dialog appears only after init runs in the background, so the test waits
        // for its web view rather than reading it at once.
        await(() -> latestDialog() != null && latestDialog().findViewById(R.id.dialog_web_view) != null);
        WebView dialogWeb = latestDialog().findViewById(R.id.dialog_web_view);
        assertTrue(shadowOf(dialogWeb).getLastLoadedUrl().contains("/gameprompt/"));
        String link = SdkData.getPrivacyUrl(game);
        // Calling the dialog's WebViewClient directly stands for a tap on the privacy link inside
        // the agreement page.
        shadowOf(dialogWeb).getWebViewClient().shouldOverrideUrlLoading(dialogWeb, link);
        Activity page = open(game, M2WebViewActivity.class);
        assertEquals(link, shadowOf((WebView) page.findViewById(R.id.m2_webview)).getLastLoadedUrl());
        assertTrue(page.findViewById(R.id.top_layer).isShown());
        click(page, R.id.close_btn);
        assertTrue(page.isFinishing());
    }
}
