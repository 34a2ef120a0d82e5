/*
 * SKELETON: to be written (issue 4).
 */
package com.belleto.tv.link;

import java.io.IOException;

public final class LinkServer {

    public interface Listener {
        void onShow(Wire.Subtitle subtitle);
        void onClear();
        void onSender(boolean present, String reason);
        void onExtension(Wire.Message message);
        void onHandshake(long ms);
        void onReplaced(long ms);
        void onLost(long ms, String reason);
    }

    public LinkServer(String name, String id, int port, Listener listener) {
    }

    public int start() throws IOException {
        throw new IOException("not written");
    }

    public boolean isRunning() {
        return false;
    }
}
