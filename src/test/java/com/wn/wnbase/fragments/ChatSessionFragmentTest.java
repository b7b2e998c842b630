package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.ChatServer;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.managers.XMPPChatManager;

import merchant.chat.ChatSession;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Store;

/** The Messages tab: the chat sessions the chat manager keeps; a tap opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatSessionFragmentTest extends StandInSupport {

    private static ChatServer chatServer;

    @BeforeClass
    public static void startChat() throws Exception {
        chatServer = ChatServer.start(service.store);
    }

    @AfterClass
    public static void stopChat() throws Exception {
        chatServer.stop();
    }

    @Test
    public void listsTheSessionOfAReceivedMessageAndOpensIt() throws Exception {
        Store.Account merchant = ShopSetupLogIn.account(service, "13900000041");
        int shopId = ShopSetupLogIn.shop(service, merchant, "水果店", 101).getInt("entity_id");
        Store.Account customer = ShopSetupLogIn.account(service, "13900000042");
        ShopSetupLogIn.logIn("13900000041");
        // The merchant's chat user name joins account id, shop id and "entity": account 5 with
        // shop 9 logs in as "5_9_entity".
        XMPPChatManager.getInstance().login(merchant.id + "_" + shopId + "_entity", ChatServer.PASSWORD);
        waitFor(() -> XMPPChatManager.getInstance().getLoginStatus() == XMPPChatManager.LoginStatus.DONE_LOGIN);
        XMPPConnection customerClient = ChatServer.client(customer.id + "_customer");
        try {
            // The customer writes to that same name at the server's domain, so the message reaches
            // the merchant's chat login.
            customerClient.getChatManager().createChat(merchant.id + "_" + shopId + "_entity@" + ChatServer.DOMAIN, null)
                    .sendMessage(ChatServer.text("在吗"));
            // Both conditions are awaited together; the count is read only once the session
            // exists, so the check cannot dereference null.
            waitFor(() -> XMPPChatManager.getInstance().getSession(merchant.id, customer.id, 0) != null
                    && XMPPChatManager.getInstance().getSession(merchant.id, customer.id, 0).mSessionNewMsgCount == 1);
        } finally {
            // Runs even when the wait fails, so neither the client nor the chat service stays
            // connected into later tests.
            customerClient.disconnect();
            XMPPChatManager.getInstance().stopService();
        }

        EntityInfoFragmentTest.Host host = Robolectric.buildActivity(EntityInfoFragmentTest.Host.class).setup().get();
        ChatSessionFragment page = new ChatSessionFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        ListView list = (ListView) page.getView();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row title is the customer's id with the new-message count in parentheses, such as
        // "42 (1)"; the subtitle is the received text.
        assertEquals(customer.id + " (1)", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("在吗", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // Tapping row 0 must start the chat screen with that session, and with the customer's id
        // as text for remote_name.
        list.performItemClick(row, 0, 0);
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(customer.id, ((ChatSession) opened.getSerializableExtra("chat_session")).mSessionRemoteAccountId);
        assertEquals(String.valueOf(customer.id), opened.getStringExtra("remote_name"));
    }
}
