/*
 * Connects the adapter's broker manager and reports the result to the adapter's log.
 */
package jrun.jms.adapter;

import jrunx.util.RB;

/**
 * Connects the adapter's BrokerManager, with the adapter's class loader as context loader.
 */
class SonicMQBrokerManager implements Runnable {

  private final SonicMQAdapter m_adapter;

  SonicMQBrokerManager(SonicMQAdapter adapter) {
    m_adapter = adapter;
  }

  public void run() {
    // Set before connect so connect runs with it. It stays set on the thread after run returns.
    Thread.currentThread().setContextClassLoader(m_adapter.getClassLoader());
    try {
      m_adapter.getBrokerManager().connect();
      m_adapter.logInfo(RB.getString(m_adapter, "SonicMQAdapter.BrokerManagerConnected"));
    } catch (Exception e) {
      m_adapter.logError(RB.getString(m_adapter, "SonicMQAdapter.BrokerManagerFailed", e));
    }
  }
}
