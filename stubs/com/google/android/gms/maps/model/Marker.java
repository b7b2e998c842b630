/* Stand-in for Google Maps of the support-v4 era (not served by any registry): a marker that
 * GoogleMap.addMarker put on the map; remove() takes it off again. */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Collection<Marker> owner;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; owner is the map's marker collection. */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
        infoWindowShown = false;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
