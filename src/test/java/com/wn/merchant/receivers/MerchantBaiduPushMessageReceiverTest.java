/*
 * Calls the merchant push receiver's callbacks directly, as the push service would, and checks
 * their effects. A bind with code 0 is saved in PushStateStore, sent as a local broadcast and
 * posted to the app bus; a failed bind saves and sends nothing. A clicked notification opens the
 * splash screen while the process is in the background. A public message is saved, counted as
 * unread and flagged as a new notification. It also stays available to each account that received
 * it on the device.
 */
package com.wn.merchant.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.squareup.otto.Subscribe;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.merchant.activities.MerchantSplashActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.NotificationStatus;
import com.wn.wnbase.managers.PublicMessageManager;
import com.wn.wnbase.receivers.BaiduPushMessageReceiver;
import com.wn.wnbase.util.PushStateStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merchant.channel.ChannelAccount;
import merchant.event.Tagged;
import merchant.storage.PublicMessageDao;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The merchant's Baidu push receiver, called back as the push service does (the stand-in SDK never delivers). */
@RunWith(RobolectricTestRunner.class)
public class MerchantBaiduPushMessageReceiverTest extends StandInSupport {

    /** What the app's bus carries. */
    public static class BusRecorder {
        /**
         * Events are kept in arrival order, so index 0 is the first thing the bus delivered.
         */
        final List<Object> events = new ArrayList<Object>();

        /**
         * Otto delivers by the parameter type, so a posted receiver lands here.
         */
        @Subscribe
        public void onBind(BaiduPushMessageReceiver receiver) {
            events.add(receiver);
        }

        @Subscribe
        public void onTagged(Tagged tagged) {
            events.add(tagged);
        }
    }

    /**
     * JUnit builds a fresh instance for each test, so these fields are not shared between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MerchantBaiduPushMessageReceiver receiver = new MerchantBaiduPushMessageReceiver();
    private final BusRecorder bus = new BusRecorder();

    /** The bind broadcasts that reach the app's own receivers. */
    private List<Intent> bindBroadcasts() {
        final List<Intent> received = new ArrayList<Intent>();
        // The listener is registered with LocalBroadcastManager, so only broadcasts sent inside
        // the app are collected.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("wn.weneber.baidu_push_binded_action"));
        // The list is returned while still empty and fills as broadcasts arrive, so it is read
        // after the looper has run.
        return received;
    }

    @Test
    public void aSuccessfulBindIsStoredBroadcastAndPostedToTheBus() {
        // The recorder is registered before onBind, so the bind post is not missed.
        WNBaseApplication.getGlobalConfig().register(bus);
        List<Intent> broadcasts = bindBroadcasts();

        // Result code 0 is the successful bind.
        receiver.onBind(app, 0, "app-1", "user-2", "channel-3", "req");
        // Local broadcasts are delivered on the main looper, so it must run before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PushStateStore.isBound(app));
        ChannelAccount stored = PushStateStore.loadChannelAccount(app);
        assertEquals("channel-3", stored.channelID);
        assertEquals("app-1", stored.appID);
        assertEquals("user-2", stored.userID);
        Intent broadcast = broadcasts.get(0);
        assertEquals("wn.weneber.baidu_push_binded_action", broadcast.getAction());
        assertEquals("channel-3", ((ChannelAccount) broadcast.getSerializableExtra("baidu_push_bind_info")).channelID);
        // The bus carries the receiver instance itself.
        assertSame(receiver, bus.events.get(0));
    }

    @Test
    public void aFailedBindStoresNothing() {
        List<Intent> broadcasts = bindBroadcasts();
        // Any nonzero code, here 10001, is treated as a failed bind.
        receiver.onBind(app, 10001, "app-1", "user-2", "channel-3", "req");
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(PushStateStore.isBound(app));
        // Loading with nothing saved gives an account whose channelID is null, not a null account.
        assertNull(PushStateStore.loadChannelAccount(app).channelID);
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void aClickedAssignmentInTheBackgroundOpensTheApp() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // IMPORTANCE_CACHED puts the app's only process in the background, which selects the path
        // that opens the app.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        // The custom payload names a help_new task with id 42.
        receiver.onNotificationClicked(app, "新任务", "有人需要帮忙", "{\"biz_type\":\"help_new\",\"biz_id\":\"42\"}");

        assertEquals(MerchantSplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPublicMessageIsCountedUnreadAndLightsTheNotificationBadge() throws Exception {
        ShopSetupLogIn.logIn(ShopSetupLogIn.account(service, "13800000146").phone);
        WNBaseApplication.getGlobalConfig().register(bus);
        // Every field the receiver reads comes from custom_content, including message_category
        // public and message_id 77.
        JSONObject custom = new JSONObject().put("message_category", "public").put("message_content", "新品上架")
                .put("message_id", 77).put("create_date", 1500000000L).put("message_type", "text").put("entity_id", 5001)
                .put("content_type", "notification");

        // The message arrives as a JSON string wrapping the payload under custom_content. The
        // third argument is null.
        receiver.onMessage(app, new JSONObject().put("custom_content", custom).toString(), null);

        assertEquals(1, PublicMessageManager.getInstance().getUnreadCount());
        assertEquals("新品上架", PublicMessageDao.getInstance().getPublicMessage(77).getMessage_content());
        assertTrue(NotificationStatus.getInstance().hasNewNotification());
        // The first bus event is a Tagged event with tag 10.
        assertEquals(10, ((Tagged) bus.events.get(0)).getTag());
    }

    @Test
    public void aPublicMessageToTwoAccountsOnTheDeviceStaysWithEach() throws Exception {
        // Two accounts are created up front, so the test can switch between them.
        String first = ShopSetupLogIn.account(service, "13800000147").phone;
        String second = ShopSetupLogIn.account(service, "13800000148").phone;
        String payload = new JSONObject().put("custom_content", new JSONObject().put("message_category", "public")
                .put("message_content", "新品上架").put("message_id", 78).put("create_date", 1500000000L)
                .put("message_type", "text").put("entity_id", 5001).put("content_type", "notification")).toString();

        // The same message id is delivered once under each login, and then the first account logs
        // in again.
        ShopSetupLogIn.logIn(first);
        receiver.onMessage(app, payload, null);
        ShopSetupLogIn.logIn(second);
        receiver.onMessage(app, payload, null);
        ShopSetupLogIn.logIn(first);

        // The message saved for the first account is still there after the second account received
        // the same id.
        assertNotNull(PublicMessageDao.getInstance().getPublicMessage(78));
    }
}
