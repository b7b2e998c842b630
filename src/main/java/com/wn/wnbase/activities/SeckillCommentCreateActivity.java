/*
 * Lets the user rate a trade with one to five stars, write a comment and send it through
 * TradeManager.addSeckillComment, with the activity itself as the HttpCallback. onCreate reads
 * "trade_no" from the intent, then initViews wires the star toggles, a live remaining-characters
 * hint and the publish button. The request's onStart, onResult and onFailure callbacks drive the
 * StateView overlay. On a "success" response a dialog appears, and its OK button sets RESULT_OK
 * with "result" true, posts a Tagged event with tag 12 on the global bus and closes the screen.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.TradeManager;

import java.lang.ref.WeakReference;

import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.event.Tagged;
import merchant.session.BaseResponse;

public class SeckillCommentCreateActivity extends BaseActivity implements HttpCallback {

    /**
     * Five toggles in screen order; after any star tap, exactly those up to and including the
     * tapped one are checked.
     */
    private ToggleButton[] starButtons;
    private EditText commentInput;
    private TextView maxCharsHint;
    private Button publishButton;
    /**
     * Taken as is from the "trade_no" extra and sent unchanged with the comment; getStringExtra
     * gives null when the extra is absent.
     */
    private String tradeNo;
    private TradeManager commentManager;
    private StateView stateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_trade_comment_form);
        setupActionBar();
        setTitle(getString(R.string.write_trade_comment));

        Intent intent = getIntent();
        // Without an intent there is no trade number to comment on, so the form closes at once
        // with RESULT_CANCELED and "result" false.
        if (intent == null) {
            Intent retData = new Intent();
            retData.putExtra("result", false);
            setResult(RESULT_CANCELED, retData);
            finish();
            return;
        }
        tradeNo = intent.getStringExtra("trade_no");

        // The manager is built with this screen's lifecycle tracker and is reused for every
        // publish tap.
        commentManager = new TradeManager(getLifecycleTracker());

        initViews();

    }

    /**
     * Because setStarRating always checks a prefix of the buttons, this count equals the tapped
     * index plus one; tapping the third star gives 3.
     */
    private int getSelectedStarCount() {
        int selectedCount = 0;
        for (int i = 0; i < 5; i++) {
            if (starButtons[i].isChecked()) {
                selectedCount++;
            }
        }

        return selectedCount;
    }

    /**
     * Index 2 checks buttons 0, 1 and 2 and unchecks 3 and 4. Tapping an already checked star
     * leaves it checked, because this runs after the toggle flips itself and checks it again.
     */
    private void setStarRating(int selectedIndex) {
        for (int i = 0; i < 5; i++) {
            ToggleButton selectedButton = starButtons[i];
            if (i <= selectedIndex) {
                selectedButton.setChecked(true);
                continue;
            }
            selectedButton.setChecked(false);
        }
    }

    private void initViews() {
        starButtons = new ToggleButton[5];
        starButtons[0] = (ToggleButton)this.findViewById(R.id.start_button_1);
        starButtons[1] = (ToggleButton)this.findViewById(R.id.start_button_2);
        starButtons[2] = (ToggleButton)this.findViewById(R.id.start_button_3);
        starButtons[3] = (ToggleButton)this.findViewById(R.id.start_button_4);
        starButtons[4] = (ToggleButton)this.findViewById(R.id.start_button_5);

        for (int i = 0; i < 5; i++) {
            final ToggleButton button = starButtons[i];
            // The tag carries the star index into the click listener, which reads it back to set
            // the rating.
            button.setTag(new Integer(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer selectedIndex = (Integer) button.getTag();
                    setStarRating(selectedIndex);
                }
            });
        }
        commentInput = (EditText) findViewById(R.id.comment_content);

        maxCharsHint = (TextView) findViewById(R.id.trade_Comment_max_chars_hint);

        // The template holds a {MAX_COUNT} placeholder; before any typing it shows the full 300.
        String template = getString(R.string.trade_comment_max_chars_hint);
        template = template.replace("{MAX_COUNT}", "300");
        setMaxCharsHint(template);

        publishButton = (Button) findViewById(R.id.publish_comment_button);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The hint shows 300 minus the current length, redrawn after every edit; 42 typed
                // characters give 258.
                int maxCount = 300;
                final int currentCount = editable.length();
                int leftCount = maxCount - currentCount;
                String template = getString(R.string.trade_comment_max_chars_hint);
                template = template.replace("{MAX_COUNT}", "" + leftCount);
                setMaxCharsHint(template);
            }
        });

        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int inputCount = commentInput.length();
                int starCount = getSelectedStarCount();

                // Only the star count is checked; the comment text may be empty and is still sent.
                if (starCount == 0) {
                    showAlert(getString(R.string.star_validate),
                            getString(R.string.please_select_star));
                    return;
                }

                // The callback is passed as a WeakReference, so the pending request holds no
                // strong reference to this activity.
                commentManager.addSeckillComment(tradeNo, getSelectedStarCount(),
                        commentInput.getText().toString(), new WeakReference<HttpCallback>(SeckillCommentCreateActivity.this));
            }
        });

        // The StateView draws its loading state over this container while a request runs.
        RelativeLayout containerView = (RelativeLayout) this.findViewById(R.id.container_view);
        stateView = new StateView(SeckillCommentCreateActivity.this, containerView);
    }

    /**
     * Colours the text between the first and the second space, so the template must keep its
     * number set off by single spaces; "left 258 chars" colours only "258".
     */
    private void setMaxCharsHint(String maxCharsText) {
        SpannableString ss = new SpannableString(maxCharsText);

        int start = maxCharsText.indexOf(" ");
        int end = maxCharsText.indexOf(" ", start + 1);

        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#1188BA")), start + 1, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        maxCharsHint.setText(ss);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart(String tag) {
        // Called when the request starts; the loading overlay stays up until onResult or onFailure
        // clears it.
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String tag, Boolean result, String errorMesage, Object data) {
        // The overlay is cleared before the tag is checked, so any finished request hides it.
        stateView.setState(StateView.ViewState.STATE_NULL);
        TradeManager tradeManager = commentManager;
        if (tag.equalsIgnoreCase("add_seckill_comment")) {
            // A transport-level failure shows the server's message if there is one, otherwise a
            // generic failure text, and the form stays open for another try.
            if (!result) {
                if (errorMesage != null) {
                    showToast(errorMesage);
                } else {
                    showToastWithDuration(getString(R.string.send_seckill_comment_failure), Toast.LENGTH_LONG);
                }
                return;
            }
            // A response whose code is anything other than "success", ignoring case, appends the
            // server's error message to the failure toast.
            BaseResponse response = (BaseResponse) data;
            if (response.getCode().equalsIgnoreCase("success")) {
                showSuccessDialog();
            } else {
                showToastWithDuration(getString(R.string.send_seckill_comment_failure)
                         + response.getError_message(), Toast.LENGTH_LONG);
                return;
            }
        }
    }

    /**
     * The dialog reuses a confirmation layout, hides its first button and relabels the second. The
     * screen stays open until that button is tapped; dismissing the dialog any other way leaves no
     * result set.
     */
    public void showSuccessDialog() {
        final Dialog dialog = new Dialog(this);
        Window window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");

        dialog.show();

        TextView title = (TextView) dialog.findViewById(R.id.text_title);
        title.setText("成功");

        TextView content = (TextView) dialog.findViewById(R.id.text);
        content.setText("你的评论已成功提交");

        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setVisibility(View.GONE);

        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button2.setText("确定");

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The caller receives RESULT_OK with "result" true. The Tagged event with tag 12
                // is what SeckillCommentListActivity.dataChange turns into its refresh flag.
                Intent retData = new Intent();
                retData.putExtra("result", true);
                setResult(Activity.RESULT_OK, retData);

                // tell listeners that the seckill comments have changed
                WNBaseApplication.getGlobalConfig().post(new Tagged(12, 2));
                finish();
            }
        });

        dialog.show();

    }

    @Override
    public void onFailure(String stage, int code) {
        // Unlike onResult, this path reports only the failing stage and numeric code, shown to the
        // user after the server-error text.
        Log.d("SeckillCommentCreateActivity", "didFailRequest " + stage + " code = " + code);
        stateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
    }
}
