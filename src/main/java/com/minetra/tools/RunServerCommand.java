/*
 * Starts an xDB server from the command line. execute reads the options, builds a page cache and,
 * for a primary node that is not closing, opens the listening socket first; it then starts either
 * one federation node or a whole federation set. A node gets a driver chosen by the replication
 * and node-name options, is initialized, gets its JAAS settings and starts listening; the primary
 * can also launch a Jetty web server for the REST servlet and admin app. The thread then waits on
 * the driver's monitor until the driver stops reporting itself initialized, then stops Jetty and
 * removes the per-port JMX bean.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.adminclient.servlet.AdminLanguageFilter;
import com.minetra.adminclient.servlet.RedirectToAdminFilter;
import com.minetra.anttasks.util.FederationSupport;
import com.minetra.core.FederationDriver;
import com.minetra.core.MinetraVersion;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.error.MinetraException;
import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;
import com.minetra.jmx.MinetraFederationMBean;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.security.MinetraSecurityConfigIf;
import com.minetra.xDB_10_5_11.ConfigProperties;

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

/**
 * To start a server.
 */
public class RunServerCommand extends CommandLineClient
{
	/**
	 * Set only by startWebServer when the web server really launches; it stays null otherwise,
	 * which is why shutdown checks it before calling stop.
	 */
	private Server jettyServer;
	/**
	 * Fixed at construction; it picks the command name and description and is handed to the driver
	 * through setRepairMode before init.
	 */
	private final boolean repairMode;

	public RunServerCommand(boolean repairMode)
	{
		super(repairMode ? "start an xDB server in repair mode" : "start an xDB server");
		this.repairMode = repairMode;
	}

	@Override
	boolean usesFederation()
	{
		return true;
	}

	@Override
	protected void addCommonOptions()
	{
		// PORT and ADDRESS are read only for the primary node when CLOSE is not given; an absent
		// or zero WEBSERVER_PORT leaves the web server off.
		super.addCommonOptions();
		addFlagOption(OptionDeclaration.DISABLE_WEBADMIN_OPTION, "disable access to the web admin application (only relevant when running the web server)");
		addValueOption(OptionDeclaration.FEDERATIONSET_OPTION, "federation set file path");
		addValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "server node name");
		addTypedOptionWithClass(OptionDeclaration.BACKLOG_OPTION, "server socket backlog", Integer.class);
		addFlagOption(OptionDeclaration.SSL_OPTION, "use SSL socket");
		addFlagOption(OptionDeclaration.CLIENT_AUTH_OPTION, "require SSL client authentication");
		addValueOption(OptionDeclaration.MASTER_OPTION, "replication master");
		addValueOption(OptionDeclaration.REPLICATOR_ID_OPTION, "replicator id");
		addFlagOption(OptionDeclaration.CLOSE_OPTION, "close server after init");
		addValueOption(OptionDeclaration.JAAS_CONFIG_OPTION, "JAAS configuration file");
		addValueOption(OptionDeclaration.JAAS_MODULE_OPTION, "JAAS module entry");
		addTypedOptionWithClass(OptionDeclaration.JAAS_NAME_HANDLER_OPTION, "name handler class used during JAAS authentication", String.class);
		addFlagOption(OptionDeclaration.FORCE_OPTION, "ignore errors during recovery and mark offending libraries as unusable");
		addTypedOptionWithClass(OptionDeclaration.WEBSERVER_PORT_OPTION, "port number for the integrated web server (disabled when omitted)", Integer.class);
		addFlagOption(OptionDeclaration.WEBSERVER_DISABLE_OPTION, "disable webserver launch");
		addTypedOptionWithClass(OptionDeclaration.WEBSERVER_ADDRESS_OPTION, "listen address for the integrated web server", String.class);
		addTypedOptionWithClass(OptionDeclaration.ADDRESS_OPTION, "listen address (necessary only for primary server node, ignored otherwise)", String.class);
		addTypedOptionWithClass(OptionDeclaration.PORT_OPTION, "port number (necessary only for primary server node, ignored otherwise)", Integer.class);
		addTypedOptionWithClass(OptionDeclaration.CACHEPAGES_OPTION,"cachepages for the DB server", Integer.class);
		addValueOption(OptionDeclaration.FEDERATION_OPTION, "bootstrap file path");

	}

	@Override
	CommandContext createContext(Cmd.ShellSession context)
	{
		// ServerContext makes getProperties come from ConfigProperties instead of the base
		// context.
		return new ServerContext(context);
	}

	@Override
	protected void execute(CommandContext context) throws Exception
	{
		boolean forceRecovery = false;
		if(context.getBooleanOption(OptionDeclaration.FORCE_OPTION))
		{
			forceRecovery = true;
		}

		String nodeName = context.getOptionValue(OptionDeclaration.SERVER_NODE_NAME_OPTION);
		// "primary" is the name that marks the primary node in every check below, here and in
		// startFederationNode.
		if(nodeName == null)
			nodeName = "primary";

		int cachePages;
        // An absent option gives a cache size of 0; a present one is parsed with
        // getIntOptionOrZero.
        if(context.getOptionValue(OptionDeclaration.CACHEPAGES_OPTION) == null) {
            cachePages = 0;
        } else {
        cachePages = context.getIntOptionOrZero(OptionDeclaration.CACHEPAGES_OPTION);

        }
		MinetraPageCacheIf cache = MinetraDriverFactory.getFederationFactory().createPageCache(cachePages);
		boolean close = context.getBooleanOption(OptionDeclaration.CLOSE_OPTION);

		ServerSocket socket = null;
		// Only the primary opens its socket here, from the command-line port, for example 1235.
		// Non-primary nodes open theirs later, from the host and port the federation records for
		// their name, and CLOSE opens no socket at all.
		if (!close && nodeName.equals("primary")) {
            final int port = context.getRequiredIntOption(OptionDeclaration.PORT_OPTION);
            final String address = context.getOptionValue(OptionDeclaration.ADDRESS_OPTION);
            socket = createServerSocket(context, port, address);
        }
        final String federationSet = context.getOptionValue(OptionDeclaration.FEDERATIONSET_OPTION);
        // On any failure the socket opened above is closed so the port is released, and the
        // exception is rethrown unchanged; on a normal return it is not closed here.
        try {
            if(federationSet == null)
				startFederationNode(nodeName, context, cache, close, socket, forceRecovery);
			else
				startFederationSet(context, federationSet, cache, close, socket);
		} catch (final Exception e) {
			if(socket != null)
				socket.close();
			throw e;
		}
	}

	private void startFederationNode(String nodeName, CommandContext context, MinetraPageCacheIf cache, boolean close, ServerSocket socket, boolean forceRecovery) throws Exception
	{
		final boolean isPrimary = nodeName.equals("primary");
		String bsFile = context.getOptionValue(OptionDeclaration.FEDERATION_OPTION);
		if (bsFile == null)
			bsFile = FederationSupport.getBootstrapFileName();

		final String master = context.getOptionValue(OptionDeclaration.MASTER_OPTION);
		final String replicatorId = context.getOptionValue(OptionDeclaration.REPLICATOR_ID_OPTION);
		final MinetraDriverIf driver;
		// Replication needs both master and replicatorId, and either one alone is rejected below.
		// A replicator may run only on the primary of a federation that is not in a federation
		// set, and it is configured before init.
		if (master != null && replicatorId != null) {
			if (FederationSupport.isInFederationSet(bsFile))
				throw new MinetraToolException("cannot run replicator on federation in federationset");
			if (!isPrimary)
				throw new MinetraToolException("cannot run replicator on non primary node");
			driver = MinetraDriverFactory.getDriver(bsFile);
			driver.configureReplicator(master, replicatorId);
		} else if (master != null){
			throw new MinetraToolException("to run a replicator specify replicatorId");
		} else if (replicatorId != null) {
			throw new MinetraToolException("to run a replicator specify master");
		} else if(isPrimary) {
			// The plain primary case is the only one that passes the page cache when the driver is
			// obtained.
			driver = FederationSupport.getInstance().getDriver(bsFile, cache);
		} else {
			// A non-primary node is refused for a federation in a federation set and is opened by
			// its node name.
			if(FederationSupport.isInFederationSet(bsFile))
				throw new MinetraToolException("cannot run non primary node on federation in federationset");
			driver = MinetraDriverFactory.getDriver(bsFile, nodeName);
		}

        // Forced recovery and repair mode are both set before the init below. The cast throws
        // ClassCastException for any driver that is not a FederationDriver.
        if(forceRecovery) {
            driver.forceRecovery();
        }
        ((FederationDriver)driver).setRepairMode(this.repairMode);
        // A driver that already reports itself initialized is not initialized a second time.
        if (!driver.isInitialized()) {
            driver.init(cache);
        }

		final String jaasConfig = context.getOptionValue(OptionDeclaration.JAAS_CONFIG_OPTION);
		final String jaasModule = context.getOptionValue(OptionDeclaration.JAAS_MODULE_OPTION);
		final String jaasNameHandler = context.getOptionValue(OptionDeclaration.JAAS_NAME_HANDLER_OPTION);

		configureJaas(driver, jaasConfig, jaasModule, jaasNameHandler);

		// If no entry in the node list matches nodeName, useSocket stays null for a non-primary
		// node.
		ServerSocket useSocket = socket;
		if(!isPrimary) {
			assert socket == null;
			for(final MinetraNodeServerInfoIf node : driver.getAllNodeServerInfo()) {
				if(node.getNodeName().equals(nodeName)) {
					useSocket = createServerSocket(context, node.getPort(), node.getHost());
				}
			}
		}

		// With CLOSE, the driver is closed right after init, with no listener, MBean or web
		// server.
		if (close) {
			driver.close();
		} else {
			assert useSocket != null;
			// The bean is keyed by the socket's actual local port, the same key used by
			// unregisterFederationMBean after the wait.
			registerFederationMBean(useSocket.getLocalPort(), bsFile, isPrimary);
			logServerAddress(context, useSocket);
			driver.startListenerThread(useSocket);
			if(isPrimary) {
				startWebServer(context, useSocket);
			}
			// wait until the server is closed
			synchronized(driver) {
				// wait can also return on interrupt or spuriously, so the loop re-checks
				// isInitialized and ends only when it is false. Waking the thread needs a notify
				// on the driver's own monitor.
				while(driver.isInitialized())
					driver.wait();
			}
			// Jetty is stopped before the bean is removed. A missing bean makes unregistration
			// throw.
			if(jettyServer != null)
				jettyServer.stop();
			unregisterFederationMBean(useSocket.getLocalPort());
		}
	}

	private void startWebServer(final CommandContext context, final ServerSocket socket) throws Exception {
		// Without a WEBSERVER_PORT option this yields 0, so nothing launches and jettyServer stays
		// null; WEBSERVER_DISABLE also suppresses the launch when a port is given.
		final int port = context.getIntOptionOrZero(OptionDeclaration.WEBSERVER_PORT_OPTION);
		final boolean disableWebserverLaunch = context.getBooleanOption(OptionDeclaration.WEBSERVER_DISABLE_OPTION);
		if(!disableWebserverLaunch && port != 0) {
			jettyServer = new Server();
			final SocketConnector connector = new SocketConnector();

			// The idle timeout is 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
			connector.setMaxIdleTime(60 * 60 * 1000);
			connector.setSoLingerTime(-1);
			connector.setPort(port);

			// host null means listen on all the addresses.
			final String webserverAddress = context.getOptionValue(OptionDeclaration.WEBSERVER_ADDRESS_OPTION);
			// A null, empty or "*" address leaves the host unset, the same convention
			// createServerSocket uses for "*".
			if( webserverAddress != null &&
					!webserverAddress.isEmpty() &&
					!"*".equals(webserverAddress)) {
				connector.setHost(webserverAddress);
			}
			jettyServer.setConnectors(new Connector[]{ connector });

			final WebAppContext webAppContext = new WebAppContext();
			final String localhost = socket.getInetAddress().getCanonicalHostName();
			webAppContext.setInitParameter("minetra.bootstrap", "minetra://"+localhost+":"+context.getRequiredOption(OptionDeclaration.PORT_OPTION) );
			webAppContext.setServer(jettyServer);

			// When the admin app is disabled or cannot be found, an empty configuration array
			// keeps the context from loading any webapp setup, so only the filter and servlet
			// added below serve requests.
			if(context.getBooleanOption(OptionDeclaration.DISABLE_WEBADMIN_OPTION) || !configureWebAdmin(webAppContext)) {
				final Configuration[] configurations = { };
				webAppContext.setConfigurations(configurations);
			}

			webAppContext.addFilter(com.minetra.rest.session.XDBTransactionManager.class, "/federation/*", EnumSet.of(DispatcherType.REQUEST));
			// Register the Jersey servlet container for the REST part of xDB.
			final ServletHolder holder1 = new ServletHolder(com.minetra.rest.jersey.ServletContainer.class);
			holder1.setInitParameter("com.sun.jersey.config.property.resourceConfigClass", "com.minetra.rest.Config");
			holder1.setInitParameter("com.sun.jersey.config.feature.Redirect","false");
			holder1.setInitParameter("com.sun.jersey.config.feature.NormalizeURI", "true");
			holder1.setInitParameter("com.sun.jersey.config.feature.CanonicalizeURIPath", "true");
			holder1.setInitParameter("com.sun.jersey.config.feature.Trace", "false");
			holder1.setInitParameter("com.sun.jersey.config.feature.DisableWADL", "false");
			holder1.setInitParameter("com.sun.jersey.config.feature.Redirect", "false");
			holder1.setInitParameter("com.sun.jersey.spi.container.ContainerRequestFilters","com.minetra.rest.ContentTypeGuessFilter");
			// both response filters go into one list, a second call would replace the first
			holder1.setInitParameter("com.sun.jersey.spi.container.ContainerResponseFilters","com.minetra.rest.session.TransactionGuard;com.minetra.rest.CacheHeaderResponseFilter");
			webAppContext.addServlet(holder1, "/federation/*");
			jettyServer.setHandler(webAppContext);
			jettyServer.start();
			// The host is null when no web server address was set, and the log then falls back to
			// the xDB socket's canonical host name.
			String host = connector.getHost();
			if(host == null)
				host = socket.getInetAddress().getCanonicalHostName();
			context.log(MinetraVersion.getMinetraVersionNumber() + " web server listening at http://"+host+":"+port);
		}
	}

	/**
	 * Looks for the admin app in a fixed order: web/xdb-webadmin.jar, then
	 * build/web/xdb-webadmin.jar, then a "war" directory. Each is resolved next to this class's
	 * code source, for example the lib directory when the class is loaded from lib/minetra.jar.
	 * Returns false when none of them can be read.
	 */
	private boolean configureWebAdmin(final WebAppContext webAppContext) throws IOException, URISyntaxException {
		URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
		// The directory containing the code source of this class
		final File baseFile = new File(location.toURI()).getParentFile();
		File webadminFile = new File(baseFile, "web/xdb-webadmin.jar");
		if (webadminFile.canRead()) {
			// The "jar:...!/" form addresses the root inside the jar, so the jar's contents become
			// the web app's base.
			webAppContext.setBaseResource(Resource.newResource("jar:"+webadminFile.toURI().toString()+"!/"));
		} else {
			// Fall back to the jar in the build output
			final File war = new File(baseFile, "build/web/xdb-webadmin.jar");
			if(war.canRead()) {
				webAppContext.setBaseResource(Resource.newResource("jar:" + war.toURI().toURL().toExternalForm() + "!/"));
			} else {
				// Fall back to an unpacked "war" directory
				final File dir = new File(baseFile, "war");
				if(!dir.canRead() || !dir.isDirectory()) {
					// Returning false leaves no base resource, and the caller then clears the
					// context's configurations.
					return false;
				} else {
					webAppContext.setBaseResource(Resource.newResource(dir.getAbsolutePath()));
				}
			}
		}
		// Redirect access to the root to the web admin application
		webAppContext.addFilter(new FilterHolder(new RedirectToAdminFilter()), "/", EnumSet.of(DispatcherType.REQUEST));

		// One holder instance is mapped to two exact paths, "/admin/" and "/admin/index.html".
		final FilterHolder adminLanguageFilterHolder = new FilterHolder(new AdminLanguageFilter());
		webAppContext.addFilter(adminLanguageFilterHolder, "/admin/", EnumSet.of(DispatcherType.REQUEST));
		webAppContext.addFilter(adminLanguageFilterHolder, "/admin/index.html", EnumSet.of(DispatcherType.REQUEST));
		return true;
	}

	private void logServerAddress(CommandContext context, ServerSocket socket)
			throws Exception {
		final InetAddress addr = socket.getInetAddress();
		final String serverAddress;
		// SSL selects the "xhives" scheme and plain sockets the "minetra" scheme. The port is the
		// bound local port, so a socket requested on port 0 logs the port the system actually
		// assigned.
		if (context.getBooleanOption(OptionDeclaration.SSL_OPTION))
			serverAddress = "xhives://" + addr.getCanonicalHostName() + ":" + socket.getLocalPort();
		else
			serverAddress = "minetra://" + addr.getCanonicalHostName() + ":" + socket.getLocalPort();
		context.log(MinetraVersion.getMinetraVersionNumber() + " server listening at " + serverAddress);
	}

	/**
	 * The name has the form "com.minetra:port=1235". Registering a second bean for the same port
	 * fails in the MBean server.
	 */
	private void registerFederationMBean(int port, String bsFile, boolean isPrimary) throws Exception {
		final MinetraFederationMBean federationBean;
		// A null bootstrap on the primary gets the no-argument bean; every other case passes
		// bsFile.
		if(bsFile == null && isPrimary)
			federationBean = new MinetraFederationMBean();
		else
			federationBean = new MinetraFederationMBean(bsFile);
		final MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer(); //Get the platform MBeanServer
		final ObjectName name = new ObjectName("com.minetra", "port", String.valueOf(port));
		platformMBeanServer.registerMBean(federationBean, name);
	}

	private void unregisterFederationMBean(int port) throws Exception {
		final MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer(); //Get the platform MBeanServer
		final ObjectName name = new ObjectName("com.minetra", "port", String.valueOf(port));
		// This uses the same "com.minetra:port=N" name as registration, and a name with no
		// registered bean makes the MBean server throw.
		platformMBeanServer.unregisterMBean(name);
	}

	private void startFederationSet(CommandContext context, String federationSet, MinetraPageCacheIf cache, boolean close, ServerSocket socket) throws Exception
	{
		// A federation set gets no MBean, web server or JAAS setup, unlike a single node.
		MinetraFederationSetIf fs = MinetraFederationSetFactory.getFederationSet(federationSet, cache);

		if (close) {
			fs.close();
		} else {
			logServerAddress(context, socket);
			fs.startListenerThread(socket);
			// wait until the server is closed
			synchronized(this) {
				// The loop has no exit, so a federation set that is not closing only leaves this
				// method through an exception such as InterruptedException.
				while(true)
					wait();
			}
		}

	}

	/**
	 * Activate JAAS for this connection.
	 * @param driver the driver
	 * @param jaasConfig the name of the configuration file to activate for JAAS
	 * @param jaasModule the name of the module entry to load from the given configuration file
	 * @param jaasNameHandler the name of the implementation class for the name handler. Must be non null
	 *         if the param jaasModule is not null
	 */
	private static void configureJaas(final MinetraDriverIf driver, final String jaasConfig, final String jaasModule, String jaasNameHandler) {
		// With all three values null, JAAS and the security config are left untouched.
		if( jaasConfig == null && jaasModule == null && jaasNameHandler == null ) {
			return;
		}
		if (jaasConfig != null) {
			// This is a JVM-wide system property, so it affects every JAAS login in the process,
			// not just this driver.
			System.setProperty("java.security.auth.login.config", jaasConfig);
		}
		final MinetraNameHandlerIf nameHandler = jaasNameHandler == null ? null : loadNameHandler(jaasNameHandler);
		final MinetraSecurityConfigIf securityConfig = driver.getSecurityConfig();

		// The module may still be null here when only a configuration file or name handler was
		// given.
		securityConfig.enableJavaAuthentication(jaasModule, nameHandler);
	}

	private static MinetraNameHandlerIf loadNameHandler(final String jaasNameHandlerClassName) {
		//we try to load the class here so we can throw a better exception if the class doesn't exist
		try {
			final Class<?> nameHandlerClass = Class.forName(jaasNameHandlerClassName);
			// newInstance needs an accessible no-argument constructor. A class that is not a
			// MinetraNameHandlerIf fails the cast with a ClassCastException, which is not mapped
			// below.
			return (MinetraNameHandlerIf) nameHandlerClass.newInstance();
		} catch (final ClassNotFoundException e) {
			// Each reflective failure maps to its own MinetraException code, and only the
			// not-found case carries the class name.
			throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND,
					e,
					jaasNameHandlerClassName);
		} catch (InstantiationException e) {
			throw new MinetraException(
                MinetraException.USER_CLASS_INSTANTIATION_FAILED, e);
		} catch (IllegalAccessException e) {
			throw new MinetraException(
                MinetraException.USER_CLASS_ILLEGAL_ACCESS, e);
		}
	}

	@Override
	String getCommandName()
	{
		return repairMode ? "run-server-repair" : "run-server";
	}

	private class ServerContext extends CommandContext
	{
		ServerContext(Cmd.ShellSession context)
		{
			super(context);
		}

		@Override
		@SuppressWarnings("rawtypes")
		protected Map getProperties()
		{
			// The properties are reloaded on every getProperties call, not cached in the context.
			ConfigProperties.loadProperties();
			return ConfigProperties.getProperties();
		}
	}

	static ServerSocket createServerSocket(CommandContext context, int port, String address) throws IOException {
		final String useAddress;
		// "*" maps to a null address, which binds the socket on all local addresses.
		if("*".equals(address))
			useAddress = null;
		else
			useAddress = address;
		final int backlog;
		// An absent backlog becomes 0, and ServerSocket replaces a backlog of 0 or less with its
		// own default.
		if(context.getOptionValue(OptionDeclaration.BACKLOG_OPTION) == null)
			backlog = 0;
		else
			backlog = context.getIntOptionOrZero(OptionDeclaration.BACKLOG_OPTION);

		final boolean clientAuth;
		final ServerSocketFactory factory;
		if (context.getBooleanOption(OptionDeclaration.SSL_OPTION)) {
			// The default SSL factory takes its keystore from the standard javax.net.ssl system
			// properties.
			factory = SSLServerSocketFactory.getDefault();
			if(context.getBooleanOption(OptionDeclaration.CLIENT_AUTH_OPTION)) {
				clientAuth = true;
			} else
				clientAuth = false;
		} else {
			factory = ServerSocketFactory.getDefault();
			// CLIENT_AUTH has no effect without SSL.
			clientAuth = false;
		}
		final ServerSocket socket;
		if(useAddress == null) {
			socket = factory.createServerSocket(port, backlog);
		} else {
			final InetAddress inetAddress = InetAddress.getByName(useAddress);
			socket = factory.createServerSocket(port, backlog, inetAddress);
		}
		if(clientAuth)
			((SSLServerSocket)socket).setNeedClientAuth(true);
		return socket;
	}

}
