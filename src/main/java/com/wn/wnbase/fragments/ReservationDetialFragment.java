/*
 * Shows one bookable product: an image slider, its price, service mode and time windows, rating
 * stars, a summary of the owning entity, and a nested hot-products fragment. The product comes
 * from the fragment arguments and is kept in a ReservationState, which every method reads through
 * getState. onCreate builds the image loader, onCreateView binds the views and the slider, and
 * each onResume refills them through refreshData and starts the slider's auto-scroll; onPause and
 * onDestroyView stop it. Clicks open the entity page, the dialer, a chat, the comments or the
 * order flow, and most of these ask for a login first.
 */
package com.wn.wnbase.fragments;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CommentsActivity;
import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.activities.ReservationDetailsActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.ShopCategoryManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.PhoneUtils;
import com.wn.wnbase.widgets.SlideAutoViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import merchant.account.AccountInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.callback4.Callback;
import merchant.common.ImageUrls;
import merchant.model.EntityInfo;
import merchant.model.ProductInfo;
import com.wn.merchant.R;
import merchant.session.AppState;

public class ReservationDetialFragment extends CustomLocationMapFragment implements View.OnClickListener,HttpDataManager.HttpCallback{

	private SlideAutoViewPager slidePager;
	private TextView reservationName,detailDesc,priceText;
	private TextView distributionMode,deliveryTime,buyStartTime;
	private TextView location,purchaseInfo,usageNotes;
	private TextView commentCount;
	private ImageView reservationStar1,reservationStar2,reservationStar3,reservationStar4,reservationStar5;
	private TextView score;
	public ImageView itemImage;
	public TextView itemTitle;
	public ImageView starOne,starTwo,starThree,starFour,starFive ;
	public ImageView categoryImage,secImage;
	public ImageView cardImage ;
	public TextView keywordOne,keywordTwo;
	public ImageView attentionImage;
	public TextView attentionCount;
	public ImageView distanceImage;
	public TextView distanceText;
	public LinearLayout feedbackPane;
	
	/**
	 * Filled in order from the first to the fifth star view, so index 0 of each array is the
	 * leftmost star that setStars paints.
	 */
	ImageView[] reservationStars;
	ImageView[] itemStars;

	private LinearLayout bottomPane;
	/**
	 * Placeholder image views, one per product image or a single one when there are none, handed
	 * to the slider in setup.
	 */
	private List<View> slideImageViews;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private ShopCategoryManager localDataManager;
	private ImageView cellPhone,privateLetter;
	private Button buyButton;
	private LinearLayout productPanel;
	private static ReservationDetailsActivity hostActivity;

	/**
	 * The product and its entity info must both be non-null, because the map arguments below read
	 * the product's coordinates and the entity's country. The product is stored under
	 * "reservation_detial", which onCreate reads back. The other keys are not read anywhere in
	 * this class.
	 */
	public static ReservationDetialFragment newInstance(ProductInfo wnReservation,ReservationDetailsActivity activity){
		ReservationDetialFragment frag = new ReservationDetialFragment();
		Bundle args=new Bundle();
		args.putSerializable("reservation_detial",wnReservation);
		frag.setArguments(args);
		// This field is static, so every instance shares the activity passed to the most recent
		// newInstance call. onResult and the buy button call the hosting activity instead.
		hostActivity = activity;
		args.putSerializable("reservation_detial", wnReservation);
		args.putBoolean("mark", true);
		args.putDouble("lat", wnReservation.getProduct_lat());
		args.putDouble("lng", wnReservation.getProduct_lon());
		args.putBoolean("picking_location", false);
		args.putBoolean("header", false);
		args.putString("country", wnReservation.getReservationEntityInfo().getEntity_country());

		frag.setArguments(args);
		return frag;
	}

	/**
	 * The cast holds because createPersistentState returns a ReservationState for this fragment.
	 */
	public ReservationState getState(){
		return (ReservationState)getPersistentState();
	}

	@Override
	protected PersistentState createPersistentState() {
		return new ReservationState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState==null){
			if(getArguments()!=null){
				getState().wnReservation = (ProductInfo) getArguments().getSerializable("reservation_detial");
			}
		}
		if(getState().wnReservation!=null){
			imageLoader=ImageLoader.getInstance();
			// Images get rounded corners, use one fallback drawable for both an empty URI and a
			// failed load, and are cached in memory and on disk.
			imageOptions=new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
			.showImageForEmptyUri(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate)
			.cacheInMemory(true).cacheOnDisk(true).build();

			localDataManager = new ShopCategoryManager(this.getLifecycleHelper());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.reservation_details_item, container,false);
		initViews(v);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshData();
	}

	@Override
	public void onPause() {
		// Auto-scroll is stopped before the base pause runs. It is restarted by refreshData on the
		// next resume.
		slidePager.stopAutoScroll();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels any running task and clears the reference, so nothing from it keeps working past
		// onStop.
		if(loadTask!=null){
			loadTask.cancel(true);
			loadTask=null;
		}
	}

	@Override
	public void onDestroyView() {
		slidePager.stopAutoScroll();
		super.onDestroyView();
	}

	/**
	 * bindViews must run first because it creates slidePager, bottomPane and slideImageViews,
	 * which the setup call at the end needs. The star arrays are built here so that refreshData
	 * can paint them on resume.
	 */
	private void initViews(View v){

		bindViews(v);	
		reservationName=(TextView)v.findViewById(R.id.reservation_name);
		itemImage=(ImageView)v.findViewById(R.id.item_img);
		itemTitle=(TextView)v.findViewById(R.id.item_title);
		starOne = (ImageView)v.findViewById(R.id.star_one);
		starTwo = (ImageView)v.findViewById(R.id.star_two);
		starThree = (ImageView)v.findViewById(R.id.star_three);
		starFour = (ImageView)v.findViewById(R.id.star_four);
		starFive = (ImageView)v.findViewById(R.id.star_five);
		categoryImage = (ImageView)v.findViewById(R.id.category_image);
		secImage = (ImageView)v.findViewById(R.id.sec_image);
		cardImage = (ImageView)v.findViewById(R.id.card_image);
		keywordOne = (TextView)v.findViewById(R.id.keyword_one);
		keywordTwo = (TextView)v.findViewById(R.id.keyword_two);
		attentionImage = (ImageView)v.findViewById(R.id.attention_image);
		attentionCount = (TextView)v.findViewById(R.id.attention_count);
		distanceImage = (ImageView)v.findViewById(R.id.dis_image);
		distanceText = (TextView)v.findViewById(R.id.distance_tv);
		detailDesc=(TextView)v.findViewById(R.id.reservation_detail_desc);
		priceText=(TextView)v.findViewById(R.id.purchase_reservation_price);
		cellPhone=(ImageView)v.findViewById(R.id.cell_phone);
		privateLetter=(ImageView)v.findViewById(R.id.private_letter);
		buyButton=(Button)v.findViewById(R.id.buy_immediately);
		location=(TextView)v.findViewById(R.id.reservation_location);
		commentCount = (TextView)v.findViewById(R.id.reservation_comment);
		purchaseInfo = (TextView)v.findViewById(R.id.purchase_info);
		feedbackPane = (LinearLayout)v.findViewById(R.id.reservation_item_detail_feedback_pane);
		reservationStar1=(ImageView)v.findViewById(R.id.reservation_star1);
		reservationStar2=(ImageView)v.findViewById(R.id.reservation_star2);
		reservationStar3=(ImageView)v.findViewById(R.id.reservation_star3);
		reservationStar4=(ImageView)v.findViewById(R.id.reservation_star4);
		reservationStar5=(ImageView)v.findViewById(R.id.reservation_star5);
		usageNotes = (TextView)v.findViewById(R.id.usage_notes);
		productPanel = (LinearLayout)v.findViewById(R.id.product_penal);
		deliveryTime = (TextView)v.findViewById(R.id.delivery_time);
		buyStartTime = (TextView)v.findViewById(R.id.buy_start_time);
		distributionMode = (TextView)v.findViewById(R.id.distribution_mode);
		score=(TextView)v.findViewById(R.id.score);
		DisplayMetrics display=new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);	

		productPanel.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		privateLetter.setOnClickListener(this);
		cellPhone.setOnClickListener(this);
		feedbackPane.setOnClickListener(this);
		
		initReservationStars();
		initItemStars();
		// The slider is given the placeholder views, the bottom dot pane and the focused and
		// normal dot drawables. Scrolling starts only when refreshData calls startAutoScroll.
		slidePager.setup(getActivity(), slideImageViews, 3000, bottomPane, R.layout.slide_bottom_items, R.id.bottom_dot, R.drawable.dot_focus, R.drawable.dot_normal);
	}
	
	/**
	 * Runs on every resume and rewrites each field from the stored product, so the values shown
	 * always come from the current state.
	 */
	private void refreshData(){
		ProductInfo item=getState().wnReservation;
		if(item!=null){

			detailDesc.setText(item.getProduct_desc());
			// The price string is parsed and shown with two decimals, for example "12.5" becomes
			// "12.50". A null or non-numeric price throws here.
			String price = String.format("%.2f",Double.parseDouble(item.getProduct_price()));
			priceText.setText("￥"+price);
			reservationName.setText(item.getProduct_name());
			commentCount.setText("评论（"+item.getProduct_comment_count()+")");
			
			// Any nonzero flag selects the first service-mode label and zero selects the second.
			if(item.getProduct_is_home_service() != 0){
				distributionMode.setText("服务方式：上门服务");
			}else{
				distributionMode.setText("服务方式：到店服务");
			}
			
			// A flag of 0 or 1 picks its own day prefix for the service window, and any other
			// value falls to the third prefix.
			if(item.getBooking_service_time_flag() == 0){
				deliveryTime.setText("服务起止时间段：今天 "+item.getBooking_service_start_time()+"~"
						+item.getBooking_service_end_time());
			}else if(item.getBooking_service_time_flag() == 1){
				deliveryTime.setText("服务起止时间段：第二个工作日 "+item.getBooking_service_start_time()+"~"
						+item.getBooking_service_end_time());
			}else{
				deliveryTime.setText("服务起止时间段：第三个工作日 "+item.getBooking_service_start_time()+"~"
						+item.getBooking_service_end_time());
			}
			
			buyStartTime.setText("服务预约时间："+item.getBooking_start_time()+"~"+item.getBooking_end_time());
			
			// The count is compared as a string. With no comments the score shows a placeholder
			// label and all five stars are set to empty, instead of parsing an average that may
			// not exist.
			if(!item.getProduct_comment_count().equals("0")){
			score.setText(item.getProduct_avg_stars());
			setStars(Double.valueOf(item.getProduct_avg_stars()), reservationStars);
			}else{
				score.setText("未评价");
				reservationStar1.setImageResource(R.drawable.ic_star_empty);
				reservationStar2.setImageResource(R.drawable.ic_star_empty);
				reservationStar3.setImageResource(R.drawable.ic_star_empty);
				reservationStar4.setImageResource(R.drawable.ic_star_empty);
				reservationStar5.setImageResource(R.drawable.ic_star_empty);
			}
			
			// A new child fragment is built on each resume, but it is only added when no fragment
			// tagged "entity_hot_product" exists yet, so repeated resumes do not stack copies.
			FragmentManager manager = getChildFragmentManager();
			
			EntityHotProductFragment entityHotProductFragment = new EntityHotProductFragment();
			Bundle args = new Bundle();
			args.putString("entity_id","" + item.getReservationEntityInfo().entity_id);
			args.putString("lat", "" + item.getProduct_lat());
			args.putString("lng", "" + item.getProduct_lon());
			// The product id must parse as an integer. Product type 2 is passed as a fixed value.
			args.putInt("product_id", Integer.valueOf(item.getProduct_id()));
			args.putInt("product_type", 2);
			entityHotProductFragment.setArguments(args);
			
			if(manager.findFragmentByTag("entity_hot_product")==null)
				manager.beginTransaction().add(R.id.hotProduct_container, entityHotProductFragment, "entity_hot_product").commit();
			
			if(item.getReservationEntityInfo()!=null){
				EntityInfo entityItem = item.getReservationEntityInfo();
				itemTitle.setText(entityItem.getEntity_name());
				usageNotes.setText(item.getProduct_note());
				setStars(Double.valueOf(entityItem.getEntity_avg_stars()), itemStars);
				
				distanceText.setText(item.getDistance());
				setCategoryImage(entityItem.getEntity_category_code());
				
				// Only the first entity image is shown, using its normal-size URL converted to an
				// absolute URL. With no images the fallback drawable is used.
				if (entityItem.getEntityImageList() != null && entityItem.getEntityImageList().size() > 0) {
					String url = entityItem.getEntityImageList().get(0).getImg_normal();
					Log.d("DetialFragment", "image url is : " + url);
					imageLoader.displayImage(ImageUrls.toAbsoluteUrl(url), itemImage, imageOptions);
				} else {
					itemImage.setImageResource(R.drawable.emptydate);
				}
			}
		}
		// Runs even when there is no product, which keeps it paired with the stop in onPause.
		slidePager.startAutoScroll();
	}
	
	/**
	 * Each listed code maps to its own drawable. Any other code, including zero, falls to the
	 * final else drawable.
	 */
	private void setCategoryImage(int categoryCode){
		if(categoryCode == 102)
			categoryImage.setImageResource(R.drawable.shop_cate);
		else if(categoryCode == 103)
			categoryImage.setImageResource(R.drawable.shop_recreation);
		else if(categoryCode == 104)
			categoryImage.setImageResource(R.drawable.shop_shopping);
		else if(categoryCode == 105)
			categoryImage.setImageResource(R.drawable.shop_housekeeping);
		else if(categoryCode == 106)
			categoryImage.setImageResource(R.drawable.shop_family_education);
		else if(categoryCode == 108)
			categoryImage.setImageResource(R.drawable.shop_service);
		else if(categoryCode == 112)
			categoryImage.setImageResource(R.drawable.shop_body_building);
		else if(categoryCode == 113)
			categoryImage.setImageResource(R.drawable.shop_else);
		else if(categoryCode == 114)
			categoryImage.setImageResource(R.drawable.shop_produce);
		else if(categoryCode == 115)
			categoryImage.setImageResource(R.drawable.shop_breakfast);
		else if(categoryCode == 116)
			categoryImage.setImageResource(R.drawable.shop_fruit);
		else if(categoryCode == 117)
			categoryImage.setImageResource(R.drawable.shop_vegetables);
		else if(categoryCode == 118)
			categoryImage.setImageResource(R.drawable.shop_shengxian);
		else if(categoryCode == 201)
			categoryImage.setImageResource(R.drawable.shop_jiajiao);
		else if(categoryCode == 202)
			categoryImage.setImageResource(R.drawable.shop_meijia);
		else if(categoryCode == 203)
			categoryImage.setImageResource(R.drawable.shop_anmo);
		else if(categoryCode == 204)
			categoryImage.setImageResource(R.drawable.shop_kge);
		else if(categoryCode == 205)
			categoryImage.setImageResource(R.drawable.shop_yundong);
		else if(categoryCode == 206)
			categoryImage.setImageResource(R.drawable.shop_banwan);
		else
			categoryImage.setImageResource(R.drawable.shop_diangong);
	}
	
	/**
	 * Sizes the slider to the full screen width with a 4:3 aspect, for example 1080 pixels wide
	 * gives 1080*3/4 = 810 pixels high.
	 */
	private void bindViews(View v){
		slidePager = (SlideAutoViewPager)v.findViewById(R.id.slide_pager);
		DisplayMetrics displayMetrics = new DisplayMetrics(); 
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		ViewGroup.LayoutParams lp = slidePager.getLayoutParams();
		lp.width = displayMetrics.widthPixels;
		lp.height =  displayMetrics.widthPixels*3/4;
		slidePager.setLayoutParams(lp);
		
		bottomPane=(LinearLayout)v.findViewById(R.id.bottompane);
		List<String> images = null;
		int size = 1;
		
		// setImageData is reached only when a product exists, which is the same condition under
		// which onCreate built imageLoader and imageOptions.
		if(getState().wnReservation!=null){
			 images = Arrays.asList(getState().wnReservation.getProduct_images());
			if(images!=null&&images.size()>0){
				// An empty image array keeps size at 1, so the slider still gets one placeholder
				// view.
				size = images.size();
				slidePager.setImageData(imageLoader, imageOptions, images);
			}
		}

		slideImageViews=new ArrayList<View>(size);
		for(int i=0;i<size;i++){
			ImageView slideImage = new ImageView(getActivity());
			slideImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			slideImage.setScaleType(ImageView.ScaleType.FIT_XY);
			slideImageViews.add(slideImage);
		}
	}
	
	// Whole stars first, then at most one half star when the rating rounds up
	private void setStars(double stars, ImageView[] imageViews) {
		int fullRes = R.drawable.ic_star_full;
		int emptyRes = R.drawable.ic_star_empty;
		int halfRes = R.drawable.ic_star_half;

		// Worked example: 3.6 gives floor 3 and rounds to 4, so stars 1 to 3 are full, star 4 is
		// half and star 5 is empty. For 3.4 the value rounds to 3, so three stars are full and two
		// are empty. For 5.0 all five are full.
		int rStars = (int) Math.floor(stars);
		int halfStar = (int) Math.round(stars) > rStars ? 1 : 0;

		for (int i = 0; i < imageViews.length; i++) {
			if (i < rStars) {
				imageViews[i].setImageResource(fullRes);
			} else {
				if (halfStar != 0) {
					imageViews[i].setImageResource(halfRes);
					halfStar = 0;
				} else {
					imageViews[i].setImageResource(emptyRes);
				}
			}
		}
	}
	
	/**
	 * The array is reused when the view is recreated, but its slots are always rebound to the
	 * newly inflated star views.
	 */
	private void initReservationStars() {
		if (reservationStars == null) {
			reservationStars = new ImageView[5];
		}
		reservationStars[0] = reservationStar1;
		reservationStars[1] = reservationStar2;
		reservationStars[2] = reservationStar3;
		reservationStars[3] = reservationStar4;
		reservationStars[4] = reservationStar5;
	}
	
	private void initItemStars() {
		if (itemStars == null) {
			itemStars = new ImageView[5];
		}
		itemStars[0] = starOne;
		itemStars[1] = starTwo;
		itemStars[2] = starThree;
		itemStars[3] = starFour;
		itemStars[4] = starFive;
	}


	/**
	 * Nothing is done when a request starts.
	 */
	@Override
	public void onStart(String tag) {
	}

	/**
	 * Only the "coupons_query_with_id" tag is handled, and any other tag is ignored. On failure it
	 * shows the server's message, or a default purchase-failure string when the message is null.
	 * On success it opens the sub-order screen on the hosting activity.
	 */
	@Override
	public void onResult(String tag, Boolean success, String message,
			Object result) {
		if(tag.equalsIgnoreCase("coupons_query_with_id")){
			if(!success){
				if(message!=null){
					showToast(message);
				} else {
					showToast(getString(R.string.seckill_purchase_failure));
				}
			}else{
				((ReservationDetailsActivity)getActivity()).showSubOrderFragment(getState().wnReservation, false);
			}
			return;
		}
	}

	@Override
	public void onFailure(String tag, int code) {
		// The server-error text gets the numeric code appended, for example ", code:500".
		showToast(getString(R.string.server_error) + ", code:" + code);
	}

	private AsyncTask loadTask;
	/**
	 * Holds the product being shown, so that it outlives view recreation through the base class's
	 * persistent state.
	 */
	private static class ReservationState extends PersistentState{
		private ProductInfo wnReservation;
	}

	@Override
	public void onClick(View v) {
		// Each branch that needs an account calls requestLogin when the user is not logged in, and
		// the callback then repeats the same action. When the user is already logged in, the
		// action runs directly.
		if(v.getId()==R.id.product_penal){
			if(!AppState.getInstance().hasLogined()){
				((BaseActivity)getActivity()).requestLogin(new Callback() {
					@Override
					public void onAction() {
						Intent intent =new Intent(activity,EntityActivity.class);
						intent.putExtra("entity_id", getState().wnReservation.getReservationEntityInfo().getEntity_id());
						startActivity(intent);
					}
				});
				return;
			}else{
				Intent intent =new Intent(activity,EntityActivity.class);
				intent.putExtra("entity_id", getState().wnReservation.getReservationEntityInfo().getEntity_id());
				startActivity(intent);
			}
		}else if(v.getId() == R.id.cell_phone){
			final String entityCellPhone  = getState().wnReservation.getReservationEntityInfo().getEntity_cellphone();
			// An empty or null phone number shows a toast instead of opening the dialer.
			if (TextUtils.isEmpty(entityCellPhone)) {
				showToast(getString(R.string.invalid_phone_num));
			} else {
				PhoneUtils.callPhone(getActivity(), entityCellPhone);
			}
		}else if(v.getId() == R.id.private_letter){
			// Both ids are parsed before the login check, so a non-numeric id throws even before
			// any login prompt appears.
			final int accountId =Integer.valueOf(getState().wnReservation.getReservationEntityInfo().getEntity_account_id());
			final int entityId =Integer.valueOf(getState().wnReservation.getReservationEntityInfo().getEntity_id());
			final String title=getState().wnReservation.getReservationEntityInfo().getEntity_name();
			if(!AppState.getInstance().hasLogined()){
				((BaseActivity)getActivity()).requestLogin(new Callback() {
					@Override
					public void onAction() {
						final AccountInfo account = AppState.getInstance().getAccountInfo();
						if (account == null) {
							return;
						}
						// Auto-connect is turned on for the local account, the remote account and
						// the entity before the chat screen opens. If no account info is
						// available, the method returns silently.
						XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(account.getAccountId()), accountId, entityId);
						Intent intent=new Intent(ReservationDetialFragment.this.getActivity(),ChattingActivity.class);
						intent.putExtra("local_account_id", Integer.parseInt(account.getAccountId()));
						intent.putExtra("remote_account_id", accountId);
						intent.putExtra("entity_id", entityId);
						intent.putExtra("remote_name", title);
						startActivity(intent);
					}
				});
			}else{
				final AccountInfo account = AppState.getInstance().getAccountInfo();
				if (account == null) {
					return;
				}
				XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(account.getAccountId()), accountId, entityId);
				Intent intent=new Intent(getActivity(),ChattingActivity.class);
				intent.putExtra("local_account_id", Integer.parseInt(account.getAccountId()));
				intent.putExtra("remote_account_id", accountId);
				intent.putExtra("entity_id", entityId);
				intent.putExtra("remote_name", title);
				startActivity(intent);
			}
		}else if(v.getId()==R.id.buy_immediately){
			boolean isInBookingTime = false;
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			// The product start time is read as seconds and multiplied by 1000 to get milliseconds
			// for Date.
			long serviceStartTime = Long.valueOf(getState().wnReservation.getProduct_start_time())*1000;
			String bookingStartTime = getState().wnReservation.getBooking_start_time();
			String bookingEndTime = getState().wnReservation.getBooking_end_time();
			long currentTime = new Date().getTime();
			long bTime = parseTimeMillis(bookingStartTime, false);
			long eTime = parseTimeMillis(bookingEndTime, false);
			
			// Both dates use yyyy-MM-dd, so a compareTo result of 0 means today is the product's
			// start day. Any other result, earlier or later, takes the second branch.
			String nowDate = format.format(new Date());
			String serviceStartDate = format.format(new Date(serviceStartTime));
			int result = nowDate.compareTo(serviceStartDate);
			
			// A booking window whose start is later than its end runs past midnight
			if(result == 0){
				// On the start day the time must be past today's booking start. A window whose
				// start sorts before its end also requires the time to be before today's end.
				// Otherwise being past the start is enough.
				if(bTime < currentTime){
					if(bookingStartTime.compareTo(bookingEndTime) < 0){
						if(currentTime < eTime){
							isInBookingTime = true;
						}
					}else{
						isInBookingTime = true;
					}
				}
			}else{
				// Worked example for the window "22:00" to "02:00": at 23:30 the time is past the
				// start, and at 01:00 it is before the end, so both count as in the window. At
				// 12:00 neither test holds.
				if(bookingStartTime.compareTo(bookingEndTime) > 0){
					if((currentTime < eTime) || (bTime < currentTime)){
						isInBookingTime = true;
					}
				}else{
					if((bTime < currentTime) && (currentTime < eTime)){
						isInBookingTime = true;
					}
				}
			}
			
			if(isInBookingTime){
				if(!AppState.getInstance().hasLogined()){
					((BaseActivity)getActivity()).requestLogin(new Callback() {
						@Override
						public void onAction() {
							// In the login path, a buyer whose account id matches the entity
							// owner's gets a toast. Any other buyer goes to showDetailFragment.
							// The path for a user who is already logged in calls
							// showSubOrderFragment instead.
							if (Integer.valueOf(getState().wnReservation.getReservationEntityInfo().getEntity_account_id())==((Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId())))){
								showToast(getString(R.string.order_purchase_invalid_self));
							} else {
								((ReservationDetailsActivity)getActivity()).showDetailFragment();
							}
						}
					});
				}else{
					if((Integer.valueOf(getState().wnReservation.getReservationEntityInfo().getEntity_account_id()))==Integer.parseInt((AppState.getInstance().getAccountInfo().getAccountId()))){
						showToast(getString(R.string.order_purchase_invalid_self));
					} else {
						((ReservationDetailsActivity)getActivity()).showSubOrderFragment(getState().wnReservation, false);
					}
				}
			}else{
				showToast("服务不在预约时间段");
			}

		}else if(v.getId() == R.id.reservation_item_detail_feedback_pane){
			// The comments screen gets the entity id, the product id and comment_type 1. Nothing
			// opens when no product is stored.
			if(!AppState.getInstance().hasLogined()){
				((BaseActivity)getActivity()).requestLogin(new Callback() {
					@Override
					public void onAction() {
						Intent comment = new Intent(activity, CommentsActivity.class);
						if (getState().wnReservation != null) {
							comment.putExtra("entity_id", getState().wnReservation.getReservationEntityInfo()
									.getEntity_id());
							comment.putExtra("product_id", getState().wnReservation.getProduct_id());
							comment.putExtra("comment_type", 1);
							startActivity(comment);
						}
					}
				});
			}else{
				Intent comment = new Intent(activity, CommentsActivity.class);
				if (getState().wnReservation != null) {
					comment.putExtra("entity_id", getState().wnReservation.getReservationEntityInfo()
							.getEntity_id());
					comment.putExtra("product_id", getState().wnReservation.getProduct_id());
					comment.putExtra("comment_type", 1);
					startActivity(comment);
				}
			}

		}

	}
	
	/**
	 * Builds a time on today's date, or on the next day when isTomorrow is set, from an "H:M"
	 * string with seconds set to 0. For example "09:30" gives today at 09:30:00. An empty or null
	 * string returns 0, which always counts as before the current time.
	 */
	private long parseTimeMillis(String time, boolean isTomorrow) {
		if (TextUtils.isEmpty(time)) {
			return 0;
		}

		Calendar calendar = Calendar.getInstance();

		// At least two colon-separated numeric parts are needed. Fewer parts, or non-numeric ones,
		// throw.
		String[] time_arr = time.split(":");
		int hour = Integer.parseInt(time_arr[0]);
		int minute = Integer.parseInt(time_arr[1]);
		// Calendar is lenient by default, so the day + 1 for tomorrow rolls over into the next
		// month or year when needed.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
				+ (isTomorrow ? 1 : 0), hour, minute, 0);
		return calendar.getTimeInMillis();
	}
}
