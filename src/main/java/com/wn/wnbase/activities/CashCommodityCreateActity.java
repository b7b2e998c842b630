/*
 * Lets a merchant fill in and submit a cash commodity: title, description, up to four images,
 * purchase notice, original and special price, stock, a home-delivery flag and on-shelf and
 * off-shelf dates. It either creates a new one or edits a Product passed in the launch intent. The
 * screen's working data (image list, upload cursor, product, update flag, start and end times in
 * seconds) lives in a CreateState held by the base class's persistence object. Submitting
 * validates the form, then walks the image list one item at a time: each locally picked image
 * requests a token, is uploaded, stores the returned key as its name and advances the cursor. When
 * the cursor passes the end, saveProduct sends a create or update request, and every result comes
 * back through onResult or onFailure keyed by task id.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.managers.CashCommodityManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.util.StringUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import merchant.catalog.Product;
import merchant.catalog2.MerchantEntity2;
import merchant.common.StateView;
import merchant.common.StateView.ViewState;
import com.wn.merchant.R;
import merchant.session.ApiResponse;
import merchant.session.AppState;
import merchant.task.TaskController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the HttpCallback for its own token, create and update requests, which are passed in as
 * weak references.
 */
public class CashCommodityCreateActity extends
		BaseImagePickingActivity implements HttpCallback {

	/** 标题输入 */
	private EditText titleInput;

	/** 介绍输入 */
	private EditText contentInput;

	/** 图片容器 */
	private LinearLayout imagesLayout;

	/** 购买须知输入 */
	private EditText noticeInput;

	/** 价格输入 */
	private EditText priceInput;

	/** 优惠价格输入 */
	private EditText specialPriceInput;

	/** 库存输入 */
	private EditText stockInput;

	/**
	 * Its checked state is saved as product_is_shipping (1 or 0); it is hidden and unchecked when
	 * the entity is not a service entity.
	 */
	private CheckBox deliveryCheckBox;

	/**
	 * Receives the HTML summary of delivery charge, range and free-delivery threshold built in
	 * updateDeliveryInfo.
	 */
	private TextView deliveryInfoView;

	private TextView deliveryTipsView;

	/**
	 * Underlined link that opens shop settings with request code 1001; the result refreshes the
	 * delivery info.
	 */
	private TextView entitySetView;

	/** 上架时间 */
	private EditText startTimeInput;

	/** 下架时间 */
	private EditText endTimeInput;

	/**
	 * Shown only while the delivery checkbox is checked.
	 */
	private LinearLayout deliveryLayout;

	/**
	 * Toggled together with deliveryLayout, but only for service entities.
	 */
	private LinearLayout entitySetLayout;

	/**
	 * Its top margin is switched between 0dp and 10dp as the delivery section opens and closes.
	 */
	private View splitView;

	/**
	 * Loading overlay over the container; set to loading in onStart and back to STATE_NULL by
	 * every result path and by onStop.
	 */
	private StateView loadingState;

	private DisplayImageOptions imageOptions;

	/**
	 * Set on submit and cleared by any failure, so a second tap on complete cannot start a
	 * parallel upload walk.
	 */
	private boolean uploading;

	/**
	 * Issues the token, create and update requests; this is not the upload library's UploadManager
	 * used in uploadImage.
	 */
	private CashCommodityManager uploadManager;

	/**
	 * Same pattern the date picker writes by hand, so loaded and picked dates display alike.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy.MM.dd");

	/**
	 * Starts with an empty image list, so onCreate, onImagePicked and refreshImages can add to it
	 * without a null check.
	 */
	@Override
	protected PersistenceState createPersistence() {
		CreateState state = new CreateState();
		state.mImageBeans = new ArrayList<ImageItem>();
		return state;
	}
	
	/**
	 * 获取图片名数组
	 */
	private String[] getImageNames() {
		// Copies each item's imageName in list order; it is called only from saveProduct, after
		// the upload walk has given every local image a name.
		if (getCreateState().mImageBeans != null) {
			String[] images = new String[getCreateState().mImageBeans.size()];
			int size = images.length;
			for (int i = 0; i < size; i++) {
				images[i] = getCreateState().mImageBeans.get(i).imageName;
			}
			return images;
		} else {
			return null;
		}
	}

	/**
	 * The cast holds because createPersistence always builds a CreateState.
	 */
	public CreateState getCreateState() {
		return (CreateState) getPersistence();
	}

	/**
	 * Working data kept in the base class's persistence object rather than in activity fields.
	 */
	protected static class CreateState extends PickingState {

		/** 图片集合 */
		private List<ImageItem> mImageBeans;

		/** 当前上传图片数,当图片上传成功后会+1 */
		private int mCurrentUploadCount;

		/** 商品数据 */
		private Product mProduct;

		/** 是否是修改业务 */
		private boolean update;

		/**
		 * Unix seconds at local midnight of the chosen on-shelf date; endTime uses the same unit
		 * for the off-shelf date.
		 */
		private long startTime;

		private long endTime;
	}

	/**
	 * 720x540 matches the 4:3 aspect below, so picked images are cropped to one fixed size.
	 */
	@Override
	protected int getOutputWidth() {
		return 720;
	}

	@Override
	protected int getOutputHeight() {
		return 540;
	}

	@Override
	protected int getAspectX() {
		return 4;
	}

	@Override
	protected int getAspectY() {
		return 3;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_cash_commodity_create);
		setTitle("返回");
		initViews();
		uploadManager = new CashCommodityManager(new TaskController());
		// Rounded corners, a placeholder for empty or failed images, and both memory and disk
		// caching for the thumbnail row.
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(getResources()
								.getDimensionPixelSize(
										R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.emptydate)
				.showImageOnFail(R.drawable.emptydate).cacheInMemory(true)
				.cacheOnDisk(true).build();
		// Intent data is read only on a fresh start, so a recreated activity does not add the
		// product images a second time.
		if (savedInstanceState == null && getIntent().hasExtra("product")) {
			getCreateState().mProduct = (Product) getIntent()
					.getSerializableExtra("product");
			getCreateState().update = getIntent()
					.getBooleanExtra("update", false);
			for (String imageUrl : getCreateState().mProduct.getProduct_images()) {
				// An item built from a URL has a name but no local path, so the upload walk skips
				// it and saves the URL as it is.
				getCreateState().mImageBeans.add(new ImageItem(imageUrl));
			}
			// Runs after initViews, so the product's dates replace the default today-to-next-year
			// dates.
			fillProductData();
		}
	}

	/**
	 * Binds the views and wires the delivery toggle, then fills in default dates and draws the
	 * image row. fillProductData relies on it running first.
	 */
	private void initViews() {
		loadingState = new StateView(this,
				(RelativeLayout) findViewById(R.id.container));
		loadingState.setState(ViewState.STATE_NULL);
		titleInput = (EditText) findViewById(R.id.product_tilte);
		contentInput = (EditText) findViewById(R.id.product_content);
		imagesLayout = (LinearLayout) findViewById(R.id.product_images);
		noticeInput = (EditText) findViewById(R.id.product_notice);
		priceInput = (EditText) findViewById(R.id.product_price);
		specialPriceInput = (EditText) findViewById(R.id.product_special_price);
		stockInput = (EditText) findViewById(R.id.product_stock);
		deliveryCheckBox = (CheckBox) findViewById(R.id.product_delivery);
		deliveryLayout = (LinearLayout) findViewById(R.id.layout_delivery);
		entitySetLayout = (LinearLayout) findViewById(R.id.layout_entity_set);
		splitView = findViewById(R.id.split);
		// Checking shows the delivery section; for service entities it also shows the entity-set
		// row and removes the split's top margin. Unchecking reverses both, setting the margin to
		// 10dp.
		deliveryCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						int height;
						if (isChecked) {
							deliveryLayout.setVisibility(View.VISIBLE);
							if (AppState.getInstance().getEntity()
									.getEntity_is_service() == 1) {
								entitySetLayout.setVisibility(View.VISIBLE);
								// Converts dp to pixels; 0dp gives 0 px, while 10dp at density 2
								// gives 20 px.
								height = (int) TypedValue.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP, 0,
										getResources().getDisplayMetrics());
								LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) splitView
										.getLayoutParams();
								lp.setMargins(0, height, 0, 0);
								splitView.setLayoutParams(lp);
							}
						} else {
							deliveryLayout.setVisibility(View.GONE);
							if (AppState.getInstance().getEntity()
									.getEntity_is_service() == 1) {
								entitySetLayout.setVisibility(View.GONE);
								height = (int) TypedValue.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP, 10,
										getResources().getDisplayMetrics());
								LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) splitView
										.getLayoutParams();
								lp.setMargins(0, height, 0, 0);
								splitView.setLayoutParams(lp);
							}
						}
					}
				});
		deliveryInfoView = (TextView) findViewById(R.id.delivery_info);
		deliveryTipsView = (TextView) findViewById(R.id.delivery_tips);

		// Runs after the listener above is registered, so checking the box here for a service
		// entity also opens the delivery section.
		updateDeliveryInfo();

		entitySetView = (TextView) findViewById(R.id.entity_set);
		entitySetView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		entitySetView.getPaint().setAntiAlias(true);
		entitySetView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(CashCommodityCreateActity.this,
						MerchantShopUpdateActivity.class), 1001);
			}
		});

		startTimeInput = (EditText) findViewById(R.id.product_start_time);
		startTimeInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePicker(startTimeInput);
			}
		});
		endTimeInput = (EditText) findViewById(R.id.product_end_time);
		endTimeInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePicker(endTimeInput);
			}
		});
		// Defaults run from today's local midnight to the same date one year later, stored in
		// seconds and shown as yyyy.MM.dd.
		SimpleDateFormat dfs = new SimpleDateFormat("yyyy.MM.dd");
		Calendar c = Calendar.getInstance();
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE), 0, 0, 0);
		getCreateState().startTime = c.getTimeInMillis() / 1000;
		startTimeInput.setText(dfs.format(new Date(c.getTimeInMillis())));
		c.add(Calendar.YEAR, 1);
		getCreateState().endTime = c.getTimeInMillis() / 1000;
		endTimeInput.setText(dfs.format(new Date(c.getTimeInMillis())));
		refreshImages();
	}

	/**
	 * For a service entity it shows and checks the box, then shows the charge (formatted to two
	 * decimals), range and threshold in red via HTML. Otherwise it unchecks and hides the box. It
	 * is also called after shop settings return with request 1001.
	 */
	private void updateDeliveryInfo() {
		if (deliveryTipsView != null && deliveryInfoView != null) {
			if (AppState.getInstance().getEntity().getEntity_is_service() == 1) {
				deliveryCheckBox.setVisibility(View.VISIBLE);
				deliveryCheckBox.setChecked(true);
				deliveryTipsView.setText("如需修改请点击");
				String charge = AppState.getInstance().getEntity()
						.getEntity_delivery_charge();
				String range = AppState.getInstance().getEntity()
						.getEntity_delivery_range();
				String threshold = AppState.getInstance().getEntity()
						.getEntity_delivery_charge_threshold();

				String info = "商品配送费:<font color=\"#ff0000\">\uffe5"
						+ formatPrice(charge) + "</font>,";
				info += "配送范围:<font color=\"#ff0000\">" + range
						+ "</font><br>";
				info += "购买送货上门商品满<font color=\"#ff0000\">" + threshold
						+ "元</font>免配送费";
				deliveryInfoView.setText(Html.fromHtml(info));
			} else {
				deliveryTipsView.setText("店铺不支持送货上门,如需修改请点击");
				deliveryCheckBox.setChecked(false);
				deliveryCheckBox.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Copies the product's fields into the inputs; times are stored in seconds, so they are
	 * multiplied by 1000 for Date.
	 */
	private void fillProductData() {
		titleInput.setText(getCreateState().mProduct.getProduct_name());
		contentInput.setText(getCreateState().mProduct.getProduct_desc());
		refreshImages();
		noticeInput.setText(getCreateState().mProduct.getProduct_note());
		priceInput.setText(getCreateState().mProduct.getProduct_price());
		specialPriceInput.setText(getCreateState().mProduct
				.getProduct_special_price());
		stockInput.setText(getCreateState().mProduct.getProduct_amount());
		// For non-service entities the box keeps the unchecked state set by updateDeliveryInfo,
		// whatever the product says.
		if (AppState.getInstance().getEntity().getEntity_is_service() == 1) {
			deliveryCheckBox
					.setChecked(getCreateState().mProduct
							.getProduct_is_shipping() == 1 ? true : false);
		}
		getCreateState().startTime = getCreateState().mProduct.getProduct_start_time();
		startTimeInput.setText(dateFormat
				.format(new Date(getCreateState().startTime * 1000)));
		getCreateState().endTime = getCreateState().mProduct.getProduct_end_time();
		endTimeInput.setText(dateFormat
				.format(new Date(getCreateState().endTime * 1000)));
	}

	@Override
	public void onStart(String tag) {
		// Shows the loading view; onResult, onFailure and onStop set it back to STATE_NULL.
		loadingState.setState(ViewState.STATE_LOADING);
	}

	/**
	 * Handles two kinds of task. A successful save returns RESULT_OK and closes the screen. A
	 * successful token request continues the current image's upload. Any failure clears uploading,
	 * so the user can submit again.
	 */
	@Override
	public void onResult(String taskId, Boolean result, String msg, Object data) {
		loadingState.setState(ViewState.STATE_NULL);
		if (taskId.equalsIgnoreCase("CashCommodity_create")
				|| taskId.equalsIgnoreCase("CashCommodity_update")) {
			if (!result) {
				showToast(TextUtils.isEmpty(msg) ? "保存失败" : msg);
				uploading = false;
			} else {
				invalidateOptionsMenu();
				setResult(RESULT_OK);
				finish();
			}
		}
		if (taskId.equalsIgnoreCase("qinniu_token")) {
			if (!result) {
				showToast(TextUtils.isEmpty(msg) ? "获取上传token失败" : msg);
				uploading = false;
			} else {
				// For the token task, data is an ApiResponse carrying the token and the local path
				// it was requested for.
				ApiResponse res = (ApiResponse) data;
				res.imagePath = StringUtils.normalizePath(res.imagePath);
				uploadImage(res.token, res.imagePath);
			}
		}
	}

	/**
	 * Clears the overlay and the upload guard and only logs the error, so the user sees no toast
	 * here.
	 */
	@Override
	public void onFailure(String message, int code) {
		loadingState.setState(ViewState.STATE_NULL);
		Log.e("CashCommodityCreateActity", getString(R.string.server_error)
				+ ", " + message + "  code:" + code);
		uploading = false;
	}

	/**
	 * Appends the add tile only while the row has fewer than 4 children, so at most four images
	 * can be picked; with three images the tile becomes the fourth child.
	 */
	private void updateAddButton() {
		if (imagesLayout.getChildCount() < 4) {
			ImageView imb = new ImageView(this);
			setImageLayoutParams(imb);
			imb.setImageResource(R.drawable.charging_increase);
			imb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPickDialog();
				}
			});
			imagesLayout.addView(imb);
		}
	}

	/**
	 * A picked image gets a local path but no name, which marks it for upload in the next upload
	 * walk.
	 */
	@Override
	protected void onImagePicked(Bitmap bitmap, String imagePath) {
		super.onImagePicked(bitmap, imagePath);
		if (bitmap == null || TextUtils.isEmpty(imagePath)) {
			showToastWithDuration("图片无效,请重新选择", android.widget.Toast.LENGTH_SHORT);
			return;
		}
		getCreateState().mImageBeans.add(new ImageItem(null, imagePath));
		refreshImages();
	}

	private void refreshImages() {
		imagesLayout.removeAllViews();
		int size = getCreateState().mImageBeans.size();
		for (int i = 0; i < size; i++) {
			final int position = i;
			final ImageItem item = getCreateState().mImageBeans.get(i);
			ImageView imb = new ImageView(this);
			setImageLayoutParams(imb);
			if (!TextUtils.isEmpty(item.imagePath)) {
				ImageLoader.getInstance().displayImage(
						"file://" + item.imagePath, imb, imageOptions);
			} else if (!TextUtils.isEmpty(item.imageName)) {
				ImageLoader.getInstance().displayImage(item.imageName, imb,
						imageOptions);
			}
			imb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CashCommodityCreateActity.this,
							ImagePreviewAndEditActivity.class);
					intent.putExtra(
							"image_path",
							TextUtils.isEmpty(item.imagePath) ? item.imageName
									: item.imagePath);
					// The preview returns this index with request 1000, and onActivityResult
					// removes that item.
					intent.putExtra("index",
							position);
					startActivityForResult(intent,
							1000);
				}
			});
			imagesLayout.addView(imb);
		}
		updateAddButton();
	}

	/**
	 * Square tiles sized so four fit beside 125dp of padding and margins. At 1080 px wide and
	 * density 3: (1080 - 60 - 315) / 4 = 176 px per side, with a 30 px right margin.
	 */
	@SuppressWarnings("deprecation")
	private void setImageLayoutParams(ImageView view) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		float density = dm.density;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
		lp.width = (int) ((width - (20 * density) - (105 * density)) / 4);
		lp.height = lp.width;
		lp.rightMargin = (int) (10 * density);
		view.setLayoutParams(lp);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * Acts only on RESULT_OK. Request 1000 with a valid index deletes that image; request 1001
	 * refreshes the delivery info after shop settings change.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1000
					&& data.hasExtra("index")) {
				int index = data.getIntExtra(
						"index", -1);
				if (index != -1) {
					getCreateState().mImageBeans.remove(index);
					refreshImages();
				}
			} else if (requestCode == 1001) {
				updateDeliveryInfo();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_complete, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// The complete action runs validation and, if it passes, the upload-and-save flow.
		if (item.getItemId() == R.id.action_complete) {
			submitProduct();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Checks fields in a fixed order and stops at the first problem with a toast, usually focusing
	 * the field. Prices are rewritten in two-decimal form, so "12.5" is saved as "12.50". A
	 * special price equal to the original passes; a higher one fails.
	 */
	private void submitProduct() {
		if (TextUtils.isEmpty(titleInput.getText().toString())) {
			showToast("请填写标题");
			titleInput.requestFocus();
		} else if (TextUtils.isEmpty(contentInput.getText().toString())) {
			showToast("请填写描述");
			contentInput.requestFocus();
		} else if (TextUtils.isEmpty(noticeInput.getText().toString())) {
			showToast("请填写购买须知");
			noticeInput.requestFocus();
		} else if (TextUtils.isEmpty(priceInput.getText().toString())) {
			showToast("请填写原价");
			priceInput.requestFocus();
		} else {
			// formatPrice throws NumberFormatException for text Double.parseDouble rejects, which
			// clears the field here.
			try {
				String price = formatPrice(priceInput.getText().toString());
				priceInput.setText(price);
			} catch (NumberFormatException nfe) {
				showToast("无效的原价");
				priceInput.setText("");
				priceInput.requestFocus();
				return;
			}
			// Parses the already formatted text, so "0", "0.0" and "0.00" all end here.
			if (NumberUtil.toDouble(priceInput.getText().toString()) == 0) {
				showToast("建议原价大于0");
				priceInput.setText("");
				priceInput.requestFocus();
			} else if (TextUtils.isEmpty(specialPriceInput.getText().toString())) {
				showToast("请填写优惠价");
				specialPriceInput.requestFocus();
			} else {
				try {
					String specialPrice = formatPrice(specialPriceInput
							.getText().toString());
					specialPriceInput.setText(specialPrice);
				} catch (NumberFormatException nfe) {
					showToast("无效的优惠价");
					specialPriceInput.setText("");
					specialPriceInput.requestFocus();
					return;
				}
				if (NumberUtil.toDouble(specialPriceInput.getText().toString()) == 0) {
					showToast("建议优惠价大于0");
					specialPriceInput.setText("");
					specialPriceInput.requestFocus();
				} else if (NumberUtil.toDouble(specialPriceInput.getText()
						.toString()) > NumberUtil.toDouble(priceInput.getText()
						.toString())) {
					showToast("优惠价须小于原价");
				} else if (TextUtils.isEmpty(stockInput.getText().toString())) {
					showToast("请填写库存量");
					stockInput.requestFocus();
				} else if (NumberUtil.toInt(stockInput.getText().toString()) == 0) {
					showToast("建议库存量大于0");
					stockInput.setText("");
					stockInput.requestFocus();
				} else if (TextUtils.isEmpty(startTimeInput.getText()
						.toString())) {
					showToast("请选择商品上架时间");
				} else if (TextUtils.isEmpty(endTimeInput.getText().toString())) {
					showToast("请选择商品下架时间");
				} else {
					// Today's local midnight in seconds is the earliest allowed start, so choosing
					// today passes and yesterday fails.
					Calendar c = Calendar.getInstance();
					c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
							c.get(Calendar.DATE), 0, 0, 0);
					if (getCreateState().startTime < (c.getTimeInMillis() / 1000)) {
						showToast("不能选择已过期的上架时间");
					} else if (getCreateState().startTime > getCreateState().endTime) {
						showToast("上架时间不能晚于下架时间");
					} else if (!uploading) {
						uploading = true;
						getCreateState().mCurrentUploadCount = 0;
						uploadNextImage();
					}
				}
			}
		}
	}

	/**
	 * 上传下一张图片
	 */
	private void uploadNextImage() {
		// Works as a recursive loop across asynchronous callbacks. Items without a local path are
		// skipped at once. An item with one requests a token, and the flow continues through
		// onResult, uploadImage and its completion handler, which advances the cursor and calls
		// back here. A null list or a finished cursor leads to saveProduct.
		if (getCreateState().mImageBeans == null
				|| getCreateState().mCurrentUploadCount >= getCreateState().mImageBeans.size()) {
			saveProduct();
		} else {
			final ImageItem item = getCreateState().mImageBeans.get(getCreateState().mCurrentUploadCount);
			if (!TextUtils.isEmpty(item.imagePath)) {
				uploadManager.getUploadToken(item.imagePath,
						new WeakReference<HttpCallback>(this));
			} else {
				// 上传下一张图片
				getCreateState().mCurrentUploadCount++;
				uploadNextImage();
			}
		}
	}

	/**
	 * Uploads the file with a null key and the given token; the completion reads "ret" and "key"
	 * from the JSON response.
	 */
	private void uploadImage(String token, String imagePath) {
		UploadManager uploader = com.wn.wnbase.util.ServiceHosts.uploadManager();
		uploader.put(imagePath, null, token, new UpCompletionHandler() {

			@Override
			public void complete(String key, ResponseInfo info,
					JSONObject response) {
				try {
					// On success the returned key becomes the current item's name; a missing
					// response, another ret value or a JSON error stops the walk and clears
					// uploading.
					if (response != null
							&& response.getString("ret").equalsIgnoreCase("success")) {
						getCreateState().mImageBeans.get(getCreateState().mCurrentUploadCount).imageName = response
								.getString("key");
						// 上传下一张图片
						getCreateState().mCurrentUploadCount++;
						uploadNextImage();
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
	 * Builds the Product from the inputs as they stand after validation, adding the current
	 * entity's id and category. In update mode it carries over the original product id and calls
	 * update instead of create.
	 */
	private void saveProduct() {
		Product product = new Product();
		product.setProduct_name(titleInput.getText().toString());
		product.setProduct_desc(contentInput.getText().toString());
		product.setProduct_images(getImageNames());
		product.setProduct_note(noticeInput.getText().toString());
		product.setProduct_price(priceInput.getText().toString());
		product.setProduct_special_price(specialPriceInput.getText().toString());
		product.setProduct_amount(stockInput.getText().toString());
		product.setProduct_is_shipping(deliveryCheckBox.isChecked() ? 1 : 0);
		product.setProduct_start_time(getCreateState().startTime);
		product.setProduct_end_time(getCreateState().endTime);
		MerchantEntity2 ent = AppState.getInstance().getEntity();
		product.setProduct_entity_id(ent.getEntity_id());
		product.setProduct_category_code(ent.getEntity_category());
		if (getCreateState().update) {
			product.setProduct_id(getCreateState().mProduct.getProduct_id());
			uploadManager.updateCashCommodity(product,
					new WeakReference<HttpCallback>(this));
		} else {
			uploadManager.createCashCommodity(product,
					new WeakReference<HttpCallback>(this));
		}
	}

	/**
	 * Opens at today's date. On selection the text is built as year.MM.dd with zero padding, where
	 * monthOfYear is zero-based: month 2, day 5 gives ".03.05". The matching start or end field
	 * gets local midnight of that date in seconds, chosen by the input's view id.
	 */
	private void showDatePicker(final EditText dateInput) {
		final Calendar c = Calendar.getInstance();
		DatePickerDialog dd = new NoStopDatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						StringBuilder dateBuilder = new StringBuilder();
						dateBuilder.append(year).append(".");
						dateBuilder
								.append(((monthOfYear + 1) < 10) ? "0"
										+ (monthOfYear + 1) : (monthOfYear + 1))
								.append(".");
						dateBuilder
								.append((dayOfMonth < 10) ? "0" + dayOfMonth
										: dayOfMonth);
						dateInput.setText(dateBuilder.toString());
						c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
						if (dateInput.getId() == R.id.product_start_time) {
							getCreateState().startTime = c.getTimeInMillis() / 1000;
						} else if (dateInput.getId() == R.id.product_end_time) {
							getCreateState().endTime = c.getTimeInMillis() / 1000;
						}
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE));
		dd.show();
	}

	/**
	 * Date dialog whose onStop override does nothing, so DatePickerDialog's own stop handling is
	 * not run.
	 */
	private class NoStopDatePickerDialog extends DatePickerDialog {

		public NoStopDatePickerDialog(Context context,
				DatePickerDialog.OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		@Override
		protected void onStop() {
			// 不调用父类的 onStop
		}

	}

	/**
	 * Clears the loading overlay whenever the activity stops, even if a request is still pending.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (loadingState != null) {
			loadingState.setState(ViewState.STATE_NULL);
		}
	}

	/**
	 * Parses and formats to exactly two decimals: "8" gives "8.00" and "3.456" gives "3.46". It
	 * throws NumberFormatException on text that does not parse.
	 */
	private String formatPrice(String price) {
		DecimalFormat df = new DecimalFormat("#0.00");// 格式化小数，不足的补0
		return df.format(Double.parseDouble(price));
	}

	/**
	 * Image item.
	 */
	static class ImageItem implements Serializable {
		public String imageName;
		public String imagePath;

		public ImageItem(String imageName) {
			this.imageName = imageName;
		}

		public ImageItem(String imageName, String imagePath) {
			this.imageName = imageName;
			this.imagePath = imagePath;
		}
	}

}
