/*
 * Shows shop categories mixed with non-clickable group headers, all kept in one names list.
 * addHeader stores the header's index in headerPositions, and getItemViewType, isEnabled and
 * getView use that set to choose layout and behaviour. Selection is a single index. Changing it
 * sets animatePending, so the next bind of the selected row plays a bounce on its check icon once.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import com.wn.merchant.R;

public class ShopCategoryAdapter extends BaseAdapter
{
	public static class CategoryViewHolder
	{
		public TextView nameText;
		public ImageView checkIcon;
	}

	/**
	 * -1 means nothing is selected, so no row shows a check icon.
	 */
	private int selectedPosition = -1;
	private boolean animatePending = false;
	
	
	private ArrayList<String> names = new ArrayList<String>();
	private Context context;
	
	/**
	 * Indices into names. The sorted set keeps contains lookups logarithmic.
	 */
	private TreeSet<Integer> headerPositions = new TreeSet<Integer>(); 

	private LayoutInflater inflater;
	/**
	 * Filled separately from names, and getCategoryId reads it with the list position it is given,
	 * so callers decide how ids line up with rows.
	 */
	private ArrayList<Integer> categoryIds = new ArrayList<Integer>();

	public ShopCategoryAdapter(Context context) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	public void setSelectedPosition(int position)
	{
		// Picking the same position again does not restart the animation. There is no
		// notifyDataSetChanged here, so the caller must refresh the list for the new check to
		// show.
		if(position != selectedPosition)
		{
			animatePending = true;
			this.selectedPosition = position;
		}
	}
	
	public void addCategoryId(int id)
	{
		categoryIds.add(id);
	}
	
	public void addItem(String name)
	{
		names.add(name);
		notifyDataSetChanged();
	}
	
	public void addHeader(String name)
	{
		names.add(name);
		// Example: after two items, a header lands at index 2, so position 2 uses the header
		// layout and cannot be clicked.
		headerPositions.add(names.size() - 1);
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemViewType(int position)
	{
		return headerPositions.contains(position)? 1 : 0;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		return getItemViewType(position) != 1;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}
	
	@Override
	public int getCount()
	{
		return names.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return  getName(position);
	}
	
	public String getName(int position)
	{
		return names.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	public int getCategoryId(int position)
	{
		return categoryIds.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		int viewType = getItemViewType(position);
		CategoryViewHolder holder = null;
		if(convertView == null)
		{
			holder = new CategoryViewHolder();
			switch(viewType)
			{
			case 0:
				convertView = inflater.inflate(R.layout.item_shop_category, null);
				holder.nameText = (TextView)convertView.findViewById(R.id.category_item_name_text);		
				holder.checkIcon =(ImageView)convertView.findViewById(R.id.selection_check);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.item_shop_category_header, null);
				holder.nameText = (TextView)convertView.findViewById(R.id.category_group_name_text);
				break;
			}

			convertView.setTag(holder);
		}
		else
			holder = (CategoryViewHolder)convertView.getTag();
		
		
		// Both holder kinds have nameText, so this line serves headers and items alike.
		holder.nameText.setText(names.get(position));
		
		if(viewType == 0)
		{
			if(position != selectedPosition)
				holder.checkIcon.setVisibility(View.INVISIBLE);
			else
			{
				holder.checkIcon.setVisibility(View.VISIBLE);
				// The flag is cleared after the first animation, so later rebinds of the same row,
				// such as while scrolling, stay still.
				if(animatePending)
				{
					holder.checkIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.bounce_animation));
					animatePending = false;
				}
			}
		}
				
		return convertView;
	}

}
