/*
 * Holds the key an entity bean stands for and builds its component objects from that key on each
 * request, so they follow whichever key was set last.
 */
package jrun.ejb;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;

/**
 * An entity bean's context: its primary key and its component objects.
 */
public class EntityInstanceContext extends InstanceContext implements EntityContext {
    private Object primaryKey;

    public EntityInstanceContext(EntityContainer container) {
        super(container);
    }

    public Object getPrimaryKey() {
        return primaryKey;
    }

    /**
     * Set from the instance's ID when the bean is initialised, and again by EntityContainer after
     * ejbCreate returns the new key.
     */
    public void setPrimaryKey(Object primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * Null for a bean with no remote view, since getComponent gives null for a missing interface
     * and the cast passes it through.
     */
    public EJBObject getEJBObject() {
        return (EJBObject) container.getComponent(false, primaryKey);
    }

    public EJBLocalObject getEJBLocalObject() {
        return (EJBLocalObject) container.getComponent(true, primaryKey);
    }
}
