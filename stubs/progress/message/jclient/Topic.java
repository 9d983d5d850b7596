// Stand-in for the broker's client class of this name: an ActiveMQ topic of the given name.
package progress.message.jclient;

import org.apache.activemq.command.ActiveMQTopic;

public class Topic extends ActiveMQTopic {

  public Topic(String name) {
    super(name);
  }
}
