/*
 * Checks the message-driven container. Each message goes to a fresh bean instance, and a failure
 * in creation or delivery drops that instance. A run-as role sets the identity for the bean's own
 * calls, and direct invocations follow the same rules. AuditBean's static list and switches are
 * reset after each test.
 */
package jrun.ejb;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jrun.ejb.Bank.*;
import jrun.ejb.metadata.EJBMetaData;
import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsSession;
import jrun.jms.core.message.MessageImpl;
import jrun.security.JRunSecurityManager;

class MessageDrivenBeanTest {
    JRunSecurityManager security = new JRunSecurityManager();
    EJBMetaData metaData = new EJBMetaData("Audit", AuditBean.class, null, null, null, null);
    MessageDrivenContainer container = new MessageDrivenContainer(metaData, security);

    @AfterEach
    void reset() {
        AuditBean.seen.clear();
        AuditBean.failCreate = AuditBean.failMessage = AuditBean.callAccount = false;
    }

    @Test
    void eachMessageReachesANewInstance() throws Exception {
        JmsSession session = new JmsSession(false);
        JmsDestination audits = new JmsDestination("audits");
        // The container is the listener, and the size check right after the sends relies on each
        // message having reached the bean before send returns.
        session.createConsumer(audits).setMessageListener(container);
        session.send(audits, new MessageImpl());
        session.send(audits, new MessageImpl());
        assertEquals(2, AuditBean.seen.size());
        assertNotSame(AuditBean.seen.get(0), AuditBean.seen.get(1));
        // Once delivery ends, an instance is left in the pool.
        assertNotNull(container.getInstancePool().get());
    }

    @Test
    void failuresDiscardTheInstance() {
        AuditBean.failMessage = true;
        // The bean's exception reaches the caller unchanged, and no instance is pooled.
        assertEquals("fail", assertThrows(IllegalStateException.class, () -> container.onMessage(new MessageImpl())).getMessage());
        assertNull(container.getInstancePool().get());
        AuditBean.failMessage = false;
        AuditBean.failCreate = true;
        // A CreateException from ejbCreate arrives wrapped in a RuntimeException whose message
        // keeps the cause's text.
        RuntimeException e = assertThrows(RuntimeException.class, () -> container.onMessage(new MessageImpl()));
        assertTrue(e.getMessage().contains("cannot create"));
        assertNull(container.getInstancePool().get());
    }

    @Test
    void runAsBeanCallsUnderItsRole() throws Exception {
        security.addUser("tina", "teller");
        security.setRunAsIdentity("teller", "tina");
        EntityContainer accounts = Bank.deployAccounts(security, "Account", null, false, false);
        AccountBean.accounts = (AccountLocalHome) accounts.getEJBLocalHome(null);
        AccountBean.store.put("x", 1);
        AuditBean.callAccount = true;
        // metaData changes after the shared container was built, so a new container is made to
        // pick up the role.
        Bank.runAs(metaData, "teller");
        new MessageDrivenContainer(metaData, security).onMessage(new MessageImpl());
        // The bean's call to account x ran as tina, the identity of the teller role.
        assertEquals("tina", AuditBean.seen.get(0));
    }

    @Test
    void homeCallsCreateInvokeAndDiscardTheSameWay() throws Exception {
        EJBInvocation call = new EJBInvocation("Audit", MessageListener.class.getMethod("onMessage", Message.class),
                                               new Object[] {new MessageImpl()}, null, true, null);
        container.invoke(call, true);
        assertEquals(1, AuditBean.seen.size());
        AuditBean.failMessage = true;
        assertThrows(IllegalStateException.class, () -> container.invoke(call, true));
        // After the failed call exactly one instance remains pooled, so the second get finds the
        // pool empty.
        assertNotNull(container.getInstancePool().get());
        assertNull(container.getInstancePool().get());
    }
}
