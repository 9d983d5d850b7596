/*
 * Builds a ready message-driven instance: a bean from the public no-argument constructor, a fresh
 * context, then ejbCreate, and only then the bean is attached to the instance.
 */
package jrun.ejb;

import javax.ejb.MessageDrivenBean;

public class MessageDrivenInstanceFactory {
    /** A new bean with its context, ejbCreate'd. */
    public static MessageDrivenInstance createInstance(EJBContainer container, EJBInvocation invocation) throws Exception {
        MessageDrivenBean bean = (MessageDrivenBean) container.getEJBMetaData().getBeanClass().getDeclaredConstructor().newInstance();
        MessageDrivenInstance instance = new MessageDrivenInstance(new InstanceContext(container));
        bean.setMessageDrivenContext(instance.getInstanceContext());
        // ejbCreate must be public, because invokeBean looks it up with getMethod. Its exception
        // propagates unwrapped, and no instance is returned.
        EJBContainer.invokeBean(bean, "ejbCreate", new Class[0]);
        instance.setEnterpriseBean(bean);
        return instance;
    }
}
