/*
 * Scans QR codes with the camera and acts on the decoded text. The camera is opened only once the
 * activity is resumed and the preview surface exists; the CaptureHandler then decodes frames and
 * calls onDecodeResult. When started for a result, the activity returns the text and bitmap to its
 * caller; otherwise it reads the JSON "function" field and either opens a matching screen or sends
 * a PublicWelfareManager request whose reply comes back through onResult or onFailure. In test
 * mode only spot product codes are accepted. Each decode plays a beep and vibrates.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.view.ViewfinderView;
import com.wn.wnbase.activities.order.AccountTradeDetailActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.PublicWelfareManager;
import com.wn.wnbase.managers.TradeManager;
import com.wn.wnbase.util.FontUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import com.wn.merchant.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import merchant.camera.CameraManager;
import merchant.catalog2.TradeResponse;
import merchant.decode.CaptureHandler;
import merchant.decode.InactivityTimer;
import merchant.json.JsonParser2;
import merchant.session.AppState;
import merchant.session.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity class for zxing clients.
 */
public class CaptureActivity extends BaseActivity implements
		SurfaceHolder.Callback, HttpCallback,
		CaptureHandler.DecodeListener {

	/**
	 * Created in initCamera and quit and cleared in onPause, so it is null while the activity is
	 * paused.
	 */
	private CaptureHandler handler;

	private ViewfinderView viewfinderView;
	/**
	 * Tells onResume whether the surface survived a pause; set in surfaceCreated and cleared in
	 * surfaceDestroyed.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	/**
	 * Created once here, notified on every decode, and shut down in onDestroy.
	 */
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * Recomputed on every onResume from the ringer mode.
	 */
	private boolean playBeep;
	private boolean vibrate;
	private TradeManager dataManager;
	/**
	 * Stays null until handleRegisterMessage reads a message type from a scanned code.
	 */
	private String messageType;
	/**
	 * Cleared at the start of each handleScanResult, so a failed parse leaves it null.
	 */
	private String scanFunction = null;
	private String pendingText = null;
	private PublicWelfareManager welfareManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.zxing_page_capture);
		// CameraManager.get() in initCamera and onPause depends on this init having run.
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

		dataManager = new TradeManager(getLifecycleTracker());
		welfareManager = new PublicWelfareManager(getLifecycleTracker());

		setupActionBar();
		setTitle(getString(R.string.scan_qr_code));
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarmask));
		TextView statusView = (TextView) findViewById(R.id.status_view);
		statusView.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
		statusView.setText(getString(R.string.msg_default_status));

		// Stays false until surfaceCreated, so onResume waits for the surface callback before
		// opening the camera.
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists.
			// Therefore surfaceCreated() won't be called, so init the camera
			// here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate ringer modes turn the beep off; vibration stays on regardless.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		// Creates the player only when beeping is on and no player exists yet.
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The decode handler is stopped before the camera driver closes, so no frame is decoded
		// against a closed camera.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		// Shuts down the timer and releases the player before the base class teardown.
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDecodeResult(Result rawResult, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		String result = rawResult.getText();
		// Empty decoded text only shows a toast; nothing is returned or dispatched.
		if (TextUtils.isEmpty(result)) {
			Toast.makeText(this,
					getResources().getString(R.string.scan_failed),
					Toast.LENGTH_SHORT).show();
		} else if (getCallingActivity() != null) {
			finishWithResult(new Intent().putExtra("result", result).putExtra("bitmap", barcode));
		} else {
			handleScanResult(result, barcode);
		}
	}

	private void handleScanResult(String result, Bitmap barcode) {
		JSONObject jobj = null;
		scanFunction = null;
		pendingText = null;
		Log.d("CaptureActivity", "Result = " + result);
		if (!TextUtils.isEmpty(result)) {
			try {
				// Any parse failure or missing "function" key is swallowed, leaving scanFunction
				// empty.
				jobj = JsonParser2.parse(result);
				scanFunction = jobj.getString("function");
			} catch (Exception e) {
			}
		}

		// Text that is not JSON with a function, such as a plain URL, is shown as a long toast.
		if (TextUtils.isEmpty(scanFunction)) {
			Toast.makeText(CaptureActivity.this, result, Toast.LENGTH_LONG)
					.show();
			return;
		} else if ("followEntity".equalsIgnoreCase(scanFunction)) {
			// followEntity codes are ignored
		} else {

			// This check comes after the followEntity branch, so followEntity codes are ignored
			// even in test mode; every other function ends here while test mode is on.
			if (WNBaseApplication.getInstance().isTestMode()) {
				// In test mode only spot product codes are accepted, and only
				// for accounts that own an entity
				if (AppState.getInstance().getAccountInfo()
						.getHas_owner_entity() == 1
						&& "spotproduct_scanqrcode"
								.equals(scanFunction)) {
					try {
						String biz_no = jobj.getString("biz_no");
						if (!TextUtils.isEmpty(biz_no)) {						

								// The reply for this request is handled in onResult under the
								// "scanqrcode" action, which opens the gift dialog.
								welfareManager.scanQrCode(biz_no,
										new WeakReference<HttpCallback>(CaptureActivity.this));

						} else {
							showToast("无效的二维码");
						}
					} catch (JSONException e) {
						showToast("无效的二维码");
					}
					
				} else {
					showAlert("错误", "此账号不支持扫描该种类型二维码");
				}
				return;
			}

			// These function names are compared case-insensitively; only spotproduct_scanqrcode
			// needs an exact match.
			if ("payImmediately".equalsIgnoreCase(scanFunction)) {
				openTradeDetail(jobj);
			}// 处理注册跳转action
			else if ("registerMessage".equalsIgnoreCase(scanFunction)) {
				handleRegisterMessage(jobj);
			}
			else if ("registerTrade".equalsIgnoreCase(scanFunction)) {
				openRegisterTrade(jobj);
			} // 处理券核销跳转action
			else if ("scanVoucherQR".equalsIgnoreCase(scanFunction)) {
				openUseTicket(jobj);
			} else if ("spotproduct_scanqrcode".equals(scanFunction)) {
				try {
					String biz_no = jobj.getString("biz_no");
					if (!TextUtils.isEmpty(biz_no)) {
						
							welfareManager.scanQrCode(biz_no,
									new WeakReference<HttpCallback>(CaptureActivity.this));

					} else {
						showToast("无效的二维码");
					}
				} catch (JSONException e) {
					showToast("无效的二维码");
				}
			}
		}
	}

	/**
	 * 领取礼物的dialog
	 */
	private void showReceiveGiftDialog(final String bizNo){
		// Confirming sends a claim request; its reply is handled in onResult under the "claim"
		// action.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("扫码成功");
		dialog.setMessage("点击确认领取礼物");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				welfareManager.claimWelfare(bizNo, new WeakReference<HttpCallback>(CaptureActivity.this));
			}	
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {			
			}
		});
		dialog.show();			
	}
	
	/**
	 * 兑换成功dialog
	 */
	private void showExchangeSuccessDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("扫码成功");
		dialog.setMessage("礼物兑换成功");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {				
			}	
		});

		dialog.show();			
	}
	
	private void openUseTicket(JSONObject jobj) {
		try {
			// A missing biz_no throws here and shows the invalid_biz_no message with the exception
			// text.
			String biz_no = jobj.getString("biz_no");
			Intent intent = new Intent(CaptureActivity.this,
					UseTicketConfirmActivity.class);
			intent.putExtra("biz_no", biz_no);
			startActivity(intent);
		} catch (JSONException e) {
			showToastWithDuration(getResources().getString(
					R.string.invalid_biz_no) + ", " + e.getLocalizedMessage(),
					Toast.LENGTH_LONG);
		}
	}

	private void openRegisterTrade(JSONObject jobj) {
		try {
			// accountID must be readable as an int and name must exist; any failure shows the
			// invalid_trade_info message.
			int account_id = jobj.getInt("accountID");
			String user_name = jobj.getString("name");
			Intent intent = new Intent(CaptureActivity.this,
					RegisterTradeActivity.class);
			intent.putExtra("account_id", account_id);
			intent.putExtra("user_name", user_name);
			// Request code 2000 is matched in onActivityResult, which shows the returned "result"
			// text.
			startActivityForResult(intent, 2000);
		} catch (Exception e) {
			Log.e("CaptureActivity", String.valueOf(e.getLocalizedMessage()));
			showToastWithDuration(
					getResources().getString(R.string.invalid_trade_info)
							+ ", " + e.getLocalizedMessage(), Toast.LENGTH_LONG);
		}
	}

	private void openTradeDetail(JSONObject jobj) {

		try {// 打开交易详情
			// Only trade_no is read from the code; a missing key shows the invalid_biz_no message.
			String tradeNo = jobj.getString("trade_no");
			Intent intent = new Intent(CaptureActivity.this,
					AccountTradeDetailActivity.class);
			intent.putExtra("trade_no", tradeNo);
			intent.putExtra("order_type", 3);
			intent.putExtra("invoke_source", 1);
			startActivity(intent);
		} catch (Exception e) {
			showToastWithDuration(getResources().getString(R.string.invalid_biz_no)+ ", " + e.getLocalizedMessage(), Toast.LENGTH_LONG);
		}
	}

	private void handleRegisterMessage(JSONObject jobj) {
		int account_id;
		String messageType;
		int message_id;
		String messageFrom;
		int entity_id;
		try {
			// All five keys are required; any missing or mistyped key falls to the catch and shows
			// invalid_trade_message.
			account_id = jobj.getInt("accountID");
			messageType = jobj.getString("messageType");
			message_id = jobj.getInt("orgMessageID");
			messageFrom = jobj.getString("messageFrom");
			entity_id = jobj.getInt("entityID");
			// Kept in the field because onResult and onFailure use it to choose messages for the
			// later register_coupon reply.
			this.messageType = messageType;
			// The code must name the current entity, or only a toast is shown.
			if (entity_id != AppState.getInstance().getEntity()
					.getEntity_id()) {
				showToastWithDuration(getResources().getString(
						R.string.not_current_entity_distribute_message),
						Toast.LENGTH_LONG);
			} else {
				// cash and coupon open the same screen with the same extras and differ only in the
				// toast; any other type does nothing.
				if (messageType.equalsIgnoreCase("cash")) {
					showToastWithDuration(
							getResources().getString(
									R.string.register_money_message_success),
							Toast.LENGTH_LONG);
					Intent intent = new Intent(CaptureActivity.this, RegisterCouponActivity.class);
					intent.putExtra("message_id", message_id);
					intent.putExtra("message_from", messageFrom);
					intent.putExtra("message_type", messageType);
					intent.putExtra("entity_id", entity_id);
					intent.putExtra("account_id", account_id);
					// The user name is passed empty because the code carries none.
					intent.putExtra("user_name", "");
					startActivity(intent);
				}
				if (messageType.equalsIgnoreCase("coupon")) {
					showToastWithDuration(
							getResources().getString(
									R.string.register_discount_message_success),
							Toast.LENGTH_LONG);
					Intent intent = new Intent(CaptureActivity.this, RegisterCouponActivity.class);
					intent.putExtra("message_id", message_id);
					intent.putExtra("message_from", messageFrom);
					intent.putExtra("message_type", messageType);
					intent.putExtra("entity_id", entity_id);
					intent.putExtra("account_id", account_id);
					intent.putExtra("user_name", "");
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			Log.e("CaptureActivity", String.valueOf(e.getMessage()));
			showToastWithDuration(
					getResources()
							.getString(R.string.invalid_trade_message),
					Toast.LENGTH_LONG);
		}
	}

	@Override
	public void finishWithResult(Intent data) {
		// Returns RESULT_OK with the decoded data to the calling activity and closes the scanner.
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void openUrl(String url) {

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(intent);
	}

	/**
	 * If the driver cannot be opened, the method returns with no handler, so nothing is decoded
	 * until the next attempt.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		// An existing handler is kept rather than replaced.
		if (handler == null) {
			handler = new CaptureHandler(this, decodeFormats, characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard stops a second surfaceCreated call from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag makes the next onResume wait for surfaceCreated again.
		hasSurface = false;
	}

	@Override
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	@Override
	public Handler getMainHandler() {
		// Returns null between onPause and the next successful initCamera.
		return handler;
	}

	@Override
	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	private void initBeepSound() {
		// The player is prepared once and reused for every beep, since beepListener rewinds it
		// after each play.
		if (playBeep && mediaPlayer == null) {
			// Play the beep on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				// The beep plays at a tenth of full volume.
				mediaPlayer.setVolume(0.1f, 0.1f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// When loading fails the player is dropped, so playBeepAndVibrate skips the sound
				// but still vibrates.
				mediaPlayer = null;
			}
		}
	}

	private void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrates for 200 milliseconds per decode.
			vibrator.vibrate(200L);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	@Override
	public void onStart(String tag) {

	}

	@Override
	public void onResult(String action, Boolean dataValid, String errorString,
			Object data) {
		// register_coupon is matched case-insensitively; the scanqrcode and claim actions need
		// exact matches.
		if (action.equalsIgnoreCase("register_coupon")) {
			if (!dataValid) {
				showToastWithDuration(errorString, Toast.LENGTH_SHORT);
			} else {
				// The request counts as successful only when the response code is "success";
				// toasts then depend on messageType.
				if (((BaseResponse) data).getCode().equals("success")) {
					if (messageType.equalsIgnoreCase("cash")) {
						showToastWithDuration(
								getResources().getString(
										R.string.register_money_message_success),
								Toast.LENGTH_LONG);
					} else if (messageType.equalsIgnoreCase("coupon")) {
						showToastWithDuration(
								getResources().getString(
										R.string.register_discount_message_success),
								Toast.LENGTH_LONG);
					}
				} else {
					if (messageType.equalsIgnoreCase("cash")) {
						showToastWithDuration(
								getResources().getString(
										R.string.register_money_message_failure),
								Toast.LENGTH_LONG);
					} else if (messageType.equalsIgnoreCase("coupon")) {
						showToastWithDuration(
								getResources().getString(
										R.string.register_discount_message_failure),
								Toast.LENGTH_LONG);
					}
				}
			}
		} 
		else {
			if(action.equals("scanqrcode")){
				if(!dataValid){
					if(TextUtils.isEmpty(errorString)){
						// Falls back to a default message when the server gives no error text.
						errorString = "扫码失败";
					}
					
					showToast(errorString);
					
				}else{
					// The trade_biz_no from the scan reply is passed to the gift dialog, which
					// uses it for the claim request.
					String bizNo = ((TradeResponse)data).trade_biz_no;
				
					showReceiveGiftDialog(bizNo);
				}
			}
			
			if(action.equals("claim")){
				if(!dataValid){
					if(TextUtils.isEmpty(errorString)){
						// Falls back to a default message when the server gives no error text.
						errorString = "兑换失败";
					}
					
					showToast(errorString);
					
				}else{					
					showExchangeSuccessDialog();
				}
			}
		}
	}

	@Override
	public void onFailure(String action, int code) {
		// Only register_coupon failures show a message; failures of other actions produce none.
		if (action.equalsIgnoreCase("register_coupon")) {
			if (messageType.equalsIgnoreCase("cash")) {
				showToastWithDuration(getResources().getString(
						R.string.register_money_message_failure),
						Toast.LENGTH_LONG);
			} else if (messageType.equalsIgnoreCase("coupon")) {
				showToastWithDuration(getResources().getString(
						R.string.register_discount_message_failure),
						Toast.LENGTH_LONG);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 2000:
			if (resultCode == RESULT_OK) {
				// On RESULT_OK the returned intent must carry a "result" string, which is shown as
				// a long toast.
				String result = data.getExtras().getString("result");
				showToastWithDuration(result, Toast.LENGTH_LONG);
			}
			break;
		}
	}
}
