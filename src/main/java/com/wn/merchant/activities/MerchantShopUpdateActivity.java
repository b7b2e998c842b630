/*
 * Hosts MerchantShopInfoEditFragment for the session's current shop and sends the edited shop to
 * the server. The fragment calls updateShop with the edited entity. That entity is kept in a field
 * and passed to EntityManager, which reports back through the RequestCallback methods below. Only
 * a successful update-entity result writes the kept entity to SessionManager, sends a broadcast
 * and a ShopEvent, and finishes with RESULT_OK. A back press finishes with RESULT_CANCELED.
 */
package com.wn.merchant.activities;

import android.content.Intent;
import android.os.Bundle;

import com.wn.merchant.R;
import com.wn.merchant.fragments.MerchantShopInfoEditFragment;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.BaseManager;
import com.wn.wnbase.managers.EntityManager;

import java.lang.ref.WeakReference;

import merchant.events.ShopEvent;
import merchant.model.ShopEntity;
import merchant.session.SessionManager;

public class MerchantShopUpdateActivity extends BaseActivity
        implements MerchantShopInfoEditFragment.ShopInfoListener,
        BaseManager.RequestCallback {

    MerchantShopInfoEditFragment shopInfoFragment;
    /**
     * Holds the last entity handed to updateShop; onRequestResult stores it in the session once
     * the server accepts it.
     */
    ShopEntity entity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_shop_update);

        setupToolbar();

        // Only a fresh start adds the fragment; after recreation the manager has already restored
        // it, so it is looked up again by the same "SHOP_UPDATE" tag.
        if (savedInstanceState == null) {
            shopInfoFragment = MerchantShopInfoEditFragment.newInstance(
                    SessionManager.getInstance().getEntity());

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, shopInfoFragment, "SHOP_UPDATE")
                    .commit();
        } else {
            shopInfoFragment = (MerchantShopInfoEditFragment) getSupportFragmentManager().findFragmentByTag("SHOP_UPDATE");
        }
    }

    @Override
    public void updateShop(ShopEntity info) {
        this.entity = info;

        EntityManager entityManager = new EntityManager(getRequestContext());
        // The callback is wrapped in a WeakReference, so the pending request alone does not keep
        // this activity reachable.
        entityManager.updateEntity(info, new WeakReference<BaseManager.RequestCallback>(this));
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onRequestStart(String tag) {
        // Only the update-entity request shows the progress dialog; the tag is compared ignoring
        // case.
        if (tag.equalsIgnoreCase(EntityManager.REQUEST_UPDATE_ENTITY)) {
            showProgressDialog(getString(R.string.loading), getString(R.string.please_wait));
        }
    }

    @Override
    public void onRequestResult(String tag, Boolean success, String response, Object oData) {
        // The dialog is dismissed before the tag check, so it closes whatever request finished.
        dismissProgressDialog();
        if (tag.equalsIgnoreCase(EntityManager.REQUEST_UPDATE_ENTITY)) {
            // Comparing with Boolean.TRUE treats a null success as a failure instead of unboxing
            // it.
            if (!Boolean.TRUE.equals(success)) {
                showMessage(getString(R.string.server_error));
                return;
            }
            // The session is updated before the broadcast goes out, so anything reacting to the
            // broadcast reads the new entity.
            SessionManager.getInstance().setEntity(entity);
            Intent intent = new Intent();
            intent.setAction(getString(R.string.broadcast_action_entity_update));
            sendBroadcast(intent);

            WNBaseApplication.getInstance().postEvent(new ShopEvent(3, 2));

            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onRequestError(String tag, int status_code) {
        // The status code is appended to the message so the user sees which error occurred.
        dismissProgressDialog();
        if (tag.equalsIgnoreCase(EntityManager.REQUEST_UPDATE_ENTITY)) {
            showMessage(getString(R.string.server_error) + ", code:" + status_code);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }


}
