package jrun.ejb;

import jrun.security.SimplePrincipal;

/**
 * A bean instance with its context, and for an entity the key it stands for.
 */
public class Instance {
    private final InstanceContext context;
    private Object bean;
    private Object id;
    private boolean inUse;

    public Instance(InstanceContext context) {
        this.context = context;
    }

    public InstanceContext getInstanceContext() {
        return context;
    }

    public Object getEnterpriseBean() {
        return bean;
    }

    public void setEnterpriseBean(Object bean) {
        this.bean = bean;
    }

    public Object getID() {
        return id;
    }

    public void setID(Object id) {
        this.id = id;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    /** The caller that the bean sees through its context. */
    public void setPrincipal(SimplePrincipal principal) {
        context.setCallerPrincipal(principal);
    }
}
