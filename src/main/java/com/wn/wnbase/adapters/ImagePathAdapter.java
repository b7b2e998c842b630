/*
 * Binds each relative image path in the list into a row, resolving it against a base directory
 * given at construction. Row reuse and inflation come from ListItemAdapter, which calls bindView
 * once per position.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.List;

import merchant.chat.holder.ViewHolder;
import com.wn.merchant.R;

public class ImagePathAdapter extends ListItemAdapter<String> {
	public static List<String> sharedPaths = new LinkedList<String>();
	
	private String basePath;

	public ImagePathAdapter(Context context, List<String> items,
			int itemLayout, String basePath) {
		super(context, items, itemLayout);
		this.basePath = basePath;
	}

	@Override
	public void bindView(ViewHolder holder, String path) {
		// The placeholder is set first so a recycled row does not keep showing the previous path's
		// picture while the new one loads. The last call clears any colour filter left on that
		// reused view.
		holder.setImageResourceAt(R.id.id_item_image, R.drawable.pictures_no);
		holder.loadImageAt(R.id.id_item_image, basePath+"/"+path);
		((ImageView)holder.findView(R.id.id_item_image)).setColorFilter(null);
	}

}
