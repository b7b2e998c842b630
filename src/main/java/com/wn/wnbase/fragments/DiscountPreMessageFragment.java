/*
 * Builds a coupon message from the form fields inherited from BusinessPreMessageFragment.
 * getMessageContent serialises title, content, summary, expiry flag, template type, optional start
 * and end dates and an optional image name into JSON. onPreview sends the same values as extras to
 * DiscountMessageActivity, and getFormData names the three required fields with their labels.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wn.wnbase.activities.DiscountMessageActivity;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import com.wn.merchant.R;

public class DiscountPreMessageFragment extends BusinessPreMessageFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(
                R.layout.page_pre_discount_message_form, container, false);
		
		initViews(layout);
		
		return layout;
	}

	/**
	 * Builds the message JSON and returns null if building it throws. Dates are sent in seconds
	 * after subtracting the default zone's raw offset. Example: 1,000,000,000,000 ms in a +8h zone
	 * gives (1,000,000,000,000 − 28,800,000) / 1000 = 999,971,200. The dates are added only when
	 * the expiry box is checked and the date is set.
	 */
	@Override
	protected String getMessageContent() {
		String imageData = null;
		
		try {
			JSONObject json = new JSONObject();
			
			json.put("title", titleEditText.getText().toString().trim());
			json.put("content",contentEditText.getText().toString().trim());
			json.put("summary", summaryEditText.getText().toString().trim());
			json.put("expire_date", expireFlagCheckbox.isChecked());
			json.put("template_type", getState().mTemplateType);
			if(expireFlagCheckbox.isChecked()) {
				if(getState().mStartDate != null)
					json.put("start_date", (getState().mStartDate.getTimeInMillis() - TimeZone.getDefault().getRawOffset())/1000);
				if(getState().mEndDate != null)
                	json.put("end_date", (getState().mEndDate.getTimeInMillis() - TimeZone.getDefault().getRawOffset())/1000);
			}
			
			// Both branches add the same single img_normal entry. Without base64 data, the entry
			// is added only when imageFileName is non-empty.
			if(imageBase64 != null) {
				JSONArray jsonArray = new JSONArray();
				JSONObject imgJSON = new JSONObject();
				imgJSON.put("img_normal", imageFileName);
				jsonArray.put(imgJSON);
				json.put("images", jsonArray);
			} else {
				if(!TextUtils.isEmpty(imageFileName)) {
					JSONArray jsonArray = new JSONArray();
					JSONObject imgJSON = new JSONObject();
					imgJSON.put("img_normal", imageFileName);
					jsonArray.put(imgJSON);
					json.put("images", jsonArray);
				}
			}
			
			imageData = json.toString();
		} catch(Exception e) {
			
		}
		
		return imageData;
	}

	/**
	 * Each row holds a field, its label and the rule "required" for title, summary and content.
	 */
	@Override
	protected Object[][] getFormData() {
		
		Object[][] formData = new Object[][] {
				{ titleEditText, getString(R.string.title), "required" },
				{ summaryEditText, getString(R.string.summary), "required" },
				{ contentEditText, getString(R.string.content), "required" } };
		
		return formData;
	}
	
	/**
	 * Passes the dates in raw milliseconds here, unlike the seconds in getMessageContent. A picked
	 * image path takes precedence over the pre-message's default image name.
	 */
	@Override
	protected void onPreview() {
		Intent discountIntent = new Intent(activity,
				DiscountMessageActivity.class);
		
		discountIntent.putExtra("title", titleEditText.getText().toString().trim());
		
		discountIntent.putExtra("content",contentEditText.getText().toString().trim());
		
		if(getState().mMessageImagePath != null) {
			discountIntent.putExtra("image_uri", getState().mMessageImagePath);
		} else if(getState().mPreMessage != null) {
			if(getState().mPreMessage.getDefaultImagePath() != null) {
				discountIntent.putExtra("image_name", getState().mPreMessage.getDefaultImagePath());
			}
		}
		
		discountIntent.putExtra("summary", summaryEditText.getText().toString().trim());
		
		discountIntent.putExtra("expire_date", expireFlagCheckbox.isChecked());
		discountIntent.putExtra("template_type", getState().mTemplateType);
		if(expireFlagCheckbox.isChecked()) {
			if(getState().mStartDate != null)
				discountIntent.putExtra("start_date", getState().mStartDate.getTimeInMillis());
			if(getState().mEndDate != null)
				discountIntent.putExtra("end_date", getState().mEndDate.getTimeInMillis());
		}
		
		startActivity(discountIntent);
	}

	@Override
	protected String getMessageType() {
		// Identifies this form's messages as coupons.
		return "coupon";
	}

}
