/*
 * Text helpers for building a colored SpannableString. buildSpannable joins whichever of prefix,
 * highlight and suffix are non-empty, colors the whole text black, then recolors only the
 * highlight range when a color is given, using isNamedColor to decide whether to add a leading #.
 * isEmpty treats null and zero length alike; stripEnds drops the first and last characters.
 */
package merchant.util;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public final class SpanText {
	public static SpannableString buildSpannable(String prefix, String color,
			String highlight, String suffix) {
		String body = new String("");
		if (!isEmpty(prefix))
			body += prefix;

		SpannableString spannableString;
		if (!isEmpty(highlight))
			body += highlight;

		if (!isEmpty(suffix))
			body += suffix;

		spannableString = new SpannableString((CharSequence) body);

		int start,length;
		if (isEmpty(prefix))
			start = 0;
		else
			start = prefix.length();

		if (isEmpty(highlight))
			length = 0;
		else
			length = highlight.length();

		// The later highlight span overrides this black span over the range they share.
		spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
				body.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (!isEmpty(color)) {
			// named colors are parsed as they are, anything else as hex
			String colorText = color;
			if (!isNamedColor(colorText))
				colorText = "#" +colorText;

			// Example: prefix "Pay ", highlight "10" and suffix " now" give body "Pay 10 now" and
			// a span from 4 to 6. An unparseable color makes parseColor throw
			// IllegalArgumentException.
			spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(colorText)), start,
					start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}

	public static final boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static final String stripEnds(String s) {
		// Strings of length 2 or less give an empty string; "[x]" gives "x".
		if (s != null && s.length() > 2)
			return s.substring(1, s.length() - 1);
		return "";
	}

	private static final boolean isNamedColor(String s) {
		boolean named = false;
		if (!isEmpty(s)) {
			String namedColors[] = { "black", "darkgray", "gray", "lightgray",
					"white", "red", "green", "blue", "yellow", "cyan",
					"magenta" };
			String ss[] = namedColors;
			int i = ss.length;
			int j = 0;
			do {
				if (j >= i)
					break;
				String name = ss[j];
				if (!name.equalsIgnoreCase(s)) {
					j++;
					continue;
				}
				named = true;
				break;
			} while (true);
		} else {
			named = false;
		}

		return named;
	}
}
