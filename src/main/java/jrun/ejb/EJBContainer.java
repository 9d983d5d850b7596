package jrun.ejb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;

import jrun.ejb.interceptors.AbstractInterceptor;
import jrun.ejb.interceptors.EJBSecurityInterceptor;
import jrun.ejb.interceptors.Interceptor;
import jrun.ejb.metadata.EJBMetaData;
import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityManager;

/**
 * One deployed bean. Each call on its home or component objects becomes an EJBInvocation that
 * runs the chain: EJBSecurityInterceptor, the instance interceptor of the bean's kind, and last
 * this container, which calls the bean.
 */
public abstract class EJBContainer implements Interceptor {
    private final EJBMetaData metaData;
    private final JRunSecurityManager securityManager;
    private final InstancePool instancePool = new InstancePool();
    private final Interceptor chain;
    private final Object ejbHome, ejbLocalHome;

    protected EJBContainer(EJBMetaData metaData, JRunSecurityManager securityManager) {
        this.metaData = metaData;
        this.securityManager = securityManager;
        AbstractInterceptor security = new EJBSecurityInterceptor(this);
        AbstractInterceptor instance = createInstanceInterceptor();
        security.setNext(instance);
        instance.setNext(this);
        chain = security;
        ejbHome = view(metaData.getHomeClass(), false, true, null);
        ejbLocalHome = view(metaData.getLocalHomeClass(), true, true, null);
    }

    protected abstract AbstractInterceptor createInstanceInterceptor();

    public String getName() {
        return metaData.getEJBName();
    }

    public EJBMetaData getEJBMetaData() {
        return metaData;
    }

    public JRunSecurityManager getSecurityManager() {
        return securityManager;
    }

    public InstancePool getInstancePool() {
        return instancePool;
    }

    public Collection getMethodPermissions(Method method, boolean remote) {
        return metaData.getMethodPermissions(method, remote);
    }

    public Object getEJBHome(EJBInvocation invocation) {
        return ejbHome;
    }

    public Object getEJBLocalHome(EJBInvocation invocation) {
        return ejbLocalHome;
    }

    /** The local or remote component object for the key, or null for a view the bean lacks. */
    public Object getComponent(boolean local, Object id) {
        return view(local ? metaData.getLocalClass() : metaData.getRemoteClass(), local, false, id);
    }

    /** Runs the chain for the invocation; the thread's security ID is kept. */
    public Object invoke(EJBInvocation invocation, boolean home) throws Exception {
        Object securityID = JRunClientSecurityContext.getSecurityID();
        List<EJBInvocation> active = EJBInvocation.active.get();
        active.add(invocation);
        try {
            return home ? chain.invokeHomeMethod(invocation) : chain.invokeObjectMethod(invocation);
        } finally {
            active.remove(active.size() - 1);
            JRunClientSecurityContext.setSecurityID(securityID);
        }
    }

    /** The end of the chain: the bean's method of the same name. */
    public Object invokeHomeMethod(EJBInvocation invocation) throws Exception {
        return invokeObjectMethod(invocation);
    }

    public Object invokeObjectMethod(EJBInvocation invocation) throws Exception {
        return invokeBean(invocation.getInstance().getEnterpriseBean(), invocation.getMethodName(),
                          invocation.getMethod().getParameterTypes(), invocation.getArguments());
    }

    /** Calls the bean's method, throwing what the method throws. */
    public static Object invokeBean(Object bean, String name, Class[] types, Object... args) throws Exception {
        try {
            return bean.getClass().getMethod(name, types).invoke(bean, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw (Exception) e.getCause();
        }
    }

    /**
     * A home or component object of the interface. An exception that the interface method does
     * not declare reaches a remote caller as RemoteException and a local one as EJBException.
     */
    private Object view(Class iface, boolean local, boolean home, Object id) {
        if (iface == null)
            return null;
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
            if (method.getName().equals("getPrimaryKey"))
                return id;
            EJBInvocation invocation = new EJBInvocation(getName(), method, args, id, local,
                                                         JRunClientSecurityContext.getSecurityID());
            try {
                return invoke(invocation, home);
            } catch (Exception e) {
                boolean declared = local && e instanceof EJBException;
                for (Class type : method.getExceptionTypes())
                    declared |= type.isInstance(e) && !(e instanceof RuntimeException);
                if (declared)
                    throw e;
                throw local ? new EJBException(e) : new RemoteException(e.toString(), e);
            }
        });
    }
}
