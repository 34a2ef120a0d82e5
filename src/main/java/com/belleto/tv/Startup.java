/*
 * Picks a startup plan from five flags. Outside the funnel, or with both home and overlay allowed,
 * the app stays in-app. Home alone gives HOME on boot and QUIET otherwise; without home, fallback
 * decides between in-app and asking for permission.
 */
package com.belleto.tv;

/** Decides where the app goes on startup. */
final class Startup {

    enum Plan {
        HOME,
        QUIET,
        ASK_PERMISSION,
        IN_APP
    }

    private Startup() {
    }

    static Plan decide(boolean funnel, boolean hasHome, boolean fallbackAllowed,
                       boolean overlayAllowed, boolean bootOrigin) {
        if (!funnel) return Plan.IN_APP;
        if (hasHome && overlayAllowed) return Plan.IN_APP;
        if (hasHome) return bootOrigin ? Plan.HOME : Plan.QUIET;
        return fallbackAllowed ? Plan.IN_APP : Plan.ASK_PERMISSION;
    }
}
