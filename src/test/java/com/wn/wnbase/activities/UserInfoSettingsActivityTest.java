/*
 * Tests UserInfoSettingsActivity for a logged-in shop owner. The @Before step creates the shop,
 * logs its owner in and opens the screen, so each test starts from a four-row list of avatar, shop
 * name, phone and city. The tests check the shown values, that the name and city rows open
 * nothing, and that the avatar row offers album and camera. They also check that an avatar
 * returned by ImageSelectActivity is uploaded with one new token and that its key is saved under
 * avatar in the default shared preferences.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import merchant.ViewTree;
import standin.ImageEndpoints;

/** Personal information ('Me' tab > avatar): the merchant's shop name, phone and shop city; a new avatar. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoSettingsActivityTest extends StandInSupport {

    /**
     * Both screen and list are set in open() before every test.
     */
    private UserInfoSettingsActivity screen;
    private ListView list;

    @Before
    public void open() throws Exception {
        ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, "13800000147"), "老王水果店", 101);
        ShopSetupLogIn.logIn("13800000147");
        screen = Robolectric.buildActivity(UserInfoSettingsActivity.class).setup().get();
        list = (ListView) screen.findViewById(R.id.user_info_list);
    }

    /**
     * Builds the row's view fresh from the adapter instead of reading a laid-out child, so the
     * value can be read whether or not the row is on screen.
     */
    private String value(int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.user_setting_value)).getText().toString();
    }

    @Test
    public void showsTheShopNamePhoneAndCityWhichTheMerchantAppDoesNotEditHere() throws Exception {
        // Row 0 is the avatar, and rows 1 to 3 hold the shop name, the phone and the city.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("老王水果店", value(1));
        assertEquals("13800000147", value(2));
        assertEquals("上海", value(3));

        // In the merchant app the name and city belong to the shop: their rows open nothing.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 3, 3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theAvatarsChoiceDialogListsTheAlbumAndTheCamera() {
        // The camera feature is reported present so the dialog's second entry is expected to be
        // the camera.
        shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // No avatar yet: the row still shows its word and has room to tap.
        View row = list.getChildAt(0);
        assertTrue(row.getHeight() > 0);
        ViewTree.text(row, "头像");
        list.performItemClick(row, 0, 0);
        // Each entry is read by building its item view from the dialog's adapter, with the album
        // first and the camera second.
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("相册", ((TextView) choices.getAdapter().getView(0, null, choices)).getText().toString());
        assertEquals("拍照", ((TextView) choices.getAdapter().getView(1, null, choices)).getText().toString());
    }

    @Test
    public void aPickedAvatarIsUploadedAndSavedOnTheShop() throws Exception {
        // Position 0 of the list is the avatar row, and position 0 of its dialog is the album,
        // which starts ImageSelectActivity.
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent select = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageSelectActivity.class.getName(), select.getComponent().getClassName());
        // The picker hands back the cropped file's name in its folder mypics.
        File picked = new File(StorageUtil.getStorageDir(screen) + "/mypics/", "avatar.jpg");
        // mkdirs creates the mypics folder, which need not exist yet in the test's storage.
        picked.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(picked);
        // A real JPEG is written so the uploaded bytes can be compared with this file.
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Counting tokens before the result lets the test prove exactly one token was requested
        // for the upload.
        int tokensBefore = ImageEndpoints.tokens.size();

        // Delivering the crop result with only the file name starts the upload of that file from
        // mypics.
        shadowOf(screen).receiveResult(select, ImageSelectActivity.REQUEST_ACTION_CROP_IMAGE_CODE_RESULT,
                new Intent().putExtra("copped_file_path", "avatar.jpg"));

        // The token comes from the service, the picture goes to the upload server, and the shop
        // keeps its key, which the screen reads back as the avatar.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        // The upload runs asynchronously, and the avatar key appears in preferences once it is
        // done.
        waitFor(() -> prefs.getString("avatar", null) != null);
        assertEquals(tokensBefore + 1, ImageEndpoints.tokens.size());
        // The upload server must hold the same bytes under the key that was saved as avatar.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), service.uploads.files.get(prefs.getString("avatar", null)));
    }
}
