/*
 * Runs the broker adapter against a real broker on a free port. Starting it binds connection
 * factories in JNDI, adding a destination creates a queue on the broker and binds a name, removing
 * undoes both, and stopping frees the port. The ordered tests share one adapter, its broker and
 * its names, so the stop in order 5 must come after the others. The unordered tests each start and
 * stop their own adapters.
 */
package jrun.jms.adapter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import progress.message.broker.Broker;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SonicMQAdapterTest {
  String port;
  SonicMQAdapter adapter;
  InitialContext jndi;

  static String freePort() throws Exception {
    // Port 0 gets a free port from the OS, released again on return so a broker can bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      return String.valueOf(socket.getLocalPort());
    }
  }

  static SonicMQAdapter start(String port, boolean autoStart) throws Exception {
    SonicMQAdapter adapter = new SonicMQAdapter();
    adapter.setHost("localhost");
    adapter.setPort(port);
    // autoStart decides whether start launches its own broker or only connects to one already
    // running, as the last test shows.
    adapter.setAutoStart(autoStart);
    adapter.init();
    adapter.start();
    return adapter;
  }

  boolean onBroker(String queue) throws Exception {
    // The broker registers as host:port in ActiveMQ's BrokerRegistry, and the queue is looked up
    // among its destinations.
    return BrokerRegistry.getInstance().lookup("localhost:" + port).getBroker().getDestinationMap()
      .containsKey(new ActiveMQQueue(queue));
  }

  @BeforeAll
  void startAdapter() throws Exception {
    port = freePort();
    adapter = start(port, true);
    jndi = new InitialContext();
  }

  @AfterAll
  void stopAdapter() throws Exception {
    adapter.stop();
  }

  @Test @Order(1)
  void queuesAreCreatedBoundAndCarryMessages() throws Exception {
    assertNotNull(jndi.lookup("jms_provider/TopicConnectionFactory"));
    Destination added = adapter.addDestination("orders", "javax.jms.Queue", "orders");
    assertTrue(onBroker("orders"));
    // Adding the same queue again returns an equal destination rather than failing.
    assertEquals(added, adapter.addDestination("orders", "javax.jms.Queue", "orders"));
    ConnectionFactory factory = (ConnectionFactory) jndi.lookup("jms_provider/QueueConnectionFactory");
    try (javax.jms.Connection connection = factory.createConnection()) {
      connection.start();
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      Destination queue = (Destination) jndi.lookup("jms_provider/orders");
      session.createProducer(queue).send(session.createTextMessage("one"));
      assertEquals("one", ((javax.jms.TextMessage) session.createConsumer(queue).receive(5000)).getText());
    }
  }

  @Test @Order(2)
  void topicsAreBoundOnly() throws Exception {
    Destination news = adapter.addDestination("news", "javax.jms.Topic", "news");
    assertEquals(news, adapter.addDestination("news", "javax.jms.Topic", "news"));
    assertEquals(news, jndi.lookup("jms_provider/news"));
    // A topic is only bound in JNDI; the broker holds no destination for it.
    assertFalse(onBroker("news"));
  }

  @Test @Order(3)
  void removedDestinationsLeaveBrokerAndNames() throws Exception {
    adapter.removeDestination("orders");
    adapter.removeDestination("news");
    assertFalse(onBroker("orders"));
    assertThrows(NameNotFoundException.class, () -> jndi.lookup("jms_provider/orders"));
    assertThrows(NameNotFoundException.class, () -> jndi.lookup("jms_provider/news"));
    // Removing a destination that is already gone throws JMSException.
    assertThrows(JMSException.class, () -> adapter.removeDestination("orders"));
  }

  @Test @Order(4)
  void factoryNamesAreKnownForTCPIPOnly() throws Exception {
    assertEquals("QueueConnectionFactory", adapter.getConnectionFactoryName("TCPIP", 1));
    assertEquals("TopicConnectionFactory", adapter.getConnectionFactoryName("TCPIP", 2));
    // Only TCPIP with type 1 or 2 has a name; any other type or protocol throws.
    assertThrows(JMSException.class, () -> adapter.getConnectionFactoryName("TCPIP", 3));
    assertThrows(JMSException.class, () -> adapter.getConnectionFactoryName("SSL", 1));
  }

  @Test @Order(5)
  void stopShutsTheBrokerDown() throws Exception {
    adapter.stop();
    // Binding the port again proves the broker released it.
    new ServerSocket(Integer.parseInt(port)).close();
  }

  @Test
  void aBrokerThatCannotStartFailsTheStart() throws Exception {
    SonicMQAdapter failing = new SonicMQAdapter();
    try (ServerSocket taken = new ServerSocket(0)) {
      failing.setHost("localhost");
      failing.setPort(String.valueOf(taken.getLocalPort()));
      failing.init();
      // The test's own socket holds the port, so start must fail with JMSException within 20
      // seconds instead of hanging.
      assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(JMSException.class, failing::start));
    } finally {
      // stop runs even though start failed.
      failing.stop();
    }
  }

  @Test
  void absoluteClassPathEntriesAreLoaded(@TempDir File dir) throws Exception {
    // An absolute directory on the class path makes its files resources of the adapter's loader.
    new File(dir, "broker.ini").createNewFile();
    SonicMQAdapter loading = new SonicMQAdapter();
    loading.setClassPath(dir.getAbsolutePath());
    loading.init();
    assertNotNull(loading.getClassLoader().getResource("broker.ini"));
    loading.stop();
  }

  @Test
  void withoutAutoStartItUsesARunningBroker() throws Exception {
    String other = freePort();
    SonicMQAdapter alone = start(other, false);
    // Without autoStart and with nothing listening, no broker manager exists and addDestination
    // fails.
    assertNull(alone.getBrokerManager());
    SonicMQAdapter none = alone;
    assertTimeoutPreemptively(Duration.ofSeconds(10),
      () -> assertThrows(JMSException.class, () -> none.addDestination("jobs", "javax.jms.Queue", "jobs")));
    alone.stop();
    // A broker started apart from any adapter lets a new non-auto-start adapter connect. The
    // finally block stops that broker through the registry and waits until it has stopped.
    Broker broker = new Broker("localhost", other);
    broker.start();
    try {
      alone = start(other, false);
      assertTrue(alone.getBrokerManager().isConnected());
      alone.addDestination("jobs", "javax.jms.Queue", "jobs");
      alone.stop();
    } finally {
      BrokerService service = BrokerRegistry.getInstance().lookup("localhost:" + other);
      service.stop();
      service.waitUntilStopped();
    }
  }
}
