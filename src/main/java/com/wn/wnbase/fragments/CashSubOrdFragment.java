/*
 * Builds a one-product spot order screen. The product comes in the fragment arguments, and the
 * chosen quantity, delivery type, address id and computed total sit in a persistent state object.
 * refreshView redraws everything on each resume and each quantity change: it recomputes the total
 * from the special price and adds a delivery charge for home delivery below the free-delivery
 * threshold. For delivery with no address yet, it starts an address query whose answer comes back
 * through onResult. Submitting packs ids, the delivery flag and quantity into an EntityProduct for
 * the confirm activity, while onResult also turns a purchase reply into the trade screen or an
 * error.
 */
package com.wn.wnbase.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.AccountDeliveryAddressActivity;
import com.wn.wnbase.activities.CommonTradeActivity;
import com.wn.wnbase.activities.ShoppingCartConfirmActivity;
import com.wn.wnbase.application.WNBaseLogger;
import com.wn.wnbase.managers.CashCommodityManager;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.cart.EntityProduct;
import merchant.catalog.Product;
import merchant.comment.DeliveryAddrResponse;
import merchant.comment.DeliveryAddress;
import merchant.comment.TradeDeadlineResponse;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.task.TaskController;

/**
 * Implements HttpCallback so the managers report request start, result and failure here; onStart
 * puts the content under a loading state and both onResult and onFailure return it to STATE_NULL
 * before handling anything else.
 */
public class CashSubOrdFragment extends BaseFragment implements HttpDataManager.HttpCallback {

    private TextView  purchaseGoodsView,nameView,descView,priceView,quantityView,pickupView,addressTypeView,chargeView;
    private Button amountButton,addButton,subButton;
    private ImageView pictureView;
    private TextView totalPriceView;
    private DecimalFormat priceFormat = new DecimalFormat("0.00");
    private Button submitButton;

    /**
     * The product is stored under "cashOrder", the same key onCreate reads back, and only on first
     * creation.
     */
    public static CashSubOrdFragment newInstance(Product wnCommodity) {
        CashSubOrdFragment fragment = new CashSubOrdFragment();
        Bundle args = new Bundle();
        args.putSerializable("cashOrder", wnCommodity);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fields live in the persistent state returned by getState; onCreate fills them only when
     * savedInstanceState is null, so on a recreated fragment they come from this state rather than
     * from the arguments.
     */
    private static class OrderState extends PersistentState {
        private Product wnCashCommodity;
        private int type;// 0 上门自提 1送货上门
        private String addressID;
        /**
         * Written by refreshView, including the delivery charge when one applies, and read by the
         * submit handler, so it reflects the last refresh.
         */
        private BigDecimal totalPrice;
        /**
         * The add and minus handlers keep this between 0 and the product's stock count.
         */
        private int orderAmount;
    }

    /**
     * The cast holds because createPersistentState below always returns an OrderState.
     */
    public CashSubOrdFragment.OrderState getState() {
        return (CashSubOrdFragment.OrderState) getPersistentState();
    }

    @Override
    protected PersistentState createPersistentState() {
        return new OrderState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        deliveryAddressManager = new CommonAccountManager(this.getLifecycleHelper());
        displayOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(getResources()
                .getDimensionPixelSize(R.dimen.tiny_corner_radius))).showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();
        commodityRepository = new CashCommodityManager(new TaskController());
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                getState().wnCashCommodity = (Product) getArguments().getSerializable("cashOrder");
            }
            // 0 上门自提 1送货上门
            getState().type = (getState().wnCashCommodity).getProduct_is_shipping();
            // A new order starts at quantity 1, or 0 when the product has no stock.
            getState().orderAmount = Integer.valueOf(getState().wnCashCommodity.getProduct_amount()) > 0 ? 1 : 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cash_commodity_order, parent, false);
        // The StateView wraps content_view; it starts as STATE_NULL and switches only through the
        // HTTP callbacks below.
        stateController = new StateView(getActivity(), (RelativeLayout) root.findViewById(R.id.content_view));
        stateController.setState(StateView.ViewState.STATE_NULL);
        bindViews(root);
        return root;
    }

    /**
     * At zero only the minus button turns grey; the plus button's background is set blue only on
     * the positive branch and otherwise keeps what it had.
     */
    private void updateSubButton(int amount) {
        if (amount <= 0) {
            Drawable sub = getResources().getDrawable(R.drawable.find_sub_grey);
            subButton.setBackgroundDrawable(sub);
        } else {
            Drawable sub = getResources().getDrawable(R.drawable.find_sub_blue);
            subButton.setBackgroundDrawable(sub);
            Drawable add = getResources().getDrawable(R.drawable.find_add_blue);
            addButton.setBackgroundDrawable(add);
        }
    }

    private void bindViews(View root) {
        purchaseGoodsView = (TextView) root.findViewById(R.id.purchase_goods);
        nameView = (TextView) root.findViewById(R.id.cash_name);
        descView = (TextView) root.findViewById(R.id.cash_desc);
        priceView = (TextView) root.findViewById(R.id.purchase_price);
        pictureView = (ImageView) root.findViewById(R.id.picture);
        quantityView = (TextView) root.findViewById(R.id.purchase_quantity);
        amountButton = (Button) root.findViewById(R.id.cash_order_amount);
        addButton = (Button) root.findViewById(R.id.cash_order_account_add);
        subButton = (Button) root.findViewById(R.id.cash_order_account_sub);
        chargeView = (TextView) root.findViewById(R.id.charge);
        totalPriceView = (TextView) root.findViewById(R.id.total_price);
        pickupView = (TextView) root.findViewById(R.id.tv_pickup_self);
        String[] pickupTypes = new String[] { "上门自提", "送货上门"};
        // The label array is indexed by the delivery type set in onCreate, so this needs onCreate
        // to have run and a type of exactly 0 or 1; any other value would throw
        // ArrayIndexOutOfBoundsException.
        pickupView.setText(pickupTypes[getState().type]);
        addressTypeView = (TextView) root.findViewById(R.id.delivery_address_type);
        submitButton = (Button) root.findViewById(R.id.cash_order_submit);
        // Called after the lookups because loadImage writes into pictureView.
        loadImage();
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stock is reparsed on every tap; with stock 3 and quantity 2 a tap raises it to
                // 3, and the next tap takes the else branch, shows 3 and the out-of-stock toast
                // without changing the quantity.
                int amount = Integer.valueOf(getState().wnCashCommodity.getProduct_amount());
                if (getState().orderAmount < amount) {
                    getState().orderAmount += 1;
                    refreshView();
                } else {
                    amountButton.setText("" + amount);
                    showToast(getString(R.string.order_product_zero));
                }
            }
        });
        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decrement then clamp: at zero a tap goes to -1 and back to 0, so repeated taps
                // keep 0 but still refresh the view.
                getState().orderAmount -= 1;
                if (getState().orderAmount < 0) {
                    getState().orderAmount = 0;
                }
                refreshView();
            }
        });
        addressTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), AccountDeliveryAddressActivity.class);
                i.putExtra("choose_address", 1);
                startActivityForResult(i, 100);
            }
        });
        //确认订单
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Disabled at once so repeated taps cannot open the confirm screen twice;
                // refreshView on the next resume enables it again when the quantity is above zero,
                // and a failed purchase result enables it too.
                submitButton.setEnabled(false);
                // The product carries the count and the last computed total, which already
                // includes any delivery charge added by refreshView.
                getState().wnCashCommodity.setProduct_total_count(getState().orderAmount);
                getState().wnCashCommodity.setProduct_total_price(getState().totalPrice);
                String isSupport = "0";
                // Any shipping value above zero becomes the flag "1", zero or below becomes "0".
                int support = Integer.valueOf(getState().wnCashCommodity.getProduct_is_shipping());
                if(support > 0){
                    isSupport = "1";
                }else {
                    isSupport = "0";
                }
                EntityProduct productOrderAlone = new EntityProduct();
                // Entity ids come from the product's entity info object, which must be present or
                // these lines fail.
                productOrderAlone.setEntity_id((getState().wnCashCommodity).getCashCommodityEntityInfo().entity_id);
                productOrderAlone.setEntity_account_id((getState().wnCashCommodity).getCashCommodityEntityInfo().entity_account_id);
                productOrderAlone.setIsSupportDelivery(isSupport);
                productOrderAlone.setProduct_id((getState().wnCashCommodity).getProduct_id());
                productOrderAlone.setProductType("spot-product");						// 现货产品
                productOrderAlone.setTotalProductAmount(String.valueOf(getState().orderAmount));
                Bundle bundle = new Bundle();
                // These extra keys and the "spot-product" type must match what
                // ShoppingCartConfirmActivity reads.
                bundle.putSerializable("prodcut_order_alone", productOrderAlone);
                bundle.putString("product_type", "spot-product");

                // 跳转确认现货订单
                Intent intent = new Intent(getActivity(), ShoppingCartConfirmActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Unit special price times quantity; for example "12.5" with quantity 3 gives 12.50 × 3 =
     * 37.50. An empty special price yields 0 whatever the quantity.
     */
    private BigDecimal computeTotalPrice(Product wnCommodity) {
        int amount = getState().orderAmount;
        if (!TextUtils.isEmpty(wnCommodity.getProduct_special_price())) {
            BigDecimal special_price = parsePrice(wnCommodity.getProduct_special_price());
            return special_price.multiply(new BigDecimal(amount));
        } else {
            return new BigDecimal(0);
        }
    }

    private BigDecimal parsePrice(String price) {
        // Empty or null gives a plain 0; otherwise the string is scaled to two decimals rounding
        // half up, so "8" becomes 8.00 and "9.995" becomes 10.00. A non-numeric string makes the
        // BigDecimal constructor throw NumberFormatException.
        return TextUtils.isEmpty(price)?new BigDecimal(0):new BigDecimal(price).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    private void loadImage() {
        // Only the first image is shown; a null or empty image array falls back to the placeholder
        // drawable.
        if (getState().wnCashCommodity.getProduct_images() != null && getState().wnCashCommodity.getProduct_images().length > 0) {
            imageLoader.displayImage(ImageUrls.toAbsoluteUrl(getState().wnCashCommodity.getProduct_images()[0]), pictureView, displayOptions);
        } else {
            pictureView.setImageResource(R.drawable.emptydate);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume redraws quantity and totals and re-enables submit after
        // returning from another activity.
        refreshView();
    }

    private void refreshView() {
        Product wnCashCommodity = getState().wnCashCommodity;
        if (wnCashCommodity != null) {
            nameView.setText(wnCashCommodity.getProduct_name());
            descView.setText(wnCashCommodity.getProduct_desc());
            amountButton.setText("" + getState().orderAmount);
            priceView.setText("￥" + parsePrice(wnCashCommodity.getProduct_special_price()).toString());

            // The total is rebuilt from price and quantity on every refresh before any charge is
            // added, so the delivery charge is never added twice.
            getState().totalPrice = computeTotalPrice(wnCashCommodity);
            BigDecimal threshold = parsePrice(getState().wnCashCommodity.getProduct_delivery_charge_threshold());
            BigDecimal deliveryCharge = parsePrice(wnCashCommodity.getProduct_delivery_charge());
            if (getState().type == 1) {// 送货上门
                // onResult sets addressID only when a default address is found, so without one
                // every refresh queries the addresses again.
                if (getState().addressID == null) {
                    deliveryAddressManager.queryDeliveryAddress(new WeakReference<HttpDataManager.HttpCallback>(this));
                }
                // compareTo returning anything but -1 means total ≥ threshold, so delivery is
                // free. With threshold 50.00, a total of 50.00 is free. A total of 30.00 with
                // charge 5.00 becomes 35.00. An empty threshold parses to 0, making every total
                // free.
                if (getState().totalPrice.compareTo(threshold) != -1) {
                    totalPriceView.setText("合计：" + getState().totalPrice.toString() + "元");
                    chargeView.setText("免配送费");
                } else {
                    chargeView.setText("￥" + deliveryCharge.toString());
                    getState().totalPrice = getState().totalPrice.add(deliveryCharge);
                    totalPriceView.setText("合计：" + getState().totalPrice.toString() + "元");
                }
            } else { // 上门自提，不需要确认收货地址
                totalPriceView.setText("合计：" + getState().totalPrice.toString() + "元");
            }
            updateSubButton(getState().orderAmount);
            // Submit is allowed only for a positive quantity, which also covers out-of-stock
            // products that start at 0.
            if(getState().orderAmount > 0){
                submitButton.setEnabled(true);
            }else{
                submitButton.setEnabled(false);
            }
        }

    }

    private ImageLoader imageLoader;

    private DisplayImageOptions displayOptions;

    private CommonAccountManager deliveryAddressManager;

    private CashCommodityManager commodityRepository;

    private StateView stateController;

    @Override
    public void onStart(String method) {
        WNBaseLogger.debug("CashSubOrdFragment", "didStartRequest" + method);

        // The view may not exist yet, so the loading state is set only when the controller has
        // been created.
        if (stateController != null) {
            stateController.setState(StateView.ViewState.STATE_LOADING);
        }
    }

    @Override
    public void onResult(String method, Boolean successful, String resultInfo, Object result) {
        WNBaseLogger.debug("CashSubOrdFragment", "didStartRequest " + method);
        // Cleared first so the loading state never stays up, whatever method the result is for.
        stateController.setState(StateView.ViewState.STATE_NULL);

        if (method.equalsIgnoreCase("query_delivery_address")) {
            if (successful) {
                // set only when there are no addresses at all
                boolean isDefault = false;
                if (((DeliveryAddrResponse) result).getDelivery_addrs() != null) {
                    DeliveryAddress[] deliveryAddresses = ((DeliveryAddrResponse) result).getDelivery_addrs();
                    if (deliveryAddresses.length > 0) {
                        for (DeliveryAddress deliveryAddress : deliveryAddresses) {
                            // The first address flagged "1" wins and the return skips the fallback
                            // text. If the list is non-empty but none is flagged, isDefault stays
                            // false and the address view keeps its current text.
                            if (deliveryAddress.getIsDefault().equals("1")) {
                                addressTypeView.setText(deliveryAddress.getAddress());
                                getState().addressID = deliveryAddress.getId();
                                return;
                            }
                        }
                    } else {
                        isDefault = true;
                    }
                } else {
                    isDefault = true;
                }
                if (isDefault) {
                    addressTypeView.setText(getString(R.string.findout_prduct_order_pick_merchant));
                }
            } else {
                // A server message is preferred; the generic failure string is used only when none
                // came back.
                if (resultInfo != null) {
                    showToast(resultInfo);
                } else {
                    showToast(getString(R.string.delivery_address_failure));
                }
            }
        }
        // On failure, submit is re-enabled and the message is shown in a dialog, or as a toast
        // when empty. On success the trade screen gets the trade number, the product, source 1005
        // and the payment deadline as a Long, and the host activity closes.
        if (method.equalsIgnoreCase("CashCommodity_purchase")) {
            if (!successful) {
                submitButton.setEnabled(true);
                if (!TextUtils.isEmpty(resultInfo)) {
                    showSubmitError(resultInfo);
                } else {
                    showToast("订单提交失败");
                }
            } else {
                TradeDeadlineResponse wnTradeResponse = (TradeDeadlineResponse) result;

                Intent i = new Intent(getActivity(), CommonTradeActivity.class);
                i.putExtra("trade_no", wnTradeResponse.getTrade_no());
                i.putExtra("object", getState().wnCashCommodity);
                i.putExtra("invoke_source", 1005);
                i.putExtra("trade_end", Long.valueOf(wnTradeResponse.getPayment_deadline()));
                startActivity(i);

                getActivity().finish();
            }
        }
    }

    @Override
    public void onFailure(String method, int code) {
        WNBaseLogger.debug("CashSubOrdFragment", "didFailRequest " + method + " code = " + code);
        stateController.setState(StateView.ViewState.STATE_NULL);
        // The HTTP code is appended to the generic server error so it shows in the toast.
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    /**
     * Shows a titleless dialog from the coupon-confirm layout. The cancel button is hidden, so the
     * only way out is the confirm button, which dismisses the dialog and finishes the host
     * activity.
     */
    private void showSubmitError(String msg) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        ((TextView) dialog.findViewById(R.id.text_title)).setText("提交订单失败");
        ((TextView) dialog.findViewById(R.id.text)).setText(msg);
        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setText("取消");
        button1.setVisibility(View.GONE);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        button1.setVisibility(View.GONE);
        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button2.setText("确定");
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
        dialog.show();
    }

}
