/*
 * Watchman's rules, fed with times in seconds from a start at 0.
 */
package com.belleto.tv.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class WatchmanTest {
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final Watchman w = new Watchman(0, reports::add);

    @Test
    public void quietOffListOncePerRunAndPriorityWindow() {
        w.mainThreadBlocked(59, 9, null);
        w.memory(59, 10, true);
        w.applyConfig(Map.of("off", List.of("app.hang")));
        w.mainThreadBlocked(100, 9, null);
        w.applyConfig(new HashMap<>());
        w.memory(100, 10, true);
        w.mainThreadBlocked(150, 9, null);
        for (long t = 200; t < 230; t += 10) w.tvDropped(t, "wifi");   // held back by app.hang
        for (long t = 460; t < 490; t += 10) w.tvDropped(t, "wifi");
        w.mainThreadBlocked(1000, 9, null);
        assertEquals(List.of("app.resources", "app.hang", "tv.flapping"), field("rule"));
        assertEquals(List.of(100L, 150L, 480L), field("t"));
        assertTrue(reports.get(2).get("trail").toString().contains("-260, tv.flapping]"));
    }

    @Test
    public void flappingCountsDropsInTheWindowAndNamesTheMajority() {
        w.tvDropped(100, "wifi");
        w.tvDropped(200, "wifi");
        w.tvDropped(750, "timeout");            // the drop at 100 has left the 10 minutes
        w.tvDropped(760, "timeout");
        Watchman after = new Watchman(0, reports::add);
        after.step(100, "sys.sleep", null);
        after.tvDropped(150, "timeout");        // hard quiet: not counted
        after.step(290, "app.foreground", null);
        after.tvDropped(295, "closed");         // within 10 s of the foreground: resume
        after.tvDropped(300, "unknown");
        after.tvDropped(310, "wifi");
        assertEquals(List.of("timeout", "resume"), field("cause"));
        assertEquals(List.of(760L, 310L), field("t"));
    }

    @Test
    public void memoryMustStayHighUnlessTrimmed() {
        w.applyConfig(Map.of("limits", Map.of("memHighMB", 300)));
        w.memory(100, 350, false);
        w.memory(150, 200, false);
        w.memory(200, 350, false);
        w.memory(319, 350, false);
        w.memory(320, 350, false);
        Watchman trimmed = new Watchman(0, reports::add);
        trimmed.step(100, "app.background", null);
        trimmed.memory(150, 10, true);          // quiet after background
        trimmed.memory(221, 10, true);
        assertEquals(List.of(320L, 221L), field("t"));
    }

    private List<Object> field(String key) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : reports) out.add(r.get(key));
        return out;
    }
}
