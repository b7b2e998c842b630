/*
 * Loads one entity by id, shows it in an EntityInfoFragment, and offers a chat menu item once the
 * detail has arrived. The id and the loaded EntityDetail live in the EntityState returned by
 * createPersistence, and onCreate uses that state instead of the intent when a saved state exists.
 * A query runs unless the activity is being recreated with the detail already loaded. onResult
 * stores the detail, shows the fragment and rebuilds the menu. onStop cancels pending requests and
 * onRestart queries again if no detail is stored. The chat action asks for login first when the
 * user is not logged in.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.wn.wnbase.fragments.EntityInfoFragment;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;

import java.lang.ref.WeakReference;

import merchant.account.AccountInfo;
import merchant.account.EntityDetail;
import merchant.callback4.Callback;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.AppState;

public class EntityActivity extends BaseActivity
        implements HttpDataManager.HttpCallback {

    /**
     * Loading overlay, set by onStart and cleared by onResult or onFailure.
     */
    protected StateView stateView;
    private EntityManager entityRequest;
    /**
     * The cast holds because createPersistence supplies an EntityState.
     */
    public EntityState getEntityState() {
        return (EntityState) getPersistence();
    }

    /**
     * mEntityID comes from "entity_id"; mEntityDetailInfo stays null until a query succeeds.
     */
    private static class EntityState extends PersistenceState {

        private int mEntityID;
        private EntityDetail mEntityDetailInfo;
    }

    @Override
    protected PersistenceState createPersistence() {
        return new EntityState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entity);

        setTitle(getString(R.string.entity));
        setupActionBar();

        // On a fresh start an intent without "entity_id" ends the activity; on recreation the id
        // is taken from the persisted state instead.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent == null || !intent.hasExtra("entity_id")) {
                finish();
                return;
            }
            getEntityState().mEntityID = intent.getIntExtra("entity_id", 0);
        }
        entityRequest = new EntityManager(getLifecycleTracker());
        stateView = new StateView(this, (FrameLayout) findViewById(R.id.root_view));

        // A query runs on a fresh start, or after recreation when no detail was kept.
        if (savedInstanceState == null || getEntityState().mEntityDetailInfo == null) {
            entityRequest.queryEntityById(getEntityState().mEntityID, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    private void showEntityInfo() {
        EntityInfoFragment entityInfoFragment = EntityInfoFragment.newInstance(getEntityState().mEntityDetailInfo, false);
        // The fragment goes into android.R.id.content, the activity's top-level content container,
        // not into a view inside activity_entity.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, entityInfoFragment).commit();
    }

    @Override
    public void onStart(String tag) {
        Log.d("CustomerEntityActivity",
                "didStartRequest " + tag);
        stateView.setState(StateView.ViewState.STATE_LOADING);

    }

    @Override
    public void onResult(String tag, Boolean result, String hint, Object data) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        Log.d("CustomerEntityActivity",
                "didFinish " + tag + data);

        // Only the queryWithIdTag result is handled; on false a toast is shown and the detail
        // stays null, so the chat item stays hidden.
        if (tag.equalsIgnoreCase(EntityManager.queryWithIdTag)) {
            if (!result) {
                showToast(getString(R.string.load_entity_failure));
            }
            else {
                getEntityState().mEntityDetailInfo = (EntityDetail) data;
                showEntityInfo();
                // Makes onPrepareOptionsMenu run again so the chat item appears now that the
                // detail is set.
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onFailure(String tag, int code) {
        Log.d("CustomerEntityActivity",
                "didFailRequest " + tag + " code = " + code);
        stateView.setState(StateView.ViewState.STATE_NULL);
        // The toast appends the failure code, e.g. "<server error text>, code:500".
        showToast(getString(R.string.server_error) + ", code:" + code);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Clearing first keeps menu_chat from being inflated twice over repeated prepare calls.
        menu.clear();
        MenuInflater inflater = getMenuInflater();

        if (getEntityState().mEntityDetailInfo != null) {
            inflater.inflate(R.menu.menu_chat, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;

        if (item.getItemId() == R.id.action_chat) {
            // When the user is not logged in, startChat runs from the login callback's onAction
            // instead of right away.
            if (!AppState.getInstance().hasLogined()) {
                requestLogin(new Callback() {
                    @Override
                    public void onAction() {
                        startChat();
                    }
                });
            }
            else {
                startChat();
            }
        }
        else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    private void startChat() {

        AccountInfo accountInfo = AppState.getInstance().getAccountInfo();

        if (accountInfo != null) {
            // An mAccreditation of 0 shows a fixed notice and no chat. Otherwise auto-connect is
            // enabled for the local account, the entity's account and the entity id, and
            // ChattingActivity gets the same values as extras.
            if (getEntityState().mEntityDetailInfo.mAccreditation == 0) {
                showAlert("温馨提示", "本店尚在建设中，不到之处敬请谅解!");
            }
            else {
                XMPPChatManager.getInstance()
                        .enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()),
                                getEntityState().mEntityDetailInfo.mAccountId,
                                getEntityState().mEntityDetailInfo.mEntityId);

                Intent intent = new Intent(EntityActivity.this, ChattingActivity.class);
                intent.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
                intent.putExtra("remote_account_id", getEntityState().mEntityDetailInfo.mAccountId);
                intent.putExtra("entity_id", getEntityState().mEntityDetailInfo.mEntityId);
                intent.putExtra("remote_name", getEntityState().mEntityDetailInfo.mEntityName);

                startActivity(intent);
                // Finishing removes this screen from the back stack, so leaving the chat returns
                // past it.
                finish();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending queries are cancelled while the activity is stopped; onRestart issues a new
        // query if the detail is still missing.
        entityRequest.cancelAll();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A query cancelled in onStop is issued again if the detail is still missing.
        if (getEntityState().mEntityDetailInfo == null) {
            entityRequest.queryEntityById(getEntityState().mEntityID, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }
}
