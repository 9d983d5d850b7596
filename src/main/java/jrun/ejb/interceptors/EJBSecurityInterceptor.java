/*
 * Authorizes each home and object call on an enterprise bean before handing it to the next
 * interceptor in the chain. Each call first fixes its security ID, then authorizeMethodAccess
 * looks up the matching SecurityContext, refuses excluded methods, may push a run-as identity onto
 * that context, and checks the caller against the method's permissions. Invocations that pushed a
 * run-as entry are recorded in a shared list, so the finally block of the same call can pop
 * exactly that entry whether the call succeeded or failed. Local callers are refused with
 * EJBException and remote callers with RemoteException.
 */
package jrun.ejb.interceptors;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.metadata.EJBMetaData;
import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityManager;
import jrun.security.SecurityContext;
import jrun.security.SimplePrincipal;

import jrunx.util.RB;
import jrunx.util.Trace;

public class EJBSecurityInterceptor extends AbstractInterceptor
    implements EJBSecurityInterceptorMBean {
    private JRunSecurityManager jrunSecurityManager;
    /**
     * Invocations whose SecurityContext got a run-as entry in authorizeMethodAccess. It is shared
     * by all concurrent calls, so every access locks the list itself, and membership is found with
     * indexOf, which uses the invocation's equals.
     */
    private ArrayList invSetRunAs = new ArrayList();
    
    public EJBSecurityInterceptor(EJBContainer container) {
        super(container);
        setName("EJBSecurityInterceptor");
        jrunSecurityManager = container.getSecurityManager();
    }

    public Object invokeHomeMethod(EJBInvocation ctx) throws Exception{
        Object obj = null;
        // Runs before the try so the security ID is set before the context lookup; a null ID
        // becomes "Anonymous" and that context is looked up.
        handleSecurityID(ctx);
        try {
            // Inside the try because a refusal can come after a run-as entry was already pushed,
            // and the finally block must still pop it.
            if(!authorizeMethodAccess(ctx)) {
                String mesg = RB.getString(EJBSecurityInterceptor.class, "EJBSecurityInterceptor.MethodAuthorizationFailed",
                ctx.getMethod().getName());
                getLogger().logWarning(mesg);
                if(ctx.isLocal())
                    throw new EJBException(mesg);
                throw new RemoteException(mesg);
            }
            if (Trace.security)
                Trace.trace(RB.getString(EJBSecurityInterceptor.class, "EJBSecurityInterceptor.HomeMethodAuthorizationOK",
                                    ctx.getMethod().getName()));
            obj =  getNext().invokeHomeMethod(ctx);
        }  finally {
            // Pops a run-as entry only if this invocation pushed one; otherwise it does nothing.
            rollbackRunAs(ctx);
        }
        return obj;
    }
    
    public Object invokeObjectMethod(EJBInvocation ctx) throws Exception{
        Object obj = null;
        handleSecurityID(ctx);
        try {
            if(!authorizeMethodAccess(ctx)) {
                String mesg = RB.getString(EJBSecurityInterceptor.class, "EJBSecurityInterceptor.MethodAuthorizationFailed",
                                       ctx.getMethod().getName());
                getLogger().logWarning(mesg);
                if(ctx.isLocal())
                    throw new EJBException(mesg);
                throw new RemoteException(mesg);
            }
            if (Trace.security)
                Trace.trace(RB.getString(EJBSecurityInterceptor.class, "EJBSecurityInterceptor.ObjectMethodAuthorizationOK",
                                ctx.getMethod().getName()));
            obj = getNext().invokeObjectMethod(ctx);
        }  finally {
            rollbackRunAs(ctx);
        }
        return obj;
    }
    
    private boolean authorizeMethodAccess(EJBInvocation ctx)
        throws RemoteException, EJBException, Exception {
                
        // Get Metadata
        EJBMetaData ejbMetaData = getEJBMetaData();
        boolean isRemote = !ctx.isLocal();
        // Excluded methods are refused outright, before the security context or permissions are
        // consulted, and are logged as errors rather than warnings.
        boolean isExcluded = ejbMetaData.isMethodExcluded(ctx.getMethod(),isRemote);
        if (isExcluded) {
            // log an error and stop
            String message = RB.getString(this, "EJBSecurityInterceptor.ErrorAccessingExcludedMethod", ctx.getMethodName());
            getLogger().logError(message);
            String failureMessage = RB.getString(this, "EJBSecurityInterceptor.MethodAuthorizationFailed", ctx.getMethodName());
            if(ctx.isLocal())
                throw new EJBException(failureMessage);
            throw new RemoteException(failureMessage);            
        }
        
        // Get SecurityContext
        SecurityContext jrunSecurityContext =
            jrunSecurityManager.getSecurityContext(ctx.getSecurityID());
        
        // No context is registered for the security ID, so the call is refused without a log
        // entry.
        if (jrunSecurityContext ==  null) {
            // No SecurityContext matches the invocation's security ID.
            String message = RB.getString(this, "EJBSecurityInterceptor.NullSecurityContext", ctx.getMethodName());
            if(ctx.isLocal())
                throw new EJBException(message);
            throw new RemoteException(message);            
        }  
        
        // Put SecurityContext in InvocationContext.
        ctx.setSecurityContext(jrunSecurityContext);
        
        // Do a Run-As Layer.
        
        // Get runAs info if available
        String runAsIdentity = null;
        SimplePrincipal existingRunAsPrincipal = null;
        SimplePrincipal newCallerPrincipal = null;
        
        // Chooses the principal that becomes caller under a new run-as entry: an existing run-as
        // principal is carried forward, otherwise the current caller principal is used. For
        // example, a context already running as principal P passes P on, so a nested run-as call
        // keeps the outer identity.
        if(jrunSecurityContext.isRunAs()) {
            // Get current run as principal if available.
            existingRunAsPrincipal = jrunSecurityContext.getRunAsPrincipal();
            // If run as not available
            // then use the current callerPrincipal.
            if(existingRunAsPrincipal == null) {
                newCallerPrincipal = jrunSecurityContext.getCallerPrincipal();
            } else {
                // Use the current run as as new callerPrincipal.
                newCallerPrincipal = existingRunAsPrincipal;
            }
        } else {
            newCallerPrincipal = jrunSecurityContext.getCallerPrincipal();
        }
        
        if(ejbMetaData.getSecurityIdentityMetaData() != null &&
           ejbMetaData.getSecurityIdentityMetaData().isRunAs()) {
            // Run As info available get Run As Role Name.
            runAsIdentity = ejbMetaData.getSecurityIdentityMetaData().getRunAsMetaData().getRoleName();
        }
        
        
        
        // A run-as entry is pushed when the bean declares a run-as role or the context already
        // holds a run-as principal; in the second case the role name passed may be null. The
        // invocation is recorded so rollbackRunAs pops exactly one entry for it.
        if(runAsIdentity != null || existingRunAsPrincipal != null) {
            // Set new context.
            jrunSecurityContext.addRunAs(runAsIdentity, newCallerPrincipal);
            synchronized(invSetRunAs) {
                invSetRunAs.add(ctx);
            }
        }
        
        // Authenticate Role
        return authenticateRole(ctx);
    }
    
    private boolean authenticateRole(EJBInvocation ctx) throws EJBException, RemoteException {
        // compare permissions to caller principal
        try {
            SecurityContext jrunSecurityContext = ctx.getSecurityContext();
            // Permissions are looked up per method and per view, remote or local; an empty
            // collection grants access to every caller.
            Collection permissions = container.getMethodPermissions(ctx.getMethod(), !ctx.isLocal());
            if(permissions.size() > 0) { // if no permissions defined, then just return true.
                SimplePrincipal thisPrincipal = jrunSecurityContext.getCallerPrincipal();
                // A principal typed ROLE, compared case-insensitively, is matched by name against
                // the permission strings, so name "user" against {"admin","user"} returns true;
                // with no match, shared principals decide. Other principals go through
                // isPrincipalInRole.
                if(thisPrincipal.getType().equalsIgnoreCase("ROLE")){
                    // check if prinicpal name equal to one of the permissions
                    Iterator i = permissions.iterator();
                    while(i.hasNext()) {
                        if(thisPrincipal.getName().equals((String)i.next())){
                            return true;
                        }
                    }
                    return jrunSecurityManager.checkSharedPrincipals(permissions, thisPrincipal);
                    
                } else {
                    return jrunSecurityManager.isPrincipalInRole(thisPrincipal, permissions, null);
                }
            } else {
                return true;
            }
        } catch(Exception e) {
            // Any exception raised while checking is reported as an authorization failure, with
            // the original kept as the cause.
            String message = RB.getString(EJBSecurityInterceptor.class, "EJBSecurityInterceptor.MethodAuthorizationFailed",
                                       ctx.getMethodName());
            if(ctx.isLocal())
                throw new EJBException(message, e);
            else
                throw new RemoteException(message, e);
        }
    }
    
    private void rollbackRunAs(EJBInvocation ctx) throws Exception {
        synchronized (invSetRunAs) {
            int index = invSetRunAs.indexOf(ctx);
            if(index != -1) {
                invSetRunAs.remove(index);
                ctx.getSecurityContext().removeRunAs();
            }
        }
    }
    
    /**
     * Copies the invocation's security ID into JRunClientSecurityContext so later code in the call
     * sees the same identity; a missing ID is replaced by "Anonymous" in both places.
     */
    private void handleSecurityID(EJBInvocation ejbInvocation) {
        Object invContextSecurityId = ejbInvocation.getSecurityID();
        if(invContextSecurityId == null) {
            ejbInvocation.setSecurityID("Anonymous");
            JRunClientSecurityContext.setSecurityID("Anonymous");
        } else {
            JRunClientSecurityContext.setSecurityID(invContextSecurityId);
        }
    }
}
