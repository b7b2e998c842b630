/*
 * Tests the shop category picker, opened from the shop editor and on its own. A shop in category
 * 101 is set up and signed in; the picker lists only that shop's group, marks the tapped row, and
 * saves it on done. A successful save finishes the picker with RESULT_OK, and that result sets the
 * editor's label. A save the service refuses shows an alert and keeps the picker open with the
 * shop unchanged.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.managers.ShopCategoryManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Store;

/** The shop editor's category row opens the picker in edit mode; done saves the category to the service. */
@RunWith(RobolectricTestRunner.class)
public class MerchantSetupShopCategoryActivityTest extends StandInSupport {

    @Before
    public void dropCachedCategories() {
        // The loaded category list is held in a static field, so without clearing it one test
        // could reuse the list another test loaded.
        ShopCategoryManager.shopCategory = null;
    }

    @Test
    public void picksACategoryOfTheShopsGroupAndSavesIt() throws Exception {
        Store.Account account = ShopSetupLogIn.account(service, "13600000021");
        JSONObject shop = ShopSetupLogIn.shop(service, account, "老王水果店", 101);
        ShopSetupLogIn.logIn("13600000021");

        // Started as MerchantShopInfoEditFragment starts it: with the shop's category.
        MerchantShopUpdateActivity editor = Robolectric.buildActivity(MerchantShopUpdateActivity.class).setup().get();
        editor.findViewById(R.id.category_panel).performClick();
        // The editor starts the picker for a result, and its intent carries the shop's current
        // category.
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(101, intent.getIntExtra("category_id", 0));
        // The very intent the editor built starts the picker, so the picker runs as it would from
        // the editor.
        MerchantSetupShopCategoryActivity picker = Robolectric.buildActivity(MerchantSetupShopCategoryActivity.class, intent)
                .setup().get();

        // Only the shop's own group (code 100) is listed: its header and three subcategories.
        ListView list = (ListView) picker.findViewById(R.id.shop_category_list);
        // Four rows are expected once the categories load: the group header and three
        // subcategories.
        waitFor(() -> list.getAdapter().getCount() == 4);
        // Position 3 is the third subcategory; the header is at 0.
        list.performItemClick(null, 3, 3);
        // The check mark is drawn after the click's queued work runs, so the main looper is idled
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        assertOnScreen(list.getChildAt(3).findViewById(R.id.selection_check));
        MerchantSetupShopCategoryFragment fragment = (MerchantSetupShopCategoryFragment)
                picker.getSupportFragmentManager().findFragmentByTag("current_fragment");
        // The done menu item is handled by the fragment, which is found under the tag the activity
        // gives it.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        // The picker finishes only after the save has succeeded.
        waitFor(() -> picker.isFinishing());
        assertEquals("103", shop.getString("entity_category"));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result intent is handed back to the editor by hand, as Robolectric does not
        // do this between two built activities.
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The editor shows the new category's name, taken from the returned result.
        assertEquals("服装鞋包", ((TextView) editor.findViewById(R.id.category_id_label)).getText().toString());
    }

    @Test
    public void aRefusedSaveIsShownAndThePickerStays() throws Exception {
        Store.Account account = ShopSetupLogIn.account(service, "13600000022");
        JSONObject shop = ShopSetupLogIn.shop(service, account, "老王水果店", 101);
        ShopSetupLogIn.logIn("13600000022");
        // A new token for the same account makes the signed-in session's token stale, so the save
        // is refused.
        service.store.newToken(account); // signed in elsewhere: this session ends

        // The picker is opened straight from an intent with category 101, with no editor in front
        // of it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MerchantSetupShopCategoryActivity.class)
                .putExtra("category_id", 101);
        MerchantSetupShopCategoryActivity picker = Robolectric.buildActivity(MerchantSetupShopCategoryActivity.class, intent)
                .setup().get();
        ListView list = (ListView) picker.findViewById(R.id.shop_category_list);
        waitFor(() -> list.getAdapter().getCount() == 4);
        // Any subcategory will do; the save fails whichever one is picked.
        list.performItemClick(null, 2, 2);
        ((MerchantSetupShopCategoryFragment) picker.getSupportFragmentManager().findFragmentByTag("current_fragment"))
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        // The saving progress dialog is itself an AlertDialog, so the wait skips it and holds
        // until the failure alert has replaced it.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(picker.getString(R.string.update_category_failure),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(picker.isFinishing());
        assertEquals("101", shop.getString("entity_category"));
    }
}
