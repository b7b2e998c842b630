/*
 * Shows one shop's products in a list that fetches the next page of 20 when the user scrolls to
 * the bottom, and opens the product details on a tap. The shop id, the products and the hasMore
 * flag live in a ListState persistence object, so they outlive recreation. The adapter is given
 * that same list, and onResult appends to it before calling notifyDataSetChanged. The loading flag
 * stops the scroll listener from firing a second request while one is pending.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.wn.merchant.R;
import com.wn.wnbase.adapters.CashCommodityAdapter;
import com.wn.wnbase.managers.CashCommodityManager;
import com.wn.wnbase.managers.HttpDataManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import merchant.catalog.Product;
import merchant.common.StateView;
import merchant.product2.ProductListResponse;

/** All spot products (cash commodities) of the shop given by the int extra "entity_id", 20 a page; a tap opens the details. */
public class CashCommodityListActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    /**
     * Also the end-of-data test: a page shorter than this means the server has no more rows.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Kept by the base class across recreation, which is why onCreate loads the first page only
     * when there is no saved state.
     */
    private static class ListState extends PersistenceState {
        private int entityId;
        private ArrayList<Product> products = new ArrayList<Product>();
        private boolean hasMore = true;
    }

    private ListState getListState() {
        return (ListState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new ListState();
    }

    private CashCommodityManager commodityManager;
    private CashCommodityAdapter adapter;
    private StateView stateView;
    /**
     * Not persisted. It is true from loadPage until that query's result or failure arrives.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle("商品列表");
        FrameLayout root = new FrameLayout(this);
        ListView listView = new ListView(this);
        root.addView(listView);
        setContentView(root);
        stateView = new StateView(this, root);

        commodityManager = new CashCommodityManager(getLifecycleTracker());
        // The adapter is handed the state's own list, the one onResult appends to.
        adapter = new CashCommodityAdapter(this, getListState().products, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CashCommodityListActivity.this, CashProductDetailsActivity.class);
                // The product id is held as a string and is sent as a long extra, which is the
                // type CashProductDetailsActivity reads.
                intent.putExtra("product_id", Long.parseLong(adapter.getCommodity(position).getProduct_id()));
                startActivity(intent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Fires when the last row is visible: total 20, first 12 and visible 8 give 20 >=
                // 20. The total > 0 test stops an empty list from asking again before the first
                // page arrives.
                if (total > 0 && first + visible >= total && getListState().hasMore && !loading) {
                    loadPage();
                }
            }
        });

        if (savedInstanceState == null) {
            getListState().entityId = getIntent().getIntExtra("entity_id", 0);
            loadPage();
        }
    }

    private void loadPage() {
        loading = true;
        // The offset is the number of products already held, so after two full pages the next
        // request starts at 40.
        commodityManager.queryCashCommodityProducts(getListState().entityId, getListState().products.size(),
                new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart(String tag) {
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String tag, Boolean success, String message, Object data) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        // Only the product query changes the list. Replies with other tags just clear the loading
        // view.
        if (tag.equalsIgnoreCase("CashCommodity_query_product")) {
            loading = false;
            if (!success) {
                showToast(message != null ? message : getString(R.string.server_error));
                return;
            }
            Product[] page = ((ProductListResponse) data).product;
            int count = page == null ? 0 : page.length;
            if (count > 0) {
                getListState().products.addAll(Arrays.asList(page));
            }
            // A short or empty page ends paging. A page of 20 keeps hasMore true; a page of 7 sets
            // it false, and the scroll listener stops asking.
            getListState().hasMore = count >= PAGE_SIZE;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFailure(String tag, int code) {
        // Clearing the flag lets the next scroll to the bottom retry the same offset.
        loading = false;
        stateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
    }
}
