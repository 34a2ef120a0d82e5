/*
 * Runs one shared link server and relays what it delivers to every registered viewer.
 * ensureRunning starts the server on a background thread, then advertises its port over NSD.
 * Server callbacks are posted to the main looper before they touch the unlocked state fields or
 * reach viewers. The hub keeps the last subtitle, sender presence, style extension, legacy-socket
 * state and launch parameters, so watch can replay them to a viewer that joins late. It also picks
 * which viewer holds the legacy surface whenever viewers join or leave.
 */
package com.belleto.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.belleto.tv.link.LinkServer;
import com.belleto.tv.link.Wire;
import com.belleto.tv.metrics.Outbox;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shares one link server, and the state it has delivered, between every
 * screen that watches it.
 */
final class LinkHub {

    private static final String TAG = "NinoLink";

    /**
     * Created lazily by get, which is synchronized so that two first calls at the same time still
     * build only one hub.
     */
    private static LinkHub instance;

    static synchronized LinkHub get(Context context) {
        if (instance == null) instance = new LinkHub(context);
        return instance;
    }

    /**
     * The application context is kept rather than the caller's, so the long-lived singleton does
     * not hold on to an activity.
     */
    private final Context app;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists iterate over a snapshot, so a viewer can watch or unwatch from inside a
     * callback without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Viewer> viewers = new CopyOnWriteArrayList<>();

    private LinkServer server;
    /**
     * True from the moment a start is launched until its background thread reports back on the
     * main thread. This stops a second server from being built in the meantime.
     */
    private boolean opening;
    /**
     * Non-null while a registration is pending or done. It is reset to null on failure so that a
     * later advertise can try again.
     */
    private NsdManager.RegistrationListener advert;

    private boolean connected;
    private Wire.Subtitle shown;

    /**
     * The viewer that holds the legacy surface: the first one that prefers it,
     * otherwise the newest one watching.
     */
    private Viewer legacyHolder;

    /**
     * Whether the legacy socket is open. Remembered so that a viewer joining
     * later can be told.
     */
    private boolean legacyOpen;

    /**
     * Remembers the state for viewers that join later and tells every current viewer right away.
     */
    void setLegacyLinked(boolean open) {
        legacyOpen = open;
        for (Viewer screen : viewers) screen.legacyLinked(open);
    }

    /** The last launch parameters received, kept for viewers that ask later. */
    private String launchParams = "";

    String launchParams() { return launchParams; }

    void setLaunchParams(String params) {
        // A null or blank value is ignored, so the earlier parameters stay; a launch without a
        // params extra changes nothing.
        if (params == null || params.trim().isEmpty()) return;
        launchParams = params;
        // Viewers already open hear about new parameters right away.
        for (Viewer screen : viewers) screen.relaunch(params);
    }

    boolean isLegacyHolder(Viewer me) { return me == legacyHolder; }

    /** A viewer that prefers the legacy surface wins; otherwise the newest one. */
    private void pickLegacyHolder() {
        // The first viewer that prefers the legacy surface wins; with viewers [A, B, C] where only
        // B prefers it, B is picked.
        Viewer winner = null;
        for (Viewer screen : viewers) {
            if (screen.prefersLegacy()) { winner = screen; break; }
        }
        // When no viewer prefers it, the last one added wins (C in the example), because
        // addIfAbsent appends; with no viewers the winner is null.
        if (winner == null && !viewers.isEmpty()) winner = viewers.get(viewers.size() - 1);
        // An unchanged holder means no callbacks at all.
        if (winner == legacyHolder) return;
        Viewer previous = legacyHolder;
        legacyHolder = winner;
        // The previous holder gives the surface up before the new one takes it.
        if (previous != null && viewers.contains(previous)) previous.legacy(false);
        if (winner != null)   winner.legacy(true);
        // Nobody holds it any more, or it changed hands: the socket is no longer open.
        if (winner == null || previous != null) setLegacyLinked(false);
    }

    /** A screen that shows what arrives over the link. */
    interface Viewer {
        /**
         * Called for every new subtitle, and by watch with the cached one.
         */
        void show(Wire.Subtitle subtitle);
        void clear();
        void sender(boolean present);
        void extension(Map<String, Object> fields);

        /** true: take the legacy surface; false: give it back. */
        default void legacy(boolean yes) {}

        /** Whether this screen wants to hold the legacy surface. */
        default boolean prefersLegacy() { return false; }

        /** Whether the legacy socket is currently open. */
        default void legacyLinked(boolean yes) {}

        /** New launch parameters arrived while this screen is open. */
        default void relaunch(String params) {}
    }

    /** Told when the requested display mode changes. */
    interface ModeListener { void displayModeChanged(String mode); }

    /**
     * addIfAbsent in listenMode keeps a listener that registers twice from being told twice.
     */
    private final CopyOnWriteArrayList<ModeListener> modeListeners = new CopyOnWriteArrayList<>();

    void listenMode(ModeListener l) { modeListeners.addIfAbsent(l); }
    void unlistenMode(ModeListener l) { modeListeners.remove(l); }

    /**
     * The last extension whose type was "style", kept whole so that it can be replayed.
     */
    private Map<String, Object> style;

    private LinkHub(Context context) {
        app = context.getApplicationContext();
    }

    /** Starts the link server unless it is running or being opened. Safe to repeat. */
    void ensureRunning() {
        if (opening) return;
        // server is set only after a successful start, so a stopped or never-started server leads
        // to a fresh one being built.
        if (server != null && server.isRunning()) return;
        opening = true;
        String name = tvName();
        // Listener callbacks arrive on the server's threads. The display ones are posted to main;
        // the metrics ones run directly where they arrive. The fixed port 47800 is passed to
        // LinkServer, and the port that start returns is the one advertised.
        LinkServer s = new LinkServer(name, tvId(), 47800, new LinkServer.Listener() {
            @Override public void onShow(Wire.Subtitle sub) { main.post(() -> deliverShow(sub)); }
            @Override public void onClear() { main.post(() -> deliverClear()); }
            @Override public void onSender(boolean present, String reason) {
                main.post(() -> deliverSender(present));
            }
            @Override public void onExtension(Wire.Message m) {
                main.post(() -> deliverExtension(m.fields()));
            }

            // Records the connection and marks the TV as connected.
            @Override public void onHandshake(long ms) {
                // The connect event carries fixed brand and proto values plus the handshake time,
                // and is recorded before tvConnected.
                Map<String, Object> e = Outbox.event("tv_connect");
                e.put("r", "ok");
                e.put("ms", ms);
                e.put("brand", "androidtv");
                e.put("proto", "nino");
                Metrics.get(app).record(e);
                Metrics.get(app).tvConnected();
            }

            // A newer connection took this one's place.
            @Override public void onReplaced(long ms) {
                Metrics.get(app).tvDropped("replaced");
            }

            // The reason goes to tvDropped. The recorded event carries a fixed code and the
            // elapsed milliseconds under "after".
            @Override public void onLost(long ms, String reason) {
                Metrics.get(app).tvDropped(reason);
                Map<String, Object> e = Outbox.event("tv_drop");
                e.put("code", "network_lost");
                e.put("brand", "androidtv");
                e.put("after", ms);
                Metrics.get(app).record(e);
            }
        });

        // start runs off the main thread because it does socket IO.
        new Thread(() -> {
            try {
                int port = s.start();
                main.post(() -> {
                    // The assignment happens on the main thread, where ensureRunning reads these
                    // fields.
                    opening = false;
                    server = s;
                    advertise(name, port);
                });
            } catch (IOException ex) {
                Log.w(TAG, "sunucu açılamadı: " + ex.getMessage());
                // Clearing opening on failure lets the next ensureRunning, for example from the
                // next watch, try again.
                main.post(() -> opening = false);
            }
        }, "nino-link-open").start();
    }

    /** A viewer that joins late is handed the current state. */
    void watch(Viewer viewer) {
        // Order: register, choose the legacy holder, report the socket state, start the server,
        // then replay sender, style and subtitle. The style reaches the viewer before the cached
        // subtitle does.
        viewers.addIfAbsent(viewer);
        pickLegacyHolder();
        viewer.legacyLinked(legacyOpen);
        ensureRunning();
        viewer.sender(connected);
        if (style != null) viewer.extension(style);
        if (shown != null) viewer.show(shown);
    }

    void unwatch(Viewer viewer) {
        viewers.remove(viewer);
        // Clearing the holder first means pickLegacyHolder sees no previous holder. Example: A
        // held the surface and B remains; B gets legacy(true), A is not called, and legacyOpen is
        // reset only if no viewer is left.
        if (viewer == legacyHolder) legacyHolder = null;
        pickLegacyHolder();
    }

    boolean connected() { return connected; }

    private void deliverShow(Wire.Subtitle sub) {
        // Cached so that watch can replay it.
        shown = sub;
        for (Viewer v : viewers) v.show(sub);
    }

    private void deliverClear() {
        // Null, so a viewer that joins after a clear receives no subtitle.
        shown = null;
        for (Viewer v : viewers) v.clear();
    }

    private void deliverExtension(Map<String, Object> fields) {
        // Only style extensions are cached; every other type is passed through once and forgotten.
        if ("style".equals(fields.get("type"))) {
            // Kept so that viewers joining later get the latest style.
            style = fields;
            Object mode = fields.get("displayMode");
            // A displayMode that is missing or not a String is ignored.
            if (mode instanceof String) applyDisplayMode((String) mode);
        }
        for (Viewer v : viewers) v.extension(fields);
    }

    /** Stores a requested display mode and tells the listeners when it changed. */
    void applyDisplayMode(String mode) {
        // Listeners are told only when store returns true, and they receive the normalized value
        // rather than the raw one.
        if (DisplayChoice.store(app, mode))
            for (ModeListener l : modeListeners) l.displayModeChanged(DisplayChoice.normalize(mode));
    }

    private void deliverSender(boolean present) {
        connected = present;
        for (Viewer v : viewers) v.sender(present);
    }

    /** Advertises the server over NSD so senders on the network can find it. */
    private void advertise(String name, int port) {
        NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        // A missing NsdManager or an existing registration ends the call, so a restarted server is
        // not registered a second time.
        if (nsd == null || advert != null) return;
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_nino._tcp");
        info.setPort(port);
        // Wire protocol version.
        info.setAttribute("v", String.valueOf(Wire.VERSION));
        // A stable id for this TV.
        info.setAttribute("id", tvId());
        advert = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo i) {
                Log.i(TAG, "yayında: " + i.getServiceName());
            }
            @Override public void onRegistrationFailed(NsdServiceInfo i, int code) {
                Log.w(TAG, "yayın başarısız: " + code);
                // Clearing the listener lets a later advertise register again.
                advert = null;
            }
            @Override public void onServiceUnregistered(NsdServiceInfo i) { }
            @Override public void onUnregistrationFailed(NsdServiceInfo i, int code) { }
        };
        // registerService can throw, for example for a listener that is already in use; the
        // listener is then dropped so that registration can be retried.
        try { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, advert); }
        catch (RuntimeException e) { advert = null; }
    }

    String tvName() {
        String name = null;
        try {
            // The device-name setting may be absent, or reading it may throw; both cases fall
            // through to model().
            name = Settings.Global.getString(app.getContentResolver(), Settings.Global.DEVICE_NAME);
        } catch (RuntimeException ignored) { }
        if (name == null || name.trim().isEmpty()) name = model();
        return name.trim();
    }

    /** Manufacturer and model, without naming the manufacturer twice. */
    static String model() {
        // Null build fields become empty strings, so the checks below never meet null.
        String make = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        // With no model the result is the manufacturer alone, or "Nino TV" when that is empty too.
        if (model.isEmpty()) return make.isEmpty() ? "Nino TV" : make;

        // The model already starts with the manufacturer.
        if (model.regionMatches(true, 0, make, 0, make.length())) return model;

        // Example: make "Acme" and model "X1" give "Acme X1".
        return (make + " " + model).trim();
    }

    private String tvId() {
        // The id is generated on first use, stored in the "link" preferences with apply, and
        // returned unchanged from then on.
        SharedPreferences p = app.getSharedPreferences("link", Context.MODE_PRIVATE);
        String id = p.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString("id", id).apply();
        }
        return id;
    }

    /**
     * A site-local IPv4 address of this device: an ethernet one if there is
     * one, otherwise the first found. Empty when there is none.
     */
    static String address() {
        // Holds the first qualifying address from an interface whose name does not start with
        // "eth".
        String anyWireless = "";
        try {
            for (Enumeration<NetworkInterface> nic = NetworkInterface.getNetworkInterfaces();
                 nic != null && nic.hasMoreElements();) {
                NetworkInterface n = nic.nextElement();
                // Loopback, down and virtual interfaces are skipped.
                if (n.isLoopback() || !n.isUp() || n.isVirtual()) continue;
                for (InterfaceAddress a : n.getInterfaceAddresses()) {
                    InetAddress addr = a.getAddress();
                    // Only IPv4 site-local addresses count: 10/8, 172.16/12 and 192.168/16.
                    if (!(addr instanceof Inet4Address) || !addr.isSiteLocalAddress()) continue;
                    // An interface whose name starts with "eth" wins at once, even if another
                    // address was already remembered.
                    if (n.getName().startsWith("eth")) return addr.getHostAddress();
                    if (anyWireless.isEmpty()) anyWireless = addr.getHostAddress();
                }
            }
        } catch (SocketException ignored) { }
        return anyWireless;
    }
}
