/*
 * Carries a map position and a title between Android components by implementing Parcelable.
 * writeToParcel writes the fields, and the protected Parcel constructor, called through CREATOR,
 * reads them back in the same order.
 */
package com.wn.wnbase.managers.paihuo.entry;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.maps2d.model.LatLng;

public class WNMarker implements Parcelable {
    private LatLng position;
    private String title;

    /**
     * Leaves both fields null, and since there are no setters such a marker stays empty.
     */
    public WNMarker() {
    }

    public WNMarker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Position must be written before title because the Parcel constructor reads them in that
     * order; changing the order on only one side breaks both fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.position, 0);
        dest.writeString(this.title);
    }

    protected WNMarker(Parcel in) {
        this.position = in.readParcelable(LatLng.class.getClassLoader());
        this.title = in.readString();
    }

    public static final Creator<WNMarker> CREATOR = new Creator<WNMarker>() {
        @Override
        public WNMarker createFromParcel(Parcel source) {
            return new WNMarker(source);
        }

        @Override
        public WNMarker[] newArray(int size) {
            return new WNMarker[size];
        }
    };
}
