package jrun.jms.core.message;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.activemq.command.ActiveMQMessage;

/**
 * A JMS message with a unique id. Its header fields and properties are those of ActiveMQ's
 * message.
 */
public class MessageImpl extends ActiveMQMessage {

  private static final AtomicLong m_lastId = new AtomicLong();
  private final long m_id = m_lastId.incrementAndGet();

  public long getId() {
    return m_id;
  }
}
