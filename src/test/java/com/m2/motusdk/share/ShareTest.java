/*
 * Checks the share flow the game starts with channel().share and the result sent back in
 * onShareRespone. image() writes a small file and builds the share request for it. The server's
 * sharelist decides the outcome: with no targets, sharing goes straight to the system chooser;
 * with targets, M2ShareActivity opens showing only the listed buttons. Under the test runner no
 * share app is installed, so app targets fail with a toast.
 */
package com.m2.motusdk.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.m2.m2frame.GameTest;
import com.m2.motusdk.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ShareTest extends GameTest {
    private String image() throws Exception {
        File file = new File(game.getFilesDir(), "shot.png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return "{\"shareType\":\"image\",\"imageName\":\"" + file.getAbsolutePath() + "\"}";
    }

    private M2ShareActivity picker(String ext) {
        channel().share(ext);
        return open(game, M2ShareActivity.class);
    }

    @Test
    public void withoutTargetsTheSystemChooserSharesTheImage() throws Exception {
        startGame();
        channel().share(image());
        ShadowActivity.IntentForResult chooser = shadowOf(game).getNextStartedActivityForResult();
        // With no sharelist, the image goes to the system chooser under request code 1036.
        assertEquals(1036, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Even a cancelled chooser is answered as result "0".
        shadowOf(game).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("{\"result\":\"0\"}", answers("onShareRespone").get(0));
    }

    @Test
    public void missingAppsAnswerFailure() throws Exception {
        server.setGameConfig("{\"loginlist\":[0],\"useragr\":1,\"sharelist\":[\"facebook\",\"instagram\",\"twitter\"]}");
        startGame();
        String ext = image();
        int[] buttons = {R.id.btn_fb, R.id.btn_ins, R.id.btn_twitter};
        int[] tips = {R.string.tip_share_fail_with_no_facebook, R.string.tip_share_fail_with_no_instagram,
                R.string.tip_share_fail_with_no_twitter};
        for (int i = 0; i < buttons.length; i++) {
            M2ShareActivity picker = picker(ext);
            // "save" is not in this sharelist, so its row is hidden.
            assertEquals(View.GONE, picker.findViewById(R.id.layout_save).getVisibility());
            click(picker, buttons[i]);
            // Each click adds exactly one failure answer, and the toast names the app that is
            // missing.
            assertEquals(i + 1, answers("onShareRespone").size());
            assertEquals("{\"result\":\"-1\"}", answers("onShareRespone").get(i));
            assertEquals(game.getString(tips[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void saveToAlbum() throws Exception {
        server.setGameConfig("{\"loginlist\":[0],\"useragr\":1,\"sharelist\":[\"save\"]}");
        startGame();
        M2ShareActivity picker = picker(image());
        assertEquals(View.GONE, picker.findViewById(R.id.layout_fb).getVisibility());
        click(picker, R.id.btn_save);
        assertEquals(game.getString(R.string.tip_save_album_success), ShadowToast.getTextOfLatestToast());
        // The file none.png does not exist, so saving it to the album fails with the error toast.
        click(picker(image().replace("shot.png", "none.png")), R.id.btn_save);
        assertEquals(game.getString(R.string.error_save_album), ShadowToast.getTextOfLatestToast());
    }
}
