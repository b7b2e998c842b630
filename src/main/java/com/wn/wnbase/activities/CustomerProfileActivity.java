/*
 * Shows another user's profile, fetched by account id, and offers to open a chat with that user.
 * onCreate builds the image options and the state view, then starts queryProfile with this
 * activity as a weakly referenced callback. onStart shows the loading state, and onResult or
 * onFailure clears it. A successful "query_profile" result is stored and bound to the views, with
 * the "member_query" extra choosing between the member panel and the block panel. The send-message
 * button opens a confirmation that, when local account info exists, enables chat auto-connect and
 * moves to ChattingActivity.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.ViewBackgroundUtil;

import java.lang.ref.WeakReference;

import merchant.account.AccountInfo;
import merchant.account.UserProfileResponse;
import merchant.common.StateView;
import merchant.session.AppState;
import com.wn.merchant.R;

public class CustomerProfileActivity extends BaseActivity
implements HttpDataManager.HttpCallback {

    /**
     * Overlay set to loading when the request starts and cleared when it ends, either way.
     */
    private StateView stateView;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions imageOptions;

    /**
     * Lifecycle-tracked request manager; it receives the callback as a WeakReference rather than a
     * strong reference to this activity.
     */
    private UserAccountManager profileRequest;
    /**
     * Read from "member_query"; it is sent with the query and decides which panel bindProfile
     * hides.
     */
    private boolean           memberQuery;
    /**
     * The remote user's id from "account_id" (0 when the extra is absent); it is used both for the
     * query and as the chat peer.
     */
    private int               accountId;
    /**
     * Last successful response, null until one arrives; the chat dialog checks it before adding
     * the remote name.
     */
    private UserProfileResponse profile;
    private ImageView[]         medalViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_profile);
        setupActionBarForBack(true);
        setTitle(R.string.user_profile);

        imageLoader = ImageLoader.getInstance();
        // Avatars get rounded corners of radius 10 px, and an empty or failing URI shows the
        // default avatar; images are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();

        ViewGroup rootView = (ViewGroup) findViewById(R.id.root_container_view);
        stateView = new StateView(this, rootView);

        accountId = getIntent().getIntExtra("account_id", 0);
        memberQuery = getIntent().getBooleanExtra("member_query", false);
        profileRequest = new UserAccountManager(getLifecycleTracker());
        // The query is issued once per onCreate; its progress comes back through onStart, onResult
        // and onFailure below.
        profileRequest.queryProfile(accountId, memberQuery, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart(String tag) {
        stateView.setState(StateView.ViewState.STATE_LOADING);

    }

    @Override
    public void onResult(String tag, Boolean result, String hint, Object data) {
        Log.d("CustomerProfileActivity",
                "didFinish " + tag + data);

        stateView.setState(StateView.ViewState.STATE_NULL);
        // The tag is compared ignoring case and result must be true; any other tag, or a false
        // result, only clears the loading state.
        if (tag.equalsIgnoreCase("query_profile") && result) {
            profile = (UserProfileResponse) data;
            bindProfile(profile);
        }
    }

    @Override
    public void onFailure(String tag, int code) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        Log.d("CustomerProfileActivity",
                "didFailRequest " + tag + " code = " + code);
    }

    private void bindProfile(UserProfileResponse profile) {
        // With an empty avatar name nothing is loaded, and the image view keeps whatever the
        // layout gives it.
        if (!TextUtils.isEmpty(profile.avatarName)) {
            imageLoader.displayImage(profile.avatarName, (ImageView) findViewById(R.id.avatar_image), imageOptions);
        }
        ViewBackgroundUtil.setText(this, R.id.user_name_label, profile.userName);

        // Member query: the block panel is hidden and the trade totals appear behind their labels,
        // e.g. "<label>: 12". Otherwise the member info panel is hidden.
        if (memberQuery) {
            findViewById(R.id.block_panel).setVisibility(View.GONE);
            ViewBackgroundUtil.setText(this, R.id.total_trade_count, getString(R.string.total_trade_count) + ": " + profile.totalTradeCount);
            ViewBackgroundUtil.setText(this, R.id.total_trade_amount, getString(R.string.total_trade_amount) + ": " + profile.totalTradeAmount);
        }
        else {
            findViewById(R.id.member_info_panel).setVisibility(View.GONE);
        }

        // The chat button's listener is attached here, only after a successful profile result has
        // been bound.
        findViewById(R.id.send_message_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChatConfirmDialog();
            }
        });

        RelativeLayout medalLayout = (RelativeLayout) findViewById(R.id.medal_panel);
        medalViews = new ImageView[5];
        medalViews[0] = (ImageView) medalLayout.findViewById(R.id.medal_1);
        medalViews[1] = (ImageView) medalLayout.findViewById(R.id.medal_2);
        medalViews[2] = (ImageView) medalLayout.findViewById(R.id.medal_3);
        medalViews[3] = (ImageView) medalLayout.findViewById(R.id.medal_4);
        medalViews[4] = (ImageView) medalLayout.findViewById(R.id.medal_5);
        // Indexes 0 to 3 are shown and index 4 is hidden, so four of the five medals appear
        // whatever the profile holds.
        for (int i = 0; i < 5; i++) {
            if (i < 4) {
                medalViews[i].setVisibility(View.VISIBLE);
            }
            else {
                medalViews[i].setVisibility(View.GONE);
            }
        }


    }

    private void showChatConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));

        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.create_member_chat_session_confirm));
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {

                        AccountInfo accountInfo = AppState.getInstance()
                                .getAccountInfo();

                        // Without local account info, pressing yes does nothing.
                        if (accountInfo != null) {
                            // The local id parsed from its string form, the remote accountId and
                            // entity id 0 are passed here; the same values go into the chat intent
                            // below.
                            XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()), accountId, 0);
                            Intent intent = new Intent(CustomerProfileActivity.this, ChattingActivity.class);
                            intent.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
                            intent.putExtra("remote_account_id", accountId);
                            intent.putExtra("entity_id", 0);
                            // "remote_name" is added only when a profile has loaded.
                            if (profile != null) {
                                intent.putExtra("remote_name", profile.userName);
                            }
                            startActivity(intent);
                            // Finishing takes this profile off the back stack, so leaving the chat
                            // skips it.
                            finish();
                        }
                    }
                });
        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });
        builder.create().show();
    }
}
