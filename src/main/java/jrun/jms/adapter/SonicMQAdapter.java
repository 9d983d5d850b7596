package jrun.jms.adapter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import jrun.jms.JMSAdminHelper;
import jrun.naming.JndiSecurityHelper;

import jrunx.util.ContextUtil;
import jrunx.util.RB;

import progress.message.jclient.Queue;
import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.Topic;
import progress.message.jclient.TopicConnectionFactory;
import progress.message.tools.BrokerManager;

/**
 * JRun JMS adapter for SonicMQ. It optionally runs the broker in its own thread (AutoStart),
 * creates queues through a BrokerManager, and binds connection factories and destinations in JNDI
 * under the "jms_provider/" prefix.
 */
public class SonicMQAdapter 
     extends JRunJMSAdapter 
  implements SonicMQAdapterMBean  {

  private static final String PROVIDER_NAME = "SonicMQ";
  private static final String PROVIDER_VERSION = "3.5";

  static final String BROKER_CLASS = "progress.message.broker.Broker";
  private static final String DEFAULT_BROKER_INIFILE = "broker.ini";
  private static final String DEFAULT_BROKER_URL = "localhost:2506";
  private static final String DEFAULT_ADMIN_USER = "Administrator";
  private static final String DEFAULT_ADMIN_PASSWORD = "Administrator";
  private static final String DEFAULT_EVENT = "all";

  private boolean DoReflect = false;
  private String Port = null;
  private String Host = null;
  private boolean AutoStart = true;
  private URL[] m_sonicUrls = null;
  private URLClassLoader m_classLoader = null;
  private BrokerManager m_brokerManager = null;
  private Thread m_th = null;
  private volatile boolean m_brokerStarted = false;
  private ArrayList m_queueCache = new ArrayList();
  private ArrayList m_topicCache = new ArrayList();

  public String getHost() {
    return Host;
  }

  public void setHost(String host) {
    Host = host;
  }

  public void setPort(String port) {
    this.Port=port;
  }

  public String getPort() {
    return Port;
  }
	
  /**
   * Return the vendor version
   */
  public String getProviderVersion() {
    return PROVIDER_VERSION;
  }

  /**
   * Return the vendor of this JMS service	
   */
  public String getProviderName() {
    return PROVIDER_NAME;
  }

  public boolean getAutoStart() {
    return AutoStart;
  }
  
  public void setAutoStart(boolean bAutoStart) {
    AutoStart = bAutoStart;
  }
  
  protected URLClassLoader getClassLoader() {
    return this.m_classLoader;
  }

  protected void setBrokerStarted() {
    this.m_brokerStarted = true;
  }

  protected BrokerManager getBrokerManager() {
    return this.m_brokerManager;
  }
	
  /**
   * Only the "TCPIP" transport is accepted. Type 1 maps to the queue factory name and 2 to the
   * topic factory name; any other type throws. bindConnectionFactories relies on these names.
   */
  public String getConnectionFactoryName(String transport, int type) throws JMSException
  {
    String _factoryName = null;

    if (transport.equals("TCPIP")) {
      if (type == 1)
        _factoryName = "QueueConnectionFactory";
      else if (type == 2) 
        _factoryName = "TopicConnectionFactory";
      else
        throw new JMSException(RB.getString(this, "SonicMQAdapter.UnsupportedConnectionFactoryType", new Integer(type)));
    }
    else throw new JMSException(RB.getString(this, "SonicMQAdapter.InvalidTransport", transport));

    return _factoryName;
  }
	
  public boolean hasXASupport() {
    return false;
  }

  /**
   * Create a destination and bind it the JNDI
   *
   * @param name the destination name
   * @param type the destination type
   * @param jndiName the JNDI name for this destination
   *
   * @return the destination
   *
   * @exception JMSException if the destination could not be created
   */
  public Destination addDestination(String name, String type, String jndiName) throws JMSException {
 
    Object _destination = null;

    if ("javax.jms.Queue".equals(type)) {
      synchronized (this.m_queueCache) {
      	// The cache makes sure each queue name is set up on the broker once. The membership check
      	// and the add happen under the same lock.
      	_destination = new Queue(name);
      	if (!this.m_queueCache.contains(name)) {

          // Blocks, polling every 2 seconds, until the broker is flagged as started and a
          // connected BrokerManager exists. Without AutoStart, a manager left null after a failed
          // connect fails the setup instead.
          try 
            {
              //need to check if BM is connected properly.
              while (this.m_brokerStarted == false || this.m_brokerManager == null || this.m_brokerManager.isConnected() == false) 
                {
                  if (!this.AutoStart && this.m_brokerStarted && this.m_brokerManager == null)
                    throw new JMSException(RB.getString(this, "SonicMQAdapter.NoRunningSonic"));
                  getLogger().logInfo(RB.getString(this, "SonicMQAdapter.WaitingForBrokerStartUp") );
            
                  try {Thread.sleep(2000);} catch(Exception e) {}
                }
          	
              // Concurrent setQueue calls are serialized on the manager instance.
              synchronized (this.m_brokerManager) {
                this.m_brokerManager.setQueue(name, false, false, 1200, 1400, 1000);
              }
      	} catch (Exception ex) {
				
              JMSException jmse = new JMSException(RB.getString(this, "SonicMQAdapter.FailToSetUpQueue", ex.getMessage()));
              jmse.setLinkedException(ex);

              throw jmse;
				
            }

      	  // The name is cached only after setQueue succeeded, so a failed setup is attempted again
      	  // on the next call.
      	  this.m_queueCache.add(name);
      	}
      }
    }
    else if ("javax.jms.Topic".equals(type)) {
      synchronized (this.m_topicCache) {
      	_destination = new Topic(name);
      	if (!this.m_topicCache.contains(name)) {
      	  this.m_topicCache.add(name);
      	}
      }
    }

    //Bind to JNDI
    try {
      Context _ctx = JndiSecurityHelper.getInitialContext(null);
      // For example, jndiName "orders" is bound as "jms_provider/orders". rebind replaces any
      // existing binding.
      jndiName = "jms_provider/" + jndiName;
      ContextUtil.rebind(_ctx, jndiName , _destination);

      return (Destination) _destination;		
    } catch (NamingException ne) {					
      JMSException jmse = new JMSException(RB.getString(this, "SonicMQAdapter.FailToBindDestination", ne.getMessage()));
      jmse.setLinkedException(ne);
      throw jmse;
    }
  }

  /**
   * Remove a destination
   *
   * @param name the destination name
   *
   * @exception JMSException if the destination could not be removed
   */
  public void removeDestination(String name) throws JMSException {

    boolean _isQueue = false;
		
    // The queue cache is checked first, so a name held in both caches is handled as a queue.
    if (this.m_queueCache.contains(name)) {
      synchronized (this.m_queueCache) {

        try {
                    
          // The name leaves the cache only if the broker delete succeeds. On failure only the
          // cause's message is kept, with no linked exception.
          this.m_brokerManager.deleteQueue(name);
          this.m_queueCache.remove(name);
        } catch (Exception ex) {
          throw new JMSException(ex.getMessage());
        }

        _isQueue = true;
      }
    } else if (this.m_topicCache.contains(name)) {
      synchronized (this.m_topicCache) {
        this.m_topicCache.remove(name);
      }
    } else {
      throw new JMSException(RB.getString(this, "SonicMQAdapter.FailToRemoveDestination", name));
    }

    //Unbind from JNDI
    try {
      Context _ctx = JndiSecurityHelper.getInitialContext(null);

      //Unbind JNDI name
      try {
        // A missing binding is ignored so the other name is still unbound. Any other
        // NamingException aborts and is wrapped.
        String _jndiName = JMSAdminHelper.getDestinationJndiName(name, _isQueue);
        ContextUtil.unbind(_ctx, _jndiName);
      } catch (NameNotFoundException nnfe) {
      }

      //Unbind Provider JNDI name
      try {
        String _providerJndiName = JMSAdminHelper.getProviderDestinationName(name, _isQueue);
        ContextUtil.unbind(_ctx, _providerJndiName);
      } catch (NameNotFoundException nnfe) {
      }
    } catch (NamingException ne) {
      JMSException jmse = new JMSException(RB.getString(this, "SonicMQAdapter.FailToUnbindDestination", name, ne.getMessage()));
      jmse.setLinkedException(ne);
      throw jmse;
    }  		
  } // end of removeDestination()

  /**
   * Get the adapter configuration
   *
   * @return the adapter configuration
   */
  public Object getAdapterConfiguration() {
    return new Object();
  }

  /**
   * Configure the adapter (does nothing)
   */
  public void loadAdapterConfiguration() {
  }

  /**
   * Get the default configuration file for this JMS service	
   *
   * @return the default configuration file
   */
  public String getDefaultConfigFileName() {
    return getHomeDir() + java.io.File.separator + DEFAULT_BROKER_INIFILE;
  }

  /**
   * Initialize the adapter	
   *
   * @exception Exception 
   */
  public void init() throws Exception {
    super.init();
    
    // Each classpath entry becomes a URL. The loader's parent is the current context loader, and
    // run() and initializeBrokerManager install it as the context loader.
    m_sonicUrls = getURLs(getClassPath());
    m_classLoader = new URLClassLoader(m_sonicUrls, Thread.currentThread().getContextClassLoader());
   
  } // end of init()

  /**
   * Start up the adapter	
   *
   * @exception Exception 
   */
  public void start() throws Exception {	
	
    // run() returns once the broker is flagged started (when DoReflect is false), so the factories
    // are bound afterwards.
    this.run();
	
    this.bindConnectionFactories();
  }

  /**
   * Shut down the adapter	
   *
   * @exception Exception 
   */
  public void stop() throws Exception {	
    try {
      // The broker is shut down only in AutoStart mode, where this adapter launched it.
      if (AutoStart && m_brokerManager != null) 
        m_brokerManager.shutdownBroker();
			
      //need to find out better way of stopping thread
      if (m_th != null && m_th.isAlive() == true) {
        // Failures while stopping are only logged, so super.stop() always runs.
        m_th.stop();
      }
    } catch(Exception e) {
      getLogger().logError(RB.getString(this, "SonicMQAdapter.FailToShutDownGracefully", e));
    }
    super.stop();
  } // end of stop()

  /**
   * Start the broker thread if AutoStart is set and initialize the broker manager
	*/
  private void run() throws Exception {
    
    try {
      // With DoReflect, broker classes are loaded through m_classLoader by way of the context
      // loader of this thread and of the broker thread.
      if (this.DoReflect) {
        //Swizzle classloader. 		
        Thread.currentThread().setContextClassLoader(m_classLoader);
      }
	  
      if (this.AutoStart) {
        m_th = new Thread(new SonicMQBrokerRunner(this, this.DoReflect));
			
        if (this.DoReflect) {
          //Swizzle classloader. Only when reflecting
          m_th.setContextClassLoader(m_classLoader);
        }
			
        //Start up thread with Sonic Broker
        m_th.start();
      } else {
        //Dummy out
        //Need to define a protocol to close if not AutoStart
        this.setBrokerStarted();
      }
		
      //Make sure Broker is up
      while ( (false == this.DoReflect) && this.m_brokerStarted == false ) {
        // Waits in 2-second steps until the runner calls setBrokerStarted(), and fails if the
        // runner ended without it. Without AutoStart the flag is already set, so this loop does
        // not wait.
        if (!m_th.isAlive() && !this.m_brokerStarted)
          throw new JMSException(RB.getString(this, "SonicMQAdapter.BrokerNotStarted"));
        getLogger().logInfo(RB.getString(this, "SonicMQAdapter.StartingUp") );
      			
        try {Thread.sleep(2000);} catch(Exception e) {}
      }
		
      //Initialize Broker Manager pointing to broker URL
      this.initializeBrokerManager();
    } catch(Error e) {
      // Errors and exceptions are printed and thrown on, so start() binds no connection factories
      // if broker startup failed.
      System.out.println(e);
      throw e;
    } catch(Exception ex) {
      ex.printStackTrace();
      System.out.println("ex=" + ex);
      throw ex;
    }
  }  	

  private URL[] getURLs(String cp) throws MalformedURLException {

    URL[] _urls = null;
    ArrayList _urlList = new ArrayList();
		
    if (cp != null) {
      StringTokenizer _st = new StringTokenizer(cp, ";", false);
			
      while (_st.hasMoreTokens()) {
        // Entries are split on ';' on every platform. On Unix, "a/b.jar;/c" gives "file:/a/b.jar"
        // and "file:/c". A null cp gives an empty array.
        String _urlString = new File(java.io.File.separator + _st.nextToken()).toURI().toString();
        _urlList.add(new URL(_urlString));
      }
    }
		
    int _size = _urlList.size();
    _urls = new URL[_size];
		
    for (int i = 0; i < _size; i++) {
      _urls[i] = (URL) _urlList.get(i);
    }
		
    return _urls;
  } // end of getURLs()

  /**
   * Initialize a BrokerManager pointing to the broker URL
	*
	* @exception Exception
	*/
  private void initializeBrokerManager() throws Exception {
    // Unlike run(), this sets the context loader regardless of DoReflect.
    Thread.currentThread().setContextClassLoader(this.m_classLoader);

    SonicMQBrokerManager _brManagerRunner = new SonicMQBrokerManager(this);

    // The broker address is "Host:Port" and the admin credentials are the fixed defaults.
    m_brokerManager = new BrokerManager(_brManagerRunner, 
                                        Host + ":" + Port, 
                                        DEFAULT_ADMIN_USER, 
                                        DEFAULT_ADMIN_PASSWORD);
		
    if (m_brokerManager == null)
      getLogger().logError(RB.getString(this, "SonicMQAdapter.FailToInitializeManager"));
    // Without AutoStart, the manager connects to an already running broker right away; on failure
    // it is set to null. With AutoStart, the runner is scheduled 5000 ms later so the broker has
    // time to accept connections.
    if (!AutoStart) {
      if (!m_brokerManager.isConnected()) {
        try {
          m_brokerManager.connect();
        } catch (Exception e) {
          getLogger().logError(RB.getString(this, "SonicMQAdapter.NoRunningSonic"));
          _brManagerRunner = null;
          m_brokerManager = null;
        }
      }
    } else {
    	// We need to give time to the BM to be able to connect. 5 secs
      scheduleRunnable(_brManagerRunner, 5 * 1000);
    }
  } // end of initializeBrokerManager()

  /**
   * Bind destinations configured to JNDI	
   *
   * @exception JMSException if any of the destinations could not be bound to JNDI
   */
  public void bindDestinations() throws JMSException {
  }

  /**
   * Bind Connection Factories	
   *
   * @exception JMSException if any of the Connection Factories could not be bound to JNDI
   */
  public void bindConnectionFactories() throws JMSException {

    String _cfn = null; //connectionFactoryName
    String _brokerUrl = "tcp://" + Host + ":" + Port;

    TopicConnectionFactory _topicFactory = new TopicConnectionFactory (_brokerUrl);
    QueueConnectionFactory _queueFactory = new QueueConnectionFactory (_brokerUrl);

    //Bind to JNDI
    Context _ctx = null;
		
    try {
      _ctx = JndiSecurityHelper.getInitialContext(null);
			
      // Binds "jms_provider/QueueConnectionFactory" and then
      // "jms_provider/TopicConnectionFactory". If the first bind fails, the second is skipped, and
      // the failing name is logged and thrown.
      _cfn = "jms_provider/" + getConnectionFactoryName("TCPIP", 1);
      ContextUtil.rebind(_ctx, _cfn, _queueFactory );
			
      _cfn = "jms_provider/" + getConnectionFactoryName("TCPIP", 2); 
      ContextUtil.rebind(_ctx, _cfn, _topicFactory );
    } catch(Exception e) {
      getLogger().logError( RB.getString(this, "SonicMQAdapter.FailToBindConnectionFactory", _cfn) );
      JMSException jmse = new JMSException(RB.getString(this, "SonicMQAdapter.FailToBindConnectionFactory", _cfn));
      jmse.setLinkedException(e);
      throw jmse;
    }
  }

  protected void logError(String err)
  {
    getLogger().logError(err);
  }

  protected void logInfo(String info)
  {
    getLogger().logInfo(info);
  }
}
