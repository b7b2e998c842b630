/*
 * Presents an array of coupons as VoucherFragment pages, one per element, each with the same
 * indicator icon. Fragments are created only when the pager asks for a position.
 */
package com.wn.wnbase.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wn.wnbase.fragments.VoucherFragment;
import com.wn.wnbase.widgets.pagerindicator.IndicatorAdapter;

import com.wn.merchant.R;
import merchant.model2.Coupon;

public class CouponAdapter extends FragmentStatePagerAdapter
        implements IndicatorAdapter {

    Coupon[] coupons;

    public CouponAdapter(FragmentManager fm, Coupon[] coupons) {
        super(fm);
        this.coupons = coupons;
    }

    @Override
    public Fragment getItem(int i) {
        Coupon coupon = coupons[i];
        return VoucherFragment.newInstance(coupon);
    }

    @Override
    public int getIndicatorIcon(int position) {
        return R.drawable.welcome_icon_indicator;
    }

    @Override
    public int getCount() {
        return coupons.length;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager discard and recreate every voucher page after
        // notifyDataSetChanged.
        return POSITION_NONE;
    }
}
