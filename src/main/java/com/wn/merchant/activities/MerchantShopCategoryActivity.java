package com.wn.merchant.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.wn.wnbase.activities.MerchantSetupShopCategoryActivity;
import com.wn.wnbase.activities.MerchantSetupShopCategoryFragment;

/**
 * Category picker of the shop set-up: the shop category picker as host of its list, returning
 * the picked category_id and category_name. The shop does not exist yet, so the picker never
 * enters its edit mode (which saves to the server); a passed category_id only marks the row.
 */
public class MerchantShopCategoryActivity extends MerchantSetupShopCategoryActivity
        implements MerchantSetupShopCategoryFragment.CategorySelectionListener {

    private int selectedCategoryId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        selectedCategoryId = savedInstanceState != null
                ? savedInstanceState.getInt("selected_category_id", 0)
                : getIntent().getIntExtra("category_id", 0);
        getIntent().removeExtra("category_id");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_category_id", selectedCategoryId);
    }

    @Override
    public void onCategorySelected(int position, String categoryName, int categoryId) {
        Intent data = new Intent();
        data.putExtra("category_id", categoryId);
        data.putExtra("category_name", categoryName);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public int getSelectedCategoryId() {
        return selectedCategoryId;
    }

    @Override
    public int getCategoryStep() {
        return 100;
    }
}
