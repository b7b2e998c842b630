/*
 * Checks two broadcast paths handled by the merchant main tabs. A push-bind broadcast carrying a
 * ChannelAccount must register the channel with the service under the signed-in account.
 * Chat-event broadcasts must drive the Messages badge: a positive unread chat total shows as a
 * number on messageCountBadge, and once the chat total is back at zero, a positive public-message
 * count shows messageDot instead. Every broadcast goes through LocalBroadcastManager on the
 * activity, and each effect is awaited with waitFor.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.wn.merchant.StandInSupport;
import com.wn.merchant.activities.MerchantMainTabActivity;
import com.wn.merchant.activities.MerchantMainTabActivityTest;

import java.util.Map;

import merchant.channel.ChannelAccount;
import merchant.session.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MeEndpoints;

/** The main tabs' base: a bound push channel reaches the service; chat events update the Messages badge. */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest extends StandInSupport {

    @Test
    public void registersThePushChannelAndShowsTheUnreadChatCount() throws Exception {
        MerchantMainTabActivity main = MerchantMainTabActivityTest.openMainTabs("13600000031");
        // The session's account id is a string; it is parsed because MeEndpoints.pushChannels is
        // looked up by int.
        int accountId = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());

        ChannelAccount channel = new ChannelAccount();
        channel.appID = "7001";
        channel.channelID = "3900000000000001";
        channel.userID = "600000001";
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("wn.weneber.baidu_push_binded_action").putExtra("baidu_push_bind_info", channel));
        // Registration reaches the service after the broadcast call returns, so the test polls
        // until the account's entry appears.
        waitFor(() -> MeEndpoints.pushChannels.containsKey(accountId));
        Map<String, String> bound = MeEndpoints.pushChannels.get(accountId);
        assertEquals("3900000000000001", bound.get("channel_id"));
        assertEquals("600000001", bound.get("user_id"));

        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("wn.weneber.chat_event_action")
                .putExtra("chat_event_name", "messageCountChange").putExtra("new_message_total_count", 3));
        waitFor(() -> main.messageCountBadge.getVisibility() == View.VISIBLE);
        assertEquals("3", main.messageCountBadge.getText().toString());

        // With no unread chat, unread public messages show the dot instead of the count.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("wn.weneber.chat_event_action")
                .putExtra("chat_event_name", "messageCountChange").putExtra("new_message_total_count", 0));
        // The zero chat total is broadcast before the public-message count, so no chat count is
        // pending when the public count arrives.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("wn.weneber.chat_event_action")
                .putExtra("chat_event_name", "public_msg_new_message_count_change").putExtra("new_message_total_count", 2));
        waitFor(() -> main.messageDot.getVisibility() == View.VISIBLE);
        assertOnScreen(main.messageDot);
    }
}
