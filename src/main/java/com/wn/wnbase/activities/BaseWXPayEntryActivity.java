/*
 * Receives WeChat SDK callbacks for a payment, shows the outcome in a dialog, and saves whether
 * payment succeeded under the "isNeedFinish" key in the default SharedPreferences before closing.
 * onCreate and onNewIntent both pass the incoming intent to IWXAPI.handleIntent, which calls back
 * onReq or onResp on this activity. The app id used for the API depends on whether the application
 * is in test mode.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wn.wnbase.application.WNBaseApplication;

import com.wn.merchant.R;

public class BaseWXPayEntryActivity extends BaseActivity implements
		IWXAPIEventHandler {

	/**
	 * Created in onCreate and reused by onNewIntent, so onCreate must run first.
	 */
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		if (WNBaseApplication.getInstance().isTestMode()) {
			api = WXAPIFactory.createWXAPI(this,
					"YOUR_WECHAT_TEST_APP_ID");
		} else {
			api = WXAPIFactory.createWXAPI(this,
					"YOUR_WECHAT_APP_ID");
		}
		api.handleIntent(getIntent(), this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent rather than the one that started the
		// activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("MicroMsg.SDKSample.WXPayEntryActivity", "onPayFinish, errCode = " + resp.errCode);
			
		// 5: pay response
		if (resp.getType() == 5) {
			// errCode 0 means success; any other code shows a failure message, with errStr
			// appended unless it is null or the literal text "null".
			if (resp.errCode != 0){
				
				if (resp.errStr != null && !resp.errStr.equals("null"))
					showPayResultDialog(false, "微信支付失败, " + resp.errStr);
				else
					showPayResultDialog(false, "微信支付失败");
			}
			else
				showPayResultDialog(true, "微信支付成功");
		}
	}


	/**
	 * errMsg is the dialog's body text for both success and failure.
	 */
	private void showPayResultDialog(final boolean success, final String errMsg){
		
		final Dialog dialog = new Dialog(BaseWXPayEntryActivity.this);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();
		
		TextView title = (TextView)dialog.findViewById(R.id.text_title);
		title.setText("微信支付");
		TextView text = (TextView)dialog.findViewById(R.id.text);
		text.setText(errMsg);

		TextView button1 = (TextView)dialog.findViewById(R.id.button1);
		// Only one button is shown, so the dialog offers just a confirm action.
		button1.setVisibility(View.GONE);
		
		TextView button2 = (TextView)dialog.findViewById(R.id.button2);
		button2.setText(getString(R.string.confirm));
		button2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseWXPayEntryActivity.this);
				SharedPreferences.Editor editor = defaultSharedPreferences.edit();
				// Only the confirm button writes the flag and finishes the activity; a dialog
				// dismissed any other way does neither.
				editor.putBoolean("isNeedFinish", success);
				editor.apply();
				dialog.dismiss();
				finish();
			}			
		});
		dialog.show();
		
	}
}
