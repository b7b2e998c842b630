/*
 * Base adapter for lists that use one row layout. getView gets a ViewHolder from ViewHolder.obtain
 * with the layout id and position, fetches the item at that position, passes both to the
 * subclass's bindView and returns the holder's root view. Subclasses write only bindView, since
 * count, item and id all come from the shared items list.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import merchant.chat.holder.ViewHolder;

public abstract class ListItemAdapter<T> extends BaseAdapter
{

	protected Context context;	
	/**
	 * Held by reference, so changes to it show only after notifyDataSetChanged.
	 */
	protected List<T> items;
	protected final int itemLayout;
	protected LayoutInflater inflater;
	

	public ListItemAdapter(Context context, List<T> items, int itemLayout)
	{
		this.context = context;
        inflater = LayoutInflater.from(this.context);
		this.items = items;
		this.itemLayout = itemLayout;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public T getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are plain positions, so they shift when items are inserted or removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = obtainHolder(position, convertView, parent);
		
		T item = getItem(position); 
		
		bindView(holder, item);
		
		return holder.getRootView();
	}
	
	private ViewHolder obtainHolder(int position, View convertView, ViewGroup parent)
	{
		return ViewHolder.obtain(context, convertView, parent, itemLayout, position);
	}
	
	public abstract void bindView(ViewHolder holder, T item);
}
