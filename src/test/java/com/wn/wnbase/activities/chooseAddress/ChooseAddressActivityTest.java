package com.wn.wnbase.activities.chooseAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.wn.merchant.R;
import com.wn.wnbase.LocationStandInSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The address search, opened as the delivery-request screens open it. Its tips come from Amap's
 * servers, which can't be reached here, so the list stays empty; the place the map screen answers
 * is handed on to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseAddressActivityTest extends LocationStandInSupport {

    @Test
    public void handsThePlaceConfirmedOnTheMapToItsCaller() throws Exception {
        ChooseAddressActivity activity = Robolectric.buildActivity(ChooseAddressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChooseAddressActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.keyword)).setText("人民广场");
        assertEquals(0, ((ListView) activity.findViewById(R.id.addressList)).getCount());

        Intent confirmed = new Intent().putExtra("address", "人民广场").putExtra("lat", "31.2304").putExtra("lng", "121.4737");
        activity.onActivityResult(1000, Activity.RESULT_OK, confirmed);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertSame(confirmed, shadowOf(activity).getResultIntent());
    }
}
