package com.belleto.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Test helper: the files Metrics keeps, and a bounded wait for the app's own threads. */
final class OnDisk {
    private OnDisk() {
    }

    /** files/telemetry/NAME, or "" while it does not exist. */
    static String read(Context context, String name) {
        try {
            return Files.readString(new File(context.getFilesDir(), "telemetry/" + name).toPath());
        } catch (IOException e) {
            return "";
        }
    }

    /** The queue once every event recorded before this call has reached it. */
    static String settledQueue(Context context) throws InterruptedException {
        Metrics.get(context).error("test.settled");
        until(() -> read(context, "queue.json").contains("test.settled"));
        return read(context, "queue.json");
    }

    /** Waits up to 10 s for done, running the main looper meanwhile. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
