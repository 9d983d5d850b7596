/*
 * Runs the server's parts in turn. The adapter starts a broker on a free port that clients reach
 * through JNDI names. An in-process session's consumer first pulls messages and then has them
 * pushed to a listener. An account bean checks the caller's roles, and a message-driven container
 * is fed by a session consumer. The security ID set on the thread decides who each bean call runs
 * as.
 */
package example;

import java.net.ServerSocket;

import javax.jms.*;
import javax.naming.InitialContext;

import jrun.ejb.Bank;
import jrun.ejb.Bank.AccountLocal;
import jrun.ejb.Bank.AccountLocalHome;
import jrun.ejb.Bank.AuditBean;
import jrun.ejb.EntityContainer;
import jrun.ejb.MessageDrivenContainer;
import jrun.ejb.metadata.EJBMetaData;
import jrun.jms.adapter.SonicMQAdapter;
import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsSession;
import jrun.jms.core.message.MessageImpl;
import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityManager;

/** The server parts as their users meet them: mvn -q test-compile exec:java */
public class Example {
    public static void main(String[] args) throws Exception {
        String port;
        // Port 0 lets the OS pick a free port; the socket closes before the broker binds it, so
        // something else could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = String.valueOf(socket.getLocalPort());
        }
        SonicMQAdapter adapter = new SonicMQAdapter();
        adapter.setHost("localhost");
        adapter.setPort(port);
        adapter.init();
        adapter.start();
        adapter.addDestination("orders", "javax.jms.Queue", "orders");
        InitialContext jndi = new InitialContext();
        // These lookups rely on the adapter having bound its factories and the added destination
        // under jms_provider.
        ConnectionFactory factory = (ConnectionFactory) jndi.lookup("jms_provider/QueueConnectionFactory");
        try (Connection connection = factory.createConnection()) {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Destination orders = (Destination) jndi.lookup("jms_provider/orders");
            session.createProducer(orders).send(session.createTextMessage("one order"));
            // receive waits up to 5000 ms; a null result would make getText throw
            // NullPointerException.
            TextMessage got = (TextMessage) session.createConsumer(orders).receive(5000);
            System.out.println("Broker on port " + port + " carried: " + got.getText());
        }
        adapter.removeDestination("orders");
        adapter.stop();

        JmsSession session = new JmsSession(false);
        JmsDestination news = new JmsDestination("news");
        MessageConsumer consumer = session.createConsumer(news);
        for (int i = 1; i <= 2; i++) {
            MessageImpl message = new MessageImpl();
            message.setIntProperty("n", i);
            session.send(news, message);
        }
        // Operands are evaluated left to right, so the first receive's property is printed first.
        System.out.println("Received " + consumer.receive().getIntProperty("n") + " and " + consumer.receive().getIntProperty("n"));
        // The listener gets the message sent next; the cast holds because only MessageImpl
        // messages are sent here.
        consumer.setMessageListener(message -> System.out.println("The listener got message " + ((MessageImpl) message).getId()));
        session.send(news, new MessageImpl());

        JRunSecurityManager security = new JRunSecurityManager();
        security.addUser("ann", "clerk");
        security.addUser("bob", "guest");
        EntityContainer accounts = Bank.deployAccounts(security, "Account", null, false, false);
        AccountLocalHome home = (AccountLocalHome) accounts.getEJBLocalHome(null);
        // login returns a fresh security ID for ann, so bean calls on this thread then run as her,
        // a clerk.
        JRunClientSecurityContext.setSecurityID(security.login("ann"));
        AccountLocal account = home.create("ann-1", 100);
        account.deposit(20);
        System.out.println("ann's account holds " + account.getBalance());
        // bob holds only guest, a role that no permission in deployAccounts names, so his deposit
        // ends in EJBException.
        JRunClientSecurityContext.setSecurityID(security.login("bob"));
        try {
            account.deposit(1);
        } catch (javax.ejb.EJBException e) {
            System.out.println("bob is refused: " + e.getMessage());
        }

        MessageDrivenContainer audit = new MessageDrivenContainer(
            new EJBMetaData("Audit", AuditBean.class, null, null, null, null), security);
        JmsDestination audits = new JmsDestination("audits");
        // The container itself is the listener, so each message sent to audits reaches an
        // AuditBean instance.
        session.createConsumer(audits).setMessageListener(audit);
        session.send(audits, new MessageImpl());
        session.send(audits, new MessageImpl());
        // seen is static and starts empty in this run, so the two sends give a size of 2.
        System.out.println("The message-driven bean got " + AuditBean.seen.size() + " messages, each in a new instance");
        session.close();
    }
}
