package com.soltetia.mmgl;

/**
 * App-wide settings.
 */
public class AppConfig {
    /**
     * Set by MainApplication from the debuggable flag of the installed app.
     */
    public static boolean DEBUG = false;

    /**
     * Port of the local development server that the debug settings point at.
     */
    public static int getDefaultLocalPort() {
        return 8080;
    }

    /**
     * Port of the app's own HTTP server (WebRequestHandler).
     */
    public static int getHttpPort() {
        return 8989;
    }

    /**
     * Constant true, so any check gated on this always runs.
     */
    public static boolean isInstallCheckEnabled() {
        return true;
    }
}
