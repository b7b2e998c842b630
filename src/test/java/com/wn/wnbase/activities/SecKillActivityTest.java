package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import standin.SeckillEndpoints;

/** The flash-sale list's add item opens this form; completing it creates the sale in the service. */
@RunWith(RobolectricTestRunner.class)
public class SecKillActivityTest extends StandInSupport {

    /**
     * The shop must exist and the owner must be logged in before setup, which is why the form is
     * built last.
     */
    private SecKillActivity openForm(String phone) throws Exception {
        ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, phone), "老王水果店", 101);
        ShopSetupLogIn.logIn(phone);
        return Robolectric.buildActivity(SecKillActivity.class).setup().get();
    }

    private static void set(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Picks a date in the form's date dialog, days after today. */
    private static void pickDate(Activity form, int id, int days) {
        // Clicking the date field opens a DatePickerDialog, which is read back as the latest
        // dialog.
        form.findViewById(id).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Calendar months are zero-based on both sides, so the month passes through unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the positive button posted, so the chosen date is
        // in the field before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(Activity form, String stock, String limit) {
        set(form, R.id.et_goods_names, "富士苹果");
        set(form, R.id.et_detailed_content, "一箱十斤");
        set(form, R.id.et_original_price, "50");
        set(form, R.id.et_preferential_price, "19.9");
        set(form, R.id.et_number_of, stock);
        set(form, R.id.person_limit_editbox, limit);
        // The sale starts today and ends two days later, giving the two-day span checked below.
        pickDate(form, R.id.et_open_data, 0);
        pickDate(form, R.id.et_end_data, 2);
        set(form, R.id.et_open_time, "00:00");
        set(form, R.id.et_end_time, "23:59");
    }

    @Test
    public void completingTheFormCreatesTheSale() throws Exception {
        SecKillActivity form = openForm("13600001901");
        // Empty, each field names what it takes, the dates until picked.
        for (int id : new int[] {R.id.et_goods_names, R.id.et_detailed_content, R.id.et_original_price,
                R.id.et_preferential_price, R.id.et_number_of, R.id.et_open_data, R.id.et_end_data,
                R.id.et_seckill_comm_note, R.id.person_limit_editbox}) {
            // assertOnScreen is applied to every listed field, including the note field, which
            // fill never sets.
            assertOnScreen(form.findViewById(id));
        }
        assertEquals("秒杀价", ((EditText) form.findViewById(R.id.et_preferential_price)).getHint().toString());
        assertEquals("开始日期", ((EditText) form.findViewById(R.id.et_open_data)).getHint().toString());
        fill(form, "100", "2");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_complete));

        // Completion is asynchronous, so the test waits for the form to finish before reading the
        // store.
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONObject sale = SeckillEndpoints.of(service.store).seckills.get(0);
        assertEquals("富士苹果", sale.getString("seckill_comm_name"));
        assertEquals("19.9", sale.getString("seckill_comm_present_price"));
        assertEquals("100", sale.getString("seckill_comm_amount"));
        assertEquals("2", sale.getString("seckill_comm_personal_amount"));
        assertEquals("23:59", sale.getString("seckill_comm_purchase_end_time"));
        // The two dates are two whole days apart in seconds: 2 × 86400 = 172800.
        assertEquals(2 * 86400, sale.getLong("seckill_comm_end_time") - sale.getLong("seckill_comm_start_time"));
    }

    @Test
    public void aLimitAboveTheStockIsRefused() throws Exception {
        SecKillActivity form = openForm("13600001902");
        // A stock of 3 with a per-person limit of 5 breaks the rule that the limit may not exceed
        // the stock.
        fill(form, "3", "5");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_complete));

        assertEquals("限购数量不能大于库存量", ShadowToast.getTextOfLatestToast());
        // No sale reaches the store after the refusal.
        assertTrue(SeckillEndpoints.of(service.store).seckills.isEmpty());
    }
}
