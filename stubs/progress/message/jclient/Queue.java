// Stand-in for the broker's client class of this name: an ActiveMQ queue of the given name.
package progress.message.jclient;

import org.apache.activemq.command.ActiveMQQueue;

public class Queue extends ActiveMQQueue {

  public Queue(String name) {
    super(name);
  }
}
