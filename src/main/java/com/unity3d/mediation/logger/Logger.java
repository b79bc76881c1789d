/*
 * Sends every message to one java.util.logging logger named com.unity3d.mediation. The levels used
 * are FINE, INFO and SEVERE, and the logger's own level decides what appears.
 */
package com.unity3d.mediation.logger;

import java.util.logging.Level;

/**
 * Static wrapper over java.util.logging.
 */
public final class Logger {

    /**
     * Looked up once; FINE messages from TaskQueue appear only if this logger admits FINE.
     */
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("com.unity3d.mediation");

    private Logger() {
    }

    public static void fine(String message) {
        LOGGER.fine(message);
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    /**
     * throwable may be null, as ErrorReporter always passes.
     */
    public static void severe(String message, Throwable throwable) {
        LOGGER.log(Level.SEVERE, message, throwable);
    }
}
