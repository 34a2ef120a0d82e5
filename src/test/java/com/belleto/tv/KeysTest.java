/*
 * Checks that TV input keys pass through MainActivity to the system. It also checks that the
 * activity finishes 700 ms after the key goes up and starts live TV. With the overlay permission
 * granted, the shared launch helper opens the home screen rather than the permission page.
 */
package com.belleto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** Job 5: remote keys on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {

    @After
    public void tearDown() throws Exception {
        Singletons.reset();
    }

    @Test
    public void inputKeysGoToTheSystemThenLiveTv() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = MainActivityTest.launch();
        MainActivity activity = controller.windowFocusChanged(true).get();
        // False means MainActivity did not consume the key. The down and the up carry different
        // input keycodes, and both are expected to pass through.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TV_INPUT_HDMI_2)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TV_INPUT)));
        // Idling 699 ms and then 1 ms pins the delay to exactly 700 ms after the key-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());
        Intent liveTv = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.tv.action.FORCE_LAUNCH_ON_BOOT", liveTv.getAction());
    }
}
