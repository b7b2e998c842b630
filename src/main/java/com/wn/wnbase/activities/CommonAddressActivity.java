/*
 * Shows the saved common addresses in a list whose last row adds a new one, and lets the user pick
 * rows and delete them. Tapping a row, or the add row, opens CommonAddressEditActivity for result;
 * a successful result reloads the list from AppState. The address list and the per-row delete
 * flags live in the AddressState object from getState(), so the adapter, the row holders and the
 * delete code all read and write the same data. The options menu toggles delete mode, which shows
 * the cancel/delete panel and the row select boxes. The flags array must be rebuilt whenever the
 * list size changes, because rows index it by position.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.wnbase.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import merchant.storage.CommonAddressStore;
import com.wn.merchant.R;
import merchant.session.AddressInfo;
import merchant.session.AppState;

/**
 * Hosts the address list; row holders and the adapter are inner classes that read this activity's
 * state and deleteMode directly.
 */
public class CommonAddressActivity extends BaseActivity {
    private static final String TAG = "CommonAddressActivity";

    /**
     * Persisted state kept for the activity: the displayed addresses and one delete flag per
     * address, index-aligned with mAddressList.
     */
    protected static class AddressState extends PersistenceState {
        private ArrayList<AddressInfo> mAddressList;
        /**
         * Length must equal mAddressList.size(); it is recreated on entering delete mode, after an
         * edit result and after deletion, and stays null until one of those runs.
         */
        public boolean [] dataSelectedForDeleteFlagList;
    }

    /**
     * Read by AddressViewHolder.bindData to decide whether rows show their select box.
     */
    private boolean deleteMode;
    private LinearLayout deleteButtonsPanel;

    private ListView addressListView;
    private AddressAdapter addressAdapter;

    public AddressState getState() {
        return (AddressState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new AddressState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_address);
        setupActionBar();

        // Checked before any view is wired, so with no saved addresses the activity closes without
        // ever setting an adapter.
        if (AppState.getInstance().getCommonUseAddress() == null || AppState.getInstance().getCommonUseAddress().size() <= 0) {
            // Nothing to show without saved addresses.
            finish();
            return ;
        } else {
            setTitle(getString(R.string.common_address));
        }

        addressListView = (ListView) findViewById(R.id.common_address_list_view);
        addressAdapter = new AddressAdapter();

        // Only a fresh start takes the list reference from AppState; on recreation the list
        // already held in the AddressState object is used.
        if(savedInstanceState == null) {
            getState().mAddressList = AppState.getInstance().getCommonUseAddress();
        }

        addressListView.setAdapter(addressAdapter);

        addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean isAdd = false;
                // getItem returns null only for the trailing add row, so a null here means
                // "create". With 3 addresses, position 3 is that row.
                AddressInfo address = (AddressInfo) addressAdapter.getItem(position);
                if (address == null) {
                    // The last row adds a new address.
                    isAdd = true;
                    address = new AddressInfo();
                    // A new address starts with the account's city code as its city name and the
                    // current time in milliseconds as its ID.
                    address.setCityName(AppState.getInstance().getAccountInfo().getCityCode());
                    address.setAddressID(DateTimeUtils.toMillis(new Date()));
                }

                Intent intent = new Intent(CommonAddressActivity.this, CommonAddressEditActivity.class);

                intent.putExtra("address", address);
                intent.putExtra("isadd", isAdd);
                // Request code 1000 is the one onActivityResult checks before reloading the list.
                startActivityForResult(intent, 1000);
            }
        });

        deleteButtonsPanel = (LinearLayout) findViewById(R.id.delete_buttons_panel);
        TextView cancelBtn = (TextView) findViewById(R.id.cancel_button);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeleteMode(false);
            }
        });

        TextView deleteBtn = (TextView) findViewById(R.id.delete_button);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmDialog();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK ) {

            // Copies AppState's current addresses into the existing list object, so the adapter
            // keeps the same backing list, then sizes a fresh flags array to match, which clears
            // any selection.
            if (requestCode == 1000 ) {
                getState().mAddressList.clear();
                getState().mAddressList.addAll(AppState.getInstance().getCommonUseAddress());
                getState().dataSelectedForDeleteFlagList = new boolean[getState().mAddressList.size()];
                addressAdapter.notifyDataSetChanged();

                Log.d(TAG, "reload address list");
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps the delete action from being added again each time the menu is
        // prepared.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_delete, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // The menu item toggles delete mode; the panel's cancel button only turns it off.
            setDeleteMode(!deleteMode);
            return true;
        }
        return false;
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder;
        // The builder gets a Holo light dialog theme through a ContextThemeWrapper instead of the
        // activity's own theme.
        builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.delete_confirm));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteSelectedAddresses();
            }
        });
        // The negative button only closes the dialog and leaves the selection as it is.
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setDeleteMode(boolean mode) {
        deleteMode = mode;

        if(this.deleteMode) {
            deleteButtonsPanel.setVisibility(View.VISIBLE);
        }else {
            deleteButtonsPanel.setVisibility(View.GONE);
        }

        // logout stores the mode again, redraws the rows so select boxes appear or hide, and on
        // entering delete mode gives every row a cleared flag.
        logout(deleteMode);
    }

    /**
     * Requires dataSelectedForDeleteFlagList to be set, which happens when delete mode is entered.
     * Example: flags [true, false, true] collect indexes [0, 2], then 2 and 0 are removed in that
     * order.
     */
    public void deleteSelectedAddresses() {
        List<Integer> selectedItems = new ArrayList<Integer>();
        for(int i = 0; i < getState().dataSelectedForDeleteFlagList.length; ++i) {
            if (getState().dataSelectedForDeleteFlagList[i]) {
                selectedItems.add(i);
            }
        }

        // Remove from the end so earlier indexes stay valid.
        for (int i = selectedItems.size() - 1; i >= 0; --i) {
            int pos = selectedItems.get(i);
            Long addr_id = getState().mAddressList.get(pos).getAddressID();
            // Each address is removed from the store by its ID, and AppState is reloaded after
            // every single deletion, not once at the end.
            CommonAddressStore.getInstance().deleteCommonAddress(addr_id);
            AppState.getInstance().loadCommonAddress();
            getState().mAddressList.remove(pos);
        }

        // The list is shorter now, so the flags are rebuilt at the new size and all rows start
        // unselected.
        getState().dataSelectedForDeleteFlagList = new boolean[getState().mAddressList.size()];
        addressAdapter.notifyDataSetChanged();
    }

    /**
     * Runs the adapter refresh before the flags are rebuilt; both happen in the same call, before
     * the list is drawn again.
     */
    public void logout(boolean deleteMode) {
        this.deleteMode = deleteMode;
        if (addressAdapter != null) {
            addressAdapter.notifyDataSetChanged();
        }
        // Flags are only rebuilt when entering delete mode; leaving it keeps the old array.
        if (this.deleteMode && getState().mAddressList != null) {
            getState().dataSelectedForDeleteFlagList = new boolean[getState().mAddressList.size()];
        }
    }

    /**
     * Holds one row's views; position is updated whenever the row is reused, so the click listener
     * always toggles the flag of the row now shown.
     */
    class AddressViewHolder {

        int position;
        /* list item views */
        private ImageView operateIcon;
        private TextView addressNameLabel;
        private ImageView selectBox;
        private int viewType;

        AddressViewHolder(View view, int position) {
            this.position = position;

            operateIcon = (ImageView) view.findViewById(R.id.operate_icon);
            addressNameLabel = (TextView) view.findViewById(R.id.address_name_label);
            selectBox = (ImageView) view.findViewById(R.id.select_input_box);

            selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads this.position when clicked, not the position given to the constructor,
                    // so a recycled row toggles the right entry.
                    boolean newValue = !getState().dataSelectedForDeleteFlagList[AddressViewHolder.this.position];
                    getState().dataSelectedForDeleteFlagList[AddressViewHolder.this.position] = newValue;

                    updateSelectBox();

                }
            });
        }

        /**
         * viewType 0 is an address row and 1 is the add row; address is null for the add row,
         * which is why the label code checks viewType before reading it.
         */
        public void bindData(int viewType, AddressInfo address) {

            if (address != null)
                Log.d(TAG, "Set lang " + address.getAddressName() + " " + address.getLat());
            this.viewType = viewType;

            /* initialize views visibility */
            if (this.viewType == 0) {
                // Select boxes are only handled on address rows; in delete mode their icon is
                // refreshed from the current flag.
                if (deleteMode) {
                    selectBox.setVisibility(View.VISIBLE);

                    updateSelectBox();
                } else {
                    selectBox.setVisibility(View.GONE);
                }
            }

            if (this.viewType == 1) {
                addressNameLabel.setText(getString(R.string.add_caption));
                operateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_new_dark));
            } else {
                // The label is the name alone without a city, "name(city)" without a street
                // address, or "name(cityaddress)" with both; for example name "Home", city "C" and
                // address "A" give "Home(CA)".
                if (TextUtils.isEmpty(address.getCityName())) {
                    addressNameLabel.setText(address.getAddressName());
                } else {
                    if (TextUtils.isEmpty(address.getAddress())) {
                        addressNameLabel.setText(address.getAddressName() + "(" + address.getCityName() +")");
                    } else {
                        addressNameLabel.setText(address.getAddressName() + "(" + address.getCityName() + address.getAddress() +")");
                    }
                }
                operateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
            }
        }

        private void updateSelectBox() {
            // Indexes the flags by the holder's current position, so the array must exist and be
            // at least as long as the address list.
            boolean value = getState().dataSelectedForDeleteFlagList[position];
            if(value) {
                selectBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputboxsel));
            } else {
                selectBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputbox));
            }
        }
    }

    /**
     * Adapter over getState().mAddressList with one extra trailing row; the two view types let the
     * list keep address rows and the add row in separate recycle pools.
     */
    public class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getState().mAddressList.size() + 1; // extra row for adding a new address.
        }

        @Override
        public int getViewTypeCount() {
            return 2; // Normal row and add row.
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position is the add row; with 3 addresses, getCount() is 4 and
            // position 3 gets type 1.
            return position == getCount() - 1 ? 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            if (getItemViewType(position) == 1) {
                return null;
            }
            // Positions before the last map straight onto list indexes.
            return getState().mAddressList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AddressViewHolder viewHolder;
            View view;
            if (convertView == null) {
                // A newly inflated row gets a holder bound to this position, and the holder is
                // stored as the view's tag so a recycled view can find it again.
                view = getLayoutInflater().inflate(R.layout.common_address_list_view_item, null);
                viewHolder = new AddressViewHolder(view, position);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (AddressViewHolder) view.getTag();
                // A recycled row now shows another position.
                viewHolder.position = position;
            }

            viewHolder.bindData(getItemViewType(position),
                                (AddressInfo) getItem(position));
            return view;
        }
    }
}
