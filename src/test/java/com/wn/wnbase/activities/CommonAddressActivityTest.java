/*
 * Exercises the common address list against the signed-in account's address store. Addresses
 * written to CommonAddressStore are loaded into AppState before the screen opens, and rows are
 * then read by their name label. A new account already has a home entry first, and the list ends
 * with an add row. So one saved address gives three rows. Deleting goes through the delete menu, a
 * row's selection box, the delete button and a confirm dialog. Adding hands the editor an intent
 * carrying a new address.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.wnbase.LocationStandInSupport;

import merchant.session.AddressInfo;
import merchant.session.AppState;
import merchant.storage.CommonAddressStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The common addresses screen, opened from the "me" tab: lists the saved addresses, adds and deletes. */
@RunWith(RobolectricTestRunner.class)
public class CommonAddressActivityTest extends LocationStandInSupport {

    /**
     * Reads the name label of a laid-out row, so populateItems must run on the list first.
     */
    private static String rowText(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.address_name_label)).getText().toString();
    }

    /**
     * Passes no extras; the screen works from the signed-in account, and it closes when there is
     * none.
     */
    private CommonAddressActivity open() {
        return Robolectric.buildActivity(CommonAddressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommonAddressActivity.class)).setup().get();
    }

    @Test
    public void listsTheSavedAddressesAndDeletesTheSelectedOne() throws Exception {
        signIn(newAccount("13900000521", null));
        // Id 42 is the id the delete assertion later looks up.
        CommonAddressStore.getInstance().updateCommonAddress(
                new AddressInfo("cn", "上海", "公司", 42L, "31.23", "121.47", "南京西路1号"));
        // Reloads AppState's addresses from the store so the screen sees the one just written.
        AppState.getInstance().loadCommonAddress();

        CommonAddressActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.common_address_list_view);
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        assertEquals("家", rowText(list, 0));
        // A non-home row shows the name followed by city and street in parentheses.
        assertEquals("公司(上海南京西路1号)", rowText(list, 1));
        assertEquals(activity.getString(R.string.add_caption), rowText(list, 2));

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        shadowOf(list).populateItems();
        // Row 1 is the 公司 address; the home row at 0 is not selected.
        list.getChildAt(1).findViewById(R.id.select_input_box).performClick();
        activity.findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the dialog has run before the store is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(CommonAddressStore.getInstance().getCommonAddress(42L));
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertEquals("家", rowText(list, 0));
    }

    @Test
    public void theAddRowOpensTheEditorForANewAddressInTheAccountsCity() throws Exception {
        signIn(newAccount("13900000522", null));
        // The account's city is the one the new address is expected to carry.
        AppState.getInstance().getAccountInfo().setCityCode("上海");

        CommonAddressActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.common_address_list_view);
        shadowOf(list).populateItems();
        // The last row is the add row.
        shadowOf(list).performItemClick(list.getCount() - 1);

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonAddressEditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isadd", false));
        AddressInfo address = (AddressInfo) edit.getSerializableExtra("address");
        assertEquals("上海", address.getCityName());
        assertFalse(address.getAddressID() == 1);
    }

    @Test
    public void anAddressOfDigitsKeepsItsLeadingZeros() throws Exception {
        signIn(newAccount("13900000523", null));
        // Name and street are digit strings with leading zeros, and they must come back unchanged
        // as text.
        CommonAddressStore.getInstance().updateCommonAddress(
                new AddressInfo("cn", "上海", "0101", 43L, "31.23", "121.47", "007"));
        AddressInfo saved = CommonAddressStore.getInstance().getCommonAddress(43L);
        assertEquals("0101", saved.getAddressName());
        assertEquals("007", saved.getAddress());
    }

    @Test
    public void withNoSignedInAccountTheScreenCloses() throws Exception {
        // Nobody signs in here, so the activity finishes during setup.
        assertTrue(open().isFinishing());
    }
}
