/*
 * Management interface whose sole member reads a name.
 */
package jrun.ejb.interceptors;

public interface MessageDrivenInstanceInterceptorMBean {
    String getName();
}
