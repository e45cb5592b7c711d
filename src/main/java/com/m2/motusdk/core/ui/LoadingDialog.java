/*
 * Dialog whose whole content is an indeterminate ProgressBar; the theme passed in decides its look
 * and backdrop.
 */
package com.m2.motusdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A dialog that shows only a spinning progress view.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(new ProgressBar(context));
    }
}
