/*
 * Lists products as cash-purchase rows, optionally capped at a maximum row count. Each product's
 * first image is loaded with rounded corners through the shared image loader. Both constructors
 * build the same display options: the list-taking one keeps the caller's list object, while the
 * array-taking one copies the array into a new list. getCount re-reads the list size on every
 * call, so changes made through replaceItems or removeItem are counted, and getView binds each row
 * through a holder kept in the view tag.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import com.wn.merchant.R;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.catalog.Product;

public class CashCommodityAdapter extends BaseAdapter {

    /**
     * Last list size seen; getCount refreshes it on every call.
     */
    private int count;

    /**
     * Upper limit on rows shown; 0 means no limit.
     */
    private int maxCount;

    private Context context;

    private ArrayList<Product> commodities;

    private ImageLoader imageLoader;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    private DisplayImageOptions displayOptions;


    @Override
    public Object getItem(int i) {
        return getCommodity(i);
    }

    public CashCommodityAdapter(Context context, ArrayList<Product> commodities, int maxCount) {
        this.commodities = commodities;
        imageLoader = ImageLoader.getInstance();
        this.maxCount = maxCount;
        this.count = this.commodities.size();
        this.context = context;

        this.displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.ic_image_placeholder)
                .showImageOnFail(R.drawable.ic_image_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

    }


    public CashCommodityAdapter(Context context, Product[] imageList, int maxCount) {
        // The field is always null at this point, so a new list is created and the array, if any,
        // is appended; a null array gives an empty adapter.
        if (commodities == null)
            commodities = new ArrayList<Product>();
        if (imageList != null) {
            Collections.addAll(commodities, imageList);
        }

        imageLoader = ImageLoader.getInstance();
        this.maxCount = maxCount;
        this.count = this.commodities.size();
        this.context = context;

        this.displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.ic_image_placeholder)
                .showImageOnFail(R.drawable.ic_image_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

    }

    /**
     * Swaps the contents in place and keeps the same list object. It does not call
     * notifyDataSetChanged itself, so the view refreshes only when the caller does.
     */
    public void replaceItems(ArrayList<Product> products) {
        if (commodities != null) {
            commodities.clear();
            commodities.addAll(products);
        }
    }

    @Override
    public int getCount() {
        this.count = commodities.size();
        // With 8 products and maxCount 3 this returns 3; with maxCount 0 or 10 it returns 8.
        return this.count < maxCount || maxCount == 0 ? count : maxCount;
    }

    public void removeItem(int position) {
        // Positions at or past the end are ignored; a valid removal refreshes the list at once.
        if (commodities.size() > position) {
            commodities.remove(position);
            this.notifyDataSetChanged();
        }
    }

    public Product getCommodity(int i) {
        // Returns null for an empty list instead of indexing into it.
        if (this.commodities != null && commodities.size() > 0) {
            return this.commodities.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CommodityViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.cash_commodity_customer_item, null);
            holder = new CommodityViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (CommodityViewHolder) view.getTag();
        }
        bindView(holder, i);
        return view;
    }

    private void bindView(CommodityViewHolder holder, int i) {
        Product product = getCommodity(i);
        // Products without images get a fixed placeholder drawable and skip the loader; otherwise
        // only the first image URL is displayed.
        if (product.getProduct_images() == null || product.getProduct_images().length == 0) {
            holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.emptydate));
        } else {
            imageLoader.displayImage(product.getProduct_images()[0], holder.image, displayOptions);
        }
        holder.title.setText(product.getProduct_name());

        holder.price.setText(context.getString(R.string.placeholder_price, product.getProduct_price()));
        // setFlags replaces every paint flag with strike-through alone, so anti-aliasing is
        // switched back on right after.
        holder.price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        holder.price.getPaint().setAntiAlias(true);

        holder.buyPrice.setText(context.getString(R.string.placeholder_price, product.getProduct_special_price()));

        holder.sellCount.setText(product.getProduct_purchased_amount() + "件已售");
        // The end time is in seconds and is scaled to milliseconds for Date.
        holder.validDate.setText("有效期至:" + dateFormat.format(new Date(product.getProduct_end_time() * 1000L)));
        // The delivery tag shows only when the shipping flag is exactly 1.
        holder.deliveryTag.setVisibility(product.getProduct_is_shipping() == 1 ? View.VISIBLE : View.GONE);
    }

    public class CommodityViewHolder {
        public final ImageView image;
        public final TextView title;
        public final TextView price;
        public final TextView buyPrice;
        public final TextView sellCount;
        public final TextView validDate;
        public final ImageView deliveryTag;

        public CommodityViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.item_image);
            title = (TextView) view.findViewById(R.id.item_title);
            price = (TextView) view.findViewById(R.id.cash_price);
            buyPrice = (TextView) view.findViewById(R.id.cash_buy_price);
            sellCount = (TextView) view.findViewById(R.id.cash_sell);
            validDate = (TextView) view.findViewById(R.id.cash_valid_date);
            deliveryTag = (ImageView) view.findViewById(R.id.delivery_tag);
        }

    }
}
