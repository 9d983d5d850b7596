package jrun.ejb;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jrun.security.SecurityContext;

/**
 * One call of a bean's method, from its arrival at the container to its return.
 */
public class EJBInvocation {
    /** The calls that are in progress on this thread, oldest first. */
    static final ThreadLocal<List<EJBInvocation>> active = ThreadLocal.withInitial(ArrayList::new);

    private final String containerName;
    private final Method method;
    private final Object[] arguments;
    private final Object id;
    private final boolean local;
    private Object securityID;
    private SecurityContext securityContext;
    private Instance instance;

    public EJBInvocation(String containerName, Method method, Object[] arguments, Object id,
                         boolean local, Object securityID) {
        this.containerName = containerName;
        this.method = method;
        this.arguments = arguments;
        this.id = id;
        this.local = local;
        this.securityID = securityID;
    }

    public Method getMethod() {
        return method;
    }

    public String getMethodName() {
        return method.getName();
    }

    public Object[] getArguments() {
        return arguments;
    }

    /** The primary key, for object calls. */
    public Object getID() {
        return id;
    }

    public boolean isLocal() {
        return local;
    }

    public Object getSecurityID() {
        return securityID;
    }

    public void setSecurityID(Object securityID) {
        this.securityID = securityID;
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    public void setSecurityContext(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    public Instance getInstance() {
        return instance;
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    /** Whether another call of the container for this key is still in progress on this thread. */
    public boolean hasReentrants(String containerName, Object id) {
        for (EJBInvocation other : active.get())
            if (other != this && other.containerName.equals(containerName) && id != null && id.equals(other.id))
                return true;
        return false;
    }
}
