package jrun.jms;

/**
 * The JNDI names of a destination: its own name, and the adapter's "jms_provider/" name.
 */
public class JMSAdminHelper {

  public static String getDestinationJndiName(String name, boolean isQueue) {
    return name;
  }

  public static String getProviderDestinationName(String name, boolean isQueue) {
    return "jms_provider/" + name;
  }
}
