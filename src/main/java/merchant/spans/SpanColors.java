/*
 * Builds a SpannableString whose whole text takes one foreground color, picked from a
 * semicolon-separated list of hex codes or left at a fixed default. isNamedColor decides where the
 * scan of that list stops.
 */
package merchant.spans;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.HashMap;

import merchant.util.SpanText;

public final class SpanColors {
    public static final HashMap<String, Integer> colorCache = new HashMap();

    // Uses the last hex color listed before the first named color, or gray if none parses.
    public static SpannableString colorize(String text, String colors) {
        int color = -10066330;
        SpannableString spannable = new SpannableString(text);
        // Set up front so the text is colored even when colors is null.
        spannable.setSpan(new ForegroundColorSpan(-10066330), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (colors != null) {
            // Each part gets a '#' prefix. A part that fails to parse keeps the previous color.
            // For example, "ff0000;zz;red;00ff00" yields ff0000, because zz is skipped and red
            // ends the loop.
            for (String part : colors.split(";")) {
                if (isNamedColor(part)) {
                    break;
                }
                try {
                    color = Color.parseColor("#" + part);
                } catch (Exception e) {
                }
            }
            spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        }
        return spannable;
    }

    /**
     * Matches, ignoring case, against eleven fixed names. Text that SpanText.isEmpty accepts
     * yields false.
     */
    public static final boolean isNamedColor(String text) {
        if (!SpanText.isEmpty(text)) {
            String[] colors = new String[] {"black", "darkgray", "gray", "lightgray", "white", "red", "green", "blue", "yellow", "cyan", "magenta"};
            int length = colors.length;
            for (int i = 0; i < length; i++) {
                if (colors[i].equalsIgnoreCase(text))
                    return true;
            }
        }
        return false;
    }
}
