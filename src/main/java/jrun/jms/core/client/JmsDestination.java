package jrun.jms.core.client;

import javax.jms.Destination;

/**
 * A destination of a JmsSession; consumers match it by identity.
 */
public class JmsDestination implements Destination {

  private final String _name;

  public JmsDestination(String name) {
    _name = name;
  }

  public String toString() {
    return _name;
  }
}
