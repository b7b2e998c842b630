/* Stand-in for Google Maps of the support-v4 era (not served by any registry): a framework
 * fragment whose view is empty (the map draws nothing); getMap() gives its GoogleMap. */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private GoogleMapOptions options;
    private GoogleMap map;

    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment f = new MapFragment();
        f.options = options;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return new FrameLayout(inflater.getContext());
    }

    /** The fragment's map, made on first use. */
    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(options);
        }
        return map;
    }
}
