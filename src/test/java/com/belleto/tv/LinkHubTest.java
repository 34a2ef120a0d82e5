/*
 * The subtitle link end to end through LinkHub as NinoTvApp starts it, over real sockets on
 * 127.0.0.1, then LinkHub's own rules: the legacy holder, launch parameters and display mode.
 */
package com.belleto.tv;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.belleto.tv.link.Wire;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * reset() drops the LinkHub singleton, so each test's LinkHub.get builds a fresh hub.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkHubTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        Singletons.reset();
    }

    @Test
    public void sendersReachViewersThroughTheHub() throws Exception {
        LinkHub hub = LinkHub.get(app);
        Seen early = new Seen();
        hub.watch(early);
        // Whatever the hub replays to a new viewer is discarded, so later checks see only what
        // socket traffic causes.
        early.log.clear();
        // The hub's server may not own 47800: an older test's server can still hold it.
        OnDisk.until(() -> getField(hub, "server") != null);
        int port = ((ServerSocket) getField(getField(hub, "server"), "socket")).getLocalPort();
        // Robolectric's NsdManager shadow finds the registration by the listener kept in the hub's
        // advert field. It must carry the bound port, type _nino._tcp and TXT v=1.
        NsdServiceInfo advert = shadowOf(app.getSystemService(NsdManager.class))
                .getRegisteredServiceInfo((NsdManager.RegistrationListener) getField(hub, "advert"));
        assertEquals(port, advert.getPort());
        assertEquals("_nino._tcp", advert.getServiceType());
        assertEquals("1", new String(advert.getAttributes().get("v"), StandardCharsets.UTF_8));

        Socket a = open(port);
        assertTrue(line(a).startsWith("{\"type\":\"welcome\""));
        // A connecting sender should both reach viewers as sender true and queue a tv_connect
        // event in the telemetry file.
        OnDisk.until(() -> early.log.contains("sender true") && OnDisk.read(app, "queue.json").contains("tv_connect"));
        send(a, "{\"type\":\"show\",\"text\":\"merhaba\"}");
        send(a, "{\"type\":\"style\",\"displayMode\":\"overlay\"}");
        // Both messages came down one socket in order, so once the style is seen the earlier show
        // must be there too.
        OnDisk.until(() -> early.log.contains("ext {type=style, displayMode=overlay}"));
        assertTrue(early.log.contains("show merhaba"));

        // A late viewer is replayed the current state, ending with sender, then extension, then
        // the last subtitle, whatever order they arrived in.
        Seen late = new Seen();
        hub.watch(late);
        assertEquals(asList("sender true", "ext {type=style, displayMode=overlay}", "show merhaba"),
                late.log.subList(late.log.size() - 3, late.log.size()));

        Socket b = open(port);
        line(b);
        // A second sender replaces the first: the hub closes a's connection, so reading from a
        // hits end of stream.
        assertNull(line(a));
        send(b, "{\"type\":\"show\",\"text\":\"ikinci\"}");
        OnDisk.until(() -> early.log.contains("show ikinci"));
        assertFalse(early.log.contains("sender false"));
        b.close();
        // Swapping senders is not reported as a drop; only closing the remaining one gives sender
        // false and a tv_drop event.
        OnDisk.until(() -> early.log.contains("sender false") && OnDisk.read(app, "queue.json").contains("tv_drop"));
        // No viewer call may come off the main thread, and the show sent before hello must never
        // be delivered.
        assertFalse(early.log.toString(), early.log.toString().matches(".*(off-main|unsaid).*"));
        a.close();
    }

    @Test
    public void legacyHolderIsPickedOnWatchAndUnwatch() {
        LinkHub hub = LinkHub.get(app);
        Seen a = new Seen(), b = new Seen(), c = new Seen();
        b.prefers = true;
        hub.watch(a);
        hub.watch(b);
        // b prefers the legacy role, so it takes it from a when watched; c gets it only when b is
        // unwatched.
        hub.setLegacyLinked(true);
        hub.watch(c);
        assertTrue(hub.isLegacyHolder(b));
        hub.unwatch(b);
        assertTrue(hub.isLegacyHolder(c));
        // Each log holds every call the hub made on that viewer, including the replay on watch.
        // Nothing reaches b after linked true, and c hears legacy true only when b leaves.
        assertEquals("legacy true,linked false,sender false,legacy false,linked false,linked true", a.join());
        assertEquals("legacy true,linked false,linked false,sender false,linked true", b.join());
        assertEquals("linked true,sender false,legacy true", c.join());
    }

    @Test
    public void launchParamsAreKeptAndRelaunched() {
        LinkHub hub = LinkHub.get(app);
        Seen v = new Seen();
        hub.watch(v);
        v.log.clear();
        hub.setLaunchParams("room=7");
        // Blank and null values are ignored, so the kept parameters stay "room=7" and viewers are
        // asked to relaunch once.
        hub.setLaunchParams("  ");
        hub.setLaunchParams(null);
        assertEquals("room=7", hub.launchParams());
        assertEquals(asList("relaunch room=7"), v.log);
    }

    @Test
    public void displayModeIsToldOnlyOnChangeAndNormalised() {
        LinkHub hub = LinkHub.get(app);
        List<String> told = new ArrayList<>();
        LinkHub.ModeListener l = told::add;
        hub.listenMode(l);
        hub.listenMode(l);
        // "In App" is told as inApp and "OVER-lay" as overlay. A repeat "overlay" and an
        // unparseable "bogus" are not told, and "in_app" is told as inApp. The double listenMode
        // still gives one call each, and after unlistenMode nothing is told.
        hub.applyDisplayMode("In App");
        hub.applyDisplayMode("OVER-lay");
        hub.applyDisplayMode("overlay");
        hub.applyDisplayMode("bogus");
        hub.applyDisplayMode("in_app");
        hub.unlistenMode(l);
        hub.applyDisplayMode("overlay");
        assertEquals(asList("inApp", "overlay", "inApp"), told);
    }

    /** Logs every call, marking one made off the main thread. */
    static final class Seen implements LinkHub.Viewer {
        final List<String> log = new ArrayList<>();
        boolean prefers;

        void add(String s) { log.add(Looper.myLooper() == Looper.getMainLooper() ? s : "off-main " + s); }
        String join() { return String.join(",", log); }

        @Override public void show(Wire.Subtitle s) { add("show " + s.text); }
        @Override public void clear() { add("clear"); }
        @Override public void sender(boolean present) { add("sender " + present); }
        @Override public void extension(Map<String, Object> f) { add("ext " + f); }
        @Override public void legacy(boolean yes) { add("legacy " + yes); }
        @Override public boolean prefersLegacy() { return prefers; }
        @Override public void legacyLinked(boolean yes) { add("linked " + yes); }
        @Override public void relaunch(String params) { add("relaunch " + params); }
    }

    /**
     * The 5 s read timeout makes a missing reply fail instead of hanging.
     */
    private static Socket open(int port) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        s.setSoTimeout(5000);
        // Before hello each connection sends a show and a line that is not a JSON object. Both
        // must be dropped, so the word unsaid never reaches a viewer.
        send(s, "{\"type\":\"show\",\"text\":\"unsaid\"}\n[1]\n{\"type\":\"hello\"}");
        return s;
    }

    private static void send(Socket s, String line) throws IOException {
        s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The next line from the TV, or null once it has closed the connection. */
    private static String line(Socket s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads byte by byte up to the newline, returning null at end of stream; decoding all
        // bytes together keeps multibyte UTF-8 whole.
        for (int c; (c = s.getInputStream().read()) != '\n'; b.write(c)) if (c < 0) return null;
        return b.toString("UTF-8");
    }
}
