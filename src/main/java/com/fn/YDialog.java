/*
 * Builds a borderless wait dialog in code: a white horizontal row with a spinner and a text hint,
 * on a transparent window. setHint shows or hides the text. setCancel ties the back key and
 * outside touches to a single switch.
 */
package com.fn;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small wait dialog: a spinning ProgressBar with an optional hint text beside it.
 */
public class YDialog extends Dialog {
    /**
     * Kept so setHint can change the text after the layout is built.
     */
    private final TextView hint;

    public YDialog(Context context) {
        super(context);
        // Must come before setContentView; the window rejects feature requests once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Turns 16 dp into pixels. At density 2.0 the padding is 32 px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(new ProgressBar(context));
        hint = new TextView(context);
        hint.setPadding(pad, 0, 0, 0);
        hint.setTextColor(0xff333333);
        // Hidden until setHint gives it text, so a bare dialog shows only the spinner.
        hint.setVisibility(View.GONE);
        layout.addView(hint);
        setContentView(layout);
        // Without this the default window frame would show around the white layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shows the text beside the spinner; null hides it.
     */
    public void setHint(String text) {
        hint.setText(text);
        // An empty string still leaves the view visible; only null hides it.
        hint.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Whether back or a touch outside closes the dialog.
     */
    public void setCancel(boolean cancel) {
        setCancelable(cancel);
        setCanceledOnTouchOutside(cancel);
    }
}
