// Stand-in for the broker's client class of this name: ActiveMQ's factory for the given tcp:// URL.
package progress.message.jclient;

import org.apache.activemq.ActiveMQConnectionFactory;

public class TopicConnectionFactory extends ActiveMQConnectionFactory {

  public TopicConnectionFactory(String brokerUrl) {
    super(brokerUrl);
  }
}
