/*
 * Shows one public-welfare project and runs the donation flow for it. onCreate asks
 * PublicWelfareManager for the detail of the product_id passed in the intent, and on success the
 * detail fragment replaces the content, while logout pushes a confirm fragment onto the back
 * stack. submitPurchase then chains requests whose results come back through onResult, told apart
 * by tag: cart confirmation, then the welfare purchase, then the payment screen started for result
 * 1001. The payment result shows a dialog whose button posts PayResultEvent and closes the
 * activity, and the loaded project, product id and cart totals are kept in DetailState.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.fragments.PublicWelfareDetailConfirmFragment;
import com.wn.wnbase.fragments.PublicWelfareDetailFragment;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.PublicWelfareManager;
import com.wn.wnbase.managers.ShoppingCartManager;

import java.lang.ref.WeakReference;

import merchant.cart.EntityProduct;
import merchant.catalog2.Product2;
import merchant.catalog2.PublicWelfareResponse;
import merchant.comment.TradeDeadlineResponse;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.event.PayResultEvent;
import merchant.response.CartInfoResponse;

/**
 * 公益详情
 *
 */
public class PublicWelfareDetailActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    /**
     * These fields live in the persistence object from getPersistence rather than on the activity;
     * getDetailState casts it, relying on createPersistence returning this type.
     */
    private static class DetailState extends PersistenceState {
        private Product2 publicWelfare;
        private String product_id;
        private double total_cash;
        private String total_gold;
    }

    private DetailState getDetailState() {
        return (DetailState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new DetailState();
    }

    private PublicWelfareManager detailLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_welfare_detail);
        setupActionBar();
        setTitle("项目详情");

        // A missing extra leaves product_id null, which is still sent to the detail query.
        getDetailState().product_id = getIntent().getStringExtra("product_id");

        FrameLayout fl = (FrameLayout) findViewById(R.id.root_view);
        stateView = new StateView(this, fl);

        detailLoader = new PublicWelfareManager(getLifecycleTracker());
        detailLoader.queryWelfareDetail(getDetailState().product_id, new WeakReference<HttpCallback>(this));
    }

    private StateView stateView;

    /**
     * Replaces the whole content area without adding to the back stack, so back from here leaves
     * the activity; it is called only after publicWelfare is set.
     */
    private void showDetailFragment() {
        PublicWelfareDetailFragment fragment = new PublicWelfareDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("WNPublicWelfare", getDetailState().publicWelfare);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * Opens the confirmation fragment for the loaded project. It goes on the back stack so back
     * returns to the detail fragment, with custom enter and pop animations, and allowingStateLoss
     * lets the commit happen after the activity state has been saved.
     */
    public void logout(boolean allowingStateLoss) {
        PublicWelfareDetailConfirmFragment fragment = new PublicWelfareDetailConfirmFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("WNPublicWelfare", getDetailState().publicWelfare);
        fragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.page_start_in, R.anim.page_start_out,
                R.anim.page_finish_in, R.anim.page_finish_out);
        ft.replace(android.R.id.content, fragment);
        ft.addToBackStack(null);

        if (allowingStateLoss) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
    }

    /**
     * Kept between submitPurchase and the cart_confirm result, whose handler reads its ids and
     * amount for the purchase request.
     */
    EntityProduct purchaseOrder;

    /**
     * Needs publicWelfare to be loaded, since the order's entity, account and product ids come
     * from it. The price is stored as text, so 50 becomes "50", and the confirm result arrives in
     * onResult under cart_confirm.
     */
    public void submitPurchase(int purchasePrice) {
        purchaseOrder = new EntityProduct();
        purchaseOrder.setEntity_account_id(getDetailState().publicWelfare.getProduct_entity().getEntity_account_id());
        purchaseOrder.setEntity_id(getDetailState().publicWelfare.getProduct_entity().getEntity_id());
        purchaseOrder.setIsSupportDelivery("0");
        purchaseOrder.setProduct_id(getDetailState().publicWelfare.getProduct_id());
        purchaseOrder.setProductType("public-welfare");
        purchaseOrder.setTotalProductAmount(purchasePrice+"");
        if (stateView != null) {
            stateView.setState(StateView.ViewState.STATE_LOADING);
        }

        new ShoppingCartManager(getLifecycleTracker()).confirmProduct(purchaseOrder, new WeakReference<HttpCallback>(this));
    }

    @Override
    public void onStart(String tag) {
        // Every request start shows the loading state. Each branch of onResult or onFailure clears
        // it, except a successful cart confirm, which keeps it while the purchase request runs.
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String tag, Boolean success, String message, Object data) {
        if (tag.equals("queryPublicWelfareDetail")) {
            stateView.setState(StateView.ViewState.STATE_NULL);
            // The screen cannot work without the project, so a failed detail query shows the
            // message, or a default text, and closes.
            if (!success) {
                showToast(TextUtils.isEmpty(message) ? "获取详情失败" : message);
                finish();
            } else {
                PublicWelfareResponse welfareResponse = (PublicWelfareResponse) data;
                // A success with no project leaves the screen empty, with no fragment shown.
                if (welfareResponse.public_welfare != null) {
                    getDetailState().publicWelfare = welfareResponse.public_welfare;
                    showDetailFragment();
                }
            }
        }else if (tag.equalsIgnoreCase("cart_confirm")) {
            if (!success) {
                stateView.setState(StateView.ViewState.STATE_NULL);
                showToast(TextUtils.isEmpty(message) ? "获取数据失败" : message);
            } else {
                CartInfoResponse response = (CartInfoResponse) data;

                // Totals are taken only when the cart has products; otherwise the earlier values
                // stay, which are 0.0 and null before any assignment. The purchase request is sent
                // either way.
                if (response.cart_products != null && response.cart_products.length > 0) {
                    getDetailState().total_cash = response.total_cash;
                    getDetailState().total_gold = response.total_gold;
                }

                detailLoader.purchaseWelfare(purchaseOrder.getProduct_id(), purchaseOrder.getEntity_id(), purchaseOrder.getEntity_account_id(), purchaseOrder.getTotalProductAmount(),new WeakReference<HttpCallback>(this));


            }
        }else if (tag.equalsIgnoreCase("PublicWelfarePurchase")) {

            stateView.setState(StateView.ViewState.STATE_NULL);
            if (!success) {
                showToast(TextUtils.isEmpty(message) ? "获取数据失败" : message);
            } else {
                TradeDeadlineResponse response = (TradeDeadlineResponse) data;

                Intent intent = new Intent(this, CommonOrderPayActivity.class);
                intent.putExtra("key_is_delivery",0);
                intent.putExtra("key_pay_tag", 1);
                // The payment screen gets the single trade number wrapped in an array, and the
                // totals as strings; a total_cash of 12.5 is sent as "12.5".
                intent.putExtra("key_trade_no", new String[]{response.getTrade_no()});
                intent.putExtra("key_deadline", Long.valueOf(response.getPayment_deadline()));
                intent.putExtra("key_total_cash",getDetailState().total_cash +"");
                intent.putExtra("key_total_gold",getDetailState().total_gold +"");
                intent.putExtra("key_business_from",1);
                startActivityForResult(intent, 1001);
            }
        }

    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancelled payment, shows the failure
        // dialog.
        if (requestCode == 1001) {

            if (resultCode == RESULT_OK) {

                showResultDialog(true,"捐赠成功","您已成功捐款，感谢您对公益事业的支持！",data);
            }else {
                showResultDialog(false,"捐赠失败","捐赠失败或取消!",data);
            }
        }

    }
    /**
     * Shows a one-button dialog with the given title and message. The button acts the same for
     * success and failure: it posts PayResultEvent on the global bus, sets
     * BaseFragment.sFragmentFlag and finishes the activity.
     */
    private void showResultDialog(boolean paySuccess,String title,String message,Intent data) {
        final Dialog dialog = new Dialog(PublicWelfareDetailActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");

        dialog.show();
        TextView content = (TextView) dialog.findViewById(R.id.text_title);
        content.setText(title);

        content = (TextView) dialog.findViewById(R.id.text);
        content.setText(message);

        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setText("确定");
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                WNBaseApplication.getGlobalConfig().post(new PayResultEvent());
                BaseFragment.sFragmentFlag = true;
                finish();
            }
        });
        TextView button2 = (TextView) dialog.findViewById(R.id.button2);

        // Only the confirm button is offered.
        button2.setVisibility(View.GONE);
        dialog.show();
    }

    @Override
    public void onFailure(String tag, int code) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", " + tag + "  code:" + code);

        // Only a failed detail query closes the screen; failures of the cart or purchase requests
        // leave the user on the current fragment.
        if (tag.equals("queryPublicWelfareDetail")) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onBackPressed, which pops the confirm fragment from the back stack
        // before it would finish the activity; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
