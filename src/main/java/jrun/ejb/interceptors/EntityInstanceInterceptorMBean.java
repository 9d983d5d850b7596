/*
 * Management interface exposing only a read-only name.
 */
package jrun.ejb.interceptors;

public interface EntityInstanceInterceptorMBean {
    String getName();
}
