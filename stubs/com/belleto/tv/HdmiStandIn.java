/*
 * Stands in for the TV's HDMI inputs, that is the system's TV input service, which Robolectric
 * does not have (getSystemService gives null for it). install registers a real TvInputManager
 * whose hidden service interface, ITvInputManager, is answered here: it lists one HDMI
 * passthrough port per entry of a description such as "1=PlayStation 5:picture,2=plugged,3=empty",
 * with its connection state and, under a port that names a device, a child input labelled with
 * that name; a session tuned to a port reports a picture when the port has one and none
 * otherwise. Used by the launcher (setting nino.hdmi) and by Robolectric tests, before the
 * activity is built.
 */
package com.belleto.tv;

import android.app.Application;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.tv.ITvInputClient;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

final class HdmiStandIn implements InvocationHandler {

    /** Package of the stand-in input service, the first part of every input id. */
    private static final String SERVICE = "hdmi.standin";

    /** One port: its input id, what is plugged in and whether it gives a picture. */
    private static final class Port {
        final int number;
        final String id;
        final String device;
        final boolean plugged;
        final boolean picture;

        Port(int number, String device, boolean plugged, boolean picture) {
            this.number = number;
            this.id = SERVICE + "/.HdmiInput/HW" + number;
            this.device = device;
            this.plugged = plugged;
            this.picture = plugged && picture;
        }
    }

    /** A session the app created: the client to answer and the number the client gave it. */
    private static final class Session {
        final ITvInputClient client;
        final int seq;
        final Port port;

        Session(ITvInputClient client, int seq, Port port) {
            this.client = client;
            this.seq = seq;
            this.port = port;
        }
    }

    private final Map<String, Port> ports = new HashMap<>();
    private final List<TvInputInfo> inputs = new ArrayList<>();
    private final Map<IBinder, Session> sessions = new HashMap<>();

    /**
     * Makes the application's TV input service list the ports described, comma-separated entries
     * "N=WHAT[:picture]" where WHAT is "empty" (nothing plugged in), "plugged" (a device without a
     * name) or the device's name, e.g. "1=PlayStation 5:picture,2=plugged,3=empty". Only a plugged
     * port with ":picture" shows a picture when tuned. An empty description lists no port.
     */
    static void install(Application app, String description) {
        HdmiStandIn stand = new HdmiStandIn();
        for (String entry : description.split(",")) {
            if (entry.trim().isEmpty()) continue;
            String[] numberAndRest = entry.trim().split("=", 2);
            String what = numberAndRest[1].trim();
            boolean picture = what.endsWith(":picture");
            if (picture) what = what.substring(0, what.length() - ":picture".length()).trim();
            boolean plugged = !what.equals("empty");
            String device = plugged && !what.equals("plugged") ? what : null;
            stand.add(new Port(Integer.parseInt(numberAndRest[0].trim()), device, plugged, picture));
        }
        ITvInputManager service = (ITvInputManager) Proxy.newProxyInstance(
                ITvInputManager.class.getClassLoader(), new Class<?>[] {ITvInputManager.class}, stand);
        shadowOf(app).setSystemService(Context.TV_INPUT_SERVICE, new TvInputManager(service, 0));
    }

    private void add(Port port) {
        ports.put(port.id, port);
        inputs.add(input(port.id, "HDMI " + port.number, true, null));
        if (port.device != null) inputs.add(input(port.id + "/device", port.device, false, port.id));
    }

    /** TvInputInfo.Builder refuses inputs without a real service, so the private constructor is used. */
    private static TvInputInfo input(String id, String label, boolean hardware, String parentId) {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = SERVICE;
        service.serviceInfo.name = SERVICE + ".HdmiInput";
        try {
            Constructor<TvInputInfo> make = TvInputInfo.class.getDeclaredConstructor(
                    ResolveInfo.class, String.class, int.class, boolean.class, CharSequence.class,
                    int.class, android.graphics.drawable.Icon.class,
                    android.graphics.drawable.Icon.class, android.graphics.drawable.Icon.class,
                    String.class, boolean.class, boolean.class, int.class,
                    android.hardware.hdmi.HdmiDeviceInfo.class, boolean.class, int.class,
                    String.class, android.os.Bundle.class);
            make.setAccessible(true);
            return make.newInstance(service, id, TvInputInfo.TYPE_HDMI, hardware, label, 0,
                    null, null, null, null, false, false, 0, null, false, 0, parentId, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the calls of TvInputManager and its sessions; any other call does nothing. */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws RemoteException {
        switch (method.getName()) {
            case "getTvInputList":
                return new ArrayList<>(inputs);
            case "getTvInputInfo":
                for (TvInputInfo input : inputs) if (input.getId().equals(args[0])) return input;
                return null;
            case "getTvInputState":
                Port port = ports.get(parentOf((String) args[0]));
                return port != null && port.plugged
                        ? TvInputManager.INPUT_STATE_CONNECTED
                        : TvInputManager.INPUT_STATE_DISCONNECTED;
            case "createSession":
                return createSession((ITvInputClient) args[0], (String) args[1], (Integer) args[4]);
            case "tune":
                return tune((IBinder) args[0]);
            case "releaseSession":
                sessions.remove(args[0]);
                return null;
            case "asBinder":
                return new Binder();
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "HdmiStandIn" + ports.keySet();
            default:
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == long.class) return 0L;
                if (type == List.class) return Collections.emptyList();
                return null;
        }
    }

    private static String parentOf(String id) {
        return id.endsWith("/device") ? id.substring(0, id.length() - "/device".length()) : id;
    }

    private Object createSession(ITvInputClient client, String inputId, int seq) throws RemoteException {
        Port port = ports.get(parentOf(inputId));
        IBinder token = port == null ? null : new Binder();
        if (token != null) sessions.put(token, new Session(client, seq, port));
        client.onSessionCreated(inputId, token, null, seq);
        return null;
    }

    private Object tune(IBinder token) throws RemoteException {
        Session session = sessions.get(token);
        if (session == null) return null;
        TvLauncher.say("hdmi", "tune HDMI " + session.port.number + ": "
                + (session.port.picture ? "picture" : "no picture"));
        if (session.port.picture) session.client.onVideoAvailable(session.seq);
        else session.client.onVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN, session.seq);
        return null;
    }
}
