/*
 * A vertical list of tappable option rows under a title, chosen by a bit set of flags. Setters
 * store values and return this for chaining, but nothing is drawn until buildLayout, which clears
 * the view and rebuilds it from the stored flags, title, row background, icons and labels.
 * buildLayout must therefore be called again after any setter. Each row carries its own flag value
 * in an OptionClickListener, which passes that value to the OptionListener on tap.
 */
package merchant.store;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import merchant.theme.LayoutMetrics;
import merchant.util.DensityUtil;

public class OptionListView extends LinearLayout {
	/**
	 * Boxed copies of LayoutParams.MATCH_PARENT and WRAP_CONTENT.
	 */
	private static final Integer matchParent = -1;
	private static final Integer wrapContent = -2;
	private static final int margin = LayoutMetrics.spacing;
	private Context context;
	/**
	 * Bit set of CardMode values that selects which rows appear; it starts at
	 * CardMode.MODE_DEFAULT.
	 */
	private int flags;
	private String title;
	/**
	 * Background template for rows; each row gets its own copy through the drawable's constant
	 * state.
	 */
	private Drawable icon;
	private TextView titleView;
	/**
	 * Package-private so that OptionClickListener can read it when a row is tapped.
	 */
	OptionListener listener;
	/**
	 * Both maps are keyed by the option flag passed to addOption; a row with no entry gets no icon
	 * or no text.
	 */
	private HashMap<Integer, Drawable> icons;
	private HashMap<Integer, String> labels;

	public OptionListView(Context context) {
		this(context, null);
	}

	public OptionListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OptionListView(Context context,
						  AttributeSet attrs, int defStyleAttr) {
		super(context);
		this.context = context;
		this.flags = CardMode.MODE_DEFAULT;
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Adds one clickable row: the option's icon at the right edge, and its label filling the space
	 * to the icon's left.
	 */
	private void addOption(LinearLayout rowsLayout, int option) {
		float fontSize = LayoutMetrics.textSize;
		RelativeLayout row = new RelativeLayout(this.context);
		row.setClickable(true);
		if (this.icon != null) {
			// newDrawable gives each row its own drawable, so the pressed state of one row does
			// not change the background of the others.
			row.setBackgroundDrawable(this.icon
					.getConstantState().newDrawable());
		}

		row.setOnClickListener(new OptionClickListener(this,
				option));
		rowsLayout.addView(row,
				new LinearLayout.LayoutParams(matchParent.intValue(),
						LayoutMetrics.rowHeight));
		ImageView iconView = new ImageView(this.context);
		// The label's LEFT_OF rule needs the icon to have an id, so the icon's hash code is used
		// as that id.
		iconView.setId(iconView.hashCode());
		if (this.icons != null) {
			Drawable drawable = this.icons.get(Integer.valueOf(option));
			if (drawable != null) {
				iconView.setBackgroundDrawable(drawable);
			}
		}
		// The icon is a fixed 15dp square.
		int iconSize = DensityUtil.dpToPx(this.context, 15.0F);
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				iconSize, iconSize);
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		iconParams.rightMargin = margin;
		row.addView(iconView, iconParams);
		TextView textView = new TextView(this.context);
		textView.setClickable(false);
		textView.setTextSize(fontSize);
		textView.setTextColor(-13421773);
		if (this.labels != null) {
			String label = this.labels.get(Integer.valueOf(option));
			if (label != null) {
				textView.setText(label);
			}
		}
		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
				matchParent.intValue(), wrapContent.intValue());
		labelParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		labelParams.addRule(RelativeLayout.LEFT_OF,
				iconView.getId());
		labelParams.leftMargin = margin;
		row.addView(textView, labelParams);
	}

	public final OptionListView setFlags(int flags) {
		// Zero or negative values are ignored and the previous flags kept; for example,
		// setFlags(0) on a new view leaves the default, and buildLayout then hides the view.
		if (flags> 0) {
			this.flags = flags;
		}
		return this;
	}

	public final OptionListView setIcon(Drawable icon) {
		this.icon = icon;
		return this;
	}

	public final OptionListView setTitle(String title) {
		this.title = title;
		return this;
	}

	public final OptionListView setLabels(HashMap<Integer, String> labels) {
		this.labels = labels;
		return this;
	}

	public final OptionListView setListener(OptionListener listener) {
		this.listener = listener;
		return this;
	}

	public final void buildLayout() {
		// Clears earlier content, so a repeated call rebuilds the list rather than appending to
		// it.
		removeAllViews();
		// Flags exactly equal to the default hide the view and add nothing; any other value is
		// treated as a bit set below.
		if (this.flags == CardMode.MODE_DEFAULT.intValue()) {
			setVisibility(GONE);
			return;
		}
		setVisibility(VISIBLE);
		LinearLayout topDivider;
		LinearLayout.LayoutParams topDividerParams;
		LinearLayout rowsLayout;
		this.titleView = new TextView(this.context);
		this.titleView.setTextColor(-13421773);
		this.titleView.setTextSize(LayoutMetrics.textSize);
		if (this.title != null) {
			this.titleView.setText(this.title);
		}
		this.titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				matchParent.intValue(), wrapContent.intValue());
		layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		layoutParams.topMargin = margin;
		layoutParams.leftMargin = DensityUtil.dpToPx(this.context, 10.0F);
		addView(this.titleView, layoutParams);


		// A one-pixel divider between the title and the rows.
		topDivider = new LinearLayout(this.context);
		topDivider.setBackgroundColor(-3419943);
		topDividerParams = new LinearLayout.LayoutParams(matchParent.intValue(), 1);
		topDividerParams.topMargin = margin;
		addView(topDivider, topDividerParams);
		rowsLayout = new LinearLayout(this.context);
		rowsLayout.setOrientation(LinearLayout.VERTICAL);
		rowsLayout.setBackgroundColor(Color.WHITE);
		addView(rowsLayout,
				new LinearLayout.LayoutParams(matchParent.intValue(), wrapContent.intValue()));
		// Each option is added only when all of its bits are set in flags, always in the order
		// list, link, subtitle.
		int i = this.flags;
		if (CardMode.MODE_LIST.intValue() == (i & CardMode.MODE_LIST
				.intValue())) {
			addOption(rowsLayout, CardMode.MODE_LIST.intValue());
		}
		if (CardMode.MODE_LINK.intValue() == (i & CardMode.MODE_LINK
				.intValue())) {
			addOption(rowsLayout, CardMode.MODE_LINK.intValue());
		}
		if (CardMode.FLAG_SUBTITLE.intValue() == (i & CardMode.FLAG_SUBTITLE
				.intValue())) {
			// The subtitle row gets its own divider, indented 10dp on the left, above it.
			LinearLayout subtitleDivider = new LinearLayout(this.context);
			subtitleDivider.setBackgroundColor(-3419943);
			LinearLayout.LayoutParams subtitleDividerParams = new LinearLayout.LayoutParams(
					matchParent.intValue(), 1);
			subtitleDividerParams.leftMargin = DensityUtil.dpToPx(this.context, 10.0F);
			rowsLayout.addView(subtitleDivider, subtitleDividerParams);
			addOption(rowsLayout, CardMode.FLAG_SUBTITLE.intValue());
		}
		// A closing one-pixel divider, added even when no option bits matched.
		LinearLayout bottomDivider = new LinearLayout(this.context);
		bottomDivider.setBackgroundColor(-3419943);
		LinearLayout.LayoutParams bottomDividerParams = new LinearLayout.LayoutParams(
				matchParent.intValue(), 1);
		addView(bottomDivider, bottomDividerParams);
	}

	public final OptionListView setIcons(HashMap<Integer, Drawable> icons) {
		this.icons = icons;
		return this;
	}

	public static interface OptionListener {
		/**
		 * Receives the tapped row's flag value, which is the same key that row used in the icons
		 * and labels maps.
		 */
		public abstract void onOptionClicked(int aId);
	}
}
