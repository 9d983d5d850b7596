// Stand-in for the broker: a non-persistent ActiveMQ broker on host:port, named "host:port".
package progress.message.broker;

import org.apache.activemq.broker.BrokerService;

public class Broker {

  private final BrokerService m_service = new BrokerService();

  public Broker(String host, String port) throws Exception {
    m_service.setBrokerName(host + ":" + port);
    m_service.setPersistent(false);
    m_service.setUseJmx(false);
    m_service.setUseShutdownHook(false);
    m_service.addConnector("tcp://" + host + ":" + port);
  }

  public void start() throws Exception {
    m_service.start();
    m_service.waitUntilStarted();
  }

  public void waitUntilStopped() {
    m_service.waitUntilStopped();
  }

  /** Runs a broker on its own: Broker host port. */
  public static void main(String[] args) throws Exception {
    Broker broker = new Broker(args[0], args[1]);
    broker.start();
    broker.waitUntilStopped();
  }
}
