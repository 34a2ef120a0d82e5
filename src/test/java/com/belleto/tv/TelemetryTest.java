/*
 * Telemetry as NinoTvApp starts it, against a pool on 127.0.0.1 (job 10, with a report of job 12),
 * and a crash becoming a crash event on the next start (job 11). Instrumenting com.belleto.tv gives
 * this class its own sandbox, so Metrics.POOL is read after @BeforeClass sets nino.pool, and puts
 * Metrics on Robolectric's clock, which idleFor moves.
 */
package com.belleto.tv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.os.Looper;

import com.belleto.tv.link.Json;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/**
 * Runs telemetry end to end under Robolectric against a local HTTP server that plays the pool for
 * the whole class. The server unzips and parses each posted batch onto a shared blocking queue
 * that tests poll, and always answers with the same config. One test flushes and reads both the
 * batch and the saved answer back. The other raises a crash, then resets the singletons and calls
 * onCreate again to act as the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belleto.tv")
public class TelemetryTest {
    private static HttpServer pool;
    private static final BlockingQueue<Object> batches = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startPool() throws IOException {
        // Port 0 takes any free port; the port actually bound goes into nino.pool below.
        pool = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool.createContext("/v1/events", ex -> {
            // The handler reads every request body as gzip, so Metrics must send compressed
            // batches.
            InputStream gz = new GZIPInputStream(ex.getRequestBody());
            batches.add(Json.parse(new String(gz.readAllBytes(), UTF_8)));
            // A tvFlapCount of 1 makes a single drop count as flapping, and flushSeconds 45 is
            // what the first test waits to see saved.
            byte[] answer = ("{\"flushSeconds\":45,\"diag\":{\"limits\":{\"tvFlapCount\":1,"
                    + "\"hangSec\":1e5}}}\n").getBytes(UTF_8);
            // The length is given up front, so the body is sent with a fixed length rather than
            // chunked.
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        pool.start();
        System.setProperty("nino.pool", "http://127.0.0.1:" + pool.getAddress().getPort());
    }

    @AfterClass
    public static void stopPool() {
        pool.stop(0);
        System.clearProperty("nino.pool");
    }

    @After
    public void reset() throws Exception {
        Singletons.reset();
    }

    @Test
    public void batchesReachPoolWhoseAnswerSetsFlushAndWatchman() throws Exception {
        Metrics metrics = Metrics.get(app);
        // Sends the queued launch event now rather than after the flush interval; poll gives null
        // after 20 s, which then fails on batch.get.
        metrics.flushSoon();
        Map<?, ?> batch = (Map<?, ?>) batches.poll(20, TimeUnit.SECONDS);
        assertEquals(metrics.install(), batch.get("install"));
        assertEquals("androidtv", ((Map<?, ?>) batch.get("ctx")).get("platform"));
        event(batch, "launch");
        // Waits until the pool's answer is saved, so the flap rule below runs with tvFlapCount 1.
        OnDisk.until(() -> OnDisk.read(app, "queue.json").contains("\"flushSeconds\":45"));

        // Past the startup quiet, one drop is a flap under the pool's tvFlapCount of 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        metrics.tvDropped("timeout");
        metrics.flushSoon();
        Map<?, ?> diag = event(batches.poll(20, TimeUnit.SECONDS), "diag");
        assertEquals("tv.flapping", diag.get("rule"));
        assertEquals("timeout", diag.get("cause"));
    }

    @Test
    public void uncaughtExceptionBecomesCrashEventOnNextStart() throws Exception {
        // Startup has queued its launch event, so running.json exists before the crash is raised.
        OnDisk.until(() -> OnDisk.read(app, "queue.json").contains("launch"));
        IllegalStateException boom = new IllegalStateException();
        // The assertion below expects the frame inside com.belleto.tv to be chosen over a.B, with
        // '$' coded as '_'.
        boom.setStackTrace(new StackTraceElement[]{new StackTraceElement("a.B", "c", "", 1),
                new StackTraceElement("com.belleto.tv.Metrics$1", "run", "", 1)});
        // Calls the installed handler as a crash would, without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

        // start times 1000, plus 1, puts the recorded exit one millisecond after this run's start.
        Number start = (Number) ((Map<?, ?>) Json.parse(OnDisk.read(app, "running.json"))).get("start");
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                        .setReason(ApplicationExitInfo.REASON_CRASH)
                        .setTimestamp(start.longValue() * 1000 + 1).build());
        // Dropping the singletons and calling onCreate stands for the next process start.
        Singletons.reset();
        app.onCreate();
        OnDisk.until(() -> OnDisk.read(app, "queue.json").contains("crash"));
        Map<?, ?> crash = event(Json.parse(OnDisk.read(app, "queue.json")), "crash");
        assertEquals("java.lang.illegalstateexception", crash.get("code"));
        assertEquals("Metrics_1.run", crash.get("where"));
    }

    /**
     * Finds the first event of the kind in a body's events, or fails naming the kind.
     */
    private static Map<?, ?> event(Object body, String kind) {
        for (Object e : (List<?>) ((Map<?, ?>) body).get("events")) {
            if (kind.equals(((Map<?, ?>) e).get("k"))) return (Map<?, ?>) e;
        }
        throw new AssertionError(kind);
    }
}
