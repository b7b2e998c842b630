/*
 * Renders one coupon as a card with its image, title, remaining stock, prices and end date. A
 * Coupon passed to newInstance travels as a serializable argument and is read back in
 * onCreateView. It then fills views inflated from the coupon item layout, and the image is loaded
 * with options built in onCreate. Tapping the card opens a coupon details screen in another app
 * package, but only when the application is in test mode.
 */
package com.wn.wnbase.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.wn.merchant.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.common.ImageUrls;
import merchant.model2.Coupon;

public class VoucherFragment extends BaseFragment {
	private Coupon voucher;
	/**
	 * Argument key under which newInstance stores the coupon and onCreateView reads it back.
	 */
	private static final String VOUCHER_COUPON = "wnVoucherses";
	
	private LinearLayout couponPane;
	private ImageView image;
	private TextView titleText;
	private TextView sellText;
	private TextView priceText;
	private TextView buyPriceText;
	private TextView validText;
	private TextView validDateText;
	
	private ImageView monetaryIcon;
	private ImageView weibiIcon;
	private ImageView dateIcon;

	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	
	public static VoucherFragment newInstance(Coupon voucher) {
		VoucherFragment f = new VoucherFragment();
		Bundle args = new Bundle();
		args.putSerializable(VOUCHER_COUPON, voucher);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageLoader = ImageLoader.getInstance();

		// Corners are rounded by a dimension resource. Empty and failing URLs both show the same
		// placeholder, and loaded images are cached in memory and on disk.
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.emptydate)
				.showImageOnFail(R.drawable.emptydate)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment expects to be built through newInstance, because voucher is read only from
		// these arguments and is used below.
		Bundle args = getArguments();
		if(args != null) {
			voucher = (Coupon) args.getSerializable(VOUCHER_COUPON);
		}
		
		View view = inflater.inflate(R.layout.item_coupon,container,false);

		couponPane = (LinearLayout) view.findViewById(R.id.pane_coupon_item);
		image = (ImageView) view.findViewById(R.id.item_image);
		titleText = (TextView) view.findViewById(R.id.item_title);
		
		monetaryIcon = (ImageView) view.findViewById(R.id.voucher_monery);
		weibiIcon = (ImageView) view.findViewById(R.id.voucher_weibi);
		sellText = (TextView) view.findViewById(R.id.voucher_sell);
		priceText = (TextView) view.findViewById(R.id.voucher_price);
		
		dateIcon = (ImageView) view.findViewById(R.id.voucher_date_img);
		buyPriceText =  (TextView) view.findViewById(R.id.voucher_buy_price);
		validText = (TextView) view.findViewById(R.id.voucher_valid);
		validDateText = (TextView) view.findViewById(R.id.voucher_valid_date);
		
		titleText.setText(voucher.getCoupon_name());
		
		
		// Only the first image is shown. A null or empty image array gets the placeholder
		// directly.
		if (voucher.getCoupon_images() != null && voucher.getCoupon_images().length > 0) {
			String imgUrl = ImageUrls.toAbsoluteUrl(voucher.getCoupon_images()[0]);
			imageLoader.displayImage(imgUrl, image, displayOptions);
		}else{
			image.setImageResource(R.drawable.emptydate);
		}
		// The subtraction is numeric and happens before the string concatenation. For example, an
		// amount of 100 with 30 purchased yields "70件剩余".
		sellText.setText(voucher.getCoupon_amount() - (voucher.getCoupon_purchased_amount()) + "件剩余");
		// Prices arrive as strings and are reformatted to two decimals, so "12.5" becomes "12.50".
		String buyPriceResult = String.format("%.2f", Double.parseDouble(voucher.getCoupon_present_price())); 
		String price = String.format("%.2f", Double.parseDouble(voucher.getCoupon_cost_price())); 
		buyPriceText.setText("￥"+buyPriceResult);
		priceText.setText("面值：￥"+price);
		
		SimpleDateFormat sdf = new  SimpleDateFormat("yyyy-MM-dd");
		// The end time is in seconds and is scaled to milliseconds for Date. SimpleDateFormat
		// formats it in the device's default time zone.
		Long time=voucher.getCoupon_end_time() * 1000L;
		String d = sdf.format(new Date(time));
		validDateText.setText(d);

		couponPane.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The id is parsed from the coupon's string id and passed as an int extra named
				// coupons_id to an explicitly named component.
				int id = Integer.parseInt(voucher.getCoupon_id());
				if (WNBaseApplication.getInstance().isTestMode()) {
			        Intent  intent =new Intent();
			        ComponentName comp = new ComponentName("com.wn.customer", "com.wn.customer.activities.CustomerCouponsDetailsActivity");
					intent.setComponent(comp);
					intent.putExtra("coupons_id", id);
					activity.startActivity(intent);
				}
			}
		});
		return view;
	}
}
