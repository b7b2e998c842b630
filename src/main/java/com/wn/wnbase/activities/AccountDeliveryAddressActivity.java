/*
 * Lists the user's delivery addresses and lets them add, edit or delete one, or set a default.
 * When opened with choose_address equal to 1, it also lets them pick one address and return it.
 * Addresses come from CommonAccountManager, and every response comes back to this activity as the
 * HttpCallback, where the tag decides which change to apply to the list. Row actions only start a
 * request and note the row in pendingDeletePosition or pendingDefaultPosition; the list changes
 * when the successful response arrives. stateHelper shows loading from onStart until onResult or
 * onFailure, and the add button, refreshes and the edit, delete and default taps are ignored
 * during that time.
 */
package com.wn.wnbase.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase.Mode;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import merchant.comment.DeliveryAddrResponse;
import merchant.comment.DeliveryAddress;
import merchant.common.StateView;
import merchant.common.StateView.ViewState;
import com.wn.merchant.R;

public class AccountDeliveryAddressActivity extends BaseActivity implements
		HttpCallback, OnRefreshListener2 {
	/**
	 * Row index waiting for a delete response; -1 means none is pending.
	 */
	private static int pendingDeletePosition = -1;
	/**
	 * Row index to mark as default when an update response succeeds; -1 means none is pending.
	 */
	private static int pendingDefaultPosition = -1;

	public static class AddressState extends PersistenceState {
		/**
		 * Null until the first successful query or the first created address.
		 */
		protected ArrayList<DeliveryAddress> addressList;
		/**
		 * A value of 1 makes each row show its choose button; any other value hides it.
		 */
		protected int chooseAddress;
	}

	public AddressState getState() {
		return (AddressState) this.getPersistence();
	}

	@Override
	protected PersistenceState createPersistence() {
		return new AddressState();
	}

	private PullToRefreshListView listView;
	private AddressAdapter adapter;
	private StateView stateHelper;
	private CommonAccountManager addressManager;

	private Button addButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_receive_address_list);

		this.actionBar.setDisplayHomeAsUpEnabled(true);
		if (this.getIntent() != null
				&& this.getIntent().hasExtra("choose_address")) {
			// Read only when the extra exists; otherwise chooseAddress keeps its default of 0.
			getState().chooseAddress = this.getIntent().getIntExtra(
					"choose_address", 0);
		}

		setTitle(R.string.common_delivery_address);

		addButton = (Button) findViewById(R.id.button_receive_address_create_new);
		// Hidden until a query succeeds, so adding cannot start before the list is known.
		addButton.setVisibility(View.INVISIBLE);
		listView = (PullToRefreshListView) findViewById(R.id.list_receive_address);
		adapter = new AddressAdapter(this);
		listView.setMode(Mode.BOTH);
		// Always-scroll transcript mode moves the list to its end when the data changes, so an
		// appended address comes into view.
		listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);

		addressManager = new CommonAccountManager(getLifecycleTracker());
		stateHelper = new StateView(this,
				(RelativeLayout) findViewById(R.id.content_view));
		addButton
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (stateHelper.getState() != ViewState.STATE_LOADING) {
							Intent intent = new Intent(
									AccountDeliveryAddressActivity.this,
									AccountDeliveryAddressEditActivity.class);
							intent.putExtra("edit_type", "new_address");
							// The count is sent as a string, and is "0" when no list has been
							// loaded.
							if (getState().addressList == null) {
								intent.putExtra("address_count", "0");
							} else {
								intent.putExtra("address_count",
		                                String.valueOf(getState().addressList.size()));
							}
							startActivityForResult(intent, 110);
						}
					}
				});

		// A fresh start, or a restore without a list, loads from the server; otherwise the list
		// already in the state is reused.
		if (savedInstanceState == null || getState().addressList == null) {
			loadAddresses();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatch is on the result code set by the edit screen, not on the request code.
		switch (resultCode) {
		case 100: {
			if (data != null) {
				// create
				DeliveryAddress new_address = (DeliveryAddress) data
						.getSerializableExtra("new_address_data");
				if (getState().addressList == null) {
					getState().addressList = new ArrayList<DeliveryAddress>();
				}
				// The new address is appended locally; no reload from the server follows.
				getState().addressList.add(new_address);
				adapter.notifyDataSetChanged();
			} else {
				// Without data the method returns before calling super.
				return;
			}
		}
			break;
		case 101: {
			if (data != null) {
				// edit
				DeliveryAddress new_address = (DeliveryAddress) data
						.getSerializableExtra("new_address_data");
				// Only consignee, phone and address are copied onto the row with the same id; its
				// default flag is left as it was.
				for (DeliveryAddress address : getState().addressList) {
					if (address.getId().equals(new_address.getId())) {
						address.setConsignee(new_address.getConsignee());
						address.setPhone(new_address.getPhone());
						address.setAddress(new_address.getAddress());
					}
				}
				adapter.notifyDataSetChanged();
			} else {
				return;
			}
		}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadAddresses() {
		addressManager
				.queryDeliveryAddress(new WeakReference<HttpCallback>(this));
	}

	@Override
	protected void onStop() {
		if (addressManager != null) {
			addressManager.cancelAll();
		}

		super.onStop();
	}

	@Override
	public void onStart(String tag) {
		Log.d("AccountDeliveryAddress", "didStartRequest" + tag);
		// Setting LOADING here is what blocks taps and refreshes until the response or failure
		// arrives.
		stateHelper.setState(ViewState.STATE_LOADING);
	}

	@Override
	public void onResult(String tag, Boolean success, String message, Object data) {
		Log.d("AccountDeliveryAddress", "didStartRequest " + tag);
		// Every response, successful or not, returns the view to idle before the tag is checked.
		stateHelper.setState(ViewState.STATE_NULL);
		// Tags are compared ignoring case; a response with any other tag only resets the state.
		if (tag.equalsIgnoreCase("query_delivery_address")) {
			listView.onRefreshComplete();
			if (success == false) {
				if (message != null)
					showToast(message);
				else
					showToast(getString(R.string.delivery_address_failure));

			} else {
				// Rows are appended, so callers clear the list first when they want a full reload.
				if (getState().addressList == null) {
					getState().addressList = new ArrayList<DeliveryAddress>();
				}
				if (((DeliveryAddrResponse) data).getDelivery_addrs() != null) {
					Collections.addAll(getState().addressList,
							((DeliveryAddrResponse) data).getDelivery_addrs());
				}
				adapter.notifyDataSetChanged();
				addButton.setVisibility(View.VISIBLE);
			}
		} else if (tag.equalsIgnoreCase("delete_delivery_address")) {
			if (success == false) {
				if (message != null)
					showToast(message);
				else
					showToast(getString(R.string.delivery_address_del_failure));
			} else {
				// The pending index is removed once and then reset, so a repeated success response
				// cannot remove a second row.
				if (pendingDeletePosition != -1) {
					getState().addressList.remove(pendingDeletePosition);
					pendingDeletePosition = -1;
				}
				adapter.notifyDataSetChanged();
			}
		} else if (tag.equalsIgnoreCase("update_delivery_address")) {
			if (success == false) {
				if (message != null)
					showToast(message);
				else
					showToast(getString(R.string.delivery_address_setdefault_failure));
			} else {
				if (pendingDefaultPosition != -1) {
					// Every row is cleared first, so exactly one address carries "1" after the
					// update.
					for (DeliveryAddress address : getState().addressList) {
						address.setIsDefault("0");
					}
					getState().addressList.get(pendingDefaultPosition)
							.setIsDefault("1");
					pendingDefaultPosition = -1;
					adapter.notifyDataSetChanged();
				}

				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onFailure(String tag, int code) {
		Log.d("AccountDeliveryAddress", "didFailRequest " + tag + " code = "
				+ code);
		// Failures also return to idle, then show the server error text followed by the status
		// code, for example ", code:500".
		stateHelper.setState(ViewState.STATE_NULL);
		showToast(getString(R.string.server_error) + ", code:"
				+ code);
		listView.onRefreshComplete();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Refreshes are ignored while a request is loading; a null stateHelper does not block
		// them.
		if (stateHelper == null
				|| stateHelper.getState() != ViewState.STATE_LOADING) {
			if (getState().addressList != null) {
				getState().addressList.clear();
				adapter.notifyDataSetChanged();
			}
			loadAddresses();
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Pull-up does the same as pull-down: it clears the rows and reloads the whole list.
		if (stateHelper == null
				|| stateHelper.getState() != ViewState.STATE_LOADING) {
			if (getState().addressList != null) {
				getState().addressList.clear();	
				adapter.notifyDataSetChanged();
			}
			loadAddresses();
		}
	}

	class AddressAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public AddressAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// A list that was never loaded counts as empty rather than failing.
			return (getState().addressList == null) ? 0 : getState().addressList.size();
		}

		@Override
		public Object getItem(int position) {
			return getState().addressList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they shift when rows are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DeliveryAddress viewData = getState().addressList
					.get(position);

			AddressViewHolder holder;
			View address_view = convertView;
			// New rows are inflated and given a holder in their tag; recycled rows reuse the
			// holder found there.
			if (address_view == null) {
				// The row is inflated without a parent, so layout params on the item's root are
				// not applied.
				address_view = inflater.inflate(
						R.layout.receive_address_item, null);
				holder = new AddressViewHolder(address_view);
				address_view.setTag(holder);
			} else {
				holder = (AddressViewHolder) address_view.getTag();
			}
			holder.bindItem(viewData, position);
			return address_view;
		}
	}

	class AddressViewHolder {
		public TextView nameView, phoneView;
		public TextView addressView;
		public LinearLayout defaultPane, deletePane, editPane;
		public TextView editText, deleteText;
		public ImageView defaultIcon;
		public Button chooseButton;

		private int position;

		public AddressViewHolder(View itemView) {
			nameView = (TextView) itemView
					.findViewById(R.id.tv_receive_address_person_name);
			phoneView = (TextView) itemView
					.findViewById(R.id.tv_receive_address_person_phone);
			addressView = (TextView) itemView
					.findViewById(R.id.tv_receive_address_person_address);
			defaultPane = (LinearLayout) itemView
					.findViewById(R.id.pane_receive_address_set_default);
			deletePane = (LinearLayout) itemView
					.findViewById(R.id.pane_receive_address_delete);
			editPane = (LinearLayout) itemView
					.findViewById(R.id.pane_receive_address_edit);

			editText = (TextView) itemView.findViewById(R.id.tv_edit);
			deleteText = (TextView) itemView
					.findViewById(R.id.tv_del);

			defaultIcon = (ImageView) itemView.findViewById(R.id.icon_default);
			chooseButton = (Button) itemView.findViewById(R.id.btn_choose_as_delivery);
			// Visibility is set once per inflated row, which holds because chooseAddress is set
			// only in onCreate.
			if (getState().chooseAddress == 1) {
				chooseButton.setVisibility(View.VISIBLE);
			} else {
				chooseButton.setVisibility(View.GONE);
			}
		}

		public void bindItem(DeliveryAddress item, int position) {
			nameView.setText(item.getConsignee());
			phoneView.setText(item.getPhone());
			addressView.setText(item.getAddress());
			// Only the string "1" marks a default; any other value shows the unchecked icon.
			if (item.getIsDefault().equals("1")) {
				defaultIcon.setImageResource(R.drawable.btnselected);
			} else {
				defaultIcon.setImageResource
				(R.drawable.btnuncheck);
			}

			// The position is stored on the holder so that listeners read the row this view
			// currently shows, even after recycling.
			this.position = position;
			// Listeners are rebound on every bind, replacing those from the previous row.
			bindListeners();
		}

		private void bindListeners() {
			defaultPane.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps count only when no request is loading.
					if (stateHelper.getState() == ViewState.STATE_NULL) {
						final int currentPosition = position;
						pendingDefaultPosition = position;
						// An address that is already the default sends no request.
						if (!getState().addressList.get(currentPosition)
								.getIsDefault().equals("1")) {
							addressManager
									.updateDeliveryAddress(getState().addressList
											.get(currentPosition).getId(), null,
											null, null, "",
											new WeakReference<HttpCallback>(
                                                    AccountDeliveryAddressActivity.this));
						}
					}
				}
			});

			deletePane.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (stateHelper.getState() == ViewState.STATE_NULL) {
						final int currPosition = position;
						final DeliveryAddress addressItem = getState().addressList
								.get(currPosition);
						// The default address is refused with a toast and never sent for deletion.
						if (addressItem.getIsDefault().equals("1")) {
							showToast(getString(R.string.delivery_address_cannot_delete));
						} else {
							Log.d("AccountDeliveryAddress",
									"Address at position : " + currPosition
											+ " is removed!");
							// The row is removed later, in onResult, and only when the delete
							// succeeds.
							pendingDeletePosition = currPosition;
							addressManager.deleteDeliveryAddress(
									addressItem.getId(),
									new WeakReference<HttpCallback>(
                                            AccountDeliveryAddressActivity.this));
						}
					}
				}
			});

			editPane.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (stateHelper.getState() == ViewState.STATE_NULL) {
						final int currPosition = position;
						// edit
						Intent intent = new Intent(
								AccountDeliveryAddressActivity.this,
								AccountDeliveryAddressEditActivity.class);
						intent.putExtra("edit_type", "edit_address");
						Bundle bundle = new Bundle();
						// The edit screen gets the full address; its result code 101 is handled in
						// onActivityResult.
						bundle.putSerializable(
								"original_address",
								getState().addressList
										.get(currPosition));
						intent.putExtras(bundle);

						startActivityForResult(intent, 111);
					}
				}
			});

			chooseButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Choosing works only in choose mode and, unlike the other row actions, does
					// not check the loading state.
					if(getState().chooseAddress == 1){
						final int currPosition = position;
						DeliveryAddress address = getState().addressList.get(currPosition);
						Intent data = new Intent();
						data.putExtra(
								"choosed_address_phone",
								address.getPhone());
						data.putExtra(
								"choosed_address_name",
								address.getConsignee());
						data.putExtra(
								"choosed_address",
								address.getAddress());
						data.putExtra(
								"choosed_address_id",
								address.getId());
						// Result code 102 returns the phone, consignee, address text and id under
						// the choosed_address keys, then the screen closes.
						setResult(102, data);
						AccountDeliveryAddressActivity.this.finish();
					}
				}
			});
		}
	}
}
