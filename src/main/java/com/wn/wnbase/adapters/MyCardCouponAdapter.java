/*
 * Lists the user's coupon cards, reading the data each time from the coupon state of a fragment
 * instance the adapter creates. Count, item lookup and binding all go through
 * fragment.getCouponState().myCardDates, so that list is the state the rows reflect. Each row
 * reuses a view holder and loads the card's first picture through Universal Image Loader. It then
 * fills the text fields and sets the state label and the not-used and use-time panels from the
 * card's type code.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.fragments.MyCardCouponFragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.common.ImageUrls;
import merchant.coupon.CouponCard;
import com.wn.merchant.R;

public class MyCardCouponAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Singleton loader instance shared across the application.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions imageOptions;
	MyCardCouponFragment fragment;

	public MyCardCouponAdapter(Context context) {
		// Empty or failed picture URIs show the emptydate drawable. Pictures are drawn with
		// rounded corners and cached in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(context.getResources()
								.getDimensionPixelSize(
										R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.emptydate)
				.showImageOnFail(R.drawable.emptydate)
				.cacheInMemory(true).cacheOnDisk(true).build();
		// The adapter creates this fragment itself and uses it only as the source of coupon state.
		fragment = new MyCardCouponFragment();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows before card data is set.
		return fragment.getCouponState().myCardDates == null ? 0 : fragment
				.getCouponState().myCardDates.size();
	}

	@Override
	public Object getItem(int position) {
		// There is no null check here because the list view only asks for positions below
		// getCount, which is 0 when the list is null.
		return fragment.getCouponState().myCardDates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CouponCard item = (CouponCard) getItem(position);
		CardCouponViewHolder holder;
		// Every row uses the same layout, so any recycled view already carries a
		// CardCouponViewHolder in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.fragemnt_my_card_coupon, null);
			holder = new CardCouponViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (CardCouponViewHolder) convertView.getTag();
		}
		bindCardView(holder, item, position);
		return convertView;
	}

	private void bindCardView(CardCouponViewHolder holder, CouponCard card,
			int position) {
		// Only the first picture is shown, made absolute through ImageUrls. With no pictures, a
		// null URI is passed so the loader shows the empty placeholder and a recycled row drops
		// its old image.
		if (card.getPicture_card() != null && card.getPicture_card().length > 0) {
			imageLoader.displayImage(
					ImageUrls.toAbsoluteUrl(card.getPicture_card()[0]),
					holder.cardPicture, imageOptions);
		} else {
			imageLoader.displayImage(null, holder.cardPicture, imageOptions);
		}
		holder.collectionTime.setText(card.getCollection_time());
		holder.shopTitle.setText(card.getShop_title());
		holder.cardName.setText(card.getCard_name());
		holder.couponContent.setText(card.getCard_coupon_content());
		holder.starTime.setText(card.getCard_validity_period_star_time());
		holder.endTime.setText(card.getCard_validity_period_end_time());

		// Defaults to the not-used string. A type code outside 0 to 2 keeps this label and leaves
		// both panels as the recycled view last had them.
		int my_card_not_used = R.string.my_card_not_used;
		// Card types: 0 not used, 1 used, 2 expired
		switch (card.getCard_type()) {
		case 0:
			my_card_not_used = R.string.my_card_not_used;
			holder.notUsedLayout.setVisibility(View.VISIBLE);
			holder.useTimeLayout.setVisibility(View.GONE);
			break;
		// Only used cards show the use-time panel, filled from getUse_time.
		case 1:
			my_card_not_used = R.string.my_card_has_been_used;
			holder.notUsedLayout.setVisibility(View.GONE);
			holder.useTimeLayout.setVisibility(View.VISIBLE);
			holder.useTime.setText(card.getUse_time());
			break;
		case 2:
			my_card_not_used = R.string.my_card_expired;
			holder.notUsedLayout.setVisibility(View.GONE);
			holder.useTimeLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		holder.useState.setText(context.getString(my_card_not_used));
	}

	/**
	 * Holds the row's child views, looked up once when the row is inflated, so later binds skip
	 * findViewById.
	 */
	static class CardCouponViewHolder{
		private TextView collectionTime;
		private TextView shopTitle;
		private Button useState;
		private TextView cardName;
		private TextView cardType;
		private ImageView cardPicture;
		private TextView couponContent;
		private TextView validityPeriod;
		private TextView starTime;
		private TextView endTime;
		private Button user;
		private LinearLayout notUsedLayout;
		private LinearLayout useTimeLayout;
		private TextView useTime;
		
		public CardCouponViewHolder(View root){
			collectionTime = (TextView)root.findViewById(R.id.collection_time);
			shopTitle = (TextView)root.findViewById(R.id.shop_title);
			useState = (Button)root.findViewById(R.id.use_state);
			cardName = (TextView)root.findViewById(R.id.card_name);
			cardType = (TextView)root.findViewById(R.id.card_type);
			cardPicture = (ImageView)root.findViewById(R.id.picture_card);
			couponContent = (TextView)root.findViewById(R.id.card_coupon_content);
			validityPeriod = (TextView)root.findViewById(R.id.card_validity_period);
			starTime = (TextView)root.findViewById(R.id.card_validity_period_star_time);
			endTime = (TextView)root.findViewById(R.id.card_validity_period_end_time);
			user =  (Button)root.findViewById(R.id.user);
			notUsedLayout = (LinearLayout)root.findViewById(R.id.ly_not_used);
			useTimeLayout = (LinearLayout)root.findViewById(R.id.ly_use_time);
			useTime = (TextView)root.findViewById(R.id.use_time);
		}
	}
}
