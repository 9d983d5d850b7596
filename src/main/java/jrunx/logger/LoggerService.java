/*
 * Each call returns a new Logger over the java.util.logging logger "jrun".
 */
package jrunx.logger;

public class LoggerService {
    public static Logger createDefaultLogger() {
        return new Logger();
    }
}
