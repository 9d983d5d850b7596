package jrunx.logger;

/**
 * The server's log, written through java.util.logging under the name "jrun".
 */
public class Logger {
    private final java.util.logging.Logger log = java.util.logging.Logger.getLogger("jrun");

    public void logInfo(String message) {
        log.info(message);
    }

    public void logWarning(String message) {
        log.warning(message);
    }

    public void logError(String message) {
        log.severe(message);
    }
}
