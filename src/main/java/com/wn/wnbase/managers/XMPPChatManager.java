package com.wn.wnbase.managers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.SoundPlayer;

import merchant.account.AccountInfo;
import merchant.chat.ChatMessage;
import merchant.chat.ChatSession;
import merchant.messagelist.PublicMessage;
import merchant.moments.MomentsMessage;
import merchant.session.AppState;
import merchant.storage.ChatMessageAdapter;
import merchant.storage.ChatSessionAdapter;
import merchant.event.Tagged;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.bytestreams.socks5.provider.BytestreamsProvider;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.LastActivity;
import org.jivesoftware.smackx.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.packet.SharedGroupsInfo;
import org.jivesoftware.smackx.provider.AdHocCommandDataProvider;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.jivesoftware.smackx.provider.MessageEventProvider;
import org.jivesoftware.smackx.provider.MultipleAddressesProvider;
import org.jivesoftware.smackx.provider.RosterExchangeProvider;
import org.jivesoftware.smackx.provider.StreamInitiationProvider;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.jivesoftware.smackx.provider.XHTMLExtensionProvider;
import org.jivesoftware.smackx.search.UserSearch;
import org.json.JSONObject;

public class XMPPChatManager implements ChatManagerListener, ConnectionListener, MessageListener, ChatStateListener {

    private static XMPPChatManager instance = null;

    private static String serviceAction = "com.asmack.messageservice";

    private Context context;

    public enum LoginStatus {
        NOT_LOGIN, DOING_LOGIN, DONE_LOGIN
    };

    private ChatManager chatManager;

    public XMPPConnection connection;

    private Chat adminChat;

    private ConnectionConfiguration connectionConfig;

    //login status
    private LoginStatus loginStatus;

    private String userName;

    private String password;

    private final ReentrantLock lock = new ReentrantLock();

    private HashMap<String, Chat> chatMap;

    private HashMap<String, ChatSession> sessionMap;

    private LoginTask loginTask;

    private int totalNewCount = 0;

    private int entityNewCount = 0;

    private int customerNewCount = 0;

    private boolean countsLoaded = false;

    private boolean initialized = false;

    private Timer reconnectTimer;

    public static synchronized XMPPChatManager getInstance() {
        if (instance == null) {
            instance = new XMPPChatManager();
            instance.initialize(WNBaseApplication.getInstance());
            Log.d("ChatManager", "Create XMPPChatManager");
        }
        return instance;
    }

    public int getTotalNewCount() {
        return totalNewCount;
    }

    public int getEntityNewCount() {
        return entityNewCount;
    }

    public int getCustomerNewCount() {
        return customerNewCount;
    }

    private boolean loginPending = false;

    public void saveState(Bundle outBundle) {
        if (sessionMap != null) {
            outBundle.putSerializable("chat_session", sessionMap);
            Log.d("ChatManager", "backup mChatSessions " + sessionMap.size());
        }
        if (loginTask != null) {
            outBundle.putString("chat_need_username", userName);
            outBundle.putString("chat_need_password", password);
            Log.d("ChatManager", "backup mUserName " + userName);
        }

    }

    @SuppressWarnings("unchecked")
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("chat_session")) {
                sessionMap = (HashMap<String, ChatSession>) savedInstanceState.getSerializable("chat_session");
                Log.d("ChatManager", "restore mChatSessions " + sessionMap.size());
            }
            if (savedInstanceState.containsKey("chat_need_username")) {
                userName = savedInstanceState.getString("chat_need_username");
                password = savedInstanceState.getString("chat_need_password");

                Log.d("ChatManager", "restore mUserName " + userName);

                login(userName, password);
            }
        }
    }

    public boolean initialize(Context ctx) {
        boolean result = false;
        if (ctx == null)
            return result;
        context = ctx;
        Connection.DEBUG_ENABLED = true;
        connectionConfig = new ConnectionConfiguration(com.wn.wnbase.util.ServiceHosts.host("chat.example"), com.wn.wnbase.util.ServiceHosts.chatPort(5222), "chat.example");
        ProviderManager pm = ProviderManager.getInstance();

        loginStatus = LoginStatus.NOT_LOGIN;

        registerProviders(pm);

        Intent intent = new Intent();
        intent.setAction(serviceAction);
        intent.setPackage(context.getPackageName());
        context.startService(intent);

        chatMap = new HashMap<String, Chat>();
        sessionMap = new HashMap<String, ChatSession>();
        initialized = true;
        loginPending = false;
        return initialized;
    }

    public LoginStatus getLoginStatus() {
        return loginStatus;
    }

    public boolean login(String user, String password) {
        boolean result = true;
        if (loginStatus == LoginStatus.DOING_LOGIN) {
            this.userName = user;
            this.password = password;
            loginPending = true;
            return true;
        }
        if (initialized == false) {
            return false;
        }

        Log.d("ChatManager", "do login");
        disconnect();

        this.userName = user;
        this.password = password;

        loginPending = false;

        loginStatus = LoginStatus.DOING_LOGIN;


        loginTask = new LoginTask();
        loginTask.execute(new String[]{user, password});

        return result;
    }

    public void loadOfflineMessages() {
        OfflineMessageManager offlineMessageManager = new OfflineMessageManager(connection);
        try {
            Iterator<org.jivesoftware.smack.packet.Message> it = offlineMessageManager.getMessages();

            Log.d("ChatManager", "Offline message get: " + offlineMessageManager.getMessageCount());

            Map<String, ArrayList<org.jivesoftware.smack.packet.Message>> offlineMsgs = new HashMap<String, ArrayList<org.jivesoftware.smack.packet.Message>>();
            while (it.hasNext()) {
                org.jivesoftware.smack.packet.Message message = it.next();
                String fromUser = message.getFrom().split("/")[0];
                if (offlineMsgs.containsKey(fromUser)) {
                    offlineMsgs.get(fromUser).add(message);
                } else {
                    ArrayList<org.jivesoftware.smack.packet.Message> tmp = new ArrayList<org.jivesoftware.smack.packet.Message>();
                    tmp.add(message);
                    offlineMsgs.put(fromUser, tmp);
                }
            }

            offlineMessageManager.deleteMessages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void autoCreateChats() {
        Iterator<Map.Entry<String, ChatSession>> it;
        Map.Entry<String, ChatSession> entry;
        ChatSession session;
        String key;
        Log.d("ChatManager", "autoCreatChat mChatSessions " + sessionMap.size());

        // 创建adminChat.
        chatManager.createChat("admin@chat.example", null);

        lock.lock();
        HashMap<String, ChatSession> sessions = new HashMap<String, ChatSession>(sessionMap);
        lock.unlock();
        for (it = sessions.entrySet().iterator(); it.hasNext(); ) {
            entry = it.next();
            session = entry.getValue();

            if (session != null && session.mAutoConnect) {
                key = buildSessionKey(session.mSessionRemoteAccountId, session.mSessionRemoteEntityId);
                Log.d("ChatManager", "autoCreatChat " + key);
                createChat(key);
            } else {
                Log.d("ChatManager", "autoCreatChat ignore " + session);
            }
        }
    }

    /** Opens the chat of this session with its remote account and entity. */
    public void createChat(ChatSession session) {
        createChat(buildSessionKey(session.mSessionRemoteAccountId, session.mSessionRemoteEntityId));
    }

    public void createChat(String key) {
        lock.lock();
        if (loginStatus == LoginStatus.DONE_LOGIN) {
            if (!chatMap.containsKey(key)) {
                lock.unlock();
                Log.d("ChatManager", "create chat " + key);
                chatManager.createChat(key + "@chat.example", null);
            } else {
                Log.d("ChatManager", "mChatMap.containsKey " + key);
                lock.unlock();
                Log.d("ChatManager", "mLoginStatus != ChatLoginStatus.DONE_LOGIN");
            }
        } else {
            lock.unlock();
            Log.d("ChatManager", "mLoginStatus != ChatLoginStatus.DONE_LOGIN");
        }
    }

    public void closeSession(int localAccountId, int remoteAccountId, int remoteEntityId) {
        Chat chat;
        String key = buildSessionKey(remoteAccountId, remoteEntityId);
        lock.lock();
        ChatSession session = sessionMap.get(key);
        if (session != null) {
            sessionMap.remove(key);
        }
        if (loginStatus == LoginStatus.DONE_LOGIN && chatMap.containsKey(key)) {
            chat = chatMap.get(key);
            chatMap.remove(key);
            lock.unlock();

            ChatSessionAdapter.getInstance().deleteSession("" + localAccountId);
            releaseChat(chat);
        } else {
            lock.unlock();
            ChatSessionAdapter.getInstance().deleteSession("" + localAccountId);
        }
    }

    public void deleteSession(int localAccountId, int remoteAccountId, int remoteEntityId) {
        Chat chat;
        String key = buildSessionKey(remoteAccountId, remoteEntityId);
        lock.lock();
        ChatSession session = sessionMap.get(key);
        if (session != null) {
            sessionMap.remove(key);
        }
        if (loginStatus == LoginStatus.DONE_LOGIN && chatMap.containsKey(key)) {
            chat = chatMap.get(key);
            chatMap.remove(key);
            lock.unlock();
            ChatSessionAdapter.getInstance().deleteSession("" + localAccountId);
            removeChatListener(chat);
        } else {
            lock.unlock();
            ChatSessionAdapter.getInstance().deleteSession("" + localAccountId);
        }

    }

    private void releaseChat(Chat chat) {
        chat.removeMessageListener(this);
        scheduleReconnect();
    }

    private void removeChatListener(Chat chat) {
        chat.removeMessageListener(this);
    }

    public String messageTypeName(Message.Type messageType) {
        String result = "unKnown";
        if (messageType == Message.Type.chat) {
            result = "chat";
        } else if (messageType == Message.Type.error) {
            result = "error";
        } else if (messageType == Message.Type.groupchat) {
            result = "groupchat";
        } else if (messageType == Message.Type.headline) {
            result = "headline";
        } else if (messageType == Message.Type.normal) {
            result = "normal";
        }
        return result;
    }

    private void handleCustomContent(final JSONObject inner) {
        try {
            if (inner.has("custom_content")) {
                JSONObject customContent = inner.getJSONObject("custom_content");
                if (customContent.has("message_category")) {
                    if (customContent.getString("message_category") != null) {
                        PublicMessage m = new PublicMessage();
                        m.setMessage_content(customContent.getString("message_content"));
                        m.setMessage_id(customContent.getInt("message_id"));
                        m.setMessage_create_date(customContent.getLong("create_date"));
                        m.setMessage_type(customContent.getString("message_type"));
                        m.setEntity_id(customContent.getInt("entity_id"));
                        PublicMessageManager.getInstance().onNewMessage(m);
                    }
                }
                if (customContent.has("content_type")) {
                    String contentType = customContent.getString("content_type");
                    if (contentType != null && "moments".equalsIgnoreCase(contentType)) {
                        MomentsMessage m = new MomentsMessage();
                        m.setEntity_id(customContent.getInt("entity_id"));
                        m.setMoments_id(customContent.getInt("moments_id"));
                        m.setPost_id(customContent.getInt("post_id"));
                        MomentsNotifier.getInstance().onNewMoments(m);
                    } else if (contentType != null && "notification".equalsIgnoreCase(contentType)) {
                        NotificationStatus.getInstance().markNewNotification();
                        SoundPlayer.getInstance().playSound(3, 0);
                        String type = customContent.optString("business_type");
                        if ("grabbed".equalsIgnoreCase(type)) {
                            WNBaseApplication.getGlobalConfig().post(new Tagged(11, 2, type));
                        }
                    }
                }
            }
        } catch (Exception exec) {
            Log.d("ChatManager", "Error" + exec.getMessage());
        }
    }

    @Override
    public void processMessage(Chat chat, Message message) {
        String msg;

        AccountInfo account = AppState.getInstance().getAccountInfo();
        if (account == null) {
            return;
        }

        final String from = message.getFrom();
        final String to = message.getTo();
        final String content = message.getBody();
        Message.Type type = message.getType();

        msg = String.format("Received message '%1$s' from %2$s to %3$s %4$s", content, from, to, messageTypeName(type));
        Log.d("ChatManager", msg);

        if (type == Message.Type.error) {
            XMPPError err = message.getError();
            msg = "Get error msg " + err.getCode() + " " + err.getCondition() + " " + err.getMessage();
            Log.e("ChatManager", msg);
        } else {
            if (from.equalsIgnoreCase(to)) {
                Log.d("ChatManager", "Found a message with same from and to");
            } else if (content == null) {
                Log.d("ChatManager", "A chat state notification without body");
            } else {
                String localUserType;
                localUserType = AccountInfo.getLocalUserType();
                String[] fromStrs = new String[3];
                String[] toStrs = new String[3];
                parseParticipant(from, fromStrs);
                parseParticipant(to, toStrs);
                final JSONObject inner;
                final boolean fromAdmin = "admin@chat.example".equalsIgnoreCase(from.split("/")[0]);
                try {
                    inner = new JSONObject(content);
                    if (fromAdmin && inner.has("message_type")) {
                        final String messageType = inner.getString("message_type");
                        if (messageType.equalsIgnoreCase("force_logout")) {
                            //user off line
                            stopService();
                            // send out a logout broadcast.
                            Intent intent = new Intent("com.wn.weineighbor.Logout");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            return;
                        }
                        else if (messageType.equalsIgnoreCase("inner_push")) {
                            WNBaseApplication.getInstance().mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleCustomContent(inner);
                                }
                            });
                            return;
                        }
                    }
                } catch (Exception exec) {
                    Log.e("ChatManager", "Parse message failure! msg = " + exec.toString());
                }
                if (fromStrs[0] == null) {
                    return;
                }

                ChatMessage m = new ChatMessage();
                m.mMessageContent = content;
                m.mMessageType = "text";
                m.mMessageLocalAccountId = Integer.parseInt(account.getAccountId());
                m.mMessageCreateDate = Calendar.getInstance().getTime();
                if (fromStrs[0].equalsIgnoreCase(account.getAccountId())
                        && localUserType.equalsIgnoreCase(fromStrs[2])) {
                    return;
                }
                m.mMessageRemoteUserType = fromStrs[2];
                m.mMessageRemoteEntityId = Integer.parseInt(fromStrs[1]);
                m.mMessageRemoteAccountId = Integer.parseInt(fromStrs[0]);
                m.mMessageDirection = 0;

                Log.d("ChatManager", "Create message " + m.mMessageLocalAccountId + " " + m.mMessageRemoteAccountId
                        + " " + m.mMessageRemoteEntityId);

                long id = ChatMessageAdapter.getInstance().saveMessage(m);

                if (id == 0) {
                    Log.e("ChatManager", "Insert message to db failure");
                } else {
                    m.mMessageId = id;
                    updateSessionOnMessage(m);
                }
                return;
            }
        }
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        if (chat.getParticipant().indexOf("admin@chat.example") >= 0) {
            adminChat = chat;
            adminChat.addMessageListener(this);
        } else {
            AccountInfo account = AppState.getInstance().getAccountInfo();
            if (account == null)
                return;
            String[] parts = new String[3];
            if (parseChatParticipant(chat, parts)) {
                activateSession(Integer.parseInt(account.getAccountId()), Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]));
                String key = getChatKey(chat);
                if (createdLocally) {
                    lock.lock();
                    chatMap.put(key, chat);
                    chat.addMessageListener(this);
                    lock.unlock();
                } else {
                    lock.lock();
                    chatMap.put(key, chat);
                    chat.addMessageListener(this);
                    loadOfflineMessages();
                    lock.unlock();
                }
                Log.d("ChatManager", "Chat was created " + chat.getParticipant() + createdLocally);
            }
        }
    }

    @Override
    public void connectionClosed() {
        scheduleReconnect();
    }

    class ReconnectTask extends TimerTask {
        @Override
        public void run() {
            if (userName != null && password != null) {
                login(userName, password);
            } else {
                Log.e("ChatManager", "user is null");
            }
        }
    }

    public void scheduleReconnect() {
        disconnect();
        if (reconnectTimer == null) {
            reconnectTimer = new Timer();
        }
        reconnectTimer.schedule(new ReconnectTask(), 2000);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        scheduleReconnect();
        Log.e("ChatManager", "Error " + e.getMessage());
    }

    @Override
    public void reconnectingIn(int seconds) {
        Log.d("ChatManager", "reconnectingIn");
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.d("ChatManager", "reconnectionFailed");
    }

    @Override
    public void reconnectionSuccessful() {
        Log.d("ChatManager", "reconnectionSuccessful");
    }

    public String getChatKey(Chat chat) {
        String key = null;
        String participant = chat.getParticipant();
        if (participant != null) {
            String[] subs = participant.split("/");
            if (subs.length >= 1) {
                subs = subs[0].split("@");
                if (subs.length >= 2 && subs[0].split("_").length >= 2) {
                    key = subs[0];
                }
            }
        }
        return key;
    }

    public boolean parseParticipant(String name, String[] parts) {
        boolean result = false;
        if (parts != null && parts.length >= 2) {
            String[] subs = name.split("/");
            if (subs.length >= 1) {
                subs = subs[0].split("@");
                if (subs.length >= 2) {
                    subs = subs[0].split("_");
                    if (subs.length >= 2) {
                        if (subs.length == 3) {
                            parts[0] = subs[0];
                            parts[1] = subs[1];
                            parts[2] = subs[2];
                            result = true;
                        } else {
                            parts[0] = subs[0];
                            parts[1] = "0";
                            parts[2] = subs[1];
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    public boolean parseChatParticipant(Chat chat, String[] parts) {
        String chatName = chat.getParticipant();
        if (chatName == null) {
            return false;
        }
        return parseParticipant(chatName, parts);
    }


    @Override
    public void stateChanged(Chat chat, ChatState state) {
        String chatId = getChatKey(chat);
        if (state == ChatState.active) {
            Log.d("ChatManager", "Chat state active id = " + chatId);
        } else if (state == ChatState.composing) {
            Log.d("ChatManager", "Chat state composing id = " + chatId);
        } else if (state == ChatState.paused) {
            Log.d("ChatManager", "Chat state paused id = " + chatId);
        } else if (state == ChatState.inactive) {
            Log.d("ChatManager", "Chat state inactive id = " + chatId);
        } else if (state == ChatState.gone) {
            Log.d("ChatManager", "Chat state gone id = " + chatId);
        }
    }

    public boolean sendMessage(int remoteUserId, int remoteEntityId, String msgBody) {
        String key = buildSessionKey(remoteUserId, remoteEntityId);
        lock.lock();
        Chat chat = chatMap.get(key);
        lock.unlock();

        boolean result = true;
        if (chat == null) {
            Log.e("ChatManager", "chat not found" + key);
            result = false;
        } else {
            if (sendRawMessage(chat, msgBody)) {
                ChatMessage m = new ChatMessage();
                m.mMessageContent = msgBody;
                m.mMessageType = "text";
                m.mMessageLocalAccountId = Integer
                        .parseInt(AppState.getInstance().getAccountInfo().getAccountId());
                m.mMessageCreateDate = Calendar.getInstance().getTime();
                m.mMessageDirection = 1;
                if (remoteEntityId == 0) {
                    m.mMessageRemoteUserType = "customer";
                    m.mMessageRemoteEntityId = remoteEntityId;
                    m.mMessageRemoteAccountId = remoteUserId;
                } else {
                    m.mMessageRemoteUserType = "entity";
                    m.mMessageRemoteEntityId = remoteEntityId;
                    m.mMessageRemoteAccountId = remoteUserId;
                }
                Log.d("ChatManager", "Create message " + m.mMessageLocalAccountId + " " + m.mMessageRemoteAccountId
                        + " " + m.mMessageRemoteEntityId);
                long id = ChatMessageAdapter.getInstance().saveMessage(m);

                if (id == 0) {
                    Log.e("ChatManager", "Insert message to db failure");
                    result = false;
                    return result;
                }
                m.mMessageId = id;
                updateSessionOnMessage(m);
            } else {
                Log.e("ChatManager", "send message failed" + key);
                result = false;
            }
        }
        return result;
    }

    private boolean sendRawMessage(Chat chat, String msgBody) {
        if (loginStatus != LoginStatus.DONE_LOGIN) {
            if (loginStatus == LoginStatus.NOT_LOGIN) {
                scheduleReconnect();
            }
            Log.e("ChatManager", "Cannot send message because has not login");
            return false;
        }
        try {
            chat.sendMessage(msgBody);
            Log.d("ChatManager", "Send message to " + getChatKey(chat));
        } catch (XMPPException e) {
            Log.e("ChatManager", "Send message failure. " + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    private void clearChats() {
        Chat chat;

        Log.d("ChatManager", "clearChats");

        lock.lock();
        for (Map.Entry<String, Chat> entry : chatMap.entrySet()) {
            chat = entry.getValue();
            removeChatListener(chat);
        }
        chatMap.clear();

        for (ChatSession session : sessionMap.values()) {
            if (session != null) {
                session.mSessionIsActive = false;
            }
        }
        lock.unlock();
    }

    public boolean disconnect() {
        boolean result = false;

        if (initialized == false) {
            Log.e("ChatManager", "Has not been initialized");
            return result;
        }
        if (loginStatus == LoginStatus.DONE_LOGIN) {
            adminChat = null;
            clearChats();
            Log.d("ChatManager", "Disconnect");
            connection.removeConnectionListener(this);
            connection.disconnect();
            chatManager.removeChatListener(this);
            Log.d("ChatManager", "Disconnected");
        }

        loginStatus = LoginStatus.NOT_LOGIN;
        return true;
    }

    public static void registerProviders(ProviderManager pm) {
        pm.addIQProvider("query", "jabber:iq:private", new PrivateDataManager.PrivateDataIQProvider());
        try {
            pm.addIQProvider("query", "jabber:iq:time", Class.forName("org.jivesoftware.smackx.packet.Time"));
        } catch (ClassNotFoundException e) {
            Log.w("TestClient", "Can't load class for org.jivesoftware.smackx.packet.Time");
        }

        pm.addExtensionProvider("x", "jabber:x:roster", new RosterExchangeProvider());
        pm.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());

        pm.addExtensionProvider("active", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
        pm.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates",
                new ChatStateExtension.Provider());
        pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
        pm.addExtensionProvider("inactive", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
        pm.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
        pm.addExtensionProvider("html", "http://jabber.org/protocol/xhtml-im", new XHTMLExtensionProvider());

        pm.addExtensionProvider("x", "jabber:x:conference", new GroupChatInvitation.Provider());

        pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
        pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());

        pm.addExtensionProvider("x", "jabber:x:data", new DataFormProvider());

        pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
        pm.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
        pm.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());
        pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());

        try {
            pm.addIQProvider("query", "jabber:iq:version", Class.forName("org.jivesoftware.smackx.packet.Version"));
        } catch (ClassNotFoundException e) {
        }

        pm.addIQProvider("vCard", "vcard-temp", new VCardProvider());

        pm.addIQProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageRequest.Provider());
        pm.addExtensionProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageInfo.Provider());
        pm.addIQProvider("query", "jabber:iq:last", new LastActivity.Provider());
        pm.addIQProvider("query", "jabber:iq:search", new UserSearch.Provider());
        pm.addIQProvider("sharedgroup", "http://www.jivesoftware.org/protocol/sharedgroup", new SharedGroupsInfo.Provider());
        pm.addExtensionProvider("addresses", "http://jabber.org/protocol/address", new MultipleAddressesProvider());

        pm.addIQProvider("si", "http://jabber.org/protocol/si", new StreamInitiationProvider());
        pm.addIQProvider("query", "http://jabber.org/protocol/bytestreams", new BytestreamsProvider());

        pm.addIQProvider("query", "jabber:iq:privacy", new PrivacyProvider());

        pm.addIQProvider("command", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider());
        pm.addExtensionProvider("malformed-action", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.MalformedActionError());
        pm.addExtensionProvider("bad-locale", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadLocaleError());
        pm.addExtensionProvider("bad-payload", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadPayloadError());
        pm.addExtensionProvider("bad-sessionid", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadSessionIDError());
        pm.addExtensionProvider("session-expired", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.SessionExpiredError());
    }

    public ChatSession getSession(int uid, int otherId, int otherEntityId) {
        return ChatSessionAdapter.getInstance().getSessionByRemote(uid, otherId, otherEntityId);
    }

    private String buildSessionKey(int otherId, int otherEntityId) {
        if (otherEntityId == 0) {
            return otherId + "_customer";
        } else {
            return otherId + "_" + otherEntityId + "_entity";
        }
    }

    public ChatSession createSession(int account_id, int otherId, int otherEntityId) {
        if (getSession(account_id, otherId, otherEntityId) == null) {
            ChatSession session = new ChatSession();
            session.mSessionRemoteAccountId = otherId;
            session.mSessionRemoteEntityId = otherEntityId;
            session.mSessionCreateDate = Calendar.getInstance().getTime();
            session.mSessionLastMsgCnt = "";
            session.mSessionLastMsgTime = Calendar.getInstance().getTime();
            session.mSessionLocalAccountId = account_id;
            session.mSessionNewMsgCount = 0;
            if (otherEntityId == 0) {
                session.mSessionRemoteUserType = "customer";
            } else {
                session.mSessionRemoteUserType = "entity";
            }
            session.mSessionLastMsgId = 0;
            session.mSessionIsActive = false;
            // type = private
            session.mSessionType = "private";
            ChatSessionAdapter.getInstance().saveSession(session);
        }
        ChatSession session = getSession(account_id, otherId, otherEntityId);
        if (session == null) {
            Log.e("ChatManager", "Create chat session in DB failure");
        } else {
            lock.lock();
            sessionMap.put(buildSessionKey(otherId, otherEntityId), session);
            session.mSessionIsActive = true;
            lock.unlock();
        }
        return session;
    }

    public boolean enableAutoConnect(int account_id, int otherId, int otherEntityId) {
        ChatSession session;

        lock.lock();

        String key = buildSessionKey(otherId, otherEntityId);
        session = sessionMap.get(key);

        if (session != null) {
            if (session.mAutoConnect) {
                lock.unlock();
                return true;
            }
            session.mAutoConnect = true;
            session.mSessionIsActive = false;
            session.mSessionLastMsgTime = Calendar.getInstance().getTime();
            lock.unlock();
            ChatSessionAdapter.getInstance().saveSession(session);
            createChat(key);
        } else {
            lock.unlock();
            session = this.createSession(account_id, otherId, otherEntityId);
            if (session == null)
                return false;
            session.mAutoConnect = true;
            session.mSessionIsActive = false;
            lock.lock();
            sessionMap.put(key, session);
            lock.unlock();
            createChat(key);
        }
        return true;
    }

    public void activateSession(int uid, int otherId, int otherEntityId) {
        ChatSession session;

        lock.lock();
        String key = buildSessionKey(otherId, otherEntityId);
        session = sessionMap.get(key);
        if (session != null) {
            session.mSessionIsActive = true;
            lock.unlock();
            broadcastChatEvent("chatActive", otherId, otherEntityId, 0, 0);
        } else {
            lock.unlock();
            session = this.createSession(uid, otherId, otherEntityId);
            if (session != null) {
                session.mSessionIsActive = true;
                lock.lock();
                sessionMap.put(key, session);
                lock.unlock();

                broadcastChatEvent("chatActive", otherId, otherEntityId, 0, 0);
            }
        }
    }

    public void updateSessionOnMessage(ChatMessage msg) {
        lock.lock();
        String key = buildSessionKey(msg.mMessageRemoteAccountId, msg.mMessageRemoteEntityId);
        ChatSession session = sessionMap.get(key);

        if (session != null) {
            session.mSessionLastMsgTime = Calendar.getInstance().getTime();
            session.mSessionLastMsgId = msg.mMessageId;

            if (AppState.getInstance().getAccountInfo().getNewMsgSoundFlag() > 0
                    && (AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 0
                    || (AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 2 && !"night"
                    .equalsIgnoreCase(DateTimeUtils.getDayOrNight())))) {

                SoundPlayer.getInstance().playSound(2, 0);

                // check my message or other's message.
                int myAccountId = 0;
                if (WNBaseApplication.getInstance().isTestMode()) {
                    myAccountId = Integer.parseInt(WNBaseApplication.getShareDataStore().getAccountInfo()
                            .getAccountId());
                } else {
                    myAccountId = WNBaseApplication.getShareDataStore().getEntity().getEntity_account_id();
                }
                if (myAccountId != msg.mMessageLocalAccountId) {
                    ChatManager2.getInstance().markChatFound();

                    final Intent intent = new Intent("wn.weneber.new_chat_message_arrived_action");
                    intent.putExtra("NEW_CAHT_FOUND", true);

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

            } else if (AppState.getInstance().getAccountInfo().getNewMsgVibrationFlag() > 0
                    && (AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 0
                    || (AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 2 && !"night"
                    .equalsIgnoreCase(DateTimeUtils.getDayOrNight())))) {

                Vibrator vibrator = (Vibrator) WNBaseApplication.getInstance().getSystemService(
                        Context.VIBRATOR_SERVICE);
                vibrator.vibrate(new long[]{100, 10, 100, 1000}, -1);
            }

            if (ChattingActivity.isChatVisible && ChattingActivity.currentSessionId == session.mSessionId) {
                session.mSessionNewMsgCount = 0;
            } else if (msg.mMessageDirection == 0) {
                session.mSessionNewMsgCount++;
            }

            session.mSessionLastMsgCnt = msg.getMessageContent();
            lock.unlock();
            ChatSessionAdapter.getInstance().saveSession(session);

            broadcastChatEvent("newMessageGot", msg.mMessageRemoteAccountId, msg.mMessageRemoteEntityId,
                    msg.mMessageId, session.mSessionId);

            if ((!ChattingActivity.isChatVisible || ChattingActivity.currentSessionId != session.mSessionId)
                    && msg.mMessageDirection != 1) {
                lock.lock();
                totalNewCount++;
                if (msg.mMessageRemoteEntityId > 0) {
                    entityNewCount++;
                } else {
                    customerNewCount++;
                }
                lock.unlock();
                broadcastMessageCount();
            }
        } else {
            lock.unlock();
        }
    }

    // 清除新消息指示
    public void clearSessionNewCount(ChatSession inputSession) {
        ChatSession session;
        String key = buildSessionKey(inputSession.mSessionRemoteAccountId, inputSession.mSessionRemoteEntityId);
        lock.lock();
        session = sessionMap.get(key);
        if (session != null) {
            session.mSessionNewMsgCount = 0;
        }
        totalNewCount -= inputSession.mSessionNewMsgCount;
        if (totalNewCount < 0)
            totalNewCount = 0;
        if (inputSession.mSessionRemoteUserType.equalsIgnoreCase("entity")) {
            entityNewCount -= inputSession.mSessionNewMsgCount;
            if (entityNewCount < 0)
                entityNewCount = 0;
        } else {
            customerNewCount -= inputSession.mSessionNewMsgCount;
            if (customerNewCount < 0)
                customerNewCount = 0;
        }
        lock.unlock();
        broadcastMessageCount();
        inputSession.mSessionNewMsgCount = 0;
        if (ChatSessionAdapter.getInstance().getSessionById(inputSession.mSessionId) != null) {
            ChatSessionAdapter.getInstance().saveSession(inputSession);
        }
        broadcastChatEvent("clearNewMessageCount", 0, 0, 0, inputSession.mSessionId);
    }

    public void subtractSessionCount(ChatSession inputSession) {
        ChatSession session;
        String key = buildSessionKey(inputSession.mSessionRemoteAccountId, inputSession.mSessionRemoteEntityId);
        lock.lock();
        session = sessionMap.get(key);
        if (session != null) {
            session.mSessionNewMsgCount = 0;
        }
        totalNewCount -= inputSession.mSessionNewMsgCount;
        if (totalNewCount < 0)
            totalNewCount = 0;
        if (inputSession.mSessionRemoteUserType.equalsIgnoreCase("entity")) {
            entityNewCount -= inputSession.mSessionNewMsgCount;
            if (entityNewCount < 0)
                entityNewCount = 0;
        } else {
            customerNewCount -= inputSession.mSessionNewMsgCount;
            if (customerNewCount < 0)
                customerNewCount = 0;
        }
        lock.unlock();
        broadcastMessageCount();
    }

    public void broadcastChatEvent(String actionName, int otherId, int otherEntityId, long messageId, int sessionId) {
        final Intent intent = new Intent("wn.weneber.chat_event_action");
        intent.putExtra("chat_event_name", actionName);
        intent.putExtra("remote_account_id", otherId);
        intent.putExtra("remote_entity_id", otherEntityId);
        intent.putExtra("chat_session_id", sessionId);
        if (messageId > 0)
            intent.putExtra("message_id", messageId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void broadcastMessageCount() {
        final Intent intent = new Intent("wn.weneber.chat_event_action");
        intent.putExtra("chat_event_name", "messageCountChange");
        intent.putExtra("new_message_total_count", totalNewCount);
        intent.putExtra("new_entity_message_total_count", entityNewCount);
        intent.putExtra("new_customer_message_total_count", customerNewCount);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void stopService() {
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
        Log.d("ChatManager", "stopWorking");
        disconnect();
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        countsLoaded = false;
        totalNewCount = 0;
        entityNewCount = 0;
        customerNewCount = 0;
        loginPending = false;
    }

    private class LoginTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return connectAndLogin(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLoginFinished(result);
        }

        protected Boolean connectAndLogin(String... params) {
            try {
                if (countsLoaded == false) {
                    countsLoaded = true;
                    // get from db.
                    AccountInfo account = AppState.getInstance().getAccountInfo();
                    if (account != null) {
                        int id = Integer.parseInt(account.getAccountId());
                        totalNewCount = ChatSessionAdapter.getInstance().getTotalNewMsgCount(id);
                        entityNewCount = ChatSessionAdapter.getInstance().getEntityNewMsgCount(id);
                        customerNewCount = ChatSessionAdapter.getInstance().getCustomerNewMsgCount(id);
                    } else {
                        totalNewCount = 0;
                        entityNewCount = 0;
                        customerNewCount = 0;
                    }

                    broadcastMessageCount();
                }
                Log.d("ChatManager", "Do connect");
                connectionConfig.setSendPresence(false);
                connection = new XMPPConnection(connectionConfig);
                chatManager = connection.getChatManager();
                chatManager.addChatListener(XMPPChatManager.this);

                try {
                    connection.connect();
                } catch (Exception e) {
                    return false;
                }

                connection.addConnectionListener(XMPPChatManager.this);
                if (!connection.isAuthenticated()) {
                    Log.d("ChatManager", "Do login" + params[0]);
                    connection.login(params[0], params[1], "" + DateTimeUtils.now());
                }
                org.jivesoftware.smackx.ChatStateManager.getInstance(connection); // reports chat states to stateChanged

                loadOfflineMessages();

                Presence presence = new Presence(Presence.Type.available);
                connection.sendPacket(presence);

                Log.d("ChatManager", "Do login success.");
                loginStatus = LoginStatus.DONE_LOGIN;
                autoCreateChats();

            } catch (XMPPException e) {

                try {
                    if (connection != null && connection.isConnected()) {
                        connection.disconnect();
                    }
                } catch (Exception exc) {
                } finally {
                    connection = null;
                }
                loginStatus = LoginStatus.NOT_LOGIN;
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                if (connection != null && connection.isConnected()) {
                    connection.disconnect();
                }
                loginStatus = LoginStatus.NOT_LOGIN;
                e.printStackTrace();
                return false;
            }
            return true;
        }

        protected void onLoginFinished(Boolean result) {
            if (!result) {
                loginStatus = LoginStatus.NOT_LOGIN;
                scheduleReconnect();
            }

            if (loginPending) {
                login(userName, password);
            }
        }

    }

}
