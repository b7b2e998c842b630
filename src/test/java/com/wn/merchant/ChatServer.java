package com.wn.merchant;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Store;

/**
 * The chat server of the tests: Apache Vysper (ChatServerMain) in its own process, outside Robolectric's sandbox,
 * on a free port of this machine for the domain chat.example. It accepts the app's credentials as the app sends
 * them ("<account>_customer" or "<account>_<shop>_entity" with the app's XMPP password) for the accounts and
 * shops the stand-in holds; it ends with the test JVM (when its stdin closes).
 */
public final class ChatServer {

    public static final String DOMAIN = "chat.example";
    public static final String PASSWORD = "XMPP_PASSWORD_PLACEHOLDER";
    /** The property that gives the app the chat server's port (ServiceHosts.chatPort). */
    public static final String PORT = "merchant.chat.port";

    private final Store store;
    private Process process;

    private ChatServer(Store store) {
        this.store = store;
    }

    /** Starts the server process for the stand-in's accounts and waits until it listens. */
    public static ChatServer start(Store store) throws Exception {
        System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
        // A busy machine answers slower than Smack's default five seconds.
        org.jivesoftware.smack.SmackConfiguration.setPacketReplyTimeout(20000);
        final ChatServer chat = new ChatServer(store);
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        chat.process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx128m",
                // MINA's TLS filter of Vysper 0.7 predates TLS 1.3 and at times holds back the first data after its handshake.
                "-Djdk.tls.server.protocols=TLSv1.2", "-cp", classPath,
                ChatServerMain.class.getName(), String.valueOf(port))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final CountDownLatch ready = new CountDownLatch(1);
        final BufferedReader out = new BufferedReader(new InputStreamReader(chat.process.getInputStream(), StandardCharsets.UTF_8));
        final Writer in = new java.io.OutputStreamWriter(chat.process.getOutputStream(), StandardCharsets.UTF_8);
        Thread answers = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.equals(ChatServerMain.PREFIX + "ready")) {
                        ready.countDown();
                    } else if (line.startsWith(ChatServerMain.PREFIX + "known ")) {
                        in.write((chat.known(line.substring(ChatServerMain.PREFIX.length() + 6)) ? "yes" : "no") + "\n");
                        in.flush();
                    } else {
                        System.out.println(line);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        answers.setDaemon(true);
        answers.start();
        if (!ready.await(30, TimeUnit.SECONDS)) {
            chat.process.destroy();
            throw new IllegalStateException("the chat server did not start");
        }
        System.setProperty(PORT, String.valueOf(port));
        return chat;
    }

    public void stop() throws Exception {
        System.clearProperty(PORT);
        process.getOutputStream().close();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroy();
        }
    }

    /** The other side of a chat: a Smack client logged in and present as this user. */
    public static XMPPConnection client(String user) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", Integer.parseInt(System.getProperty(PORT)), DOMAIN);
        config.setSendPresence(false);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(user, PASSWORD, "test");
        connection.sendPacket(new Presence(Presence.Type.available));
        return connection;
    }

    /** A text message as the app sends it. */
    public static String text(String content) throws Exception {
        return new org.json.JSONObject().put("message_type", "prim_text")
                .put("message_content", new org.json.JSONObject().put("content", content)).toString();
    }

    /** A user of the app: "<account>_customer" or "<account>_<shop>_entity" of the stand-in. */
    boolean known(String user) {
        String[] parts = user.split("@")[0].split("_");
        try {
            Store.Account account = store.accounts.get(Integer.parseInt(parts[0]));
            if (account == null) {
                return false;
            }
            if (parts.length == 2) {
                return parts[1].equals("customer");
            }
            return parts.length == 3 && parts[2].equals("entity") && account.entityIds.contains(Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
