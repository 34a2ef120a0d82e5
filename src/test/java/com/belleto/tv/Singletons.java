package com.belleto.tv;

import static org.robolectric.util.ReflectionHelpers.setStaticField;

/**
 * Test helper. The app's process-wide singletons outlive one Robolectric test in the same JVM;
 * reset() drops them, so that the next test's NinoTvApp builds its own. Call it from @After.
 */
final class Singletons {
    private Singletons() {
    }

    static void reset() {
        setStaticField(Metrics.class, "instance", null);
        setStaticField(LinkHub.class, "instance", null);
        setStaticField(OldApp.class, "askedThisRun", false);
        setStaticField(CaptionOverlay.class, "alive", false);
    }
}
