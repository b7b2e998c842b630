/*
 * Collects a merchant's shop details in a form, checks them when the done menu item is chosen, and
 * passes a filled MerchantEntity2 to the host MerchantShopInfoActivity through saveShopInfo.
 * onCreateView binds the widgets, seeds the delivery range and city, and then hands off to
 * setupListeners. The category picker, the city picker and the map location picker return through
 * onActivityResult under request codes 1000, 3001 and 1001. Those results write categoryId, the
 * city text, and the address with lat/lng into fields that submitShop reads later. Two checkboxes
 * show or hide the delivery and address sections, and two text watchers limit decimal input to two
 * fractional digits.
 */
package com.wn.merchant.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.activities.MerchantShopCategoryActivity;
import com.wn.merchant.activities.MerchantShopInfoActivity;
import com.wn.wnbase.activities.CustomLocationMapActivity;
import com.wn.wnbase.activities.SelectionCityActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.util.StringUtils;

import merchant.account.AccountInfo;
import merchant.catalog2.MerchantEntity2;
import merchant.common.CityLoader;
import merchant.session.AppState;

public class MerchantShopInfoFragment extends BaseFragment {

    /**
     * Category returned by the category picker. A value of 0 means none has been picked, so the
     * picker opens without a preselection. submitShop also derives the entity type from it.
     */
    int categoryId;

    TextView categoryView;
    EditText nameInput;
    EditText descInput;
    CheckBox deliverCheckBox;
    EditText deliveryChargeInput;
    TextView deliveryRangeView;
    EditText deliveryThresholdInput;
    EditText phoneInput;
    EditText hoursInput;
    CheckBox mobileMerchantCheckBox;
    TextView cityView;
    EditText addressInput;
    ImageView addressIcon;
    RelativeLayout addressLayout;
    LinearLayout deliveryLayout;

    /**
     * Set only by a location picker result (request 1001). Until then both stay 0, and submitShop
     * sends them as they are.
     */
    double lat;
    double lng;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the done item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_info, container, false);
        categoryView = (TextView) view.findViewById(R.id.tv_category);
        nameInput = (EditText) view.findViewById(R.id.et_name);
        descInput = (EditText) view.findViewById(R.id.et_desc);
        deliverCheckBox = (CheckBox) view.findViewById(R.id.cb_deliverTag);
        deliveryChargeInput = (EditText) view.findViewById(R.id.et_deliverCharges);
        deliveryRangeView = (TextView) view.findViewById(R.id.tv_deliverRang);
        final String[] shopArray = getResources().getStringArray(R.array.action_findout_list);
        // The default is the third entry of the same array the range dialog lists, so that array
        // needs at least three items.
        deliveryRangeView.setText(shopArray[2]);
        deliveryThresholdInput = (EditText) view.findViewById(R.id.et_deliverFree);
        phoneInput = (EditText) view.findViewById(R.id.et_tell);
        hoursInput = (EditText) view.findViewById(R.id.et_businessHours);
        mobileMerchantCheckBox = (CheckBox) view.findViewById(R.id.cb_mobileMerchant);
        cityView = (TextView) view.findViewById(R.id.tv_city);
        // set city

        if (!TextUtils.isEmpty(LocationHelper.getInstance().getAddress())) {
            cityView.setText(LocationHelper.getInstance().getAddress());
        }
        addressInput = (EditText) view.findViewById(R.id.et_address);
        addressIcon = (ImageView) view.findViewById(R.id.iv_address);
        addressLayout = (RelativeLayout) view.findViewById(R.id.layout_address);
        deliveryLayout = (LinearLayout) view.findViewById(R.id.layout_delivery);
        // Has to run after every view is bound, because the listeners read these fields.
        setupListeners();
        return view;
    }

    private void setupListeners() {
        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current category so the picker can preselect it. The choice comes
                // back in onActivityResult under request code 1000.
                if (categoryId != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("category_id", categoryId);
                    launchActivityForResult(1000, MerchantShopCategoryActivity.class, bundle);
                } else
                    launchActivityForResult(1000, MerchantShopCategoryActivity.class, null);
            }
        });

        deliveryRangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same array that supplied the default in onCreateView, so picking an
                // entry replaces the default with another entry of that list.
                String[] shopArray = getResources().getStringArray(R.array.action_findout_list);
                showRangeDialog("配送范围", shopArray);
            }
        });

        cityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountInfo info = AppState.getInstance().getAccountInfo();
                // Country defaults to "us". The dial code "+86" maps to "cn", and any other
                // non-empty value is passed through unchanged. openLocationPicker repeats this
                // mapping.
                String country = "us";
                if (!StringUtils.isEmpty(info.getCountry())) {
                    if (info.getCountry().equals("+86")) {
                        country = "cn";
                    } else {
                        country = info.getCountry();
                    }
                }
                String[] citySet = CityLoader.loadCityNames(getActivity(), country);
                Intent intent = new Intent(getActivity(), SelectionCityActivity.class);
                intent.putExtra("name_array", citySet);
                // Sends the current city only when one is shown, so the list can mark it as
                // selected.
                if (!TextUtils.isEmpty(cityView.getText().toString())) {
                    intent.putExtra("selected_city", cityView.getText().toString());
                }
                startActivityForResult(intent, 3001);
            }
        });

        addressIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String city = cityView.getText().toString();
                String address = addressInput.getText().toString();

                // The map needs a city. It also needs either a typed address or a non-zero current
                // location from LocationHelper, which matches the two cases openLocationPicker
                // sends.
                if (StringUtils.isEmpty(city)) {
                    activity.showAlert(getString(R.string.error), getString(R.string.error_choose_city));
                } else if (StringUtils.isEmpty(address) && LocationHelper.getInstance().getLatitude() == 0 && LocationHelper.getInstance().getLongitude() == 0) {
                    activity.showAlert(getString(R.string.error), getString(R.string.error_fill_address));
                } else {
                    openLocationPicker();
                }

            }
        });

        deliveryChargeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Keeps at most two digits after the decimal point and turns a leading point into
                // "0.". Example: "12.345" has the point at index 2 and length 6. Since 6 - 2 = 4 >
                // 3, the text is cut to subSequence(0, 5) = "12.34" and the cursor moves to the
                // end. setText calls this watcher again, but the shortened text passes the check
                // unchanged.
                if (charSequence.toString().contains(".")) {
                    if (charSequence.toString().startsWith(".")) {
                        // Reassigning charSequence makes the length check below run on the
                        // replaced text instead of the original.
                        charSequence = "0.";
                        deliveryChargeInput.setText("0.");
                        deliveryChargeInput.setSelection("0.".length());
                    }
                    int index = charSequence.toString().indexOf(".");
                    if (charSequence.toString().length() - index > 3) {
                        charSequence = charSequence.subSequence(0, index + 3);
                        deliveryChargeInput.setText(charSequence);
                        deliveryChargeInput.setSelection(charSequence.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        deliveryThresholdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Same two-decimal rule as the delivery charge watcher.
                if (charSequence.toString().contains(".")) {
                    if (charSequence.toString().startsWith(".")) {
                        charSequence = "0.";
                        deliveryThresholdInput.setText("0.");
                        deliveryThresholdInput.setSelection("0.".length());
                    }
                    int index = charSequence.toString().indexOf(".");
                    if (charSequence.toString().length() - index > 3) {
                        charSequence = charSequence.subSequence(0, index + 3);
                        deliveryThresholdInput.setText(charSequence);
                        deliveryThresholdInput.setSelection(charSequence.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mobileMerchantCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // When checked, the address section is hidden. submitShop also skips the address
                // requirement in that case.
                addressLayout.setVisibility(b ? View.GONE : View.VISIBLE);
            }
        });

        deliverCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Delivery details are visible only while delivery is ticked. submitShop still
                // reads the charge, range and threshold either way.
                deliveryLayout.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        // Only the done item is consumed. Any other item returns false so the host can handle it.
        if (id == R.id.action_done) {
            submitShop();
            result = true;
        }
        return result;
    }

    /**
     * Checks the fields in a fixed order and stops at the first missing required one: it shows a
     * toast, focuses that field, and saves nothing. The required fields are category, name,
     * description, phone, city, and the address unless the mobile merchant box is checked. Empty
     * optional fields get defaults: charge and threshold become "0", and hours take the field's
     * hint text.
     */
    private void submitShop() {
        // Filled field by field as each check passes. It is dropped if a later check fails.
        MerchantEntity2 entity = new MerchantEntity2();
        // Tests the displayed category label, not categoryId.
        if (TextUtils.isEmpty(categoryView.getText())) {
            showToast("请选择店铺分类!");
            categoryView.requestFocus();
        } else {
            entity.setEntity_category(categoryId);
            if (TextUtils.isEmpty(nameInput.getText())) {
                showToast("请填写店铺名称!");
                nameInput.requestFocus();
            } else {
                entity.setEntity_name(nameInput.getText().toString().trim());
                if (TextUtils.isEmpty(descInput.getText())) {
                    showToast("请填写店铺介绍!");
                    descInput.requestFocus();
                } else {
                    entity.setEntity_desc(descInput.getText().toString().trim());
                    // Stored as 1 when the delivery box is ticked, otherwise 0.
                    entity.setEntity_is_service(deliverCheckBox.isChecked() ? 1 : 0);

                    if (TextUtils.isEmpty(deliveryChargeInput.getText())) {
                        entity.setEntity_delivery_charge("0");
                    } else {
                        entity.setEntity_delivery_charge(deliveryChargeInput.getText().toString().trim());
                    }

                    entity.setEntity_delivery_range(deliveryRangeView.getText().toString());
                    if (TextUtils.isEmpty(deliveryThresholdInput.getText())) {
                        entity.setEntity_delivery_charge_threshold("0");
                    } else {
                        entity.setEntity_delivery_charge_threshold(deliveryThresholdInput.getText().toString().trim());
                    }

                    if (TextUtils.isEmpty(phoneInput.getText())) {
                        showToast("请填写服务电话!");
                        phoneInput.requestFocus();
                    } else {
                        entity.setEntity_phone_no(phoneInput.getText().toString().trim());
                        // Empty hours fall back to the hint text shown in the field.
                        if (TextUtils.isEmpty(hoursInput.getText()))
                            entity.setEntity_hours(hoursInput.getHint().toString().trim());
                        else
                            entity.setEntity_hours(hoursInput.getText().toString().trim());
                        // Inverse of the checkbox: 1 when the mobile merchant box is unchecked, 0
                        // when it is checked.
                        entity.setEntity_is_fixed(mobileMerchantCheckBox.isChecked() ? 0 : 1);

                        if (TextUtils.isEmpty(cityView.getText())) {
                            showToast("请选择店铺城市!");
                            cityView.requestFocus();
                        } else {
                            entity.setEntity_city(cityView.getText().toString());
                            if (!mobileMerchantCheckBox.isChecked()) {
                                if (TextUtils.isEmpty(addressInput.getText())) {
                                    showToast("请填写店铺地址!");
                                    addressInput.requestFocus();
                                    // The only explicit return here. The other failed checks end
                                    // by falling out of the nested else branches.
                                    return;
                                } else {
                                    entity.setEntity_address(addressInput.getText().toString());
                                }
                            }

                            // Integer division truncates to the hundreds. For example, categoryId
                            // 213 gives 213 / 100 = 2, then 2 * 100 = 200.
                            entity.setEntity_type(categoryId / 100 * 100);
                            // Stays 0, 0 unless the location picker has returned a result.
                            entity.setLat(lat);
                            entity.setLng(lng);
                            ((MerchantShopInfoActivity) getActivity()).saveShopInfo(entity);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled results are ignored, so the earlier values stay.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1000) {
                if (intent != null) {
                    // The category and label change only when the returned id differs. A missing
                    // extra reads as 0.
                    if (categoryId != intent.getIntExtra("category_id", 0)) {
                        categoryId = intent.getIntExtra("category_id", 0);
                        categoryView.setText(intent.getStringExtra("category_name"));
                    }
                }

            }

            if (requestCode == 3001) {
                if (intent != null) {
                    // If the extra is missing, name is null and the city text shows as empty.
                    String name = intent.getStringExtra("selected_name");
                    cityView.setText(name);
                }
            }

            if (requestCode == 1001) {
                // Replaces the typed address with the picker's address and stores the coordinates
                // that submitShop sends. The 0f defaults widen to 0.0.
                addressInput.setText(intent.getStringExtra("address"));
                lat = intent.getDoubleExtra("lat", 0f);
                lng = intent.getDoubleExtra("lng", 0f);
            }
        }
    }

    /**
     * Lists shopArray in a Holo light dialog. Tapping entry i writes shopArray[i] into the range
     * view, and the dialog closes on that pick.
     */
    private void showRangeDialog(String title, final String[] shopArray) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.pick_image_dialog_item, shopArray);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deliveryRangeView.setText(shopArray[i]);
            }
        });
        builder.create().show();
    }

    /**
     * Always sends the city and the mapped country code. It sends the typed address when there is
     * one, and otherwise LocationHelper's current latitude and longitude. The picker is started on
     * the host activity with request code 1001, which is the code onActivityResult reads for the
     * address and coordinates.
     */
    private void openLocationPicker() {
        String address = addressInput.getText().toString();
        String city = cityView.getText().toString();
        Intent i = new Intent(activity, CustomLocationMapActivity.class);
        i.putExtra("picking_location", true);
        i.putExtra("mark", true);
        AccountInfo info = AppState.getInstance().getAccountInfo();
        String country = "us";
        if (!StringUtils.isEmpty(info.getCountry())) {
            if (info.getCountry().equals("+86")) {
                country = "cn";
            } else {
                country = info.getCountry();
            }
        }
        i.putExtra("country", country);
        i.putExtra("city", city);
        if (!StringUtils.isEmpty(address)) {
            i.putExtra("address", address);
        } else {
            i.putExtra("lat", LocationHelper.getInstance().getLatitude());
            i.putExtra("lng", LocationHelper.getInstance().getLongitude());
        }
        getActivity().startActivityForResult(i, 1001);
    }

}
