/* Stand-in for Google Maps of the support-v4 era (not served by any registry): options of a new
 * map; every setter returns this and the values are kept. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Keeps the start options for a new map; an unset gesture or control option reads true here, where
 * the Google Maps getters give a null Boolean.
 */
public final class GoogleMapOptions {
    private CameraPosition camera;
    private boolean compassEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean zoomControlsEnabled = true;
    private boolean rotateGesturesEnabled = true;

    public GoogleMapOptions camera(CameraPosition v) { camera = v; return this; }
    public GoogleMapOptions compassEnabled(boolean v) { compassEnabled = v; return this; }
    public GoogleMapOptions scrollGesturesEnabled(boolean v) { scrollGesturesEnabled = v; return this; }
    public GoogleMapOptions zoomGesturesEnabled(boolean v) { zoomGesturesEnabled = v; return this; }
    public GoogleMapOptions zoomControlsEnabled(boolean v) { zoomControlsEnabled = v; return this; }
    public GoogleMapOptions rotateGesturesEnabled(boolean v) { rotateGesturesEnabled = v; return this; }

    public CameraPosition getCamera() { return camera; }
    public boolean getCompassEnabled() { return compassEnabled; }
    public boolean getScrollGesturesEnabled() { return scrollGesturesEnabled; }
    public boolean getZoomGesturesEnabled() { return zoomGesturesEnabled; }
    public boolean getZoomControlsEnabled() { return zoomControlsEnabled; }
    public boolean getRotateGesturesEnabled() { return rotateGesturesEnabled; }
}
