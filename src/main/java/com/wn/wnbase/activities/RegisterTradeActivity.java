/*
 * Collects a trade amount, count and commodity for one account and registers the trade on the
 * server. onCreate reads the account id and user name from the intent, creates a TradeManager and
 * binds the form fields in initViews. The done menu item validates the amount and count and then
 * sends the request. Because the activity is also the HttpCallback, onStart, onResult and
 * onFailure drive the loading indicator and the outcome. A response with code "success" returns
 * RESULT_OK to the caller and closes the screen; any other outcome shows a toast and keeps the
 * form open.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.TradeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import merchant.common.InputChecker;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.session.BaseResponse;

public class RegisterTradeActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    private TextView userNameView;
    private EditText tradeAmountInput;
    private EditText tradeCountInput;
    private EditText tradeCommodityInput;
    private int accountId;
    private String userName;
    private TradeManager registerTradeManager;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private InputChecker inputValidator;
    private StateView stateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_register_trade_form);
        Intent intent = getIntent();
        // A missing "account_id" extra gives 0, and that 0 is passed unchanged to registerTrade.
        accountId = intent.getIntExtra("account_id", 0);
        userName = intent.getStringExtra("user_name");

        imageLoader = ImageLoader.getInstance();

        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        setupActionBar();
        setTitle(getString(R.string.register_trade));
        // The manager gets this activity's lifecycle tracker, so its requests are tied to this
        // screen's lifecycle.
        registerTradeManager = new TradeManager(this.getLifecycleTracker());
        initViews();
    }

    private void initViews() {

        userNameView = (TextView) this.findViewById(R.id.user_name);
        userNameView.setText(userName);

        tradeAmountInput = (EditText) this.findViewById(R.id.trade_amount);
        tradeCountInput = (EditText) this.findViewById(R.id.trade_count);
        tradeCommodityInput = (EditText) this.findViewById(R.id.trade_commodity);

        inputValidator = new InputChecker(this);

        LinearLayout rootView = (LinearLayout) findViewById(R.id.root);
        // The StateView wraps the root layout and must exist before any request starts, because
        // every callback calls setState on it.
        stateView = new StateView(this, rootView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {

            // Each row holds the field, the label used in error messages and the rule to check.
            // Only amount and count are checked, so the commodity is sent as free text, even when
            // empty.
            Object[][] checkingList = new Object[][]{{tradeAmountInput, getString(R.string.trade_price), "numerical"},
                    {tradeCountInput, getString(R.string.trade_count), "numerical"}};

            ArrayList<String[]> illegalList = new ArrayList<String[]>();

            // validate fills illegalList with the rows that fail, and buildMessage turns them into
            // a single message. Returning false leaves the form open and sends nothing.
            if (!inputValidator.validate(checkingList, illegalList)) {
                showToastWithDuration(inputValidator.buildMessage(illegalList), Toast.LENGTH_LONG);
                return false;
            }
            // The arguments go in the order entity id of the current session, account, amount,
            // commodity, count. The callback is held through a WeakReference, so a pending request
            // does not keep a closed activity reachable.
            registerTradeManager.registerTrade(AppState.getInstance().getEntity().getEntity_id(), accountId, tradeAmountInput.getText()
                    .toString(), tradeCommodityInput.getText().toString(), tradeCountInput.getText().toString(),
                    new WeakReference<HttpDataManager.HttpCallback>(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs every time the menu is shown. Clearing first stops menu_done
        // from being inflated again on top of the items already there.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart(String requestTag) {
        // Request start: shows loading until onResult or onFailure resets the state.
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String requestTag, Boolean success, String message, Object responseData) {
        // The loading state is cleared for every tag before the tag is checked, so even an
        // unrelated response hides the indicator.
        stateView.setState(StateView.ViewState.STATE_NULL);

        TradeManager manager = registerTradeManager;

        if (requestTag.equalsIgnoreCase("register_trade")) {
            // A transport-level failure shows only the generic failure text. A delivered response
            // whose code is not "success" also shows the server's error message appended to that
            // text.
            if (!success) {
                showToastWithDuration(getString(R.string.register_trade_failure), Toast.LENGTH_LONG);
                return;
            }
            BaseResponse baseResponse = (BaseResponse) responseData;
            // The code is compared ignoring case, so "SUCCESS" also counts as success.
            if (baseResponse.getCode().equalsIgnoreCase("success")) {
                Intent intent = new Intent();
                intent.putExtra("result", getString(R.string.register_trade_success));
                // The caller receives RESULT_OK plus a "result" extra holding the success text to
                // display.
                setResult(RESULT_OK, intent);
                finish();
            } else {
                showToastWithDuration(getString(R.string.register_trade_failure) + baseResponse.getError_message(),
                        Toast
                                .LENGTH_LONG);
            }
        }
    }

    @Override
    public void onFailure(String requestTag, int code) {
        Log.d("WNTradeRegisterActivity", "didFailRequest " + requestTag + " code = " + code);
        stateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
    }
}
