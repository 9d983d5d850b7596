/*
 * Delivers messages in-process. send walks the consumers and, for each open consumer whose
 * destination is the same object, either calls its onMessage on the sender's thread or adds the
 * message to that consumer's queue, keyed by client id, for retrieveMessage to poll. start, stop
 * and close drive a monitor that blockIfConnectionStopped waits on.
 */
package jrun.jms.core.client;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;

import jrun.jms.core.message.MessageImpl;

/**
 * A session that hands each message sent to a destination to the consumers on it: to the
 * listener-registered ones through onMessage, to the others through retrieveMessage.
 */
public class JmsSession {

  private final boolean _transacted;
  /**
   * Copy-on-write lists let send iterate over a snapshot while consumers are added or removed,
   * including the removals send makes itself.
   */
  private final List<JmsMessageConsumer> _consumers = new CopyOnWriteArrayList<>();
  private final List<JmsMessageConsumer> _listeners = new CopyOnWriteArrayList<>();
  private final Map<Long, Queue<MessageImpl>> _pending = new ConcurrentHashMap<>();
  /**
   * Guarded by the createConsumer lock; ids start at 1.
   */
  private long _lastClientId = 0;
  private volatile boolean _stopped = false;
  private volatile boolean _closing = false;

  public JmsSession(boolean transacted) {
    _transacted = transacted;
  }

  public synchronized MessageConsumer createConsumer(final JmsDestination destination) throws JMSException {
    JmsMessageConsumer consumer = new JmsMessageConsumer(this, ++_lastClientId, null) {
      public JmsDestination getJmsDestination() {
        return destination;
      }
    };
    // The queue is added before the consumer is listed, because send calls add on the result of
    // _pending.get and would fail on a listed consumer with no queue.
    _pending.put(consumer.getClientId(), new ConcurrentLinkedQueue<>());
    _consumers.add(consumer);
    return consumer;
  }

  public void send(JmsDestination destination, MessageImpl message) throws JMSException {
    // Set once per send, before any delivery, so every consumer gets the same message object with
    // the same timestamp.
    message.setLongProperty("JMSXRcvTimestamp", System.currentTimeMillis());
    for (JmsMessageConsumer consumer : _consumers) {
      // Closed consumers are pruned here, and any messages still queued for them are dropped.
      if (consumer.isClosed()) {
        _consumers.remove(consumer);
        _listeners.remove(consumer);
        _pending.remove(consumer.getClientId());
      } else if (consumer.getJmsDestination() == destination) {
        // An exception from onMessage ends the loop and reaches the caller of send.
        if (_listeners.contains(consumer)) consumer.onMessage(message);
        else _pending.get(consumer.getClientId()).add(message);
      }
    }
  }

  void setMessageListener(JmsMessageConsumer consumer) {
    _listeners.add(consumer);
  }

  void removeMessageListener(JmsMessageConsumer consumer) {
    _listeners.remove(consumer);
  }

  MessageImpl retrieveMessage(long clientId) {
    Queue<MessageImpl> pending = _pending.get(clientId);
    // Null both for an empty queue and for an unknown or pruned client id.
    return pending == null ? null : pending.poll();
  }

  public synchronized void start() {
    _stopped = false;
    notifyAll();
  }

  public void stop() {
    // No notify is needed: stopping only makes later blockIfConnectionStopped calls wait.
    _stopped = true;
  }

  synchronized void blockIfConnectionStopped() {
    while (_stopped && !_closing) {
      // An interrupt ends the wait even if the session is still stopped.
      try { wait(); } catch (InterruptedException e) { return; }
    }
  }

  public boolean isStopped() {
    return _stopped;
  }

  public boolean isClosing() {
    return _closing;
  }

  public boolean getTransacted() {
    return _transacted;
  }

  /**
   * Marks the session closing, which ends blocked receives, then closes its consumers.
   */
  public void close() throws JMSException {
    // The closing flag is set first, so threads blocked in blockIfConnectionStopped wake and
    // return before the consumers close.
    synchronized (this) {
      _closing = true;
      notifyAll();
    }
    for (JmsMessageConsumer consumer : _consumers) consumer.close();
    _consumers.clear();
    _pending.clear();
  }
}
