package com.wn.wnbase.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

/** One coupon code (CDK) of a ticket, remembering its index in the ticket's code list. */
public class CdkView extends TextView {

    private final int index;

    public CdkView(Context context, int index) {
        super(context);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setCDK(String cdk) {
        setText(cdk);
    }

    /** Shows the code as used or expired: grey and struck through, not clickable. */
    public void markInactive() {
        setTextColor(Color.GRAY);
        setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        setClickable(false);
    }
}
