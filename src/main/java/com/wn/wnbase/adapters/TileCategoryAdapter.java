/*
 * Renders categories as tiles with the chosen one highlighted. The highlight is kept in each
 * KeyValue's checked flag and the index in selectedPosition. A tap reads the position saved in the
 * tile's view holder, calls selectCategory to move the checked flag from the old entry to the new
 * one, and redraws. The list passed in is held by reference, so checked flags are written on the
 * caller's objects.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import com.wn.merchant.R;
import merchant.session.KeyValue;

public class TileCategoryAdapter extends BaseAdapter {
	private ArrayList<KeyValue> categories;
	private Context context;
	public static class TileViewHolder
	{
		public TextView label;
		/**
		 * Position of the row this view currently shows. It is rewritten on each bind, so the
		 * click handler gets the right index even for a recycled view.
		 */
		public int position;
	}
	

	/**
	 * -1 until the first tap. Checked flags set on entries beforehand are not reflected in this
	 * index.
	 */
	private int selectedPosition = -1;
	
	private LayoutInflater inflater;
	/**
	 * Read once to choose which background setter the running API level supports.
	 */
	private int sdkVersion = Build.VERSION.SDK_INT;

	public TileCategoryAdapter(Context applicationContext,
			ArrayList<KeyValue> categories) {
		this.categories = categories;
		this.context = applicationContext;
		if (categories == null)
			this.categories = new ArrayList<KeyValue>();
		else
			this.categories = categories;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return categories.size();
	}
	
	/**
	 * Returns null when nothing has been tapped or when the stored index is past the current list
	 * size.
	 */
	public KeyValue getSelectedCategory()
	{
		if(selectedPosition >= 0 && selectedPosition < getCount())
			return getCategory(selectedPosition);

		return null;
	}
	
	

	@Override
	public Object getItem(int position) {
		return getCategory(position);
	}
	
	public KeyValue getCategory(int position)
	{
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TileViewHolder tileHolder = null;
		if (convertView == null) {
			tileHolder = new TileViewHolder();
			convertView = inflater.inflate(
					R.layout.item_tile_category, null);

			tileHolder.label = (TextView) convertView
					.findViewById(R.id.tile_label);
			
			convertView.setTag(tileHolder);
		} else
			tileHolder = (TileViewHolder) convertView.getTag();

		KeyValue category = getCategory(position);

		tileHolder.label.setText(category.value);
		tileHolder.position = position;
		// The text colour is reset on every bind, so a recycled tile that was checked does not
		// keep white text.
		tileHolder.label.setTextColor(context.getResources().getColor(R.color.app_content_text_color));
		if (category.checked) {
			tileHolder.label.setTextColor(context.getResources().getColor(R.color.White));
			// setBackground exists from Jelly Bean (API 16) onward. Older releases need
			// setBackgroundDrawable.
			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				convertView.setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.bg_blue_button_no_corner));
				
			} else {
				convertView.setBackground(context.getResources().getDrawable(
						R.drawable.bg_blue_button_no_corner));
			}
		} else {
			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				convertView.setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.bg_gray_button_no_corner));
			} else {
				convertView.setBackground(context.getResources().getDrawable(
						R.drawable.bg_gray_button_no_corner));
			}
		}

		// A new listener is set on each bind. It reads the position from the view's tag, not a
		// captured variable, so it stays correct after recycling.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				TileViewHolder holder = (TileViewHolder) v.getTag();
				int position = holder.position;
				selectCategory(position);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
		
	private void selectCategory(int position) {
		// The previous entry is cleared first so only one category stays checked. Tapping the
		// selected tile again simply marks it checked again.
		if(selectedPosition >= 0)
			getCategory(selectedPosition).checked = false;
		
		selectedPosition = position;
		
		getCategory(selectedPosition).checked = true;
	}

}
