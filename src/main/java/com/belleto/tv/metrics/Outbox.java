/*
 * The telemetry queue that Metrics drives from its worker thread. add stamps each event and queues
 * it, dropping the oldest past MAX_QUEUED. nextBody gives the oldest batch of up to BATCH events
 * as the JSON body {install, ctx, events} and remembers how many it holds; answered removes them on
 * a 2xx and takes flushSeconds and diag from the body, while any other status keeps them and sets
 * a back-off: Retry-After seconds when given, else a pause that doubles from 30 s up to 30 min.
 * save and load keep the queue and the config as JSON text. Codes turns free text into short plain
 * codes.
 */
package com.belleto.tv.metrics;

import com.belleto.tv.link.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Queued telemetry events, sent in batches, with the config the pool answers. */
public final class Outbox {

    static final int BATCH = 50;
    static final int MAX_QUEUED = 500;
    static final long FIRST_PAUSE_MS = 30_000L;
    static final long MAX_PAUSE_MS = 30 * 60_000L;

    /** What the pool's answers set. */
    public static final class Config {
        /** Seconds between flushes until the pool sends its own value. */
        public long flushSeconds = 60;
        /** The diagnostics config handed to Watchman.applyConfig; null until the pool sends one. */
        public Map<String, Object> diag;
    }

    /** Short codes that are safe to send: lowercase letters, digits, '.' and '_'. */
    public static final class Codes {
        static final int MAX = 64;

        private Codes() {
        }

        /** Plain text such as "tv.drop" comes back unchanged; other text is lowercased, each other
         *  character becomes '_', and the result is cut to MAX characters. */
        public static String code(String text) {
            return plain(text.toLowerCase(Locale.ROOT));
        }

        /** The same for a "Class.method" frame, keeping the case of the names. */
        public static String where(String text) {
            return plain(text);
        }

        private static String plain(String text) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < text.length() && i < MAX; i++) {
                char c = text.charAt(i);
                boolean ok = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                        || c == '.' || c == '_';
                out.append(ok ? c : '_');
            }
            return out.toString();
        }
    }

    private final List<Map<String, Object>> queue = new ArrayList<>();
    private Config config = new Config();
    /** Events at the head of the queue that the last nextBody put in its batch. */
    private int sent;
    /** The last back-off pause, 0 after a success. */
    private long pauseMs;
    private long waitUntilMs;

    /** A new mutable event of the given kind under "k". */
    public static Map<String, Object> event(String kind) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("k", kind);
        return e;
    }

    /** An "error" event with the coded text under "code". */
    public static Map<String, Object> error(String trace) {
        Map<String, Object> e = event("error");
        e.put("code", Codes.code(trace));
        return e;
    }

    /** The page's event as a map, or null when raw is not a JSON object with a String "k". */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> fromPage(String raw) {
        Object value = parse(raw);
        boolean event = value instanceof Map && ((Map<?, ?>) value).get("k") instanceof String;
        return event ? (Map<String, Object>) value : null;
    }

    /** Queues the event, stamping "ts" when it has none; the oldest goes past MAX_QUEUED. */
    public void add(Map<String, Object> event, long nowMs) {
        if (!event.containsKey("ts")) event.put("ts", nowMs);
        queue.add(event);
        while (queue.size() > MAX_QUEUED) {
            queue.remove(0);
            if (sent > 0) sent--;
        }
    }

    /** A whole batch is queued. */
    public boolean full() {
        return queue.size() >= BATCH;
    }

    /** Something is queued and no back-off is running. */
    public boolean ready(long nowMs) {
        return !queue.isEmpty() && nowMs >= waitUntilMs;
    }

    /** The JSON body of the oldest batch, or null when nothing is queued. */
    public String nextBody(String install, Map<String, Object> ctx) {
        if (queue.isEmpty()) return null;
        sent = Math.min(BATCH, queue.size());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("install", install);
        body.put("ctx", ctx);
        body.put("events", new ArrayList<>(queue.subList(0, sent)));
        return Json.write(body);
    }

    /** A 2xx drops the batch sent and reads the config from the body; any other status, 0 for an
     *  I/O failure, keeps it and waits retryAfterSec when above 0, else a growing pause. */
    public void answered(int status, String body, long retryAfterSec, long nowMs) {
        if (status >= 200 && status < 300) {
            queue.subList(0, Math.min(sent, queue.size())).clear();
            sent = 0;
            pauseMs = 0;
            waitUntilMs = 0;
            readConfig(parse(body));
            return;
        }
        sent = 0;
        pauseMs = pauseMs == 0 ? FIRST_PAUSE_MS : Math.min(MAX_PAUSE_MS, pauseMs * 2);
        waitUntilMs = nowMs + (retryAfterSec > 0 ? retryAfterSec * 1000L : pauseMs);
    }

    /** Takes flushSeconds and diag from a map such as the pool's answer; ignores anything else. */
    @SuppressWarnings("unchecked")
    private void readConfig(Object value) {
        if (!(value instanceof Map)) return;
        Map<String, Object> map = (Map<String, Object>) value;
        if (map.get("flushSeconds") instanceof Number) {
            config.flushSeconds = ((Number) map.get("flushSeconds")).longValue();
        }
        if (map.get("diag") instanceof Map) config.diag = (Map<String, Object>) map.get("diag");
    }

    /** The parsed text, or null when it is null or not JSON. */
    private static Object parse(String text) {
        try {
            return Json.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public Config config() {
        return config;
    }

    /** The queue and the config as JSON text, for load. */
    public String save() {
        Map<String, Object> cfg = new LinkedHashMap<>();
        cfg.put("flushSeconds", config.flushSeconds);
        cfg.put("diag", config.diag);
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("config", cfg);
        all.put("events", queue);
        return Json.write(all);
    }

    /** Restores what save wrote; null or broken text leaves an empty outbox. */
    @SuppressWarnings("unchecked")
    public void load(String text) {
        queue.clear();
        config = new Config();
        sent = 0;
        Object value = parse(text);
        if (!(value instanceof Map)) return;
        Map<String, Object> all = (Map<String, Object>) value;
        readConfig(all.get("config"));
        if (all.get("events") instanceof List) {
            for (Object e : (List<Object>) all.get("events")) {
                if (e instanceof Map) queue.add((Map<String, Object>) e);
            }
        }
    }
}
