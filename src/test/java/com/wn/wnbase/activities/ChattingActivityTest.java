/*
 * Drives the chat screen against a chat server that is started once for the whole class. Each test
 * creates a merchant with a shop and a customer, logs the shop in through XMPPChatManager under an
 * id built from the merchant and shop ids, and plays the customer with a Smack client. Messages
 * going either way are checked in up to three places: the customer's received queue, the rows of
 * ChattingActivity's list, and what ChatMessageAdapter has stored. The shop must log in before it
 * opens the chat or sends anything, and tearDown destroys the activity, then stops the chat
 * service, then disconnects the customer.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.ChatServer;
import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.ServiceHosts;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import merchant.audio.AudioPlayer;
import merchant.audio.AudioRecorder;
import merchant.chat.ChatMessage;
import merchant.message.Message2;
import merchant.storage.ChatMessageAdapter;
import merchant.util2.StorageUtil;

import org.apache.commons.io.IOUtils;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.Store;

/** The shop chats with a customer over the XMPP server: text and voice both ways, offline messages at log-in. */
@RunWith(RobolectricTestRunner.class)
public class ChattingActivityTest extends StandInSupport {

    private static ChatServer chatServer;
    private Store.Account merchant;
    private Store.Account customer;
    private int shopId;
    private XMPPConnection customerClient;
    /**
     * Stays null unless openChat ran, which is why tearDown checks it before destroying the
     * activity.
     */
    private ActivityController<ChattingActivity> chat;

    @BeforeClass
    public static void startChat() throws Exception {
        // The server is built on service.store, the same store that the account and shop helpers
        // in setUp write to.
        chatServer = ChatServer.start(service.store);
    }

    @AfterClass
    public static void stopChat() throws Exception {
        chatServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        merchant = ShopSetupLogIn.account(service, "13900000001");
        shopId = ShopSetupLogIn.shop(service, merchant, "水果店", 101).getInt("entity_id");
        customer = ShopSetupLogIn.account(service, "13900000002");
        // The name must be set before openChat, which passes it as remote_name.
        customer.userName = "小王";
        ShopSetupLogIn.logIn("13900000001");
    }

    @After
    public void tearDown() {
        if (chat != null) {
            chat.pause().stop().destroy();
        }
        XMPPChatManager.getInstance().stopService();
        // Stays null in tests that never call customerReceives.
        if (customerClient != null) {
            customerClient.disconnect();
        }
    }

    /** Logs the shop in to chat as MerchantMainTabActivity does. */
    private void merchantLogsIn() throws Exception {
        // The shop's chat id joins the merchant id, the shop id and "_entity"; for example,
        // merchant 7 with shop 3 logs in as 7_3_entity, and the customer writes to that id at
        // ChatServer.DOMAIN.
        XMPPChatManager.getInstance().login(merchant.id + "_" + shopId + "_entity", ChatServer.PASSWORD);
        waitFor(() -> XMPPChatManager.getInstance().getLoginStatus() == XMPPChatManager.LoginStatus.DONE_LOGIN);
    }

    /** The customer's client; what it receives goes to the queue. */
    private BlockingQueue<String> customerReceives() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // The customer connects under its account id followed by "_customer".
        customerClient = ChatServer.client(customer.id + "_customer");
        customerClient.getChatManager().addChatListener(new ChatManagerListener() {
            public void chatCreated(Chat chat, boolean createdLocally) {
                chat.addMessageListener(new MessageListener() {
                    public void processMessage(Chat chat, Message message) {
                        // Messages without a body, such as the typing notice sent later, are not
                        // queued, so the queue holds only real content.
                        if (message.getBody() != null) {
                            received.add(message.getBody());
                        }
                    }
                });
            }
        });
        return received;
    }

    private ChattingActivity openChat() {
        // As CustomerProfileActivity and EntityMemberActivity start a chat with a customer.
        XMPPChatManager.getInstance().enableAutoConnect(merchant.id, customer.id, 0);
        Intent intent = new Intent().putExtra("local_account_id", merchant.id).putExtra("remote_account_id", customer.id)
                .putExtra("entity_id", 0).putExtra("remote_name", customer.userName);
        chat = Robolectric.buildActivity(ChattingActivity.class, intent).setup();
        return chat.get();
    }

    /** Whether a text row of the chat shows the text. */
    private static boolean shows(ChattingActivity activity, String text) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.chatting_list)).getRefreshableView();
        // While the screen is still loading, the adapter may be null; the loop then finds nothing
        // and returns false, so waitFor can check again.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Builds a fresh view for each position; rows without a prim_text view are not text
            // messages and are skipped.
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.prim_text);
            if (row != null && text.equals(row.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sendsATextAndShowsTheReply() throws Exception {
        merchantLogsIn();
        BlockingQueue<String> received = customerReceives();
        ChattingActivity activity = openChat();

        ((EditText) activity.findViewById(R.id.send_message)).setText("苹果到货了");
        activity.findViewById(R.id.btn_send).performClick();
        // poll returns null if nothing arrives within ten seconds, and the assertion then fails
        // with that null body as its message.
        String body = received.poll(10, TimeUnit.SECONDS);
        assertTrue(body, body != null && body.contains("苹果到货了"));

        // The customer opens a chat to the shop's full address: merchant id, shop id and "_entity"
        // at ChatServer.DOMAIN.
        Chat toShop = customerClient.getChatManager().createChat(merchant.id + "_" + shopId + "_entity@" + ChatServer.DOMAIN, null);
        Message typing = new Message();
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        // A typing notice goes out before the reply; the stored count of 2 below shows that it
        // never becomes a message.
        toShop.sendMessage(typing);
        toShop.sendMessage(ChatServer.text("要两斤"));
        // Waits until the reply is both stored and shown, and the shop's own text is still shown
        // next to it.
        waitFor(() -> stored("要两斤") != null && shows(activity, "要两斤") && shows(activity, "苹果到货了"));
        // The typing notification is a chat state (told to the chat manager), not a message.
        assertTrue(ShadowLog.getLogsForTag("ChatManager").stream().anyMatch(log -> log.msg.startsWith("Chat state composing")));
        assertEquals(2, ChatMessageAdapter.getInstance().getMessages(merchant.id, customer.id, 0, -1, 20).size());
        // Direction 0 marks the message the shop received, and direction 1 the message it sent.
        assertEquals(0, stored("要两斤").mMessageDirection);
        assertEquals(1, stored("苹果到货了").mMessageDirection);
    }

    @Test
    public void showsVoiceMessagesBothWaysAndPlaysTheCustomers() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 3000 ms clip with no preparation delay, so the shadowed
        // media player can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        merchantLogsIn();
        customerReceives();
        // The shop's clip went out as ChattingActivity sends an uploaded one.
        XMPPChatManager.getInstance().enableAutoConnect(merchant.id, customer.id, 0);
        // The shop's clip is sent directly through the manager with a duration of 2, so it is
        // stored as outgoing without going through an upload.
        XMPPChatManager.getInstance().sendMessage(customer.id, 0,
                ChatMessage.getAudioMessageJSONString("", "http://media.example/apiv1/audio/download?audio=shop.spx", "2"));
        String clip = "http://media.example/apiv1/audio/download?audio=customer.spx";
        customerClient.getChatManager().createChat(merchant.id + "_" + shopId + "_entity@" + ChatServer.DOMAIN, null)
                .sendMessage(ChatMessage.getAudioMessageJSONString("", clip, "3"));
        // The customer's clip lies on the upload server, from which the app fetches it.
        service.uploads.files.put("customer.spx", new byte[] {1, 2, 3});
        // Waits for two stored messages, one in each direction, before the screen opens, so the
        // list loads both from storage.
        waitFor(() -> ChatMessageAdapter.getInstance().getMessages(merchant.id, customer.id, 0, -1, 20).size() == 2);

        ChattingActivity activity = openChat();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.chatting_list)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        View[] bubbles = new View[2];
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.btn_audio) != null) {
                // Each audio row is kept under its message's direction, so bubbles[0] ends up as
                // the customer's clip and bubbles[1] as the shop's; a direction other than 0 or 1
                // would fall outside the array.
                bubbles[((ChatMessage) list.getAdapter().getItem(i)).mMessageDirection] = row;
            }
        }
        assertTrue(bubbles[0] != null && bubbles[1] != null);

        // Clicking the customer's bubble starts the voice animation at once; playback starts
        // later, after the clip is fetched.
        bubbles[0].findViewById(R.id.btn_audio).performClick();
        ImageView voice = (ImageView) bubbles[0].findViewById(R.id.voice_animation_image);
        assertTrue(((AnimationDrawable) voice.getBackground()).isRunning());
        waitFor(() -> AudioPlayer.getInstance().isPlaying());
    }

    @Test
    public void aVoiceThatCannotBeFetchedStopsPlaying() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        merchantLogsIn();
        customerReceives();
        // The clip is not on the upload server, so its download fails.
        customerClient.getChatManager().createChat(merchant.id + "_" + shopId + "_entity@" + ChatServer.DOMAIN, null)
                .sendMessage(ChatMessage.getAudioMessageJSONString("", "http://media.example/apiv1/audio/download?audio=gone.spx", "3"));
        waitFor(() -> ChatMessageAdapter.getInstance().getMessages(merchant.id, customer.id, 0, -1, 20).size() == 1);

        ChattingActivity activity = openChat();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.chatting_list)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 1);
        int i = 0;
        // Walks to the first row that has an audio button; the only stored message is a voice
        // clip, so such a row exists.
        while (list.getAdapter().getView(i, null, list).findViewById(R.id.btn_audio) == null) {
            i++;
        }
        ChatMessage message = (ChatMessage) list.getAdapter().getItem(i);
        // The click goes to a newly built row for the same item, but the ChatMessage object is the
        // one read above, so its state changes are visible here.
        list.getAdapter().getView(i, null, list).findViewById(R.id.btn_audio).performClick();
        // The state is PLAYING right after the click and goes back to READY once the download
        // fails.
        assertEquals(ChatMessage.MessageState.PLAYING, message.mMessageState);
        waitFor(() -> message.mMessageState == ChatMessage.MessageState.READY);
    }

    @Test
    public void aRecordedVoiceMessageIsUploadedAndReachesTheCustomer() throws Exception {
        merchantLogsIn();
        BlockingQueue<String> received = customerReceives();
        ChattingActivity activity = openChat();
        // These four bytes become the recording and are later compared byte for byte with what the
        // upload address serves.
        byte[] clip = {7, 8, 9, 10};
        recordVoice(activity, clip);

        waitFor(() -> !received.isEmpty());
        // The customer receives JSON whose message_content holds the upload address and the
        // duration.
        JSONObject content = new JSONObject(received.poll()).getJSONObject("message_content");
        String address = content.getString("audio_local_file_url");
        assertTrue(address, address.startsWith("http://media.example/apiv1/audio/download?audio="));
        // It goes with its length, which the shop's own row shows too.
        String seconds = content.getString("audio_duration");
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.chatting_list)).getRefreshableView();
        int voices = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.btn_audio) != null) {
                // The label is the duration followed by a double quote, so "2" is shown as 2".
                assertEquals(seconds + "\"", ((TextView) row.findViewById(R.id.audio_duration_label)).getText().toString());
                voices++;
            }
        }
        // Exactly one voice row is expected, the shop's own clip.
        assertEquals(1, voices);
        // The customer's app fetches the clip from that address to play it.
        try (InputStream in = new URL(ServiceHosts.resolve(address)).openStream()) {
            assertArrayEquals(clip, IOUtils.toByteArray(in));
        }
    }

    @Test
    public void aVoiceUploadedBeforeItsRowIsShownKeepsItsLength() throws Exception {
        merchantLogsIn();
        BlockingQueue<String> received = customerReceives();
        ChattingActivity activity = openChat();
        // createVoiceMessage is private, so it is called by reflection with a duration of 3, which
        // builds the message without showing its row.
        ChatMessage message = ReflectionHelpers.callInstanceMethod(activity, "createVoiceMessage",
                ReflectionHelpers.ClassParameter.from(int.class, 3));

        // Calls the upload success callback directly with that message, as if the upload had
        // finished before the list showed the row.
        activity.onSuccess(null, "k3", message);

        waitFor(() -> !received.isEmpty());
        // The duration that goes out must still be "3".
        assertEquals("3", new JSONObject(received.poll()).getJSONObject("message_content").getString("audio_duration"));
    }

    @Test
    public void aVoiceMessageThatFailsToUploadIsMarked() throws Exception {
        merchantLogsIn();
        ChattingActivity activity = openChat();
        // The microphone recorded nothing, so the upload is refused.
        recordVoice(activity, new byte[0]);

        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.chatting_list)).getRefreshableView();
        View[] row = new View[1];
        waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View view = list.getAdapter().getView(i, null, list);
                // A failed upload shows as an audio row with a visible error_label; the loop keeps
                // the last such row it finds.
                if (view.findViewById(R.id.btn_audio) != null && view.findViewById(R.id.error_label).getVisibility() == View.VISIBLE) {
                    row[0] = view;
                }
            }
            return row[0] != null;
        });
        // error_label is an ImageView, so the failure mark is its drawable.
        assertTrue(((ImageView) row[0].findViewById(R.id.error_label)).getDrawable() != null);
        // The voice icon shows its still picture before any clip has played.
        assertTrue(row[0].findViewById(R.id.voice_animation_image).getBackground() != null);
    }

    @Test
    public void aPreMessageSentFromThePickerOpensWithItsKindAndShop() throws Exception {
        merchantLogsIn();
        ChattingActivity activity = openChat();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.chatting_list)).getRefreshableView();
        // Each pass creates a pre-message whose title is its own type, so the row search below
        // matches only that pass's message.
        for (String type : new String[] {"coupon", "pic_text", "cash", "recom"}) {
            PreMessageListActivityTest.create(shopId, type, new JSONObject().put("title", type).put("content", "全场八折")
                    .put("summary", "").put("link", "").put("template_type", "red"));
            // PreMessageListActivity hands the picked pre-message back.
            activity.findViewById(R.id.msg_previous).performClick();
            // Hands the picked pre-message back with RESULT_OK as the result of the request that
            // the button started.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("pre_message", PreMessageListActivityTest.query(shopId, type).get(0)));
            View[] row = new View[1];
            waitFor(() -> {
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    View view = list.getAdapter().getView(i, null, list);
                    TextView title = (TextView) view.findViewById(R.id.message_title);
                    if (title != null && type.equals(title.getText().toString())) {
                        row[0] = view;
                    }
                }
                return row[0] != null;
            });

            // Clicking the message's container starts another screen that carries the message as a
            // Message2 extra named "message".
            row[0].findViewById(R.id.chat_message_container).performClick();
            Message2 message = (Message2) shadowOf(activity).getNextStartedActivity().getSerializableExtra("message");
            assertEquals(type, message.message_type);
            assertEquals(shopId, message.entity_id);
        }
    }

    @Test
    public void fetchesOfflineMessagesAtLogIn() throws Exception {
        // The customer sends before the shop has logged in, so the message has to wait on the
        // server.
        customerReceives();
        customerClient.getChatManager().createChat(merchant.id + "_" + shopId + "_entity@" + ChatServer.DOMAIN, null)
                .sendMessage(ChatServer.text("在吗"));

        // Logging in alone, without opening the chat screen, must fetch and store the waiting
        // message.
        merchantLogsIn();

        waitFor(() -> stored("在吗") != null);
        // The message is stored as received, with direction 0.
        assertEquals(0, stored("在吗").mMessageDirection);
    }

    /**
     * Holds the voice button as the shop records the clip (written into the message's file, as the
     * microphone would) and lets go once the recorder has read a second and a half off the clock,
     * which moves on meanwhile.
     */
    private static void recordVoice(ChattingActivity activity, byte[] clip) throws Exception {
        // Switching the input method brings up the hold-to-talk button.
        activity.findViewById(R.id.input_method_switch).performClick();
        View voiceButton = activity.findViewById(R.id.voice_input_button);
        // ACTION_DOWN starts the recording, which creates a file whose name begins with tmpSound
        // in the cache directory.
        voiceButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        File[] recording = StorageUtil.getCacheDir(activity).listFiles((dir, name) -> name.startsWith("tmpSound"));
        // Takes the first matching file and replaces its contents with the clip; an empty clip
        // leaves a file of zero bytes.
        Files.write(recording[0].toPath(), clip);
        AudioRecorder recorder = ReflectionHelpers.getField(activity, "audioRecorder");
        // Idles the main looper 100 ms at a time, with short real sleeps, until the recorder
        // reports at least 1.5 seconds or ten real seconds have passed.
        for (long end = System.currentTimeMillis() + 10000; recorder.getDuration() < 1.5
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // ACTION_UP with an event time of 1500 ends the press.
        voiceButton.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The stored message of the shop's chat with the customer whose content holds the text. */
    private ChatMessage stored(String text) {
        // Returns the first stored message whose content contains the text, or null if none does;
        // contains also matches text inside JSON content.
        for (ChatMessage message : ChatMessageAdapter.getInstance().getMessages(merchant.id, customer.id, 0, -1, 20)) {
            if (message.mMessageContent != null && message.mMessageContent.contains(text)) {
                return message;
            }
        }
        return null;
    }
}
