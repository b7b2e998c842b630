/*
 * A Robolectric test that starts HelpMapActivity with a "key_me" marker and a "key_other"
 * parcelable list, as a task's detail passes them. It then reads the markers back from AMap's
 * MapView. The checks are the number of markers, their order (me first, then the others) and that
 * the camera is centred on me.
 */
package com.wn.wnbase.activities.paihuo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.wn.merchant.R;
import com.wn.wnbase.managers.paihuo.entry.WNMarker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The task map, opened as a task's detail opens it: my marker and the others' (nothing is drawn here). */
@RunWith(RobolectricTestRunner.class)
public class HelpMapActivityTest extends TaskTestSupport {

    @Test
    public void marksMeAndThePosterAndCentresOnMe() throws Exception {
        // The others travel as a parcelable ArrayList; here only the poster at 31.23.
        ArrayList<WNMarker> others = new ArrayList<WNMarker>();
        others.add(new WNMarker(new LatLng(31.23, 121.47), "老王"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpMapActivity.class)
                .putExtra("key_me", new WNMarker(new LatLng(31.235, 121.47), "me"))
                .putParcelableArrayListExtra("key_other", others);

        HelpMapActivity activity = Robolectric.buildActivity(HelpMapActivity.class, intent).setup().get();

        AMap map = ((MapView) activity.findViewById(R.id.mapView)).getMap();
        List<Marker> markers = map.getMapScreenMarkers();
        // One marker for me and one for each other; mine comes first.
        assertEquals(2, markers.size());
        assertEquals(31.235, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(31.23, markers.get(1).getPosition().latitude, 1e-6);
        // The camera target is checked with the looser 1e-4, against 1e-6 for the markers.
        assertEquals(31.235, map.getCameraPosition().target.latitude, 1e-4);
    }
}
