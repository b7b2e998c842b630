package merchant.store;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import merchant.theme.LayoutMetrics;
import merchant.util.DensityUtil;

/**
 * Vertical list of up to three option rows, selected by bit flags. Nothing is shown until
 * buildLayout runs.
 */
public class OptionListView extends LinearLayout {
	private static final Integer matchParent = -1;
	private static final Integer wrapContent = -2;
	private static final int margin = LayoutMetrics.spacing;
	private Context context;
	private int flags;
	private String title;
	private Drawable icon;
	private TextView titleView;
	OptionListener listener;
	private HashMap<Integer, Drawable> icons;
	private HashMap<Integer, String> labels;

	public OptionListView(Context paramContext) {
		this(paramContext, null);
	}

	public OptionListView(Context paramContext, AttributeSet paramAttributeSet) {
		this(paramContext, paramAttributeSet, 0);
	}

	public OptionListView(Context paramContext,
						  AttributeSet paramAttributeSet, int paramInt) {
		super(paramContext);
		this.context = paramContext;
		// Starts at MODE_DEFAULT, which makes buildLayout hide the whole view.
		this.flags = CardMode.MODE_DEFAULT;
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * The option value is the key into icons and labels and is also the value reported on click. A
	 * missing entry leaves the icon or text blank.
	 */
	private void addOption(LinearLayout paramLinearLayout, int irUpearent) {
		float fontSize = LayoutMetrics.textSize;
		RelativeLayout localRelativeLayout = new RelativeLayout(this.context);
		localRelativeLayout.setClickable(true);
		// A new drawable from the constant state gives each row its own instance instead of
		// sharing one.
		if (this.icon != null) {
			localRelativeLayout.setBackgroundDrawable(this.icon
					.getConstantState().newDrawable());
		}

		localRelativeLayout.setOnClickListener(new OptionClickListener(this,
				irUpearent));
		paramLinearLayout.addView(localRelativeLayout,
				new LinearLayout.LayoutParams(matchParent.intValue(),
						LayoutMetrics.rowHeight));
		ImageView localImageView = new ImageView(this.context);
		// An id is needed so the label can be placed LEFT_OF the icon.
		localImageView.setId(localImageView.hashCode());
		if (this.icons != null) {
			Drawable drawable = this.icons.get(Integer.valueOf(irUpearent));
			if (drawable != null) {
				localImageView.setBackgroundDrawable(drawable);
			}
		}
		int iconSize = DensityUtil.dpToPx(this.context, 15.0F);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				iconSize, iconSize);
		layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		layoutParams2.rightMargin = margin;
		localRelativeLayout.addView(localImageView, layoutParams2);
		TextView textView = new TextView(this.context);
		// Not clickable, so taps on the text reach the row's click listener.
		textView.setClickable(false);
		textView.setTextSize(fontSize);
		textView.setTextColor(-13421773);
		if (this.labels != null) {
			String label = this.labels.get(Integer.valueOf(irUpearent));
			if (label != null) {
				textView.setText(label);
			}
		}
		RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(
				matchParent.intValue(), wrapContent.intValue());
		localLayoutParams1.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		localLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		// The text spans from the left edge up to the 15dp icon on the right.
		localLayoutParams1.addRule(RelativeLayout.LEFT_OF,
				localImageView.getId());
		localLayoutParams1.leftMargin = margin;
		localRelativeLayout.addView(textView, localLayoutParams1);
	}

	public final OptionListView setFlags(int param) {
		// Zero and negative values are ignored and the previous flags are kept.
		if (param> 0) {
			this.flags = param;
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
		// Cleared first, so repeated calls rebuild the rows rather than append to them.
		removeAllViews();
		// With MODE_DEFAULT the view is set to GONE and left empty.
		if (this.flags == CardMode.MODE_DEFAULT.intValue()) {
			setVisibility(8);
			return;
		}
		setVisibility(0);
		LinearLayout layout1;
		LinearLayout.LayoutParams localLayoutParams3;
		LinearLayout localLinearLayout2;
		this.titleView = new TextView(this.context);
		this.titleView.setTextColor(-13421773);
		this.titleView.setTextSize(LayoutMetrics.textSize);
		if (this.title != null) {
			this.titleView.setText(this.title);
		}
		// 19 is Gravity.CENTER_VERTICAL | Gravity.LEFT.
		this.titleView.setGravity(19);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				matchParent.intValue(), wrapContent.intValue());
		layoutParams.gravity = 19;
		layoutParams.topMargin = margin;
		layoutParams.leftMargin = DensityUtil.dpToPx(this.context, 10.0F);
		addView(this.titleView, layoutParams);


		layout1 = new LinearLayout(this.context);
		layout1.setBackgroundColor(-3419943);
		// One-pixel divider above the rows.
		localLayoutParams3 = new LinearLayout.LayoutParams(-1, 1);
		localLayoutParams3.topMargin = margin;
		addView(layout1, localLayoutParams3);
		localLinearLayout2 = new LinearLayout(this.context);
		localLinearLayout2.setOrientation(1);
		localLinearLayout2.setBackgroundColor(-1);
		addView(localLinearLayout2,
				new LinearLayout.LayoutParams(-1, -2));
		// An option is added only when all of its bits are set in flags. Rows always appear in
		// list, link, subtitle order.
		int i = this.flags;
		if (CardMode.MODE_LIST.intValue() == (i & CardMode.MODE_LIST
				.intValue())) {
			addOption(localLinearLayout2, CardMode.MODE_LIST.intValue());
		}
		if (CardMode.MODE_LINK.intValue() == (i & CardMode.MODE_LINK
				.intValue())) {
			addOption(localLinearLayout2, CardMode.MODE_LINK.intValue());
		}
		if (CardMode.FLAG_SUBTITLE.intValue() == (i & CardMode.FLAG_SUBTITLE
				.intValue())) {
			// The subtitle row gets its own divider, inset 10dp on the left, separating it from
			// the rows above.
			LinearLayout localLinearLayout3 = new LinearLayout(this.context);
			localLinearLayout3.setBackgroundColor(-3419943);
			LinearLayout.LayoutParams localLayoutParams2 = new LinearLayout.LayoutParams(
					-1, 1);
			localLayoutParams2.leftMargin = DensityUtil.dpToPx(this.context, 10.0F);
			localLinearLayout2.addView(localLinearLayout3, localLayoutParams2);
			addOption(localLinearLayout2, CardMode.FLAG_SUBTITLE.intValue());
		}
		// Closing one-pixel divider below the rows.
		LinearLayout layout2 = new LinearLayout(this.context);
		layout2.setBackgroundColor(-3419943);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				-1, 1);
		addView(layout2, layoutParams2);
	}

	public final OptionListView setIcons(HashMap<Integer, Drawable> icons) {
		this.icons = icons;
		return this;
	}

	public static interface OptionListener {
		public abstract void onOptionClicked(int aId);
	}
}
