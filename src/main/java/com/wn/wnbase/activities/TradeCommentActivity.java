/*
 * Lets a user write and submit a comment with a one-to-five star rating for a trade. onCreate
 * reads the entity, account and trade ids from the intent, then wires the star toggles, a live
 * remaining-characters hint and a publish button. Publishing checks length and rating, then sends
 * the comment through TradeManager with this activity as the HttpCallback. onStart, onResult and
 * onFailure then drive a StateView overlay and the user feedback. A successful reply opens a
 * confirmation dialog whose button returns RESULT_OK, posts an event and closes the screen.
 */
package com.wn.wnbase.activities;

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
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.TradeManager;

import java.lang.ref.WeakReference;

import merchant.common.StateView;
import merchant.event.Tagged;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.wn.merchant.R;
import merchant.session.BaseResponse;

public class TradeCommentActivity extends BaseActivity implements HttpDataManager.HttpCallback {

	private Button publishButton;
	private EditText commentContent;
	private TextView maxCharsHint;
	
	/**
	 * Five toggles that form the rating; the toggle at index i stands for i + 1 stars.
	 */
	private ToggleButton[] starButtons;
	private DisplayImageOptions imageOptions;
	private TradeManager commentManager;
	
	private int entityId;
	private int accountId;
	private int tradeId;
	private StateView stateView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_trade_comment_form);
		setupActionBar();
		setTitle(getString(R.string.write_trade_comment));
		
		imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_hd_avatar)
			.showImageOnFail(R.drawable.default_hd_avatar)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(10))
			.build();
		 
		Intent intent = getIntent();
		// Without an intent there are no ids to comment on, so the screen closes at once with
		// RESULT_CANCELED and result=false.
		if (intent == null) {
			Intent data = new Intent();
			data.putExtra("result", false);
			setResult(RESULT_CANCELED, data);
			finish();
			return;
		}
		
		// Missing extras default to 0.
		accountId = intent.getIntExtra("account_id", 0);
		entityId = intent.getIntExtra("entity_id", 0);
		tradeId = intent.getIntExtra("trade_id", 0);
		commentManager = new TradeManager(this.getLifecycleTracker());
		
		initViews();
	}
	
	
	
	/**
	 * Counts the checked toggles; because updateStars checks a prefix, this equals the clicked
	 * index plus one.
	 */
	private int countStars() {
		int count = 0;
		
		for (int i = 0 ; i < 5 ; i ++) {
			if (starButtons[i].isChecked())
				count++;
		}
		
		return count;
	}
	
	/**
	 * Checks every toggle up to and including index count and clears the rest. For example, count
	 * 2 checks toggles 0, 1 and 2, giving three stars. Index 0 is always checked, so once any star
	 * is clicked the rating cannot drop back to zero.
	 */
	private void updateStars(int count) {
		for (int i = 0 ; i < 5; i ++) {
			ToggleButton button = starButtons[i];
			if (i <= count)
				button.setChecked(true);
			else
				button.setChecked(false);
		}
	}

	private void initViews() {
		
		
		starButtons = new ToggleButton[5];
		starButtons[0] =  (ToggleButton) findViewById(R.id.start_button_1);
		starButtons[1] =  (ToggleButton) findViewById(R.id.start_button_2);
		starButtons[2] =  (ToggleButton) findViewById(R.id.start_button_3);
		starButtons[3] =  (ToggleButton) findViewById(R.id.start_button_4);
		starButtons[4] =  (ToggleButton) findViewById(R.id.start_button_5);
		
		for (int i = 0 ; i < 5 ; i ++) {
			final ToggleButton button = starButtons[i];
			// The tag records the toggle's position, so the click handler knows which star was
			// pressed.
			button.setTag(new Integer(i));
			button.setOnClickListener( new View.OnClickListener() {

				public void onClick(View v) {
					// The toggle has already flipped itself on click; updateStars then overrides
					// that. Clicking an already lit star therefore keeps it lit and clears only
					// the stars after it.
					Integer tag = (Integer) button.getTag();
					updateStars(tag.intValue());
				}
			} ); 
		}
		
		
		commentContent = (EditText) findViewById(R.id.comment_content);
		maxCharsHint = (TextView) findViewById(R.id.trade_Comment_max_chars_hint);
		// The placeholder is filled with 300 before any typing, so the hint starts with the full
		// allowance.
		showMaxCharsHint(getString(R.string.trade_comment_max_chars_hint).replace("{MAX_COUNT}","300"));
		publishButton = (Button) findViewById(R.id.publish_comment_button);
		
		commentContent.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			public void afterTextChanged(Editable s) {
				// The remaining count is 300 minus the current length. Typing is not capped here,
				// so past 300 characters the hint shows a negative number.
				int max_num = 300;
				int num = max_num - s.length();
				
				String text = getString(R.string.trade_comment_max_chars_hint);
				showMaxCharsHint(text.replace("{MAX_COUNT}", ""+num));
			}
		});
		
		publishButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Comments shorter than 16 characters are rejected before the rating is checked.
				if (commentContent.length() < 16) {
					showToast(getString(R.string.trade_comment_lack_words));
					return;
				}
				
				int stars = countStars();
				if (stars == 0) {
					showAlert(getString(R.string.star_validate),
							getString(R.string.please_select_star));
					return;
				}
				
				// The callback is wrapped in a WeakReference, which by itself does not keep the
				// activity reachable while the request runs. Replies arrive in onStart, onResult
				// and onFailure.
				commentManager.addComment(entityId, tradeId, countStars(), commentContent.getText().toString(),
						new WeakReference<HttpDataManager.HttpCallback>(TradeCommentActivity.this));
				
			}
		});
		
		RelativeLayout containView = (RelativeLayout) findViewById(R.id.container_view);
		// StateView is created last, and the callbacks below use it, so a request must only start
		// after initViews has run.
		stateView = new StateView(this, containView);
	}
	
	/**
	 * Colors the text between the first and second space, so the hint text needs at least two
	 * spaces around the number. For "a 300 b", index1 is 1, index2 is 5 and the span covers
	 * characters 2 to 4, which is "300".
	 */
	private void showMaxCharsHint(String text) {
		
		SpannableString spannable = new SpannableString(text);
		
		int index1 = text.indexOf(" ");
		int index2 = text.indexOf(" ", index1+1);
		
		ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#1188BA"));	
		spannable.setSpan(span, index1+1, index2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		maxCharsHint.setText(spannable);
	}
	
	
	@Override
	public void onStop() {
		super.onStop();			
	}

	
	@Override
	public void onStart(String action) {
		// Loading state is shown here and cleared again in onResult or onFailure.
		stateView.setState(StateView.ViewState.STATE_LOADING);
	}	

	@Override
	public void onResult(String from_action, Boolean success, String message, Object result) {
		// The loading overlay is cleared first, whatever the outcome.
		stateView.setState(StateView.ViewState.STATE_NULL);
		TradeManager manager = this.commentManager;

		 // Only add_comment replies are handled; other actions end here once the overlay is
		 // cleared.
		 if (from_action.equalsIgnoreCase("add_comment")) {
			
			if (!success) {
				
				showToastWithDuration(getString(R.string.send_trade_comment_failure), Toast.LENGTH_LONG);
				return;
			
			} else {
				// On transport success the body is expected to be a BaseResponse. Its code,
				// compared to "success" ignoring case, decides between the dialog and a toast that
				// appends the server's error message.
				BaseResponse response = (BaseResponse)result;
				if (response.getCode().equalsIgnoreCase("success")) {
					showSuccessDialog();
					return;
				} else {
					showToastWithDuration(getString(R.string.send_trade_comment_failure)+response.getError_message(), Toast.LENGTH_LONG);
					return;
				}
			}
		}

	}
	
	public void showSuccessDialog()  {
		
	 	final Dialog dialog = new Dialog(this);
	 	dialog.getWindow();
    	// The no-title feature must be requested before setContentView, otherwise Android rejects
    	// the request.
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.register_coupon_confirm_layout);
    	dialog.setTitle("");
    	dialog.show();
    	
    	TextView title = (TextView) dialog.findViewById(R.id.text_title);
    	title.setText("成功");
    	TextView text = (TextView) dialog.findViewById(R.id.text);
    	text.setText("你的评论已成功提交");
    	
    	// Only the confirm button is kept, so the dialog has a single way out.
    	TextView cancel = (TextView) dialog.findViewById(R.id.button1);
    	cancel.setVisibility(View.GONE);
    	
    	TextView comfirm = (TextView) dialog.findViewById(R.id.button2);
    	
    	comfirm.setText("确定");
    	
    	comfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				dialog.dismiss();
				
				
				// The screen closes only from here, after the user confirms, returning RESULT_OK
				// with result=true and posting a Tagged(6, 2) event on the global config.
				Intent data = new Intent();
				data.putExtra("result", true);
				setResult(RESULT_OK, data);
				WNBaseApplication.getGlobalConfig().post( new Tagged(6, 2));
				finish();
			}
		});
    	
		dialog.show();
	}
	
	@Override
	public void onFailure(String from_action, int code) {
		// A failed request logs the action and code, clears the loading overlay and shows the code
		// to the user.
		Log.d("WNTradeCommentActivity","didFailRequest " + from_action + " code = " + code);
		stateView.setState(StateView.ViewState.STATE_NULL);
		showToast(getString(R.string.server_error) + ", code:"+code);
	}

}
