/*
 * Outbox rules: oldest batches first, a cap on the queue, back-off after a failed send, the pool's
 * config, save/load, and the codes and page events that Metrics and Watchman rely on.
 */
package com.belleto.tv.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belleto.tv.link.Json;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class OutboxTest {
    private static final String CONFIG = "{\"flushSeconds\":90,\"diag\":{\"off\":[\"app.hang\"]}}";

    @Test
    public void sendsOldestBatchesAndDropsPastTheCap() {
        Outbox box = new Outbox();
        for (int i = 0; i < 549; i++) box.add(Outbox.event("e" + i), 7);
        assertTrue(box.full());
        List<?> batch = events(box.nextBody("id", null));
        assertEquals(50, batch.size());
        assertEquals("e49", ((Map<?, ?>) batch.get(0)).get("k"));
        assertEquals(7, ((Map<?, ?>) batch.get(0)).get("ts"));
        box.answered(204, "", 0, 0);
        assertEquals("e99", ((Map<?, ?>) events(box.nextBody("id", null)).get(0)).get("k"));
    }

    @Test
    public void failedSendKeepsBatchAndWaits() {
        Outbox box = new Outbox();
        box.add(Outbox.event("launch"), 0);
        String body = box.nextBody("id", null);
        box.answered(0, null, 0, 1000);
        assertFalse(box.ready(30_999));
        assertTrue(box.ready(31_000));
        box.answered(500, "", 0, 1000);
        assertFalse(box.ready(60_999));
        box.answered(503, "", 120, 1000);
        assertFalse(box.ready(120_999));
        assertTrue(box.ready(121_000));
        assertEquals(body, box.nextBody("id", null));
        box.answered(200, CONFIG + "\n", 0, 1000);
        assertFalse(box.ready(1000));
        assertNull(box.nextBody("id", null));
        assertEquals(90, box.config().flushSeconds);
        assertEquals(List.of("app.hang"), box.config().diag.get("off"));
    }

    @Test
    public void loadRestoresQueueAndConfig() {
        Outbox box = new Outbox();
        box.add(Outbox.event("a"), 0);
        box.nextBody("id", null);
        box.answered(200, CONFIG, 0, 0);
        box.add(Outbox.event("b"), 0);
        Outbox copy = new Outbox();
        copy.load(box.save());
        assertEquals(box.nextBody("id", null), copy.nextBody("id", null));
        assertEquals(90, copy.config().flushSeconds);
        assertEquals(List.of("app.hang"), copy.config().diag.get("off"));
        copy.load("{\"events\":[");
        assertNull(copy.nextBody("id", null));
        assertEquals(60, copy.config().flushSeconds);
        assertNull(copy.config().diag);
    }

    @Test
    public void codesAndPageEvents() {
        assertEquals("app.background", Outbox.Codes.code("app.background"));
        assertEquals(64, Outbox.Codes.code("x".repeat(99)).length());
        assertEquals("tv_dark", Outbox.error("TV dark").get("code"));
        assertEquals(1, Outbox.fromPage("{\"k\":\"ocr\",\"n\":1}").get("n"));
        assertNull(Outbox.fromPage("{\"k\":1}"));
        assertNull(Outbox.fromPage("{\"k\":"));
    }

    private static List<?> events(String body) {
        return (List<?>) ((Map<?, ?>) Json.parse(body)).get("events");
    }
}
