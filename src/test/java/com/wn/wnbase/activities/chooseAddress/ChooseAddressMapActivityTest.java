/*
 * Opens ChooseAddressMapActivity with a Tip and a city name in its extras, the way the address
 * editor opens it. Because the tip's place lookup gets no answer, the test waits for the not-found
 * toast. It then taps a point through onMapClick and confirms from the menu. The result intent
 * must carry the tip's name together with the tapped coordinates as strings.
 */
package com.wn.wnbase.activities.chooseAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.help.Tip;
import com.wn.merchant.R;
import com.wn.wnbase.LocationStandInSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The map that confirms an address tip, opened as the address editor opens it. Amap's geocoding
 * servers can't be reached here: the tip's place is not found, and the user taps the point.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseAddressMapActivityTest extends LocationStandInSupport {

    @Test
    public void returnsTheTappedPointWithTheTipsName() throws Exception {
        Tip tip = new Tip();
        tip.setName("人民广场");
        tip.setDistrict("上海市黄浦区");
        tip.setAdcode("310101");
        Bundle extras = new Bundle();
        extras.putString("city_name", "上海");
        extras.putParcelable("address", tip);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChooseAddressMapActivity.class).putExtras(extras);

        ChooseAddressMapActivity activity = Robolectric.buildActivity(ChooseAddressMapActivity.class, open).setup().get();
        // The tap waits until the lookup has reported its failure, so the tapped point is the last
        // one chosen.
        waitFor(() -> "无法显示目标位置".equals(ShadowToast.getTextOfLatestToast()));
        // Robolectric draws no map, so onMapClick is called directly with the point the user would
        // tap.
        activity.onMapClick(new LatLng(31.2304, 121.4737));
        shadowOf(activity).clickMenuItem(R.id.action_confirm);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("人民广场", result.getStringExtra("address"));
        // The coordinates come back as strings that match the doubles passed to onMapClick.
        assertEquals("31.2304", result.getStringExtra("lat"));
        assertEquals("121.4737", result.getStringExtra("lng"));
    }
}
