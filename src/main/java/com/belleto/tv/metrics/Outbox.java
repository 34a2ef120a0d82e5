/*
 * SKELETON: to be written (issue 3).
 */
package com.belleto.tv.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Outbox {

    public static final class Config {
        public long flushSeconds = 60;
        public Map<String, Object> diag;
    }

    public static final class Codes {
        public static String code(String text) { return text; }
        public static String where(String text) { return text; }
    }

    public static Map<String, Object> event(String kind) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("k", kind);
        return e;
    }

    public static Map<String, Object> error(String trace) { return event("error"); }

    public static Map<String, Object> fromPage(String raw) { return null; }

    public void add(Map<String, Object> event, long nowMs) {}
    public boolean full() { return false; }
    public boolean ready(long nowMs) { return false; }
    public String nextBody(String install, Map<String, Object> ctx) { return null; }
    public void answered(int status, String body, long retryAfterSec, long nowMs) {}
    public Config config() { return new Config(); }
    public String save() { return "{}"; }
    public void load(String text) {}
}
