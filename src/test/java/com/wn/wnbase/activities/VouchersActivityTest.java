/*
 * Tests VouchersActivity, the form for a shop's voucher, opened either for a new voucher from
 * MerchantVouchersListActivity or with an existing voucher to copy. logInOwner makes the shop and
 * logs its owner in, and fillIn enters valid values for every field. The tests follow a new
 * voucher's picture from crop through upload to the list row and the detail page. They also check
 * that the form scrolls to its last fields, that a copy keeps its image, and that a missing
 * picture or a favorable price above the value stops sending with a toast.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.util.StorageUtil;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import merchant.model2.Coupon;
import standin.ShopPageEndpoints;

/** The voucher form, opened by the shop's voucher list (add, or copy of a voucher with its image). */
@RunWith(RobolectricTestRunner.class)
public class VouchersActivityTest extends StandInSupport {

    /**
     * Returns the new shop's entity_id, which is the key the stored coupons are read back under.
     */
    private int logInOwner(String phone) throws Exception {
        int id = ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, phone), "老王水果店", 101).getInt("entity_id");
        ShopSetupLogIn.logIn(phone);
        return id;
    }

    private static void set(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Every field of a new voucher, valid from today. */
    private static void fillIn(Activity form) {
        // Start and end fall on the same day in yyyy.MM.dd, giving a one-day range, and the value
        // 50 with favorable price 45 keeps the price below the value.
        String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        set(form, R.id.vouchers_tilte, "新代金券");
        set(form, R.id.vouchers_content, "全场通用");
        set(form, R.id.vouchers_notice, "周末可用");
        set(form, R.id.vouchers_value, "50");
        set(form, R.id.vouchers_favorable_price, "45");
        set(form, R.id.vouchers_stock, "20");
        set(form, R.id.vouchers_purchase, "2");
        set(form, R.id.vouchers_start_time, today);
        set(form, R.id.vouchers_end_time, today);
    }

    @Test
    public void aNewVoucherFromTheListUploadsItsPictureAndNamesIt() throws Exception {
        int entityId = logInOwner("13600001704");
        MerchantVouchersListActivity list = Robolectric.buildActivity(MerchantVouchersListActivity.class,
                new Intent().putExtra("entity_id", entityId)).setup().get();
        // The form is built from the intent the add item started, so it opens exactly as the list
        // opens it, and the list can later receive that form's result.
        shadowOf(list).clickMenuItem(R.id.action_add);
        Intent add = shadowOf(list).getNextStartedActivity();
        VouchersActivity form = Robolectric.buildActivity(VouchersActivity.class, add).setup().get();
        fillIn(form);
        // With no picture yet, its cell still shows something to tap.
        ImageView cell = (ImageView) form.findViewById(R.id.vouchers_images);
        assertTrue(cell.getHeight() > 0 && cell.getDrawable() != null);
        // The album's picture, as ImageSelectActivity hands back the crop.
        form.findViewById(R.id.vouchers_images).performClick();
        // Item 0 of the picture dialog is the album, which starts the picker whose result is faked
        // below.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent select = shadowOf(form).getNextStartedActivity();
        // The crop is written into the storage dir and handed back as a file URI, the way the
        // picker's result carries it.
        File picture = new File(StorageUtil.getStorageDir(form), "crop_2.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(720, 540, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(form).receiveResult(select, ImageSelectActivity.REQUEST_ACTION_CROP_IMAGE_CODE_RESULT,
                new Intent().setData(Uri.fromFile(picture)));

        // Completing sends the voucher, and the form finishing marks that the service accepted it.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_complete));
        waitFor(form::isFinishing);

        // The service answers the uploaded key as its full address.
        String address = ShopPageEndpoints.of(service.store).coupons.get(entityId).getJSONObject(0)
                .getJSONArray("coupon_images").getString(0);
        // The key is the text after the last slash, and the whole address must be the fixed prefix
        // followed by that key.
        String key = address.substring(address.lastIndexOf('/') + 1);
        assertEquals("https://cdn.app.example/" + key, address);
        // The bytes uploaded under that key must equal the cropped file.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), service.uploads.files.get(key));
        // Handing RESULT_OK back to the list makes it reload, after which its adapter holds the
        // one voucher.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        waitFor(() -> list.adapter.getCount() == 1);
        assertEquals("新代金券", list.adapter.getCoupon(0).getCoupon_name());
        // The list's row shows the picture as the stand-in serves it back, and so does the voucher's page.
        View row = list.adapter.getView(0, null, new FrameLayout(list));
        ImageView inList = (ImageView) row.findViewById(R.id.vouchers_image);
        waitFor(() -> inList.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        // Tapping the row's content starts VouchersDetailActivity, which is built from the intent
        // the list started.
        row.findViewById(R.id.vouchers_content).performClick();
        VouchersDetailActivity detail = Robolectric.buildActivity(VouchersDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ImageView shown = (ImageView) detail.findViewById(R.id.vouchers_image);
        waitFor(() -> shown.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
    }

    @Test
    public void theFormScrollsDownToItsLastFields() throws Exception {
        logInOwner("13600001705");
        // Opened with no extras, the form starts empty, showing hints.
        VouchersActivity form = Robolectric.buildActivity(VouchersActivity.class).setup().get();
        // Empty, each field names what it takes, the dates until picked.
        for (int id : new int[] {R.id.vouchers_tilte, R.id.vouchers_content, R.id.vouchers_notice, R.id.vouchers_value,
                R.id.vouchers_favorable_price, R.id.vouchers_stock, R.id.vouchers_purchase, R.id.vouchers_start_time,
                R.id.vouchers_end_time}) {
            assertOnScreen(form.findViewById(id));
        }
        assertEquals("代金券名称", ((EditText) form.findViewById(R.id.vouchers_tilte)).getHint().toString());
        assertEquals("有效期结束时间", ((EditText) form.findViewById(R.id.vouchers_end_time)).getHint().toString());
        fillIn(form);
        // After filling, the last three fields must still be brought on screen, which requires the
        // form to scroll.
        for (int id : new int[] {R.id.vouchers_purchase, R.id.vouchers_start_time, R.id.vouchers_end_time}) {
            assertOnScreen(form.findViewById(id));
        }
    }

    @Test
    public void aCopiedVoucherIsCreatedInTheShopWithItsImage() throws Exception {
        int entityId = logInOwner("13600001701");
        Coupon old = new Coupon();
        old.setCoupon_name("旧代金券");
        old.setCoupon_desc("全场通用");
        old.setCoupon_notice("周末可用");
        old.setCoupon_cost_price("50");
        old.setCoupon_present_price("45");
        old.setCoupon_amount(20);
        old.setCoupon_personal_amount(2);
        // A relative image path, which the service answers as the full address ending in a.jpg.
        old.setCoupon_images(new String[] {"voucher/a.jpg"});
        // Times are in seconds, and the end is seven days later (7 * 86400).
        long now = System.currentTimeMillis() / 1000;
        old.setCoupon_start_time(now);
        old.setCoupon_end_time(now + 7 * 86400);
        // A voucher in the vouchers extra makes the form a copy, prefilled from it.
        Intent copy = new Intent().putExtra("vouchers", old);
        VouchersActivity form = Robolectric.buildActivity(VouchersActivity.class, copy).setup().get();
        assertEquals("旧代金券", ((EditText) form.findViewById(R.id.vouchers_tilte)).getText().toString());
        set(form, R.id.vouchers_tilte, "新代金券");

        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_complete));
        waitFor(form::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONObject made = ShopPageEndpoints.of(service.store).coupons.get(entityId).getJSONObject(0);
        assertEquals("新代金券", made.getString("coupon_name"));
        // A cost price entered as 50 is stored with two decimals, as 50.00.
        assertEquals("50.00", made.getString("coupon_cost_price"));
        assertEquals("https://cdn.app.example/a.jpg", made.getJSONArray("coupon_images").getString(0));
        // Compared as days in yyyy.MM.dd, so a start time moved within the same day still passes.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date(now * 1000)),
                new SimpleDateFormat("yyyy.MM.dd").format(new Date(made.getLong("coupon_start_time") * 1000)));
    }

    @Test
    public void aFormWithoutAnImageAsksForOneAndSendsNothing() throws Exception {
        int entityId = logInOwner("13600001702");
        VouchersActivity form = Robolectric.buildActivity(VouchersActivity.class).setup().get();
        fillIn(form);

        // No picture was chosen, so completing must stop before any request is made.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_complete));

        assertEquals("请选择代金券图片", ShadowToast.getTextOfLatestToast());
        // The shop must not even have a coupon entry.
        assertTrue(!ShopPageEndpoints.of(service.store).coupons.containsKey(entityId));
    }

    @Test
    public void aFavorablePriceAboveTheValueIsRefused() throws Exception {
        // Only the first five fields are set, and the price toast must be the latest one even with
        // stock, limit and dates left empty.
        logInOwner("13600001703");
        VouchersActivity form = Robolectric.buildActivity(VouchersActivity.class).setup().get();
        set(form, R.id.vouchers_tilte, "新代金券");
        set(form, R.id.vouchers_content, "全场通用");
        set(form, R.id.vouchers_notice, "周末可用");
        set(form, R.id.vouchers_value, "40");
        set(form, R.id.vouchers_favorable_price, "45");

        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_complete));

        assertEquals("优惠价不能大于代金券面值", ShadowToast.getTextOfLatestToast());
    }
}
