package jrun.ejb;

import java.rmi.NoSuchObjectException;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EntityBean;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;

public class EntityInstanceFactory {
    /**
     * Gives the instance a new bean with its context and the home of the caller's view. For
     * create the bean stays without state; otherwise ejbActivate and ejbLoad load the state of the
     * instance's key, and a key with no entity gives NoSuchObject(Local)Exception.
     */
    public static void initInstance(EntityContainer container, Instance instance, boolean isLocal,
                                    boolean create, Object home) throws Exception {
        EntityBean bean = (EntityBean) container.getEJBMetaData().getBeanClass().getDeclaredConstructor().newInstance();
        EntityInstanceContext context = (EntityInstanceContext) instance.getInstanceContext();
        if (isLocal)
            context.setEJBLocalHome((EJBLocalHome) home);
        else
            context.setEJBHome((EJBHome) home);
        context.setPrimaryKey(instance.getID());
        bean.setEntityContext(context);
        instance.setEnterpriseBean(bean);
        if (!create) {
            try {
                bean.ejbActivate();
                bean.ejbLoad();
            } catch (NoSuchEntityException e) {
                String message = String.valueOf(instance.getID());
                if (isLocal)
                    throw new NoSuchObjectLocalException(message, e);
                throw new NoSuchObjectException(message);
            }
        }
    }
}
