/*
 * Setup step that picks the entity type of a MerchantEntity2 taken from the "entityInfo" argument
 * and kept in the persistent state. Three buttons map to types 100, 200 and 300, and every tap
 * goes through showSelectedType, which stores the type in the entity, shows only the matching
 * check mark and bounces it. The view is built from the stored type, so a recreated view shows the
 * earlier choice.
 */
package com.wn.merchant.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.wn.merchant.R;
import com.wn.wnbase.fragments.BaseFragment;

import merchant.catalog2.MerchantEntity2;

public class MerchantSetupShopBusinessTypeFragment extends BaseFragment implements View.OnClickListener {

    protected static class BusinessTypeState extends PersistentState {
        private MerchantEntity2 mEntityInfo;
    }

    public BusinessTypeState getState() {
        return (BusinessTypeState) getPersistentState();
    }

    @Override
    protected PersistentState createPersistentState() {
        return new BusinessTypeState();
    }

    private android.support.v7.app.ActionBar actionBar;

    private Button merchantButton;

    private Button interestGroupButton;

    private Button activityButton;

    private ImageView merchantCheck;

    private ImageView groupCheck;

    private ImageView activityCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the argument only on first creation, and the argument must then hold a non-null
        // entity because its type is read at once.
        if (savedInstanceState == null && getArguments() != null) {
            getState().mEntityInfo = (MerchantEntity2) getArguments().getSerializable("entityInfo");
            // Type 0 means none chosen yet, so it defaults to 100, the merchant type.
            if (getState().mEntityInfo.getEntity_type() == 0) {
                getState().mEntityInfo.setEntity_type(100);
            }
        }

        setHasOptionsMenu(true);
        actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.merchant_register_business, menu);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_merchant_setup_shop_business_type, container, false);
        initViews(rootView);
        // Applies the stored type to the fresh views; this also writes the same type back and
        // plays the bounce on the initial check mark.
        showSelectedType(getState().mEntityInfo.getEntity_type());

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initViews(View view) {
        merchantButton = (Button) view.findViewById(R.id.btn_merchant);
        interestGroupButton = (Button) view.findViewById(R.id.btn_interest_group);
        activityButton = (Button) view.findViewById(R.id.btn_activity);

        merchantButton.setOnClickListener(this);
        interestGroupButton.setOnClickListener(this);
        activityButton.setOnClickListener(this);

        merchantCheck = (ImageView) view.findViewById(R.id.merchant_check);
        groupCheck = (ImageView) view.findViewById(R.id.group_check);
        activityCheck = (ImageView) view.findViewById(R.id.activity_check);
    }

    // Entity types: 100 merchant, 200 interest group, 300 activity
    private void showSelectedType(int type) {
        // The given value is stored even when it is not 100, 200 or 300: e.g. 150 is kept in the
        // entity while the default branch shows the merchant check.
        getState().mEntityInfo.setEntity_type(type);
        ImageView selectItem = null;
        switch (type) {
            case 200:
                merchantCheck.setVisibility(View.INVISIBLE);
                groupCheck.setVisibility(View.VISIBLE);
                activityCheck.setVisibility(View.INVISIBLE);
                selectItem = groupCheck;
                break;
            case 300:
                merchantCheck.setVisibility(View.INVISIBLE);
                groupCheck.setVisibility(View.INVISIBLE);
                activityCheck.setVisibility(View.VISIBLE);
                selectItem = activityCheck;
                break;
            default:
                merchantCheck.setVisibility(View.VISIBLE);
                groupCheck.setVisibility(View.INVISIBLE);
                activityCheck.setVisibility(View.INVISIBLE);
                selectItem = merchantCheck;
                break;
        }

        // Every branch, including default, sets selectItem, so the animation always has a target.
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.bounce_animation);
        selectItem.startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        // Other view ids match no case and leave the type unchanged.
        if (v != null) {
            switch (v.getId()) {
                case R.id.btn_merchant:
                    showSelectedType(100);
                    break;
                case R.id.btn_interest_group:
                    showSelectedType(200);
                    break;
                case R.id.btn_activity:
                    showSelectedType(300);
                    break;
            }
        }
    }

}
