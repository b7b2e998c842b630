/*
 * Shows a pull-to-refresh list of public welfare products for the current city and opens a detail
 * screen for a tapped row. The rows live in a list held by the ListState persistence object, and
 * the adapter reads that list directly for every count, item and view request. loadWelfareList
 * sends the current list size as the offset, along with a city name, and onResult appends whatever
 * page comes back. Because of this, pulling down first clears the list so the request restarts
 * from offset zero. onResult reacts only to the "queryPublicWelfareList" action, while onResult
 * and onFailure both end the refresh animation.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.PublicWelfareManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merchant.catalog2.Product2;
import merchant.catalog2.PublicWelfareListResponse;
import com.wn.merchant.R;
import merchant.session.AppState;

public class PublicWelfareListActivity extends BaseActivity implements HttpDataManager.HttpCallback, com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase.OnRefreshListener2 {

    private PublicWelfareManager welfareRequester;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    private WelfareAdapter adapter;
    private PullToRefreshListView listView;

    /**
     * Casts the persistence object back to the ListState type that createPersistence returns;
     * every access to the row list goes through here.
     */
    private ListState getListState() {
        return (ListState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        // Starting with an empty list means size() gives offset zero on the first load, and the
        // adapter reports zero rows before any response arrives.
        ListState state = new ListState();
        state.publicWelfareList = new ArrayList<Product2>();
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_welfare_list);
        setupActionBar();
        setTitle("星河公益");

        welfareRequester = new PublicWelfareManager(getLifecycleTracker());

        imageLoader = ImageLoader.getInstance();
        // Corners are rounded by the tiny_corner_radius dimension, a null or empty URI or a failed
        // download shows the emptydate drawable, and images are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();

        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // Only pulling from the start is enabled, so onPullDownToRefresh is the refresh path that
        // fires; onPullUpToRefresh does nothing.
        listView.setMode(com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(this);
        adapter = new WelfareAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(PublicWelfareListActivity.this, PublicWelfareDetailActivity.class);
                // The tapped position is shifted down by one before indexing the list, so a tap on
                // position 1 opens the first product; its id goes to the detail screen as the
                // "product_id" extra.
                intent.putExtra("product_id", getListState().publicWelfareList.get(i - 1).getProduct_id());
                startActivity(intent);
            }
        });

        loadWelfareList();
    }

    private void loadWelfareList() {
        // Prefers the city from the app-wide current address and falls back to LocationHelper's
        // address when no address info is set.
        String cityName = null;
        if (AppState.getInstance().currentAddressInfo == null) {
            cityName = LocationHelper.getInstance().getAddress();
        } else {
            cityName = AppState.getInstance().currentAddressInfo.getCityName();
        }

        // The list size doubles as the paging offset: with 20 rows loaded the request asks for
        // rows from 20 on, and after a pull-down clear it is 0. The callback is passed wrapped in
        // a WeakReference.
        welfareRequester.queryWelfareList(getListState().publicWelfareList.size(), cityName,
                new WeakReference<HttpDataManager.HttpCallback>(PublicWelfareListActivity.this));
    }

    @Override
    public void onPullDownToRefresh(com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase refreshView) {
        // Clearing and notifying before the request empties the screen at once and resets to zero
        // the offset that loadWelfareList sends.
        getListState().publicWelfareList.clear();
        adapter.notifyDataSetChanged();
        loadWelfareList();
    }

    @Override
    public void onPullUpToRefresh(com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase refreshView) {

    }

    /**
     * The adapter has no storage of its own: count, items and views all come from the ListState
     * list, and item ids are simply positions.
     */
    private class WelfareAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getWelfare(position);
        }

        @Override
        public int getCount() {
            return getListState().publicWelfareList.size();
        }

        public Product2 getWelfare(int position) {
            return getListState().publicWelfareList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused: a new view is inflated only when none is passed in,
            // and its ItemHolder is kept in the view tag so later calls skip the findViewById
            // lookups.
            ItemHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(PublicWelfareListActivity.this).inflate(R.layout.item_public_welfare, null);
                viewHolder = new ItemHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemHolder) convertView.getTag();
            }

            Product2 bond = getWelfare(position);
            viewHolder.bindItem(bond);

            return convertView;
        }

        private class ItemHolder {

            private final ImageView imageView;
            private final TextView titleView;
            private final TextView descView;
            private final TextView countView;

            public ItemHolder(View view) {
                imageView = (ImageView) view.findViewById(R.id.image);
                titleView = (TextView) view.findViewById(R.id.title);
                descView = (TextView) view.findViewById(R.id.desc);
                countView = (TextView) view.findViewById(R.id.count);
            }

            private void bindItem(Product2 bond) {
                // Only the first product image is shown; a null or empty image array sets the
                // emptydate drawable directly, so a recycled row does not keep the previous row's
                // picture.
                if (bond.getProduct_images() != null && bond.getProduct_images().length > 0) {
                    PublicWelfareListActivity.this.imageLoader.displayImage(bond.getProduct_images()[0], imageView, PublicWelfareListActivity.this.imageOptions);
                } else {
                    imageView.setImageResource(R.drawable.emptydate);
                }

                titleView.setText(bond.getProduct_name());
                descView.setText(bond.getProduct_desc());
                // Html.fromHtml lets the purchased amount be drawn in its own color inside the
                // sentence.
                countView.setText(Html.fromHtml("共 <font color=\"#ff5300\">" + bond.getProduct_purchased_amount() + " </font>份爱心"));
            }
        }
    }

    @Override
    public void onResult(String action, Boolean success, String response, Object result) {
        if (action.equals("queryPublicWelfareList")) {
            // The refresh indicator is stopped for success and failure alike.
            listView.onRefreshComplete();
            if (!success) {
                // An empty error text from the server is replaced with a fixed fallback message
                // before the toast.
                if (TextUtils.isEmpty(response)) {
                    response = "获取列表失败";
                }
                showToast(response);
            } else {
                PublicWelfareListResponse listResponse = (PublicWelfareListResponse) result;
                if (listResponse.public_welfares != null && listResponse.public_welfares.length > 0) {
                    // The old size is taken before appending so the list can scroll to the first
                    // new row. For example, with 10 rows and 5 returned, insertPosition is 10 and
                    // the list grows to 15. A null or empty page changes nothing.
                    int insertPosition = getListState().publicWelfareList.size();
                    Collections.addAll(getListState().publicWelfareList, listResponse.public_welfares);
                    adapter.notifyDataSetChanged();
                    listView.scrollToPosition(insertPosition);
                }
            }
        }
    }

    @Override
    public void onStart(String action) {

    }

    @Override
    public void onFailure(String action, int code) {
        // Transport failures show the server_error string with the action and status code, then
        // stop the refresh indicator.
        showToast(getString(R.string.server_error) + ", " + action + "  code:" + code);
        listView.onRefreshComplete();
    }

    /**
     * Holds the row list inside the activity's persistence object rather than in the adapter.
     */
    private static class ListState extends PersistenceState {
        private List<Product2> publicWelfareList;
    }
}
