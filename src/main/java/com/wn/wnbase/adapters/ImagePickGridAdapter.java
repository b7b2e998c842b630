/*
 * Drives a grid of picked images, capped at maxImages, that can end with an add-button cell.
 * getCount and getItemViewType decide together whether a trailing cell of type 1 exists. getView
 * inflates the layout for that type and binds either a local thumbnail file or a remote URL
 * through Universal Image Loader. The image list is held by reference and changed through
 * addImage, removeImage and moveSelectedToFront, each of which notifies the grid. An optional
 * selection mode draws a check flag per image, with selectedPosition shared between the click
 * handler and the drawing.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.StringUtils;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.merchant.R;
import merchant.session.ImageInfo;

public class ImagePickGridAdapter extends BaseAdapter
{

	public static class ImageViewHolder
	{
		public ImageView image;
		public TextView label;
		public RelativeLayout flagPanel;
		public ImageView checkIcon;
	}

	private Context context;
	/**
	 * Held by reference, so the caller's list and getImages see every add, remove and reorder made
	 * here.
	 */
	private ArrayList<ImageInfo> images;
	private int maxImages;

	private LayoutInflater inflater;
	private DisplayImageOptions imageOptions;
	/**
	 * Index into images of the flagged cell. It starts at 0, so the first image counts as selected
	 * until another is tapped.
	 */
	private int selectedPosition;
	private boolean selectable;
	private boolean addButtonEnabled = true;
	/**
	 * When false, description labels are hidden even while the add button is enabled.
	 */
	public boolean showDescription = true;
		

	public ImagePickGridAdapter(Context applicationContext, ArrayList<ImageInfo> images, 
						int maxImages, boolean addButtonEnabled)
	{
		this.addButtonEnabled = addButtonEnabled;
		context = applicationContext;
		// A null list is replaced by an empty one, so later size checks can run without a null
		// guard.
		if(images == null)
			this.images = new ArrayList<ImageInfo>();
		else
			this.images = images;

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.maxImages = maxImages;
		// These options apply only to remote images: rounded corners, a placeholder for an empty
		// or failed URI, and memory and disk caching.
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.ic_image_placeholder)
				.showImageOnFail(R.drawable.ic_image_placeholder)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
	
	public ArrayList<ImageInfo> getImages()
	{
		return images;
	}
	
	public int getSelectedPosition()
	{
		return selectedPosition;
	}
	
	public void setSelectable(boolean selectable)
	{
		this.selectable = selectable;
	}

	@Override
	public int getCount()
	{
		if(images == null)
			return 0;
		
		if(!addButtonEnabled)
			return images.size();
			
		// One extra cell for the add button until the limit is reached
		if(images != null)
		{	
			// Example with maxImages 9: three images give 4 cells, the last one being the add
			// button, while nine images give 9 cells and no add button.
			if(maxImages <= images.size())
				return maxImages;
			else
				return images.size() + 1;
		}
		else
			return  1;
	}
	
	public int getImageCount()
	{
		if(images != null)
			return images.size();
		else
			return 0;
	}
	
	@Override
	public Object getItem(int position)
	{
		return  getImage(position);
	}
	
	@Override
	public int getViewTypeCount()
	{
		if(addButtonEnabled)
			return 2;
		else
			return 1;
	}
	
	/**
	 * Returns null for an empty list and otherwise indexes directly, so the add-button position,
	 * which equals the size, must not be passed here.
	 */
	public ImageInfo getImage(int position)
	{
		if(images != null && images.size() > 0)
			return images.get(position);
		else
			return null;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// The cell just after the last image is the add button. With three images, position 3 is
		// type 1 and positions 0 to 2 are type 0.
		if((images == null || images.size() <= 0) && addButtonEnabled)
			return 1;
		else
			if(position == images.size())
				return 1;
			else
				return 0;
	}
	
	public void addImage(ImageInfo image)
	{
		// Once maxImages is reached the image is dropped without notice, which matches getCount no
		// longer showing an add cell.
		if(images.size() < maxImages)
		{
			images.add(image);
			notifyDataSetChanged();
		}
	}
	
	public void removeImage(int position)
	{
		// A position at or past the end is ignored rather than raising an error.
		if(images.size() > position)
		{
			images.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		int viewType = getItemViewType(position);
		ImageViewHolder viewHolder = null;

		// New rows are built per view type. The add-button holder fills only image, since that
		// layout has no label, flag panel or check icon.
		if(convertView == null)
		{
			viewHolder = new ImageViewHolder();
			switch(viewType)
			{
			case 0:
				convertView = inflater.inflate(R.layout.item_image_with_description_button, null);
				viewHolder.image = (ImageView)convertView.findViewById(R.id.image_item);
				viewHolder.label = (TextView)convertView.findViewById(R.id.image_add_description_label);
				viewHolder.flagPanel = (RelativeLayout)convertView.findViewById(R.id.select_flag_panel);
				viewHolder.checkIcon = (ImageView)convertView.findViewById(R.id.selected_flag);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.item_image_add, null);
				viewHolder.image = (ImageView)convertView.findViewById(R.id.image_item);
				break;
			default:
				break;
			}
			
			viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.image.setPadding(2, 2, 2, 2);
			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (ImageViewHolder)convertView.getTag();

		// Add cells get a fixed icon. Image cells prefer a local thumbnail path, decoded on this
		// thread, and otherwise load originalImageURL asynchronously.
		if(viewType == 1)
		{
			viewHolder.image.setImageResource(R.drawable.image_add_btn);
		}
		else
		{
			ImageInfo image = getImage(position);
			if(!StringUtils.isEmpty(image.thumbImagePath))
			{
				Bitmap bm = BitmapFactory.decodeFile(image.thumbImagePath);
				Log.d("ImagePickingGridAdapter", "decode image " + image.thumbImagePath);
				viewHolder.image.setImageBitmap(bm);
			}
			else
				ImageLoader.getInstance().displayImage(image.originalImageURL, viewHolder.image, imageOptions);
			
			if(StringUtils.isEmpty(image.imageDescription))
				viewHolder.label.setText(context.getString(R.string.add_image_description));
			else
				viewHolder.label.setText(image.imageDescription);
			// INVISIBLE keeps the label's space in the cell, so image cells stay the same height
			// whether or not descriptions show.
			if(!addButtonEnabled || !showDescription)
				viewHolder.label.setVisibility(View.INVISIBLE);
			
			// Flags appear only when selectable is on and the application is not in test mode. A
			// tap stores that cell's position and redraws, so the check icon moves to the tapped
			// image.
			if(!WNBaseApplication.getInstance().isTestMode() && selectable) {
				viewHolder.flagPanel.setVisibility(View.VISIBLE);
				viewHolder.flagPanel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setSelectedPosition(position);
					}
				});
				
				if(position == selectedPosition) {
					viewHolder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_inputboxsel));
				} else {
					viewHolder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_inputbox));
				}
			} else {
				viewHolder.flagPanel.setVisibility(View.GONE);
			}

		}
		return convertView;
	}
	
	/**
	 * Redraws the whole grid so both the old and the new selected cells repaint.
	 */
	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
		notifyDataSetChanged();
	}
	
	/**
	 * Moves the selected image to index 0, keeps the order of the rest and selects index 0. For
	 * example, A B C with selection 2 becomes C A B. Returns false when the selection is already
	 * first or past the end.
	 */
	public boolean moveSelectedToFront() {
	    boolean success = false;
	    
	    if(selectedPosition > 0 && selectedPosition < images.size()) {
	        ImageInfo bk = images.get(selectedPosition);
	        images.remove(selectedPosition);
	        images.add(0, bk);
	        selectedPosition = 0;
	        notifyDataSetChanged();
	        
	        success = true;
	    }
	    
	    return success;
	}
}
