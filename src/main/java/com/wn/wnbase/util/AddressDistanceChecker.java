/*
 * Geocodes a delivery address with the AMap geocoder and reports to a callback whether its
 * straight-line distance from a destination point is inside a radius read from text ending in
 * "米以内" (metres) or "公里以内" (kilometres). The constructor starts the asynchronous lookup at once.
 * setDestination must supply the point and radius text before the check runs. The result is
 * delivered either by setCallback or by onGeocodeSearched, whichever call finds both the callback
 * and the coordinates or an error already present. Shared state is the geocoded latitude and
 * longitude, where zero means not yet known, plus errorMessage.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.wn.wnbase.managers.LocationHelper;

import java.math.BigDecimal;

public class AddressDistanceChecker implements GeocodeSearch.OnGeocodeSearchListener{

    private DistanceCallback callback;
    private double latitude;
    private double longitude;
    private double destLatitude;
    private double destLongitude;
    private String destAddress;
    private String address;
    private String errorMessage;

    public interface DistanceCallback {
        void onResult(boolean inRange, String message);
    }

    public AddressDistanceChecker(Context context, String address) {
        this.address = address;
        if (TextUtils.isEmpty(address)) {
            errorMessage = "收货地址为空";
        } else {
            GeocodeSearch geocodeSearch = new GeocodeSearch(context);
            geocodeSearch.setOnGeocodeSearchListener(this);
            // The value from LocationHelper is passed as the query's city, so the search is scoped
            // to it.
            String cityCode = LocationHelper.getInstance().getAddress();
            GeocodeQuery query = new GeocodeQuery(address, cityCode);
            geocodeSearch.getFromLocationNameAsyn(query);
        }
    }

    public void setDestination(double destLatitude, double destLongitude, String address) {
        this.destLatitude = destLatitude;
        this.destLongitude = destLongitude;
        this.destAddress = address;
    }

    /**
     * Either order works: setCallback checks if coordinates or an error already arrived, otherwise
     * onGeocodeSearched checks once they do.
     */
    public void setCallback(DistanceCallback callback) {
        this.callback = callback;
        // Zero coordinates mean geocoding has not finished, so the check runs here only once a
        // result or an error already exists.
        if (!TextUtils.isEmpty(errorMessage) || (latitude != 0 && longitude != 0)) {
            checkDistance();
        }
    }

    private void checkDistance() {
        if (TextUtils.isEmpty(errorMessage)) {
            // A zero destination latitude or longitude is treated as unset, so setDestination must
            // run before the check does.
            if(destLatitude!=0&&destLongitude!=0){
                // The distance is in metres and is compared against the radius below.
                float distance = AMapUtils.calculateLineDistance(new LatLng(destLatitude, destLongitude), new LatLng(latitude, longitude));
                // If the text carries neither suffix, no result is reported. destAddress is
                // overwritten with its numeric prefix, so a second check on the same object
                // matches neither suffix.
                if(destAddress.contains("米以内")){
                    destAddress = destAddress.substring(0,destAddress.indexOf("米以内"));
                    // For "500米以内" the prefix "500" gives 500 metres. A prefix that is not a
                    // number makes BigDecimal throw NumberFormatException.
                    BigDecimal decimal = new BigDecimal(destAddress);
                    float f= decimal.floatValue();
                    callback.onResult(distance < f, distance < f?"在配送范围内":"超出了配送范围");
                }
                if(destAddress.contains("公里以内")){
                    destAddress = destAddress.substring(0,destAddress.indexOf("公里以内"));
                    BigDecimal decimal = new BigDecimal(destAddress);
                    // For "3公里以内" the prefix "3" becomes 3 × 1000 = 3000 metres.
                    decimal = decimal.multiply(new BigDecimal(1000));
                    float f = decimal.floatValue();
                    callback.onResult(distance < f, distance <f?"在配送范围内":"超出了配送范围");
                }
            }else{
                callback.onResult(false,"无效的商家位置");
            }
        } else {
            callback.onResult(false, errorMessage);
        }
    }

    /**
     * Reverse geocoding is not used; the method exists only because the listener interface
     * requires it.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {

    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
        if (rCode == 0 && geocodeResult != null &&
                geocodeResult.getGeocodeAddressList() != null &&
                geocodeResult.getGeocodeAddressList().size() > 0) {
            // Only the first geocoder match is used.
            GeocodeAddress geocodeAddress = geocodeResult.getGeocodeAddressList().get(0);
            if (geocodeAddress.getLatLonPoint() != null) {
                latitude = geocodeAddress.getLatLonPoint().getLatitude();
                longitude = geocodeAddress.getLatLonPoint().getLongitude();
                address = geocodeAddress.getFormatAddress();
                // 回调尚未设置时，由 setCallback 负责检查
                if (callback != null) {
                    checkDistance();
                }
            } else {
                errorMessage = "无法获取目标的地理位置";
            }
        } else {
            errorMessage = "无法获取目标的地理位置";
        }
        // The error is reported now if the callback is set, otherwise by setCallback.
        if (!TextUtils.isEmpty(errorMessage) && callback != null) {
            checkDistance();
        }
    }
}
