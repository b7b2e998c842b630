/* Stand-in for Google Maps of the support-v4 era (not served by any registry): what a marker
 * should look like; every setter returns this and the values are kept. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private boolean draggable;
    private boolean visible = true;
    private String title;
    private String snippet;

    public MarkerOptions position(LatLng v) { position = v; return this; }
    public MarkerOptions icon(BitmapDescriptor v) { icon = v; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions draggable(boolean v) { draggable = v; return this; }
    public MarkerOptions visible(boolean v) { visible = v; return this; }
    public MarkerOptions title(String v) { title = v; return this; }
    public MarkerOptions snippet(String v) { snippet = v; return this; }

    public LatLng getPosition() { return position; }
    public BitmapDescriptor getIcon() { return icon; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public boolean isDraggable() { return draggable; }
    public boolean isVisible() { return visible; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
}
