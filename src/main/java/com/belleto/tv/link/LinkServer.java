/*
 * The TV end of the subtitle link: a TCP server that reads one JSON object per line (UTF-8, see
 * Wire) from the sender. A connection counts once it says "hello"; the TV answers with
 * Wire.welcome, and from then on its lines reach the Listener. Only one sender is kept: a newer
 * sender's hello closes the older connection. Every thread is a daemon thread, and the Listener is
 * called on them.
 */
package com.belleto.tv.link;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Accepts senders on a port and hands what they send to a Listener. */
public final class LinkServer {

    /** Called on the server's threads. Times are in milliseconds. */
    public interface Listener {
        void onShow(Wire.Subtitle subtitle);
        void onClear();
        /** A sender said hello (true), or the current one went away (false, with the reason). */
        void onSender(boolean present, String reason);
        /** A line of any type other than hello, show and clear, whole. */
        void onExtension(Wire.Message message);
        /** From accepting the connection to its hello. */
        void onHandshake(long ms);
        /** The current sender was closed for a newer one, after being connected this long. */
        void onReplaced(long ms);
        /**
         * The current sender went away: "closed" when it closed the connection, "error" when the
         * connection broke.
         */
        void onLost(long ms, String reason);
    }

    /** A connection that has not said hello by then is closed. */
    private static final int HELLO_TIMEOUT_MS = 10_000;

    private final String name;
    private final String id;
    private final int port;
    private final Listener listener;

    private ServerSocket socket;
    /** The connection whose hello came last; guarded by this. */
    private Socket current;
    /** When current said hello, in ms of System.nanoTime; guarded by this. */
    private long currentSince;

    public LinkServer(String name, String id, int port, Listener listener) {
        this.name = name;
        this.id = id;
        this.port = port;
        this.listener = listener;
    }

    /** Binds the port, or a free one when it is taken, starts accepting and returns the bound port. */
    public int start() throws IOException {
        try {
            socket = new ServerSocket(port);
        } catch (BindException taken) {
            socket = new ServerSocket(0);
        }
        daemon(this::accept, "nino-link-accept");
        return socket.getLocalPort();
    }

    /** True from start until accepting fails. */
    public boolean isRunning() {
        return socket != null && !socket.isClosed();
    }

    private void accept() {
        try {
            while (true) {
                Socket s = socket.accept();
                daemon(() -> serve(s), "nino-link-sender");
            }
        } catch (IOException e) {
            close(socket);
        }
    }

    private void serve(Socket s) {
        long accepted = now();
        long since = 0;
        boolean greeted = false;
        String reason = "closed";
        try {
            s.setSoTimeout(HELLO_TIMEOUT_MS);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                Wire.Message m = Wire.read(line);
                // Lines that are not a message, and any line before the hello, are skipped.
                if (m == null || (!greeted && !"hello".equals(m.type()))) continue;
                if (!greeted) {
                    since = greet(s, accepted);
                    greeted = true;
                    continue;
                }
                switch (m.type()) {
                    case "hello": break;
                    case "show":
                        Object text = m.fields().get("text");
                        listener.onShow(new Wire.Subtitle(text instanceof String ? (String) text : ""));
                        break;
                    case "clear": listener.onClear(); break;
                    default: listener.onExtension(m);
                }
            }
        } catch (IOException e) {
            reason = "error";
        }
        close(s);
        synchronized (this) {
            // A replaced connection is no longer current and was already reported by onReplaced.
            if (!greeted || current != s) return;
            current = null;
        }
        listener.onLost(now() - since, reason);
        listener.onSender(false, reason);
    }

    /** Answers the hello, makes s the current sender and closes the older one; returns now. */
    private long greet(Socket s, long accepted) throws IOException {
        // A sender may stay quiet for long; keep-alive still notices one that has vanished.
        s.setSoTimeout(0);
        s.setKeepAlive(true);
        OutputStream out = s.getOutputStream();
        out.write((Wire.welcome(name, id) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        long now = now();
        Socket older;
        long olderSince;
        synchronized (this) {
            older = current;
            olderSince = currentSince;
            current = s;
            currentSince = now;
        }
        if (older != null) {
            close(older);
            listener.onReplaced(now - olderSince);
        }
        listener.onHandshake(now - accepted);
        listener.onSender(true, "hello");
        return now;
    }

    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable run, String name) {
        Thread t = new Thread(run, name);
        t.setDaemon(true);
        t.start();
    }
}
