// Stand-in for the broker's admin tool: an ActiveMQ connection that creates and deletes queues,
// and shuts down a broker of this process.
package progress.message.tools;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.DestinationInfo;

public class BrokerManager {

  private final String m_url;
  private final String m_user;
  private final String m_password;
  private ActiveMQConnection m_connection = null;

  /** url is "host:port"; the owner is not used here. */
  public BrokerManager(Runnable owner, String url, String user, String password) {
    m_url = url;
    m_user = user;
    m_password = password;
  }

  public synchronized void connect() throws JMSException {
    ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://" + m_url);
    m_connection = (ActiveMQConnection) factory.createConnection(m_user, m_password);
    m_connection.start();
  }

  public boolean isConnected() {
    return m_connection != null && !m_connection.isClosed();
  }

  /** Creates the queue; the flags and sizes are the real tool's and are not used here. */
  public void setQueue(String name, boolean global, boolean exclusive, int maxSize, int saveThreshold, int maxMessageSize) throws JMSException {
    m_connection.syncSendPacket(new DestinationInfo(m_connection.getConnectionInfo().getConnectionId(),
                                                    DestinationInfo.ADD_OPERATION_TYPE, new ActiveMQQueue(name)));
  }

  public void deleteQueue(String name) throws JMSException {
    m_connection.destroyDestination(new ActiveMQQueue(name));
  }

  public void shutdownBroker() throws Exception {
    if (m_connection != null) m_connection.close();
    BrokerService broker = BrokerRegistry.getInstance().lookup(m_url);
    if (broker != null) {
      broker.stop();
      broker.waitUntilStopped();
    }
  }
}
