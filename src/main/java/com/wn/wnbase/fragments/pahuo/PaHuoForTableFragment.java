/*
 * Shows how many merchants and customers are around a location, in one of two modes chosen by the
 * "invoke_source" argument. Mode 1 lets the user open LabelManagerActivity with the current
 * address. Mode 3 switches to the share background, text and layout. Location fields come from
 * LocationHelper when any of them is empty (in onAttach and onResume), or from
 * ChooseAddressActivity under request code 1000. Each resume and each accepted address pick calls
 * searchAroundUsers on the HelpRequests presenter, with this fragment held weakly as the callback.
 * onStart shows the loading state, and onFailure or onResult clears it; onResult also writes the
 * counts as HTML.
 */
package com.wn.wnbase.fragments.pahuo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.chooseAddress.ChooseAddressActivity;
import com.wn.wnbase.activities.paihuo.CommonHuoActivity;
import com.wn.wnbase.activities.paihuo.LabelManagerActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;

import com.wn.merchant.R;
import merchant.common.StateView;
import merchant.help2.HelpRequests;
import merchant.nearby.UserListParser;

/**
 * invoke_source为1为派活信息模块区，为3为分享区，重复利用这页的统计周边商家和用户的功能
 */

public class PaHuoForTableFragment extends BaseFragment
        implements HttpDataManager.HttpCallback {

    /**
     * Wraps the layout's container so request progress can be shown as the loading state or
     * cleared to the none state.
     */
    private StateView stateView;

    /**
     * Created in onCreateView; onActivityResult checks it for null before searching.
     */
    private HelpRequests presenter ;
    private static final String PARAM_KEY_INVOKE_SOURCE = "invoke_source";

    /**
     * 1 selects the work-dispatch mode and 3 the share mode; a missing argument reads as 0, which
     * matches neither case and leaves the default layout, no click handlers and the menu's own
     * titles.
     */
    private int invokeSource;
    private TextView amountCountView;
    private TextView pahuoButton ;
    private RelativeLayout bgLayout;
    private TextView descText;
    private LinearLayout shareLayout;
    /**
     * lat, lng and address are kept as strings because they go straight into the search call and
     * the intent extras; empty or null values trigger loadLocation.
     */
    private String lat;
    private String lng;
    private String address;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Arguments survive recreation, so they are read on every create, restored or fresh.
        if (null != getArguments()) {
            invokeSource = getArguments().getInt(PARAM_KEY_INVOKE_SOURCE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pahuo_table, container, false);
        stateView = new StateView(getActivity(), (LinearLayout)view.findViewById(R.id.container));
        presenter = new HelpRequests(getLifecycleHelper());

        amountCountView = (TextView)view.findViewById(R.id.amount_count);
        pahuoButton = (TextView)view.findViewById(R.id.pahuo);
        bgLayout = (RelativeLayout)view.findViewById(R.id.bg_layout);
        descText = (TextView)view.findViewById(R.id.desc);
        shareLayout = (LinearLayout) view.findViewById(R.id.enter_fenxiang);
        switch (invokeSource) {
            case 1:
                pahuoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All three location fields are required; when any is empty, a toast asks
                        // the user to pick an address again.
                        if (!TextUtils.isEmpty(address) &&
                                !TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
                            Intent intent = new Intent(getActivity(), LabelManagerActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("address", address);
                            bundle.putString("lat", lat);
                            bundle.putString("lng", lng);
                            bundle.putInt("tag", 1);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            // Only address is cleared, so the next onResume finds it empty and
                            // reloads all three fields from LocationHelper.
                            address = null;
                        }
                        else {
                            showToast("获取地理位置失败，请重新指定地址！");
                        }
                    }
                });
                break;
            case 3:
                bgLayout.setBackgroundResource(R.drawable.fenxiang_bg_xml);
                descText.setText(getString(R.string.fenxiangdesc));
                shareLayout.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the button's space in the layout while the share entry is shown
                // in its place.
                pahuoButton.setVisibility(View.INVISIBLE);
                // The share entry gets a click listener whose body is empty.
                shareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                break;
        }

        return view;
    }

    /**
     * Find current location
     */
    private void loadLocation() {
        // When no location is known, the fields keep their previous values, which may still be
        // null.
        if (LocationHelper.getInstance().isLocated()) {
            // If an location is indicated
            lat = String.valueOf(LocationHelper.getInstance().getLatitude());
            lng = String.valueOf(LocationHelper.getInstance().getLongitude());
            address = LocationHelper.getInstance().getLocationName();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading only when a field is empty keeps an address picked in ChooseAddressActivity
        // from being overwritten on resume.
        if (StringUtils.isEmpty(address) ||
                StringUtils.isEmpty(lat) ||
                StringUtils.isEmpty(lng)) {
            loadLocation();
        }
        // The search runs on every resume, even when lat and lng are still empty after
        // loadLocation.
        presenter.searchAroundUsers(lng, lat, new WeakReference<HttpDataManager.HttpCallback>(this));

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Loading here as well means the fields can already be filled before onCreate and
        // onCreateView run.
        if (StringUtils.isEmpty(address) ||
                StringUtils.isEmpty(lat) ||
                StringUtils.isEmpty(lng)) {
            loadLocation();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_pahuo_table, menu);
        switch (invokeSource) {
            case 1:
                // getItem(1) is the menu resource's second item, so menu_pahuo_table must define
                // at least two items.
                menu.getItem(1).setTitle("我派的活");
                break;
            case 3:
                menu.getItem(1).setTitle("我的分享");
                break;
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.action_pahuo_list) {
            Intent intent = new Intent(getActivity(), CommonHuoActivity.class);
            // Always passes invoke source 1 to CommonHuoActivity.
            intent.putExtra(PARAM_KEY_INVOKE_SOURCE, 1);
            startActivity(intent);
            handled = true;
        } else if (item.getItemId() == R.id.action_location) {
            // 1000 is the request code that onActivityResult matches.
            startActivityForResult(new Intent(getActivity(), ChooseAddressActivity.class), 1000);
            handled = true;
        }

        // Returning false for other items lets them be handled elsewhere.
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // Get the location indicated
            if (null != data && data.hasExtra("address")) {
                address = data.getStringExtra("address");
                lat = data.getStringExtra("lat");
                lng = data.getStringExtra("lng");
                // presenter is null when no view has been created yet, and then no search is sent.
                if (presenter != null) {
                    presenter.searchAroundUsers(lng, lat, new WeakReference<HttpDataManager.HttpCallback>(this));
                }
            }
        }
    }

    @Override
    public void onStart(String tag) {
        // Called before a request is sent. It shows the loading state until onFailure or onResult
        // hides it.
        stateView.setState(StateView.ViewState.STATE_LOADING);

    }

    @Override
    public void onFailure(String tag, int code) {
        stateView.setState(StateView.ViewState.STATE_NULL);
    }

    @Override
    public void onResult(String tag, Boolean success, String error, Object result) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        // Only the "around_users" tag is rendered; results with other tags just clear the loading
        // state.
        if (tag.equals("around_users")) {
            if (!success) {
                showToast(TextUtils.isEmpty(error)?"获取周边用户信息失败":error);
                amountCountView.setVisibility(View.INVISIBLE);
            } else {
                UserListParser users = (UserListParser)result;
                amountCountView.setVisibility(View.VISIBLE);
                // Falls back to LocationHelper's name when address was cleared, for example after
                // the dispatch button started LabelManagerActivity.
                String addressStr = TextUtils.isEmpty(address)?LocationHelper.getInstance().getLocationName():address;
                // The address is shortened with StringUtils.truncate at 11 before it is embedded
                // in the HTML.
                addressStr = StringUtils.truncate(addressStr, 11);
                switch (invokeSource) {
                    case 1:
                        // Html.fromHtml renders the counts in bold orange; mode 3 additionally
                        // colours the surrounding text green.
                        amountCountView.setText(Html.fromHtml(addressStr + "有<font color=\"#e08f1c\"><b>" + users.merchant_count + "</b></font>个商家和<font color=\"#e08f1c\"><b>" + users.customer_count +"</b></font>个用户"));
                        break;
                    case 3:
                        amountCountView.setText(Html.fromHtml("<font color=\"#7ed321\">" + addressStr + "有</font><font color=\"#e08f1c\"><b>" + users.merchant_count + "</b></font><font color=\"#7ed321\">个商家和</font><font color=\"#e08f1c\"><b>" + users.customer_count +"</b></font><font color=\"#7ed321\">个用户</font>"));
                        break;
                }
            }
        }

    }
}
