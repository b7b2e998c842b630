/*
 * Edits a recommendation pre-message by adding two selections to the business pre-message form: a
 * referee right and a referant right, each a message id plus an amount string. The selections live
 * in a RightsState kept as the base class's persistent state, so getRecommendData can cast
 * whatever createPersistentState made. Each panel opens MoneyPreMessageListActivity with request
 * code 1000 or 1001, and the returned id and amount go through setRightMessage, which also updates
 * the matching label. canSubmit blocks submission until both ids are non-zero, and
 * getMessageContent serialises the form and both rights to JSON.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.activities.MoneyPreMessageListActivity;
import com.wn.wnbase.activities.RecommendMessageActivity;

import java.util.TimeZone;

import merchant.premsg.PreMessage;
import com.wn.merchant.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推介信息编辑Fragment
 */
public class RecommendPreMessageFragment extends BusinessPreMessageFragment {

	/**
	 * Adds the two rights to the base form state. An id of 0 means nothing has been chosen, and an
	 * amount may be null.
	 */
	private static class RightsState extends BusinessPreMessageFragment.FragmentState {
		private int mRefereeRight;
		private int mReferantRight;
		private String mReferantRightAmount;
		private String mRefereeRightAmount;
	}

	private TextView refereeRightLabel;
	private TextView referantRightLabel;

	@Override
	public FragmentState getState() {
		return getRecommendData();
	}

	/**
	 * The cast holds because createPersistentState below returns a RightsState.
	 */
	public RightsState getRecommendData() {
		return (RightsState) getPersistentState();
	}

	@Override
	protected PersistentState createPersistentState() {
		return new RightsState();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_recommend_message_form, container, false);
		initViews(view);
		return view;
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		refereeRightLabel = (TextView) view.findViewById(R.id.referee_right_label);
		referantRightLabel = (TextView) view.findViewById(R.id.referant_right_label);
		LinearLayout refereeRightPanel = (LinearLayout) view.findViewById(R.id.referee_right_panel);
		refereeRightPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), MoneyPreMessageListActivity.class);
				// This starts the picker on the activity rather than the fragment, so the result
				// is delivered to the activity's onActivityResult. It reaches this fragment's
				// handler only if that activity passes it on.
				getActivity().startActivityForResult(intent, 1000);
			}
		});

		LinearLayout referantRightPanel = (LinearLayout) view.findViewById(R.id.referant_right_panel);
		referantRightPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), MoneyPreMessageListActivity.class);
				getActivity().startActivityForResult(intent, 1001);
			}
		});
	}

	@Override
	protected String getMessageContent() {
		// Any exception while the JSON is being built is caught, and the method then returns null
		// instead of content.
		try {
			JSONObject dataJson = new JSONObject();
			dataJson.put("title", titleEditText.getText().toString().trim());
			dataJson.put("content", contentEditText.getText().toString().trim());
			dataJson.put("summary", summaryEditText.getText().toString().trim());
			dataJson.put("referee_right_message_id", getRecommendData().mRefereeRight);
			dataJson.put("referant_right_message_id", getRecommendData().mReferantRight);
			dataJson.put("referee_right_amount", getRecommendData().mRefereeRightAmount);
			dataJson.put("referant_right_amount", getRecommendData().mReferantRightAmount);
			dataJson.put("expire_date", expireFlagCheckbox.isChecked());
			dataJson.put("template_type", getRecommendData().mTemplateType);
			if (expireFlagCheckbox.isChecked()) {
				if (getRecommendData().mStartDate != null) {
					// Dates are sent as whole seconds after subtracting the default zone's raw
					// offset, which leaves out daylight saving. For example, in a +8 h zone the
					// offset is 28,800,000 ms, so the instant moves back 28,800 s before the
					// division by 1000.
					int offset = TimeZone.getDefault().getRawOffset();
					dataJson.put(
							"start_date",
							(getRecommendData().mStartDate.getTimeInMillis() - offset) / 1000);
				}
				if (getRecommendData().mEndDate != null) {
					int offset = TimeZone.getDefault().getRawOffset();
					dataJson.put(
							"end_date",
							(getRecommendData().mEndDate.getTimeInMillis() - offset) / 1000);
				}
			}
			// Only the single uploaded file name is sent, as a one-element images array keyed
			// img_normal; with no file name the images key is left out.
			if (!TextUtils.isEmpty(imageFileName)) {
				JSONArray imageJson = new JSONArray();
				JSONObject imageObj = new JSONObject();
				imageObj.put("img_normal", imageFileName);
				imageJson.put(imageObj);
				dataJson.put("images", imageJson);
			}
			return dataJson.toString();
		} catch (Exception exception) {
		}
		return null;
	}

	@Override
	protected Object[][] getFormData() {
		// Each row pairs an input with its label and the rule required, covering the title,
		// summary and content fields.
		return new Object[][] {
				{titleEditText, getString(R.string.title), "required"},
				{summaryEditText, getString(R.string.summary), "required"},
				{contentEditText, getString(R.string.content), "required"},
		};
	}

	@Override
	protected void onPreview() {
		Intent intent = new Intent(activity, RecommendMessageActivity.class);
		intent.putExtra("title", titleEditText.getText().toString().trim());
		intent.putExtra("content", contentEditText.getText().toString().trim());
		intent.putExtra("summary", summaryEditText.getText().toString().trim());
		// A newly picked image path takes priority over the pre-message's default image; if
		// neither exists, no image extra is sent. Unlike getMessageContent, the dates here are raw
		// milliseconds with no zone shift.
		if (getRecommendData().mMessageImagePath != null) {
			intent.putExtra("image_uri", getRecommendData().mMessageImagePath);
		} else {
			if (getRecommendData().mPreMessage != null
					&& getRecommendData().mPreMessage.getDefaultImagePath() != null) {
				intent.putExtra("image_name", getRecommendData().mPreMessage.getDefaultImagePath());
			}
		}
		intent.putExtra("expire_date", expireFlagCheckbox.isChecked());
		intent.putExtra("template_type", getRecommendData().mTemplateType);
		if (expireFlagCheckbox.isChecked()) {
			if (getRecommendData().mStartDate != null) {
				intent.putExtra("start_date", getRecommendData().mStartDate.getTimeInMillis());
			}
			if (getRecommendData().mEndDate != null) {
				intent.putExtra("end_date", getRecommendData().mEndDate.getTimeInMillis());
			}
		}
		startActivity(intent);
	}

	@Override
	protected void bindPreMessage(PreMessage preMessage) {
		super.bindPreMessage(preMessage);
		// The ids and amounts are copied into state and then passed back through setRightMessage,
		// which stores them again and refreshes both labels.
		getRecommendData().mRefereeRight = preMessage.getRefereeRightMessageId();
		getRecommendData().mRefereeRightAmount = preMessage.getRefereeRightAmount();
		getRecommendData().mReferantRight = preMessage.getReferantRightMessageId();
		getRecommendData().mReferantRightAmount = preMessage.getReferantRightAmount();
		setRightMessage(1000,
				getRecommendData().mRefereeRight, getRecommendData().mRefereeRightAmount);
		setRightMessage(1001,
				getRecommendData().mReferantRight, getRecommendData().mReferantRightAmount);
	}

	public void setRightMessage(int requestCode, int messageId, String amount) {
		String format = getString(R.string.recomm_right_string);
		String value;
		// The string resource holds an {{amount}} placeholder. An amount of 50 replaces it with
		// 50, and a null amount removes it.
		if (amount != null) {
			value = format.replace("{{amount}}", amount);
		} else {
			value = format.replace("{{amount}}", "");
		}
		// 1001 selects the referant side; 1000 and every other code go to the referee side.
		if (requestCode == 1001) {
			getRecommendData().mReferantRight = messageId;
			getRecommendData().mReferantRightAmount = amount;
			referantRightLabel.setText(value);
		} else {
			getRecommendData().mRefereeRight = messageId;
			getRecommendData().mRefereeRightAmount = amount;
			refereeRightLabel.setText(value);
		}
	}
	
	@Override
	protected String getMessageType() {
		return "recom";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1000: referee right, 1001: referant right
		if ((requestCode == 1000
				|| requestCode == 1001)
				&& resultCode == Activity.RESULT_OK) {
			// A result without message_id gives 0, which canSubmit treats as no choice; a missing
			// amount is passed on as null.
			setRightMessage(requestCode,
				data.getIntExtra("message_id", 0),
				data.getStringExtra("amount"));
		}
	}

	@Override
	protected boolean canSubmit() {
		// The referee choice is checked first, so when both are missing only the referee toast
		// appears.
		if (getRecommendData().mRefereeRight == 0) {
			Toast.makeText(activity, getString(R.string.referee_right_required),
				Toast.LENGTH_LONG).show();
		} else if (getRecommendData().mReferantRight == 0) {
			Toast.makeText(activity, getString(R.string.referant_right_required),
				Toast.LENGTH_LONG).show();
		} else {
			return true;
		}
		return false;
	}

}
