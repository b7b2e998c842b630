/*
 * Loads one reservation by its id, together with the device's current coordinates, and shows it in
 * a detail fragment; a sub-order fragment can be pushed on top of it. The id and the loaded
 * ProductInfo live in a DetailsState object supplied through createPersistence, and
 * getDetailsState reads it back. onCreate fills in the id and sends the query only on first
 * creation. onResult stores the reservation and adds the detail fragment. onStop cancels pending
 * requests, and onRestart queries again while nothing has been loaded.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.wn.wnbase.application.WNBaseLogger;
import com.wn.wnbase.fragments.ReservationDetialFragment;
import com.wn.wnbase.fragments.ReservationSubOrdFragment;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.ReservationManager;

import java.lang.ref.WeakReference;

import merchant.common.StateView;
import merchant.model.ProductInfo;
import com.wn.merchant.R;
import merchant.response2.ReservationResponse;

public class ReservationDetailsActivity extends BaseActivity implements HttpDataManager.HttpCallback {


    /**
     * Holds the screen data in the activity's persistence object. getDetailsState casts
     * getPersistence(), which works only because createPersistence returns this type.
     */
    private static class DetailsState extends BaseActivity.PersistenceState {
        private int id;
        private ProductInfo wnReservation;
    }

    public DetailsState getDetailsState() {
        return (DetailsState) getPersistence();
    }

    @Override
    protected BaseActivity.PersistenceState createPersistence() {
        return new DetailsState();
    }

    protected StateView stateView;
    private ReservationManager reservationManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_details);
        setTitle("服务详情");
        setupActionBar();

        reservationManager = new ReservationManager(this.getLifecycleTracker());
        stateView = new StateView(this, (FrameLayout) findViewById(R.id.root_view));

        // On recreation nothing is sent from here: the id and any loaded reservation are read from
        // the persistence state instead.
        if (savedInstanceState == null) {
            // A missing "reservation_id" extra gives 0.
            getDetailsState().id = getIntent().getIntExtra("reservation_id", 0);
            double lat = LocationHelper.getInstance().getLatitude();
            double log = LocationHelper.getInstance().getLongitude();
            // The coordinates are passed longitude first, then latitude; onRestart uses the same
            // order.
            reservationManager.queryBookingByLocation(getDetailsState().id, log, lat, new
                    WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }


    @Override
    public void onStart(String requestTag) {
        WNBaseLogger.debug("ReservationDetailsActivity", "didStartRequest " + requestTag);
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    public void showDetailFragment() {
        ReservationDetialFragment reservationListFragment = ReservationDetialFragment.newInstance(getDetailsState()
                .wnReservation, this);
        // add places the detail fragment over the activity's own layout in android.R.id.content
        // without removing that layout.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, reservationListFragment).commit();
    }

    public void showSubOrderFragment(ProductInfo reservation, boolean update) {
        setTitle(getString(R.string.seckillcommodiy_order));
        ReservationSubOrdFragment fragment = ReservationSubOrdFragment.newInstance(reservation);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The last two animations play when the back stack is popped.
        transaction.setCustomAnimations(R.anim.page_start_in, R.anim.page_start_out,
                R.anim.page_finish_in, R.anim.page_finish_out);
        transaction.replace(android.R.id.content, fragment);
        // Putting the transaction on the back stack lets Back return to the detail fragment.
        transaction.addToBackStack(null);
        // With update set, the transaction may be committed after the activity state has been
        // saved; it can then be missing when the state is restored.
        if (update) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    @Override
    public void onResult(String requestTag, Boolean success, String message, Object responseData) {
        WNBaseLogger.debug("ReservationDetailsActivity", "didStartRequest " + requestTag);
        stateView.setState(StateView.ViewState.STATE_NULL);
        if (requestTag.equalsIgnoreCase("Reservation_query_id")) {

            if (!success) {
                // The server's message is preferred; the fixed text is used only when the message
                // is null.
                if (message != null) {
                    showToast(message);
                } else {
                    showToast("加载预约服务失败");
                }
                return;
            }
            ReservationResponse response = (ReservationResponse) responseData;
            // Storing the reservation in the state is what stops onRestart from querying again.
            getDetailsState().wnReservation = response.reservation;
            showDetailFragment();
            // Forces the options menu to be prepared again now that the reservation is present.
            invalidateOptionsMenu();
        }
    }


    @Override
    public void onFailure(String requestTag, int code) {
        WNBaseLogger.debug("ReservationDetailsActivity", "didFailRequest " + requestTag + " code = " + code);
        stateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending requests are cancelled whenever the screen stops; onRestart sends the query
        // again if the reservation has not been loaded.
        reservationManager.cancelAll();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The id comes from the persistence state, so this works even when onCreate skipped the
        // query because the activity was recreated.
        if (getDetailsState().wnReservation == null) {
            double lat = LocationHelper.getInstance().getLatitude();
            double log = LocationHelper.getInstance().getLongitude();
            reservationManager.queryBookingByLocation(getDetailsState().id, log, lat, new
                    WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isDone = false;
        // Back is always reported as handled after the default back behaviour runs, which pops the
        // sub-order fragment first if one is on the back stack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.onBackPressed();
            isDone = true;
        } else {
            isDone = super.onKeyDown(keyCode, event);
        }
        return isDone;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
