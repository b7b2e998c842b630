/*
 * Runs a form screen for creating a voucher, optionally prefilled from a Coupon passed in the
 * "vouchers" intent extra. The complete menu item runs submitForm, which validates the fields in a
 * fixed order and stops at the first problem with a toast. If a new image was picked,
 * submitOrUpload first asks VouchersManager for an upload token. onResult then passes that token
 * to uploadImage, and the Qiniu upload callback calls createVouchers. Otherwise createVouchers
 * runs directly with the existing server image key. The uploading flag and the state object's
 * imagePath and ServerName are shared across these steps and callbacks.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.VouchersManager;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.DecimalInputWatcher;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.common.StateView.ViewState;
import merchant.model2.Coupon;
import com.wn.merchant.R;
import merchant.session.ApiResponse;
import merchant.session.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class VouchersActivity extends BaseImagePickingActivity implements HttpDataManager.HttpCallback {

	/**
	 * Holds the coupon being edited, the server-side image key and the locally picked image path
	 * in the persistence object instead of in activity fields.
	 */
	protected static class VouchersActivityState extends PickingState {

		private Coupon wnVouchers;
		/**
		 * Server-side image key sent in the coupon. It comes either from the prefilled coupon's
		 * first image or from the "key" field of a successful upload.
		 */
		private String ServerName;
		/**
		 * Relative path of a newly picked image, set only by onImagePicked. A non-empty value
		 * means an upload is needed before saving.
		 */
		private String imagePath;
	}

	public VouchersActivityState getState() {
		// The cast holds because createPersistence returns a VouchersActivityState.
		return (VouchersActivityState) getPersistence();
	}

	@Override
	protected PersistenceState createPersistence() {
		return new VouchersActivityState();
	}

	private EditText titleInput;
	private EditText contentInput;
	private ImageView imageView;
	private EditText noticeInput;
	private EditText valueInput;
	private EditText favorablePriceInput;
	private EditText stockInput;
	private EditText purchaseInput;
	private EditText startTimeInput;
	private EditText endTimeInput;

	private DisplayImageOptions imageOptions;

	/**
	 * Set to true when a valid submission starts, so further taps on complete do nothing. Every
	 * failure path resets it to false. On success it stays true while the activity finishes.
	 */
	private boolean uploading;
	private VouchersManager requestHelper;
	/**
	 * Same pattern that showDatePicker writes and that submitForm and createVouchers parse, so all
	 * date text stays in one format.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vouchers);
		setupActionBar();
		setTitle("返回");

		initViews();
		requestHelper = new VouchersManager(getLifecycleTracker());
		imageOptions = new DisplayImageOptions.Builder()
		.displayer(
				new RoundedBitmapDisplayer(
						this.getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius))).
				showImageForEmptyUri(R.drawable.emptydate).
				showImageOnFail(R.drawable.emptydate)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

		// Prefill only on a fresh start. When the activity is recreated, savedInstanceState is
		// non-null and the fields are not overwritten from the extra again.
		if (savedInstanceState == null && getIntent().hasExtra("vouchers")) {
			getState().wnVouchers = (Coupon) getIntent().getSerializableExtra("vouchers");
			populateFields();
		}

		// Starts with no loading indicator. onStart later switches it to loading for requests.
		stateView.setState(ViewState.STATE_NULL);
	}

	/**
	 * Output size and aspect reported to the base image picker. 720×540 matches the 4:3 ratio
	 * given by getAspectX and getAspectY.
	 */
	@Override
	protected int getOutputWidth() { return 720;}

	@Override
	protected int getOutputHeight() { return 540;}

	@Override
	protected int getAspectX() { return 4;}

	@Override
	protected int getAspectY() { return 3;}

	private void initViews() {
		stateView = new StateView(this, (RelativeLayout) findViewById(R.id.container));

		titleInput = (EditText) findViewById(R.id.vouchers_tilte);

		contentInput = (EditText) findViewById(R.id.vouchers_content);

		imageView = (ImageView) findViewById(R.id.vouchers_images);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPickDialog();
			}
		});

		noticeInput = (EditText) findViewById(R.id.vouchers_notice);

		valueInput = (EditText) findViewById(R.id.vouchers_value);
		// Price fields get the decimal filter. Stock and purchase fields are parsed as integers in
		// submitForm instead.
		DecimalInputWatcher.addDecimalFilter(valueInput);

		favorablePriceInput = (EditText) findViewById(R.id.vouchers_favorable_price);
		DecimalInputWatcher.addDecimalFilter(favorablePriceInput);

		stockInput = (EditText) findViewById(R.id.vouchers_stock);

		purchaseInput = (EditText) findViewById(R.id.vouchers_purchase);

		startTimeInput = (EditText) findViewById(R.id.vouchers_start_time);
		startTimeInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDatePicker(startTimeInput);
			}
		});

		endTimeInput = (EditText) findViewById(R.id.vouchers_end_time);
		endTimeInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDatePicker(endTimeInput);
			}
		});

	}

	/**
	 * Requires getState().wnVouchers to be set, as onCreate ensures. Only the first coupon image
	 * is shown and kept as ServerName, so submitting without picking a new image reuses it and
	 * skips the upload.
	 */
	private void populateFields() {

		titleInput.setText(getState().wnVouchers.getCoupon_name());
		contentInput.setText(getState().wnVouchers.getCoupon_desc());
		if (getState().wnVouchers.getCoupon_images() != null && getState().wnVouchers.getCoupon_images().length > 0) {
			ImageLoader.getInstance().displayImage(ImageUrls.toAbsoluteUrl(getState().wnVouchers.getCoupon_images()[0]), imageView, imageOptions);
			getState().ServerName = getState().wnVouchers.getCoupon_images()[0];
		}
		noticeInput.setText(getState().wnVouchers.getCoupon_notice());
		valueInput.setText(getState().wnVouchers.getCoupon_cost_price());
		favorablePriceInput.setText(getState().wnVouchers.getCoupon_present_price());
		// Appending "" turns the number into a String before it reaches setText.
		stockInput.setText(getState().wnVouchers.getCoupon_amount() + "");
		purchaseInput.setText(getState().wnVouchers.getCoupon_personal_amount() + "");
		// Coupon times are in seconds. Multiplying by 1000L gives the milliseconds Date expects,
		// in long arithmetic.
		String s = dateFormat.format(new Date(getState().wnVouchers.getCoupon_start_time() * 1000L));
		startTimeInput.setText(s);
		s = dateFormat.format(new Date(getState().wnVouchers.getCoupon_end_time() * 1000L));
		endTimeInput.setText(s);
	}

	/**
	 * Opens on today's date and writes the choice into the given field as yyyy.MM.dd. DatePicker
	 * months are zero-based, hence +1, and month and day are zero-padded. For example, monthOfYear
	 * 2 and day 5 become ".03.05".
	 */
	private void showDatePicker(final EditText input) {
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int y, int monthOfYear,
			                      int dayOfMonth) {
				StringBuilder builder = new StringBuilder();
				builder.append(y).append(".");
				builder.append((monthOfYear + 1) < 10 ? ("0" + (monthOfYear + 1)) : (monthOfYear + 1))
						.append(".");
				builder.append((dayOfMonth < 10 ? "0" + dayOfMonth :
						dayOfMonth));
				input.setText(builder.toString());
			}
		}, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		MenuInflater infla = getMenuInflater();
		infla.inflate(R.menu.menu_complete, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_complete) {
			submitForm();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The checks run in a fixed order. Each failing check shows one toast and ends the method.
	 * Both prices are rewritten in place to two decimals before being compared, and the favorable
	 * price may equal the face value but not exceed it. Stock must be at least 1, and the purchase
	 * limit must be between 1 and the stock.
	 */
	private void submitForm() {
		if (TextUtils.isEmpty(titleInput.getText().toString())) {
			showToastWithDuration("请填写代金券名称", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(contentInput.getText().toString())) {
			showToastWithDuration("请填写描述", Toast.LENGTH_SHORT);
		}  else if (TextUtils.isEmpty(noticeInput.getText().toString())) {
			showToastWithDuration("请填写使用须知", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(valueInput.getText().toString())) {
			showToastWithDuration("请填写代金券面值", Toast.LENGTH_SHORT);
		} else {
			try {
				// A value the filter lets through but parseDouble rejects ends up in the catch
				// below, and focus moves back to the field.
				String result = formatPrice(valueInput.getText().toString());
				valueInput.setText(result);
			} catch (NumberFormatException e) {
				showToastWithDuration("无效的面值", Toast.LENGTH_SHORT);
				valueInput.requestFocus();
				return;
			}

			if (TextUtils.isEmpty(favorablePriceInput.getText().toString())) {
				showToastWithDuration("请填写优惠价", Toast.LENGTH_SHORT);
			} else  {
				try {
					String result = formatPrice(favorablePriceInput.getText().toString());
					favorablePriceInput.setText(result);
				} catch (NumberFormatException e) {
					showToastWithDuration("无效的优惠价", Toast.LENGTH_SHORT);
					favorablePriceInput.requestFocus();
					return;
				}

				if (NumberUtil.toDouble(favorablePriceInput.getText().toString())
						> NumberUtil.toDouble(valueInput.getText().toString())) {
					showToastWithDuration("优惠价不能大于代金券面值", Toast.LENGTH_SHORT);
				} else if (TextUtils.isEmpty(stockInput.getText().toString())) {
					showToastWithDuration("请填写库存量", Toast.LENGTH_SHORT);
				} else if (NumberUtil.toInt(stockInput.getText().toString()) < 1) {
					showToastWithDuration("库存量不能小于1", Toast.LENGTH_SHORT);
				} else if (TextUtils.isEmpty(purchaseInput.getText().toString())) {
					showToastWithDuration("请填写限购数量", Toast.LENGTH_SHORT);
				} else if (NumberUtil.toInt(purchaseInput.getText().toString()) < 1) {
					showToastWithDuration("限购数量不能小于1", Toast.LENGTH_SHORT);
				} else if (NumberUtil.toInt(purchaseInput.getText().toString())
						> NumberUtil.toInt(stockInput.getText().toString())) {
					showToastWithDuration("限购数量不能大于库存量", Toast.LENGTH_SHORT);
				}
				else {
					String startTime = startTimeInput.getText().toString();
					if (TextUtils.isEmpty(startTime)) {
						showToastWithDuration("请选择有效期开始时间", Toast.LENGTH_SHORT);
						return;
					}
					String endTime = endTimeInput.getText().toString();
					if (TextUtils.isEmpty(endTime)) {
						showToastWithDuration("请选择有效期结束时间", Toast.LENGTH_SHORT);
						return;
					}
					// A start date equal to the end date passes, since only a start strictly after
					// the end is rejected.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
					try{
						// Formatting now and parsing it back drops the time of day. The result is
						// midnight today, so a start date of today is not treated as past.
						Date nowDt = dateFormat.parse(dateFormat.format(new Date()));
						if(dateFormat.parse(startTime).before(nowDt)){
							showToastWithDuration("不能选择已过期的开始时间", Toast.LENGTH_SHORT);
							return;
						}
						if(dateFormat.parse(startTime).after(dateFormat.parse(endTime))){
							showToastWithDuration("结束时间早于开始时间", Toast.LENGTH_SHORT);
							return;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// An image is required. Either a newly picked one or the key already stored on
					// the server satisfies this.
					if (TextUtils.isEmpty(getState().imagePath)
							&& TextUtils.isEmpty(getState().ServerName)) {
						showToastWithDuration("请选择代金券图片", Toast.LENGTH_SHORT);
					} else if (!uploading) {
						// Set before the request starts. Each failure callback clears it again.
						uploading = true;
						submitOrUpload();
					}
				}
			}
		}
	}

	// A newly picked image is uploaded first; otherwise the existing server image is reused
	private void submitOrUpload() {
		// submitForm only gets here when imagePath or ServerName is non-empty, so in practice this
		// uploads whenever a new image was picked. A new image takes precedence over an existing
		// server key.
		if (!TextUtils.isEmpty(getState().imagePath)
				|| TextUtils.isEmpty(getState().ServerName)) {
			requestHelper.getUploadToken(getState().imagePath, new WeakReference<>(this));
		}
		else{
			createVouchers();
		}
	}

	/**
	 * Builds a fresh Coupon from the current field text and the entity id in AppState. It sends
	 * ServerName as the single image. The dates are parsed back from yyyy.MM.dd and divided by
	 * 1000 to get the seconds the coupon fields use, the reverse of populateFields.
	 */
	private void createVouchers() {
		Coupon coupon = new Coupon();
		coupon.setCoupon_entity_id(AppState.getInstance().getEntity().getEntity_id() + "");
		coupon.setCoupon_name(titleInput.getText().toString());
		coupon.setCoupon_desc(contentInput.getText().toString());
		coupon.setCoupon_amount(NumberUtil.toInt(stockInput.getText().toString()));
		coupon.setCoupon_cost_price(valueInput.getText().toString());
		coupon.setCoupon_notice(noticeInput.getText().toString());
		String[] images = new String[1];
		images[0] =getState().ServerName;
		coupon.setCoupon_images(images);
		coupon.setCoupon_personal_amount(NumberUtil.toInt(purchaseInput.getText().toString()));
		coupon.setCoupon_present_price(favorablePriceInput.getText().toString());
		long time = DateTimeUtils.toMillis(DateTimeUtils.parseDate(startTimeInput.getText().toString(),
				"yyyy.MM.dd"));
		coupon.setCoupon_start_time(time / 1000);
		time = DateTimeUtils.toMillis(DateTimeUtils.parseDate(endTimeInput.getText().toString(),
				"yyyy.MM.dd"));
		coupon.setCoupon_end_time(time / 1000);
		requestHelper.createVouchers(coupon, new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	@Override
	protected void onImagePicked(Bitmap resultBmp, String imgPath) {
		// The path is made relative before the emptiness check. If the pick is rejected, the
		// previous preview and imagePath stay unchanged.
		imgPath = StringUtils.toRelativeUrl(imgPath);
		if (resultBmp == null || TextUtils.isEmpty(imgPath)) {
			showToastWithDuration("图片无效,请重新选择", Toast.LENGTH_SHORT);
		} else {
			imageView.setImageBitmap(resultBmp);
			getState().imagePath = imgPath;
		}
	}

	/**
	 * A null response, a "ret" other than "success" (compared case-insensitively) and unreadable
	 * JSON all show the same toast and clear uploading. Only success stores the returned key as
	 * ServerName and goes on to createVouchers.
	 */
	private void uploadImage(String token, String imgToUpload) {
		com.wn.wnbase.util.ServiceHosts.uploadManager().put(imgToUpload, null, token,
				new UpCompletionHandler() {
					@Override
					public void complete(String key, ResponseInfo info, JSONObject res) {
						if (res == null) {
							showToast("图片上传失败,请重试");
							uploading = false;
							return;
						}
						try {
							String result = res.getString("ret");
							if (result.equalsIgnoreCase("success")) {
								getState().ServerName = res.getString("key");
								createVouchers();
							} else {
								showToast("图片上传失败,请重试");
								uploading = false;

							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToast("图片上传失败,请重试");
							uploading = false;
						}
					}
				}, null);
	}


	/**
	 * Shows the loading state. onResult and onFailure clear it again.
	 */
	@Override
	public void onStart(String tag) {
		stateView.setState(ViewState.STATE_LOADING);
	}

	/**
	 * Routes on the action string. A saved voucher returns RESULT_OK and closes the screen. A
	 * received token starts the image upload with the path from the response, converted to a
	 * relative URL. The loading state is cleared first for both outcomes.
	 */
	@Override
	public void onResult(String action, Boolean successed, String result, Object data) {
		stateView.setState(ViewState.STATE_NULL);

		if (action.equalsIgnoreCase("create_vouchers")) {
			if (!successed) {
				showToast(TextUtils.isEmpty(result) ? "保存失败" : result);
				uploading = false;
			} else {
				invalidateOptionsMenu();
				setResult(RESULT_OK);
				finish();
			}
		}
		// This is a separate check, not an else branch. Each action string matches at most one of
		// the two blocks.
		if (action.equalsIgnoreCase("qinniu_token")) {
			if (!successed) {
				showToast(TextUtils.isEmpty(result) ? "获取上传token失败" : result);
				uploading = false;
			} else {
				ApiResponse response = (ApiResponse) data;
				response.imagePath = StringUtils.toRelativeUrl(response.imagePath);
				uploadImage(response.token, response.imagePath);
			}
		}
	}

	/**
	 * Transport or server errors show the numeric code and clear uploading, so the user can submit
	 * again.
	 */
	@Override
	public void onFailure(String originalCode, int code) {
		stateView.setState(ViewState.STATE_NULL);
		showToast(getString(R.string.server_error) + ", code:" + code);
		uploading = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Guards against onStop arriving before initViews has created stateView. Clearing the
		// state keeps a loading indicator from staying visible after the screen goes away.
		if (stateView != null) {
			stateView.setState(ViewState.STATE_NULL);
		}
	}

	/**
	 * Always two decimal places: "5" becomes "5.00" and ".5" becomes "0.50". A
	 * NumberFormatException from parseDouble is left for the caller to catch.
	 */
	private String formatPrice(String noFormatPrice){
		DecimalFormat decimalFormat = new DecimalFormat("#0.00");
		return decimalFormat.format(Double.parseDouble(noFormatPrice));
	}
}
