/*
 * Collects launch, crash, error, TV-link and health events into an Outbox and sends them in
 * gzipped batches by HTTP POST. Public methods hand the work to one worker thread, so the Outbox
 * and the Watchman are used from that thread only; the crash handler and the main-thread probe are
 * the exceptions. start() must run first. It installs the crash handler, reloads the saved queue,
 * turns the previous run's marker file into a crash event, rewrites the marker, and starts the
 * periodic flush and the health checks. The queue is written to disk after every change. Each
 * server answer goes back to the Outbox, whose config sets the flush interval and the Watchman
 * diagnostics.
 */
package com.belleto.tv;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.belleto.tv.link.Json;
import com.belleto.tv.metrics.Outbox;
import com.belleto.tv.metrics.Watchman;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/** Launch, TV, error and crash telemetry, queued on disk and sent gzipped to the pool. */
final class Metrics {

    /** Pool endpoint, or the system property nino.pool when set; an empty value turns sending off. */
    private static final String POOL = System.getProperty("nino.pool", "https://telemetry-pool.example");

    /**
     * Applies to both the connect timeout and the read timeout, so one flush can wait 15 seconds
     * on each.
     */
    private static final int TIMEOUT_MS = 15000;

    private static Metrics instance;

    /**
     * Created lazily once per process and shared by every caller. It is synchronized so that two
     * first calls on different threads cannot build two instances, and it keeps only the
     * application context.
     */
    static synchronized Metrics get(Context context) {
        if (instance == null) instance = new Metrics(context);
        return instance;
    }

    /** Single low-priority daemon thread for queue, disk and network work. */
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                // As a single thread, the worker runs tasks one at a time in the order they were
                // submitted, which is what orders every use of outbox and watchman. As a daemon
                // thread, it never keeps the process alive.
                Thread thread = new Thread(runnable, "nino-metrics");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });

    private final Context app;
    private final File dir;

    private final Outbox outbox = new Outbox();

    /** Created in start() on the worker thread. */
    private Watchman watchman;

    /**
     * Taken from the monotonic clock, so the uptime that writeMarker reports is not affected by
     * changes to the wall clock.
     */
    private final long startedAt = SystemClock.elapsedRealtime();
    /** Last time the main thread answered the health probe. */
    private volatile long mainTick = SystemClock.elapsedRealtime();

    /** Keys already reported through errorOnce during this process. */
    private final Set<String> once = Collections.synchronizedSet(new HashSet<>());

    private Metrics(Context context) {
        this.app = context.getApplicationContext();
        this.dir = new File(app.getFilesDir(), "telemetry");
    }

    /** Called from NinoTvApp.onCreate. Everything heavy runs on the worker thread. */
    void start() {
        // Installed on the caller's thread before anything is queued, so a crash while the worker
        // is still starting is already written to the marker.
        watchCrashes();

        worker.execute(() -> {
            dir.mkdirs();
            outbox.load(read(new File(dir, "queue.json")));

            // Must run before writeMarker below, which overwrites the previous run's running.json;
            // in the reverse order every crash report would be lost.
            Map<String, Object> crash = previousCrash();
            if (crash != null) outbox.add(crash, System.currentTimeMillis());

            writeMarker(null, null);
            outbox.add(Outbox.event("launch"), System.currentTimeMillis());

            // The Watchman reports its own events through this callback, which queues and saves
            // each one at once; this class calls the Watchman only from worker tasks.
            watchman = new Watchman(nowSec(), ev -> {
                outbox.add(ev, System.currentTimeMillis());
                save();
            });
            watchman.setTv(LinkHub.model(), version());
            watchman.applyConfig(outbox.config().diag);
            save();

            schedule();
            watchHealth();
        });
    }

    /** Wall-clock time in seconds. */
    private static long nowSec() {
        return System.currentTimeMillis() / 1000L;
    }

    void tvConnected() {
        worker.execute(() -> {
            // watchman is null until start's task has run on this same thread; calls made before
            // then are dropped, not queued.
            if (watchman != null) watchman.tvConnected(nowSec());
        });
    }

    void tvDropped(String reason) {
        worker.execute(() -> {
            if (watchman != null) watchman.tvDropped(nowSec(), reason);
        });
    }

    void step(String name) {
        worker.execute(() -> {
            if (watchman != null) watchman.step(nowSec(), name, null);
        });
    }

    /** onTrimMemory — the system is telling us we are holding too much. */
    void memoryWarning() {
        worker.execute(() -> {
            // true marks this as a system warning, unlike the 30-second sample in watchHealth,
            // which passes false.
            if (watchman != null) watchman.memory(nowSec(), memoryMB(), true);
        });
    }

    /** Every second the worker checks whether the main thread answered the last probe;
     *  every 30 seconds it samples memory. */
    private void watchHealth() {
        Handler ui = new Handler(Looper.getMainLooper());
        worker.scheduleWithFixedDelay(() -> {
            // The time since the main thread last ran the posted tick. While the main thread keeps
            // up, it stays near one second.
            long lateMs = SystemClock.elapsedRealtime() - mainTick;
            // Counted in whole seconds against a threshold of 5. A main thread stuck for 7.4 s
            // gives 7400 ms and reports 7, and the report repeats every second, with a growing
            // count, while it stays stuck.
            if (lateMs / 1000L >= 5L && watchman != null) {
                watchman.mainThreadBlocked(nowSec(), lateMs / 1000L, memoryMB());
            }
            // Posted after the check, so while the main thread is stalled these ticks pile up in
            // its queue and mainTick stays frozen.
            ui.post(() -> mainTick = SystemClock.elapsedRealtime());
        }, 1, 1, TimeUnit.SECONDS);

        worker.scheduleWithFixedDelay(() -> {
            if (watchman != null) watchman.memory(nowSec(), memoryMB(), false);
        }, 30, 30, TimeUnit.SECONDS);
    }

    private static long memoryMB() {
        // Debug.getPss reports kilobytes, so 153600 KB becomes 150 MB; any runtime failure is
        // reported as 0.
        try { return Debug.getPss() / 1024L; } catch (RuntimeException e) { return 0L; }
    }

    /** Queues the payload, persists it and flushes early when the queue is full. */
    void record(Map<String, Object> payload) {
        // Saving before the early flush keeps the event on disk even if the send then fails or the
        // process dies.
        worker.execute(() -> {
            outbox.add(payload, System.currentTimeMillis());
            save();
            if (outbox.full()) flush();
        });
    }

    void error(String trace) {
        record(Outbox.error(trace));
    }

    /** Records an event sent by the page; TV connect and drop events also go to the Watchman. */
    void recordFromPage(String raw) {
        Map<String, Object> ev = Outbox.fromPage(raw);
        if (ev == null) return;
        record(ev);
        // record is queued before the Watchman call and the worker runs tasks in order, so the
        // event is in the Outbox before the Watchman reacts. A tv_connect counts only when its r
        // field is "ok".
        if ("tv_connect".equals(ev.get("k")) && "ok".equals(ev.get("r"))) tvConnected();
        if ("tv_drop".equals(ev.get("k"))) {
            Object code = ev.get("code");
            // Only a code of "timeout" is kept; any other value, or no value, is reported as
            // "closed".
            tvDropped("timeout".equals(code) ? "timeout" : "closed");
        }
    }

    /** Reports each key at most once per process. */
    void errorOnce(String key) {
        // Set.add returns false for a key that is already present, so repeats are dropped, and the
        // key itself becomes the error text. The set lives only in memory, so a new process
        // reports the key again.
        if (once.add(key)) error(key);
    }

    void flushSoon() {
        worker.execute(this::flush);
    }

    /** Takes over an install id of uuid shape, stored lowercase. */
    void adoptInstall(String install) {
        // The pattern checks only length and characters, not where the dashes sit: any 36 hex
        // digits and dashes pass. A null or any other value leaves the stored id as it is.
        if (install == null || !install.matches("[0-9a-fA-F-]{36}")) return;
        prefs().edit().putString("install", install.toLowerCase(Locale.ROOT)).apply();
    }

    /** Returns the stored install id, creating and persisting a random one on first use. */
    String install() {
        String id = prefs().getString("install", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString("install", id).apply();
        }
        return id;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("metrics", Context.MODE_PRIVATE);
    }

    /** Flushes every flushSeconds, but never more often than every 30 seconds. */
    private void schedule() {
        // Read again on every cycle, so a flushSeconds changed by a server answer applies on the
        // next round. A value of 10 becomes 30, while 120 stays 120.
        long seconds = Math.max(30, outbox.config().flushSeconds);
        // A one-shot task that re-arms itself instead of a fixed-rate timer, so each interval can
        // be different.
        worker.schedule(() -> {
            flush();
            schedule();
        }, seconds, TimeUnit.SECONDS);
    }

    private void flush() {
        long now = System.currentTimeMillis();
        if (POOL.isEmpty() || !outbox.ready(now)) return;

        String body = outbox.nextBody(install(), ctx());
        if (body == null) return;
        // Persists the outbox as nextBody left it, before the network call, which may block for
        // the length of the timeouts.
        save();

        int status = 0;
        String responseBody = null;
        long retryAfter = 0;
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(POOL + "/v1/events").openConnection();
            http.setConnectTimeout(TIMEOUT_MS);
            http.setReadTimeout(TIMEOUT_MS);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("content-type", "application/json");
            http.setRequestProperty("content-encoding", "gzip");

            // The body is compressed fully in memory first so its exact length is known;
            // fixed-length streaming then sends it without chunking.
            byte[] gz = gzip(body);
            http.setFixedLengthStreamingMode(gz.length);
            try (OutputStream out = http.getOutputStream()) {
                out.write(gz);
            }

            status = http.getResponseCode();
            // Only a whole number of seconds is understood; a date or other text fails to parse
            // and leaves retryAfter at 0.
            String ra = http.getHeaderField("retry-after");
            if (ra != null) {
                try { retryAfter = Long.parseLong(ra.trim()); } catch (NumberFormatException ignored) {}
            }
            // Error statuses are read through getErrorStream, which may be null; the body is then
            // an empty string.
            InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
            responseBody = in == null ? "" : text(in);
        } catch (IOException e) {
            // Status 0 marks an I/O failure, and it also replaces a response code that was already
            // read if reading the body failed.
            status = 0;
        } finally {
            if (http != null) http.disconnect();
        }

        // Every attempt that produced a body reaches answered, whether it succeeded or failed; the
        // config that may have changed is then passed to the Watchman.
        outbox.answered(status, responseBody, retryAfter, System.currentTimeMillis());
        if (watchman != null) watchman.applyConfig(outbox.config().diag);
        save();
    }

    private Map<String, Object> ctx() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("platform", "androidtv");
        c.put("app", version());
        c.put("os", "Android " + Build.VERSION.RELEASE);
        c.put("device", LinkHub.model());
        c.put("tv", "");
        c.put("channel", "release");
        return c;
    }

    private String version() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // ---- crash tracking: a marker file is written at start and rewritten on an uncaught exception

    private void watchCrashes() {
        // The earlier handler is captured and called afterwards, so the normal crash handling
        // still runs.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Written synchronously on the crashing thread, because the worker may never run
            // again. A runtime failure here must not stop the chained handler.
            try {
                writeMarker(error.getClass().getName(), ownFrame(error));
            } catch (RuntimeException ignored) {
            }
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    /** "Class.method" of the first stack frame in our own package, coded by Outbox.Codes. */
    private static String ownFrame(Throwable error) {
        // Frames are scanned from the top, so the result is the innermost frame in the app's
        // package: class com.belleto.tv.Metrics with method flush gives "Metrics.flush"
        // before coding. Nested classes keep their $ suffix, and null means no frame matched.
        for (StackTraceElement frame : error.getStackTrace()) {
            if (!frame.getClassName().startsWith("com.belleto.")) continue;
            String cls = frame.getClassName();
            return Outbox.Codes.where(cls.substring(cls.lastIndexOf('.') + 1) + "." + frame.getMethodName());
        }
        return null;
    }

    private void writeMarker(String code, String where) {
        Map<String, Object> marker = new LinkedHashMap<>();
        marker.put("ver", version());
        // start is wall-clock seconds, later compared with exit timestamps; up is the number of
        // seconds since this object was built.
        marker.put("start", nowSec());
        marker.put("up", (SystemClock.elapsedRealtime() - startedAt) / 1000);
        // A marker with no code means the run is still going normally; the crash handler rewrites
        // it with the coded exception class and location.
        if (code != null) marker.put("code", Outbox.Codes.code(code));
        if (where != null) marker.put("where", where);
        dir.mkdirs();
        // Replaced through a temp file, so a crash during the write leaves the old marker instead
        // of a cut-off one.
        write(new File(dir, "running.json"), Json.write(marker));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> previousCrash() {
        String prior = read(new File(dir, "running.json"));
        if (prior == null) return null;

        Map<String, Object> marker;
        try {
            marker = (Map<String, Object>) Json.parse(prior);
        } catch (RuntimeException e) {
            return null;
        }

        String code = marker.get("code") instanceof String ? (String) marker.get("code") : null;

        // Android 11+: the system's exit record decides whether the last run ended badly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Seconds are turned back into milliseconds to match the exit timestamps. A missing
            // start gives 0, which lets any exit record count.
            long start = marker.get("start") instanceof Number
                    ? ((Number) marker.get("start")).longValue() * 1000L : 0;
            String reason = exitReason(start);
            // On these versions the system record alone decides: if no exit of a counted kind is
            // found, there is no event, even when the marker has a code.
            if (reason == null) return null;
            // The marker code is kept only when the system also says crash. A crash without a code
            // becomes "unclean_exit", and "oom" or "anr" replace any marker code.
            if (code == null || !reason.equals("crash")) {
                code = reason.equals("crash") ? "unclean_exit" : reason;
            }
        } else if (code == null) {
            // Older versions rely on the marker alone: a code there means the uncaught-exception
            // handler ran.
            return null;
        }

        Map<String, Object> event = Outbox.event("crash");
        event.put("code", code);
        if (marker.get("where") instanceof String) event.put("where", marker.get("where"));
        // ver is always present and is empty when the marker has no string version; where and up
        // are copied only when they have the expected type.
        event.put("ver", marker.get("ver") instanceof String ? marker.get("ver") : "");
        if (marker.get("up") instanceof Number) event.put("up", marker.get("up"));
        return event;
    }

    /** "oom", "crash" or "anr" for the newest exit of our process since sinceMs; null otherwise. */
    private String exitReason(long sinceMs) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        try {
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            ApplicationExitInfo newest = null;
            // Asks for up to 16 records for the package, from any pid. Records from the app's
            // other processes, which have different process names, are skipped.
            for (ApplicationExitInfo info : am.getHistoricalProcessExitReasons(app.getPackageName(), 0, 16)) {
                if (!app.getPackageName().equals(info.getProcessName())) continue;
                newest = info;
                break;   // the list comes newest first
            }
            // An exit older than the previous marker's start belongs to an earlier run, so it is
            // ignored.
            if (newest == null || newest.getTimestamp() < sinceMs) return null;
            switch (newest.getReason()) {
                case ApplicationExitInfo.REASON_LOW_MEMORY: return "oom";
                case ApplicationExitInfo.REASON_CRASH:
                case ApplicationExitInfo.REASON_CRASH_NATIVE: return "crash";
                case ApplicationExitInfo.REASON_ANR: return "anr";
                default: return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- small i/o

    private void save() {
        write(new File(dir, "queue.json"), outbox.save());
    }

    private static String read(File file) {
        if (!file.exists()) return null;
        try (InputStream in = new FileInputStream(file)) {
            return text(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes to a temp file first and renames it over the target. */
    private static void write(File target, String data) {
        // The .tmp sibling is overwritten each time. If the write or the rename fails, the target
        // keeps its old content; after a failed rename the temp file is deleted.
        File temp = new File(target.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;
        }
        if (!temp.renameTo(target)) temp.delete();
    }

    private static String text(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        // All bytes are collected before decoding, so a multi-byte UTF-8 character split across
        // two reads still decodes correctly.
        return out.toString("UTF-8");
    }

    private static byte[] gzip(String data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIP stream writes its trailer, so the bytes are taken only after the try
        // block has closed it.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
