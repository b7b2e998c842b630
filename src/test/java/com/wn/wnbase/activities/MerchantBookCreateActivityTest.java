/*
 * Exercises the booking product form. openForm creates a shop for a new account and signs in. It
 * then fills the title, content, notice, price and stock and picks an end date three days ahead
 * through the date dialog. Each test taps complete through onOptionsItemSelected. A valid form
 * finishes with RESULT_OK and leaves one product in the shop's productDates list, while a zero
 * stock shows a toast and stores nothing. openDeliveringShopsForm builds the form for a shop with
 * delivery terms, for the tests on the delivery box, the field hints and unticking home delivery.
 * Tests read the shop back through the shop field, so an opener must run first.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ShopPageEndpoints;

/** The booking list's "add" opens the booking product form; completing it creates the product in the service. */
@RunWith(RobolectricTestRunner.class)
public class MerchantBookCreateActivityTest extends StandInSupport {

    /**
     * Shop JSON made by the last opener; its entity_id is the key for the product lookups in the
     * asserts.
     */
    private JSONObject shop;

    /**
     * Sets no start date or times; only the end date is picked.
     */
    private MerchantBookCreateActivity openForm(String phone) throws Exception {
        shop = ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, phone), "老王水果店", 101);
        ShopSetupLogIn.logIn(phone);
        MerchantBookCreateActivity form = Robolectric.buildActivity(MerchantBookCreateActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.book_tilte)).setText("中秋月饼预订");
        ((EditText) form.findViewById(R.id.book_content)).setText("广式五仁");
        ((EditText) form.findViewById(R.id.book_notice)).setText("提前一天预订");
        ((EditText) form.findViewById(R.id.book_price)).setText("88");
        ((EditText) form.findViewById(R.id.book_stock)).setText("50");
        // Clicking the end-date field opens a DatePickerDialog, which is taken as the latest
        // dialog.
        form.findViewById(R.id.product_end_date).performClick();
        DatePickerDialog endDate = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DATE, 3);
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so the value
        // passes through unchanged.
        endDate.updateDate(inThreeDays.get(Calendar.YEAR), inThreeDays.get(Calendar.MONTH), inThreeDays.get(Calendar.DATE));
        // Calling onClick with BUTTON_POSITIVE confirms the dialog, so the date reaches the form
        // as it would from a user's OK.
        endDate.onClick(endDate, DialogInterface.BUTTON_POSITIVE);
        return form;
    }

    @Test
    public void completingTheFormCreatesTheBookingProduct() throws Exception {
        MerchantBookCreateActivity form = openForm("13600001801");

        // Calls onOptionsItemSelected directly with a RoboMenuItem instead of going through the
        // menu.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_complete));

        // The product is created asynchronously; finishing is the signal that creation succeeded.
        waitFor(() -> form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONArray products = ShopPageEndpoints.of(service.store).productDates.get(shop.getInt("entity_id"));
        assertEquals(1, products.length());
        assertEquals("中秋月饼预订", products.getJSONObject(0).getString("product_name"));
        assertEquals("88.00", products.getJSONObject(0).getString("product_price"));
        assertEquals("50", products.getJSONObject(0).getString("product_amount"));
        // A new product starts at status 1; stopping it in the booking list moves it to 2.
        assertEquals(1, products.getJSONObject(0).getInt("product_status"));
    }

    /** The form of a shop that delivers, with its delivery terms. */
    private MerchantBookCreateActivity openDeliveringShopsForm(String phone) throws Exception {
        shop = ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, phone), "老王水果店", 101);
        // Sets the delivery flag and terms on the shop before the form is built; the delivery
        // tests depend on them.
        shop.put("entity_is_service", 1).put("entity_delivery_charge", "5").put("entity_delivery_range", "3公里")
                .put("entity_delivery_charge_threshold", "50");
        ShopSetupLogIn.logIn(phone);
        return Robolectric.buildActivity(MerchantBookCreateActivity.class).setup().get();
    }

    @Test
    public void theFormScrollsDownToItsDeliveryBoxAndLastFields() throws Exception {
        MerchantBookCreateActivity form = openDeliveringShopsForm("13600001804");
        // The delivery box and the last fields of the form must each be reachable on screen.
        for (int id : new int[] {R.id.serviceway, R.id.book_delivery, R.id.entity_set, R.id.receive_time_flag}) {
            assertOnScreen(form.findViewById(id));
        }
        // Empty, each field names what it takes.
        for (int id : new int[] {R.id.book_tilte, R.id.book_content, R.id.book_notice, R.id.book_price, R.id.book_stock}) {
            assertOnScreen(form.findViewById(id));
        }
        // The hints are read on the empty form, where they stand in place of typed text.
        assertEquals("标题", ((EditText) form.findViewById(R.id.book_tilte)).getHint().toString());
        assertEquals("库存量", ((EditText) form.findViewById(R.id.book_stock)).getHint().toString());
    }

    @Test
    public void untickingHomeDeliveryHidesTheShopsDeliveryTerms() throws Exception {
        MerchantBookCreateActivity form = openDeliveringShopsForm("13600001803");
        // Before any change, the shop's delivery terms are shown on this delivering shop's form.
        assertTrue(form.findViewById(R.id.delivery_info).isShown());

        ((CheckBox) form.findViewById(R.id.book_delivery)).setChecked(false);

        // isShown is false when the view or any ancestor is hidden, so hiding a containing view
        // also passes.
        assertFalse(form.findViewById(R.id.delivery_info).isShown());
        assertFalse(form.findViewById(R.id.entity_set).isShown());
    }

    @Test
    public void aZeroStockIsNotSent() throws Exception {
        MerchantBookCreateActivity form = openForm("13600001802");
        ((EditText) form.findViewById(R.id.book_stock)).setText("0");

        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_complete));

        // The toast is checked without waiting, so the stock check must run on completion before
        // any request is made.
        assertEquals("建议库存量应该大于0", ShadowToast.getTextOfLatestToast());
        assertTrue(!form.isFinishing());
        // No product list exists for the shop at all, so nothing reached the service.
        assertEquals(null, ShopPageEndpoints.of(service.store).productDates.get(shop.getInt("entity_id")));
    }

    /**
     * Picks tomorrow as both the start and end date and 00:00 as the booking start, making a
     * one-day booking; the form must accept it and create the product.
     */
    @Test
    public void aOneDayBookingTomorrowOpensAtMidnight() throws Exception {
        MerchantBookCreateActivity form = openForm("13600001809");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        for (int id : new int[] {R.id.product_start_date, R.id.product_end_date}) {
            form.findViewById(id).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
            date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        }
        form.findViewById(R.id.book_start_time).performClick();
        TimePickerDialog start = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // With both dates tomorrow, a 00:00 start still lies in the future.
        start.updateTime(0, 0);
        start.onClick(start, DialogInterface.BUTTON_POSITIVE);

        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_complete));

        waitFor(() -> form.isFinishing());
        assertEquals(1, ShopPageEndpoints.of(service.store).productDates.get(shop.getInt("entity_id")).length());
    }
}
