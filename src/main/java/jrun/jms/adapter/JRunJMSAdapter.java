package jrun.jms.adapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jrunx.logger.Logger;
import jrunx.logger.LoggerService;

/**
 * Base of the JMS adapters: their HomeDir and ClassPath settings, their log, and a background
 * thread for scheduled work, which stop() ends.
 */
public abstract class JRunJMSAdapter {

  private String m_homeDir = null;
  private String m_classPath = null;
  private ScheduledExecutorService m_scheduler = null;

  public String getHomeDir() {
    return m_homeDir;
  }

  public void setHomeDir(String homeDir) {
    m_homeDir = homeDir;
  }

  public String getClassPath() {
    return m_classPath;
  }

  public void setClassPath(String classPath) {
    m_classPath = classPath;
  }

  public void init() throws Exception {
    m_scheduler = Executors.newSingleThreadScheduledExecutor();
  }

  public void stop() throws Exception {
    if (m_scheduler != null) m_scheduler.shutdownNow();
  }

  protected Logger getLogger() {
    return LoggerService.createDefaultLogger();
  }

  /**
   * Runs the runnable once, after the delay in milliseconds.
   */
  protected void scheduleRunnable(Runnable runnable, long ms) {
    m_scheduler.schedule(runnable, ms, TimeUnit.MILLISECONDS);
  }
}
