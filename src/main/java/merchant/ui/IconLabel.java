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
			ImageView imageview = new ImageView(context);
			imageview.setBackgroundDrawable(drawable);
			int iconSize = LayoutMetrics.iconSize;
			android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(
					iconSize, iconSize);
			layoutparams.gravity = Gravity.CENTER_VERTICAL;
			addView(imageview, layoutparams);
		}
		label = new TextView(context);
		android.widget.LinearLayout.LayoutParams layoutparams1 = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutparams1.gravity = Gravity.CENTER_VERTICAL;
		if (drawable != null)
			layoutparams1.leftMargin = Palette.iconMargin;
		addView(label, layoutparams1);
	}

	public static IconLabel create(Context context, Drawable drawable) {
		IconLabel iconlabel = new IconLabel(context, drawable);
		if (iconlabel.label != null)
			iconlabel.label.setTextSize(16F);
		iconlabel.setTextColor(DrawableFactory.createColorStateList(
				0xff004989, 0xffff0000));
		return iconlabel;
	}

	@SuppressWarnings("deprecation")
	public final void setOnClickListener(
			View.OnClickListener onclicklistener) {
		if (label != null)
			label.setOnClickListener(onclicklistener);
	}

	public final void setText(CharSequence charsequence) {
		if (label != null)
			label.setText(charsequence);
	}

	public final void setTextColor(ColorStateList colorstatelist) {
		if (label != null)
			label.setTextColor(colorstatelist);
	}
}
