/*
 * A vertical form section that stacks a header, a middle area, a full-width confirm button and a
 * footer, with subclasses filling the header, middle and footer through abstract hooks.
 * buildLayout must run before setButtonBackground has any effect, and before onInputLocked or
 * hideHeader, because both use views that buildLayout creates. A confirm click goes through
 * SelectionClickListener, which reads getItemType, getPayment and getVariant and passes them to
 * the PayCallback set by setSelectionListener. Of the InputFormView.Listener callbacks, only
 * onInputLocked acts: it toggles the button.
 */
package merchant.store;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import merchant.theme.LayoutMetrics;
import merchant.theme.Palette;
import merchant.util.DensityUtil;
import merchant.util.DrawableFactory;
import merchant.widget.InputFormView;

/**
 * 表单的子项目视图
 *
 */
public abstract class FormItemView extends LinearLayout implements InputFormView.Listener {
	/**
	 * 确认按钮点击时回调
	 */
	public static interface PayCallback {
		public abstract void onSelected(int itemType, boolean noPayment,
										int variant, InputFormView.FieldValues payment);

	}
	/**
	 * 链接点击时回调（标题和地址）
	 */
	public static interface ResultListener {
		public abstract void onResult(String title, String href);

	}

	/**
	 * Spacing value from the theme metrics, shared with subclasses.
	 */
	protected static final int spacing = LayoutMetrics.spacing;
	/**
	 * Set and read by subclasses; UserNameItemView reads it while building its header, so it must
	 * be set before buildLayout.
	 */
	protected String title;
	protected String buttonText;
	protected ResultListener resultListener;
	/**
	 * Read by SelectionClickListener on each confirm click; while it is null, clicks do nothing.
	 */
	protected PayCallback selectionListener;
	/**
	 * Null until buildLayout creates it, so onInputLocked throws if called earlier.
	 */
	private Button confirmButton;
	private RelativeLayout headerLayout;

	protected Context context;

	public FormItemView(Context context) {
		this(context, null);
	}

	public FormItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FormItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		// Only the context reaches the superclass, so attrs and defStyleAttr are ignored.
		super(context);
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Returns the string under key, or null when json is null or the key is missing or not
	 * readable; the JSON exception is printed, not rethrown.
	 */
	protected static String getJsonString(JSONObject json, String key){
		String val = null;
		if (json != null){
			try {
				val = json.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return val;
	}
	/**
	 * Applies the theme text size and a four-state color list; a null view is ignored.
	 */
	protected static void styleTextView(TextView textView){
		if (textView != null){
			textView.setTextSize(LayoutMetrics.textSize);
			ColorStateList list = DrawableFactory.createColorStateList(-10705958,
					-5846275, -5846275, -6710887);
			textView.setTextColor(list);
		}
	}
	/**
	 * Null and the zero-length string both count as empty; a whitespace-only string does not.
	 */
	protected static boolean isEmpty(String val){
		return val == null || val.length() == 0;
	}

	/**
	 * 创建布局
	 */
	public final void buildLayout() {
		// Adds four rows in a fixed order (header, middle, button, footer) and calls each subclass
		// hook as its row is attached.
		final int margin = Palette.sectionMargin;
		final int rightMargin = DensityUtil.dpToPx(this.context, 10f);
		headerLayout = new RelativeLayout(context);

		LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		addView(headerLayout, headerLayoutParams);
		addHeaderContent(headerLayout);

		RelativeLayout contentLayout = new RelativeLayout(context);
		addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addMiddleContent(contentLayout);

		RelativeLayout buttonLayout = new RelativeLayout(context);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.topMargin = margin;

		addView(buttonLayout, buttonLayoutParams);
		confirmButton = new Button(context);

		// getButtonText is read only once, here, so later changes to the text do not update the
		// button.
		confirmButton.setText(getButtonText());

		ColorStateList list = DrawableFactory.createColorStateList(LayoutMetrics.buttonTextColor,
				LayoutMetrics.buttonTextColorPressed,
				LayoutMetrics.buttonTextColorPressed,
				LayoutMetrics.buttonTextColorDisabled);

		confirmButton.setTextColor(list);
		confirmButton.setTextSize(LayoutMetrics.buttonTextSize);
		// The listener reads the subclass's payment data when the button is clicked, not now.
		confirmButton.setOnClickListener(new SelectionClickListener(this));

		RelativeLayout.LayoutParams confirmButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutMetrics.rowHeight);
		confirmButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		confirmButtonParams.topMargin = margin;
		// The same 10dp inset on both sides keeps the full-width button off the section edges.
		confirmButtonParams.rightMargin = rightMargin;
		confirmButtonParams.leftMargin = rightMargin;

		buttonLayout.addView(confirmButton, confirmButtonParams);
		RelativeLayout footerLayout = new RelativeLayout(context);

		// Reuses the button row's params object, so the footer also gets the section top margin.
		addView(footerLayout, buttonLayoutParams);
		addFooterContent(footerLayout);

		// Checked last, after addMiddleContent has created the subclass's input views, so
		// isButtonEnabled can inspect them.
		confirmButton.setEnabled(isButtonEnabled());
	}

	public final void setButtonBackground(Drawable btnBackground) {
		// Ignored before buildLayout or when the drawable is null.
		if (confirmButton != null && btnBackground != null) {
			confirmButton.setBackgroundDrawable(btnBackground);
		}
	}

	public abstract void addHeaderContent(RelativeLayout aLayout);

	/**
	 * onMessage, onAlert and onFieldValues ignore their input and are final, so subclasses cannot
	 * react to them.
	 */
	@Override
	public final void onMessage(String message) {
	}

	@Override
	public final void onAlert(String title, String message) {
	}

	@Override
	public final void onFieldValues(InputFormView.FieldValues values) {

	}

	public final void setSelectionListener(PayCallback aSelectionListener) {
		this.selectionListener = aSelectionListener;
	}

	public final void setResultListener(ResultListener aResultListener) {
		this.resultListener = aResultListener;
	}

	@Override
	public final void onInputLocked(boolean aForbidden) {
		// A locked form disables the button and an unlocked one enables it, replacing the
		// isButtonEnabled result set in buildLayout.
		confirmButton.setEnabled(!aForbidden);
	}

	public abstract int getItemType();

	public abstract void addMiddleContent(RelativeLayout aLayout);

	public abstract InputFormView.FieldValues getPayment();

	public abstract void addFooterContent(RelativeLayout aLayout);

	/**
	 * Sent as the variant with each confirm click; 0 unless a subclass overrides it.
	 */
	public int getVariant() {
		return 0;
	}

	public abstract String getButtonText();

	public abstract boolean isButtonEnabled();

	protected final void hideHeader() {
		// Throws if called before buildLayout, which creates headerLayout.
		headerLayout.setVisibility(GONE);
	}
}
