package com.wn.merchant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.merchant.fragments.MerchantShopInfoFragment;
import com.wn.wnbase.activities.SelectionCityActivity;
import com.wn.wnbase.managers.ShopCategoryManager;

import merchant.session.AppState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

/** An account without a shop fills the one-page shop form; the shop is created and the main tabs open. */
@RunWith(RobolectricTestRunner.class)
public class MerchantShopInfoActivityTest extends StandInSupport {

    @Before
    public void dropCachedCategories() {
        // ShopCategoryManager keeps the category tree in a static field that outlives a single
        // test; clearing it makes the picker fetch the tree from this test's service.
        ShopCategoryManager.shopCategory = null;
    }

    private MerchantShopInfoActivity open() {
        return Robolectric.buildActivity(MerchantShopInfoActivity.class).setup().get();
    }

    private MerchantShopInfoFragment form(MerchantShopInfoActivity activity) {
        // The form fragment is found by its tag, so the done item can be sent to it without an
        // action bar.
        return (MerchantShopInfoFragment) activity.getSupportFragmentManager().findFragmentByTag("shop_info");
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void createsTheShopFromTheFormAndOpensTheMainTabs() throws Exception {
        Store.Account account = ShopSetupLogIn.account(service, "13600000001");
        ShopSetupLogIn.logIn("13600000001");
        MerchantShopInfoActivity activity = open();

        // The category comes from the picker, which lists the service's category tree.
        activity.findViewById(R.id.tv_category).performClick();
        // The request's intent is used both to build the picker and to pass its result back, so
        // the reply matches the request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MerchantShopCategoryActivity.class.getName(), pick.getComponent().getClassName());
        MerchantShopCategoryActivity picker = Robolectric.buildActivity(MerchantShopCategoryActivity.class, pick).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.shop_category_list);
        waitFor(() -> list.getAdapter().getCount() == 11);
        // Position 2 of the list is expected to be category id 102, which the picker's result
        // intent must carry.
        list.performItemClick(null, 2, 2);
        assertEquals(102, shadowOf(picker).getResultIntent().getIntExtra("category_id", 0));
        // receiveResult hands the picker's own result code and intent to the form, as the
        // framework would when the picker finishes.
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("生鲜水果", ((TextView) activity.findViewById(R.id.tv_category)).getText().toString());

        // The city comes from the city list of the account's country.
        activity.findViewById(R.id.tv_city).performClick();
        Intent cities = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectionCityActivity.class.getName(), cities.getComponent().getClassName());
        // The city list sent to SelectionCityActivity comes from the account's country; index 1
        // must be the city picked next.
        assertEquals("上海", cities.getStringArrayExtra("name_array")[1]);
        // The city picker itself is never built; a result holding the selected name is handed back
        // directly.
        shadowOf(activity).receiveResult(cities, Activity.RESULT_OK, new Intent().putExtra("selected_name", "上海"));

        type(activity, R.id.et_name, "阿芳水果");
        type(activity, R.id.et_desc, "每日新鲜");
        type(activity, R.id.et_tell, "021-6666");
        type(activity, R.id.et_address, "淮海路8号");
        ((CheckBox) activity.findViewById(R.id.cb_deliverTag)).setChecked(true);
        // The delivery charge field shows only once delivery is checked, which the line above
        // does.
        type(activity, R.id.et_deliverCharges, "5.5");
        // Calling onOptionsItemSelected with a RoboMenuItem skips the menu and runs the form's
        // submit path directly.
        form(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        Intent[] next = new Intent[1];
        // Creating the shop is asynchronous, so the test polls until the next activity starts and
        // keeps its intent.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MerchantMainTabActivity.class.getName(), next[0].getComponent().getClassName());
        // Exactly one entity is linked to the account, so the submit created one shop and no
        // duplicate.
        assertEquals(1, account.entityIds.size());
        JSONObject shop = service.store.entities.get(account.entityIds.get(0));
        assertEquals("阿芳水果", shop.getString("entity_name"));
        // The category is stored as its id string, not the name the form shows.
        assertEquals("102", shop.getString("entity_category"));
        assertEquals("上海", shop.getString("entity_city"));
        assertEquals("5.5", shop.getString("entity_delivery_charge"));
        // AppState's current entity is now the new shop.
        assertEquals(account.entityIds.get(0).intValue(), AppState.getInstance().getEntity().getEntity_id());
        // The form activity finishes once the main tabs are started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDeliveryTermsShowOnlyWhileDeliveryIsChecked() throws Exception {
        MerchantShopInfoActivity activity = open();
        // A visibility check needs no log-in; the delivery block starts hidden.
        assertFalse(activity.findViewById(R.id.layout_delivery).isShown());

        activity.findViewById(R.id.cb_deliverTag).performClick();
        // performClick toggles the checkbox and fires its listener, which shows the delivery
        // block.
        assertTrue(activity.findViewById(R.id.layout_delivery).isShown());
    }

    @Test
    public void eachPickerAndBoxSaysWhatItIsAndTheFormScrollsToTheDeliveryTerms() throws Exception {
        MerchantShopInfoActivity activity = open();
        // Until one is chosen, the category and the city show what they are for.
        for (int id : new int[] {R.id.tv_category, R.id.tv_city}) {
            TextView picker = (TextView) activity.findViewById(id);
            // An unset picker has no text but does have a hint.
            assertTrue(picker.getText().length() == 0 && picker.getHint().length() > 0);
        }
        // The empty fields say what they take.
        for (int id : new int[] {R.id.et_name, R.id.et_desc, R.id.et_tell, R.id.cb_mobileMerchant, R.id.et_address,
                R.id.iv_address, R.id.cb_deliverTag}) {
            assertOnScreen(activity.findViewById(id));
        }
        assertEquals("店铺名称", ((EditText) activity.findViewById(R.id.et_name)).getHint().toString());
        activity.findViewById(R.id.cb_deliverTag).performClick();
        // Idling the main looper runs posted work, such as the scroll towards the delivery fields,
        // before their placement is checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.et_deliverCharges, R.id.tv_deliverRang, R.id.et_deliverFree}) {
            assertOnScreen(activity.findViewById(id));
        }
    }

    @Test
    public void aMissingFieldIsNamedAndNothingIsSent() throws Exception {
        Store.Account account = ShopSetupLogIn.account(service, "13600000002");
        ShopSetupLogIn.logIn("13600000002");
        MerchantShopInfoActivity activity = open();

        form(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        // Validation runs before any request: with no category chosen, a toast names the category.
        assertEquals("请选择店铺分类!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The store still holds no entity for the account, so nothing reached the service.
        assertTrue(account.entityIds.isEmpty());
    }

    @Test
    public void theServicesRefusalIsShownAndTheFormStays() throws Exception {
        // No log-in: the service refuses to create a shop without a session.
        MerchantShopInfoActivity activity = open();
        ((TextView) activity.findViewById(R.id.tv_category)).setText("超市便利");
        ((TextView) activity.findViewById(R.id.tv_city)).setText("上海");
        type(activity, R.id.et_name, "无名店");
        type(activity, R.id.et_desc, "介绍");
        type(activity, R.id.et_tell, "123");
        type(activity, R.id.et_address, "某路");

        // Without a session the service refuses; the pickers were filled by setting their text
        // directly.
        form(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        // The progress dialog is the latest dialog while the request runs, so the test waits until
        // some other dialog has replaced it.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The dialog shows the service's refusal text unchanged.
        assertEquals("请先登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The form neither starts another screen nor finishes.
        assertTrue(!activity.isFinishing());
    }
}
