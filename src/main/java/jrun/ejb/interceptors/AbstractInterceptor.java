/*
 * Base of a container's chain links: it holds the container, an optional name and the next link,
 * and gives subclasses the bean's metadata and a logger.
 */
package jrun.ejb.interceptors;

import jrun.ejb.EJBContainer;
import jrun.ejb.metadata.EJBMetaData;

import jrunx.logger.Logger;
import jrunx.logger.LoggerService;

public abstract class AbstractInterceptor implements Interceptor {
    protected EJBContainer container;
    private String name;
    /**
     * Null until setNext is called; EJBContainer's constructor links security to instance, and
     * instance to the container.
     */
    private Interceptor next;

    public AbstractInterceptor(EJBContainer container) {
        this.container = container;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Interceptor getNext() {
        return next;
    }

    public void setNext(Interceptor next) {
        this.next = next;
    }

    /**
     * Creates a logger on each call instead of keeping one.
     */
    protected Logger getLogger() {
        return LoggerService.createDefaultLogger();
    }

    protected EJBMetaData getEJBMetaData() {
        return container.getEJBMetaData();
    }
}
