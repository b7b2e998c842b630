package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.wn.merchant.R;
import com.wn.wnbase.LocationStandInSupport;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.CommonMapActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The map part of the shop and help pages (their fragments extend CustomLocationMapFragment), with
 * the arguments the shop page gives it: a read-only map of the shop in China is Amap's, and a tap on
 * it opens the full map at the shop.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomLocationMapFragmentTest extends LocationStandInSupport {

    /** A plain screen of the app's base class that holds the map part. */
    public static class Host extends BaseActivity {
    }

    @Test
    public void showsTheShopOnAmapAndATapOpensTheFullMap() throws Exception {
        Bundle args = new Bundle();
        args.putDouble("lat", 23.1291);
        args.putDouble("lng", 113.2644);
        args.putBoolean("mark", true);
        args.putInt("mark_drawable", R.drawable.ic_bubble_shop);
        args.putBoolean("picking_location", false);
        args.putBoolean("header", false);
        args.putString("country", "CN");
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Fragment part = Fragment.instantiate(host, CustomLocationMapFragment.class.getName(), args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, part).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        MapView mapView = (MapView) part.getView().findViewById(R.id.gaode_map_view);
        List<Marker> markers = mapView.getMap().getMapScreenMarkers();
        assertEquals(1, markers.size());
        assertEquals(23.1291, markers.get(0).getPosition().latitude, 1e-4);

        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent full = shadowOf(host).getNextStartedActivity();
        assertEquals(CommonMapActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(23.1291, full.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(113.2644, full.getDoubleExtra("lng", 0), 1e-9);
    }
}
