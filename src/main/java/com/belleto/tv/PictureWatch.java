/*
 * Keeps the state of one viewing window. Opening starts a dark stopwatch and a seen picture stops
 * it until the next opening, while callers poll tooLongDark, moveToOverlay and pushedAway with the
 * current time.
 */
package com.belleto.tv;

/** Tracks whether a picture has appeared since the view was opened, and for how long it has been dark. */
final class PictureWatch {

    /** Darkness longer than this counts as "no picture". */
    static final long NO_PICTURE_MS = 10_000;

    /** Leaving within this time after opening counts as pushed away. */
    static final long PUSHED_AWAY_MS = 5_000;

    private boolean seen;
    /**
     * -1 means unset; any non-negative time counts as set.
     */
    private long openedAt = -1;
    private long darkSince = -1;

    /** Starts a new viewing window, unseen; it also counts as dark from this moment. */
    void opened(long now) {
        openedAt = now;
        seen = false;
        dark(now);
    }

    void dark(long now) {
        // Keeps the earliest dark start, so repeated dark calls do not reset the count. Once a
        // picture has been seen it does not start again until the next opening.
        if (!seen && darkSince < 0) darkSince = now;
    }

    /** A picture appeared: stop the dark stopwatch for this viewing window. */
    void seen() {
        seen = true;
        darkSince = -1;
    }

    boolean everSeen() {
        return seen;
    }

    /** Resets the dark stopwatch. */
    void restart() {
        darkSince = -1;
    }

    /** True when no picture has been seen and it has been dark for at least NO_PICTURE_MS. */
    boolean tooLongDark(long now) {
        // Dark from 1000 with now at 11000 gives 10000, which reaches the 10-second limit.
        return !seen && darkSince >= 0 && now - darkSince >= NO_PICTURE_MS;
    }

    boolean moveToOverlay(long now, boolean somethingOn, boolean overlayPermitted) {
        return overlayPermitted && somethingOn && tooLongDark(now);
    }

    /** True when the overlay is permitted and less than PUSHED_AWAY_MS has passed since opening. */
    boolean pushedAway(long now, boolean overlayPermitted) {
        // Measured from openedAt; before any call to opened it is false.
        return overlayPermitted && openedAt >= 0 && now - openedAt < PUSHED_AWAY_MS;
    }
}
