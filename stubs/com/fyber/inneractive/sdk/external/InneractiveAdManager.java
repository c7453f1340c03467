package com.fyber.inneractive.sdk.external;

/**
 * Stand-in for Inneractive's ad manager (an ad service, not rebuilt here): keeps the settings.
 */
public class InneractiveAdManager {
    private static int logLevel;
    private static boolean gdprConsent;
    private static boolean childAudience;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void currentAudienceIsAChild() {
        childAudience = true;
    }
}
