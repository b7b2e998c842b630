/* Stand-in for Google Maps of the support-v4 era (not served by any registry): a support-v4
 * fragment whose view is empty (the map draws nothing); getMap() gives its GoogleMap. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return new FrameLayout(inflater.getContext());
    }

    /** The fragment's map, made on first use. */
    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(null);
        }
        return map;
    }
}
