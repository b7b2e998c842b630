package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CommodityEndpoints;
import standin.Store;

/** The account's delivery addresses as the order forms open it: listed from the service, added, deleted. */
@RunWith(RobolectricTestRunner.class)
public class AccountDeliveryAddressActivityTest extends StandInSupport {

    /**
     * The tests add to and read this list as the service's stored addresses of the account.
     */
    private static List<JSONObject> signIn(String phone) throws Exception {
        Store.Account account = ShopSetupLogIn.account(service, phone);
        ShopSetupLogIn.logIn(phone);
        return CommodityEndpoints.addresses(account);
    }

    /**
     * Builds one address in the service's field names; an isDefault of "1" marks the default
     * address, which the delete test shows cannot be deleted.
     */
    private static JSONObject address(String id, String name, String isDefault) throws Exception {
        return new JSONObject().put("delivery_addr_id", id).put("delivery_consignee", name)
                .put("delivery_contact", "13800000000").put("delivery_full_addr", "上海南京路" + id + "号")
                .put("delivery_is_default", isDefault);
    }

    private static ListView rows(AccountDeliveryAddressActivity activity) {
        // populateItems is run on every call because the adapter changes after each load, and
        // child views exist only once they are populated.
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.list_receive_address)).getRefreshableView();
        shadowOf(list).populateItems();
        return list;
    }

    private static String name(ListView list, int row) {
        // Data row n is child n + 1, since child 0 is the pull header.
        return ((TextView) list.getChildAt(row + 1).findViewById(R.id.tv_receive_address_person_name)).getText().toString();
    }

    private static AccountDeliveryAddressActivity open() {
        // setup runs the activity through create, start and resume, which starts its first load
        // from the service.
        return Robolectric.buildActivity(AccountDeliveryAddressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountDeliveryAddressActivity.class)
                        .putExtra("choose_address", 1)).setup().get();
    }

    @Test
    public void listsTheAddressesAndDeletesOne() throws Exception {
        List<JSONObject> stored = signIn("13600002131");
        stored.add(address("1", "张三", "1"));
        stored.add(address("2", "李四", "0"));
        AccountDeliveryAddressActivity activity = open();

        // Minus header and footer, a count of 2 means both seeded addresses have arrived.
        waitFor(() -> rows(activity).getAdapter().getCount() - 2 == 2);
        assertEquals("张三", name(rows(activity), 0));
        // Child 2 is the second data row, so it shows the address of id "2".
        assertEquals("上海南京路2号", ((TextView) rows(activity).getChildAt(2)
                .findViewById(R.id.tv_receive_address_person_address)).getText().toString());

        // Deleting the non-default row reaches the service first, shrinking the stored list, and
        // only then does the list reload to one row.
        rows(activity).getChildAt(2).findViewById(R.id.pane_receive_address_delete).performClick();
        waitFor(() -> stored.size() == 1);
        waitFor(() -> rows(activity).getAdapter().getCount() - 2 == 1);

        // The remaining row is the default address; its delete is refused on the device with a
        // toast, and nothing is sent, so the stored list keeps its one entry.
        rows(activity).getChildAt(1).findViewById(R.id.pane_receive_address_delete).performClick();
        assertEquals(activity.getString(R.string.delivery_address_cannot_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored.size());
    }

    @Test
    public void aPullUpEmptiesTheListAndReloadsIt() throws Exception {
        List<JSONObject> stored = signIn("13600002135");
        stored.add(address("1", "张三", "1"));
        stored.add(address("2", "李四", "0"));
        AccountDeliveryAddressActivity activity = open();
        waitFor(() -> rows(activity).getAdapter().getCount() - 2 == 2);

        // The pull-up callback is called directly, as the widget would call it.
        activity.onPullUpToRefresh((PullToRefreshListView) activity.findViewById(R.id.list_receive_address));
        // Until the reload answers, the emptied list shows none of the rows it dropped: header and footer only.
        assertEquals(2, rows(activity).getChildCount());
        // After the reload the rows come back in stored order, with the second address in data row
        // 1.
        waitFor(() -> rows(activity).getAdapter().getCount() - 2 == 2);
        assertEquals("李四", name(rows(activity), 1));
    }

    @Test
    public void aNewAddressIsStoredAndListed() throws Exception {
        List<JSONObject> stored = signIn("13600002132");
        AccountDeliveryAddressActivity activity = open();
        // The create button shows once the first, empty, load is over.
        waitFor(() -> activity.findViewById(R.id.button_receive_address_create_new).isShown());

        activity.findViewById(R.id.button_receive_address_create_new).performClick();
        // The list starts the edit screen for a result; the same Intent builds the edit activity
        // and later delivers its result back.
        Intent editIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        AccountDeliveryAddressEditActivity edit = Robolectric.buildActivity(AccountDeliveryAddressEditActivity.class, editIntent)
                .setup().get();
        // Empty, each field names what it takes.
        for (int id : new int[] {R.id.et_receive_person_name, R.id.et_receive_person_phone, R.id.et_receive_person_address}) {
            assertOnScreen(edit.findViewById(id));
        }
        assertEquals("收货人", ((EditText) edit.findViewById(R.id.et_receive_person_name)).getHint().toString());
        assertEquals("联系电话", ((EditText) edit.findViewById(R.id.et_receive_person_phone)).getHint().toString());
        ((EditText) edit.findViewById(R.id.et_receive_person_name)).setText("王五");
        ((EditText) edit.findViewById(R.id.et_receive_person_phone)).setText("13900001111");
        ((EditText) edit.findViewById(R.id.et_receive_person_address)).setText("人民路8号");
        edit.findViewById(R.id.btn_create_new_address).performClick();

        // The edit screen finishes only after the save was answered, so the stored list can be
        // checked right after.
        waitFor(() -> edit.isFinishing());
        assertEquals(1, stored.size());
        assertEquals("王五", stored.get(0).getString("delivery_consignee"));
        // The first address saved is stored as the default even though the form has no default
        // field.
        assertEquals("1", stored.get(0).getString("delivery_is_default"));
        // Handing the edit screen's result to the list shows the new name in row 0 without waiting
        // for a reload.
        shadowOf(activity).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("王五", name(rows(activity), 0));
        // The result's new_address_data must carry the id the service gave the address; a missing
        // extra compares as null.
        assertEquals(stored.get(0).getString("delivery_addr_id"), shadowOf(edit).getResultIntent()
                .getSerializableExtra("new_address_data") == null ? null
                : ((merchant.comment.DeliveryAddress) shadowOf(edit).getResultIntent().getSerializableExtra("new_address_data")).getId());
    }

    @Test
    public void anEditSendsTheChangedAddress() throws Exception {
        List<JSONObject> stored = signIn("13600002133");
        stored.add(address("1", "张三", "1"));
        AccountDeliveryAddressActivity activity = open();
        waitFor(() -> rows(activity).getAdapter().getCount() - 2 == 1);

        // The edit pane of the only row opens the edit screen already filled with that address.
        rows(activity).getChildAt(1).findViewById(R.id.pane_receive_address_edit).performClick();
        Intent editIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        AccountDeliveryAddressEditActivity edit = Robolectric.buildActivity(AccountDeliveryAddressEditActivity.class, editIntent)
                .setup().get();
        assertEquals("张三", ((EditText) edit.findViewById(R.id.et_receive_person_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_receive_person_address)).setText("人民路9号");
        edit.findViewById(R.id.btn_create_new_address).performClick();

        waitFor(() -> edit.isFinishing());
        // Only the address field was changed, so the consignee stays as it was stored.
        assertEquals("人民路9号", stored.get(0).getString("delivery_full_addr"));
        assertEquals("张三", stored.get(0).getString("delivery_consignee"));
    }

    @Test
    public void anEditIsSentAfterTheEditScreenWasRecreated() throws Exception {
        List<JSONObject> stored = signIn("13600002134");
        stored.add(address("1", "张三", "1"));
        AccountDeliveryAddressActivity activity = open();
        waitFor(() -> rows(activity).getAdapter().getCount() - 2 == 1);

        rows(activity).getChildAt(1).findViewById(R.id.pane_receive_address_edit).performClick();
        // The same edit Intent is used here, but the edit activity is recreated after setup before
        // any field is changed.
        Intent editIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Turned while open, as a rotation does.
        AccountDeliveryAddressEditActivity edit = Robolectric.buildActivity(AccountDeliveryAddressEditActivity.class, editIntent)
                .setup().recreate().get();
        ((EditText) edit.findViewById(R.id.et_receive_person_address)).setText("人民路9号");
        edit.findViewById(R.id.btn_create_new_address).performClick();

        // The save after the recreate must still send the edit for the existing address to the
        // service.
        waitFor(() -> edit.isFinishing());
        assertEquals("人民路9号", stored.get(0).getString("delivery_full_addr"));
    }
}
