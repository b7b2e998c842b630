/*
 * Checks PublicMessageSessionListActivity, which lists one session row for each shop that has sent
 * the signed-in account a public message. messageArrives builds that state in a fixed order:
 * account and shop, the reminder setting, log-in, a sent message, and that message read back
 * through PublicMessageManager2. It then saves the shop in EntityStore and calls onNewMessage on
 * the PublicMessageManager singleton, which must leave one unread message. The test opens the
 * screen, waits for the row, and checks its title, last message, badge and the Intent its click
 * starts.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.managers.PublicMessageManager;
import com.wn.wnbase.managers.PublicMessageManager2;

import java.util.Collections;
import java.util.HashMap;

import merchant.account.EntityDetail;
import merchant.messagelist.PublicMessage;
import merchant.messagelist.PublicMessageList;
import merchant.storage.EntityStore;
import merchant.task.TaskController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.NotificationEndpoints;
import standin.Store;

/** The followed shops' public message sessions: one row per shop that sent a message, opening its list. */
@RunWith(RobolectricTestRunner.class)
public class PublicMessageSessionListActivityTest extends StandInSupport {

    /**
     * A shop's public message reaches the signed-in account as a push does (PublicMessageManager
     * .onNewMessage), after the account has seen the shop's page (EntityStore); answers the shop id.
     */
    public static int messageArrives(String phone) throws Exception {
        // The account has the public-message reminder on, so new messages are marked.
        Store.Account account = ShopSetupLogIn.account(service, phone);
        int shopId = ShopSetupLogIn.shop(service, account, "老王水果店", 101).getInt("entity_id");
        NotificationEndpoints.adviseStatus.put(account, new HashMap<String, String>(Collections.singletonMap("public", "1")));
        ShopSetupLogIn.logIn(phone);
        PublicMessageListActivityTest.send(shopId, "pic_text", PublicMessageListActivityTest.content("新到荔枝", "今天到货"));
        // The message is read back through the app's own query (offset 0, page of 10), so
        // onNewMessage gets a PublicMessage shaped as the service returns it; get(0) is the only
        // message, the one just sent.
        PublicMessage message = ((PublicMessageList) PreMessageListActivityTest.call(cb -> new PublicMessageManager2(new TaskController())
                .queryPublicMessages(shopId, 0, 10, cb))).getMessageList().get(0);
        EntityDetail shop = new EntityDetail();
        shop.mEntityId = shopId;
        shop.mEntityName = "老王水果店";
        // The shop's name is saved locally before the message arrives; the row title asserted
        // later is this name.
        EntityStore.getInstance().saveEntity(shop);
        PublicMessageManager.getInstance().onNewMessage(message);
        // An unread count of 1 confirms the message counted as new before any screen opens.
        assertEquals(1, PublicMessageManager.getInstance().getUnreadCount());
        return shopId;
    }

    @Test
    public void showsTheShopsSessionAndOpensItsMessages() throws Exception {
        int shopId = messageArrives("13800000801");

        PublicMessageSessionListActivity screen = Robolectric.buildActivity(PublicMessageSessionListActivity.class, new Intent()).setup().get();

        ListView list = (ListView) screen.findViewById(R.id.entities_public_msg_sessions_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("老王水果店", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals("新到荔枝", ((TextView) row.findViewById(R.id.last_msg_content)).getText().toString());
        // The message is new, so the shop's row shows its badge.
        shadowOf(Looper.getMainLooper()).idle();
        assertOnScreen(list.findViewById(R.id.badge_public_msg));
        // The click must start PublicMessageListActivity with the shop's entity_id, the same extra
        // PublicMessageListActivityTest.open passes.
        list.performItemClick(row, 0, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(PublicMessageListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(shopId, opened.getIntExtra("entity_id", 0));
    }
}
