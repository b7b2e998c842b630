/*
 * A non-cancelable dialog built from one inflated layout that holds a title header, a content
 * frame and positive and negative buttons. Callers place their view in the frame with setContent
 * or setContentWithPadding. The standard setContentView overloads are redirected or throw, and the
 * layout itself is installed once through super.setContentView.
 */
package com.wn.wnbase.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.wn.merchant.R;

public class CommonDialog extends Dialog {

	protected Button positiveButton;
	protected Button negativeButton;
	protected FrameLayout contentContainer;
	protected View buttonBarDivider;
	protected View buttonDivider;

	protected DialogTitleView titleView;
	protected View dialogView;

	/**
	 * Default content padding in pixels, read from the global_dialog_padding dimension.
	 */
	private final int padding;

	/**
	 * A ready-made button listener that just closes whichever dialog it is attached to.
	 */
	protected OnClickListener dismissListener = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	public CommonDialog(Context context, int theme) {
		super(context, theme);

		padding = (int) getContext().getResources().getDimension(
				R.dimen.global_dialog_padding);

		initViews(context);
	}

	@SuppressLint("InflateParams")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void initViews(Context context) {

		// Because the dialog is not cancelable, the framework's back handling does nothing, so
		// onBackPressed below dismisses explicitly.
		setCancelable(false);

		// Must be requested before any content view is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogView = LayoutInflater.from(context).inflate(
				R.layout.dialog_common, null);
		titleView = (DialogTitleView) dialogView
				.findViewById(R.id.dialog_header);

		contentContainer = (FrameLayout) dialogView
				.findViewById(R.id.content_container);

		buttonBarDivider = dialogView
				.findViewById(R.id.button_bar_divider);

		buttonDivider = dialogView
				.findViewById(R.id.button_divder);

		positiveButton = (Button) dialogView
				.findViewById(R.id.positive_bt);

		negativeButton = (Button) dialogView
				.findViewById(R.id.negative_bt);

		if (Build.VERSION.SDK_INT >= 11) {
		}

		// Goes to the superclass directly, since this class's own setContentView overloads refuse
		// views.
		super.setContentView(dialogView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		dismiss();
	}

	public void setContent(View contentView) {
		setContentWithPadding(contentView, padding);
	}

	public void setContentWithPadding(View contentView, int pad) {
		// Any previous content is removed, so each call replaces the content rather than stacking
		// it.
		contentContainer.removeAllViews();
		contentContainer.setPadding(pad, pad, pad, pad);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		contentContainer.addView(contentView, lp);
	}

	@Override
	public void setContentView(int layoutResID) {
		// The layout id is ignored, and the frame is cleared with a null view.
		setContent((View) null);
	}

	@Override
	public void setContentView(View view) {
		// Hands off to the two-argument overload, so any view passed here ends in an Error.
		setContentView(null, null);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		throw new Error("Dialog: User setContent (View view) instead!");
	}

	@Override
	public void setTitle(int resId) {
		String title = getContext().getResources().getString(resId);
		setTitle(title);
	}

	@Override
	public void setTitle(CharSequence title) {
		// A null or empty title hides the header entirely instead of showing a blank bar.
		if (title != null && title.length() > 0) {
			titleView.titleTv.setText(title);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}
	}

}
