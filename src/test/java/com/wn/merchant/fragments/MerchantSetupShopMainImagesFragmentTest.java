/*
 * Checks that a picture picked from the album joins both the main-images grid and the shop's image
 * list. A tap on the add tile opens a source chooser, and its first item starts the image picker
 * for a result. A real JPEG file is then written and returned as the picker's answer. The step
 * adds the picture off the calling thread, so the test waits for the entity's list before checking
 * the grid.
 */
package com.wn.merchant.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.GridView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.ShopSetupStepHost;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ImageSelectActivity;

import java.io.File;
import java.io.FileOutputStream;

import merchant.catalog2.MerchantEntity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Wizard step "main images": a picture picked from the album joins the grid and the shop's images. */
@RunWith(RobolectricTestRunner.class)
public class MerchantSetupShopMainImagesFragmentTest extends StandInSupport {

    @Test
    public void aPickedPictureIsAddedToTheShop() throws Exception {
        ShopSetupLogIn.account(service, "13600000061");
        ShopSetupLogIn.logIn("13600000061");
        MerchantEntity2 entity = new MerchantEntity2();
        MerchantSetupShopMainImagesFragment step = MerchantSetupShopMainImagesFragment.newInstance(entity);
        BaseActivity host = ShopSetupStepHost.host(step);
        GridView grid = (GridView) host.findViewById(R.id.image_grid);
        // With no pictures, the grid holds only the add tile.
        assertEquals(1, grid.getAdapter().getCount());

        // The add tile opens the source chooser; the album is the image picker, which returns the cropped file.
        grid.performItemClick(null, 0, 0);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 0 of the chooser is the album, which starts the image picker.
        chooser.clickOnItem(0);
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is asked for output 720 pixels wide.
        assertEquals(720, pick.getIntExtra("outputX", 0));
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shop.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // A readable JPEG is written because the step reads the file it is handed back.
        Bitmap.createBitmap(720, 540, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The picker answers with result code 303, and the file's URI is carried as the intent
        // data.
        shadowOf(host).receiveResult(pick, 303, new Intent("", Uri.fromFile(picture)));

        // The picture is added asynchronously, so the test polls until the entity has exactly one
        // shop image.
        waitFor(() -> entity.getShopImages().size() == 1);
        assertEquals(picture.getPath(), entity.getShopImages().get(0).getImageLocalFilePath());
        // The grid grows to the new picture plus the add tile.
        assertEquals(2, grid.getAdapter().getCount());
    }
}
