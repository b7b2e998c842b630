package merchant.util;

import android.graphics.Color;
import android.text.SpannableString;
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

		int i,j;
		if (isEmpty(prefix))
			i = 0;
		else
			i = prefix.length();

		if (isEmpty(highlight))
			j = 0;
		else
			j = highlight.length();

		spannableString.setSpan(new ForegroundColorSpan(0xff000000), 0,
				body.length(), 33);

		if (!isEmpty(color)) {
			// named colors are parsed as they are, anything else as hex
			String s7 = color;
			if (!isNamedColor(s7))
				s7 = "#" +s7;

			spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(s7)), i,
					i + j, 33);
		}
		return spannableString;
	}

	public static final boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static final String stripEnds(String s) {
		if (s != null && s.length() > 2)
			return s.substring(1, s.length() - 1);
		return "";
	}

	private static final boolean isNamedColor(String s) {
		boolean flag = false;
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
				String s1 = ss[j];
				if (!s1.equalsIgnoreCase(s)) {
					j++;
					continue;
				}
				flag = true;
				break;
			} while (true);
		} else {
			flag = false;
		}

		return flag;
	}
}
