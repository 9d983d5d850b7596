package jrun.ejb;

import javax.ejb.EJBException;
import javax.jms.Message;
import javax.jms.MessageListener;

import jrun.ejb.interceptors.AbstractInterceptor;
import jrun.ejb.interceptors.MessageDrivenInstanceInterceptor;
import jrun.ejb.metadata.EJBMetaData;
import jrun.security.JRunSecurityManager;

/**
 * The container of a message-driven bean: each message it gets as a listener runs the chain,
 * which ends in the bean's onMessage.
 */
public class MessageDrivenContainer extends EJBContainer implements MessageListener {

    public MessageDrivenContainer(EJBMetaData metaData, JRunSecurityManager securityManager) {
        super(metaData, securityManager);
    }

    protected AbstractInterceptor createInstanceInterceptor() {
        return new MessageDrivenInstanceInterceptor(this);
    }

    public void onMessage(Message message) {
        try {
            invoke(new EJBInvocation(getName(), MessageListener.class.getMethod("onMessage", Message.class),
                                     new Object[] {message}, null, true, null), false);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }
}
