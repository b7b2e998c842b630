package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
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

/**
 * The common address editor, opened from the list's rows. Its AMap input tips need Amap's servers,
 * which can't be reached here, so the place comes back as the map screen (ChooseAddressMapActivity)
 * answers it. The city is taken through the city picker: under Robolectric Spinner.setSelection calls
 * its listener at once, so the country spinner's first layout clears the city the address came with
 * (on a device the listener is called once, and the city is kept).
 */
@RunWith(RobolectricTestRunner.class)
public class CommonAddressEditActivityTest extends LocationStandInSupport {

    @Test
    public void savesThePlacePickedOnTheMapAndTheListShowsIt() throws Exception {
        signIn(newAccount("13900000531", null));
        CommonAddressActivity list = Robolectric.buildActivity(CommonAddressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommonAddressActivity.class)).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.common_address_list_view);
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(rows.getCount() - 1);
        Intent open = shadowOf(list).getNextStartedActivity();

        CommonAddressEditActivity edit = Robolectric.buildActivity(CommonAddressEditActivity.class, open).setup().get();
        TextView city = (TextView) edit.findViewById(R.id.city_name_label);
        // Until a city is picked, the label says what it takes; so do the empty fields.
        for (int id : new int[] {R.id.address_name, R.id.address_input, R.id.city_name_label}) {
            assertOnScreen(edit.findViewById(id));
        }
        assertEquals("选择城市", city.getHint().toString());
        assertEquals("地址名称", ((EditText) edit.findViewById(R.id.address_name)).getHint().toString());
        city.performClick();
        Intent chooseCity = shadowOf(edit).getNextStartedActivity();
        assertEquals(SelectionCityActivity.class.getName(), chooseCity.getComponent().getClassName());
        shadowOf(edit).receiveResult(chooseCity, Activity.RESULT_OK, new Intent().putExtra("selected_name", "上海"));
        assertEquals("上海", city.getText().toString());
        ((EditText) edit.findViewById(R.id.address_name)).setText("公司");
        Intent picked = new Intent().putExtra("address", "南京西路1号").putExtra("lat", "31.2304").putExtra("lng", "121.4737");
        edit.onActivityResult(1000, Activity.RESULT_OK, picked);

        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        long id = ((AddressInfo) open.getSerializableExtra("address")).getAddressID();
        AddressInfo saved = CommonAddressStore.getInstance().getCommonAddress(id);
        assertEquals("公司", saved.getAddressName());
        assertEquals(31.2304, saved.getLat(), 1e-9);
        assertEquals("cn", saved.getCountry());

        shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        shadowOf(rows).populateItems();
        assertEquals(3, rows.getCount());
        assertEquals("公司(上海南京西路1号)",
                ((TextView) rows.getChildAt(1).findViewById(R.id.address_name_label)).getText().toString());
    }

    @Test
    public void theHomeAddressKeepsItsName() throws Exception {
        signIn(newAccount("13900000532", null));
        AddressInfo home = AppState.getInstance().getCommonUseAddress().get(0);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CommonAddressEditActivity.class)
                .putExtra("address", home).putExtra("isadd", false);

        CommonAddressEditActivity edit = Robolectric.buildActivity(CommonAddressEditActivity.class, open).setup().get();

        EditText name = (EditText) edit.findViewById(R.id.address_name);
        assertEquals("家", name.getText().toString());
        assertFalse(name.isEnabled());
    }
}
