/*
 * Lets the user confirm a map location and returns it to the caller as the activity result.
 * onCreate reads the starting coordinates, address, city, country and map-use mode from the
 * launching intent. It then attaches a map fragment chosen by country, reusing one already
 * registered under its tag. The fragment reports each pick through onLocationResult, which
 * overwrites the coordinates and puts the reported address in originalAddress. Tapping done checks
 * the coordinates, asks about a changed address when the two addresses differ, and returnResult
 * packs the fields into the result intent and finishes.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.wn.wnbase.fragments.CustomLocationFragment;
import com.wn.wnbase.fragments.CustomLocationGaodeMapFragment;
import com.wn.wnbase.fragments.CustomLocationGoogleMapFragment;
import com.wn.wnbase.util.StringUtils;

import com.wn.merchant.R;

public class CustomLocationMapActivity extends BaseActivity
implements CustomLocationFragment.LocationListener2 {

    /**
     * Map fragment held through its common base type, so both country variants are driven the same
     * way.
     */
    private CustomLocationFragment locationFragment;

    /**
     * Starts from the "lat" extra and is replaced on every onLocationResult; latitude and
     * longitude both equal to 0 is read as "nothing chosen" when done is tapped.
     */
    private double latitude;
    private double longitude;
    /**
     * Address sent back under "address"; it is set from the intent, and the fragment only fills it
     * while it is empty.
     */
    private String address;
    /**
     * Starts as the intent address, then holds the latest address reported by the fragment; the
     * yes answer of the change dialog copies it into address.
     */
    private String originalAddress;
    private String city;
    /**
     * Selects message texts: "common_address" and "helper_address" have their own strings, while
     * any other value, including null, gets the store-address strings.
     */
    private String mapUse;
    private boolean showMark;
    private boolean pickingLocation;
    private int markDrawable;
    private String country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_location_map);
        setupActionBar();

        Intent intent = getIntent();
        latitude      = intent.getDoubleExtra("lat", 0);
        longitude     = intent.getDoubleExtra("lng", 0);
        city          = intent.getStringExtra("city");
        address       = intent.getStringExtra("address");
        markDrawable  = intent.getIntExtra("mark_drawable", 0);
        // Making both equal before any fragment callback means that tapping done without a map
        // pick returns at once, with no dialog.
        originalAddress    = address;
        showMark      = intent.getBooleanExtra("mark", false);
        pickingLocation = intent.getBooleanExtra("picking_location", false);
        country       = intent.getStringExtra("country");
        mapUse          = intent.getStringExtra("map_use");


        if (!StringUtils.isEmpty(address)) {
            showAddress(address);
        }
        else {
            showLocation(latitude, longitude);
        }

        // A country of "cn" or "+86", in any letter case, selects CustomLocationGaodeMapFragment;
        // every other value selects CustomLocationGoogleMapFragment.
        if (country.equalsIgnoreCase("cn") || country.equalsIgnoreCase("+86")) {
            // After recreation the fragment manager has already restored the fragment under this
            // tag, so looking it up first keeps a second map out of R.id.container.
            locationFragment = (CustomLocationFragment) getSupportFragmentManager().findFragmentByTag("fragmentBaiduMap");
            if (locationFragment == null) {
                // The fragment receives all launching extras, so keys such as "mark",
                // "mark_drawable" and "picking_location" reach it unchanged.
                locationFragment =
                        CustomLocationGaodeMapFragment.newInstance(intent.getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.container, locationFragment, "fragmentBaiduMap").commit();
            }
        }
        else {
            locationFragment = (CustomLocationFragment) getSupportFragmentManager().findFragmentByTag("fragmentGoogleMap");
            if (locationFragment == null) {
                locationFragment =
                        CustomLocationGoogleMapFragment.newInstance(intent.getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.container, locationFragment, "fragmentGoogleMap").commit();
            }
        }
    }

    private void showLocation(double lat, double lng) {
    }

    private void showAddress(String address) {
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;


        if (item.getItemId() == R.id.action_done) {
            // Only the pair 0,0 counts as unset; for example lat 0 with lng 30 passes. The error
            // text then depends on mapUse.
            if (latitude == 0 & longitude == 0) {
                if ( !StringUtils.isEmpty(mapUse) && "common_address".equals(mapUse) ) {
                    showAlert(getString(R.string.error), getString(R.string.map_choose_common_address));
                }
                else if ( !StringUtils.isEmpty(mapUse) && "helper_address".equals(mapUse) ) {
                    showAlert(getString(R.string.error), getString(R.string.map_choose_helper_address));
                }
                else {
                    showAlert(getString(R.string.error), getString(R.string.map_choose_store_address));
                }
            }
            else {
                // The comparison ignores case, so "Main St" against "main st" returns directly; a
                // null address always leads to the dialog.
                if (address != null && address.equalsIgnoreCase(originalAddress)) {
                    returnResult();
                }
                else {
                    showAddressChangeDialog();
                }
            }
        }
        else {
            // Every other item, such as the up button, goes to the base class.
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Asks whether to replace the current address with the one last reported by the map. Both
     * answers end in returnResult, and only yes changes address first.
     */
    private void showAddressChangeDialog() {

        String message = getString(R.string.different_address_confirm);

        if ( !StringUtils.isEmpty(mapUse) && "common_address".equals(mapUse) ) {
            message = getString(R.string.different_common_address_confirm);
        }
        else if ( !StringUtils.isEmpty(mapUse) && "helper_address".equals(mapUse) ) {
            message = getString(R.string.different_helper_address_confirm);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));

        builder.setTitle(getString(R.string.shop_address));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // When the map reported no address, the result carries that empty value;
                        // the toast warns the user, but the result is still returned.
                        address = originalAddress;
                        if (TextUtils.isEmpty(address)) {
                            showToast(getString(R.string.cannot_get_address_from_geo));
                        }
                        returnResult();
                    }
                });
        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // No keeps the current address text together with the picked coordinates.
                        returnResult();
                    }
                });
        builder.create().show();
    }

    /**
     * The result keys mirror the input extras, so callers read it with the same names; city and
     * country go back exactly as they were received.
     */
    private void returnResult() {

        Intent intent = new Intent();

        intent.putExtra("lat", latitude);
        intent.putExtra("lng", longitude);
        intent.putExtra("address", address);
        intent.putExtra("city", city);
        intent.putExtra("country", country);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called by the fragment for each pick; when keys are missing, the coordinates fall back to 0
     * and originalAddress becomes null.
     */
    @Override
    public void onLocationResult(Bundle bundle) {
        latitude = bundle.getDouble("lat", 0);
        longitude = bundle.getDouble("lng", 0);
        originalAddress = bundle.getString("address");
        // Only an empty address is overwritten, so an address supplied by the caller survives, and
        // the difference is settled by the dialog on done.
        if (StringUtils.isEmpty(address)) {
            address = originalAddress;
        }
        Log.d("CustomLocationMap", "lang " + latitude + "lng" + longitude);
    }
}
