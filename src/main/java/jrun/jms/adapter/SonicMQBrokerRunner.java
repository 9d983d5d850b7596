package jrun.jms.adapter;

import progress.message.broker.Broker;

import jrunx.util.RB;

/**
 * Runs the adapter's broker on Host:Port for as long as it is up. With doReflect the broker class
 * is loaded by name through the thread's context class loader.
 */
class SonicMQBrokerRunner implements Runnable {

  private final SonicMQAdapter m_adapter;
  private final boolean m_doReflect;

  SonicMQBrokerRunner(SonicMQAdapter adapter, boolean doReflect) {
    m_adapter = adapter;
    m_doReflect = doReflect;
  }

  public void run() {
    try {
      Class _class = m_doReflect
        ? Thread.currentThread().getContextClassLoader().loadClass(SonicMQAdapter.BROKER_CLASS)
        : Broker.class;
      Object _broker = _class.getConstructor(String.class, String.class)
        .newInstance(m_adapter.getHost(), m_adapter.getPort());
      _class.getMethod("start").invoke(_broker);
      m_adapter.setBrokerStarted();
      _class.getMethod("waitUntilStopped").invoke(_broker);
    } catch (Exception e) {
      m_adapter.logError(RB.getString(m_adapter, "SonicMQAdapter.BrokerFailed", e));
    }
  }
}
