/*
 * Shows the detail screen for one cash-priced product and handles the user's actions on it. The
 * product arrives in the arguments, is kept in the fragment's persistent holder in onCreate, and
 * then drives both view setup (initSlider and initViews in onCreateView) and data binding
 * (bindData on every onResume). Taps on the call, chat, buy, cart, comments and shop areas each
 * check login first; when the user is not logged in, the same action runs inside the callback
 * passed to requestLogin. Cart requests go through ShoppingCartManager, and their replies come
 * back through the HttpCallback methods at the end.
 */
package com.wn.wnbase.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.CashProductDetailsActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CommentsActivity;
import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.ShopCategoryManager;
import com.wn.wnbase.managers.ShoppingCartManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.util.PhoneUtils;
import com.wn.wnbase.widgets.SlideAutoViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import merchant.account.AccountInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.callback4.Callback;
import merchant.catalog.Product;
import merchant.catalog.EntityInfo;
import merchant.cart2.CartManager;
import merchant.common.ImageUrls;
import com.wn.merchant.R;
import merchant.response.CartAddResponse;
import merchant.session.AppState;

/**
 * Extends the map fragment so the location keys put in newInstance's bundle ("lat", "lng", "mark",
 * "picking_location", "header", "country") sit next to the product in the same arguments.
 */
public class CashCommodityDetialFragment extends CustomLocationMapFragment
		implements View.OnClickListener, HttpDataManager.HttpCallback {

	private List<View> pageViews;
	private TextView cashName;// 现金类型商品名字
	private TextView cashDesc;
	private TextView presentPrice;// 优惠价
	private TextView originalPrice;// 原价
	private TextView remainText;// 剩余数量
	private TextView distributionMode;// 配送方式：送货上门，到店自提
	private TextView locationText;
	private TextView purchaseInfo;
	private TextView usageNotes;// 商品使用须知
	private TextView commentCount;
	private ImageView productStarOne;
	private ImageView productStarTwo;
	private ImageView productStarThree;
	private ImageView productStarFour;
	private ImageView productStarFive;
	private TextView score;

	private ImageView cellPhoneIcon;
	private ImageView privateLetterIcon;
	private Button buyButton;
	private Button cartButton;
	private LinearLayout penalPane;
	// 用户评价
	public LinearLayout feedbackPane;

	/**
	 * Static, so it is shared by every instance. onDestroy clears it to null.
	 */
	private static CashProductDetailsActivity detailActivity;

	private ShopCategoryManager productManager;
	private ShoppingCartManager cartManager;

	/**
	 * Builds the fragment for one product. The second setArguments call replaces the first bundle,
	 * which is why the product is put again under "cash_detial" in mapBundle: onCreate reads it
	 * from there. The entity info must not be null, because its country is read here.
	 */
	public static CashCommodityDetialFragment newInstance(
			Product product, CashProductDetailsActivity activitys) {
		CashCommodityDetialFragment fragment = new CashCommodityDetialFragment();
		Bundle args = new Bundle();
		args.putSerializable("cash_detial", product);
		fragment.setArguments(args);
		// This static field is shared by all instances and overwritten by each newInstance call.
		// The buy flow opens the order form through the current host activity instead.
		detailActivity = activitys;

		Bundle mapBundle = new Bundle();
		mapBundle.putSerializable("cash_detial", product);
		mapBundle.putBoolean("mark", true);
		mapBundle.putDouble("lat", product.getProduct_lat());
		mapBundle.putDouble("lng", product.getProduct_lon());
		mapBundle.putBoolean("picking_location", false);
		mapBundle.putBoolean("header", false);
		mapBundle.putString("country", product.getCashCommodityEntityInfo()
				.getEntity_country());

		fragment.setArguments(mapBundle);
		return fragment;
	}

	/**
	 * In test mode the existing menu is replaced by the shopping cart menu. Otherwise the menu
	 * passes through unchanged.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (WNBaseApplication.getInstance().isTestMode()) {
			menu.clear();
			getActivity().getMenuInflater().inflate(R.menu.menu_shopping_cart,
					menu);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		boolean rc = false;
		final int id = mi.getItemId();

		// Opens the cart screen by an explicit component name in another package instead of by
		// class. Only this item is marked as handled; every other item returns false without
		// calling super.
		if (id == R.id.shopping_cart_action) {
			final Intent i = new Intent();

			i.setComponent(new ComponentName("com.wn.customer",
					"com.wn.customer.activities.ShoppingCartActivity"));
			startActivity(i);
			rc = true;
		}

		return rc;
	}

	/**
	 * Keeps the product in the fragment's persistent state, so it is still there after the view is
	 * recreated without being read from the arguments again.
	 */
	private static class DetailHolder extends BaseFragment.PersistentState {
		private Product wnCashCommodity;
	}

	public DetailHolder getHolder() {
		return (DetailHolder) getPersistentState();
	}

	@Override
	protected BaseFragment.PersistentState createPersistentState() {
		return new DetailHolder();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The product is taken from the arguments only on a fresh start. After a restore, the
		// holder already has it.
		super.onCreate(savedInstanceState);

		// on first creation, take the product from the arguments
		if (savedInstanceState == null && getArguments() != null) {
			getHolder().wnCashCommodity = (Product) getArguments().getSerializable("cash_detial");
		}

		// The image loader, the options and both managers are created only when a product exists.
		// initSlider and bindData use the loader only inside their own product-present checks.
		if (getHolder().wnCashCommodity != null) {
			imageLoader = ImageLoader.getInstance();

			// Images get rounded corners of tiny_corner_radius, and the emptydate drawable is
			// shown for both an empty URI and a failed load. Both the memory cache and the disk
			// cache are on.
			imageOptions = new DisplayImageOptions.Builder()
					.displayer(
							new RoundedBitmapDisplayer(getResources()
									.getDimensionPixelSize(
											R.dimen.tiny_corner_radius)))
					.showImageForEmptyUri(R.drawable.emptydate)
					.showImageOnFail(R.drawable.emptydate).cacheInMemory(true)
					.cacheOnDisk(true).build();

			productManager = new ShopCategoryManager(this.getLifecycleHelper());
			cartManager = new ShoppingCartManager(this.getLifecycleHelper());

			setHasOptionsMenu(true);
		}
	}

	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.cash_commodity_details_item, container, false);
		initViews(view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binding runs on every resume, so a return to the screen refreshes the text and restarts
		// the slider auto-scroll that onPause stopped.
		bindData();
	}

	@Override
	public void onPause() {
		// Stopping here pairs with startAutoScroll at the end of bindData, so the pager does not
		// scroll while the fragment is paused.
		slidePager.stopAutoScroll();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// If a load task is present, it is cancelled with interruption and dropped when the
		// fragment stops.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onDestroyView() {
		slidePager.stopAutoScroll();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Clears the shared static host reference when this instance is destroyed.
		detailActivity = null;
		super.onDestroy();
	}

	public TextView itemTitle;

	public ImageView entityStarOne;
	public ImageView entityStarTwo;
	public ImageView entityStarThree;
	public ImageView entityStarFour;
	public ImageView entityStarFive;
	public ImageView categoryImage;
	public ImageView secImage;
	public ImageView cardImage;
	public TextView keywordOne;
	public TextView keywordTwo;
	public ImageView attentionImage;
	public TextView attentionCount;
	public ImageView disImage;
	public TextView distanceText;

	public ImageView itemImage;

	/**
	 * Order matters. initSlider must run first because it builds pageViews and point_lin, which
	 * setup uses at the end. The star arrays can only be filled after every star view has been
	 * looked up.
	 */
	private void initViews(View view) {

		initSlider(view);

		cashName = (TextView) view.findViewById(R.id.cash_name);
		itemImage = (ImageView) view.findViewById(R.id.item_img);
		itemTitle = (TextView) view.findViewById(R.id.item_title);
		entityStarOne = (ImageView) view.findViewById(R.id.star_one);
		entityStarTwo = (ImageView) view.findViewById(R.id.star_two);
		entityStarThree = (ImageView) view.findViewById(R.id.star_three);
		entityStarFour = (ImageView) view.findViewById(R.id.star_four);
		entityStarFive = (ImageView) view.findViewById(R.id.star_five);
		categoryImage = (ImageView) view.findViewById(R.id.category_image);
		remainText = (TextView) view.findViewById(R.id.cash_detail_remain);
		secImage = (ImageView) view.findViewById(R.id.sec_image);
		cardImage = (ImageView) view.findViewById(R.id.card_image);
		keywordOne = (TextView) view.findViewById(R.id.keyword_one);
		keywordTwo = (TextView) view.findViewById(R.id.keyword_two);
		attentionImage = (ImageView) view.findViewById(R.id.attention_image);
		attentionCount = (TextView) view.findViewById(R.id.attention_count);
		disImage = (ImageView) view.findViewById(R.id.dis_image);
		distanceText = (TextView) view.findViewById(R.id.distance_tv);
		cashDesc = (TextView) view.findViewById(R.id.cash_detail_desc);
		presentPrice = (TextView) view.findViewById(R.id.cash_present_price);
		originalPrice = (TextView) view.findViewById(R.id.cash_original_price);
		cellPhoneIcon = (ImageView) view.findViewById(R.id.cell_phone);
		privateLetterIcon = (ImageView) view.findViewById(R.id.private_letter);
		buyButton = (Button) view.findViewById(R.id.buy_immediately);
		cartButton = (Button) view.findViewById(R.id.shopping_cart);
		locationText = (TextView) view.findViewById(R.id.cash_location);
		commentCount = (TextView) view.findViewById(R.id.cash_comment);
		purchaseInfo = (TextView) view.findViewById(R.id.purchase_info);
		feedbackPane = (LinearLayout) view
				.findViewById(R.id.cash_item_detail_feedback_pane);
		productStarOne = (ImageView) view.findViewById(R.id.cash_star1);
		productStarTwo = (ImageView) view.findViewById(R.id.cash_star2);
		productStarThree = (ImageView) view.findViewById(R.id.cash_star3);
		productStarFour = (ImageView) view.findViewById(R.id.cash_star4);
		productStarFive = (ImageView) view.findViewById(R.id.cash_star5);
		usageNotes = (TextView) view.findViewById(R.id.usage_notes);
		penalPane = (LinearLayout) view.findViewById(R.id.cash_penal);
		distributionMode = (TextView) view
				.findViewById(R.id.distribution_mode);
		score = (TextView) view.findViewById(R.id.score);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		penalPane.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		cartButton.setOnClickListener(this);
		privateLetterIcon.setOnClickListener(this);
		cellPhoneIcon.setOnClickListener(this);
		feedbackPane.setOnClickListener(this);

		initProductStars();
		initEntityStars();

		// The slider turns every 3000 ms and draws one dot per page in the bottom pane, using the
		// focus and normal dot drawables.
		slidePager.setup(getActivity(), pageViews, 3000, point_lin,
				R.layout.slide_bottom_items, R.id.bottom_dot,
				R.drawable.dot_focus, R.drawable.dot_normal);
	}

	/**
	 * Fills every view from the held product. Prices, amounts and ids come back as strings and are
	 * parsed here, so a value that is not numeric throws a NumberFormatException.
	 */
	private void bindData() {

		if (getHolder().wnCashCommodity != null) {

			cashDesc.setText(getHolder().wnCashCommodity.getProduct_desc());

			// Both prices are shown with two decimals, for example "12.5" becomes "12.50". Each
			// price is prefixed with the fullwidth yen sign, and the original price is struck
			// through.
			String price = String.format("%.2f", Double
					.parseDouble(getHolder().wnCashCommodity.getProduct_price()));
			String specialPrice = String.format("%.2f", Double
					.parseDouble(getHolder().wnCashCommodity
							.getProduct_special_price()));
			presentPrice.setText("\uffe5" + specialPrice);
			originalPrice.setText("\uffe5" + price);
			originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			originalPrice.getPaint().setAntiAlias(true);

			cashName.setText(getHolder().wnCashCommodity.getProduct_name());
			// Stock left is total amount minus purchased amount, for example 10 − 7 = 3. When
			// purchases reach or pass the total (10 − 10 = 0), the buy button becomes a disabled,
			// gray "sold out" button.
			String remain = String.valueOf(Integer
					.valueOf(getHolder().wnCashCommodity.getProduct_amount())
					- Integer.valueOf(getHolder().wnCashCommodity
							.getProduct_purchased_amount()));
			remainText.setText(getString(
					R.string.findout_seckill_item_remain, remain));

			if (Integer.parseInt(remain) <= 0) {
				buyButton.setText(getString(R.string.order_sold_all));
				buyButton.setBackgroundResource(R.drawable.gray_roundcorner_rect);
				buyButton.setEnabled(false);
			}

			commentCount.setText("评论（"
					+ getHolder().wnCashCommodity.getProduct_comment_count() + ")");
			// 配送方式：非0--送货上门， 0--到店自提
			if (getHolder().wnCashCommodity.getProduct_is_shipping() != 0) {
				distributionMode.setText("配送方式：送货上门");
			} else {
				distributionMode.setText("配送方式：到店自提");
			}

			// The average stars are drawn only when the comment count string is not "0". With no
			// comments, the score reads "未评价" and all five product stars are set to empty.
			if (!getHolder().wnCashCommodity.getProduct_comment_count().equals("0")) {
				setStarRating(Double.valueOf(getHolder().wnCashCommodity
						.getProduct_avg_stars()), productStars);

				score.setText(getHolder().wnCashCommodity.getProduct_avg_stars());
			} else {
				score.setText("未评价");
				productStarOne.setImageResource(R.drawable.ic_star_empty);
				productStarTwo.setImageResource(R.drawable.ic_star_empty);
				productStarThree.setImageResource(R.drawable.ic_star_empty);
				productStarFour.setImageResource(R.drawable.ic_star_empty);
				productStarFive.setImageResource(R.drawable.ic_star_empty);
			}

			// The nested hot-products list is given this product's entity, position, id and type
			// 4. Because bindData runs on every resume, the tag lookup makes sure the child is
			// added only once. The argument bundle is still built each time.
			final FragmentManager fm = getChildFragmentManager();
			EntityHotProductFragment hotProductFragment = new EntityHotProductFragment();
			Bundle b = new Bundle();
			b.putString("entity_id", getHolder().wnCashCommodity
					.getCashCommodityEntityInfo().entity_id);
			b.putString("lat", getHolder().wnCashCommodity.getProduct_lat() + "");
			b.putString("lng", getHolder().wnCashCommodity.getProduct_lon() + "");
			b.putInt("product_id", Integer.valueOf(getHolder().wnCashCommodity.getProduct_id()));
			b.putInt("product_type", 4);
			hotProductFragment.setArguments(b);
			if (fm.findFragmentByTag("entity_hot_product") == null) {
				fm.beginTransaction()
						.add(R.id.hotProduct_container, hotProductFragment, "entity_hot_product")
						.commit();
			}

			// Shop details (name, usage notes, entity stars, distance, category icon, image) are
			// bound only when entity info exists.
			EntityInfo info = getHolder().wnCashCommodity.getCashCommodityEntityInfo();
			if (info != null) {
				itemTitle.setText(info.getEntity_name());

				usageNotes.setText(getHolder().wnCashCommodity.getProduct_note());

				setStarRating(
						Double.valueOf(info.getEntity_avg_stars()),
						entityStars);
				distanceText.setText(getHolder().wnCashCommodity.getDistance());

				setCategoryIcon(info.getEntity_category_code());

				// The first entity image's normal-size URL is made absolute before loading. With
				// no images, the placeholder is set directly.
				if (info.getEntityImages() != null && info.getEntityImages().length > 0) {
					String itemImgUrl = info.getEntityImageList().get(0).getImg_normal();
					Log.d("DetialFragment", "image url is : " + itemImgUrl);
					imageLoader.displayImage(ImageUrls.toAbsoluteUrl(itemImgUrl),
							itemImage, imageOptions);
				} else {
					itemImage.setImageResource(R.drawable.emptydate);
				}
			}

		}
		slidePager.startAutoScroll();
	}

	/**
	 * Maps the entity category code to an icon. Any code not listed, such as 107 or 110, falls
	 * through to shop_shengxian.
	 */
	private void setCategoryIcon(int code) {
		if (code == 102) {
			categoryImage.setImageResource(R.drawable.shop_cate);
		} else if (code == 103) {
			categoryImage.setImageResource(R.drawable.shop_recreation);
		} else if (code == 104) {
			categoryImage.setImageResource(R.drawable.shop_shopping);
		} else if (code == 105) {
			categoryImage.setImageResource(R.drawable.shop_housekeeping);
		} else if (code == 106) {
			categoryImage.setImageResource(R.drawable.shop_family_education);
		} else if (code == 108) {
			categoryImage.setImageResource(R.drawable.shop_service);
		} else if (code == 112) {
			categoryImage.setImageResource(R.drawable.shop_body_building);
		} else if (code == 113) {
			categoryImage.setImageResource(R.drawable.shop_else);
		} else if (code == 114) {
			categoryImage.setImageResource(R.drawable.shop_produce);
		} else if (code == 115) {
			categoryImage.setImageResource(R.drawable.shop_breakfast);
		} else if (code == 116) {
			categoryImage.setImageResource(R.drawable.shop_fruit);
		} else if (code == 117) {
			categoryImage.setImageResource(R.drawable.shop_vegetables);
		} else {
			categoryImage.setImageResource(R.drawable.shop_shengxian);
		}
	}

	private SlideAutoViewPager slidePager;
	private LinearLayout point_lin;
	private AsyncTask loadTask;

	/**
	 * Sizes the pager to the full screen width at a 4:3 ratio, for example 1080 px wide gives 810
	 * px high.
	 */
	private void initSlider(View view) {
		slidePager = (SlideAutoViewPager) view.findViewById(R.id.slide_pager);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		ViewGroup.LayoutParams para = slidePager.getLayoutParams();
		para.width = dm.widthPixels;
		para.height = dm.widthPixels * 3 / 4;
		slidePager.setLayoutParams(para);

		point_lin = (LinearLayout) view.findViewById(R.id.bottompane);

		// There is at least one page even when the product has no images, so the dot row and the
		// pager always have one entry.
		int pageSize = 1;

		if (getHolder().wnCashCommodity != null) {
			List imgUrls = Arrays.asList(getHolder().wnCashCommodity
					.getProduct_images());
			if (imgUrls != null && imgUrls.size() > 0) {
				pageSize = imgUrls.size();
				slidePager.setImageData(imageLoader, imageOptions, imgUrls);
			}
		}

		pageViews = new ArrayList<View>(pageSize);

		// Creates one placeholder ImageView per page. The pager receives the image URLs separately
		// through setImageData.
		for (int i = 0; i < pageSize; i++) {
			ImageView img = new ImageView(getActivity());
			LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			img.setLayoutParams(mParams);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			pageViews.add(img);
		}
	}

	/**
	 * Fills stars left to right: floor(rating) full stars, then one half star when rounding goes
	 * above the floor, then empty stars. For example, 3.5 gives filled 3, round 4 > 3, so the
	 * result is three full, one half and one empty. For 3.4, round gives 3, so there is no half
	 * star. The array length sets how many stars are drawn.
	 */
	private void setStarRating(final double ratingValue, ImageView[] stars) {

		final int resourceIdFull = R.drawable.ic_star_full;
		final int resourceIdEmpty = R.drawable.ic_star_empty;
		final int resourceIdHalf = R.drawable.ic_star_half;

		int i = 0;
		int filled = (int) Math.floor(ratingValue);

		boolean half = (int) Math.round(ratingValue) > filled;

		while (i < stars.length) {

			if (i < filled) {
				stars[i].setImageResource(resourceIdFull);
			} else {
				if (half) {
					stars[i].setImageResource(resourceIdHalf);
					half = false;
				} else
					stars[i].setImageResource(resourceIdEmpty);
			}

			i++;
		}
	}

	/**
	 * Five product rating views in order, filled by initProductStars after initViews has found
	 * them.
	 */
	ImageView[] productStars;

	private void initProductStars() {
		if (productStars == null)
			productStars = new ImageView[5];
		productStars[0] = productStarOne;
		productStars[1] = productStarTwo;
		productStars[2] = productStarThree;
		productStars[3] = productStarFour;
		productStars[4] = productStarFive;
	}

	/**
	 * Five shop rating views in order, used for the entity's average stars.
	 */
	ImageView[] entityStars;

	private void initEntityStars() {
		if (entityStars == null)
			entityStars = new ImageView[5];
		entityStars[0] = entityStarOne;
		entityStars[1] = entityStarTwo;
		entityStars[2] = entityStarThree;
		entityStars[3] = entityStarFour;
		entityStars[4] = entityStarFive;

	}

	/**
	 * Dispatches on the tapped view's id. Each branch that needs a logged-in user repeats its
	 * action inside the requestLogin callback, so the action runs after a successful login as well
	 * as when the user is already logged in.
	 */
	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.cash_bottom) {

			if (!AppState.getInstance().hasLogined()) {
				((BaseActivity) getActivity()).requestLogin(new Callback() {
					@Override
					public void onAction() {
						Intent intent = new Intent(activity,
								EntityActivity.class);
						intent.putExtra(
								"entity_id",
								NumberUtil.formatId(getHolder().wnCashCommodity
										.getCashCommodityEntityInfo()
										.getEntity_id()));
						startActivity(intent);
					}
				});
			} else {
				Intent intent = new Intent(activity, EntityActivity.class);
				intent.putExtra("entity_id", NumberUtil
						.formatId(getHolder().wnCashCommodity.getCashCommodityEntityInfo()
								.getEntity_id()));
				startActivity(intent);
			}
		} else if (view.getId() == R.id.cell_phone) {
			// An empty phone number, or a missing one (which TextUtils.isEmpty also treats as
			// empty), shows a toast instead of dialing.
			String phoneNum = getHolder().wnCashCommodity.getCashCommodityEntityInfo()
					.getEntity_cellphone();
			if (TextUtils.isEmpty(phoneNum)) {
				showToast(getString(R.string.invalid_phone_num));
			} else {
				PhoneUtils.callPhone(getActivity(), phoneNum);
			}
		} else if (view.getId() == R.id.private_letter) {
			// The entity ids are parsed before the login check so that the final values can be
			// captured by the login callback.
			final int entity_account_id = Integer.valueOf(getHolder().wnCashCommodity
					.getCashCommodityEntityInfo().getEntity_account_id());
			final int entity_id = Integer.valueOf(getHolder().wnCashCommodity
					.getCashCommodityEntityInfo().getEntity_id());
			final String entity_name = getHolder().wnCashCommodity
					.getCashCommodityEntityInfo().getEntity_name();
			if (!AppState.getInstance().hasLogined()) {
				((BaseActivity) getActivity()).requestLogin(new Callback() {
					@Override
					public void onAction() {
						AccountInfo accInfo = AppState.getInstance()
								.getAccountInfo();
						// Chat opens only when account info exists. Auto-connect is turned on for
						// the local and remote accounts and the entity before the chat screen is
						// started with the same ids.
						if (accInfo != null) {
							XMPPChatManager.getInstance().enableAutoConnect(
									Integer.parseInt(accInfo.getAccountId()),
									entity_account_id, entity_id);

							Intent intent = new Intent(getActivity(),
									ChattingActivity.class);
							intent.putExtra("local_account_id",
									Integer.parseInt(accInfo.getAccountId()));
							intent.putExtra("remote_account_id",
									entity_account_id);
							intent.putExtra("entity_id", entity_id);
							intent.putExtra("remote_name", entity_name);

							startActivity(intent);
						}
					}
				});
			} else {
				AccountInfo accInfo = AppState.getInstance().getAccountInfo();
				if (accInfo != null) {
					XMPPChatManager.getInstance().enableAutoConnect(
							Integer.parseInt(accInfo.getAccountId()),
							entity_account_id, entity_id);

					Intent intent = new Intent(getActivity(),
							ChattingActivity.class);
					intent.putExtra("local_account_id",
							Integer.parseInt(accInfo.getAccountId()));
					intent.putExtra("remote_account_id", entity_account_id);
					intent.putExtra("entity_id", entity_id);
					intent.putExtra("remote_name", entity_name);

					startActivity(intent);
				}
			}
		} else if (view.getId() == R.id.buy_immediately) {
			if (!AppState.getInstance().hasLogined()) {
				((BaseActivity) getActivity()).requestLogin(new Callback() {
					@Override
					public void onAction() {
						// The user cannot buy from their own shop, which is detected when the
						// entity's account id equals the logged-in account id. Stock is checked
						// again here because the screen may show an older count; only when units
						// remain does the host activity open the order form.
						if (Integer.valueOf(getHolder().wnCashCommodity.getCashCommodityEntityInfo().getEntity_account_id()) == Integer
								.parseInt(AppState.getInstance()
										.getAccountInfo().getAccountId())) {
							showToast(getString(R.string.order_purchase_invalid_self));
						} else {
							int purchaseRemain = Integer
									.valueOf(getHolder().wnCashCommodity.getProduct_amount())
									- Integer.valueOf(getHolder().wnCashCommodity.getProduct_purchased_amount());
							if (purchaseRemain <= 0) {
								showToast(getString(R.string.order_product_zero));
							} else {
								((CashProductDetailsActivity) getActivity()).showOrderFragment(
										getHolder().wnCashCommodity, false);
							}
						}
					}
				});
			} else {
				if (Integer.valueOf(getHolder().wnCashCommodity.getCashCommodityEntityInfo().getEntity_account_id()) == Integer
						.parseInt(AppState.getInstance().getAccountInfo()
								.getAccountId())) {
					showToast(getString(R.string.order_purchase_invalid_self));
				} else {
					int purchaseRemain = Integer
							.valueOf(getHolder().wnCashCommodity.getProduct_amount())
							- Integer.valueOf(getHolder().wnCashCommodity
									.getProduct_purchased_amount());
					if (purchaseRemain <= 0) {
						showToast(getString(R.string.order_product_zero));
					} else {
						((CashProductDetailsActivity) getActivity()).showOrderFragment(
								getHolder().wnCashCommodity, false);
					}
				}
			}

		} else if (view.getId() == R.id.shopping_cart) {
			if (!AppState.getInstance().hasLogined()) {
				((BaseActivity) getActivity()).requestLogin(new Callback() {

					@Override
					public void onAction() {
						// The same self-purchase check applies to the cart. Otherwise one unit is
						// added as a "spot-product" for this entity, with the product's shipping
						// flag.
						if (Integer.valueOf(getHolder().wnCashCommodity.getCashCommodityEntityInfo().getEntity_account_id()) == Integer
								.parseInt(AppState.getInstance()
										.getAccountInfo().getAccountId())) {
							showToast(getString(R.string.order_purchase_invalid_self));
						} else {
							String productId = getHolder().wnCashCommodity.getProduct_id();
							String entityId = getHolder().wnCashCommodity
									.getCashCommodityEntityInfo().getEntity_id();
							int isShipping = getHolder().wnCashCommodity.getProduct_is_shipping();
							// The callback is passed through a WeakReference, which by itself does
							// not keep this fragment alive while the request is pending.
							cartManager
									.createCartItem(productId,
											"spot-product", entityId, "1",
											isShipping,
											new WeakReference<HttpDataManager.HttpCallback>(
													CashCommodityDetialFragment.this));
						}
					}
				});
			} else {
				if (Integer.valueOf(getHolder().wnCashCommodity.getCashCommodityEntityInfo().getEntity_account_id()) == Integer
						.parseInt(AppState.getInstance().getAccountInfo()
								.getAccountId())) {
					showToast(getString(R.string.order_purchase_invalid_self));
				} else {
					String productId = getHolder().wnCashCommodity.getProduct_id();
					String entityId = getHolder().wnCashCommodity
							.getCashCommodityEntityInfo().getEntity_id();
					int isShipping = getHolder().wnCashCommodity.getProduct_is_shipping();
					cartManager.createCartItem(productId, "spot-product",
							entityId, "1", isShipping,
							new WeakReference<HttpDataManager.HttpCallback>(this));
				}
			}
		} else if (view.getId() == R.id.cash_item_detail_feedback_pane) {
			if (!AppState.getInstance().hasLogined()) {
				((BaseActivity) getActivity()).requestLogin(new Callback() {
					@Override
					public void onAction() {
						Intent intent = new Intent(activity,
								CommentsActivity.class);
						// Comments open only when a product is held. The intent passes the
						// formatted entity id, the product id and comment type 3.
						if (getHolder().wnCashCommodity != null) {
							intent.putExtra("entity_id", NumberUtil.formatId(getHolder().wnCashCommodity
									.getCashCommodityEntityInfo().getEntity_id()));
							intent.putExtra("product_id", getHolder().wnCashCommodity.getProduct_id());
							intent.putExtra("comment_type", 3);
							startActivity(intent);
						}
					}
				});
			} else {
				Intent intent = new Intent(activity, CommentsActivity.class);
				if (getHolder().wnCashCommodity != null) {
					intent.putExtra("entity_id", NumberUtil.formatId(getHolder().wnCashCommodity
							.getCashCommodityEntityInfo().getEntity_id()));
					intent.putExtra("product_id",
							getHolder().wnCashCommodity.getProduct_id());
					intent.putExtra("comment_type", 3);
					startActivity(intent);
				}
			}
		} else if (view.getId() == R.id.cash_penal) {
			if (!AppState.getInstance().hasLogined()) {
				((BaseActivity) getActivity()).requestLogin(new Callback() {
					@Override
					public void onAction() {
						Intent intent = new Intent(activity,
								EntityActivity.class);
						intent.putExtra(
								"entity_id",
								NumberUtil.formatId(getHolder().wnCashCommodity
										.getCashCommodityEntityInfo()
										.getEntity_id()));
						startActivity(intent);
					}
				});
			} else {
				Intent intent = new Intent(activity, EntityActivity.class);
				intent.putExtra("entity_id", NumberUtil
						.formatId(getHolder().wnCashCommodity.getCashCommodityEntityInfo()
								.getEntity_id()));
				startActivity(intent);
			}
		}
	}

	/**
	 * Handles two action names and ignores all others. A failed "coupons_query_with_id" shows the
	 * server message or a generic purchase-failure text; success is not handled.
	 */
	@Override
	public void onResult(String action, Boolean success, String message,
			Object result) {
		if (action.equalsIgnoreCase("coupons_query_with_id")) {
			if (!success) {
				if (message != null) {
					showToast(message);
				} else {
					showToast(getString(R.string.seckill_purchase_failure));
				}
			}
		} else if (action.equalsIgnoreCase("cart_create")) {
			// On cart success, the result is cast to CartAddResponse and its product amount
			// becomes the global cart count. On failure, the server message is shown, or a default
			// text when that message is empty.
			if (!success) {
				showToast(TextUtils.isEmpty(message) ? "加入购物车失败" : message);
			} else {
				showToast("商品已添加到购物车");
				CartAddResponse data = (CartAddResponse) result;
				CartManager.getInstance().setCartCount(
						data.cart_product_amount);
			}
		}
	}

	@Override
	public void onFailure(String action, int code) {
		// Any request failure shows the server-error text followed by the numeric code, for
		// example ", code:500".
		showToast(getString(R.string.server_error) + ", code:" + code);

	}

	@Override
	public void onStart(String action) {

	}
}
