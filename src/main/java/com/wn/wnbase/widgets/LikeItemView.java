package com.wn.wnbase.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import merchant.moments.MomentThreadsResponse;

/** One entry of a moment's like line: the like count, or (after showContent) a liker's name. */
public class LikeItemView extends LinearLayout {
    /** The text shown: "(n)", a user name or "...". */
    public TextView nameView;
    /** The liker shown, when this entry is a name. */
    public MomentThreadsResponse.LikeUser user;

    public LikeItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics());
        setPadding(0, 0, pad, 0);
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        nameView.setTextColor(Color.GRAY);
        addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Styles the entry as a liker name (link colour) rather than the count. */
    public void showContent() {
        nameView.setTextColor(Color.rgb(0x57, 0x6B, 0x95));
    }
}
