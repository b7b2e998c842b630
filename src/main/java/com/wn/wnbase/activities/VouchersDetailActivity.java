/*
 * Shows one coupon's detail screen: the voucher, its rating and comments, its merchant, and a map.
 * onCreate either binds a coupon kept in the persistence state or asks VouchersManager to query it
 * by the intent's "coupon_id" and the current location, passing this activity as a weakly
 * referenced HttpCallback. The callback methods drive the StateView to loading and back. A
 * successful "query_vouchers_id" result stores the response's coupon in VoucherDetailState and
 * calls bindData. bindData fills every view, adds the map fragment once, and wires clicks to the
 * comments and entity screens.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.VouchersManager;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.model2.Coupon;
import com.wn.merchant.R;
import merchant.response4.CouponResponse;

public class VouchersDetailActivity extends BaseActivity implements
		HttpDataManager.HttpCallback {

	private ImageView voucherImage;
	private TextView voucherName;
	private TextView favorablePrice;
	private TextView originalPrice;
	private TextView stock;
	private TextView desc;

	private TextView validity;
	private TextView notice;

	private RelativeLayout commentLayout;
	private TextView commentsNum;
	private TextView score;
	private RatingBar scoreBar;

	protected RelativeLayout merchantLayout;
	private ImageView merchantImage;
	private TextView merchantName;
	private LinearLayout merchantTags;
	private RatingBar merchantScoreBar;
	private TextView merchantScore;
	private LinearLayout merchantFeatures;
	private TextView merchantDistance;
	private ImageView categoryImage;

	private TextView merchantFavorites;

	private StateView stateView;
	private VouchersManager voucherRequester;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vouchers_detail);
		setupActionBar();
		setTitle("代金券详情");
		// Views must be found before either branch below, because bindData and the StateView calls
		// both write to them.
		initViews();
		voucherRequester = new VouchersManager(getLifecycleTracker());

		// Built before the branch below because bindData on the recreation path uses these options
		// at once; they round corners and show the empty-data drawable for a missing or failed
		// image.
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(getResources()
								.getDimensionPixelSize(
										R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.emptydate)
				.showImageOnFail(R.drawable.emptydate).cacheInMemory(true)
				.cacheOnDisk(true).build();

		// A fresh start, or a recreation without a persisted coupon, sends the query. Otherwise
		// the persisted coupon is bound directly.
		if (savedInstanceState == null || getVouchers() == null) {
			// Cleared here; onStart moves it to loading once the request begins.
			stateView.setState(StateView.ViewState.STATE_NULL);
			String coupon_id = getIntent().getStringExtra("coupon_id");
			double lat = LocationHelper.getInstance().getLatitude();
			double lon = LocationHelper.getInstance().getLongitude();
			// Longitude is passed before latitude in this call.
			voucherRequester.queryVouchers(coupon_id, lon, lat, new WeakReference<HttpDataManager.HttpCallback>(this));
		} else {
			bindData();
		}
	}

	private DisplayImageOptions imageOptions;

	/**
	 * The cast holds because createPersistence in this class returns a VoucherDetailState.
	 */
	protected VoucherDetailState getVoucherState() {
		return (VoucherDetailState) getPersistence();
	}

	protected Coupon getVouchers() {
		return getVoucherState().wnVouchers;
	}

	@Override
	protected PersistenceState createPersistence() {
		return new VoucherDetailState();
	}

	private void initViews() {
		stateView = new StateView(this,
				(RelativeLayout) findViewById(R.id.container));
		voucherImage = (ImageView) findViewById(R.id.vouchers_image);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Sizes the header image to the full screen width at a 4:3 ratio, for example 1080 px wide
		// gives 810 px high.
		ViewGroup.LayoutParams para = voucherImage.getLayoutParams();
		para.width = dm.widthPixels;
		para.height = dm.widthPixels * 3 / 4;
		voucherImage.setLayoutParams(para);
		voucherName = (TextView) findViewById(R.id.vouchers_name);
		favorablePrice = (TextView) findViewById(R.id.vouchers_favorable_price);
		originalPrice = (TextView) findViewById(R.id.vouchers_original_price);
		stock = (TextView) findViewById(R.id.vouchers_stock);
		desc = (TextView) findViewById(R.id.vouchers_desc);

		validity = (TextView) findViewById(R.id.vouchers_validity_period);
		notice = (TextView) findViewById(R.id.vouchers_notice);
		commentLayout = (RelativeLayout) findViewById(R.id.layout_comment);
		commentsNum = (TextView) findViewById(R.id.vouchers_comments_num);
		score = (TextView) findViewById(R.id.vouchers_score);
		scoreBar = (RatingBar) findViewById(R.id.vouchers_score_rb);

		merchantLayout = (RelativeLayout) findViewById(R.id.layout_merchant);
		merchantImage = (ImageView) findViewById(R.id.merchant_image);
		merchantName = (TextView) findViewById(R.id.merchant_name);
		merchantTags = (LinearLayout) findViewById(R.id.merchant_tags);
		merchantScoreBar = (RatingBar) findViewById(R.id.merchant_score_rb);
		merchantScore = (TextView) findViewById(R.id.merchant_score);
		merchantFeatures = (LinearLayout) findViewById(R.id.merchant_features);
		merchantDistance = (TextView) findViewById(R.id.merchant_distance);
		merchantFavorites = (TextView) findViewById(R.id.merchant_favorites);
		categoryImage = (ImageView) findViewById(R.id.category_image);
	}
	
	/**
	 * Requires wnVouchers and its coupon_entity to be non-null. It runs after a successful
	 * "query_vouchers_id" result, or from onCreate when a recreation kept the coupon.
	 */
	protected void bindData() {
		final Coupon coupon = getVoucherState().wnVouchers;

		// A null or empty image array shows the placeholder; otherwise only the first image is
		// loaded, made absolute through ImageUrls.
		if (coupon.getCoupon_images() == null
				|| coupon.getCoupon_images().length == 0) {
			voucherImage.setImageDrawable(getResources().getDrawable(
					R.drawable.emptydate));
		} else {
			ImageLoader.getInstance()
					.displayImage(
							ImageUrls.toAbsoluteUrl(coupon.getCoupon_images()[0]),
							voucherImage, imageOptions);
		}

		voucherName.setText(coupon.getCoupon_name());

		// Prices arrive as strings and go through formatPrice, so "12.5" is shown in the price
		// placeholder as "12.50".
		favorablePrice.setText(this.getString(
				R.string.placeholder_price,
				formatPrice(coupon.getCoupon_present_price())));
		originalPrice.setText(this.getString(
				R.string.placeholder_price,
				formatPrice(coupon.getCoupon_cost_price())));
		// setFlags replaces all paint flags with strike-through only, so anti-aliasing is switched
		// back on in the next line.
		originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		originalPrice.getPaint().setAntiAlias(true);
		// Remaining stock is total amount minus purchased amount, for example 100 - 37 = 63.
		stock.setText(this.getString(
				R.string.placeholder_stock,
				coupon.getCoupon_amount()
						- coupon.getCoupon_purchased_amount()));
		desc.setText(coupon.getCoupon_desc());

		// 设置图标
		setCategoryIcon(coupon.getCoupon_entity().getEntity_category_code());

		// Coupon times are seconds; the long literal makes the multiplication to milliseconds long
		// arithmetic before building Date.
		long startTime = coupon.getCoupon_start_time() * 1000l;
		long endTime = coupon.getCoupon_end_time() * 1000l;
		// Formats with the device's default locale and time zone, so a start of 0 seconds can show
		// as 1970.01.01 or 1969.12.31 depending on zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
		String validityPeriod = this.getString(
				R.string.placeholder_validity_period,
				dateFormat.format(new Date(startTime)),
				dateFormat.format(new Date(endTime)));
		validity.setText(validityPeriod);
		notice.setText(coupon.getCoupon_notice());

		commentsNum.setText(this.getString(
				R.string.placeholder_comments_num,
				coupon.getCoupon_comment_count()));
		// The rounded rating is turned to text by concatenation, so an average of 3.46 shows as
		// "3.5".
		score.setText(toRating(coupon.getCoupon_avg_stars()) + "");
		scoreBar.setRating(toRating(coupon.getCoupon_avg_stars()));

		// The comments row becomes clickable only when there is at least one comment; otherwise
		// this method sets no listener on it.
		if (coupon.getCoupon_comment_count() > 0) {
			commentLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(VouchersDetailActivity.this,
							TicketCommentsActivity.class);
					intent.putExtra("coupon_id", coupon.getCoupon_id());
					intent.putExtra("entity_id", coupon.getCoupon_entity()
							.getEntity_id() + "");
					startActivity(intent);
				}
			});
		}

		// Uses the platform fragment manager and adds the map only when no fragment tagged "map"
		// exists yet, such as one restored on recreation.
		if (getFragmentManager().findFragmentByTag("map") == null) {
			getFragmentManager()
					.beginTransaction()
					.add(R.id.map_container, createMapFragment(coupon.getCoupon_lat(), coupon.getCoupon_lon()), "map")
					.commit();
		}

		merchantLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VouchersDetailActivity.this,
						EntityActivity.class);
				// Reads the coupon from the persistence state at click time rather than the
				// captured local, and passes the entity id in its own type, unlike the string sent
				// to the comments screen.
				intent.putExtra("entity_id", getVouchers().getCoupon_entity().getEntity_id());
				startActivity(intent);
			}
		});

		// Same null-or-empty rule as the coupon image, but uses the normal-size URL of the first
		// entity image.
		if (coupon.getCoupon_entity().getEntity_images() == null
				|| coupon.getCoupon_entity().getEntity_images().length == 0) {
			merchantImage.setImageDrawable(getResources().getDrawable(
					R.drawable.emptydate));
		} else {
			ImageLoader.getInstance()
					.displayImage(
							ImageUrls.toAbsoluteUrl(coupon
									.getCoupon_entity().getEntity_images()[0]
									.getImg_normal()), merchantImage,
							imageOptions);
		}

		merchantName.setText(coupon.getCoupon_entity().getEntity_name());
		merchantScoreBar.setRating(toRating(coupon.getCoupon_entity()
				.getEntity_avg_stars()));
		merchantScore.setText(toRating(coupon.getCoupon_entity()
				.getEntity_avg_stars()) + "");
		merchantDistance.setText(coupon.getDistance());
	}
	
	/**
	 * BigDecimal takes the double's exact binary value and rounds half up to one decimal, so 2.25
	 * gives 2.3 and 4.04 gives 4.0.
	 */
	private float toRating(double v) {
		 BigDecimal b = new BigDecimal(v); 
		 return b.setScale(1,  BigDecimal.ROUND_HALF_UP).floatValue();
	}

	/**
	 * Parses with Double.parseDouble, so a null price throws NullPointerException and a
	 * non-numeric one throws NumberFormatException.
	 */
	private String formatPrice(String price) {
		DecimalFormat df = new DecimalFormat("#0.00");
		return df.format(Double.parseDouble(price));
	}

	@Override
	public void onStart(String api) {
		stateView.setState(StateView.ViewState.STATE_LOADING);
	}

	@Override
	public void onResult(String api, Boolean success, String msg, Object result) {
		// The state view is cleared whether or not the call succeeded.
		stateView.setState(StateView.ViewState.STATE_NULL);
		if (success) {
			// Successful results for any other api are ignored here.
			if (api.equalsIgnoreCase("query_vouchers_id")) {
			
				CouponResponse response = (CouponResponse)result;
				getVoucherState().wnVouchers = response.coupon;
				bindData();
			}
		} else {
			// On an unsuccessful result the server message is shown and no data is bound, leaving
			// the views empty.
			showToast(msg);
		}
	}

	@Override
	public void onFailure(String api, int code) {
		// Transport failure shows the server-error string with the numeric code appended, such as
		// ", code:500".
		stateView.setState(StateView.ViewState.STATE_NULL);
		showToast(getString(R.string.server_error) + ", code:" + code);
	}

	/**
	 * Maps a category code to its icon; any code not matched below falls through to the last
	 * drawable.
	 */
	private void setCategoryIcon(int categoryCode) {
		if (categoryCode == 105) {
			// 居家
			categoryImage.setImageResource(R.drawable.shop_housekeeping);
		} else if (categoryCode == 115) {
			// 早餐
			categoryImage.setImageResource(R.drawable.shop_breakfast);
		} else if (categoryCode == 114) {
			// 果蔬
			categoryImage.setImageResource(R.drawable.shop_produce);
		} else if (categoryCode == 104) {
			// 购物
			categoryImage.setImageResource(R.drawable.shop_shopping);
		} else if (categoryCode == 103) {
			// 娱乐
			categoryImage.setImageResource(R.drawable.shop_recreation);
		} else if (categoryCode == 113) {
			// 其他
			categoryImage.setImageResource(R.drawable.shop_else);
		} else if (categoryCode == 102) {
			// 美食
			categoryImage.setImageResource(R.drawable.shop_cate);
		} else if (categoryCode == 106) {
			// 家教
			categoryImage.setImageResource(R.drawable.shop_family_education);
		} else if (categoryCode == 108) {
			// 服务
			categoryImage.setImageResource(R.drawable.shop_service);
		} else if (categoryCode == 112) {
			// 健体
			categoryImage.setImageResource(R.drawable.shop_body_building);
		} else if (categoryCode == 116) {
			// 水果
			categoryImage.setImageResource(R.drawable.shop_fruit);
		} else if (categoryCode == 117) {
			// 蔬菜
			categoryImage.setImageResource(R.drawable.shop_vegetables);
		} else {
			// 生鲜
			categoryImage.setImageResource(R.drawable.shop_shengxian);
		}
	}

	/**
	 * Holds the loaded coupon in the persistence state so a recreated activity can rebind it in
	 * onCreate without querying again.
	 */
	protected static class VoucherDetailState extends BaseImagePickingActivity.PickingState {
		private Coupon wnVouchers;
	}
}
