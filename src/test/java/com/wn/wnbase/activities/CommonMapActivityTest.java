/*
 * Opens the map screen with a point in the intent while the device location sits slightly off it,
 * then reads the AMap view. The camera centres on the given point, and two markers appear, the
 * second at the device position.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.wn.merchant.R;
import com.wn.wnbase.LocationStandInSupport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The full map screen shows the point it is given and where the device is. */
@RunWith(RobolectricTestRunner.class)
public class CommonMapActivityTest extends LocationStandInSupport {

    @Test
    public void showsThePointAndMyPosition() throws Exception {
        // The device is 0.001 degrees from the given point, which is ten times the 1e-4 tolerance,
        // so the two positions can be told apart.
        locateAt(31.251, 121.451);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonMapActivity.class)
                .putExtra("lat", 31.25).putExtra("lng", 121.45);

        CommonMapActivity activity = Robolectric.buildActivity(CommonMapActivity.class, intent).setup().get();

        AMap map = ((MapView) activity.findViewById(R.id.amap)).getMap();
        assertEquals(31.25, map.getCameraPosition().target.latitude, 1e-4);
        List<Marker> markers = map.getMapScreenMarkers();
        // One marker for the given point and one for the device, with the device second.
        assertEquals(2, markers.size());
        assertEquals(31.251, markers.get(1).getPosition().latitude, 1e-4);
        assertEquals(121.451, markers.get(1).getPosition().longitude, 1e-4);
    }
}
