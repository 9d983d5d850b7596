package jrun.jms.adapter;

/**
 * Management interface of the adapter: where its broker listens and whether it starts it.
 */
public interface SonicMQAdapterMBean {

  String getHost();

  void setHost(String host);

  String getPort();

  void setPort(String port);

  boolean getAutoStart();

  void setAutoStart(boolean autoStart);
}
