/*
 * Serves as the context of message-driven beans and, through EntityInstanceContext, of entities.
 * The container sets the homes and, per call, the caller principal, and the bean reads them back.
 * Role checks go to the container's security manager.
 */
package jrun.ejb;

import java.security.Identity;
import java.security.Principal;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.MessageDrivenContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;

import jrun.security.SimplePrincipal;

/**
 * A bean's javax.ejb context: its homes and its caller. What this container lacks (environment,
 * transactions, timers) throws IllegalStateException.
 */
public class InstanceContext implements MessageDrivenContext {
    /**
     * Supplies the security manager for isCallerInRole; subclasses use it to build component
     * objects.
     */
    protected final EJBContainer container;
    private EJBHome ejbHome;
    private EJBLocalHome ejbLocalHome;
    /**
     * Null until Instance.setPrincipal sets it, so getCallerPrincipal can return null.
     */
    private SimplePrincipal callerPrincipal;

    public InstanceContext(EJBContainer container) {
        this.container = container;
    }

    public EJBHome getEJBHome() {
        return ejbHome;
    }

    public void setEJBHome(EJBHome ejbHome) {
        this.ejbHome = ejbHome;
    }

    public EJBLocalHome getEJBLocalHome() {
        return ejbLocalHome;
    }

    public void setEJBLocalHome(EJBLocalHome ejbLocalHome) {
        this.ejbLocalHome = ejbLocalHome;
    }

    public Principal getCallerPrincipal() {
        return callerPrincipal;
    }

    /**
     * Package-private, so only code in jrun.ejb, such as Instance.setPrincipal, can change the
     * caller.
     */
    void setCallerPrincipal(SimplePrincipal callerPrincipal) {
        this.callerPrincipal = callerPrincipal;
    }

    /**
     * With no caller set, the answer is false without asking the security manager. Otherwise the
     * role goes in as a one-element set, and a null role makes Set.of throw NullPointerException.
     */
    public boolean isCallerInRole(String role) {
        return callerPrincipal != null
            && container.getSecurityManager().isPrincipalInRole(callerPrincipal, Set.of(role), null);
    }

    public Properties getEnvironment() {
        throw new IllegalStateException();
    }

    public Identity getCallerIdentity() {
        throw new IllegalStateException();
    }

    public boolean isCallerInRole(Identity role) {
        throw new IllegalStateException();
    }

    public UserTransaction getUserTransaction() {
        throw new IllegalStateException();
    }

    public void setRollbackOnly() {
        throw new IllegalStateException();
    }

    public boolean getRollbackOnly() {
        throw new IllegalStateException();
    }

    public TimerService getTimerService() {
        throw new IllegalStateException();
    }
}
