/*
 * A form section for entering a user name and password, with a title in the header, an
 * InputFormView in the middle and two optional HTML link labels in the footer. The user-name field
 * is prefilled with the last user stored in a private shared-preferences file. The label setters
 * work before or after buildLayout: before, they only store data for addFooterContent; after, they
 * update the built text views and show the footer row. The input view is released when the section
 * is detached from its window.
 */
package merchant.store;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import merchant.strings.ResourceStrings;
import merchant.theme.LayoutMetrics;
import merchant.util.DensityUtil;
import merchant.widget.InputFormView;

/**
 * 用户名和密码输入的表单项
 * 
 */
public final class UserNameItemView extends FormItemView {
	/**
	 * 获取表单结构.
	 * @param userName 用户Name.
	 * @return 表单结构
	 */
	private static JSONArray buildFields(String userName) {
		// Builds two field specs: a user name and a password. The user name is prefilled with
		// userName when non-empty and is limited by the regexp. Any exception is swallowed and the
		// array built so far is returned.
		JSONArray fields = new JSONArray();
		try {
			JSONObject field = new JSONObject();
			field.put("label", "");
			field.put("name", "user_name");
			if (!isEmpty(userName)) {
				field.put("value", userName);
			}
			fields.put(field);
			field.put("regexp", "[.@_A-Za-z0-9]{1,64}");
			field.put("type", "user_name");
			field.put("tip", "");
			field.put("placeholder", ResourceStrings.instance.userNameHint);
			field = new JSONObject();
			field.put("label", "");
			field.put("name", "password");
			field.put("type", "password");
			field.put("placeholder", ResourceStrings.instance.passwordHint);
			fields.put(field);
		} catch (Exception e) {
		}
		return fields;
	}

	private TextView leftLabelView;

	private TextView rightLabelView;

	/**
	 * Only the "label" string of each object is read here.
	 */
	JSONObject leftLabelData;
	JSONObject rightLabelData;
	/**
	 * The footer row, stored by addFooterContent so that the label setters can show it later; null
	 * until then.
	 */
	private RelativeLayout rowLayout;
	private InputFormView userNameView;

	public UserNameItemView(Context context) {
		super(context);
	}

	public final UserNameItemView setLeftLabel(JSONObject data) {
		leftLabelData = data;
		// Before the footer is built there is no view to update, and addFooterContent reads the
		// stored data later.
		if (leftLabelView != null) {
			String label = getJsonString(leftLabelData, "label");
			// An empty label leaves the current text and row visibility unchanged, so a setter
			// never hides the row.
			if (!TextUtils.isEmpty(label)) {
				leftLabelView.setText(Html.fromHtml(label));
				if (rowLayout != null) {
					rowLayout.setVisibility(View.VISIBLE);
				}
			}
		}
		return this;
	}

	@Override
	public final void addHeaderContent(RelativeLayout layout) {
		TextView titleView = new TextView(this.context);
		// Uses the title set through setTitle before buildLayout; calling setTitle later does not
		// update this view.
		titleView.setText(this.title);
		titleView.setTextSize(LayoutMetrics.textSize);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params.leftMargin = DensityUtil.dpToPx(this.context, 10.0F);
		layout.addView(titleView, params);
	}

	@Override
	public final int getItemType() {
		// Sent as the item type with every confirm click.
		return CardMode.MODE_LINK;
	}

	public final UserNameItemView setRightLabel(JSONObject data) {
		rightLabelData = data;
		if (rightLabelView != null) {
			String label = getJsonString(rightLabelData, "label");
			if (!TextUtils.isEmpty(label)) {
				rightLabelView.setText(Html.fromHtml(label));
				if (rowLayout != null) {
					rowLayout.setVisibility(View.VISIBLE);
				}
			}
		}
		return this;
	}

	@Override
	public final void addMiddleContent(
			RelativeLayout layout) {
		// The key "last_user" defaults to "", and buildFields treats an empty value as nothing to
		// prefill.
		String lastUserName = this.context.getSharedPreferences(
				"UnionPayPluginEx.pref", Context.MODE_PRIVATE).getString("last_user", "");
		// This section is the form's listener, so lock changes reach onInputLocked and toggle the
		// confirm button.
		userNameView = new InputFormView(this.context, buildFields(lastUserName), this);
		layout.addView(userNameView);
	}

	@Override
	public final InputFormView.FieldValues getPayment() {
		InputFormView.FieldValues userData = null;
		if (userNameView != null) {
			// Before addMiddleContent runs this returns null, which SelectionClickListener reports
			// as noPayment true.
			userData = userNameView.getFieldValues();
		}
		return userData;
	}

	public final UserNameItemView setTitle(String title) {
		this.title = title;
		return this;
	}

	@Override
	public final void addFooterContent(
			RelativeLayout layout) {
		// The left and right labels each get their own click listener and sit at opposite edges,
		// each inset 10dp.
		String label = getJsonString(leftLabelData, "label");
		leftLabelView = new TextView(this.context);
		styleTextView(leftLabelView);
		if (!TextUtils.isEmpty(label)) {
			leftLabelView.setText(Html.fromHtml(label));
		}
		leftLabelView.setOnClickListener(new LinkClickListener2(this));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params.leftMargin = DensityUtil.dpToPx(this.context, 10.0F);

		layout.addView(leftLabelView, params);

		final int margin = DensityUtil.dpToPx(this.context, 10.0F);

		label = getJsonString(rightLabelData, "label");
		rightLabelView = new TextView(context);
		styleTextView(rightLabelView);
		if (!TextUtils.isEmpty(label)) {
			rightLabelView.setText(Html.fromHtml(label));
		}
		rightLabelView.setOnClickListener(new AltLinkClickListener(this));

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params.rightMargin = margin;
		layout.addView(rightLabelView, params);

		// The row is hidden only when both labels are empty; for example, a right label "Help"
		// with no left label keeps it visible.
		if ((TextUtils.isEmpty(label))
				&& (TextUtils.isEmpty(getJsonString(leftLabelData, "label")))) {
			layout.setVisibility(View.GONE);
		}
		this.rowLayout = layout;
	}

	public final UserNameItemView setButtonText(String buttonText) {
		this.buttonText = buttonText;
		return this;
	}

	@Override
	public final String getButtonText() {
		return this.buttonText;
	}

	@Override
	public final boolean isButtonEnabled() {
		// Enabled when no input view exists yet or the form reports itself complete; buildLayout
		// checks this once, at its end.
		if (userNameView == null || userNameView.isComplete()) {
			return true;
		} else {
			return false;
		}

	}

	public final String getUserName() {
		// Returns "" instead of null when the input view has not been built.
		return this.userNameView != null ? this.userNameView.getValue("user_name")
				: "";
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		TextUtils.isEmpty(getUserName());
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Frees the input form's resources when the section leaves the window.
		if (this.userNameView != null) {
			this.userNameView.release();
		}
	}
}
