/*
 * Drives the reservable-service form. openBlankForm creates a shop, signs in and opens the form.
 * openForm also fills the name, description, note and price and picks the dates and times through
 * the dialog helpers: start date one day ahead, end date three days ahead, booking from 09:00 to
 * 12:00 and service from 13:00 to 17:00. A complete form finishes with RESULT_OK and stores one
 * service in bookServices with those times. Moving the service start to 11:00, before the 12:00
 * booking end, shows a toast and stores nothing. A third test checks that the blank form's fields
 * and hints are reachable on screen.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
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

/** The reservation list's "add" opens the reservable-service form; completing it creates the service in the service. */
@RunWith(RobolectricTestRunner.class)
public class MerchantReservationCreateActivityTest extends StandInSupport {

    /**
     * Shop made by openBlankForm; its entity_id is the key for the bookServices lookups.
     */
    private JSONObject shop;

    private MerchantReservationCreateActivity openBlankForm(String phone) throws Exception {
        shop = ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, phone), "老王家政", 301);
        ShopSetupLogIn.logIn(phone);
        return Robolectric.buildActivity(MerchantReservationCreateActivity.class).setup().get();
    }

    /**
     * Leaves product_amount empty; the completing test succeeds without it.
     */
    private MerchantReservationCreateActivity openForm(String phone) throws Exception {
        MerchantReservationCreateActivity form = openBlankForm(phone);
        ((EditText) form.findViewById(R.id.product_name)).setText("上门保洁");
        ((EditText) form.findViewById(R.id.product_desc)).setText("两小时深度保洁");
        ((EditText) form.findViewById(R.id.product_note)).setText("请提前一天预约");
        ((EditText) form.findViewById(R.id.product_price)).setText("25");
        // Each helper clicks its own field first and then takes the latest dialog, so every pick
        // acts on the dialog that field just opened.
        pickDate(form, R.id.product_start_time, 1);
        pickDate(form, R.id.product_end_time, 3);
        pickTime(form, R.id.booking_start_time, 9);
        pickTime(form, R.id.booking_end_time, 12);
        pickTime(form, R.id.booking_service_start_time, 13);
        pickTime(form, R.id.booking_service_end_time, 17);
        return form;
    }

    /**
     * Sets the date daysAhead days after today and confirms with the positive button. Calendar.add
     * carries across month ends, so with daysAhead 3 and today the 30th of a 30-day month, the
     * picked day is the 3rd of the next month.
     */
    private static void pickDate(Activity form, int field, int daysAhead) {
        form.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        // Calendar.MONTH is zero-based, as updateDate expects.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Works the same way for a TimePickerDialog, always at minute 0: hour 9 becomes the stored
     * "09:00".
     */
    private static void pickTime(Activity form, int field, int hour) {
        form.findViewById(field).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, 0);
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void completingTheFormCreatesTheService() throws Exception {
        MerchantReservationCreateActivity form = openForm("13600001821");

        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_complete));

        waitFor(() -> form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONArray services = ShopPageEndpoints.of(service.store).bookServices.get(shop.getInt("entity_id"));
        JSONObject created = services.getJSONObject(0);
        assertEquals("上门保洁", created.getString("product_name"));
        // The picked hour 9 arrives as the zero-padded "09:00".
        assertEquals("09:00", created.getString("booking_start_time"));
        assertEquals("17:00", created.getString("booking_service_end_time"));
        assertEquals(1, created.getInt("product_status"));
    }

    @Test
    public void theFormScrollsDownToItsHomeServiceBoxAndLastField() throws Exception {
        MerchantReservationCreateActivity form = openBlankForm("13600001823");
        assertOnScreen(form.findViewById(R.id.product_is_home_service));
        // Empty, each field names what it takes, the dates and times until picked.
        for (int id : new int[] {R.id.product_name, R.id.product_desc, R.id.product_note, R.id.product_price,
                R.id.product_amount, R.id.product_start_time, R.id.product_end_time, R.id.booking_start_time,
                R.id.booking_end_time, R.id.booking_service_start_time, R.id.booking_service_end_time}) {
            assertOnScreen(form.findViewById(id));
        }
        // The hints are read on the empty form, where they label the fields.
        assertEquals("预约服务须知", ((EditText) form.findViewById(R.id.product_desc)).getHint().toString());
        assertEquals("服务结束时间", ((EditText) form.findViewById(R.id.booking_service_end_time)).getHint().toString());
    }

    @Test
    public void aServiceStartingBeforeTheBookingEndsIsNotSent() throws Exception {
        MerchantReservationCreateActivity form = openForm("13600001822");
        // Picking the service start again after openForm replaces 13:00 with 11:00, earlier than
        // the 12:00 booking end.
        pickTime(form, R.id.booking_service_start_time, 11);

        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_complete));

        // Checked without waiting, so the time rule must be enforced on completion before anything
        // is sent.
        assertEquals("服务开始时间须晚于预约结束时间", ShadowToast.getTextOfLatestToast());
        assertTrue(!form.isFinishing());
        // null means no service list was ever made for this shop.
        assertEquals(null, ShopPageEndpoints.of(service.store).bookServices.get(shop.getInt("entity_id")));
    }
}
