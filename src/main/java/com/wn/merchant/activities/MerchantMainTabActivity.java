/*
 * Builds the merchant home screen as a FragmentTabHost with five tabs: My Business, My Request,
 * zhuanqian, Messages and me. Each tab's fragment gets its own argument Bundle, and the business
 * tab's arguments come from the entity held in AppState. onTabChanged then sets the action bar
 * title and the static map click flag by tab tag, so the tags added in onRestoreState must match
 * the strings compared there. In the foreground, onResume logs in to XMPP chat when it is not
 * logged in and registers for global events. dataChange uses those events to refresh the push dot
 * until onStop unregisters.
 */
package com.wn.merchant.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.support.v7.app.ActionBar;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.fragments.MerchantUserProfileFragment;
import com.wn.wnbase.activities.MainTabActivity;
import com.wn.wnbase.activities.paihuo.QiangHuoForTableFragment;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.ChatSessionFragment;
import com.wn.wnbase.fragments.CustomLocationGaodeMapFragment;
import com.wn.wnbase.fragments.EntityInfoFragment;
import com.wn.wnbase.fragments.pahuo.PaHuoForTableFragment;
import com.wn.wnbase.managers.XMPPChatManager;
import android.support.v4.app.FragmentTabHost;

import merchant.account.AccountInfo;
import merchant.catalog2.MerchantEntity2;
import com.squareup.otto.Subscribe;
import merchant.event.Tagged;
import merchant.session.AppState;

public class MerchantMainTabActivity extends MainTabActivity implements TabHost.OnTabChangeListener {

    /**
     * Created in onRestoreState and read again in onTabChanged to record the current tab index.
     */
    private FragmentTabHost tabHost;

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        tabHost = (FragmentTabHost) findViewById(R.id.main_tab_host);
        // setup must run before any addTab call. It ties the host to the support fragment manager
        // and to the realtabcontent container that holds each tab's fragment.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        tabHost.setOnTabChangedListener(this);

        // setShowDividers exists from API 11.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }

        // business tab
        MerchantEntity2 entity = AppState.getInstance().getEntity();
        // entity is dereferenced unguarded here, so AppState must already hold one.
        Bundle business = new Bundle();
        // Each tab's Bundle stores its own tag under "key". The other entries become
        // EntityInfoFragment's arguments, all taken from the stored entity.
        business.putString("key", "My Business");
        business.putSerializable("entityInfo", entity);
        business.putBoolean("previewMode", false);
        business.putDouble("lat", entity.getLat());
        business.putDouble("lng", entity.getLng());

        business.putString("city", entity.getEntity_city());
        business.putString("address", entity.getEntity_address());
        business.putBoolean("mark", true);
        business.putInt("mark_drawable", R.drawable.ic_bubble_shop);
        business.putBoolean("picking_location", false);
        business.putBoolean("header", false);
        business.putString("country", entity.getEntity_country());

        // Every indicator is a separate inflation of tab_main. Only the icon differs, plus the
        // badge views that some tabs keep in fields.
        View businessTabIndicator = getLayoutInflater().inflate(R.layout.tab_main, null);
        ((ImageView) businessTabIndicator.findViewById(R.id.tab_image))
                .setImageResource(R.drawable.tab_main_business);
        // The tag "My Business" is the string onTabChanged matches to pick this tab's title.
        tabHost.addTab(tabHost.newTabSpec("My Business").setIndicator(businessTabIndicator),
                EntityInfoFragment.class, business);

        // current location arguments
        AccountInfo info = AppState.getInstance().getAccountInfo();
        Bundle args = new Bundle();
        args.putString("city", "");
        args.putBoolean("mark", true);
        args.putBoolean("picking_location", false);
        args.putBoolean("header", false);
        args.putBoolean("show_current_position", true);
        args.putString("country", info.getCountry());
        args.putBoolean("focus_on_current_location", true);

        Bundle PaHuo = new Bundle();
        PaHuo.putString("key", "My Request");
        // invoke_source 1 goes to PaHuoForTableFragment as its only argument besides the key.
        PaHuo.putInt("invoke_source", 1);
        View paHuoTabIndicator = getLayoutInflater().inflate(R.layout.tab_main, null);
        ((ImageView) paHuoTabIndicator.findViewById(R.id.tab_image)).setImageResource(R.drawable.tab_main_help);
        tabHost.addTab(tabHost.newTabSpec("My Request").setIndicator(paHuoTabIndicator),
                PaHuoForTableFragment.class, PaHuo);

        // paihuo
        Bundle qhForTable = new Bundle();
        qhForTable.putString("key", "zhuanqian");
        View zhuanqianTabIndicator = getLayoutInflater().inflate(R.layout.tab_main, null);
        ImageView zhuanqianTabImageView = (ImageView) zhuanqianTabIndicator.findViewById(R.id.tab_image);
        messageCountBadge = (TextView) zhuanqianTabIndicator.findViewById(R.id.badge);
        // This indicator's badge_public_msg view becomes helpTip.
        helpTip = (ImageView) zhuanqianTabIndicator.findViewById(R.id.badge_public_msg);
        zhuanqianTabImageView.setImageResource(R.drawable.tab_main_zhuanqian);
        tabHost.addTab(tabHost.newTabSpec("zhuanqian").setIndicator(zhuanqianTabIndicator),
                QiangHuoForTableFragment.class, qhForTable);

        // message tab
        Bundle messages = new Bundle();
        messages.putString("key", "Messages");
        View messageTabIndicator = getLayoutInflater().inflate(R.layout.tab_main, null);
        ImageView messageTabImageView = (ImageView) messageTabIndicator.findViewById(R.id.tab_image);
        messageCountBadge = (TextView) messageTabIndicator.findViewById(R.id.badge);
        // The Messages indicator's badge_public_msg view becomes messageDot.
        messageDot = (ImageView) messageTabIndicator.findViewById(R.id.badge_public_msg);
        messageTabImageView.setImageResource(R.drawable.tab_main_message);
        tabHost.addTab(tabHost.newTabSpec("Messages").setIndicator(messageTabIndicator),
                ChatSessionFragment.class, messages);

        Bundle me = new Bundle();
        me.putString("key", "me");
        View meTabIndicator = getLayoutInflater().inflate(R.layout.tab_main, null);
        ImageView meTabImageView = (ImageView) meTabIndicator.findViewById(R.id.tab_image);
        // pushDot is the only badge on the me tab; dataChange refreshes it.
        pushDot = (ImageView) meTabIndicator.findViewById(R.id.badge_public_msg);
        meTabImageView.setImageResource(R.drawable.tab_main_me);
        tabHost.addTab(tabHost.newTabSpec("me").setIndicator(meTabIndicator),
                MerchantUserProfileFragment.class, me);

        // Index 0 is the first tab added, My Business, so its title and flags are applied when the
        // screen starts.
        tabHost.setCurrentTab(0);

    }

    /**
     * Static, so the value is shared by every instance and lasts as long as the process, beyond a
     * single activity. Only the My Business, Messages, Moments, search and me branches update it.
     */
    private static int lastTabIndex = 0;

    @Override
    public void onTabChanged(String tabId) {
        // Cleared on every switch. Only the zhuanqian branch sets it back to true, so it holds
        // only while that tab is showing.
        helpSuppressed = false;
        actionBar.setDisplayShowCustomEnabled(false);
        // Tags are compared ignoring case. An id that matches no branch leaves the title, the map
        // flag and lastTabIndex unchanged, apart from the two resets above.
        if (tabId.equalsIgnoreCase("My Business")) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            // skipMapClickIntent is a static flag on the map fragment. Of the branches here, only
            // Moments sets it to true; every other branch clears it.
            CustomLocationGaodeMapFragment.skipMapClickIntent = false;
            lastTabIndex = tabHost.getCurrentTab();
            // The business tab takes its title from the entity name in AppState, so a null entity
            // at this point would throw.
            setTitle(AppState.getInstance().getEntity().getEntity_name());
        } else if (tabId.equalsIgnoreCase("Messages")) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            lastTabIndex = tabHost.getCurrentTab();
            setTitle(getString(R.string.message_tab));
            CustomLocationGaodeMapFragment.skipMapClickIntent = false;
        } else if (tabId.equalsIgnoreCase("Moments")) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            lastTabIndex = tabHost.getCurrentTab();
            CustomLocationGaodeMapFragment.skipMapClickIntent = true;
            setTitle("抢活派活");
        } else if (tabId.equalsIgnoreCase("search")) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            lastTabIndex = tabHost.getCurrentTab();
            CustomLocationGaodeMapFragment.skipMapClickIntent = false;
            setTitle(getString(R.string.requirement));
        } else if (tabId.equalsIgnoreCase("me")) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            lastTabIndex = tabHost.getCurrentTab();
            CustomLocationGaodeMapFragment.skipMapClickIntent = false;
            setTitle(getString(R.string.me));
        } else if (tabId.equalsIgnoreCase("My Request")) {
            actionBar.setDisplayShowTitleEnabled(true);
            CustomLocationGaodeMapFragment.skipMapClickIntent = false;
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

            setTitle(getString(R.string.my_request));
        } else if (tabId.equalsIgnoreCase("zhuanqian")) {
            helpSuppressed = true;
            // The zhuanqian tab both sets helpSuppressed and calls clearHelpPreferences before
            // setting its title.
            clearHelpPreferences();
            actionBar.setDisplayShowTitleEnabled(true);
            CustomLocationGaodeMapFragment.skipMapClickIntent = false;
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            setTitle("赚钱");
        } else if (tabId.equalsIgnoreCase("Share")) {
            actionBar.setDisplayShowTitleEnabled(true);
            CustomLocationGaodeMapFragment.skipMapClickIntent = false;
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            setTitle("实时分享");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AccountInfo user = AppState.getInstance().getAccountInfo();
        MerchantEntity2 entity = AppState.getInstance().getEntity();
        // Login only happens when both the account and the entity are present and the chat manager
        // reports NOT_LOGIN, so resuming again while logged in does not log in twice.
        if (user != null && entity != null && XMPPChatManager.getInstance().getLoginStatus() == XMPPChatManager.LoginStatus.NOT_LOGIN) {
            // The username joins the account id and the entity id, e.g. account 12 with entity 34
            // gives "12_34_entity".
            String username = user.getAccountId() + "_" + entity.getEntity_id() + "_entity";
            XMPPChatManager.getInstance().login(username, "XMPP_PASSWORD_PLACEHOLDER");
        }
        // This call in onResume is paired with unregister(this) in onStop.
        WNBaseApplication.getGlobalConfig().register(this);
    }

    @Subscribe
    public void dataChange(Tagged event) {
        // Only events tagged 10 refresh the push dot. The null check skips the update while the
        // tabs have not yet been built.
        if (event.getTag() == 10) {
            if (pushDot != null) {
                updatePushDot();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Any exception thrown by unregister is ignored, so onStop finishes normally even if
            // the registration from onResume did not take place.
            WNBaseApplication.getGlobalConfig().unregister(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the base class; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
