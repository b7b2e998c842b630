/*
 * Horizontal row with an optional fixed-size icon followed by a text label, built only through
 * create. The constructor adds the icon first when a drawable is given, then the label, and
 * offsets the label by a margin only when an icon precedes it. create then applies a 16 sp text
 * size and a default two-state color list. Click listener, text and color are all routed to the
 * label, so clicks on the icon do not reach the listener.
 */
package merchant.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import merchant.style.LayoutMetrics;
import merchant.style.Palette;
import merchant.util.DrawableFactory;

public final class IconLabel extends LinearLayout {
	private Context context;
	private TextView label;

	private IconLabel(Context context, Drawable drawable) {
		super(context);
		this.context = null;
		this.label = null;
		this.context = context;
		setOrientation(LinearLayout.HORIZONTAL);
		if (drawable != null) {
			ImageView iconView = new ImageView(context);
			iconView.setBackgroundDrawable(drawable);
			int iconSize = LayoutMetrics.iconSize;
			android.widget.LinearLayout.LayoutParams iconParams = new android.widget.LinearLayout.LayoutParams(
					iconSize, iconSize);
			iconParams.gravity = Gravity.CENTER_VERTICAL;
			addView(iconView, iconParams);
		}
		label = new TextView(context);
		android.widget.LinearLayout.LayoutParams labelParams = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		labelParams.gravity = Gravity.CENTER_VERTICAL;
		if (drawable != null)
			labelParams.leftMargin = Palette.iconMargin;
		addView(label, labelParams);
	}

	public static IconLabel create(Context context, Drawable drawable) {
		IconLabel iconlabel = new IconLabel(context, drawable);
		if (iconlabel.label != null)
			iconlabel.label.setTextSize(16F);
		// Normal and pressed colors; the two-argument factory reuses pressed for focused and
		// normal for disabled.
		iconlabel.setTextColor(DrawableFactory.createColorStateList(
				0xff004989, 0xffff0000));
		return iconlabel;
	}

	/**
	 * Replaces the layout's own method: the listener goes to the label, not to this container.
	 */
	@SuppressWarnings("deprecation")
	public final void setOnClickListener(
			View.OnClickListener listener) {
		if (label != null)
			label.setOnClickListener(listener);
	}

	public final void setText(CharSequence text) {
		if (label != null)
			label.setText(text);
	}

	public final void setTextColor(ColorStateList colors) {
		if (label != null)
			label.setTextColor(colors);
	}
}
