package jrun.ejb.persistence;

import jrun.ejb.EntityContainer;
import jrun.ejb.EntityInstance;
import jrun.ejb.EntityInstanceFactory;
import jrun.ejb.Instance;

/**
 * Bean-managed persistence: the bean loads its own state.
 */
public class EntityPersistenceManager {
    private final EntityContainer container;

    public EntityPersistenceManager(EntityContainer container) {
        this.container = container;
    }

    /** An instance for the key, with its state loaded. */
    public Instance activate(Object id, boolean isLocal, Object securityID, Object home) throws Exception {
        Instance instance = new EntityInstance(container);
        instance.setID(id);
        EntityInstanceFactory.initInstance(container, instance, isLocal, false, home);
        return instance;
    }
}
