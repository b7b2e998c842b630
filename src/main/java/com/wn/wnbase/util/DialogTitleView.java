/*
 * Builds a title header for dialogs: it inflates its layout into itself and exposes the title,
 * subtitle, button row and divider as public fields for callers to fill.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.merchant.R;

public class DialogTitleView extends FrameLayout {
    public TextView titleTv;
    public TextView subtitleTv;
    public LinearLayout buttonWell;
    public View titleDivider;

    public DialogTitleView(Context context) {
        super(context);
        initViews();
    }

    public DialogTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DialogTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.view_dialog_header, this);
        titleTv = (TextView) findViewById(R.id.title_tv);
        subtitleTv = (TextView) findViewById(R.id.subtitle_tv);
        buttonWell = (LinearLayout) findViewById(R.id.button_well);
        titleDivider = findViewById(R.id.title_divder);
    }

    /**
     * Mode 1 empties and shows the button well, uses a 16dip title and half the dialog padding, so
     * 24px becomes 12px. Any other mode sets a 22dip title with full padding but neither hides nor
     * refills the button well.
     */
    public void setMode(int mode) {
        int paddingInPx = (int) getContext().getResources().getDimension(R.dimen.global_dialog_padding);
        if (mode == 1) {
            buttonWell.removeAllViews();
            buttonWell.setVisibility(VISIBLE);
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.f);
            paddingInPx /= 2;
        } else {
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.f);

        }
        titleTv.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
    }
}
