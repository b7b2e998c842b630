/*
 * Runs an XMPP server for the chat domain in a child process and hands every account check back to
 * the parent process over its standard streams. main first starts a daemon thread that queues each
 * stdin line and exits the JVM when stdin ends. It then registers this object as the user
 * authorization and account management provider beside in-memory roster and offline storage, makes
 * a throwaway RSA keystore with keytool for TLS, starts the server and prints the ready line. Each
 * credential or account check prints a "known" question and blocks on the queue until the parent
 * answers.
 */
package com.wn.merchant;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.server.XMPPServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The chat server's own process (started by ChatServer, outside Robolectric): Apache Vysper for chat.example on
 * the port of args[0], with TLS. It asks its parent on stdout/stdin whether a user is known; it ends when stdin closes.
 */
public final class ChatServerMain implements UserAuthorization, AccountManagement {

    /**
     * Marks the lines the parent reads as protocol: ChatServer matches PREFIX + "ready" and PREFIX
     * + "known " and prints every other line as plain log output.
     */
    static final String PREFIX = "chat-server: ";

    /**
     * Answers arrive in the order the parent writes them; known takes exactly one per question, so
     * any extra line from the parent would be taken as the next answer.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

    public static void main(String[] args) throws Exception {
        final ChatServerMain main = new ChatServerMain();
        // When the parent closes this process's stdin (ChatServer.stop, or the test JVM ending),
        // readLine returns null and System.exit ends the process, even though the server's own
        // threads are still running.
        Thread parent = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                for (String line; (line = in.readLine()) != null; ) {
                    main.answers.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.exit(0);
        });
        parent.setDaemon(true);
        parent.start();

        OpenStorageProviderRegistry registry = new OpenStorageProviderRegistry();
        // This one object fills both provider roles, so Vysper's log-in and account lookups reach
        // verifyCredentials and verifyAccountExists below.
        registry.add(main);
        registry.add(new MemoryRosterManager());
        registry.add(new MemoryOfflineStorageProvider());
        XMPPServer server = new XMPPServer(ChatServer.DOMAIN);
        server.setStorageProviderRegistry(registry);
        TCPEndpoint endpoint = new TCPEndpoint();
        endpoint.setPort(Integer.parseInt(args[0]));
        server.addEndpoint(endpoint);
        // createTempFile only reserves a unique name; the empty file is deleted so that keytool
        // creates the keystore itself instead of finding an existing file.
        File keys = File.createTempFile("chat", ".jks");
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit", "-alias", "chat",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + ChatServer.DOMAIN, "-validity", "2")
                .redirectErrorStream(true).start();
        // keytool's merged output is closed unread, and waitFor blocks until the keystore is
        // written, which must happen before it is opened for TLS.
        keytool.getInputStream().close();
        keytool.waitFor();
        keys.deleteOnExit();
        server.setTLSCertificateInfo(new FileInputStream(keys), "changeit");
        server.start();
        // Printed only after server.start returns, so the parent's thirty-second wait ends only
        // once the endpoint accepts connections.
        say("ready");
    }

    /**
     * Synchronizing on System.out keeps the line and its flush together. The flush matters because
     * the parent reads the pipe line by line, and a question left in the buffer would leave known
     * blocked forever.
     */
    private static void say(String line) {
        synchronized (System.out) {
            System.out.println(PREFIX + line);
            System.out.flush();
        }
    }

    /** Asks the parent whether the stand-in holds this user. */
    private synchronized boolean known(String user) {
        try {
            // The method is synchronized so each question stays paired with its answer when two
            // log-ins check at once. Only "yes" counts, and an interrupt is treated as an unknown
            // user.
            say("known " + user);
            return "yes".equals(answers.take());
        } catch (InterruptedException e) {
            return false;
        }
    }

    public boolean verifyCredentials(Entity jid, String password, Object credentials) {
        return verifyCredentials(jid.getNode(), password, credentials);
    }

    public boolean verifyCredentials(String user, String password, Object credentials) {
        return ChatServer.PASSWORD.equals(password) && known(user.split("@")[0]);
    }

    public boolean verifyAccountExists(Entity jid) {
        // A JID of another domain is refused without asking the parent.
        return ChatServer.DOMAIN.equals(jid.getDomain()) && known(jid.getNode());
    }

    public void addUser(Entity jid, String password) {
        // Accounts come only from the parent's store, so creating or changing one through the
        // server always throws.
        throw new UnsupportedOperationException("accounts are the stand-in's");
    }

    public void changePassword(Entity jid, String password) {
        throw new UnsupportedOperationException("accounts are the stand-in's");
    }
}
