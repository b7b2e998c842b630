/*
 * Shows one public-welfare item, a Product2 passed in the fragment arguments, as a detail page
 * with an image slider, text fields, a rating and four action buttons. onCreate reads the item and
 * builds the image options. onCreateView inflates the layout, then bindViews caches the child
 * views and bindData fills them, so the view fields are set only once onCreateView has run. The
 * item held in publicWelfare is the state that every binding step and click handler reads. Opening
 * comments and buying both check the login state first and call requestLogin on the hosting
 * BaseActivity, continuing in its callback.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.CommentsActivity;
import com.wn.wnbase.activities.PublicWelfareDetailActivity;
import com.wn.wnbase.util.PhoneUtils;
import com.wn.wnbase.widgets.SlideAutoViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.callback4.Callback;
import merchant.catalog2.Product2;
import com.wn.merchant.R;
import merchant.session.AppState;

public class PublicWelfareDetailFragment extends BaseFragment {

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	private SlideAutoViewPager slidePager;
	private ImageView emptyPagerImage;
	private LinearLayout bottomPane;
	private TextView productName;
	private TextView productDesc;
	private TextView productPrice;
	private TextView productPurchasedAmount;
	private RelativeLayout checkMessage;
	private TextView messageNum;
	private TextView ratingNum;
	private RatingBar rating;
	private TextView productDetail;
	private ImageView cellPhone;
	private ImageView pwBuy;
	private ImageView pwShare;

	/**
	 * The item being shown. It is set in onCreate and read directly by bindData and the phone
	 * handler; only the comments handler checks it for null.
	 */
	private Product2 publicWelfare;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Callers must put a Serializable Product2 under this key in the arguments, since the cast
		// fails for any other type and later bindings read the result directly.
		publicWelfare = (Product2) getArguments().getSerializable("WNPublicWelfare");
		imageLoader = ImageLoader.getInstance();
		// Used by the slider. Images get rounded corners of tiny_corner_radius, the emptydate
		// drawable appears for both a missing URL and a failed load, and loaded bitmaps are cached
		// in memory and on disk.
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.emptydate)
				.showImageOnFail(R.drawable.emptydate)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_public_welfare_detail, container, false);
		bindViews(view);
		bindData();
		return view;
	}

	private void bindViews(View view) {

		slidePager = (SlideAutoViewPager) view.findViewById(R.id.slide_pager);
		emptyPagerImage = (ImageView) view.findViewById(R.id.empty_pager_image);
		bottomPane = (LinearLayout) view.findViewById(R.id.bottompane);
		productName = (TextView) view.findViewById(R.id.product_name);
		productDesc = (TextView) view.findViewById(R.id.product_desc);
		productPrice = (TextView) view.findViewById(R.id.product_price);
		// The price row stays hidden, even though bindData still fills in its text.
		productPrice.setVisibility(View.GONE);
		productPurchasedAmount = (TextView) view.findViewById(R.id.product_purchased_amount);
		checkMessage = (RelativeLayout) view.findViewById(R.id.check_message);
		messageNum = (TextView) view.findViewById(R.id.message_num);
		ratingNum = (TextView) view.findViewById(R.id.rating_num);
		rating = (RatingBar) view.findViewById(R.id.rating);
		productDetail = (TextView) view.findViewById(R.id.product_detail);
		cellPhone = (ImageView) view.findViewById(R.id.cell_phone);
		pwBuy = (ImageView) view.findViewById(R.id.pw_buy);
		pwShare = (ImageView) view.findViewById(R.id.pw_share);
	}

	private void setupSlider() {

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ViewGroup.LayoutParams layoutParams = slidePager.getLayoutParams();
		layoutParams.width = metrics.widthPixels;
		// Sizes the slider to the full screen width at a 4:3 ratio. For example, 1080 px wide
		// gives 1080 * 3 / 4 = 810 px high; integer division drops any fraction.
		layoutParams.height = metrics.widthPixels * 3 / 4;
		slidePager.setLayoutParams(layoutParams);
		
		// With a null or empty image array, the slider and its dot pane are hidden and the
		// emptydate drawable is shown in their place.
		if (publicWelfare.getProduct_images() != null && publicWelfare.getProduct_images().length > 0) {
			List<String> imageUrls = Arrays.asList(publicWelfare.getProduct_images());
			slidePager.setImageData(imageLoader, displayOptions, imageUrls);
			// One blank ImageView is made per URL so the page count matches the URL list; the URLs
			// themselves reach the slider through setImageData above.
			List<View> views = new ArrayList<View>();
			for (String imageUrl : imageUrls) {
				ImageView imageView = new ImageView(getActivity());
				imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				views.add(imageView);
			}
			slidePager.setup(getActivity(), views, 3000, bottomPane, R.layout.slide_bottom_items,
					R.id.bottom_dot, R.drawable.dot_focus,
					R.drawable.dot_normal);
			slidePager.startAutoScroll();
		} else {
			slidePager.setVisibility(View.GONE);
			bottomPane.setVisibility(View.GONE);
			emptyPagerImage.setVisibility(View.VISIBLE);
			emptyPagerImage.setImageResource(R.drawable.emptydate);
		}
	}

	private void bindData() {
		setupSlider();
		productName.setText(publicWelfare.getProduct_name());
		
		productDesc.setText(publicWelfare.getProduct_desc());
		// The labels are Chinese text with HTML font tags, so only the number is drawn in orange.
		// For example, a purchased amount of 12 renders with just 12 coloured.
		productPrice.setText(Html.fromHtml("捐赠金额:<font color=\"#ff5300\">"
				+ publicWelfare.getProduct_price() + "元</font>"));
		productPurchasedAmount.setText(Html.fromHtml("已累积" + " <font color=\"#ff5300\">"
				+ publicWelfare.getProduct_purchased_amount() + "</font> " + "份爱心"));
		productDetail.setText(publicWelfare.getProduct_note());
		messageNum.setText("爱心祝福"+ "(" + publicWelfare.getProduct_comment_count() + ")");
		// The average star value is shown both as plain text, by concatenating with an empty
		// string, and as the RatingBar value.
		ratingNum.setText(publicWelfare.getProduct_avg_stars() + "");
		rating.setRating(publicWelfare.getProduct_avg_stars());

		checkMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A logged-out user goes through requestLogin, and the comments screen opens from
				// its callback; a logged-in user opens it at once. Both paths send the entity id,
				// the product id and comment type 4.
				if (!AppState.getInstance().hasLogined()) {
					((BaseActivity) getActivity()).requestLogin(new Callback() {

						@Override
						public void onAction() {
							Intent intent = new Intent(activity, CommentsActivity.class);
							if (publicWelfare != null) {
								intent.putExtra("entity_id", publicWelfare.getProduct_entity().entity_id);
								intent.putExtra("product_id", publicWelfare.getProduct_id());
								intent.putExtra("comment_type", 4);
								startActivity(intent);
							}
						}
					});
				} else {
					Intent intent = new Intent(activity, CommentsActivity.class);
					if (publicWelfare != null) {
						intent.putExtra("entity_id", publicWelfare.getProduct_entity().entity_id);
						intent.putExtra("product_id", publicWelfare.getProduct_id());
						intent.putExtra("comment_type", 4);
						startActivity(intent);
					}
				}

			}
		});

		cellPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String entityCellphone = publicWelfare.getProduct_entity().getEntity_cellphone();
				// A null or empty cellphone number only shows the invalid-number toast; otherwise
				// PhoneUtils places the call.
				if (TextUtils.isEmpty(entityCellphone)) {
					showToast(getString(R.string.invalid_phone_num));
				} else {
					PhoneUtils.callPhone(getActivity(), entityCellphone);
				}
			}
		});

		pwBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Buying also requires a login first. After that, control passes to the hosting
				// activity, which must be a PublicWelfareDetailActivity for the cast to hold.
				if (!AppState.getInstance().hasLogined()) {
					((BaseActivity) getActivity()).requestLogin(new Callback() {

						@Override
						public void onAction() {

							((PublicWelfareDetailActivity) getActivity()).logout(false);
						}
					});
				} else {
					((PublicWelfareDetailActivity) getActivity()).logout(false);
				}
			}
		});

		pwShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The share dialog gets a fixed title, name, message and link, not anything taken
				// from the item.
				showDialog("邀请朋友捐", "示例公益", "【查看有惊喜】慈善不是钱，是心，我因参与而快乐，期待有你! ",
						"http://www.charity.example/charity/");
			}
		});
	}

}
