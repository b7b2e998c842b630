/*
 * Static TextView helpers that change paint flags or text colour in place and keep no state.
 */
package merchant.ui;

import android.content.Context;
import android.graphics.Paint;
import android.widget.TextView;

/** Small TextView helpers: strike-through text and colour by resource id. */
public class TextViewHelper {

    public static void addStrikeThrough(TextView textView) {
        // ORs the flag in, so other paint flags stay set and a second call changes nothing.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public static void setTextColorRes(TextView textView, Context context, int colorRes) {
        textView.setTextColor(context.getResources().getColor(colorRes));
    }
}
