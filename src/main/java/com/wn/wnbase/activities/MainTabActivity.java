package com.wn.wnbase.activities;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.umeng.update.UmengUpdateAgent;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.BaiduPushRegistrar;
import com.wn.wnbase.managers.HelperMessageNotifier;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.MomentsNotifier;
import com.wn.wnbase.managers.NotificationStatus;
import com.wn.wnbase.managers.PublicMessageManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.services.PositionReportService;
import com.wn.wnbase.util.AppStateUtil;
import com.wn.wnbase.util.PushStateStore;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import merchant.cart2.CartManager;
import merchant.channel.ChannelAccount;
import com.wn.merchant.R;
import merchant.session.AppState;

public class MainTabActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    private static String emptyString = "";
    private boolean isForeground = true;

    protected TextView messageCountBadge;
    protected ImageView messageDot;

    protected TextView momentsCountBadge;
    protected TextView helperCountBadge;
    protected TextView cartAmountBadge;

    private Handler uiHandler;

    private Timer bindTimer;
    private TimerTask bindTask;

    private ChatEventReceiver chatEventReceiver;
    private IntentFilter chatEventFilter;

    private BaiduPushRegistrar pushBindService;
    private BaiduPushBindReceiver bindReceiver;

    // cached new message counts
    private int chatUnreadCount = 0;
    private int systemUnreadCount = 0;
    private int momentsUnreadCount = 0;
    private int helperUnreadCount = 0;

    protected ImageView pushDot;

    public MainTabState getTabState() {
        return (MainTabState) getPersistence();
    }
    protected ImageView helpTip;
    protected boolean helpSuppressed;

    @Override
    protected PersistenceState createPersistence() {
        return new MainTabState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayUseLogoEnabled(true);

        this.setContentView(R.layout.page_main_tab_view);

        uiHandler = new Handler();
        pushBindService = new BaiduPushRegistrar(getLifecycleTracker());

        onRestoreState(savedInstanceState);

        UmengUpdateAgent.update(this);

        initShareSdk();

        initBaiduPush();

        // local broadcast chat
        chatEventReceiver = new ChatEventReceiver();
        chatEventFilter = new IntentFilter("wn.weneber.chat_event_action");
        LocalBroadcastManager.getInstance(this).registerReceiver(chatEventReceiver, chatEventFilter);

        startService(new Intent(this, PositionReportService.class));

        // a pending push message may be stored in the preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String bizType = preferences.getString("biz_type", null);
        String bizId = preferences.getString("biz_id", null);
        String description = preferences.getString("description", null);

        if (!TextUtils.isEmpty(bizType) && !TextUtils.isEmpty(bizId)) {
            showPushMessageDialog(description, bizType, bizId);

            // clear shared preferences
            preferences.edit().remove("biz_type").apply();
            preferences.edit().remove("biz_id").apply();
            preferences.edit().remove("description").apply();
        }
    }

    private void initShareSdk() {
        ShareSDK.initSDK(this);
        ShareSDK.setConnTimeout(5000);
        ShareSDK.setReadTimeout(10000);
    }

    static private class MainTabState extends PersistenceState {

        private boolean mRegisterBaidu;
        private boolean mBindBaiduSuccess;

        public MainTabState() {
        }
    }

    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();

        updatePushDot();

        WNBaseApplication.getGlobalConfig().setCurrentActivity(this);

        refreshBadges();

        if (getTabState().mBindBaiduSuccess && !getTabState().mRegisterBaidu) {
            stopBindTimer();
            startBindTimer();
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isHelpAssign = sharedPreferences.getBoolean("is_help_assign", false);

        if (isHelpAssign) {
            onHelpAssigned();
        }
    }

    @Override
    protected void onHelpAssigned() {
        super.onHelpAssigned();

        if (!helpSuppressed && helpTip.getVisibility() == View.GONE) {
            helpTip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void clearHelpPreferences() {
        super.clearHelpPreferences();

        if (helpTip.getVisibility() == View.VISIBLE) {
            helpTip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        //avoid image being dithered
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (!AppStateUtil.isAppInForeground(this)) {
            isForeground = false;
        }

        stopBindTimer();
    }

    @Override
    public void onDestroy() {
        ShareSDK.stopSDK(this);

        if (chatEventReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(chatEventReceiver);
        }

        if (bindReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bindReceiver);
        }
        try {
            XMPPChatManager.getInstance().disconnect();
        } catch (Exception e) {
            Log.d("WNMainTabActivity", "error occur when onDestroy to release chat connection");
        }
        super.onDestroy();
    }

    private void refreshBadges() {
        chatUnreadCount = XMPPChatManager.getInstance().getTotalNewCount();
        systemUnreadCount = PublicMessageManager.getInstance().getUnreadCount();
        momentsUnreadCount = MomentsNotifier.getInstance().getUnreadCount();
        helperUnreadCount = HelperMessageNotifier.getInstance().getNewMessageCount();

        updateChatBadge();
        updateSocialBadges();
        updateCartBadge();
    }

    private void updateChatBadge() {
        if (messageCountBadge == null || messageDot == null) {
            return;
        }
        if (chatUnreadCount > 0) {
            messageCountBadge.setText(emptyString + chatUnreadCount);
            messageCountBadge.setVisibility(View.VISIBLE);
            messageDot.setVisibility(View.GONE);
        } else if (systemUnreadCount > 0) {
            if (messageCountBadge != null) {
                messageCountBadge.setVisibility(View.GONE);
            }

            messageDot.setVisibility(View.VISIBLE);
        } else {
            if (messageCountBadge != null) {
                messageCountBadge.setVisibility(View.GONE);
            }

            if (messageDot != null) {
                messageDot.setVisibility(View.GONE);
            }
        }
    }

    private void updateSocialBadges() {
        if (momentsCountBadge != null) {
            if (momentsUnreadCount > 0) {
                momentsCountBadge.setVisibility(View.VISIBLE);
                momentsCountBadge.setText(emptyString + momentsUnreadCount);
            } else {
                momentsCountBadge.setVisibility(View.GONE);
            }
        }

        if (helperCountBadge != null) {
            if (helperUnreadCount > 0) {
                helperCountBadge.setVisibility(View.VISIBLE);
                helperCountBadge.setText(emptyString + helperUnreadCount);
            } else {
                helperCountBadge.setVisibility(View.GONE);
            }
        }
    }

    private void updateCartBadge() {
        int cartAmount = CartManager.getInstance().getCartCount();
        if (cartAmountBadge != null) {
            if (cartAmount > 0) {
                cartAmountBadge.setVisibility(View.VISIBLE);
                cartAmountBadge.setText(emptyString + cartAmount);
            } else {
                cartAmountBadge.setVisibility(View.GONE);
            }
        }
    }

    private void registerChannel(ChannelAccount account) {
        if (pushBindService != null) {
            pushBindService.registerBaiduChannel(account.appID, account.channelID, account.userID,
                    new WeakReference<HttpDataManager.HttpCallback>(MainTabActivity.this));
        }
    }

    @Override
    public void onStart(String method) {
        Log.d("WNMainTabActivity", "didStartRequest " + method);
        if (method.equalsIgnoreCase("register_baidu")) {
        }
    }

    @Override
    public void onResult(String method, Boolean success, String info, Object data) {
        this.dismissProgressDialog();
        Log.d("WNMainTabActivity", "didFinish " + method + data);
        if(method.equalsIgnoreCase("register_baidu")) {
            if (!success) {
                stopBindTimer();
                startBindTimer();
            }
        }
    }

    @Override
    public void onFailure(String method, int code) {
        Log.d("WNMainTabActivity", "didFailRequest " + method + " code = " + code);
        stopBindTimer();
        startBindTimer();
    }

    private void startBindTimer() {
        if (bindTimer == null) {
            bindTimer = new Timer();
        }

        if (bindTask == null) {
            bindTask = new TimerTask() {
                @Override
                public void run() {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ChannelAccount account = PushStateStore.loadChannelAccount(MainTabActivity.this);

                            registerChannel(account);
                        }
                    });

                }
            };
        }

        if (bindTimer != null && bindTask != null) {
            bindTimer.schedule(bindTask, 10 * 1000);
        }
    }

    private void stopBindTimer() {

        if (bindTimer != null) {
            bindTimer.cancel();
            bindTimer = null;
        }


        if (bindTask != null) {
            bindTask.cancel();
            bindTask = null;
        }
    }

    private void initBaiduPush() {
        bindReceiver = new BaiduPushBindReceiver();
        IntentFilter filter = new IntentFilter("wn.weneber.baidu_push_binded_action");
        LocalBroadcastManager.getInstance(this).registerReceiver(bindReceiver, filter);
        // start the Baidu push service with the API key
        Resources resource = getResources();
        String packageName = getPackageName();

        PushManager.startWork(getApplicationContext(), 0,
                PushStateStore.getMetaValue(this, "api_key"));

        CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(
                resource.getIdentifier("notification_custom_builder", "layout", packageName),
                resource.getIdentifier("notification_icon", "id", packageName),
                resource.getIdentifier("notification_title", "id", packageName),
                resource.getIdentifier("notification_text", "id", packageName));
        builder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        builder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setStatusbarIcon(this.getApplicationInfo().icon);
        builder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable",
                packageName));
        PushManager.setNotificationBuilder(this, 1, builder);
    }

    private class BaiduPushBindReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("wn.weneber.baidu_push_binded_action")) {
                if (!getTabState().mBindBaiduSuccess) {
                    getTabState().mBindBaiduSuccess = true;
                }

                if (AppState.getInstance().getAccountInfo() != null) {

                    try {
                        ChannelAccount baiduPushChannelInfo = (ChannelAccount) intent.
                                getSerializableExtra("baidu_push_bind_info");
                        registerChannel(baiduPushChannelInfo);
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    private class ChatEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("wn.weneber.chat_event_action")) {

                String chatEvent = intent.getStringExtra("chat_event_name");

                if (chatEvent != null && !chatEvent.equals("chatActive")) {
                    if (chatEvent.equals("newMessageGot")) {
                        refreshBadges();
                    } else if (chatEvent.equals("messageCountChange")) {
                        chatUnreadCount = intent.getIntExtra("new_message_total_count", 0);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateChatBadge();
                            }
                        });

                    } else if (chatEvent.equals("public_msg_new_message_count_change")) {
                        systemUnreadCount = intent.getIntExtra("new_message_total_count", 0);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateChatBadge();
                            }
                        });
                    } else if (chatEvent.equals("moments_msg_new_message_count_change")) {
                        momentsUnreadCount = intent.getIntExtra("new_message_total_count", 0);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSocialBadges();
                            }
                        });
                    } else if (chatEvent.equals("helper_msg_new_message_count_change")) {
                        helperUnreadCount = intent.getIntExtra("new_message_total_count", 0);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSocialBadges();
                            }
                        });
                    } else if (chatEvent.equals("cart_amount_changed")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateCartBadge();
                            }
                        });
                    }
                }
            }
        }
    }

    // a second back press within this interval closes the activity
    private long interval = 2000;
    private long lastBackTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            long currentTime = System.currentTimeMillis();

            if( currentTime - lastBackTime >= interval) {

                Toast.makeText(this,getString(R.string.press_to_launch_app_again),Toast.LENGTH_SHORT).show();

                lastBackTime = currentTime;
            } else {
                finish();
            }

            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void updatePushDot() {
        if (NotificationStatus.getInstance().hasNewNotification()) {
            pushDot.setVisibility(View.VISIBLE);
        } else {
            pushDot.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onForcedLogout() {

        stopBindTimer();

        getTabState().mRegisterBaidu = false;
    }

    protected void updateLocationTitle(boolean initialization) {

        String simpleLocationInfo;
        if( initialization ) {
            if(!LocationHelper.getInstance().isLocated()) {
                return;
            }
            simpleLocationInfo = LocationHelper.getInstance().getLocationName();
        } else {
            if(AppState.getInstance().currentAddressInfo == null) {
                if(!LocationHelper.getInstance().isLocated()) {
                    return;
                }
                simpleLocationInfo = LocationHelper.getInstance().getLocationName();
            } else {
                simpleLocationInfo = AppState.getInstance().currentAddressInfo.getAddress();
            }
        }

        if (!TextUtils.isEmpty(simpleLocationInfo)) {
            // strip the province and city prefixes

            if( simpleLocationInfo.contains("省") ) {
                simpleLocationInfo = simpleLocationInfo.substring(simpleLocationInfo.indexOf("省") + 1, simpleLocationInfo.length());
            }

            if( simpleLocationInfo.contains("市") ) {
                simpleLocationInfo = simpleLocationInfo.substring(simpleLocationInfo.indexOf("市") + 1, simpleLocationInfo.length());
            }

            simpleLocationInfo = simpleLocationInfo.length() > 10 ? StringUtils.truncate(simpleLocationInfo, 10) : simpleLocationInfo;
            MainTabActivity.this.setTitle(simpleLocationInfo);
        }
    }

}
