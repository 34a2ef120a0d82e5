/*
 * Unit checks of the rules behind the screens: Startup.decide, DisplayChoice normalising and
 * storing, PageKeys, PictureWatch timing and Inputs port choice. PictureWatch is fed explicit
 * millisecond timestamps, and DisplayChoice.store writes the "screen" preferences.
 */
package com.belleto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: Startup, DisplayChoice, PageKeys, PictureWatch and Inputs. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void tearDown() throws Exception {
        Singletons.reset();
    }

    @Test
    public void startupPicksEachPlan() {
        // Take (true, true, false, false, true) as HOME. A false first flag or a true fourth gives
        // IN_APP, and a false last flag gives QUIET. With the second false, a true third gives
        // IN_APP and a true fourth gives ASK_PERMISSION.
        assertEquals(Startup.Plan.IN_APP, Startup.decide(false, true, false, false, true));
        assertEquals(Startup.Plan.IN_APP, Startup.decide(true, true, false, true, true));
        assertEquals(Startup.Plan.HOME, Startup.decide(true, true, false, false, true));
        assertEquals(Startup.Plan.QUIET, Startup.decide(true, true, false, false, false));
        assertEquals(Startup.Plan.IN_APP, Startup.decide(true, false, true, false, true));
        assertEquals(Startup.Plan.ASK_PERMISSION, Startup.decide(true, false, false, true, true));
    }

    @Test
    public void displayChoiceNormalizesComparesAndStoresOnce() {
        // Matching ignores case and the hyphen, and unknown words become null. differs is true
        // from no value to a known mode, and false when the new value does not normalise.
        assertEquals(DisplayChoice.IN_APP, DisplayChoice.normalize("In-App"));
        assertEquals(DisplayChoice.OVERLAY, DisplayChoice.normalize("OVERLAY"));
        assertNull(DisplayChoice.normalize("tv"));
        assertTrue(DisplayChoice.differs(null, "overlay"));
        assertTrue(DisplayChoice.differs(null, "inApp"));
        assertFalse(DisplayChoice.differs("overlay", "junk"));

        Context context = RuntimeEnvironment.getApplication();
        // store returns true only when the normalised stored value changes: " Overlay " is trimmed
        // into a change, and a second overlay returns false.
        assertTrue(DisplayChoice.store(context, "in app"));
        assertTrue(DisplayChoice.store(context, " Overlay "));
        assertEquals(DisplayChoice.OVERLAY, context.getSharedPreferences("screen", 0).getString("displayMode", null));
        assertFalse(DisplayChoice.store(context, "overlay"));
        assertTrue(DisplayChoice.store(context, "INAPP"));
        assertTrue(DisplayChoice.wantsInApp(context));
    }

    @Test
    public void pageKeysMapsRemoteKeys() {
        // Digits map to their ASCII codes ('0' is 48, '5' is 53) and arrows to 37 left, 38 up, 39
        // right and 40 down; unmapped keys give 0.
        assertEquals(48, PageKeys.of(KeyEvent.KEYCODE_0));
        assertEquals(53, PageKeys.of(KeyEvent.KEYCODE_5));
        assertEquals(38, PageKeys.of(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(40, PageKeys.of(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(37, PageKeys.of(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(39, PageKeys.of(KeyEvent.KEYCODE_DPAD_RIGHT));
        // Alternative keys fold onto the named codes: numpad enter to OK, escape to BACK.
        assertEquals(PageKeys.OK, PageKeys.of(KeyEvent.KEYCODE_NUMPAD_ENTER));
        assertEquals(PageKeys.BACK, PageKeys.of(KeyEvent.KEYCODE_ESCAPE));
        assertEquals(PageKeys.BLUE, PageKeys.of(KeyEvent.KEYCODE_PROG_BLUE));
        assertEquals(0, PageKeys.of(KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void pictureWatchTimesDarknessAndPushes() {
        PictureWatch watch = new PictureWatch();
        // pushedAway is false before opened has been called.
        assertFalse(watch.pushedAway(0, true));
        watch.opened(1000);
        watch.dark(4000);
        // After opened(1000) and dark(4000), darkness becomes too long at exactly 11 000 ms, not
        // 10 999.
        assertFalse(watch.tooLongDark(10_999));
        assertTrue(watch.tooLongDark(11_000));
        assertFalse(watch.moveToOverlay(11_000, false, true));
        assertFalse(watch.moveToOverlay(11_000, true, false));
        assertTrue(watch.moveToOverlay(11_000, true, true));
        // pushedAway holds until 5 999 and ends at 6 000, 5 000 ms after opened(1000); it is never
        // true when its flag is false.
        assertTrue(watch.pushedAway(5_999, true));
        assertFalse(watch.pushedAway(6_000, true));
        assertFalse(watch.pushedAway(2_000, false));
        // restart clears the dark timing, and after seen() even a long dark spell is not too long.
        watch.restart();
        assertFalse(watch.tooLongDark(11_000));
        watch.seen();
        watch.dark(12_000);
        assertFalse(watch.tooLongDark(30_000));
        assertTrue(watch.everSeen());
        // Opening again at 40 000 makes 50 000 too long, 10 000 ms later.
        watch.opened(40_000);
        assertTrue(watch.tooLongDark(50_000));
    }

    @Test
    public void inputsOrderPortsAndFindTheConsole() {
        // The last run of digits counts even with text after it ("HW10/x" gives 10). With no
        // digits the result is Long.MAX_VALUE, which orders after any numbered port.
        assertEquals(3, Inputs.trailingNumber("hdmi3"));
        assertEquals(10, Inputs.trailingNumber("HW10/x"));
        assertEquals(Long.MAX_VALUE, Inputs.trailingNumber("hdmi"));

        Inputs.Port labelled = new Inputs.Port(1, "a", null, "My PS5", false);
        Inputs.Port device = new Inputs.Port(2, "b", "PlayStation 5", "", true);
        Inputs.Port plugged = new Inputs.Port(3, "c", "Box", "", true);
        Inputs.Port empty = new Inputs.Port(4, "d", null, "", false);
        // console picks labelled over device and plugged, device over plugged, and plugged over
        // empty. Two plugged ports with nothing better, or only an empty one, give null.
        assertSame(labelled, Inputs.console(Arrays.asList(device, labelled, plugged)));
        assertSame(device, Inputs.console(Arrays.asList(plugged, device)));
        assertSame(plugged, Inputs.console(Arrays.asList(empty, plugged)));
        assertNull(Inputs.console(Arrays.asList(plugged, new Inputs.Port(5, "e", null, "", true))));
        assertNull(Inputs.console(Arrays.asList(empty)));
    }
}
