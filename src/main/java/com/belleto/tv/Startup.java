/*
 * Picks a startup plan from five flags. Outside the funnel, or with the overlay permitted and in-app
 * wanted, the app stays in-app. The permission alone gives HOME when a screen is occupied and QUIET
 * otherwise; without it, the stored in-app choice decides between in-app and asking for permission.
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

    static Plan decide(boolean funnel, boolean overlayPermitted, boolean chosenInApp,
                       boolean wantsInApp, boolean occupied) {
        if (!funnel) return Plan.IN_APP;
        if (overlayPermitted && wantsInApp) return Plan.IN_APP;
        if (overlayPermitted) return occupied ? Plan.HOME : Plan.QUIET;
        return chosenInApp ? Plan.IN_APP : Plan.ASK_PERMISSION;
    }
}
