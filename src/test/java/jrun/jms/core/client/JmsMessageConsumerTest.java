/*
 * Checks how a consumer created from a JmsSession delivers messages sent through that same
 * session, both by synchronous receive calls and by a message listener. Each test creates
 * consumers, sends MessageImpl objects with the send helper, and then asserts which exact
 * instances come back, in what order, and when null or an exception is expected instead. Other
 * tests cover stopping, starting and closing the session or the consumer.
 */
package jrun.jms.core.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

import org.junit.jupiter.api.Test;

import jrun.jms.core.message.MessageImpl;

class JmsMessageConsumerTest {
  /**
   * JUnit creates a new instance of the test class for each test method by default, so every test
   * gets its own session and "orders" destination and shares no queued messages with the others.
   */
  JmsSession session = new JmsSession(false);
  JmsDestination orders = new JmsDestination("orders");

  /**
   * Returns the very object that was sent, so tests can use assertSame and expect that exact
   * instance back from the consumer.
   */
  MessageImpl send(JmsDestination destination) throws JMSException {
    MessageImpl message = new MessageImpl();
    session.send(destination, message);
    return message;
  }

  @Test
  void receivesTheMessagesOfItsDestinationInOrder() throws Exception {
    JmsDestination invoices = new JmsDestination("invoices");
    MessageConsumer consumer = session.createConsumer(orders);
    MessageConsumer other = session.createConsumer(invoices);
    // Three messages go to orders and one to invoices; each consumer must see only its own
    // destination's messages, in the order they were sent.
    Message first = send(orders), second = send(orders), third = send(orders), invoice = send(invoices);
    assertSame(first, consumer.receive());
    assertSame(second, consumer.receiveNoWait());
    assertSame(third, consumer.receive(1000));
    assertNull(consumer.receiveNoWait());
    // With the queue empty, receive(1000) waits up to one second and then returns null.
    assertNull(consumer.receive(1000));
    assertSame(invoice, other.receiveNoWait());
    assertNull(other.receiveNoWait());
  }

  @Test
  void listenerGetsTheMessagesSentAfterItWasSet() throws Exception {
    MessageConsumer consumer = session.createConsumer(orders);
    List<Message> got = new ArrayList<>(), replaced = new ArrayList<>();
    // This message is sent before any listener is set, and the assertions show that neither list
    // receives it.
    send(orders);
    consumer.setMessageListener(got::add);
    Message first = send(orders);
    consumer.setMessageListener(replaced::add);
    Message second = send(orders);
    // A null listener removes the current one, so the fourth message reaches neither list.
    consumer.setMessageListener(null);
    send(orders);
    assertEquals(List.of(first), got);
    assertEquals(List.of(second), replaced);
  }

  @Test
  void refusesWhatItCannotDo() throws Exception {
    // Construction is expected to throw a JMSException when the arguments are null and
    // getJmsDestination returns null.
    assertThrows(JMSException.class, () -> new JmsMessageConsumer(null, 1, null) {
      public JmsDestination getJmsDestination() { return null; }
    });
    MessageConsumer consumer = session.createConsumer(orders);
    consumer.setMessageListener(message -> {});
    // While a listener is set, the synchronous receive calls must throw.
    assertThrows(JMSException.class, consumer::receive);
    assertThrows(JMSException.class, consumer::receiveNoWait);
    consumer.close();
    // A second close must not throw. After close, receive must throw the JMS IllegalStateException
    // rather than java.lang's.
    consumer.close();
    assertThrows(javax.jms.IllegalStateException.class, consumer::receive);
    assertThrows(javax.jms.IllegalStateException.class, () -> consumer.receive(1));
    JmsMessageConsumer destroyed = (JmsMessageConsumer) session.createConsumer(orders);
    destroyed.destroy();
    assertTrue(destroyed.isClosed());
  }

  @Test
  void stoppedAndClosingSessionsGiveNoMessage() throws Exception {
    MessageConsumer consumer = session.createConsumer(orders);
    Message message = send(orders);
    session.stop();
    // While the session is stopped, the waiting message is held back rather than dropped: after
    // start, the same instance is delivered.
    assertNull(consumer.receiveNoWait());
    session.start();
    assertSame(message, consumer.receiveNoWait());
    CompletableFuture<Message> blocked = CompletableFuture.supplyAsync(() -> {
      try { return consumer.receive(); } catch (JMSException e) { throw new RuntimeException(e); }
    });
    // The sleep gives the background receive time to block. Closing the session must then end it
    // with null within five seconds.
    Thread.sleep(200);
    session.close();
    assertNull(blocked.get(5, TimeUnit.SECONDS));
  }

  @Test
  void closeEndsABlockedReceiveAndZeroTimeoutWaits() throws Exception {
    MessageConsumer consumer = session.createConsumer(orders);
    CompletableFuture<Message> blocked = CompletableFuture.supplyAsync(() -> {
      try { return consumer.receive(0); } catch (JMSException e) { throw new RuntimeException(e); }
    });
    // receive(0) is still waiting after 1.5 seconds and then returns the message sent afterwards,
    // so a zero timeout means waiting without a limit.
    Thread.sleep(1500);
    Message message = send(orders);
    assertSame(message, blocked.get(5, TimeUnit.SECONDS));
    blocked = CompletableFuture.supplyAsync(() -> {
      try { return consumer.receive(); } catch (JMSException e) { throw new RuntimeException(e); }
    });
    Thread.sleep(200);
    // Closing the consumer must return within five seconds even while another thread is blocked in
    // receive, and that blocked call then yields null.
    assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), consumer::close);
    assertNull(blocked.get(5, TimeUnit.SECONDS));
  }

  @Test
  void aJMSExceptionForTheListenerIsLogged() throws Exception {
    JmsMessageConsumer consumer = (JmsMessageConsumer) session.createConsumer(orders);
    consumer.setMessageListener(message -> fail("delivered"));
    List<String> logged = new ArrayList<>();
    Handler handler = new Handler() {
      public void publish(LogRecord record) { logged.add(record.getMessage()); }
      public void flush() {}
      public void close() {}
    };
    // The handler collects records logged under "jrun". It is removed in the finally block so that
    // it does not stay attached to that logger.
    Logger.getLogger("jrun").addHandler(handler);
    try {
      MessageImpl message = new MessageImpl();
      message.setBooleanProperty("JMSXRcvTimestamp", true);
      consumer.onMessage(message);
    } finally {
      Logger.getLogger("jrun").removeHandler(handler);
    }
    // The listener would fail the test if called, so onMessage must log exactly one record and
    // deliver nothing.
    assertEquals(1, logged.size());
  }
}
