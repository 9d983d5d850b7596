package jrun.ejb.interceptors;

import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.NoSuchElementException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.EntityContainer;
import jrun.ejb.EntityInstance;
import jrun.ejb.EntityInstanceContext;
import jrun.ejb.EntityInstanceFactory;
import jrun.ejb.Instance;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.persistence.EntityPersistenceManager;
import jrun.security.JRunSecurityManager;
import jrun.security.SecurityContext;
import jrun.security.SimplePrincipal;

import jrunx.util.RB;
import jrunx.util.Trace;

/**
 * Services EJB object method requests by loading enterprise bean state
 * from persistent storage and processing the appropriate callback methods
 * on the home and instance of the enterprise bean.
 *
 */

public class EntityInstanceInterceptor extends AbstractInterceptor
    implements EntityInstanceInterceptorMBean {
    
    private JRunSecurityManager securityMan = null;
    
    
    public EntityInstanceInterceptor(EJBContainer container) {
        super(container);
        setName("EntityInstance");
        securityMan = container.getSecurityManager();
    }
    
    /**
     * Takes a pooled instance for the home call. The finally block always marks it not in use and
     * returns it to the pool, even when a later interceptor throws.
     */
    public Object invokeHomeMethod(EJBInvocation ejbInvocation)
        throws Exception {
        if (Trace.ejb)
            Trace.trace("EntityInstanceInterceptor.invokeHomeMethod");
        
        Object result=null;
        
        Instance instance=null;
        try {
            EntityContainer entityContainer=(EntityContainer)container;
            instance=entityContainer.getInstance(ejbInvocation);
            EntityMetaData entityMetaData=(EntityMetaData)getEJBMetaData();
            
            // Homes are bound only for the views the bean supports.
            if (entityMetaData.isRemoteInterfacesSupported())
                instance.getInstanceContext().setEJBHome((EJBHome)container.getEJBHome(ejbInvocation));
            
            if (entityMetaData.isLocalInterfacesSupported())
                instance.getInstanceContext().setEJBLocalHome((EJBLocalHome)container.getEJBLocalHome(ejbInvocation));
            
            // a role principal is mapped to its run-as identity principal
            SecurityContext securityContext=ejbInvocation.getSecurityContext();
            SimplePrincipal simplePrincipal = securityContext.getCallerPrincipal();
            // Expects the invocation to already carry a security context. A ROLE principal is
            // replaced by its run-as identity principal, while other principal types are used as
            // they are.
            if(simplePrincipal.getType().equalsIgnoreCase("ROLE")) {
                simplePrincipal = securityMan.getRunAsIdentityPrincipal(simplePrincipal);
            }
            instance.setPrincipal(simplePrincipal);

	    // Set the instance up in the invocation object.
	    ejbInvocation.setInstance(instance);

            result=getNext().invokeHomeMethod(ejbInvocation);
        } finally {
            if (instance!=null) {
                instance.setInUse(false);
                container.getInstancePool() .pool(instance);
            }
        }
        return(result);
    }
    
    public Object invokeObjectMethod(EJBInvocation ejbInvocation)
        throws Exception {
        EntityMetaData entityMetaData=(EntityMetaData)container.getEJBMetaData();
        String methodName=ejbInvocation.getMethodName();
        
        Object id=ejbInvocation.getID();
        // Blocks reentrant calls into non-reentrant beans. With CMP 2.0, a reentrant call to
        // "getName" or "findAll" passes but "update" is refused. Without CMP 2.0, every reentrant
        // call is refused.
        if (
            // (1) ejbs that should be guarded
            !(entityMetaData.isReentrant())
            // (2) have an existing invocation
            && ejbInvocation.hasReentrants(container.getName(), id)
            && (
                // (3) cmp 1.1 - no queries or loading acceptable
                !(entityMetaData.isCMP20())
                ||
                // (4) cmp 2.0 - no queries or loading acceptable
                ( entityMetaData.isCMP20()
                  && !(methodName.startsWith("get"))
                  && !(methodName.startsWith("find"))
                  && !(methodName.startsWith("jrun"))
                  && !(methodName.startsWith("select"))
                  && !(methodName.startsWith("set"))
                )
            )
            ) {
            
            String message=RB.getString(this, "EntityInstanceInterceptor.NoReentry", container.getName());
            if(ejbInvocation.isLocal())
                throw new EJBException(message);
            else
                throw new RemoteException(message);
        }
        
        Object result=null;
        EntityContainer entityContainer=(EntityContainer)container;
        Instance instance=null;
        try {
	    // look in the instance cache for an instance associated with
	    // the ejbInvocation's primary key
	    instance=entityContainer.getInstanceCache().get(id);
	    
	    // perform a cache miss, load the instance into the cache
	    if (instance==null) {
		// On a cache miss, the persistence manager activates the state using the home of the
		// invocation's view. The result is cached under the invocation's ID.
		EntityPersistenceManager entityPersistenceManager=
		    entityContainer.getEntityPersistenceManager();
		if(ejbInvocation.isLocal())
		    instance=entityPersistenceManager.activate(id,
							       ejbInvocation.isLocal(),
							       ejbInvocation.getSecurityID(),
							       container.getEJBLocalHome(ejbInvocation));
		else
		    instance=entityPersistenceManager.activate(id,
							       ejbInvocation.isLocal(),
							       ejbInvocation.getSecurityID(),
							       container.getEJBHome(ejbInvocation));

		
		// use the invocation's ID as the cache key
		entityContainer.getInstanceCache().insert(id, instance);
		
		
	    } else if (instance.getEnterpriseBean()==null) {
		// check for a null bean, which means that we need to
		// partially initialize something in the cache
		if(ejbInvocation.isLocal())
		    EntityInstanceFactory.initInstance(entityContainer,
						       instance,
						       ejbInvocation.isLocal(),
						       false,
						       container.getEJBLocalHome(ejbInvocation));
		else 
		    EntityInstanceFactory.initInstance(entityContainer,
						       instance,
						       ejbInvocation.isLocal(),
						       false,
						       container.getEJBHome(ejbInvocation));


		// set the primary key for the instance context
		EntityInstanceContext entityInstanceContext=(EntityInstanceContext)instance.getInstanceContext();
		// A partially initialized cache entry takes its primary key from its own ID.
		entityInstanceContext.setPrimaryKey(instance.getID());
	    }
            
            // a role principal is mapped to its run-as identity principal
            SecurityContext securityContext=ejbInvocation.getSecurityContext();
            SimplePrincipal simplePrincipal = securityContext.getCallerPrincipal();
            if(simplePrincipal.getType().equalsIgnoreCase("ROLE")) {
                simplePrincipal = securityMan.getRunAsIdentityPrincipal(simplePrincipal);
            }
            instance.setPrincipal(simplePrincipal);
            
	    // now invoke the object method on the instance (which is now in
	    //  the cache)
	    // set the instance in the invocation context to complete the
	    // mutually linked context and instance
            ((EntityInstance)instance).setEJBInvocation(ejbInvocation);
            // Instance and invocation now reference each other, which the later interceptors rely
            // on.
            ejbInvocation.setInstance(instance);
	    result=getNext().invokeObjectMethod(ejbInvocation);
        } catch (NoSuchObjectException exn) {
          try {
	    // The entity no longer exists, so its cache entry is dropped to keep later calls from
	    // reusing it. A missing entry is only logged, and the original exception still propagates.
	    entityContainer.getInstanceCache().remove(id);
          } catch(NoSuchElementException ex) {
            getLogger().logError(
              RB.getString(this, "EntityInstanceInterceptor.RemoveFailed"));
          }
	    throw exn;
        } catch (NoSuchObjectLocalException exn) {
          try {
            entityContainer.getInstanceCache().remove(id);
          } catch(NoSuchElementException ex) {
            getLogger().logError(
              RB.getString(this, "EntityInstanceInterceptor.RemoveFailed"));
          }

	    throw exn;
        } catch (CreateException exn) {
	    // business exceptions are rethrown without unsetting the context
	    throw exn;
        } catch (FinderException exn) {
	    throw exn;
        } catch (RemoveException exn) {
	    throw exn;
        } catch (RuntimeException exn) {
	    // System failures detach the instance's context before rethrowing. The business exceptions
	    // above leave it attached.
	    if (instance!=null)
		entityContainer.unsetContext(instance);
	    throw exn;
        } catch (RemoteException exn) {
	    if (instance!=null)
		entityContainer.unsetContext(instance);
	    throw exn;
        } finally {
            // The instance stays cached rather than pooled. Methods declared on
            // jrun.ejb.EntityCollectionInterface leave it marked in use, and all other methods
            // release it.
            Method m = ejbInvocation.getMethod();
            boolean isCollectionMethod =
                m.getDeclaringClass().getName().equals("jrun.ejb.EntityCollectionInterface");
            if (instance!=null && !isCollectionMethod) {
                instance.setInUse(false);
            }
            
        }
        return(result);
    }
    
}
