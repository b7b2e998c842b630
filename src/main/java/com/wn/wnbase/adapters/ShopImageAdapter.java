/*
 * Shows product images in a grid, using a local thumbnail file when one is recorded and otherwise
 * loading the normal-size URL through the shared image loader. The class extends ArrayAdapter but
 * overrides count, item lookup and view creation to read its own images field. That field holds
 * the same list passed to the superclass. Row views are reused through a holder kept in the view
 * tag.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.wn.wnbase.util.StringUtils;

import java.util.ArrayList;

import com.wn.merchant.R;
import merchant.catalog2.CommodityImage;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ShopImageAdapter extends ArrayAdapter {
    ArrayList<CommodityImage> images;

    @Override
    public Object getItem(int position) {
        return getImage(position);
    }

    public ShopImageAdapter(Context context, ArrayList<CommodityImage> images, int maxImage) {
        super(context, R.layout.item_shop_image_layout, images);
        this.images = images;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (this.images == null ? 0 : this.images.size());
    }

    public CommodityImage getImage(int index) {
        // Returns null for a null or empty list rather than indexing into it.
        return this.images != null && this.images.size() > 0 ? this.images.get(index) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder;
        if (convertView == null) {
            holder = new ImageViewHolder();
            // Inflating with the parent and false applies the grid's layout params without
            // attaching the view yet.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_shop_image_layout, parent, false);
            convertView.setTag(holder);
            holder.image = (ImageView) convertView.findViewById(R.id.image_item);
            holder.selectedFlag = (ImageView) convertView.findViewById(R.id.selected_flag);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Scale type and the 2-pixel padding do not depend on the image, so they are set once
            // per inflated view.
            holder.image.setPadding(2, 2, 2, 2);

        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }

        if (images != null && images.size() > 0) {
            CommodityImage image = getImage(position);
            // a local thumbnail is preferred over the remote image
            if (!StringUtils.isEmpty(image.getThumbImageLocalFilePath())) {
                // The file is decoded on the calling thread at full size, while the remote path is
                // handed to the image loader, which loads asynchronously.
                Bitmap bitmap = BitmapFactory.decodeFile(image.getThumbImageLocalFilePath());
                Log.d("ImageGridAdapter", "image path " + image.getThumbImageLocalFilePath());
                holder.image.setImageBitmap(bitmap);
            } else {
                String url = image.getImg_normal();
                Log.d("ImageGridAdapter", "image name " + url);
                ImageLoader.getInstance().displayImage(url, holder.image);
            }
        }
        return convertView;
    }

    private static class ImageViewHolder {
        ImageView image;
        public ImageView selectedFlag;
    }
}
