/*
 * Gives each message-driven bean call a newly created bean instance, attaches it to the invocation
 * and passes the call to the next interceptor, and home and object calls follow the same path. On
 * success the instance goes back to the container's pool; on any failure it is discarded, detached
 * from the invocation, and the error is logged. Runtime exceptions are rethrown unchanged, while
 * checked exceptions and errors are rethrown as a RuntimeException carrying only their message.
 */
package jrun.ejb.interceptors;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.MessageDrivenInstance;
import jrun.ejb.MessageDrivenInstanceFactory;

import jrunx.util.RB;
import jrunx.util.Trace;

public class MessageDrivenInstanceInterceptor extends AbstractInterceptor implements MessageDrivenInstanceInterceptorMBean {

    public MessageDrivenInstanceInterceptor(EJBContainer container) {
        super(container);
        setName("MessageDrivenInstance");
    }

    public Object invokeObjectMethod(EJBInvocation invocationContext)
       throws Exception {

       Object result = null;
       MessageDrivenInstance instance = null;

       if (Trace.mdbinvoke)
           Trace.trace ("$MDBINVOKE - Entering  MessageDrivenInstanceInterceptor.InvokeObjectMethod(..)");

       try {
           // The factory call sits inside the try, so a failure here also reaches the handlers
           // below, with instance still null.
           instance = MessageDrivenInstanceFactory.createInstance(container, invocationContext);
           invocationContext.setInstance(instance);
           result = getNext().invokeObjectMethod(invocationContext);
       }
       catch(RuntimeException rte) {
           // Caught before the broader handlers so unchecked exceptions keep their original type
           // for the caller.
           getLogger().logError(RB.getString(this, "MessageDrivenInstanceInterceptor.InvokeObjectMethodError", rte));
           if (Trace.mdbinvoke) {
               Trace.trace ("$MDBINVOKE - RuntimeException");
               rte.printStackTrace();
           }
           // Discarding the instance and clearing the invocation's reference together keep the
           // finally block from pooling a failed instance.
           container.getInstancePool().discard(instance);
           invocationContext.setInstance(null);
           throw rte;
       }
       catch(Exception e) {
	   getLogger().logError(RB.getString(this, "MessageDrivenInstanceInterceptor.InvokeObjectMethodError", e));
           if (Trace.mdbinvoke) {
               Trace.trace ("$MDBINVOKE - Exception");
               e.printStackTrace();
           }
           container.getInstancePool().discard(instance);
           invocationContext.setInstance(null);
           // The original exception is not chained; only its message and the log entry keep its
           // details.
           throw new RuntimeException(RB.getString(this, "MessageDrivenInstanceInterceptor.InvokeObjectMethodError", e.getMessage()));
       }
       catch(Throwable th) {
	   // Also catches Errors, which the previous handler does not, and turns them into an
	   // unchecked exception.
	   getLogger().logError(RB.getString(this, "MessageDrivenInstanceInterceptor.InvokeObjectMethodError", th));
           if (Trace.mdbinvoke) {
               Trace.trace ("$MDBINVOKE - Throwable");
               th.printStackTrace();
           }
           container.getInstancePool().discard(instance);
           invocationContext.setInstance(null);
           throw new RuntimeException(RB.getString(this, "MessageDrivenInstanceInterceptor.InvokeObjectMethodError", th.getMessage()));
       }
       finally {
           // A discarded instance was cleared from the invocation and is not pooled.
           if (instance != null && invocationContext.getInstance() == instance) {
               // Reached on success and returns the instance for reuse; the identity check also
               // skips pooling if the invocation no longer refers to this instance.
               container.getInstancePool().pool(instance);
           }
       }

       if (Trace.mdbinvoke)
           Trace.trace ("$MDBINVOKE - Leaving  MessageDrivenInstanceInterceptor.InvokeObjectMethod(..)");

       return(result);

    }

    public Object invokeHomeMethod(EJBInvocation invocationContext) throws Exception {

	Object result = null;
	MessageDrivenInstance instance = null;

        if (Trace.mdbinvoke)
           Trace.trace ("$MDBINVOKE - Entering  MessageDrivenInstanceInterceptor.InvokeHomeMethod(..)");

	try {
	    // Same lifecycle as invokeObjectMethod: create, attach, pass on, then pool or discard.
	    instance = MessageDrivenInstanceFactory.createInstance(container, invocationContext);
	    invocationContext.setInstance(instance);
	    result = getNext().invokeHomeMethod(invocationContext);
	}
        catch(RuntimeException rte) {
	    getLogger().logError(RB.getString(this, "MessageDrivenInstanceInterceptor.InvokeHomeMethodError", rte));
           if (Trace.mdbinvoke) {
               Trace.trace ("$MDBINVOKE - RuntimeException");
               rte.printStackTrace();
           }
           container.getInstancePool().discard(instance);
           invocationContext.setInstance(null);
	   throw rte;
	}
	catch(Exception e) {
	    getLogger().logError(RB.getString(this, "MessageDrivenInstanceInterceptor.InvokeHomeMethodError", e));
           if (Trace.mdbinvoke) {
               Trace.trace ("$MDBINVOKE - Exception");
               e.printStackTrace();
           }
           container.getInstancePool().discard(instance);
           invocationContext.setInstance(null);
	   // A checked exception leaves this method unchecked, with its cause reduced to its message.
	   throw new RuntimeException(RB.getString(this, "MessageDrivenInstanceInterceptor.InvokeHomeMethodError", e.getMessage()));
	}
	catch(Throwable th) {
	    getLogger().logError(RB.getString(this, "MessageDrivenInstanceInterceptor.InvokeHomeMethodError", th));
           if (Trace.mdbinvoke) {
               Trace.trace ("$MDBINVOKE - Throwable");
               th.printStackTrace();
           }
           container.getInstancePool().discard(instance);
           invocationContext.setInstance(null);
	   throw new RuntimeException(RB.getString(this, "MessageDrivenInstanceInterceptor.InvokeHomeMethodError", th.getMessage()));
	}
	finally {
	    // Pools only the instance still attached to the invocation, which is never the case after
	    // any handler above has run.
	    if (instance != null && invocationContext.getInstance() == instance) {
	        container.getInstancePool().pool(instance);
	    }
	}

        if (Trace.mdbinvoke)
           Trace.trace ("$MDBINVOKE - Leaving  MessageDrivenInstanceInterceptor.InvokeHomeMethod(..)");

	return(result);

    }

}
