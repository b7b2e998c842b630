/*
 * Draws the 27 entries of LETTERS in equal vertical bands and maps a touch's y position to a band
 * index. The index of the band under the finger is kept in choose, which both highlights that
 * letter in onDraw and suppresses repeat callbacks while the finger stays in the same band;
 * releasing or cancelling resets it to -1, clears the shaded background and hides the optional
 * TextView.
 */
package com.wn.wnbase.widgets.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/** Vertical A-Z (+#) index bar; touching a letter tells the listener and shows the letter in the given TextView. */
public class SideBar extends View {

    /** Told each time the touched letter changes. */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener listener;
    private TextView textDialog;
    private int choose = -1;
    private final Paint paint = new Paint();

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        float singleHeight = (float) height / LETTERS.length;
        // Text fills 80% of a band but never more than 80% of the bar's width: with height 540
        // each band is 20 px tall, giving 16 px text on a bar at least 20 px wide.
        float textSize = Math.min(singleHeight * 0.8f, width * 0.8f);
        for (int i = 0; i < LETTERS.length; i++) {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(textSize);
            paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.rgb(33, 65, 98));
            float x = width / 2f - paint.measureText(LETTERS[i]) / 2f;
            // The baseline sits at the bottom of band i, so letter i is drawn inside its own band.
            float y = singleHeight * i + singleHeight;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Truncates to a band index: y 100 on a 540 px bar gives 100 / 540 * 27 = 5, the letter F.
        int c = (int) (event.getY() / getHeight() * LETTERS.length);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setBackgroundColor(Color.TRANSPARENT);
            choose = -1;
            if (textDialog != null) {
                textDialog.setVisibility(View.INVISIBLE);
            }
        } else {
            setBackgroundColor(0x40000000);
            // Fires only when the finger enters a new band; indexes outside 0 to 26, reached when
            // a drag runs past the bar's ends, are ignored.
            if (c != choose && c >= 0 && c < LETTERS.length) {
                if (listener != null) {
                    listener.onTouchingLetterChanged(LETTERS[c]);
                }
                if (textDialog != null) {
                    textDialog.setText(LETTERS[c]);
                    textDialog.setVisibility(View.VISIBLE);
                }
                choose = c;
            }
        }
        invalidate();
        // Consuming every event, ACTION_DOWN included, keeps the following moves and the release
        // coming to this view.
        return true;
    }
}
