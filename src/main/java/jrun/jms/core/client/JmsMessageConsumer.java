package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.util.UUID;

import jrunx.logger.Logger;
import jrunx.logger.LoggerService;
import jrunx.util.RB;

/**
 * Base consumer. It registers itself with the session as the listener and forwards to the user's
 * listener; without a listener, messages are polled through retrieveMessage().
 */
public abstract class JmsMessageConsumer 
              implements MessageListener, MessageConsumer {

  private MessageListener _messageListener = null;
  protected JmsSession _session = null;
  private String _selector = null;
  private boolean _closed = true;
  private String _consumerId = null;
  private long _clientId = -1;
  private long _listenerSetTimestamp = 0;
  private long _lastMessageDelivered = -1;

  /**
   * Constructor
   */
  JmsMessageConsumer(JmsSession session, 
                     long clientId, 
                     String selector) throws JMSException {

    // A null session is rejected. Each consumer gets a fresh id and starts open.
    if(session != null) {
      _session = session;
      _clientId = clientId;
      _selector = selector;
      _consumerId = UUID.next();
      _closed = false;
    } else {
      throw new JMSException(RB.getString(this, "jms.msgconsumer.SessionCannotBeNull"));
    }
  }

  public boolean isClosed() {
    return _closed;
  }

  public String getConsumerId() {
    return _consumerId;
  }

  public long getClientId() {
    return _clientId;
  }

  public String getMessageSelector() throws JMSException {
    return _selector;
  }

  public MessageListener getMessageListener() throws JMSException {
    return _messageListener;
  }

  public void setMessageListener(MessageListener listener) throws JMSException {

    //if closed throw exception
    if(_closed) {
      throw new javax.jms.IllegalStateException(RB.getString(this, "jms.msgconsumer.UsingClosedSession"));
    }

    // The first non-null listener records the set time and registers this consumer with the
    // session. Replacing a listener only swaps the target, and null unregisters it. Either way the
    // delivery marker is reset to -1.
    if(listener != null)  {
      if(_messageListener == null) {
        _listenerSetTimestamp = System.currentTimeMillis();
        _messageListener = listener;
        _session.setMessageListener(this);
      } else {
        _messageListener = listener;
      }
    } else {
      if(_messageListener != null) {
        //remove current MessageListener from session
        _session.removeMessageListener(this);
        _messageListener = listener;
      }
    }

    _lastMessageDelivered = -1;
  }

  public synchronized Message receive() throws JMSException {

    Message message = null;

    //if closed throw exception
    if(_closed) {
      throw new javax.jms.IllegalStateException(RB.getString(this, "jms.msgconsumer.UsingClosedSession"));
    }

    //Check if connections are stopped. If so, wait until they restore
    _session.blockIfConnectionStopped();

    // Polls once a second until a message arrives, the consumer closes, the session starts
    // closing, or the thread is interrupted; all but the first return null. The wait releases
    // this consumer, so close() can run and wake it.
    if (_messageListener == null) {
      do {
        if(_closed) {
          break;
        }

        //Retrieve message for this consumer
        if ((message = retrieveMessage()) != null) {            
          break;
        }

        // Wait a bit
        if (!_session.isClosing()) {
          try { wait(1000); } catch(InterruptedException e) { Thread.currentThread().interrupt(); break; } 
        } else {
        	message = null;
        	break;
        }

      } while (true);

    } else {
      throw new JMSException( RB.getString(this, "jms.msgconsumer.CannotReceiveListenerDefined"));
    }

    return message;
  }

  public synchronized Message receiveNoWait() throws JMSException {

    Message message = null;

    if (_messageListener == null)  {
      //if this consumer is closed
      if(_closed) {
        throw new javax.jms.IllegalStateException(RB.getString(this, "jms.msgconsumer.UsingClosedSession"));
      }
	    
      //if connection is not stopped try and retrieve a message
      if(!_session.isStopped()) {
        message = retrieveMessage();
      }
    } else {
      throw new JMSException(RB.getString(this, "jms.msgconsumer.CannotReceiveListenerDefined"));
    }
    
    return message;
  }

  public synchronized Message receive(long timeout) throws JMSException {

    Message message = null;
    // The timeout is cut to whole seconds, with one retrieval per second. For example, 2500 ms
    // gives 2 tries over about 2 s, and 1 to 999 ms gives one try plus a 1 s wait. A timeout of
    // zero waits without limit. An interrupt ends the wait with the interrupt status kept.
    long seconds = timeout / 1000;

    //if closed throw exception
    if(_closed) {
      throw new javax.jms.IllegalStateException(RB.getString(this, "jms.msgconsumer.UsingClosedSession"));
    }

    if (_messageListener == null) {
      do {
        //stop if closed
        if(_closed) {
          break;
        }
	      
        // if not stopped, try and retrieve a messagae
        if ((!_session.isStopped()) && (message = retrieveMessage()) != null) {            
          break;
        }
        
        // Wait a bit
        if (!_session.isClosing()) {
          try { wait(1000); if (timeout != 0 && (seconds -= 1) <= 0) break;} catch(InterruptedException e) { Thread.currentThread().interrupt(); break; } 
        } else {
        	message = null;
        	break;
        }
      } while (true);

    } else {
      throw new JMSException(RB.getString(this, "jms.msgconsumer.CannotReceiveListenerDefined"));
    }

    return message;
  }

  
  /**
   * Close consumer
   */
  public synchronized void close() throws JMSException {

    // Repeated close calls do nothing. notifyAll wakes threads waiting on this consumer.
    if (!_closed) {
      _closed = true;
      notifyAll();
      //global cleanup
      _messageListener = null;
      _session = null;
      _selector = null;
      _consumerId = null;
    }
  }

  public synchronized void destroy() throws JMSException {
    // Unlike close, this runs even when already closed and keeps the consumer id.
    _closed = true;
    notifyAll();
    _messageListener = null;
    _session = null;
    _selector = null;
  }

  public synchronized void onMessage(Message message)  {
    
    try {
      if (_messageListener != null) {
        // Messages received before the listener was set are dropped.
        long rcvd = message.getLongProperty("JMSXRcvTimestamp");
        if (rcvd < _listenerSetTimestamp)
          return;

        // The message must be a MessageImpl.
        _lastMessageDelivered = ((MessageImpl) message).getId();

        if (_session.getTransacted()) {
          _messageListener.onMessage(message);
        } else {
          _messageListener.onMessage(message);
        }
      }
    } catch (JMSException ex) {
      // JMSExceptions are logged, not propagated. Runtime exceptions from the listener still
      // propagate.
      getLogger().logError( RB.getString(this, "jms.msgconsumer.OnMessageError",ex.getLocalizedMessage()) );
    }
  }
  
  /**
   * Retrieve message for this consumer
   */
  public Message retrieveMessage() throws JMSException {
    // Returns null without touching the session while it is closing.
    if (_session.isClosing()) return null;

    MessageImpl message = _session.retrieveMessage(_clientId);

    if (message != null) {
      _lastMessageDelivered = message.getId();
    }

    return message;
  }

  public long getLastMessageDelivered() {
    return _lastMessageDelivered;
  }

  abstract public JmsDestination getJmsDestination();

  protected Logger getLogger() {
    // A new default logger is created on each call.
    return LoggerService.createDefaultLogger();
  }
}
