/*
 * Underlined link row built from a JSON object with label and href fields. create reads both
 * through JsonUtil, so a missing key becomes an empty string, and it returns null when the object
 * itself is null. The label is wrapped in <u> tags, parsed as HTML and shown in an IconLabel whose
 * default colors are replaced; getHref returns the stored target unchanged.
 */
package merchant.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;

import merchant.util.DrawableFactory;
import merchant.util.JsonUtil;

import org.json.JSONObject;

public final class LinkRow extends LinearLayout {
	private String href = null;
	private IconLabel row = null;

	private LinkRow(Context context, String label, String href, Drawable drawable) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		this.href = href;
		row = IconLabel.create(context, drawable);
		// The label is inserted without escaping, so any HTML markup it contains is rendered too.
		row.setText(Html.fromHtml(String.format("<u>%s</u>", new Object[]{label})));
		row.setTextColor(DrawableFactory.createColorStateList(0xff3074ab, 0xff0d3d71));
		addView(row);
	}

	public static final LinkRow create(Context context, JSONObject link, Drawable drawable) {
		LinkRow linkrow = null;
		if(link != null) {
			String label = JsonUtil.getString(link, "label");
			String href = JsonUtil.getString(link, "href");
			linkrow = new LinkRow(context, label, href, drawable);
		}
		return linkrow;
	}

	public final String getHref() {
		return href;
	}

	@SuppressWarnings("deprecation")
	public final void setClickListener(View.OnClickListener listener) {
		if(row != null)
			row.setOnClickListener(listener);
	}
}
