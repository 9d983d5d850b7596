package jrun.security;

/**
 * The security ID of the calling thread, which its EJB calls carry.
 */
public class JRunClientSecurityContext {
    private static final ThreadLocal<Object> securityID = new ThreadLocal<>();

    public static Object getSecurityID() {
        return securityID.get();
    }

    public static void setSecurityID(Object id) {
        securityID.set(id);
    }
}
