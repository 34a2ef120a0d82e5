/*
 * Decides when a diagnostic report goes to the Sink, using one fire path shared by every rule.
 * Callers feed events through step and through the tvDropped, mainThreadBlocked and memory hooks.
 * step keeps a rolling trail and stamps quiet times, and each hook tests its threshold against the
 * limits set by applyConfig before calling fire. fire applies the off list, a once-per-instance
 * rule set, daily caps counted per 86400-second bucket, and a priority window. It then builds a
 * report from the setState values, the hook's data, the newest trail entries and the setTv info.
 */
package com.belleto.tv.metrics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rule-based watchman — decides WHEN to send a diagnostic report to the sink
 * (arbitration, limits, daily caps, flap detection, trail). All times are in seconds.
 */
public final class Watchman {

    /**
     * A lower index means a higher priority. A rule missing from this list gets indexOf -1, so the
     * priority window in fire never holds it back.
     */
    static final List<String> PRIORITY = Collections.unmodifiableList(Arrays.asList(
            "app.hang", "ps5.no_return", "tv.flapping", "ocr.stalled",
            "tr.errors", "tr.slow", "ocr.silent", "app.resources", "pack.download"));

    /**
     * step caps the trail at 200 entries and drops entries older than 600 s. Only the newest 40
     * entries go into a report.
     */
    static final int TRAIL_MAX = 200;
    static final int TRAIL_SEND = 40;
    static final long TRAIL_WINDOW_SEC = 600;
    static final long QUIET_SEC = 120;
    static final long STARTUP_QUIET_SEC = 60;
    static final long RESUME_SEC = 10;
    static final int DAY_LIMIT = 5;
    static final int RULE_DAY_LIMIT = 2;
    static final long ONE_ROOT_SEC = 300;

    public interface Sink {
        void report(Map<String, Object> report);
    }

    private final Sink sink;
    private final long startedAt;

    /**
     * Each entry is {time, mapped code, optional Number data}.
     */
    private final ArrayDeque<Object[]> trail = new ArrayDeque<>();
    /**
     * Holds drop times parallel to dropCauses by index. Both lists are always trimmed and cleared
     * together.
     */
    private final ArrayDeque<long[]> drops = new ArrayDeque<>();                  // [t]
    private final List<String> dropCauses = new ArrayList<>();
    /**
     * Once a report is sent for a rule, that rule never fires again for the life of this object.
     */
    private final Set<String> firedThisRun = new HashSet<>();
    private final Map<String, Integer> firedToday = new HashMap<>();
    private final Set<String> off = new HashSet<>();
    private final Map<String, Double> limits = new HashMap<>();
    /**
     * Long.MIN_VALUE / 4 makes "now - value" a huge positive number without overflow, so every
     * check reads as "long ago".
     */
    private long lastQuietEvent = Long.MIN_VALUE / 4;
    private long lastHardQuiet = Long.MIN_VALUE / 4;
    private long lastForeground = Long.MIN_VALUE / 4;
    /**
     * -1 makes the first fire with a non-negative now reset the daily counters.
     */
    private long day = -1;
    private int today;
    private String lastRule;
    private long lastAt = Long.MIN_VALUE / 4;

    /**
     * -1 means memory is not currently above the limit.
     */
    private long memHighSince = -1;
    private Map<String, Object> fixedState = new LinkedHashMap<>();
    private Map<String, Object> tvInfo;

    public Watchman(long now, Sink sink) {
        this.startedAt = now;
        this.sink = sink;
    }

    /**
     * The map is replaced as a whole and then put by reference into every later report. A model
     * longer than 60 chars is cut, and a null or empty value is left out.
     */
    public void setTv(String model, String appVersion) {
        Map<String, Object> tv = new LinkedHashMap<>();
        tv.put("brand", "androidtv");
        if (model != null && !model.isEmpty()) {
            tv.put("model", model.length() > 60 ? model.substring(0, 60) : model);
        }
        if (appVersion != null && !appVersion.isEmpty()) {
            tv.put("app", appVersion);
        }
        this.tvInfo = tv;
    }

    public void setState(String key, Object value) {
        if (value == null) fixedState.remove(key);
        else fixedState.put(key, value);
    }

    /**
     * A null cfg keeps the previous settings. Any other map clears off and limits first, so keys
     * it lacks fall back to the defaults. Non-String "off" entries and non-Number limit values are
     * skipped.
     */
    public void applyConfig(Map<String, Object> cfg) {
        if (cfg == null) return;
        off.clear();
        limits.clear();
        if (cfg.get("off") instanceof List) {
            for (Object o : (List<?>) cfg.get("off")) {
                if (o instanceof String) off.add((String) o);
            }
        }
        if (cfg.get("limits") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) cfg.get("limits")).entrySet()) {
                if (e.getValue() instanceof Number) {
                    limits.put((String) e.getKey(), ((Number) e.getValue()).doubleValue());
                }
            }
        }
    }

    private double limit(String name, double dflt) {
        Double v = limits.get(name);
        return v != null ? v : dflt;
    }

    // ---- the trail --------------------------------------------------------

    public void step(long now, String kind, Number data) {
        // The switch below tests the mapped code, not the raw kind.
        String code = Outbox.Codes.code(kind);
        trail.addLast(new Object[]{now, code, data});
        // Example: with now=1000, an entry at 399 is removed (601 > 600) and one at 400 is kept.
        while (trail.size() > TRAIL_MAX
                || (!trail.isEmpty() && now - (long) trail.peekFirst()[0] > TRAIL_WINDOW_SEC)) {
            trail.removeFirst();
        }
        switch (code) {
            case "app.background": lastQuietEvent = now; break;
            case "app.foreground":
                lastForeground = now;
                lastQuietEvent = now;
                break;
            // Only these events set the hard quiet time, which is the one used by TV flap
            // detection.
            case "sys.sleep":
            case "sys.wake":
            case "session.stop":
                lastQuietEvent = now;
                lastHardQuiet = now;
                break;
            default: break;
        }
    }

    private boolean quiet(long now) {
        return now - startedAt < STARTUP_QUIET_SEC
                || now - lastQuietEvent < QUIET_SEC;
    }

    /**
     * Ignores foreground and background, so app switches do not mute flap detection. Only sleep,
     * wake and session.stop do.
     */
    private boolean quietForTv(long now) {
        return now - startedAt < STARTUP_QUIET_SEC
                || now - lastHardQuiet < QUIET_SEC;
    }

    public void tvConnected(long now) {
        step(now, "tv.connect", null);
    }

    public void tvDropped(long now, String closeReason) {
        step(now, "tv.drop", null);
        String cause = closeReason;
        // A vague close reason within 10 s of returning to the foreground counts as "resume".
        if (cause == null || "closed".equals(cause) || "unknown".equals(cause)) {
            if (now - lastForeground <= RESUME_SEC) cause = "resume";
        }
        // Clears the history during hard quiet, so drops around sleep or wake never count toward a
        // later flap.
        if (quietForTv(now)) {
            drops.clear();
            dropCauses.clear();
            return;
        }
        // Defaults are 10 min (600 s) and 3 drops. Example: drops at 0, 200 and 590 fire on the
        // third drop, while a drop at 700 would first evict the one at 0.
        long windowSec = (long) (limit("tvFlapWindowMin", 10) * 60);
        int count = (int) limit("tvFlapCount", 3);
        drops.addLast(new long[]{now});
        dropCauses.add(cause != null ? cause : "unknown");
        while (!drops.isEmpty() && now - drops.peekFirst()[0] > windowSec) {
            drops.removeFirst();
            dropCauses.remove(0);
        }
        if (drops.size() >= count) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("drops", (long) drops.size());
            data.put("tvCount", 1L);
            fire(now, "tv.flapping", majority(dropCauses), "warn", data);
            // The history is cleared even when fire suppresses the report.
            drops.clear();
            dropCauses.clear();
        }
    }

    /**
     * Needs strictly more than half the causes and no tie. [wifi, wifi, resume] gives wifi (4 >
     * 3), [a, b] ties and gives "mixed", and an empty list gives "unknown". For [a, b, b], b's
     * second hit clears the tie.
     */
    private static String majority(List<String> causes) {
        Map<String, Integer> counts = new HashMap<>();
        String best = "unknown";
        int bestN = 0;
        boolean tie = false;
        for (String c : causes) {
            int n = counts.merge(c, 1, Integer::sum);
            if (n > bestN) { best = c; bestN = n; tie = false; }
            else if (n == bestN && !c.equals(best)) tie = true;
        }
        if (bestN * 2 > causes.size() && !tie) return best;
        return causes.isEmpty() ? "unknown" : "mixed";
    }

    public void mainThreadBlocked(long now, long observedSec, Long memMB) {
        // The default threshold is 5 s. Only startup quiet applies here, not foreground quiet.
        if (observedSec < limit("hangSec", 5)) return;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("blockedSec", observedSec);
        if (memMB != null) data.put("memMB", memMB);
        fireIfNotStarting(now, "app.hang", "main_thread", "error", data);
    }

    /** Sustained-memory heuristic. {@code memErrorHit} is a hard signal and
     *  bypasses the sustain timer immediately. */
    public void memory(long now, long usedMB, boolean memErrorHit) {
        double limit = limit("memHighMB", 400);
        if (memErrorHit) {
            step(now, "mem.high", usedMB);
        }
        // Without the hard signal, usage must stay above the limit (default 400 MB) for 120 s.
        // Example: high at 1000 and still high at 1120 fires, unless quiet.
        if (usedMB <= limit && !memErrorHit) {
            memHighSince = -1;
            return;
        }
        if (memHighSince < 0) memHighSince = now;
        if (!memErrorHit && now - memHighSince < QUIET_SEC) return;
        // Returning here keeps memHighSince, so the first sample after quiet ends fires at once.
        if (quiet(now)) return;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("memMB", usedMB);
        fire(now, "app.resources", "memory_high", "warn", data);
        memHighSince = -1;
    }

    // ---- the single fire path ---------------------------------------------

    private void fireIfNotStarting(long now, String rule, String cause, String sev,
                                   Map<String, Object> data) {
        if (now - startedAt < STARTUP_QUIET_SEC) return;
        fire(now, rule, cause, sev, data);
    }

    /**
     * The checks run in order: off list, once-per-instance, day rollover, total cap of 5, per-rule
     * cap of 2, then the priority window.
     */
    private void fire(long now, String rule, String cause, String sev, Map<String, Object> data) {
        if (off.contains(rule)) return;
        if (firedThisRun.contains(rule)) return;
        long d = Math.floorDiv(now, 86_400L);
        if (d != day) {
            day = d;
            today = 0;
            firedToday.clear();
        }
        if (today >= DAY_LIMIT) return;
        int perRule = firedToday.getOrDefault(rule, 0);
        if (perRule >= RULE_DAY_LIMIT) return;
        // Within 300 s of the last sent report, a rule of equal or lower priority is only logged
        // to the trail and uses no cap. Example: app.hang at 1000 holds back tv.flapping at 1100,
        // but at 1300 it fires.
        if (lastRule != null && now - lastAt < ONE_ROOT_SEC
                && PRIORITY.indexOf(lastRule) <= PRIORITY.indexOf(rule)) {
            step(now, rule, null);
            return;
        }
        // The counters change only when a report is actually sent.
        firedThisRun.add(rule);
        firedToday.merge(rule, 1, Integer::sum);
        today += 1;
        lastRule = rule;
        lastAt = now;

        Map<String, Object> report = Outbox.event("diag");
        report.put("rule", rule);
        report.put("cause", Outbox.Codes.code(cause));
        report.put("sev", sev);
        report.put("t", now);
        // Values from data override fixedState values under the same key.
        Map<String, Object> state = new LinkedHashMap<>(fixedState);
        state.putAll(data);
        report.put("state", state);
        report.put("trail", trailFor(now));
        if (tvInfo != null) report.put("tv", tvInfo);
        sink.report(report);
    }

    /**
     * Works on a copy of the newest 40 entries. Each time becomes an offset from now, floored at
     * -3600. Example: an entry at 950 with now=1000 becomes [-50, code], and its data is added as
     * a long only when present.
     */
    private List<Object> trailFor(long now) {
        List<Object> out = new ArrayList<>();
        List<Object[]> snap = new ArrayList<>(trail);
        int start = Math.max(0, snap.size() - TRAIL_SEND);
        for (int i = start; i < snap.size(); i++) {
            Object[] e = snap.get(i);
            long offset = Math.max(-3_600L, ((long) e[0] - now));
            List<Object> entry = new ArrayList<>();
            entry.add(offset);
            entry.add(e[1]);
            if (e[2] != null) entry.add(((Number) e[2]).longValue());
            out.add(entry);
        }
        return out;
    }

    int trailSize() { return trail.size(); }
}
