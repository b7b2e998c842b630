/*
 * Creates the shop for an account that has none yet. The form fragment hands a filled
 * MerchantEntity2 to saveShopInfo, which sends it through EntityManager. The entity waits in
 * pendingEntity until onResult. There it takes the server-assigned id, becomes the current shop in
 * AppState, and the main tabs open in a fresh task.
 */
package com.wn.merchant.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.wn.merchant.R;
import com.wn.merchant.fragments.MerchantShopInfoFragment;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;

import java.lang.ref.WeakReference;

import merchant.account.EntityList;
import merchant.catalog2.MerchantEntity2;
import merchant.session.AppState;

/**
 * Shop set-up for an account without a shop: hosts MerchantShopInfoFragment, creates the shop
 * from its form and then opens the main tabs.
 */
public class MerchantShopInfoActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    private EntityManager entityManager;
    /**
     * Set by saveShopInfo and read by onResult, so onResult depends on saveShopInfo having run
     * before it.
     */
    private MerchantEntity2 pendingEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("店铺信息");
        entityManager = new EntityManager(getLifecycleTracker());
        // After recreation the fragment manager restores the form.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MerchantShopInfoFragment(), "shop_info").commit();
        }
    }

    /** Sends the filled-in shop to the server; on success it becomes the app's current shop. */
    public void saveShopInfo(MerchantEntity2 entity) {
        pendingEntity = entity;
        // The callback is held through a WeakReference, so the request does not keep a finished
        // activity reachable.
        entityManager.createEntity(entity, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart(String tag) {
        showProgressDialog(getString(R.string.loading), getString(R.string.please_wait));
    }

    @Override
    public void onResult(String tag, Boolean success, String message, Object data) {
        dismissProgressDialog();
        // Replies with any other tag are ignored, because only the register reply carries the
        // created shop.
        if (!tag.equalsIgnoreCase(EntityManager.registerTag)) {
            return;
        }
        if (!success) {
            // An empty server message falls back to the generic server error text.
            showAlert(getString(R.string.error), TextUtils.isEmpty(message) ? getString(R.string.server_error) : message);
            return;
        }
        EntityList response = (EntityList) data;
        // The id comes from the first returned entity. With no entities, pendingEntity keeps
        // whatever id it already had.
        if (response.entities != null && response.entities.length > 0) {
            pendingEntity.setEntity_id(response.entities[0].mEntityId);
        }
        AppState.getInstance().setEntity(pendingEntity);
        Intent intent = new Intent(this, MerchantMainTabActivity.class);
        // NEW_TASK with CLEAR_TASK removes the screens below, so back from the main tabs cannot
        // return to this set-up step.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onFailure(String tag, int code) {
        dismissProgressDialog();
        showToast(getString(R.string.server_error) + ", code:" + code);
    }
}
