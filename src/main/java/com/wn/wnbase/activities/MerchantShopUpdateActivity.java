/*
 * Hosts the shop info edit fragment for the entity held in AppState and saves its edits to the
 * server. The fragment reports a save through onSave, which keeps the entity as pending and sends
 * the update. The HttpCallback methods show and hide progress. On success they make the pending
 * entity current, announce the change by a broadcast and an event, and finish with RESULT_OK. Back
 * finishes with RESULT_CANCELED.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.MerchantShopInfoEditFragment;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;

import java.lang.ref.WeakReference;

import merchant.catalog2.MerchantEntity2;
import com.wn.merchant.R;
import merchant.event.Tagged;
import merchant.session.AppState;

public class MerchantShopUpdateActivity extends BaseActivity implements MerchantShopInfoEditFragment.OnSaveListener,HttpDataManager.HttpCallback{

    MerchantShopInfoEditFragment shopFragment;

    MerchantEntity2 pendingEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_shop_update);
        // Categories below 200 get the shop title, all others the service title.
        if(AppState.getInstance().getEntity().getEntity_category()<200)
            setTitle("我的店铺信息");
        else
            setTitle("我的服务信息");

        setupActionBar();
        // On first creation the fragment is added under the tag SHOP_UPDATE. After recreation the
        // restored fragment is found by that tag instead of a second one being added.
        if(savedInstanceState==null) {
            shopFragment = MerchantShopInfoEditFragment.newInstance(AppState.getInstance().getEntity());

            getSupportFragmentManager().beginTransaction().add(R.id.container, shopFragment, "SHOP_UPDATE").commit();
        }
        else
             shopFragment=  (MerchantShopInfoEditFragment)getSupportFragmentManager().findFragmentByTag("SHOP_UPDATE");

    }


    @Override
    public void onSave(MerchantEntity2 entity) {
        // Kept until the server replies, then stored as the app's current entity if the save
        // succeeded.
        pendingEntity=entity;
       // The manager is tied to this activity's lifecycle tracker, and the reply comes back to the
       // callbacks below.
       new EntityManager(getLifecycleTracker()).updateEntity(entity,new WeakReference<HttpDataManager.HttpCallback>(this));

    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }


    @Override
    public void onStart(String tag) {
        // Only the entity update shows a dialog.
        if(tag.equalsIgnoreCase(EntityManager.selectUpdateTag))
           showProgressDialog(getString(R.string.loading), getString(R.string.please_wait));



    }

    @Override
    public void onResult(String tag, Boolean success, String message, Object httpCacheEntry) {
         dismissProgressDialog();
        // A failed result only dismisses the dialog and leaves the activity open.
        if(tag.equalsIgnoreCase(EntityManager.selectUpdateTag) && Boolean.TRUE.equals(success)){
            // The pending entity becomes current only after the server accepts it.
            AppState.getInstance().setEntity(pendingEntity);
            Intent intent = new Intent();
            intent.setAction(getString(R.string.broadcast_action_entity_update));
            this.sendBroadcast(intent);
            // notify listeners that the entity was updated
            WNBaseApplication.getGlobalConfig().post(new Tagged(3, 2));
            setResult(Activity.RESULT_OK);
            finish();


        }


    }

    @Override
    public void onFailure(String tag, int code) {
        dismissProgressDialog();
        // Failures of other requests only close the dialog, with no toast.
        if(tag.equalsIgnoreCase(EntityManager.selectUpdateTag))
        showToast(getString(R.string.server_error)+", code:"+code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }




}
