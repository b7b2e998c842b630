/*
 * Hosts the shop category list screen: on first creation it places a new
 * MerchantSetupShopCategoryFragment in the content view under the tag "current_fragment".
 */
package com.wn.merchant.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.wn.merchant.fragments.MerchantSetupShopCategoryFragment;
import com.wn.wnbase.activities.BaseActivity;

public class MerchantSetupShopCategoryActivity extends BaseActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is skipped on recreation, because the fragment manager restores the existing
        // fragment and a second copy would be stacked on it.
        if (savedInstanceState == null) {
            MerchantSetupShopCategoryFragment fragment = new MerchantSetupShopCategoryFragment();
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.replace(android.R.id.content, fragment, "current_fragment");
            tx.commit();
        }

    }
}
