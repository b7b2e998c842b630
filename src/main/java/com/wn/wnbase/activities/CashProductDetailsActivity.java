/*
 * Fetches one spot product by id, together with the device's latitude and longitude, and shows it
 * in a details fragment. From there the order form can replace it on the back stack. The id and
 * the fetched product live in a DetailsState persistence object. A fetch happens only when no
 * fragment sits in the content container: on first start, after recreation without restored pages,
 * and on restart. onStop cancels pending requests, which is why onRestart fetches again when
 * nothing was shown.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.wn.merchant.R;
import com.wn.wnbase.fragments.CashCommodityDetialFragment;
import com.wn.wnbase.fragments.CashSubOrdFragment;
import com.wn.wnbase.managers.CashCommodityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationHelper;

import java.lang.ref.WeakReference;

import merchant.catalog.Product;
import merchant.common.StateView;
import merchant.product2.ProductDetailResponse;

/**
 * Loads one spot product (cash commodity) by the long extra "product_id" and the current location,
 * shows its details; the order form can be pushed on top.
 */
public class CashProductDetailsActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    private static class DetailsState extends PersistenceState {
        private long id;
        private Product product;
    }

    public DetailsState getDetailsState() {
        return (DetailsState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new DetailsState();
    }

    protected StateView stateView;
    private CashCommodityManager commodityManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        setTitle("商品详情");
        setupActionBar();

        commodityManager = new CashCommodityManager(getLifecycleTracker());
        stateView = new StateView(this, root);

        // Load unless the fragment manager has restored the pages after recreation.
        if (savedInstanceState == null) {
            // The id is read from the intent only on first creation. After recreation it comes
            // back in the persisted state.
            getDetailsState().id = getIntent().getLongExtra("product_id", 0);
        }
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            loadProduct();
        }
    }

    private void loadProduct() {
        double lat = LocationHelper.getInstance().getLatitude();
        double lng = LocationHelper.getInstance().getLongitude();
        // Note the argument order: longitude comes before latitude.
        commodityManager.queryCashCommodity(getDetailsState().id, lng, lat,
                new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A request cancelled by onStop before its reply arrived leaves the container empty, so
        // the fetch is repeated when the activity returns.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            loadProduct();
        }
    }

    public void showDetailFragment() {
        CashCommodityDetialFragment fragment =
                CashCommodityDetialFragment.newInstance(getDetailsState().product, this);
        // Added without a back stack entry, so the details are the base page. When nothing is
        // stacked above them, back finishes the activity.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }

    /** Pushes the order form for the product; back returns to the details. */
    public void showOrderFragment(Product product, boolean allowStateLoss) {
        setTitle(getString(R.string.seckillcommodiy_order));
        CashSubOrdFragment fragment = CashSubOrdFragment.newInstance(product);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The four animations cover entering and leaving on push and, reversed, on pop.
        transaction.setCustomAnimations(R.anim.page_start_in, R.anim.page_start_out,
                R.anim.page_finish_in, R.anim.page_finish_out);
        transaction.replace(android.R.id.content, fragment);
        transaction.addToBackStack(null);
        if (allowStateLoss) {
            // This lets a caller push the form after the state may have been saved, at the cost of
            // losing the transaction if the activity is then recreated.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    @Override
    public void onStart(String tag) {
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String tag, Boolean success, String message, Object data) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        // A successful reply without a product shows nothing and leaves the container empty, so
        // onRestart will fetch again.
        if (tag.equalsIgnoreCase("CashCommodity_query")) {
            if (!success) {
                showToast(message != null ? message : "加载商品失败");
                return;
            }
            getDetailsState().product = ((ProductDetailResponse) data).product;
            if (getDetailsState().product != null) {
                showDetailFragment();
            }
        }
    }

    @Override
    public void onFailure(String tag, int code) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending requests are dropped whenever the activity stops being visible; onRestart
        // reloads if nothing was shown.
        commodityManager.cancelAll();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pops the order form first when it is on the back stack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true skips the default key handling, so one press makes exactly one back
            // step; with an empty back stack this finishes the activity.
            super.onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
