/*
 * Command-line tool that starts a database server, either for one federation node or for a
 * federation set, and keeps it running. run builds the page cache and, for the primary node, the
 * listening socket, then hands off to doFederation or doFederationSet. A non-primary node takes
 * its port and host from the driver's node list after init instead. doFederation initialises the
 * driver, applies replication, recovery, repair and JAAS settings, registers an MBean keyed by the
 * port, starts the listener and an optional Jetty web server, and then blocks until the driver is
 * no longer initialised.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.adminclient.servlet.AdminLanguageFilter;
import com.minetra.adminclient.servlet.RedirectToAdminFilter;
import com.minetra.constants.MinetraProperties;
import com.minetra.core.FederationDriver;
import com.minetra.core.MinetraVersion;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.error.MinetraException;
import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;
import com.minetra.jmx.MinetraFederationMBean;
import com.minetra.rest.jersey.ServletContainer;
import com.minetra.rest.session.XDBTransactionManager;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.security.MinetraSecurityConfigIf;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

public class MinetraServer extends MinetraCommandLineTool {

  /**
   * Set only by maybeRunWebServer when a web server is launched; it stays null otherwise, which
   * doFederation checks before stopping it.
   */
  private Server server;
  /**
   * Chooses the description and command name, and is handed to the driver through setRepairMode
   * before init.
   */
  private final boolean repairMode;

  /**
   * Reads its properties from MinetraProperties, reloading them on every call, instead of using the
   * base context's source.
   */
  private class ServerCommandContext extends CommandContext {
    ServerCommandContext(Cmd.ShellSession context) {
      super(context);
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected Map getProperties() {
      MinetraProperties.readProperties();
      
      return MinetraProperties.getProperties();
    }
    
  }

  public MinetraServer(boolean repairMode) {
    super(repairMode ? "start an xDB server in repair mode" : "start an xDB server");
    this.repairMode = repairMode;
  }

  @Override
  boolean isOperatingDirectlyOnFederationFile() {
    return true;
  }
  
  @Override
  protected void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    addBooleanOption(OptionDeclaration.DISABLE_WEBADMIN_OPTION, "disable access to the web admin application (only relevant when running the web server)");
    addValueOption(OptionDeclaration.FEDERATIONSET_OPTION, "federation set file path");
    addValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "server node name");
    addValueOption(OptionDeclaration.BACKLOG_OPTION, "server socket backlog", Integer.class);
    addBooleanOption(OptionDeclaration.SSL_OPTION, "use SSL socket");
    addBooleanOption(OptionDeclaration.CLIENT_AUTH_OPTION, "require SSL client authentication");
    addValueOption(OptionDeclaration.MASTER_OPTION, "replication master");
    addValueOption(OptionDeclaration.REPLICATOR_ID_OPTION, "replicator id");
    addBooleanOption(OptionDeclaration.CLOSE_OPTION, "close server after init");
    addValueOption(OptionDeclaration.JAAS_CONFIG_OPTION, "JAAS configuration file");
    addValueOption(OptionDeclaration.JAAS_MODULE_OPTION, "JAAS module entry");
    addValueOption(OptionDeclaration.JAAS_NAME_HANDLER_OPTION, 
        "name handler class used during JAAS authentication", String.class);
    addBooleanOption(OptionDeclaration.FORCE_OPTION, 
        "ignore errors during recovery and mark offending libraries as unusable");
    // maybeRunWebServer launches the web server only when this port is nonzero and the disable
    // flag is off.
    addValueOption(OptionDeclaration.WEBSERVER_PORT_OPTION, 
        "port number for the integrated web server (disabled when omitted)", Integer.class);
    addBooleanOption(OptionDeclaration.WEBSERVER_DISABLE_OPTION, 
        "disable webserver launch");
    addValueOption(OptionDeclaration.WEBSERVER_ADDRESS_OPTION, 
        "listen address for the integrated web server", String.class);
    addValueOption(OptionDeclaration.ADDRESS_OPTION, "listen address (necessary only for primary server node, ignored otherwise)", String.class);
    addValueOption(OptionDeclaration.PORT_OPTION, "port number (necessary only for primary server node, ignored otherwise)", Integer.class);
    addValueOption(OptionDeclaration.CACHEPAGES_OPTION, "cachepages for the DB server", Integer.class);
    addValueOption(OptionDeclaration.FEDERATION_OPTION, "bootstrap file path");

  }

  /**
   * run therefore receives a ServerCommandContext, whose properties come from MinetraProperties
   * rather than the base context's source.
   */
  @Override
  CommandContext createContext(Cmd.ShellSession context) {
    return new ServerCommandContext(context);
  }

  @Override
  protected void run(final CommandContext context) throws Exception {

    boolean forceRecovery = false;
    if (context.isEnabled(OptionDeclaration.FORCE_OPTION)) {
      forceRecovery = true;
    }

    // Without a node name the server starts as the primary node, the only node whose socket is
    // built from the port and address options.
    String nodeName = context.get(OptionDeclaration.SERVER_NODE_NAME_OPTION);
    if (nodeName == null) {
      nodeName = "primary";
    }
    int cachePages;
    // A missing cachepages option gives 0; get is checked first, so getOptionalIntegerArgument is
    // only called when a value was given.
    if (context.get(OptionDeclaration.CACHEPAGES_OPTION) == null) {
      cachePages = 0;
    }
    else {
    cachePages = context.getOptionalIntegerArgument(OptionDeclaration.CACHEPAGES_OPTION);
    }
    MinetraPageCacheIf cache = MinetraDriverFactory.getFederationFactory().createPageCache(cachePages);
    boolean close = context.isEnabled(OptionDeclaration.CLOSE_OPTION);

    ServerSocket socket = null;
    // The primary opens its socket before any driver exists, and this is the only path that
    // requires the port option. With the close option no socket is opened at all, and non-primary
    // nodes open theirs later in doFederation.
    if (!close && nodeName.equals("primary")) {
      int port = context.getRequiredIntegerArgument(OptionDeclaration.PORT_OPTION);
      String address = context.get(OptionDeclaration.ADDRESS_OPTION);
      socket = initServerSocket(context, port, address);
    }

    String federationSet = context.get(OptionDeclaration.FEDERATIONSET_OPTION);

    // A failure in either path closes the socket opened here before the exception is rethrown, so
    // the port is released.
    try {
      if (federationSet == null) {
        doFederation(nodeName, context, cache, close, socket, forceRecovery);
      }
      else {
        doFederationSet(context, federationSet, cache, close, socket);
      }
    } catch (Exception e) {
      if (socket != null) {
        socket.close();
      }
      throw e;
    }
  }

  /**
   * Runs one federation node and blocks until its driver stops being initialised. A node named
   * primary with no bootstrap option uses the default driver; any other combination asks the
   * factory for the driver of that bootstrap file and node name, even when the file is null.
   */
  private void doFederation(String nodeName, final CommandContext context, MinetraPageCacheIf cache, boolean close, ServerSocket socket,
      boolean forceRecovery) throws Exception {
    
    boolean isPrimary = nodeName.equals("primary");
    String bsFile = context.get(OptionDeclaration.FEDERATION_OPTION);
    
    MinetraDriverIf driver;

    if (bsFile==null && isPrimary) {
      driver = MinetraDriverFactory.getDriver();
    }
    else {
      driver =  MinetraDriverFactory.getDriver(bsFile, nodeName);
    }
    
    String master = context.get(OptionDeclaration.MASTER_OPTION);
    String replicatorId = context.get(OptionDeclaration.REPLICATOR_ID_OPTION);
    // Null master or replicator id values from missing options are passed straight through.
    driver.configureReplicator(master, replicatorId);

    if (forceRecovery) {
      driver.forceRecovery();
    }

    ((FederationDriver) driver).setRepairMode(repairMode);
    // Replication, forced recovery and repair mode are all applied before this init call, which
    // uses the page cache built in run.
    driver.init(cache);
    
    String jaasConfig = context.get(OptionDeclaration.JAAS_CONFIG_OPTION);
    String jaasModule = context.get(OptionDeclaration.JAAS_MODULE_OPTION);
    String jaasNameHandler = context.get(OptionDeclaration.JAAS_NAME_HANDLER_OPTION);
    // JAAS is enabled after init, on the initialised driver's security config.
    enableJavaAuthentication(driver, jaasConfig, jaasModule, jaasNameHandler);

    ServerSocket useSocket = socket;
    // A non-primary node looks itself up by name and opens a socket on that entry's port and host.
    // If no entry matches, useSocket stays null.
    if (!isPrimary) {
      assert useSocket == null;
      for (MinetraNodeServerInfoIf node : driver.getAllNodeServerInfo()) {
        if (node.getNodeName().equals(nodeName)) {
          useSocket = initServerSocket(context, node.getPort(), node.getHost());
        }
      }
    }

    // With close, the driver shuts down right after init and recovery, and no MBean, listener or
    // web server is started.
    if (close) {
      driver.close();
    }
    else {
      assert useSocket != null;
      
      registerWithPlatformMBeanServer(useSocket.getLocalPort(), bsFile, isPrimary);

      printStartupMessage(context, useSocket);
      // The listener starts before the web server, which reads the socket only for its log
      // message.
      driver.startListenerThread(useSocket);
      
      maybeRunWebServer(context, useSocket);
      

      // The loop rechecks isInitialized after each wake-up, so it returns only once the driver
      // reports it is no longer initialised.
      synchronized (driver) {
        while (driver.isInitialized()) {
          driver.wait();
        }
      }

      // The web server is stopped and the MBean removed only after the driver has shut down.
      if (server != null) {
        server.stop();
      }

      unregisterWithPlatformMBeanServer(useSocket.getLocalPort());
    }
  }

  @SuppressWarnings("deprecation")
  private void maybeRunWebServer(CommandContext context, ServerSocket socket) throws Exception {
    int port = context.getOptionalIntegerArgument(OptionDeclaration.WEBSERVER_PORT_OPTION);
    boolean disableWebserverLaunch = context.isEnabled(OptionDeclaration.WEBSERVER_DISABLE_OPTION);
    if (!disableWebserverLaunch && port != 0) {
      server = new Server();

      SocketConnector connector = new SocketConnector();
      connector.setMaxIdleTime(3600000); // 1 hour
      connector.setSoLingerTime(-1); // disable
      connector.setPort(port);
      String webserverAddress = context.get(OptionDeclaration.WEBSERVER_ADDRESS_OPTION);
      // An empty address or "*" leaves the host unset, so the connector listens on all interfaces.
      if (webserverAddress != null && !webserverAddress.isEmpty() && !"*".equals(webserverAddress)) {
        connector.setHost(webserverAddress);
      }
      server.setConnectors(new Connector[] { connector });

      WebAppContext webAppContext = new WebAppContext();
      webAppContext.setInitParameter("minetra.bootstrap",
              context.getRequired(OptionDeclaration.FEDERATION_OPTION));
      webAppContext.setServer(server);
      
      // With the web admin disabled or not found, an empty configuration list keeps Jetty from
      // applying its default webapp configurations. When the disable option is on, the
      // short-circuit means no admin lookup is tried.
      if (context.isEnabled(OptionDeclaration.DISABLE_WEBADMIN_OPTION) || 
          !maybeInitializeWebAdmin(webAppContext)) {
        Configuration[] configurations = new Configuration[0];
        webAppContext.setConfigurations(configurations);
      }
      
      // Add the transaction filter
      webAppContext.addFilter(XDBTransactionManager.class, "/federation/*", EnumSet
              .of(DispatcherType.REQUEST));
      //Define and add the Jersey 1 servlet container
      ServletHolder servletHolder = new ServletHolder(ServletContainer.class);
      servletHolder.setInitParameter("com.sun.jersey.config.property.resourceConfigClass", "com.minetra.rest.Config");
      servletHolder.setInitParameter("com.sun.jersey.config.feature.Redirect", "false");
      servletHolder.setInitParameter("com.sun.jersey.config.feature.NormalizeURI", "true");
      servletHolder.setInitParameter("com.sun.jersey.config.feature.CanonicalizeURIPath", "true");
      servletHolder.setInitParameter("com.sun.jersey.config.feature.Trace", "false");
      servletHolder.setInitParameter("com.sun.jersey.config.feature.DisableWADL", "false");
      servletHolder.setInitParameter("com.sun.jersey.config.feature.Redirect", "false");
      servletHolder.setInitParameter("com.sun.jersey.spi.container.ContainerRequestFilters", "com.minetra.rest.ContentTypeGuessFilter");
      servletHolder.setInitParameter("com.sun.jersey.spi.container.ContainerResponseFilters", "com.minetra.rest.session.TransactionGuard,com.minetra.rest.CacheHeaderResponseFilter");
      webAppContext.addServlet(servletHolder, "/federation/*");

      server.setHandler(webAppContext);
      
      server.start();
      
      // A null host means the connector was not bound to one address, so the log uses the database
      // socket's canonical host name instead.
      String host = connector.getHost();
      if (host == null) {
        host = socket.getInetAddress().getCanonicalHostName();        
      }
      context.log(MinetraVersion.getMinetraVersionNumber()+" web server listening at http://" + host + ":" + port);
    }
  }

  /**
   * Looks for the web admin next to the code source location, trying web/xdb-webadmin.jar, then
   * build/web/xdb-webadmin.jar, then a readable war directory. The first one found becomes the
   * context's base resource. For example, code loaded from /opt/x/lib/a.jar gives the base
   * directory /opt/x/lib. Returns true when one was found, after adding the redirect and language
   * filters.
   */
  private boolean maybeInitializeWebAdmin(WebAppContext webAppContext) throws IOException,
      URISyntaxException {
    boolean result = false;
    URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
    File baseFile = new File(location.toURI()).getParentFile();
    File webadminFile = new File(baseFile, "web/xdb-webadmin.jar");

    if (webadminFile.canRead()) {
      // The jar is addressed with a jar: URL ending in !/ so that the jar's root becomes the web
      // root.
      webAppContext.setBaseResource(Resource.newResource("jar:"+webadminFile.toURI().toString()+"!/"));
      result = true;
    } else {
      webadminFile = new File(baseFile, "build/web/xdb-webadmin.jar");
      if (webadminFile.canRead()) {
        webAppContext.setBaseResource(Resource.newResource("jar:"+webadminFile.toURI().toURL().toExternalForm()+"!/"));
        result = true;
      } else {
        webadminFile = new File(baseFile, "war");
        if (webadminFile.canRead() && webadminFile.isDirectory()) {
          webAppContext.setBaseResource(Resource.newResource(webadminFile.getAbsolutePath()));
          result = true;
        }
      }
    } 
    
    if (result) {  
      webAppContext.addFilter(new FilterHolder(new RedirectToAdminFilter()), "/", EnumSet
          .of(DispatcherType.REQUEST));
  
      // One language filter holder is shared by the /admin/ and /admin/index.html mappings.
      FilterHolder adminLanguageFilterHolder = new FilterHolder(new AdminLanguageFilter());
      webAppContext.addFilter(adminLanguageFilterHolder, "/admin/", EnumSet
              .of(DispatcherType.REQUEST));
      webAppContext.addFilter(adminLanguageFilterHolder, "/admin/index.html", EnumSet
              .of(DispatcherType.REQUEST));
    }
    
    return result;
  }

  /**
   * Logs the version and the socket's address as a URL, using the xhives scheme when SSL is on and
   * minetra otherwise.
   */
  private void printStartupMessage(CommandContext context, ServerSocket socket) throws Exception {
    InetAddress addr = socket.getInetAddress();
    
    String serverAddress = (context.isEnabled(OptionDeclaration.SSL_OPTION) ? "xhives://" : "minetra://")
            + addr.getCanonicalHostName() + ":" + socket.getLocalPort();

    context.log(MinetraVersion.getMinetraVersionNumber()+" server listening at " + serverAddress);
  }

  /**
   * Builds a federation MBean for the default bootstrap when a primary node has no bootstrap file,
   * and for bsFile otherwise. It then registers that MBean with the JVM's platform MBean server.
   */
  private void registerWithPlatformMBeanServer(int port, String bsFile, boolean isPrimary) throws Exception {
    MinetraFederationMBean federationBean;

    if (bsFile == null && isPrimary) {
      federationBean = new MinetraFederationMBean();
    }
    else {
      federationBean = new MinetraFederationMBean(bsFile);
    }
    
    MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
    // For port 1235 this gives the name com.minetra:port=1235. Registering twice on one port fails
    // because the name is already taken.
    ObjectName name = new ObjectName("com.minetra", "port", String.valueOf(port));
    platformMBeanServer.registerMBean(federationBean, name);
  }

  /**
   * Removes the bean under the same port-based name used at registration; JMX throws if nothing is
   * registered under that name.
   */
  private void unregisterWithPlatformMBeanServer(int port) throws Exception {
    MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
    ObjectName name = new ObjectName("com.minetra", "port", String.valueOf(port));
    platformMBeanServer.unregisterMBean(name);
  }

  /**
   * Serves a whole federation set on the socket opened in run, or closes the set right away when
   * close is given. When serving it never returns normally: it waits forever on this tool's
   * monitor, so only an exception or the process ending stops it.
   */
  private void doFederationSet(CommandContext context, String federationSet, MinetraPageCacheIf cache, boolean close, ServerSocket socket)
      throws Exception {
    MinetraFederationSetIf fs = MinetraFederationSetFactory.getFederationSet(federationSet, cache);

    if (close) {
      fs.close();
    }
    else {
     
      printStartupMessage(context, socket);

      fs.startListenerThread(socket);

      synchronized (this) {
        while (true) {
          wait();
        }
      }
    }
  }

  // Enables JAAS authentication when any of the JAAS options is given.
  private static void enableJavaAuthentication(MinetraDriverIf driver, String jaasConfig, String jaasModule, String jaasNameHandler) {
    if (jaasConfig != null || jaasModule != null || jaasNameHandler != null) {
      if (jaasConfig != null) {
        // The login configuration is a JVM-wide system property, so it applies to every JAAS login
        // in the process.
        System.setProperty("java.security.auth.login.config", jaasConfig);
      }
      // Without a name handler class, null is passed; the module may also be null when only the
      // config option was given.
      MinetraNameHandlerIf nameHandler = jaasNameHandler == null ? null : instantiateNameHandler(jaasNameHandler);
      MinetraSecurityConfigIf securityConfig = driver.getSecurityConfig();
      securityConfig.enableJavaAuthentication(jaasModule, nameHandler);
    }
  }

  /**
   * Needs a public no-argument constructor. Lookup and instantiation failures become
   * MinetraException codes 1201 to 1203. A class that does not implement the interface fails the
   * cast with ClassCastException.
   */
  private static MinetraNameHandlerIf instantiateNameHandler(String jaasNameHandlerClassName) {
    try {
      Class<?> nameHandlerClass = Class.forName(jaasNameHandlerClassName);
      return (MinetraNameHandlerIf) (nameHandlerClass.newInstance());
    }
    catch (ClassNotFoundException e) {
      throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, e, jaasNameHandlerClassName);
    }
    catch (InstantiationException e) {
      throw new MinetraException(MinetraException.USER_CLASS_INSTANTIATION_FAILED, e);
    }
    catch (IllegalAccessException e) {
      throw new MinetraException(MinetraException.USER_CLASS_ILLEGAL_ACCESS, e);
    }
  }

  @Override
  String getCommandName() {
    return repairMode ? "run-server-repair" : "run-server";
  }
  
  /**
   * Opens a plain or SSL server socket on port, bound to address unless the address is null or
   * "*", in which case all local addresses are used. A missing backlog option gives 0, which
   * ServerSocket treats as its default queue length.
   */
  private ServerSocket initServerSocket(CommandContext context, int port, String address) throws IOException {
    String useAddress = address;
    if ("*".equals(useAddress)) {
      useAddress = null;
    }

    int backlog;

    if (context.get(OptionDeclaration.BACKLOG_OPTION) == null) {
      backlog = 0;
    }
    else {
      backlog = context.getOptionalIntegerArgument(OptionDeclaration.BACKLOG_OPTION);
    }
    
    boolean clientAuth = false;

    ServerSocketFactory factory;
    if (context.isEnabled(OptionDeclaration.SSL_OPTION)) {
      // The default SSL factory uses the JVM's default SSL context, so key material comes from the
      // standard javax.net.ssl system properties.
      factory = SSLServerSocketFactory.getDefault();
      if (context.isEnabled(OptionDeclaration.CLIENT_AUTH_OPTION)) {
        clientAuth = true;
      }
    }
    else {
      factory = ServerSocketFactory.getDefault();
    }

    ServerSocket socket;

    if (useAddress == null) {
      socket = factory.createServerSocket(port, backlog);
    }
    else {
      InetAddress inetAddress = InetAddress.getByName(useAddress);
      socket = factory.createServerSocket(port, backlog, inetAddress);
    }
    
    // clientAuth can only be true in the SSL branch, so the cast is always applied to a socket
    // from the SSL factory.
    if (clientAuth) {
      ((SSLServerSocket) socket).setNeedClientAuth(clientAuth);
    }
    
    return socket;
  }

}
