/*
 * Shows the order confirmation screen, either for the whole shopping cart or for one product
 * bought on its own, and turns the user's confirmation into a purchase request followed by the
 * payment screen. onCreate reads the optional single product and its type from the intent, then
 * asks the cart manager to confirm that product or the cart. The answers arrive through the
 * HttpCallback methods and are told apart by tag. A cart_confirm answer fills the per-store list
 * and the total; when a delivery address is required, it also triggers an address query whose
 * default entry feeds the delivery range check. The submit button routes by purchase type to one
 * of five managers, a successful purchase opens the payment activity, and that activity's result
 * opens a dialog leading to order history.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.order.AccountOrderHistoryActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.CashCommodityManager;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.CouponsManager;
import com.wn.wnbase.managers.PublicWelfareManager;
import com.wn.wnbase.managers.SecKillManager;
import com.wn.wnbase.managers.ShoppingCartManager;
import com.wn.wnbase.util.AddressDistanceChecker;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.cart.CartProduct;
import merchant.cart.CartSummary;
import merchant.cart.EntityProduct;
import merchant.cart2.CartManager;
import merchant.cart3.CartProductConfirmView;
import merchant.comment.DeliveryAddrResponse;
import merchant.comment.DeliveryAddress;
import merchant.comment.TradeDeadlineResponse;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.response.CartInfoResponse;
import merchant.response.PaymentResponse;

/**
 * The activity receives every request callback itself. Each manager gets a WeakReference to it,
 * and onResult separates the responses only by their tag strings, compared case-insensitively.
 */
public class ShoppingCartConfirmActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    /**
     * The confirm requests made in onCreate and the cart purchase both go through this manager.
     */
    private ShoppingCartManager cartConfirmManager;
    private CommonAccountManager deliveryAddressManager;
    /**
     * The four purchase managers below are created lazily in submitPurchase, only for the purchase
     * type in use, and reused on later taps of the submit button.
     */
    CashCommodityManager spotProductPurchaseManager;
    SecKillManager seckillPurchaseManager;
    CouponsManager voucherPurchaseManager;
    PublicWelfareManager publicWelfarePurchaseManager;

    //data
    private EntityProduct productOrder;
    /**
     * Set to this activity in onCreate after initViews. The adapter's bind reads it to build
     * product rows, which only happens once the list has entries.
     */
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    //view
    private StateView stateViewHelper;
    private Button submitButton;
    private TextView totalCashView;
    private ListView productListView;
    private CartProductAdapter cartProductAdapter;

    private RelativeLayout addressLayout;
    private TextView consigneeNameView;
    private TextView consigneePhoneView;
    private TextView consigneeAddressView;

    // view state
    protected static class CartConfirmState extends PersistenceState {
        /**
         * Equals 1 when the confirm response asks for a delivery address. The submit handler then
         * requires addressId; for any other value it submits "0" as the delivery id.
         */
        private int is_select_delivery_addr;
        /**
         * Id and text of the chosen address, set from the default entry of the address query or
         * from the address picker result. The text is what the range check measures from.
         */
        private String addressId;
        private String address;
        /**
         * One summary per store, appended from the confirm response. The adapter, the range check
         * and the product type lookups all read this list.
         */
        private List<CartSummary> cartProducts; // 产品集合
        /**
         * Passed to the payment screen by string concatenation, so a total of 12.5 arrives as
         * "12.5" and 12.0 as "12.0", unlike the two-decimal text shown on screen.
         */
        private double total_cash; //总计现金(元)
        private String total_gold;  //总计金币
        /**
         * Stays 0 when the intent has no product_type extra or names an unknown type, so such a
         * screen submits a cart purchase.
         */
        private int purchaseAloneType;  //0-shopping cart, 1-spot-product, 2-seckill, 3-coupon, 4-public-welfare
    }

    /**
     * The cast only holds because createPersistence below builds this subclass as the persistence
     * object.
     */
    public ShoppingCartConfirmActivity.CartConfirmState getCartState() {
        return (ShoppingCartConfirmActivity.CartConfirmState) getPersistence();
    }


    @Override
    protected PersistenceState createPersistence() {
        // The list is created here so the adapter and the type lookups can iterate it before any
        // response arrives.
        ShoppingCartConfirmActivity.CartConfirmState state = new ShoppingCartConfirmActivity.CartConfirmState();
        state.cartProducts = new ArrayList<>();
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single product in the intent switches the screen to single-product mode. It is
        // confirmed instead of the cart, and purchase types 1 to 4 read its ids and amount when
        // submitting.
        Intent intent = getIntent();
        if(intent!=null) {
            if(intent.hasExtra("prodcut_order_alone")) {
                productOrder = (EntityProduct) intent.getSerializableExtra("prodcut_order_alone");
            }
            if(intent.hasExtra("product_type")) {
                // Reset to the cart type first, so a string matching none of the four names below
                // falls back to 0. For example, "Seckill" gives 2 and "gift" gives 0.
                getCartState().purchaseAloneType = 0;
                String type = intent.getStringExtra("product_type");
                if (type.equalsIgnoreCase("spot-product")) {
                    getCartState().purchaseAloneType = 1;
                } else if (type.equalsIgnoreCase("seckill")) {
                    getCartState().purchaseAloneType = 2;
                } else if (type.equalsIgnoreCase("coupon")) {
                    getCartState().purchaseAloneType = 3;
                } else if (type.equalsIgnoreCase("public-welfare")){
                    getCartState().purchaseAloneType = 4;
                }
            }
        }

        setContentView(R.layout.activity_order_confirm);
        setupActionBar();
        setTitle("确认订单");

        // The views must exist before the confirm request below starts, because onStart and
        // onResult write to them.
        initViews();

        context = this;

        deliveryAddressManager = new CommonAccountManager(getLifecycleTracker());
        cartConfirmManager = new ShoppingCartManager(getLifecycleTracker());

        //初始化图片加载器
        imageLoader = ImageLoader.getInstance();
        // Product row images get rounded corners of the tiny_corner_radius dimension, a
        // placeholder while loading or on failure, and memory and disk caching. The built options
        // are handed to every row view in bind.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius))).showImageOnLoading
                        (R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true);
        displayOptions = builder.build();
        // Only one confirm request is issued. Its answer decides the list contents, the total and
        // whether the address row is shown.
        if(productOrder!=null) {
            cartConfirmManager.confirmProduct(productOrder, new WeakReference<HttpDataManager.HttpCallback>(this));
        } else {
            cartConfirmManager.confirmCart(new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }


    /**
     * Looks up and wires the views. The address row and submit button act on state that onResult
     * and onActivityResult fill in later.
     */
    private void initViews() {

        // The state view starts empty. The loading state is set from onStart while requests
        // run.
        stateViewHelper = new StateView(this, (RelativeLayout) findViewById(R.id.container));
        stateViewHelper.setState(StateView.ViewState.STATE_NULL);

        addressLayout = (RelativeLayout) findViewById(R.id.layout_address);
        // Opens the address list in choose mode with request code 100. onActivityResult accepts
        // the pick only when result code 102 comes back.
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShoppingCartConfirmActivity.this, AccountDeliveryAddressActivity.class);
                intent.putExtra("choose_address", 1);
                startActivityForResult(intent, 100);
            }
        });

        consigneeNameView = (TextView) findViewById(R.id.consignee_name);
        consigneePhoneView = (TextView) findViewById(R.id.consignee_phone);
        consigneeAddressView = (TextView) findViewById(R.id.consignee_address);
        productListView = (ListView) findViewById(R.id.product_list);
        cartProductAdapter = new ShoppingCartConfirmActivity.CartProductAdapter();
        productListView.setAdapter(cartProductAdapter);

        submitButton = (Button) findViewById(R.id.confirm_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A delivery order cannot be submitted without an address id, so a toast asks for
                // one. A non-delivery order sends "0" in its place.
                if (getCartState().is_select_delivery_addr == 1) {
                    if (TextUtils.isEmpty(getCartState().addressId)) {
                        showToast("请选择收货地址");
                    } else {
                        submitPurchase(getCartState().addressId, getCartState().purchaseAloneType);
                    }
                } else {
                    submitPurchase("0", getCartState().purchaseAloneType);
                }
            }
        });

        totalCashView = (TextView) findViewById(R.id.count_total_cash);
        // Starts at zero; a successful confirm answer overwrites it with the formatted total.
        totalCashView.setText(Html.fromHtml("合计:<font color=\"#ff0000\">￥0.00</font>"));
    }

    /**
     * Gives a distance checker, built with the current address text, the position and delivery
     * range of every store summary that has a delivery product. The submit button is enabled first
     * and is disabled by any callback that reports failure, so one out-of-range store blocks the
     * order. Each callback also stores the flag on its summary and redraws the list, so bind shows
     * or hides the range tip.
     */
    private void updateProductInRange() {
        final AddressDistanceChecker distanceChecker = new AddressDistanceChecker(this, getCartState().address);
        submitButton.setEnabled(true);
        for (final CartSummary cartSummary : getCartState().cartProducts) {
            if(hasDeliveryProduct(cartSummary)) {
                distanceChecker.setDestination(cartSummary.getCartEntityLat(), cartSummary.getCartEntityLon(), cartSummary.getCart_entity_delivery_range());
                distanceChecker.setCallback(new AddressDistanceChecker.DistanceCallback() {
                    @Override
                    public void onResult(boolean succeeded, String msg) {
                        cartSummary.setInRang(succeeded);
                        if(!succeeded) {
                            submitButton.setEnabled(false);
                        }
                        cartProductAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Chooses the request by purchase type. Types 1 to 4 buy the single product from the intent
     * using its product id, entity id, entity account id and total amount; 0 and any other value
     * purchase the cart. Only the cart, spot product and seckill calls take the delivery id; the
     * coupon and welfare calls carry none. Each result comes back to onResult under its own tag.
     */
    private void submitPurchase(String deliveryId, int purchaseAloneType){
        switch(purchaseAloneType) {
            case 1://spot product
                if(spotProductPurchaseManager == null) {
                    spotProductPurchaseManager = new CashCommodityManager(getLifecycleTracker());
                }
                spotProductPurchaseManager.purchaseCashCommodity(productOrder.getProduct_id(),
                        productOrder.getEntity_id(), productOrder.getEntity_account_id(),
                        productOrder.getTotalProductAmount(), deliveryId, new WeakReference<HttpDataManager.HttpCallback>(this));
                break;
            case 2://seckill
                if(seckillPurchaseManager == null) {
                    seckillPurchaseManager = new SecKillManager(getLifecycleTracker());
                }
                seckillPurchaseManager.purchaseSeckill(productOrder.getProduct_id(), productOrder.getEntity_id(),
                        productOrder.getEntity_account_id(), productOrder.getTotalProductAmount(),
                        deliveryId, new WeakReference<HttpDataManager.HttpCallback>(this));
                break;
            case 3:// coupon
                if (voucherPurchaseManager == null) {
                    voucherPurchaseManager = new CouponsManager(getLifecycleTracker());
                }
                voucherPurchaseManager.purchaseVoucher(productOrder.getProduct_id(),
                        productOrder.getEntity_id(), productOrder.getEntity_account_id(),
                        productOrder.getTotalProductAmount(), new WeakReference<HttpDataManager.HttpCallback>(this));
                break;
            case 4:// public welfare
                if (publicWelfarePurchaseManager == null) {
                    publicWelfarePurchaseManager = new PublicWelfareManager(getLifecycleTracker());
                }
                publicWelfarePurchaseManager.purchaseWelfare(productOrder.getProduct_id(),
                        productOrder.getEntity_id(), productOrder.getEntity_account_id(),
                        productOrder.getTotalProductAmount(), new WeakReference<HttpDataManager.HttpCallback>(this));
                break;
            default:
                // The cart purchase passes only the delivery id and the callback.
                cartConfirmManager.purchaseCart(deliveryId, new WeakReference<HttpDataManager.HttpCallback>(this));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 102 marks a picked address. Its extras fill the state and the consignee
        // lines, and the range check then runs against the new address.
        if(requestCode == 100 && resultCode == 102) {
            getCartState().addressId = data.getStringExtra("choosed_address_id");
            getCartState().address = data.getStringExtra("choosed_address");
            consigneeNameView.setText("收货人:"+data.getStringExtra("choosed_address_name"));
            consigneePhoneView.setText(data.getStringExtra("choosed_address_phone"));
            consigneeAddressView.setText("收货地址:" + data.getStringExtra("choosed_address"));
            updateProductInRange();
        }
        // 1001 is the request code used when opening the payment activity after either kind of
        // purchase. RESULT_OK counts as paid; anything else, including RESULT_CANCELED when the
        // user backs out, counts as failed.
        if (requestCode == 1001) {
            //支付页面回调
            if (resultCode == RESULT_OK) {
                showPaymentResultDialog(true, "付款成功", "您已成功完成付款,如需查看订单请到我的订单", data);
            } else {
                showPaymentResultDialog(false, "付款失败", "订单支付失败,如需查看订单请到我的订单", data);
            }
        }
    }

    /**
     * Builds a two-button dialog from a shared layout. The first button closes the dialog and this
     * screen. The second opens order history with a jumpTo value chosen from the cart contents and
     * the payment result.
     */
    private void showPaymentResultDialog(final boolean success, String title, String msg, final Intent data) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        TextView textTitle = (TextView) dialog.findViewById(R.id.text_title);
        textTitle.setText(title);

        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText(msg);

        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setText("取消");
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ShoppingCartConfirmActivity.this.finish();
            }
        });

        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button2.setText("我的订单");
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(ShoppingCartConfirmActivity.this, AccountOrderHistoryActivity.class);
                // On success, the first matching rule sets the tab: any coupon product gives 1,
                // otherwise any public-welfare product gives 3, otherwise any booking-service
                // product gives 2, otherwise the payment result's key_delivery extra decides. On
                // failure, 0 is sent.
                if(success) {
                    if (hasCouponProduct()) {
                        intent.putExtra("jumpTo", 1);
                    } else if(hasPublicWelfareProduct()) {
                        intent.putExtra("jumpTo", 3);
                    } else if(hasBookingServiceProduct()) {
                        intent.putExtra("jumpTo", 2);
                    } else{
                        //check is delivery product
                        if (data != null && data.getIntExtra("key_delivery", 0) == 0) {
                            //need to pick up product
                            intent.putExtra("jumpTo", 2);
                        } else {
                            // Reached when data is null or key_delivery is non-zero. For example,
                            // a paid cart of delivered goods with key_delivery 1 opens tab 1,
                            // while key_delivery 0 (pick up) opens tab 2.
                            intent.putExtra("jumpTo", 1);
                        }
                    }
                } else {
                    intent.putExtra("jumpTo", 0);
                }
                startActivity(intent);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * True when a product in any store summary has the type "public-welfare". The type is compared
     * case-sensitively here, unlike the intent type in onCreate.
     */
    private boolean hasPublicWelfareProduct() {
        boolean hasWelfareProduct = false;
        for (CartSummary cart : getCartState().cartProducts) {
            CartProduct [] products = cart.getCart_products();
            for (CartProduct product : products) {
                if (product.getCart_product_type().equals("public-welfare")) {
                    hasWelfareProduct = true;
                    break;
                }
            }
        }
        return hasWelfareProduct;
    }

    /**
     * Same scan for the "coupon" type. The dialog checks it first, so a cart holding both coupon
     * and welfare products maps to the coupon tab.
     */
    private boolean hasCouponProduct() {
        boolean hasCouponProduct = false;
        for (CartSummary cart : getCartState().cartProducts) {
            CartProduct [] products = cart.getCart_products();
            for (CartProduct product : products) {
                if (product.getCart_product_type().equals("coupon")) {
                    hasCouponProduct = true;
                    break;
                }
            }
        }
        return hasCouponProduct;
    }

    /**
     * Same scan for the "booking-service" type, checked after coupon and welfare in the dialog.
     */
    private boolean hasBookingServiceProduct() {
        boolean hasBoookingSevice = false;
        for(CartSummary cart : getCartState().cartProducts) {
            CartProduct[] products = cart.getCart_products();
            for(CartProduct product : products) {
                if(product.getCart_product_type().equals("booking-service")) {
                    hasBoookingSevice = true;
                    break;
                }
            }
        }
        return hasBoookingSevice;
    }

    /**
     * True when at least one product of this store has is_delivery equal to "1". Only such stores
     * take part in the range check.
     */
    private boolean hasDeliveryProduct(CartSummary cart) {
        boolean hasDelivery = false;
        CartProduct [] products = cart.getCart_products();
        for(CartProduct cartProduct :products) {
            if(cartProduct.getCart_product_is_delivery().equals("1"))
                hasDelivery = true;
        }
        return hasDelivery;
    }

    /**
     * Shows the loading state while a request is running. onResult and onFailure clear it again.
     */
    @Override
    public void onStart(String tag) {
        stateViewHelper.setState(StateView.ViewState.STATE_LOADING);
    }

    /**
     * Clears the loading state, then handles the response by tag. In every branch, a false
     * succeeded shows the server message, or a generic failure text when the message is empty.
     */
    @Override
    public void onResult(String tag, Boolean succeeded, String msg, Object data) {
        stateViewHelper.setState(StateView.ViewState.STATE_NULL);
        if(tag.equalsIgnoreCase("cart_confirm")) {
            if(!succeeded) {
                showToast(TextUtils.isEmpty(msg)?"获取数据失败":msg);
            } else {
                CartInfoResponse response = (CartInfoResponse)data;
                // Products and totals are stored only for a non-empty list. The total line below
                // is written either way, so an empty answer still shows its total as returned.
                if(response.cart_products!=null && response.cart_products.length>0) {
                    getCartState().total_cash = response.total_cash;
                    getCartState().total_gold = response.total_gold;
                    // The summaries are appended to the list created in createPersistence, then
                    // the adapter is told to redraw.
                    Collections.addAll(getCartState().cartProducts, response.cart_products);
                    cartProductAdapter.notifyDataSetChanged();
                }
                totalCashView.setText(Html.fromHtml("合计:<font color=\"#ff0000\">￥" + formatCash(response.total_cash) + "</font>"));
                getCartState().is_select_delivery_addr = response.is_select_delivery_addr;
                // A required address shows the address row and loads the saved addresses. The
                // range check waits for that answer or for a picked address.
                if(response.is_select_delivery_addr==1) {
                    addressLayout.setVisibility(View.VISIBLE);
                    deliveryAddressManager.queryDeliveryAddress(new WeakReference<HttpDataManager.HttpCallback>(this));
                } else {
                    addressLayout.setVisibility(View.GONE);
                }
            }
        }
        if(tag.equalsIgnoreCase("cart_purchase")) {
            if(!succeeded) {
                showToast(TextUtils.isEmpty(msg)?"获取数据失败":msg);
            } else {
                PaymentResponse response = (PaymentResponse)data;
                // Selected cart items are cleared once the order is created, before the payment
                // screen opens.
                CartManager.getInstance().clearSelectedProducts();
                Intent intent = new Intent(this, CommonOrderPayActivity.class);
                intent.putExtra("key_is_delivery", getCartState().is_select_delivery_addr);
                // Pay tag 0 marks a cart order, which may carry several trade numbers. The
                // single-product branch below sends tag 1 with a one-element array.
                intent.putExtra("key_pay_tag", 0);
                intent.putExtra("key_trade_no", response.trade_nos);
                intent.putExtra("key_deadline", response.payment_deadline);
                // Totals travel as strings built by concatenation; total_cash 12.5 becomes "12.5".
                intent.putExtra("key_total_cash", ""+getCartState().total_cash);
                intent.putExtra("key_total_gold", ""+getCartState().total_gold);
                startActivityForResult(intent, 1001);
            }
        }
        if(tag.equalsIgnoreCase("CashCommodity_purchase")
                || tag.equalsIgnoreCase("seckill_purchase")
                || tag.equalsIgnoreCase("purchase_voucher")
                || tag.equalsIgnoreCase("PublicWelfarePurchase")) {
            if(!succeeded) {
                showToast(TextUtils.isEmpty(msg)?"获取数据失败":msg);
            } else {
                TradeDeadlineResponse response = (TradeDeadlineResponse)data;
                Intent intent = new Intent(this, CommonOrderPayActivity.class);
                intent.putExtra("key_is_delivery", getCartState().is_select_delivery_addr);
                intent.putExtra("key_pay_tag", 1);
                intent.putExtra("key_trade_no", new String[] {response.getTrade_no()});
                intent.putExtra("key_deadline", Long.valueOf(response.getPayment_deadline()));
                intent.putExtra("key_total_cash", ""+getCartState().total_cash);
                intent.putExtra("key_total_gold", ""+getCartState().total_gold);
                startActivityForResult(intent, 1001);
            }
        }
        if(tag.equalsIgnoreCase("query_delivery_address")) {
            if(!succeeded) {
                showToast(TextUtils.isEmpty(msg)?"获取数据失败":msg);
            } else {
                DeliveryAddrResponse response = (DeliveryAddrResponse) data;
                if(response.getDelivery_addrs()!=null && response.getDelivery_addrs().length>0) {
                    for (DeliveryAddress address : response.getDelivery_addrs()) {
                        // Only the first address flagged "1" as default is used. If none is
                        // flagged, addressId stays as it was, so without an earlier pick the
                        // submit handler asks the user to choose one.
                        if(address.getIsDefault().equals("1")) {
                            getCartState().addressId = address.getId();
                            getCartState().address = address.getAddress();
                            consigneeNameView.setText("收货人:"+address.getConsignee());
                            consigneePhoneView.setText(address.getPhone());
                            consigneeAddressView.setText("收货地址:"+address.getAddress());
                            updateProductInRange();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(String tag, int code) {
        // Also clears the loading state, so a transport failure does not leave it shown. The toast
        // adds the tag and code to the server error text.
        stateViewHelper.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", " + tag + "  code:" + code);
    }

    /**
     * Formats with two decimals and at least one integer digit: 3.456 gives "3.46", 0.5 gives
     * "0.50" and 0 gives "0.00".
     */
    private String formatCash(double cash) {
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(cash);
    }


    /**
     * product list adapter
     */
    private class CartProductAdapter extends BaseAdapter {
        /**
         * One row per store summary in the state list; the position doubles as the item id.
         */
        @Override
        public int getCount() {
            return getCartState().cartProducts.size();
        }

        public CartSummary getCartProduct(int position) {
            return getCartState().cartProducts.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getCartProduct(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the usual view-holder reuse. A new row is inflated and its views looked up
            // once; a reused row takes its holder from the view tag.
            CartProductAdapter.ItemViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ShoppingCartConfirmActivity.this).inflate(R.layout.item_shopping_cart_confirm, null);
                holder = new CartProductAdapter.ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CartProductAdapter.ItemViewHolder) convertView.getTag();
            }
            holder.bind(position);
            return convertView;
        }

        /**
         * Holds one store row's views, grouped as header, product list, delivery, pickup and
         * coupon breakdowns, totals and range tip.
         */
        public class ItemViewHolder {

            private final TextView entityNameView;
            private final LinearLayout deliveryLayout;
            private final TextView deliveryView;
            private final LinearLayout entityAddressLayout;
            private final TextView entityAddressView;
            private final LinearLayout productLayout;

            private final LinearLayout deliveryCountLayout;
            private final TextView deliveryAmountView;
            private final TextView deliveryCashView;
            private final TextView deliveryChargeView;

            private final LinearLayout pickupCountLayout;
            private final TextView pickupAmountView;
            private final TextView pickupCashView;

            private final LinearLayout couponCountLayout;
            private final TextView couponAmountView;
            private final TextView couponCashView;

            private final TextView amountView;
            private final TextView cashView;
            private final TextView rangTipsView;

            public ItemViewHolder(View view) {

                entityNameView = (TextView) view.findViewById(R.id.entity_name);

                deliveryLayout = (LinearLayout) view.findViewById(R.id.layout_delivery);
                deliveryView = (TextView) view.findViewById(R.id.entity_delivery);
                entityAddressLayout = (LinearLayout) view.findViewById(R.id.layout_entity_address);
                entityAddressView = (TextView) view.findViewById(R.id.entity_address);

                productLayout = (LinearLayout) view.findViewById(R.id.layout_product);

                deliveryCountLayout = (LinearLayout) view.findViewById(R.id.layout_count_delivery);
                deliveryAmountView = (TextView) view.findViewById(R.id.count_delivery_amount);
                deliveryCashView = (TextView) view.findViewById(R.id.count_delivery_cash);
                deliveryChargeView = (TextView) view.findViewById(R.id.count_delivery_charge);

                pickupCountLayout = (LinearLayout) view.findViewById(R.id.layout_count_pickup);
                pickupAmountView = (TextView) view.findViewById(R.id.count_pickup_amount);
                pickupCashView = (TextView) view.findViewById(R.id.count_pickup_cash);

                couponCountLayout = (LinearLayout) view.findViewById(R.id.layout_count_coupon);
                couponAmountView = (TextView) view.findViewById(R.id.count_coupon_amount);
                couponCashView = (TextView) view.findViewById(R.id.count_coupon_cash);

                amountView = (TextView) view.findViewById(R.id.count_amount);
                cashView = (TextView) view.findViewById(R.id.count_cash);
                rangTipsView = (TextView) view.findViewById(R.id.rang_tips);
            }

            /**
             * Fills one store row from the summary at the given position, including per-kind
             * breakdowns, the totals and the out-of-range tip.
             */
            private void bind(int position){
                final CartSummary item = getCartProduct(position);
                entityNameView.setText(item.getCart_entity_name());
                entityAddressView.setText(item.getCart_entity_addr());
                // The free-delivery threshold line shows only for stores whose is_service flag is
                // "1". The threshold string is inserted as returned, so "50" reads as 50元.
                if (item.getCart_entity_is_service().equals("1")) {
                    deliveryLayout.setVisibility(View.VISIBLE);
                    String cart_entity_delivery_charge_threshold = item.getCart_entity_delivery_charge_threshold();
                    String strCartEntityDeliveryChargeThreshold = "<font color=\"#ff0000\">" + cart_entity_delivery_charge_threshold + "元</font>" ;
                    deliveryView.setText(Html.fromHtml("购买送货上门商品满" +strCartEntityDeliveryChargeThreshold + "免配送费"));
                } else {
                    deliveryLayout.setVisibility(View.GONE);
                }

                // Product rows are rebuilt on every bind, because a reused row may have shown
                // another store. Without clearing, the earlier store's products would remain.
                productLayout.removeAllViews();
                for (CartProduct cartProduct : item.getCartProducts()) {
                    CartProductConfirmView confirmView = new CartProductConfirmView(context);
                    confirmView.setParams(cartProduct);
                    confirmView.setLoaders(imageLoader, displayOptions);
                    confirmView.bindData();
                    productLayout.addView(confirmView);
                }

                int deliveryAmount = item.getCart_delivery_amount();
                int pickupAmount = item.getCart_collect_amount();
                int couponAmount = item.getCart_coupon_amount();

                // Each breakdown block (delivery, pickup, coupon) shows only for a positive count.
                // A count of 0 hides the block and leaves its texts unset.
                deliveryCountLayout.setVisibility(deliveryAmount > 0 ? View.VISIBLE : View.GONE);
                if (deliveryAmount > 0) {
                    deliveryAmountView.setText("x" + deliveryAmount);
                    String strDeliveryCash = "<font color=\"#ff0000\">￥" + formatCash(item.getCart_delivery_total_cash()) + "</font>" ;
                    String strDeliveryCharge = "<font color=\"#ff0000\">￥" + formatCash(item.getCart_delivery_chargeCash()) + "</font>" ;
                    deliveryCashView.setText(Html.fromHtml("总计:" +strDeliveryCash ));
                    deliveryChargeView.setText(Html.fromHtml("配送费:" + strDeliveryCharge) );
                    
                }

                pickupCountLayout.setVisibility(pickupAmount > 0 ? View.VISIBLE : View.GONE);
                if (pickupAmount > 0) {
                    pickupAmountView.setText("x" + pickupAmount);
                    String strPickupCash = "<font color=\"#ff0000\">￥" + formatCash(item.getCart_collect_total_cash()) + "</font>" ; 
                    pickupCashView.setText(Html.fromHtml("总计:" + strPickupCash));
                }

                couponCountLayout.setVisibility(couponAmount > 0 ? View.VISIBLE : View.GONE);
                if (couponAmount > 0) {
                    couponAmountView.setText("x" + couponAmount);
                    String strCouponCash = "<font color=\"#ff0000\">￥" + formatCash(item.getCart_coupon_total_cash()) + "</font>" ;
                    couponCashView.setText(Html.fromHtml("总计:" + strCouponCash));
                }

                amountView.setText("共计" +item.getCart_product_amount()+ "件商品"  );
                String strTotalCash = "<font color=\"#ff0000\">￥" + formatCash(item.getCart_product_total_cash()) + "</font>" ;
                cashView.setText(Html.fromHtml("合计:" + strTotalCash) );
                // The in-range flag is written by the range check callback in
                // updateProductInRange. The tip shows while it is false.
                if (item.isInRang()) {
                    rangTipsView.setVisibility(View.GONE);
                } else {
                    rangTipsView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
