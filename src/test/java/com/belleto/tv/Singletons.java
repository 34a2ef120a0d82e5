package com.belleto.tv;

import java.lang.reflect.Field;

/**
 * Test helper. The app's process-wide singletons outlive one Robolectric test in the same JVM;
 * reset() drops them, so that the next test's NinoTvApp builds its own. Call it from @After.
 */
final class Singletons {
    private Singletons() {
    }

    static void reset() throws ReflectiveOperationException {
        clear(Metrics.class, "instance", null);
        clear(LinkHub.class, "instance", null);
        clear(OldApp.class, "askedThisRun", false);
        clear(CaptionOverlay.class, "alive", false);
    }

    private static void clear(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
