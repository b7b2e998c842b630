/*
 * Shows a grid of help topics loaded from the server and opens a topic's link in a web page when
 * it is tapped. onCreate builds the image options and records whether the screen is narrower than
 * 1080 pixels, then setupViews attaches the adapter and starts the load through HelpConfigManager.
 * Results come back through the HttpCallback methods: onStart shows a loading state, onResult
 * appends the returned items to helps and refreshes the grid, and onFailure clears the loading
 * state and shows the error code. The adapter and the click listener both read helps directly, so
 * the grid matches the list only after notifyDataSetChanged.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.managers.HelpConfigManager;
import com.wn.wnbase.managers.HttpDataManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.HelpItem;
import merchant.session.HelpResponse;
import merchant.task.TaskController;

public class SeekHelpActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    private StateView stateView;

    private HelpConfigManager requestManager;

    private GridView helpGrid;

    /**
     * Backing list shared by the adapter and the click listener; it is only appended to in
     * onResult, so each successful get_help response adds its items after the existing ones.
     */
    private List<HelpItem> helps = new ArrayList<HelpItem>();

    private HelpAdapter helpAdapter;

    private DisplayImageOptions imageOptions;

    /**
     * Chooses which entry of an item's help image array is shown: index 0 when true, index 1
     * otherwise.
     */
    private boolean smallScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.seek_help);

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon((Drawable) null);
        actionBar.setDisplayShowTitleEnabled(true);

        requestManager = new HelpConfigManager(new TaskController());

        // Items with an empty image URI or a failed download fall back to the emptydate drawable;
        // memory and disk caching avoid refetching images as grid cells are recycled.
        imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // For example a 720-pixel-wide display gives true and the first image, while a 1080-pixel
        // display gives false and the second.
        smallScreen = dm.widthPixels < 1080;

        setupViews();

    }

    public void setupViews() {
        stateView = new StateView(this, (RelativeLayout) findViewById(R.id.container));

        helpGrid = (GridView) findViewById(R.id.helpGrid);

        helpAdapter = new HelpAdapter();
        helpGrid.setAdapter(helpAdapter);
        helpGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items without a help link ignore taps; otherwise the item's name goes as the
                // title extra and its link as the URL extra.
                if (!TextUtils.isEmpty(helps.get(position).getHelpLink())) {
                    Intent intent = new Intent(SeekHelpActivity.this, WebActivity.class);
                    intent.putExtra("wn.actionbar_title", helps.get(position).getName());
                    intent.putExtra("wn.website_url", helps.get(position).getHelpLink());
                    startActivity(intent);
                }

            }
        });

        // The load starts last, after the adapter is attached, so a result always finds a grid to
        // refresh; the callback is passed as a WeakReference to this activity.
        requestManager.loadHelp(this, new WeakReference<HttpDataManager.HttpCallback>(this));

    }

    @Override
    public void onStart(String action) {
        // The loading state stays until onResult or onFailure resets it to STATE_NULL.
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String action, Boolean success, String message, Object data) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        // Only the get_help action is handled; any other action just has its loading state
        // cleared.
        if (action.equals("get_help")) {
            if (success == false) {
                // A fallback text is used when the server sends no message.
                message = TextUtils.isEmpty(message) ? "获取求助列表失败" : message;
                showToast(message);

            } else {
                HelpResponse content = (HelpResponse) data;

                // A null helps array leaves the list and grid unchanged.
                if (content.helps != null) {
                    Collections.addAll(helps, content.helps);
                    helpAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    @Override
    public void onFailure(String s, int code) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        // For example code 500 shows the server_error string followed by ", code:500".
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    private class HelpAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return helps.size();
        }

        @Override
        public Object getItem(int position) {
            return getHelp(position);
        }

        public HelpItem getHelp(int position) {
            return helps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;

            // Inflates a cell only when no recycled view is offered and keeps its ImageView and
            // TextView in a holder tag, so later calls skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(SeekHelpActivity.this).inflate(R.layout.item_gv_seek_help,
                        null);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            final HelpItem help = getHelp(position);
            holder.label.setText(help.getName());

            // Each item needs at least two image entries, since either index may be read.
            String imageUrl = smallScreen ? help.getHelp_images()[0] : help.getHelp_images()[1];

            // Absolute http or https addresses are loaded through ImageLoader; any other string is
            // treated as the name of a drawable resource in this app's package.
            if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                ImageLoader.getInstance().displayImage(imageUrl, holder.image, imageOptions);
            } else {
                int drawableId = getResources().getIdentifier(imageUrl, "drawable", getPackageName());
                holder.image.setImageResource(drawableId);
            }

            return convertView;
        }

        public class ItemViewHolder {

            public final ImageView image;

            public final TextView label;

            public ItemViewHolder(View view) {
                image = (ImageView) view.findViewById(R.id.gv_iamge);
                label = (TextView) view.findViewById(R.id.gv_item);
            }
        }

    }
}
