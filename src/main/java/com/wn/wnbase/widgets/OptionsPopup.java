/*
 * Builds the popup's content in code: a white vertical list with one centred, padded row per item,
 * where each row's click sends that row's action to the listener. The popup spans the full width
 * and is as tall as its rows.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A popup of option rows, each in its own text colour; a tapped row reports its action id. */
public class OptionsPopup extends PopupWindow {

    /** Told the action id of the row the user tapped. */
    public interface PopupItemListener {
        void onItemSelected(int action);
    }

    public OptionsPopup(Context context, String[] items, final int[] actions, int[] colorResIds,
            final PopupItemListener listener) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // 12dp converted to pixels, e.g. 24px at a density of 2.0.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.length; i++) {
            TextView row = new TextView(context);
            row.setText(items[i]);
            row.setGravity(Gravity.CENTER);
            row.setPadding(padding, padding, padding, padding);
            // Rows past the end of the colour array, or all rows when it is null, keep the default
            // text colour.
            if (colorResIds != null && i < colorResIds.length) {
                row.setTextColor(context.getResources().getColor(colorResIds[i]));
            }
            // Rows past the end of actions report their own index, e.g. the third row reports 2
            // when actions has two entries.
            final int action = i < actions.length ? actions[i] : i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(action);
                    }
                }
            });
            layout.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, with a background drawable set, so a touch outside the
        // popup or Back closes it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
