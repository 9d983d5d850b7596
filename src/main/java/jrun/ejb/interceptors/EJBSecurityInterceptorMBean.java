/*
 * Management interface with a single read-only name property.
 */
package jrun.ejb.interceptors;

public interface EJBSecurityInterceptorMBean {
    String getName();
}
