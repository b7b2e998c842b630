/*
 * Shows the list of commodity images passed in the intent extra "commodity_list" and lets an
 * editable caller pick one to move to the top, add or edit items through CommodityEditActivity,
 * mark several for deletion, and send the new order to the server. All screen state lives in a
 * CommodityListState persistence object that both the activity and the inner adapter read through
 * getState(). Requests go through an EntityManager, and their results come back through the
 * HttpCallback methods onStart, onResult and onFailure. A successful sequence update starts cache
 * cleanup, and onCacheCleaned then returns the list to the caller and finishes.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import merchant.catalog2.CommodityImage;
import merchant.catalog2.MerchantEntity2;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.AppState;

public class CommodityListActivity extends ImageUploadActivity implements HttpDataManager.HttpCallback {
    /**
     * The "new" menu action and each row's edit button use this one request code, so
     * onActivityResult handles both in a single branch and tells them apart by the returned
     * "index" extra.
     */
    private static int editRequestCode = 3000;
    private PullToRefreshListView listView;
    private CommodityAdapter adapter;
    private ImageLoader imageLoader;
    private LinearLayout deletePanel;
    private StateView stateLayout;
    /**
     * Bound to the lifecycle tracker; it sends the delete and sequence-update requests, and their
     * outcomes arrive at this activity as an HttpCallback.
     */
    private EntityManager commodityManager;

    @Override
    protected BaseActivity.PersistenceState createPersistence() {
        // getState() casts the persistence object back to CommodityListState, so this must keep
        // returning that type.
        return new CommodityListState();
    }

    public CommodityListState getState() {
        return (CommodityListState) getPersistence();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBarForBack(true);
        setContentView(R.layout.activity_commodity_list);
        commodityManager = new EntityManager(getLifecycleTracker());
        listView = (PullToRefreshListView) findViewById(R.id.commodity_list);
        // The same list object is handed to the adapter, so changes to mCommodityList appear after
        // notifyDataSetChanged without building a new adapter.
        getState().mCommodityList = (ArrayList<CommodityImage>) getIntent().getSerializableExtra("commodity_list");
        getState().mEditable = getIntent().getBooleanExtra("editable", false);
        // mEditFlag marks unsaved changes; it starts false so that back or home leaves without a
        // server call until something is edited.
        getState().mEditFlag = false;
        adapter = new CommodityAdapter(this, getState().mCommodityList, 0);
        // Selection mode is switched on here, but getView draws the selected marker only when the
        // screen is also editable.
        adapter.setSelectionMode(true);
        adapter.setSelectedPosition(getState().mCurrentPosition);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (WNBaseApplication.getInstance().isTestMode()) {
                    // Clicked list positions are treated as one higher than adapter indices, so a
                    // click at position 1 opens the slide show at commodity 0.
                    openSlideShow(position - 1);
                } else {
                    // Outside test mode a tap only records the selection that moveToTop uses, then
                    // redraws the rows so the selected marker moves.
                    getState().mCurrentPosition = position - 1;
                    adapter.setSelectedPosition(getState().mCurrentPosition);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        deletePanel = (LinearLayout) findViewById(R.id.delete_buttons_panel);
        ((TextView) findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeleteMode(false);
            }
        });

        ((TextView) findViewById(R.id.delete_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmDialog();
            }
        });

        RelativeLayout container = (RelativeLayout) findViewById(R.id.container_view);
        // The StateView over the container shows the loading state while requests run and is
        // cleared when they end.
        stateLayout = new StateView(this, container);

    }

    /**
     * Deletion runs only after the user confirms; the negative button just closes the dialog and
     * leaves the marks in place.
     */
    private void showDeleteConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.delete_confirm));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelected();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Shows or hides the cancel/delete panel and hands off to applyDeleteMode, which redraws the
     * rows and resets the marks when delete mode is entered.
     */
    private void setDeleteMode(boolean isDeleteMode) {
        getState().mIsDeleteMode = isDeleteMode;
        if (getState().mIsDeleteMode)
            deletePanel.setVisibility(View.VISIBLE);
        else
            deletePanel.setVisibility(View.GONE);

        this.applyDeleteMode(getState().mIsDeleteMode);
    }

    /**
     * Walks the delete flags from the end and collects the server ids of marked items. Items whose
     * Img_Id is not positive are not sent, but onDeleteFinished still removes them from the local
     * list.
     */
    private void deleteSelected() {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = getState().dataSelectedForDeleteFlagList.length - 1; i >= 0; --i) {
            if (getState().dataSelectedForDeleteFlagList[i]) {
                CommodityImage goods = getState().mCommodityList.get(i);
                if (goods.getImg_Id() > 0) {
                    ids.add("" + goods.getImg_Id());
                }
            }
        }
        // When no server ids were collected, no request is made and the local removal runs as a
        // success. For example, marking only items with id 0 removes them without any network
        // call.
        if (ids.size() <= 0) {
            onDeleteFinished(true, null);
        } else {
            // Deleting changes the list, so the order must be saved before leaving.
            getState().mEditFlag = true;
            commodityManager.deleteCommodities(ids, new WeakReference<HttpDataManager.HttpCallback>(this));
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare, and the actions are inflated only when the screen
        // is editable.
        menu.clear();
        if (getState().mEditable)
            getMenuInflater().inflate(R.menu.menu_commodity_list, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_top) {
            moveToTop();
        } else if (item.getItemId() == R.id.action_new) {
            startActivityForResult(new Intent(this, CommodityEditActivity.class), editRequestCode);
        } else if (item.getItemId() == R.id.action_delete) {
            setDeleteMode(!getState().mIsDeleteMode);
        } else if (item.getItemId() == R.id.action_done) {
            // Done resets the selection to the first row before saving the order.
            getState().mCurrentPosition = 0;
            saveOrder();
        }
        // With unsaved changes, home saves the order instead of navigating, and returns true. The
        // activity finishes later through onCacheCleaned.
        if (item.getItemId() == android.R.id.home) {

            if (!getState().mEditFlag)
                result = super.onOptionsItemSelected(item);
            else {
                saveOrder();
                result = true;
            }
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Passes three lists that line up by index (image URIs, descriptions, prices), plus the
     * starting index, to the slide show.
     */
    private void openSlideShow(int index) {
        Intent slideShowIntent = new Intent(this, SlideShowActivity.class);

        ArrayList<String> images = getImageUrls();
        ArrayList<String> descList = getImageDescriptions();
        ArrayList<String> priceList = getImagePrices();
        // Fill the Intent with the specified data

        slideShowIntent.putExtra("images", images);
        slideShowIntent.putExtra("currentPosition", index);
        slideShowIntent.putExtra("title", this.getResources().getString(R.string.commodity_pictures));
        slideShowIntent.putExtra("imagesDesc", descList);
        slideShowIntent.putExtra("imagesDesc1", priceList);

        startActivity(slideShowIntent);
    }

    private ArrayList<String> getImageUrls() {
        ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < getState().mCommodityList.size(); ++i) {
            if (!TextUtils.isEmpty(getState().mCommodityList.get(i).getImageLocalFilePath())) {
                String uri = getState().mCommodityList.get(i).getImageLocalFilePath();
                if (!uri.startsWith("file://")) {
                    uri = "file://" + uri;
                }
                // The list holds exactly i entries at this point, so add(i, ...) appends.
                images.add(i, uri);

            } else {
                images.add(i, ImageUrls.toAbsoluteUrl(getState().mCommodityList.get(i).getImg_normal()));
            }
        }

        // Return the Image Path's Array
        return images;
    }

    private ArrayList<String> getImageDescriptions() {
        AppState.getInstance().getAccountInfo();
        ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < getState().mCommodityList.size(); ++i) {
            images.add(i, getState().mCommodityList.get(i).getImg_desc());
        }

        return images;
    }

    private ArrayList<String> getImagePrices() {
        AppState.getInstance().getAccountInfo();
        ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < getState().mCommodityList.size(); ++i) {
            images.add(i, getState().mCommodityList.get(i).getPrice());
        }
        return images;
    }

    /**
     * Records the mode and redraws the rows so their select-box panels appear or disappear. On
     * entering delete mode it allocates a fresh all-false flag array sized to the list, which
     * clears earlier marks; leaving keeps the old array.
     */
    public void applyDeleteMode(boolean isDeleteMode) {
        getState().mIsDeleteMode = isDeleteMode;
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (getState().mIsDeleteMode && getState().mCommodityList != null) {
            getState().dataSelectedForDeleteFlagList = new boolean[getState().mCommodityList.size()];
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == editRequestCode) {
                // The "new" action sends no index, so -1 means a new commodity, which is inserted
                // at the top. Any other index replaces the item at that position.
                int index = data.getIntExtra("index", -1);
                CommodityImage newCommodity = (CommodityImage) data.getSerializableExtra("commodity_info");
                if (index < 0)
                    getState().mCommodityList.add(0, newCommodity);
                else
                    getState().mCommodityList.set(index, newCommodity);

                // An insert changes the list size, so the delete flags are reallocated to stay the
                // same length as the list.
                getState().dataSelectedForDeleteFlagList = new boolean[getState().mCommodityList.size()];
                // The returned commodity is marked changed, and the list is marked dirty so
                // leaving triggers saveOrder.
                newCommodity.changeFlag = true;
                getState().mEditFlag = true;
                adapter.notifyDataSetChanged();

            }
        }

    }

    @Override
    public void onStart(String cancelKey) {
        Log.d("CommodityListActivity", "didStartRequest " + cancelKey);
        stateLayout.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String cancelKey, Boolean success, String message, Object parameters) {
        stateLayout.setState(StateView.ViewState.STATE_NULL);
        Log.d("CommodityListActivity", "didFinish " + cancelKey + parameters);
        if (cancelKey.equalsIgnoreCase(EntityManager.commodityDeleteTag)) {

            onDeleteFinished(success, parameters);
        } else if (cancelKey.equalsIgnoreCase(EntityManager.updateCommoditySeqTag)) {
            if (!success) {
                showToast(getString(R.string.update_commodity_failure));
            } else {
                stateLayout.setState(StateView.ViewState.STATE_LOADING);
                startCacheCleanup();

            }
        }
    }

    @Override
    public void onFailure(String cancelKey, int errorCode) {
        Log.d("CommodityListActivity", "didFailRequest " + cancelKey + " code = " + errorCode);
        stateLayout.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + errorCode);
    }

    /**
     * After the failure toast, marked items are still removed locally. Iterating from the end
     * keeps earlier indices valid: with flags [true,false,true] on A,B,C it removes C, then A,
     * leaving B.
     */
    private void onDeleteFinished(boolean success, Object parameters) {
        if (!success) {
            showToast(getString(R.string.delete_commodity_failure));
        }
        for (int i = getState().dataSelectedForDeleteFlagList.length - 1; i >= 0; --i) {
            if (getState().dataSelectedForDeleteFlagList[i]) {
                getState().mCommodityList.remove(i);
            }
        }
        // The list has shrunk, so the flag array is rebuilt to the new size before delete mode is
        // switched off.
        getState().dataSelectedForDeleteFlagList = new boolean[getState().mCommodityList.size()];
        adapter.notifyDataSetChanged();
        setDeleteMode(false);
    }

    /**
     * Acts only when the selection is between 1 and size-1, since index 0 is already on top. For
     * example, A,B,C with the selection at 2 becomes C,A,B, and the selection moves to 0.
     */
    private void moveToTop() {
        if (getState().mCurrentPosition > 0 && getState().mCurrentPosition < getState().mCommodityList.size()) {
            CommodityImage currentCommodity = getState().mCommodityList.get(getState().mCurrentPosition);
            getState().mCommodityList.remove(getState().mCurrentPosition);
            getState().mCommodityList.add(0, currentCommodity);
            getState().mCurrentPosition = 0;
            adapter.setSelectedPosition(getState().mCurrentPosition);
            getState().mEditFlag = true;
            adapter.notifyDataSetChanged();
        }

    }

    private void saveOrder() {

        // An empty list has no order to send, so it goes straight to cache cleanup and then
        // finishes.
        if (getState().mCommodityList.size() <= 0) {
            stateLayout.setState(StateView.ViewState.STATE_LOADING);
            startCacheCleanup();
        } else {
            // Each entry pairs an image id with its new index. For ids 12 and 7 in that order it
            // sends "12=0" and "7=1" for the current merchant entity.
            ArrayList<String> imgSequnes = new ArrayList<String>();
            for (int i = 0; i < getState().mCommodityList.size(); ++i) {
                imgSequnes.add(getState().mCommodityList.get(i).getImg_Id() + "=" + i);
            }
            MerchantEntity2 merchant = AppState.getInstance().getEntity();
            getState().mEditFlag = true;
            commodityManager.updateCommoditySeq(merchant.getEntity_id(), imgSequnes, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    private void finishWithResult() {
        // Only editable callers get the updated list back; otherwise the activity finishes without
        // setting a result.
        if (getState().mEditable) {
            Intent data = new Intent();
            data.putExtra("commodity_list", getState().mCommodityList);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Pending edits are sent first. onCacheCleaned then finishes with the updated list.
        if (getState().mEditFlag)
            saveOrder();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCacheCleaned() {
        stateLayout.setState(StateView.ViewState.STATE_NULL);
        finishWithResult();
    }

    /**
     * Kept by the persistence mechanism so the screen state is held outside the activity's own
     * fields.
     */
    private static class CommodityListState extends BaseActivity.PersistenceState {

        /**
         * Runs parallel to mCommodityList: entry i is true when item i is marked for deletion. Its
         * length must be reset whenever the list size changes.
         */
        public boolean[] dataSelectedForDeleteFlagList;
        private int mCurrentPosition;
        private ArrayList<CommodityImage> mCommodityList;
        private boolean mIsDeleteMode;
        private boolean mEditFlag;
        private boolean mEditable;
    }

    /**
     * Reads delete mode, marks and editability straight from the outer activity's state, so the
     * rows follow the same flags the menu actions change.
     */
    public class CommodityAdapter extends BaseAdapter {

        private ArrayList<CommodityImage> commodities;
        private Context context;
        /**
         * A value of 0 means no limit; this activity passes 0.
         */
        private int maxCount;
        private boolean selectionMode;
        private int selectedPosition;
        private DisplayImageOptions displayOptions;
        private int count;

        public CommodityAdapter(Context context, ArrayList<CommodityImage> commodities, int maxCount) {

            this.commodities = commodities;
            // Fills in the outer activity's imageLoader field.
            CommodityListActivity.this.imageLoader = ImageLoader.getInstance();
            this.maxCount = maxCount;
            count = commodities.size();
            this.context = context;
            displayOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                    .showImageForEmptyUri(R.drawable.ic_image_placeholder)
                    .showImageOnFail(R.drawable.ic_image_placeholder)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public void setSelectionMode(boolean selectionMode) {
            this.selectionMode = selectionMode;
        }

        @Override
        public int getCount() {

            count = commodities.size();
            // For example, maxCount 5 with 8 items shows 5 rows, while maxCount 0 shows all 8.
            if (count < maxCount || maxCount == 0)
                return count;
            else
                return maxCount;
        }

        public CommodityImage getCommodity(int position) {
            // Returns null only for an empty list; otherwise position must be a valid index.
            return commodities != null && commodities.size() > 0 ? commodities.get(position) : null;
        }

        @Override
        public Object getItem(int position) {
            return getCommodity(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CommodityImage commodity = getCommodity(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_goods, parent, false);
                holder.commodityPanel = (RelativeLayout) convertView.findViewById(R.id.commodity_panel);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.good_image_thumbnail);
                holder.description = (TextView) convertView.findViewById(R.id.good_description);
                holder.price = (TextView) convertView.findViewById(R.id.good_price);
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.thumbnail.setPadding(2, 2, 2, 2);
                holder.selectBox = (ImageView) convertView.findViewById(R.id.select_input_box);
                holder.nextButton = (RelativeLayout) convertView.findViewById(R.id.action_next);

                holder.selectBoxPanel = (RelativeLayout) convertView.findViewById(R.id.select_input_box_panel);
                holder.selectedFlag = (ImageView) convertView.findViewById(R.id.selected_flag);

                holder.nextButton.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (commodity.getImg_desc() != null)
                holder.description.setText(commodity.getImg_desc());
            else
                holder.description.setText("");
            String price = commodity.getPrice();
            if (price != null)
                holder.price.setText(price);
            else
                holder.price.setText("");

            // A local thumbnail is decoded from file on the calling thread. Otherwise the remote
            // image goes through ImageLoader, which shows the placeholder for an empty or failed
            // URL.
            if (!StringUtils.isEmpty(commodity.getThumbImageLocalFilePath())) {
                Bitmap bmp = BitmapFactory.decodeFile(commodity.getThumbImageLocalFilePath());
                holder.thumbnail.setImageBitmap(bmp);
            } else {
                String url = commodity.getImg_normal();
                ImageLoader.getInstance().displayImage(url, holder.thumbnail, displayOptions);
            }
            // The selected marker appears only when this row is the selected one, selection mode
            // is on and the screen is editable.
            if (selectedPosition == position && selectionMode && getState().mEditable)
                holder.selectedFlag.setVisibility(View.VISIBLE);
            else
                holder.selectedFlag.setVisibility(View.INVISIBLE);

            final ViewHolder finalHolder = holder;
            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles this row's mark. It relies on the flag array allocated when delete
                    // mode was entered.
                    boolean isSelected = !getState().dataSelectedForDeleteFlagList[position];
                    getState().dataSelectedForDeleteFlagList[position] = isSelected;
                    updateSelectionState(finalHolder, position);
                }
            });

            holder.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In test mode or on a read-only screen, the slide show opens at this adapter
                    // position. Otherwise the commodity and its index go to the editor, and the
                    // result comes back through onActivityResult.
                    if (WNBaseApplication.getInstance().isTestMode() || !getState().mEditable)
                        openSlideShow(position);
                    else {
                        Intent newCommodityIntent = new Intent(CommodityListActivity.this, CommodityEditActivity.class);
                        newCommodityIntent.putExtra("commodity_info", commodity);
                        newCommodityIntent.putExtra("index", position);
                        startActivityForResult(newCommodityIntent, editRequestCode);
                    }
                }
            });

            updateSelectionState(holder, position);
            return convertView;
        }

        /**
         * The select-box panel is visible only in delete mode. The checked icon shows when this
         * row's flag is set, and a null flag array counts as unchecked.
         */
        private void updateSelectionState(ViewHolder holder, int position) {
            if (getState().mIsDeleteMode) {
                holder.selectBoxPanel.setVisibility(View.VISIBLE);
            } else {
                holder.selectBoxPanel.setVisibility(View.GONE);
            }
            if (getState().dataSelectedForDeleteFlagList != null
                    && getState().dataSelectedForDeleteFlagList[position]) {
                holder.selectBox.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_inputboxsel));
            } else {
                holder.selectBox.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_inputbox));
            }
        }

        /**
         * Caches the row's child views so findViewById runs once per inflated row rather than on
         * every bind.
         */
        private class ViewHolder {

            ImageView thumbnail;
            TextView description;
            TextView price;
            RelativeLayout commodityPanel;
            RelativeLayout selectBoxPanel;
            ImageView selectBox;
            RelativeLayout nextButton;
            ImageView selectedFlag;
        }
    }
}
