package jrun.ejb;

public class EntityInstance extends Instance {
    private EJBInvocation invocation;

    public EntityInstance(EntityContainer container) {
        super(new EntityInstanceContext(container));
    }

    /** The object call that the instance serves. */
    public void setEJBInvocation(EJBInvocation invocation) {
        this.invocation = invocation;
    }
}
