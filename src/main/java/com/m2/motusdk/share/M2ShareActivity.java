/*
 * Shows a share-target picker for the "ext" JSON that ShareController.startShareActivity puts into
 * the launching intent. Each platform row is visible only when its SdkData flag is set, and for
 * WeChat and QQ also when SdkBridge reports the app available. Each button hands "ext" to the
 * matching SdkBridge share call, or to ShareController.saveImageToAlbum, and then closes the
 * picker. ClickUtils.isFastClick drops repeated taps on every button, and finish is overridden so
 * each close plays the same exit animation.
 */
package com.m2.motusdk.share;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;
import com.m2.motusdk.utils.SdkBridge;

public class M2ShareActivity extends M2Activity {
    private final String tag = "M2ShareActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_way);
        AppUtils.applyWindowStyle(this);

        Button btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this way sends no share result to ShareController.
                if (ClickUtils.isFastClick()) return;
                finish();
            }
        });

        // The listener is attached even for hidden rows; a GONE row cannot be tapped, so only
        // enabled targets can fire.
        setupShareItem(R.id.layout_fb, R.id.btn_fb, SdkData.shareFacebookEnabled, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) return;
                // "ext" is read from the launching intent at click time, and finish follows the
                // hand-off so the picker does not stay behind the share target.
                SdkBridge.shareFacebook(getIntent().getStringExtra("ext"));
                finish();
            }
        });
        setupShareItem(R.id.layout_ins, R.id.btn_ins, SdkData.shareInstagramEnabled, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) return;
                SdkBridge.shareInstagram(getIntent().getStringExtra("ext"));
                finish();
            }
        });

        setupShareItem(R.id.layout_twitter, R.id.btn_twitter, SdkData.shareTwitterEnabled, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) return;
                SdkBridge.shareTwitter(getIntent().getStringExtra("ext"));
                finish();
            }
        });

        // WeChat and QQ rows need both the configuration flag and a positive availability check.
        setupShareItem(R.id.layout_weixin, R.id.btn_weixin, SdkData.shareWechatEnabled && SdkBridge.isWechatAvailable(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) return;
                SdkBridge.shareWechat(getIntent().getStringExtra("ext"));
                finish();
            }
        });

        setupShareItem(R.id.layout_qq, R.id.btn_qq, SdkData.shareQqEnabled && SdkBridge.isQqAvailable(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) return;
                SdkBridge.shareQq(getIntent().getStringExtra("ext"));
                finish();
            }
        });

        setupShareItem(R.id.layout_save, R.id.btn_save, SdkData.shareSaveEnabled, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) return;
                // Saving calls ShareController directly and runs inside this handler before the
                // picker closes.
                String ext = getIntent().getStringExtra("ext");
                ShareController.getInstance().saveImageToAlbum(ext);
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Zero means no enter animation for the activity revealed underneath, while this one exits
        // with out_from_bottom.
        overridePendingTransition(0, R.anim.out_from_bottom);
    }

    /**
     * Shows or hides the row given by layoutId and wires the button given by btnId with the click
     * listener and a press animation.
     */
    private void setupShareItem(int layoutId, int btnId, boolean active, View.OnClickListener clickListener) {
        LinearLayout layout = findViewById(layoutId);
        layout.setVisibility(active ? View.VISIBLE : View.GONE);

        Button btn = findViewById(btnId);
        btn.setOnClickListener(clickListener);

        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Shrinks the button to 90% over 50 ms on press, and restores it on release or
                    // cancel.
                    v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(50).start();
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(50).start();
                }
                // Returning false leaves the touch unconsumed, so the click listener still fires.
                return false;
            }
        });
    }
}
