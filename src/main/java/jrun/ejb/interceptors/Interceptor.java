package jrun.ejb.interceptors;

import jrun.ejb.EJBInvocation;

/**
 * A link of a container's chain; the container itself is the last one, which calls the bean.
 */
public interface Interceptor {
    Object invokeHomeMethod(EJBInvocation invocation) throws Exception;

    Object invokeObjectMethod(EJBInvocation invocation) throws Exception;
}
