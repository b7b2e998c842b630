/*
 * Checks that the commodity step shows the pictures already on the shop entity and the count of
 * pictures left. One commodity with a local file path is added before the step is hosted. The step
 * then reads the entity, and the grid and count label are compared without any user action.
 */
package com.wn.merchant.fragments;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.ShopSetupStepHost;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.BaseActivity;

import merchant.catalog2.CommodityImage;
import merchant.catalog2.MerchantEntity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Wizard step "commodities": the shop's commodity pictures show in the grid with the room left (15). */
@RunWith(RobolectricTestRunner.class)
public class MerchantSetupShopCommodityFragmentTest extends StandInSupport {

    @Test
    public void showsTheShopsCommodityPictures() throws Exception {
        ShopSetupLogIn.account(service, "13600000071");
        ShopSetupLogIn.logIn("13600000071");
        MerchantEntity2 entity = new MerchantEntity2();
        CommodityImage apples = new CommodityImage();
        apples.setImg_desc("苹果");
        apples.setPrice("8");
        apples.setImageLocalFilePath("/sdcard/mypics/apples.jpg");
        // The picture is on the entity before hosting, so the grid must build from the entity's
        // existing list.
        entity.addCommodityImage(apples);
        MerchantSetupShopCommodityFragment step = new MerchantSetupShopCommodityFragment();
        Bundle args = new Bundle();
        args.putSerializable("entityInfo", entity);
        step.setArguments(args);
        BaseActivity host = ShopSetupStepHost.host(step);

        GridView grid = (GridView) host.findViewById(R.id.image_grid);
        // The grid has one cell more than there are pictures, so one picture gives two cells.
        assertEquals(2, grid.getAdapter().getCount());
        // The label is formatted with pictures used and room left: 1 used and 14 left, out of 15
        // in all.
        assertEquals(host.getString(R.string.image_count_text_format, 1, 14),
                ((TextView) host.findViewById(R.id.main_image_count_label)).getText().toString());
        // Showing the grid leaves the entity's commodity list at its one picture.
        assertEquals(1, entity.getCommodityImages().size());
    }
}
