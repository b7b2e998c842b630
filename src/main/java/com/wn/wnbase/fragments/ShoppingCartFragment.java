/*
 * Shows the shopping cart as one list row per shop; each row lists that shop's products with
 * selection boxes, a delivery-fee notice and per-shop subtotals. Cart data comes from
 * ShoppingCartManager requests whose replies arrive in onResult, while selection and totals live
 * in the CartManager singleton. A listener registered on that singleton reacts in two ways:
 * onCartChanged refreshes the rows, the select-all box and the footer, and onCartRefreshed sends
 * the cart to the server. Each resume and each finished cart update clears both the local list and
 * the singleton, then queries the cart again, so the list is rebuilt from a fresh server reply.
 */
package com.wn.wnbase.fragments;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.activities.ShoppingCartConfirmActivity;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.ShoppingCartManager;
import com.wn.wnbase.util.NumberUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.cart.CartProduct;
import merchant.cart.CartSummary;
import merchant.cart2.CartManager;
import merchant.cart3.CartProductView;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.response.CartCheckResponse;

public class ShoppingCartFragment extends BaseFragment implements HttpCallback {
	private ListView cartList;
	private TextView totalPriceView;
	private Button settlementButton;
	private CheckBox chooseAllBox;

	private CartAdapter cartAdapter;
	private ShoppingCartManager cartManager;
	private StateView stateView;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		cartManager = new ShoppingCartManager(getLifecycleHelper());
		imageLoader = ImageLoader.getInstance();
		// Product images get rounded corners, show a placeholder for empty or failed URIs, and are
		// cached in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	public CartState getCartState() {
		// The cast holds because createPersistentState builds a CartState.
		return (CartState) getPersistentState();
	}

	@Override
	protected PersistentState createPersistentState() {
		CartState persistentState = new CartState();
		// Starting with an empty list lets the adapter count rows and the click loops iterate
		// before the first query returns.
		persistentState.cartProducts = new ArrayList<CartSummary>();
		return persistentState;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_shopping_cart, container, false);

		stateView = new StateView(getActivity(), (RelativeLayout) view.findViewById(R.id.container));
		stateView.setState(StateView.ViewState.STATE_NULL);

		chooseAllBox = (CheckBox) view.findViewById(R.id.choose_all);
		// Checking selects only products whose online flag is 1; unchecking deselects every
		// product, online or not.
		chooseAllBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Suppresses the "select all" box refresh while every product is toggled
				getCartState().isChooseAll = true;
				for (CartSummary cartSummary : getCartState().cartProducts) {
					for (CartProduct cartProduct : cartSummary.getCartProducts()) {
						if (chooseAllBox.isChecked()) {
							if (cartProduct.getCart_product_online() == 1) {
								CartManager.getInstance().selectProduct(cartSummary.getCart_entity_id(),cartProduct.getCart_id());
							}
						} else {
							CartManager.getInstance().deselectProduct(cartSummary.getCart_entity_id(),cartProduct.getCart_id());
						}
					}
				}
				// Reset after the loop so later cart changes resume syncing the box with the real
				// selection state.
				getCartState().isChooseAll = false;
			}
		});
		settlementButton = (Button) view.findViewById(R.id.settlement);
		settlementButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the confirm screen only when CartManager counts at least one selected item
				// across all shops; otherwise it shows a toast.
				if (CartManager.getInstance().getTotalQuantity(getCartState().cartProducts) > 0) {
					startActivity(new Intent(getActivity(), ShoppingCartConfirmActivity.class));
				} else {
					showToast("请选择要结算的商品");
				}
			}
		});

		totalPriceView = (TextView) view.findViewById(R.id.total_price);
		// The footer starts at zero until the first query result runs refreshSummary.
		totalPriceView.setText(Html.fromHtml("总计:<font color=\"#ff0000\">￥0.00</font>"));

		cartList = (ListView) view.findViewById(R.id.cart_list);

		cartAdapter = new CartAdapter();
		cartList.setAdapter(cartAdapter);
		// The singleton holds this listener, which captures the fragment's views; onDestroyView
		// clears it.
		CartManager.getInstance().setListener(new CartManager.CartListener() {

			@Override
			public void onCartChanged() {
				cartAdapter.notifyDataSetChanged();
				// While a select-all loop is running, the box keeps the user's click instead of
				// being recomputed from the selection.
				if (!getCartState().isChooseAll) {
					boolean isAllSelected = CartManager.getInstance().isAllSelected(getCartState().cartProducts);
					chooseAllBox.setChecked(isAllSelected);
				}
				refreshSummary();

				// After the rows and footer are redrawn, CartManager recomputes its total count
				// from the same shop list.
				CartManager.getInstance().updateTotalCount(getCartState().cartProducts);
			}

			@Override
			public void onCartRefreshed() {
				// Pushes the cart to the server; the reply comes back to onResult as cart_update
				// and triggers a fresh query.
				cartManager.updateCart(new WeakReference<HttpCallback>(ShoppingCartFragment.this));
			}
		});
		return view;
	}

	/**
	 * Rows are read straight from the persistent state list, so any change to that list must be
	 * followed by notifyDataSetChanged.
	 */
	private class CartAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getCartItem(position);
		}

		@Override
		public int getCount() {
			return getCartState().cartProducts.size();
		}

		public CartSummary getCartItem(int position) {
			return getCartState().cartProducts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CartItemHolder holder;
			// Row views are recycled, and the holder caches their child lookups; bind redraws
			// every field each time.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_shopping_cart, null);
				holder = new CartItemHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (CartItemHolder) convertView.getTag();
			}
			holder.bind(position);
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			// The select-all box is hidden while the cart is empty and shown once any shop row
			// exists.
			if (chooseAllBox != null) {
				if (getCartState().cartProducts == null || getCartState().cartProducts.size() <= 0) {
					chooseAllBox.setVisibility(View.GONE);
				} else {
					chooseAllBox.setVisibility(View.VISIBLE);
				}
			}
			super.notifyDataSetChanged();
		}

		private class CartItemHolder {

			private final CheckBox shopCheck;
			private final TextView entityName;
			private final LinearLayout deliveryLayout;
			private final TextView deliveryText;

			private final LinearLayout productLayout;

			private final TextView countDeliveryAmount;
			private final TextView countDeliveryCash;
			private final TextView countPickupAmount;
			private final TextView countPickupCash;

			private final LinearLayout countLayout;
			private final RelativeLayout countDeliveryLayout;
			private final RelativeLayout countPickupLayout;

			public CartItemHolder(View v) {
				shopCheck = (CheckBox) v.findViewById(R.id.shop_check);
				entityName = (TextView) v.findViewById(R.id.entity_name);
				deliveryLayout = (LinearLayout) v.findViewById(R.id.layout_delivery);
				deliveryText = (TextView) v.findViewById(R.id.entity_delivery);
				productLayout = (LinearLayout) v.findViewById(R.id.layout_product);
				countLayout = (LinearLayout) v.findViewById(R.id.layout_count);
				countDeliveryLayout = (RelativeLayout) v.findViewById(R.id.layout_count_delivery);
				countDeliveryAmount = (TextView) v.findViewById(R.id.count_delivery_amount);
				countDeliveryCash = (TextView) v.findViewById(R.id.count_delivery_cash);
				countPickupLayout = (RelativeLayout) v.findViewById(R.id.layout_count_pickup);
				countPickupAmount = (TextView) v.findViewById(R.id.count_pickup_amount);
				countPickupCash = (TextView) v.findViewById(R.id.count_pickup_cash);
			}

			private void bind(int pos) {
				final CartSummary cartSummary = getCartItem(pos);
				// The shop box is checked when CartManager reports every product of that shop
				// selected.
				shopCheck.setChecked(CartManager.getInstance().isEntityFullySelected(cartSummary));
				shopCheck.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						for (CartProduct cartProduct : cartSummary.getCartProducts()) {
							// As with select-all, checking selects only online products and
							// unchecking deselects them all.
							if (shopCheck.isChecked()) {
								if (cartProduct.getCart_product_online() == 1) {
									CartManager.getInstance().selectProduct(cartSummary.getCart_entity_id(),cartProduct.getCart_id());
								}
							} else {
								CartManager.getInstance().deselectProduct(cartSummary.getCart_entity_id(),cartProduct.getCart_id());
							}
						}
					}
				});
				entityName.setText(cartSummary.getCart_entity_name());
				entityName.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, EntityActivity.class);
						// The shop id arrives as a string and is converted by NumberUtil.parseId
						// before it is passed to EntityActivity.
						intent.putExtra("entity_id", NumberUtil.parseId(cartSummary.getCart_entity_id()));
						startActivity(intent);
					}
				});
				// Only shops whose service flag is the string "1" show the free-delivery threshold
				// line.
				if (cartSummary.getCart_entity_is_service().equals("1")) {
					deliveryLayout.setVisibility(View.VISIBLE);
					String cartEntityDeliveryCharge = cartSummary.getCart_entity_delivery_charge_threshold();
					deliveryText.setText(Html.fromHtml("购买送货上门商品满<font color=\"#ff0000\">" + cartEntityDeliveryCharge
							+ "元</font>免配送费"));
				} else {
					deliveryLayout.setVisibility(View.GONE);
				}

				// The row may be recycled from another shop, so its old product views are dropped
				// before this shop's are added.
				productLayout.removeAllViews();
				for (CartProduct cartProduct : cartSummary.getCartProducts()) {
					final CartProductView productView = new CartProductView(getActivity());
					productView.setCartData(getCartState().cartProducts, cartSummary, cartProduct);
					productView.setLoaders(imageLoader, imageOptions);
					productView.bind(new CartProductView.CartActionListener() {

						@Override
						public void updateAmount(String id, String entityId) {
							CartManager.getInstance().setCartAmount(id, entityId);
						}

						@Override
						public void removeCart(String id, String entityId) {
							// The product is marked in CartManager first; confirming the dialog
							// then sends the cart update.
							CartManager.getInstance().selectCart(id, entityId);

							showDeleteDialog();
						}
					});
					productLayout.addView(productView);
				}

				// Both counts come from CartManager and are shown as they are returned:
				// countDelivery is paired with getEntityTotal and countPickup with
				// getEntityTotalPrice.
				int countDelivery = CartManager.getInstance().getEntityAmount(cartSummary);
				int countPickup = CartManager.getInstance().getEntityQuantity(cartSummary);

				// For example, countDelivery 2 and countPickup 0 show the count block with the
				// delivery line "x2" and its total, and hide the pickup line.
				if (countDelivery + countPickup > 0) {
					countLayout.setVisibility(View.VISIBLE);
					countDeliveryLayout.setVisibility(countDelivery > 0 ? View.VISIBLE : View.GONE);
					if (countDelivery > 0) {
						countDeliveryAmount.setText("x" + countDelivery);
						countDeliveryCash.setText(Html.fromHtml("总计:<font color=\"#ff0000\">￥"
								+ CartManager.getInstance().getEntityTotal(cartSummary) + "</font>"));
					}
					countPickupLayout.setVisibility(countPickup > 0 ? View.VISIBLE : View.GONE);
					if (countPickup > 0) {
						countPickupAmount.setText("x" + countPickup);
						countPickupCash.setText(Html.fromHtml("总计:<font color=\"#ff0000\">￥"
								+ CartManager.getInstance().getEntityTotalPrice(cartSummary) + "</font>"));
					}
				} else {
					countLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * A title-less confirm dialog: cancel only dismisses it, and confirm sends updateCart before
	 * dismissing.
	 */
	private void showDeleteDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View container = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_confirm, null);
		TextView tipView = (TextView) container.findViewById(R.id.message);
		tipView.setText("确认删除选中的商品吗?");
		Button cancelButton = (Button) container.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button confirmButton = (Button) container.findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cartManager.updateCart(new WeakReference<HttpCallback>(ShoppingCartFragment.this));
				dialog.dismiss();
			}
		});

		dialog.setContentView(container);
		dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Selection in the singleton, the select-all box and the local list are all reset before
		// the new query, so stale rows never mix with the reply.
		CartManager.getInstance().clearCarts();
		chooseAllBox.setChecked(false);
		getCartState().cartProducts.clear();
		cartAdapter.notifyDataSetChanged();
		cartManager.queryCart(new WeakReference<HttpCallback>(this));
	}

	@Override
	public void onDestroyView() {
		CartManager.getInstance().setListener(null);
		super.onDestroyView();
	}

	@Override
	public void onStart(String method) {
		stateView.setState(StateView.ViewState.STATE_LOADING);
	}

	@Override
	public void onResult(String method, Boolean success, String message, Object resultContent) {
		// Any reply ends the loading state that onStart set.
		stateView.setState(StateView.ViewState.STATE_NULL);

		if (method.equalsIgnoreCase("cart_query")) {
			if (!success) {
				showToast(TextUtils.isEmpty(message) ? "获取数据失败" : message);
			} else {
				CartCheckResponse cartCheckResponse = (CartCheckResponse) resultContent;
				getCartState().account_is_special_skill = cartCheckResponse.account_is_special_skill;
				CartManager.getInstance().setCartCount(cartCheckResponse.cart_product_amount);
				// Products are appended only when the reply has some; the list was cleared before
				// the query was sent.
				if (cartCheckResponse.cart_products.length > 0) {
					Collections.addAll(getCartState().cartProducts, cartCheckResponse.cart_products);
				}
				// The adapter refresh and footer update are posted to the UI thread because they
				// touch views.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						cartAdapter.notifyDataSetChanged();
						refreshSummary();
					}
				});

			}
		}

		// Runs on success and on failure alike: the list and singleton are cleared and the cart is
		// queried again, so rows match the server.
		if (method.equalsIgnoreCase("cart_update")) {
			if (!success) {
				showToast(TextUtils.isEmpty(message) ? "数据同步失败" : message);
			}
			getCartState().cartProducts.clear();
			cartAdapter.notifyDataSetChanged();
			CartManager.getInstance().clearCarts();
			cartManager.queryCart(new WeakReference<HttpCallback>(this));
		}
	}

	private void refreshSummary() {
		// A quantity of 3 labels the button "结算(3)"; zero shows the bare label.
		int quantity = CartManager.getInstance().getTotalQuantity(getCartState().cartProducts);
		if (quantity > 0) {
			settlementButton.setText("结算(" + quantity + ")");
		} else {
			settlementButton.setText("结算");
		}
		String totalPrice = CartManager.getInstance().getTotalPrice(getCartState().cartProducts);
		totalPriceView.setText(Html.fromHtml("总计:<font color=\"#ff0000\">￥" + totalPrice + "</font>"));
	}

	@Override
	public void onFailure(String method, int romOrHttpCode) {
		stateView.setState(StateView.ViewState.STATE_NULL);
		// The toast includes the request method name as well as the error code.
		showToast(getString(R.string.server_error) + ", " + method + "  code:" + romOrHttpCode);
	}

	/**
	 * Kept as persistent state so the product list and flags survive view recreation; isChooseAll
	 * is true only during a select-all loop.
	 */
	protected static class CartState extends PersistentState {
		private String account_is_special_skill;
		private List<CartSummary> cartProducts;
		private boolean isChooseAll = false;
	}

}
