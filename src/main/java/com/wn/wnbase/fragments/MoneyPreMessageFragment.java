/*
 * Builds the form for a cash-type business message and turns its inputs into two outputs.
 * onCreateView inflates the form layout and passes it to the inherited initViews, which supplies
 * the edit texts and checkbox used here. getMessageContent packs the title, content, summary,
 * expiry flag, template type, optional dates and optional image into one JSON string. onPreview
 * sends the same values as Intent extras to MoneyMessageActivity. Both read the shared state
 * returned by getState().
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wn.wnbase.activities.MoneyMessageActivity;
import com.wn.merchant.R;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 生意消息中钱的消息内容填写的界面
 */
public class MoneyPreMessageFragment extends BusinessPreMessageFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.page_pre_money_message_form, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    protected String getMessageContent() {
        // Both values start as null, so any exception from the JSON puts is swallowed and the
        // method returns null instead of a partial string.
        JSONObject jo = null;
        String s = null;
        try {
            jo = new JSONObject();
            jo.put("title", titleEditText.getText().toString().trim());
            jo.put("content", contentEditText.getText().toString().trim());
            jo.put("summary", summaryEditText.getText().toString().trim());
            // The expiry flag is always written as a boolean, but the start and end dates are
            // added only when it is checked and the matching calendar is non-null.
            jo.put("expire_date", expireFlagCheckbox.isChecked());
            jo.put("template_type", getState().mTemplateType);
            if (expireFlagCheckbox.isChecked()) {
                if (getState().mStartDate != null)
                    jo.put("start_date", (getState().mStartDate.getTimeInMillis() - TimeZone.getDefault().getRawOffset()) / 1000);
                if (getState().mEndDate != null)
                    jo.put("end_date", (getState().mEndDate.getTimeInMillis() - TimeZone.getDefault().getRawOffset()) / 1000);
            }
            // The images array is added only for a non-empty file name and holds a single object
            // keyed img_normal.
            if (!TextUtils.isEmpty(imageFileName)) {
                JSONArray images = new JSONArray();
                JSONObject jobj = new JSONObject();
                jobj.put("img_normal", imageFileName);
                images.put(jobj);
                jo.put("images", images);
            }
            s = jo.toString();
        } catch (Exception e) {
        }
        return s;
    }

    @Override
    protected Object[][] getFormData() {
        // Each row pairs an input widget with its display label and the rule string "required", so
        // all three text fields carry that rule.
        return new Object[][]{
                {titleEditText, getString(R.string.title), "required"},
                {summaryEditText, getString(R.string.summary), "required"},
                {contentEditText, getString(R.string.content), "required"}
        };
    }

    @Override
    protected void onPreview() {
        Intent previewIntent = new Intent(activity, MoneyMessageActivity.class);
        previewIntent.putExtra("title", titleEditText.getText().toString().trim());
        previewIntent.putExtra("content", contentEditText.getText().toString().trim());
        // A locally picked image path is sent as image_uri and wins; otherwise the pre-message's
        // default image goes as image_name; with neither, no image extra is set.
        if (getState().mMessageImagePath != null)
            previewIntent.putExtra("image_uri", getState().mMessageImagePath);
        else if (getState().mPreMessage != null && getState().mPreMessage.getDefaultImagePath() != null)
            previewIntent.putExtra("image_name", getState().mPreMessage.getDefaultImagePath());
        previewIntent.putExtra("summary", summaryEditText.getText().toString().trim());
        previewIntent.putExtra("expire_date", expireFlagCheckbox.isChecked());
        previewIntent.putExtra("template_type", getState().mTemplateType);
        if (expireFlagCheckbox.isChecked()) {
            if (getState().mStartDate != null)
                previewIntent.putExtra("start_date", getState().mStartDate.getTimeInMillis());
            if (getState().mEndDate != null)
                previewIntent.putExtra("end_date", getState().mEndDate.getTimeInMillis());
        }
        startActivity(previewIntent);
    }

    @Override
    protected String getMessageType() {
        return "cash";
    }
}
