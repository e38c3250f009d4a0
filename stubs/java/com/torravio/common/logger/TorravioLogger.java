// Stand-in for the host framework: the application log, over java.util.logging.
package com.torravio.common.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class TorravioLogger {

    private static final TorravioLogger INSTANCE = new TorravioLogger();

    private final Logger logger = Logger.getLogger("com.torravio");

    public static TorravioLogger getLogger() {
        return INSTANCE;
    }

    public void trace(Object message) {
        logger.finest(String.valueOf(message));
    }

    public void debug(Object message) {
        logger.fine(String.valueOf(message));
    }

    public void info(Object message) {
        logger.info(String.valueOf(message));
    }

    public void error(Object message) {
        logger.severe(String.valueOf(message));
    }

    public void error(Object message, Throwable t) {
        logger.log(Level.SEVERE, String.valueOf(message), t);
    }
}
