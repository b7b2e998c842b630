/*
 * Turns a product's images into carousel pages, one ImageCarouselItemFragment per image, for at
 * most the first five images.
 */
package com.wn.wnbase.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wn.wnbase.fragments.ImageCarouselItemFragment;

import java.util.ArrayList;

import merchant.catalog2.CommodityImage;

public class ImageCarouselAdapter extends FragmentStatePagerAdapter {

    private ArrayList<CommodityImage> items;
    /**
     * 图片点击事件回调
     */
    public ImageCarouselItemFragment.OnImageClickListener itemListener;

    public ImageCarouselAdapter(FragmentManager fm, ArrayList<CommodityImage> items) {
        super(fm);
        this.items = items;
    }

    /**
     * Replaces the list reference without notifying the pager; notifyDataSetChanged has to follow
     * for the change to show.
     */
    public void setItems(ArrayList<CommodityImage> items) {
        this.items = items;
    }

    @Override
    public Fragment getItem(int i) {
        CommodityImage item = getImageItem(i);
        ImageCarouselItemFragment f = ImageCarouselItemFragment.newInstance(item, i);
        // The listener is copied into each fragment when it is created, so a listener set later
        // reaches only pages created after that.
        f.listener = itemListener;
        return f;
    }

    @Override
    public int getCount() {
        // With 7 images only 5 pages exist; with 3, all 3 are shown.
        return items.size() > 5 ? 5 : items.size();
    }

    public CommodityImage getImageItem(int i) {
        return items.get(i);
    }
}
