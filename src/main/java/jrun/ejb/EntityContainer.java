package jrun.ejb;

import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EntityBean;

import jrun.ejb.interceptors.AbstractInterceptor;
import jrun.ejb.interceptors.EntityInstanceInterceptor;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.persistence.EntityPersistenceManager;
import jrun.security.JRunSecurityManager;

/**
 * The container of a bean-managed entity bean. Home calls take a pooled instance; object calls
 * the instance cached for their key, which a system exception leaves without a bean until the
 * next call for that key loads one again.
 */
public class EntityContainer extends EJBContainer {
    private final InstanceCache instanceCache = new InstanceCache();
    private final EntityPersistenceManager persistenceManager = new EntityPersistenceManager(this);

    public EntityContainer(EntityMetaData metaData, JRunSecurityManager securityManager) {
        super(metaData, securityManager);
    }

    protected AbstractInterceptor createInstanceInterceptor() {
        return new EntityInstanceInterceptor(this);
    }

    public InstanceCache getInstanceCache() {
        return instanceCache;
    }

    public EntityPersistenceManager getEntityPersistenceManager() {
        return persistenceManager;
    }

    /** A pooled instance, or a new one, for a home call. */
    public Instance getInstance(EJBInvocation invocation) throws Exception {
        Instance instance = getInstancePool().get();
        if (instance == null) {
            instance = new EntityInstance(this);
            EntityInstanceFactory.initInstance(this, instance, invocation.isLocal(), true,
                invocation.isLocal() ? getEJBLocalHome(invocation) : getEJBHome(invocation));
        }
        instance.setInUse(true);
        return instance;
    }

    /** Unsets the bean's context and drops the bean; the instance stays cached for its key. */
    public void unsetContext(Instance instance) throws Exception {
        EntityBean bean = (EntityBean) instance.getEnterpriseBean();
        instance.setEnterpriseBean(null);
        if (bean != null)
            bean.unsetEntityContext();
    }

    /**
     * create runs ejbCreate and ejbPostCreate and gives the new key's component object; find runs
     * ejbFind and gives the component objects of the keys; other home methods run ejbHome.
     */
    public Object invokeHomeMethod(EJBInvocation invocation) throws Exception {
        Instance instance = invocation.getInstance();
        String name = invocation.getMethodName();
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Class[] types = invocation.getMethod().getParameterTypes();
        boolean create = name.startsWith("create");
        boolean find = name.startsWith("find");
        Object result = invokeBean(instance.getEnterpriseBean(), (create || find ? "ejb" : "ejbHome") + suffix,
                                   types, invocation.getArguments());
        if (create) {
            ((EntityInstanceContext) instance.getInstanceContext()).setPrimaryKey(result);
            invokeBean(instance.getEnterpriseBean(), "ejbPost" + suffix, types, invocation.getArguments());
        }
        if (find && result instanceof Collection) {
            Collection components = new ArrayList();
            for (Object key : (Collection) result)
                components.add(getComponent(invocation.isLocal(), key));
            return components;
        }
        return create || find ? getComponent(invocation.isLocal(), result) : result;
    }
}
