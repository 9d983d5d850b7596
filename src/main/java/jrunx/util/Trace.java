package jrunx.util;

/**
 * Trace flags, off unless the system property jrun.trace.NAME is "true".
 */
public class Trace {
    public static boolean security = Boolean.getBoolean("jrun.trace.security");
    public static boolean ejb = Boolean.getBoolean("jrun.trace.ejb");
    public static boolean mdbinvoke = Boolean.getBoolean("jrun.trace.mdbinvoke");

    public static void trace(String message) {
        System.err.println(message);
    }
}
