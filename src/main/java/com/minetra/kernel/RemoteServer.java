/*
 * Implements the client side of a database server: nearly every operation is sent as a remote call
 * through one shared control session, which doInControlSession joins, uses and leaves while
 * holding that session's monitor. The constructor resolves the host, builds the primary URL, opens
 * the connection manager, creates the control session, fetches the page size, starts the
 * error-listening thread and finally checks the schema version, and later steps rely on earlier
 * ones being done. Segment access info fetched from the server is cached in four maps that are
 * kept consistent under the node-map lock (the nodeToAddressMap object), and node addresses are
 * cached the same way to reach the servers of other nodes through their own drivers. A daemon
 * thread blocks on a dedicated error socket and records any throwable the server sends as the
 * halting exception.
 */
package com.minetra.kernel;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.minetra.core.Loggers;
import com.minetra.core.MinetraDriver;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.error.MinetraException;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.util.Pair;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;
import javax.security.auth.login.Configuration;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.slf4j.Logger;

public final class RemoteServer extends Server
{
    private static final Logger LOGGER = Loggers.getCoreLogger();

	/**
	 * Owns the socket connections to this server's node; connections handed out here go back
	 * through returnConnection or closeConnection, and terminate() ends them at shutdown or halt.
	 */
	private final ConnectionManager connectionManager;

	// Connection to the server to do 'non-transactional' operations.
	private final RemoteSession controlSession;

	// A map for addresses to start clients to nodes.
	private final Map<String, String> nodeToAddressMap = Maps.newHashMap();

	// The server primary URL (including minetra://).
	private final String address;

	// if connection to server is made over SSL
	private final boolean overSSL;

	// The cache of segment access info.

	// The maps to map fileid or segment key into SegmentAccessInfo.
	// They are updated under the node map lock.
	private final Map<Integer, Integer> fileidToDefaultFileidMap = new ConcurrentHashMap<Integer, Integer>();
	/**
	 * Keyed by the string from generateSegmentKey; concurrent, so the fast paths of
	 * getSegmentAccessInfo can read it without taking the node-map lock.
	 */
	private final Map<String, SegmentAccessInfo> segmentToNodeMap = new ConcurrentHashMap<String, SegmentAccessInfo>();
	// Reverse map from SegmentAccessInfo to segment key.
	private final Map<SegmentAccessInfo, String> nodeToSegmentMap = Maps.newHashMap();

	// Maps the default fileid of a segment to its SegmentAccessInfo.
	private final Map<Integer, SegmentAccessInfo> defaultFileidToNodeMap = new ConcurrentHashMap<Integer, SegmentAccessInfo>();

	// mapping for detecting changes to the namebase cache keyed by node names with last generations as values
	private final Map<String, Integer> namebaseCacheGenerationMap = Maps.newHashMap();

	// Access info of the RAM segment.
	private final SegmentAccessInfo ramSegmentAccessInfo;

	// Connection for getting server errors.
	private Socket errorSocket;

	// thread for getting server errors.
	private ServerErrorsListeningThread errorsThread;

	/**
	 * Fails with MinetraException 2008 if the host name cannot be resolved, and with 453 if the
	 * server reports a different schema version than the one expected.
	 */
	RemoteServer( final MinetraDriver driver, final String host, final int port, final boolean overSSL, final SocketFactory socketFactory, final PageCache pageCache )
	{
		super( driver, pageCache );

		String hostAddress;
		// Normalize the host name to an IP address.
		try
		{
			// Resolving to a numeric address means that the same server reached by different host
			// names yields the same address string.
			hostAddress = InetAddress.getByName( host ).getHostAddress();
		}
		catch ( final UnknownHostException e )
		{
			throw new MinetraException( 2008, e );
		}
		this.overSSL = overSSL;
		address = (overSSL ? "xhives://" : "minetra://") + hostAddress + ":" + String.valueOf( port );
		LOGGER.debug( "Creating client to host {} port {}", hostAddress, port );

		// Built locally with fileid -1 and an empty fileid set, so it is never put into the cache
		// maps; getSegmentAccessInfo(int) returns it directly.
		ramSegmentAccessInfo = new SegmentAccessInfo( -1, "RAM_SEGMENT_ID", false, false, ImmutableList.of( "primary" ), "primary", false, false, -1, new LinkedHashSet<Integer>() );

		// Assigned before createSession is called, so the control session is created with a
		// connection manager already in place.
		connectionManager = new ConnectionManager( this, hostAddress, port, overSSL, socketFactory );

		// Initialize the control session.
		controlSession = createSession();
		// Leaving right away puts the control session in the not-joined state that
		// doInControlSession expects; each call then joins it and leaves it again.
		controlSession.setSessionName( "control session" );
		controlSession.leave();

		// First remote call; the server's page size replaces the local one before any page is
		// handled.
		final int remotePageSize = doInControlSession( new Action<Integer>()
		{
			public Integer call( final RemoteSession session )
			{
				return session.retrievePageSize();
			}
		} );
		setPageSize( remotePageSize );

		// Start listening thread, which only shutdown when driver is terminated.
		startServerErrorsListeningThread( true, null );

		// Compared by exact string equality; any other value, including null, makes construction
		// fail after the listener thread is already running.
		final String version = retrieveSchemaVersion();
		if ( !"xDB 10.3".equals( version ) )
		{
			throw new MinetraException( 453, "xDB 10.3", version );
		}
	}

	// The node name to address map also serves as lock for the node and segment caches.
	Object getNodeMapLock()
	{
		// Every cache access takes the lock through this method, so each one first passes
		// checkServerNotTerminated.
		checkServerNotTerminated();
		return nodeToAddressMap;
	}

	@Override
	public Thread createThread( final Runnable runnable, final String name )
	{
		final Thread thread = new Thread( runnable, name );
		// Daemon threads, such as the error listener, do not keep the JVM running.
		thread.setDaemon( true );
		return thread;
	}

	Socket getConnectedSocket()
	{
		return connectionManager.getConnectedSocket();
	}

	/**
	 * For this server's own node the local connection manager is used; for another node the
	 * address is looked up (possibly by a remote call), that node's driver is fetched and
	 * initialised with this buffer pool's cache page count, and the socket comes from that node's
	 * connection manager.
	 */
	Socket getConnectedSocket( final String nodeName )
	{
		if ( getNodeName().equals( nodeName ) )
		{
			return connectionManager.getConnectedSocket();
		}
		else
		{
			final String address = getAddressForNode( nodeName, overSSL );
			final MinetraDriver driver = MinetraDriver.getDriverInternal( address, nodeName, getDriver() );
			if ( !driver.isInitialized() )
			{
				driver.init( getBufferPool().getCachePages() );
			}
			final RemoteServer remoteServer = (RemoteServer) driver.getServer();
			return remoteServer.connectionManager.getConnectedSocket();
		}
	}

	/*
	 * Connection operations.
	 */
	Connection getConnection() throws IOException
	{
		return connectionManager.getConnection();
	}

	/**
	 * create a new connection with the connection manager.
	 */
	Connection createConnection() throws IOException
	{
		return connectionManager.createConnection();
	}

	/**
	 * return a connection to the connection manager
	 */
	void returnConnection( final Connection connection )
	{
		connectionManager.returnConnection( connection );
	}

	/**
	 * Hands the connection to the manager to be closed rather than kept for reuse, unlike
	 * returnConnection.
	 */
	void closeConnection( final Connection connection )
	{
		connectionManager.closeConnection( connection );
	}

	/*
	 * Overriding methods for RemoteServer, these methods does RPC calls to the server.
	 */
	@Override
	public String getId()
	{
		// Asks the control session directly, without going through doInControlSession's join and
		// leave.
		return controlSession.getServerId();
	}

	@Override
	public RemoteSession createSession()
	{
		checkServerNotTerminated();
		return new RemoteSession( this );
	}

	@Override
	public long getDatabasePageByDbName( final String dbName )
	{
		checkServerNotTerminated();
		final Long pageRef = doInControlSession( new Action<Long>()
		{
			public Long call( final RemoteSession session )
			{
				return session.getDatabasePageByDbName( dbName );
			}
		} );
		return pageRef;
	}

	@Override
	public void authenticate( final String userName, final String password, final String databaseName )
	{
		// Runs on the shared control session, so the credentials are checked on that session
		// rather than on a session of the caller.
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.authenticateRemote( userName, password, databaseName, false, false );
			}
		} );
	}

	@Override
	void checkTermination( final String[] replicatorIds, final boolean wait )
	{
		// nothing to check.
	}

	@Override
	void doTerminate( final String[] replicatorIds )
	{
		// The listener is stopped first so that closing its socket is treated as shutdown and not
		// recorded as a halting error; the connections and then the buffer-pool flusher are
		// stopped after it.
		shutdownServerErrorsListeningThread();
		connectionManager.terminate();
		getBufferPool().terminateFlusher();
	}

	@Override
	public void doTerminateExternalIndexes() {}

	@Override
	void doHalt()
	{
		// Halting stops only the connections; the error listener and the flusher are not touched
		// here.
		connectionManager.terminate();
	}

	@Override
	public String getLicenseKey()
	{
		final String licenseKey = doInControlSession( new Action<String>()
		{
			public String call( final RemoteSession session )
			{
				return session.getLicenseKey();
			}
		} );
		return licenseKey;
	}

	@Override
	public void printSessionInformation( final PrintWriter pw )
	{
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.printSessionInformation( pw );
			}
		} );
	}

	@Override
	public void printSessionInformation( final String nodeName, final PrintWriter pw )
	{
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.printSessionInformation( nodeName, pw );
			}
		} );
	}

	@Override
	String retrieveSchemaVersion()
	{
		final String ver = doInControlSession( new Action<String>()
		{
			public String call( final RemoteSession session )
			{
				return session.retrieveSchemaVersion();
			}
		} );
		return ver;
	}

	@Override
	public IterableIterator<String> getDatabaseNames()
	{
		final IterableIterator<String> ret = doInControlSession( new Action<IterableIterator<String>>()
		{
			public IterableIterator<String> call( final RemoteSession session )
			{
				return session.getDatabaseNames();
			}
		} );
		return ret;
	}

	@Override
	public int getMaxOpenDataFiles()
	{
		final Integer ret = doInControlSession( new Action<Integer>()
		{
			public Integer call( final RemoteSession session )
			{
				return session.getMaxOpenDataFiles();
			}
		} );
		return ret.intValue();
	}

	@Override
	public void setMaxOpenDataFiles( final int maxOpenDataFiles )
	{
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.setMaxOpenDataFiles( maxOpenDataFiles );
			}
		} );
	}

	@Override
	public void enableJavaAuthentication( final String configurationEntry, final MinetraNameHandlerIf nameHandler, final Configuration config2Use )
	{
		// Always throws; authentication configuration cannot be changed from this client.
		throw new MinetraException( 100, "Java Authentication can only be enabled at the server" );
	}

	@Override
	public void disableJavaAuthentication()
	{
		throw new MinetraException( 100, "Java Authentication can only be disabled at the server" );
	}

	@Override
	public boolean usesJavaAuthentication()
	{
		final Boolean usesJaas = doInControlSession( new Action<Boolean>()
		{
			public Boolean call( final RemoteSession session )
			{
				return session.usesJavaAuthentication();
			}
		} );
		return usesJaas.booleanValue();
	}

	/**
	 * Asks the server to interrupt the lock wait and status of the connection with the given remote address.
	 */
	void interruptLockWaitAndStatus( final SocketAddress serverInternalRemoteAddress )
	{
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.interruptLockWaitAndStatus( serverInternalRemoteAddress );
			}
		} );
	}

	@Override
	public boolean hasRegisteredReplicator()
	{
		final Boolean ret = doInControlSession( new Action<Boolean>()
		{
			public Boolean call( final RemoteSession session )
			{
				return session.hasRegisteredReplicator();
			}
		} );
		return ret.booleanValue();
	}

	@Override
	public String[] getReplicationMasterAndId()
	{
		final String[] ret = doInControlSession( new Action<String[]>()
		{
			public String[] call( final RemoteSession session )
			{
				return session.getReplicationMasterAndId();
			}
		} );
		return ret;
	}

	@Override
	public void reconfigureReplicator( final String master, final String replicatorId )
	{
		// Always throws; a remote server cannot be set up as a replicator from here.
		throw new MinetraException( 100, "Cannot replicate to remote X-Hive/DB server" );
	}

	@Override
	Map<String, Number> createStatisticsMap()
	{
		// Statistics for the default map are read from the node named "primary", the same name the
		// RAM segment info uses as its node.
		return new RemoteStatisticsMap( this, "primary" );
	}

	@Override
	Map<String, Number> createStatisticsMap( final String nodeName )
	{
		return new RemoteStatisticsMap( this, nodeName );
	}

	/**
	 * Returns whatever set the server reports for the node; RemoteStatisticsMap calls these three
	 * statistic methods with its node name.
	 */
	Set<String> getStatisticsMapKeys( final String nodeName )
	{
		final Set<String> ret = doInControlSession( new Action<Set<String>>()
		{
			public Set<String> call( final RemoteSession session )
			{
				return session.getStatisticsMapKeys( nodeName );
			}
		} );
		return ret;
	}

	long getStatistic( final String nodeName, final String key )
	{
		final Long returnValue = doInControlSession( new Action<Long>()
		{
			public Long call( final RemoteSession session )
			{
				return session.getStatistic( nodeName, key );
			}
		} );
		return returnValue.longValue();
	}

	/**
	 * Returns the long the server sends back for the update, unboxed.
	 */
	long setStatistic( final String nodeName, final String key, final long newValue )
	{
		final Long returnValue = doInControlSession( new Action<Long>()
		{
			public Long call( final RemoteSession session )
			{
				return session.setStatistic( nodeName, key, newValue );
			}
		} );
		return returnValue.longValue();
	}

	@Override
	public boolean getStoreStackTraceInLock()
	{
		return doInControlSession( new Action<Boolean>()
		{
			public Boolean call( final RemoteSession session )
			{
				return session.getStoreStackTraceInLock();
			}
		} ).booleanValue();
	}

	@Override
	public void setStoreStackTraceInLock( final boolean storeStacktrace )
	{
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.setStoreStackTraceInLock( storeStacktrace );
			}
		} );
	}

	@Override
	public void switchLogIfNecessary( final String nodeName, final long logSessionNumber )
	{
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.switchLogIfNecessary( nodeName, logSessionNumber );
			}
		} );
	}

	@Override
	public void switchLogIfNecessary( final String nodeName )
	{
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				// Same remote call as the overload above, with -1 as the log session number.
				session.switchLogIfNecessary( nodeName, -1 );
			}
		} );
	}

	@Override
	public Xid[] getPreparedOrHeristicallyCompletedXaTransactionsXids()
	{
		final Xid[] xids = doInControlSession( new Action<Xid[]>()
		{
			public Xid[] call( final RemoteSession session )
			{
				return session.getPreparedXaTransactionsXids();
			}
		} );
		return xids;
	}

	@Override
	public void commitRecoveredXATransaction( final Xid xid ) throws XAException
	{
		// The server returns a success flag and an XA error code; on failure the code becomes the
		// XAException's errorCode so the caller sees the server's reason.
		final Pair<Boolean, Integer> pair = doInControlSession( new Action<Pair<Boolean, Integer>>()
		{
			public Pair<Boolean, Integer> call( final RemoteSession session )
			{
				return session.commitRecoveredXaTransactionsXids( xid );
			}
		} );
		if ( !pair.first.booleanValue() )
		{
			throw new XAException( pair.second.intValue() );
		}
	}

	@Override
	public void rollbackRecoveredXATransaction( final Xid xid ) throws XAException
	{
		final Pair<Boolean, Integer> pair = doInControlSession( new Action<Pair<Boolean, Integer>>()
		{
			public Pair<Boolean, Integer> call( final RemoteSession session )
			{
				return session.rollbackRecoveredXaTransactionsXids( xid );
			}
		} );
		if ( !pair.first.booleanValue() )
		{
			throw new XAException( pair.second.intValue() );
		}
	}

	@Override
	public void forgetRecoveredXaTransaction( final Xid xid ) throws XAException
	{
		final Pair<Boolean, Integer> pair = doInControlSession( new Action<Pair<Boolean, Integer>>()
		{
			public Pair<Boolean, Integer> call( final RemoteSession session )
			{
				return session.forgetRecoveredXaTransactionsXids( xid );
			}
		} );
		if ( !pair.first.booleanValue() )
		{
			throw new XAException( pair.second.intValue() );
		}
	}

	// Functions related to segment access info.
	private static String generateSegmentKey( final String segmentName, final long databasePage )
	{
		// Joins database page and segment name with '*', for example page 42 and segment "data"
		// give "42*data", so equal segment names in different databases get different keys.
		return databasePage + "*" + segmentName;
	}

	// Get the segment op information for the segment, try cache first, if no
	// cache then go RPC and update cache.
	@Override
	protected SegmentAccessInfo getSegmentAccessInfo( final SegmentBase segmentRef )
	{
		// A name reference is looked up by its segment key; a page reference is turned into a file
		// number and handled by the fileid overload.
		if ( segmentRef instanceof RemoteSegmentNameRef )
		{
			final String segmentKey = generateSegmentKey( segmentRef.getId(), segmentRef.getDatabaseRef().getDatabasePage() );
			// Lock-free first read; most calls end here once the segment has been cached.
			SegmentAccessInfo result = segmentToNodeMap.get( segmentKey );
			if ( result != null ) { return result; }
			// Under the lock the map is read again, so when several threads miss at once only the
			// first makes the remote call and the rest find its result.
			synchronized ( getNodeMapLock() )
			{
				// Double check the map to avoid duplicated requests.
				result = segmentToNodeMap.get( segmentKey );
				if ( result != null ) { return result; }
				final SegmentAccessInfo fetchedInfo = doInControlSession( new Action<SegmentAccessInfo>()
				{
					public SegmentAccessInfo call( final RemoteSession session )
					{
						// A fileid of -1 asks the server to resolve the segment from the reference
						// rather than from a file number.
						return session.requestSegmentAccessInfo( -1, segmentRef );
					}
				} );
				// When the server has no info for this segment it returns the "default" segment's
				// info; that result is not cached, so each later lookup of this name asks the
				// server again.
				if ( !segmentRef.getId().equals( fetchedInfo.getSegmentId() ) )
				{
					// no corresponding segment access info at server, the default one is returned uncached
					assert "default".equals( fetchedInfo.getSegmentId() );
					return fetchedInfo;
				}
				assert segmentRef.getDatabaseRef().getDatabasePage() == fetchedInfo.getDatabasePage();
				// All four maps are filled while the lock is held so that the fileid and name
				// lookups always agree.
				segmentToNodeMap.put( segmentKey, fetchedInfo );
				nodeToSegmentMap.put( fetchedInfo, segmentKey );
				defaultFileidToNodeMap.put( Integer.valueOf( fetchedInfo.getDefaultFileid() ), fetchedInfo );
				for ( final Integer fileid : fetchedInfo.getFileids() )
				{
					// Every fileid of the segment points to its default fileid; for example
					// fileids {7, 9} with default 7 give 7->7 and 9->7, and defaultFileidToNodeMap
					// gets 7->info.
					fileidToDefaultFileidMap.put( fileid, Integer.valueOf( fetchedInfo.getDefaultFileid() ) );
				}
				return fetchedInfo;
			}
		}
		else
		{
			assert segmentRef instanceof RemoteSegmentPageRef;
			// The page id is reduced to its file number, so pages in the same file share one
			// cached entry.
			final int fileid = Server.getFileNumber( ((RemoteSegmentPageRef) segmentRef).getPageid() );
			return getSegmentAccessInfo( fileid );
		}
	}

	// Get the segment op information for the segment, try cache first, if no
	// cache then go RPC and update cache.
	@Override
	protected SegmentAccessInfo getSegmentAccessInfo( final int fileid )
	{
		// ram segment
		if ( fileid == 1048575 ) { return ramSegmentAccessInfo; }
		// Try get from cache
		Integer keyID = fileidToDefaultFileidMap.get( Integer.valueOf( fileid ) );
		if ( keyID != null )
		{
			SegmentAccessInfo result = defaultFileidToNodeMap.get( keyID );
			if ( result != null ) { return result; }
		}
		synchronized ( getNodeMapLock() )
		{
			// Double check the map to avoid duplicated requests.
			keyID = fileidToDefaultFileidMap.get( Integer.valueOf( fileid ) );
			if ( keyID != null )
			{
				final SegmentAccessInfo result = defaultFileidToNodeMap.get( keyID );
				if ( result != null ) { return result; }
			}
			assert keyID == null;
			final SegmentAccessInfo fetchedInfo = doInControlSession( new Action<SegmentAccessInfo>()
			{
				public SegmentAccessInfo call( final RemoteSession session )
				{
					// A null segment reference asks the server to resolve the segment from the
					// fileid alone.
					return session.requestSegmentAccessInfo( fileid, null );
				}
			} );
			// The default fileid reported by the server becomes the key, even when it differs from
			// the fileid asked for.
			keyID = Integer.valueOf( fetchedInfo.getDefaultFileid() );
			// Put it to the caches.
			defaultFileidToNodeMap.put( keyID, fetchedInfo );
			final String segmentKey = generateSegmentKey( fetchedInfo.getSegmentId(), fetchedInfo.getDatabasePage() );
			segmentToNodeMap.put( segmentKey, fetchedInfo );
			nodeToSegmentMap.put( fetchedInfo, segmentKey );
			for ( final Integer fid : fetchedInfo.getFileids() )
			{
				fileidToDefaultFileidMap.put( fid, keyID );
			}
			return fetchedInfo;
		}
	}

	/**
	 * Callback for changing a cached SegmentAccessInfo while the node-map lock is held.
	 */
	interface UpdateAction
	{
		public void update( SegmentAccessInfo accessInfo );
	}

	/**
	 * With an action, the lookup and the update both run under the node-map lock, so other threads
	 * never see a half-updated entry; the nested lock in getSegmentAccessInfo is reentrant.
	 * Without an action the call only makes sure the info is cached.
	 */
	public void updateCachedAccessInfo( final SegmentBase seg, final UpdateAction action )
	{
		if ( action != null )
		{
			synchronized ( getNodeMapLock() )
			{
				action.update( getSegmentAccessInfo( seg ) );
			}
		}
		else
		{
			getSegmentAccessInfo( seg );
		}
	}

	// Remove cached SegmentAccessInfo.
	void removeCachedAccessInfo( final SegmentAccessInfo segmentAccessInfo )
	{
		// containsValue scans the whole map; the entry is removed from all four maps, and the
		// reverse map supplies the segment key needed to remove the forward entry.
		synchronized ( getNodeMapLock() )
		{
			if ( segmentToNodeMap.containsValue( segmentAccessInfo ) )
			{
				for ( final int fileid : segmentAccessInfo.getFileids() )
				{
					fileidToDefaultFileidMap.remove( Integer.valueOf( fileid ) );
				}
				defaultFileidToNodeMap.remove( Integer.valueOf( segmentAccessInfo.getDefaultFileid() ) );
				assert nodeToSegmentMap.containsKey( segmentAccessInfo );
				final String segmentKey = nodeToSegmentMap.get( segmentAccessInfo );
				nodeToSegmentMap.remove( segmentAccessInfo );
				assert segmentAccessInfo == segmentToNodeMap.get( segmentKey );
				segmentToNodeMap.remove( segmentKey );
			}
		}
	}

	// Remove cached SegmentAccessInfo.
	void removeCachedAccessInfo( final SegmentBase segRef )
	{
		// A name reference is removed by its segment key; a page reference is handed to the
		// page-id overload.
		if ( segRef instanceof RemoteSegmentNameRef )
		{
			final String segmentKey = generateSegmentKey( segRef.getId(), segRef.getDatabaseRef().getDatabasePage() );
			synchronized ( getNodeMapLock() )
			{
				if ( segmentToNodeMap.containsKey( segmentKey ) )
				{
					// The info is taken from the map first because its fileids and default fileid
					// are needed to clear the other maps.
					final SegmentAccessInfo segNodeInfo = segmentToNodeMap.get( segmentKey );
					for ( final int fileid : segNodeInfo.getFileids() )
					{
						fileidToDefaultFileidMap.remove( Integer.valueOf( fileid ) );
					}
					defaultFileidToNodeMap.remove( Integer.valueOf( segNodeInfo.getDefaultFileid() ) );
					segmentToNodeMap.remove( segmentKey );
					assert nodeToSegmentMap.containsKey( segNodeInfo );
					nodeToSegmentMap.remove( segNodeInfo );
				}
			}
		}
		else
		{
			assert segRef instanceof RemoteSegmentPageRef;
			removeCachedAccessInfo( ((RemoteSegmentPageRef) segRef).getPageid() );
		}
	}

	/**
	 * Does nothing when the page's file number is not cached.
	 */
	void removeCachedAccessInfo( final long pageid )
	{
		synchronized ( getNodeMapLock() )
		{
			final Integer keyID = fileidToDefaultFileidMap.get( Integer.valueOf( Server.getFileNumber( pageid ) ) );
			if ( keyID == null ) { return; }
			if ( defaultFileidToNodeMap.containsKey( keyID ) )
			{
				// Removes every fileid of the segment, not only the one derived from this page id,
				// so no fileid is left pointing to a removed default fileid.
				for ( final int fileid : defaultFileidToNodeMap.get( keyID ).getFileids() )
				{
					fileidToDefaultFileidMap.remove( Integer.valueOf( fileid ) );
				}
				final SegmentAccessInfo segNodeInfo = defaultFileidToNodeMap.remove( keyID );
				final String segmentKey = nodeToSegmentMap.get( segNodeInfo );
				assert segmentToNodeMap.containsKey( segmentKey );
				segmentToNodeMap.remove( segmentKey );
				nodeToSegmentMap.remove( segNodeInfo );
			}
		}
	}

	/**
	 * Drops the cached info of every segment in the given database, by walking the reverse map
	 * because its keys hold the database page.
	 */
	void clearCachedAccessInfo( final long databasePage )
	{
		synchronized ( getNodeMapLock() )
		{
			for ( final Iterator<SegmentAccessInfo> it = nodeToSegmentMap.keySet().iterator(); it.hasNext(); )
			{
				final SegmentAccessInfo segNodeInfo = it.next();
				if ( segNodeInfo.getDatabasePage() == databasePage )
				{
					defaultFileidToNodeMap.remove( Integer.valueOf( segNodeInfo.getDefaultFileid() ) );
					for ( final int fileid : segNodeInfo.getFileids() )
					{
						fileidToDefaultFileidMap.remove( Integer.valueOf( fileid ) );
					}
					// The segment key has to be read before it.remove() drops the reverse entry.
					final String segmentKey = nodeToSegmentMap.get( segNodeInfo );
					assert segmentToNodeMap.containsKey( segmentKey );
					segmentToNodeMap.remove( segmentKey );
					// Removing through the iterator keeps the walk over nodeToSegmentMap valid
					// while entries are deleted.
					it.remove();
				}
			}
		}
	}

	/**
	 * Only the node addresses are cleared; cached segment info stays, and addresses are fetched
	 * again on next use.
	 */
	void refreshNodeToAddressMap()
	{
		synchronized ( getNodeMapLock() )
		{
			nodeToAddressMap.clear();
		}
	}

	/**
	 * Get the network address of a node. If it is not cached, ask the server and cache the answer.
	 */
	@Override
	protected String getAddressForNode( final String nodeName, final boolean overSSL )
	{
		// This server's own node is answered from the field without a remote call; other nodes are
		// cached under the node-map lock.
		if ( nodeName.equals( getNodeName() ) ) { return getAddress(); }
		synchronized ( getNodeMapLock() )
		{
			final String existingAddress = nodeToAddressMap.get( nodeName );
			// An empty cached address is treated like a missing one and fetched again.
			if ( existingAddress != null && existingAddress.length() > 0 ) { return existingAddress; }
			final String address = doInControlSession( getRequestAddressForNodeAction( nodeName, overSSL ) );
			nodeToAddressMap.put( nodeName, address );
			return address;
		}
	}

	/**
	 * Unlike getAddressForNode, this always asks the server, even when an address is cached.
	 */
	void refreshAddressForNode( final String node )
	{
		if ( node.equals( getNodeName() ) ) { return; }

		synchronized ( getNodeMapLock() )
		{
			// The old address is kept so the connection to it can be closed if the node has moved.
			final String oldAddress = nodeToAddressMap.remove( node );
			final String newAddress = doInControlSession( getRequestAddressForNodeAction( node, isOverSSL() ) );
			nodeToAddressMap.put( node, newAddress );

			// close the connection of the old address iff it is different from the new address
			if ( !newAddress.equals( oldAddress ) && oldAddress != null )
			{
				// get the driver for this connection
				final MinetraDriver driver = getDriverForNode( oldAddress, node );
				if ( driver != null )
				{
					driver.close();
				}
			}
		}
	}

	/**
	 * Builds the remote call shared by getAddressForNode and refreshAddressForNode.
	 */
	private Action<String> getRequestAddressForNodeAction( final String nodeName, final boolean overSSL )
	{
		return new Action<String>()
		{
			public String call( final RemoteSession session )
			{
				return session.requestAddressForNode( nodeName, overSSL );
			}
		};
	}

	/**
	 * May make a remote call for the address and may initialise the other node's driver.
	 */
	RemoteServer getServerForNode( final String nodeName )
	{
		if ( getNodeName().equals( nodeName ) )
		{
			return this;
		}
		else
		{
			final String address = getAddressForNode( nodeName, isOverSSL() );
			final MinetraDriver driver = getDriverForNode( address, nodeName );
			return (RemoteServer) driver.getServer();
		}
	}

	/**
	 * Uses only an address that is already cached and returns null when there is none, so no
	 * address request reaches the server.
	 */
	RemoteServer getServerForNodeWithoutRPCCall( final String nodeName )
	{
		if ( getNodeName().equals( nodeName ) )
		{
			return this;
		}
		else
		{
			String address = null;
			synchronized ( getNodeMapLock() )
			{
				address = nodeToAddressMap.get( nodeName );
			}
			if ( address == null )
			{
				return null;
			}
			final MinetraDriver driver = getDriverForNode( address, nodeName );
			return (RemoteServer) driver.getServer();
		}
	}

	/**
	 * Synchronising on the driver makes sure that only one thread initialises it; the driver uses
	 * this buffer pool's cache page count.
	 */
	private MinetraDriver getDriverForNode( final String address, final String nodeName )
	{
		MinetraDriver driver = null;
		driver = MinetraDriver.getDriverInternal( address, nodeName, getDriver() );
		synchronized ( driver )
		{
			if ( !driver.isInitialized() )
			{
				driver.init( getBufferPool().getCachePages() );
			}
		}
		return driver;
	}

	String getAddress()
	{
		return address;
	}

	boolean isOverSSL()
	{
		return overSSL;
	}

	/**
	 * Return all nodeNames.
	 */
	@Override
	protected Set<String> getNodeNames()
	{
		return doInControlSession( new Action<Set<String>>()
		{
			public Set<String> call( final RemoteSession session )
			{
				return session.requestNodeNameSet();
			}
		} );
	}

	@Override
	public List<MinetraNodeServerInfoIf> getAllNodeServerInfo()
	{
		return doInControlSession( new Action<List<MinetraNodeServerInfoIf>>()
		{
			public List<MinetraNodeServerInfoIf> call( final RemoteSession session )
			{
				return session.getAllNodeServerInfo();
			}
		} );
	}

	// ignore, can not be configured from client.
	@Override
	void setPrimaryServerAddress( final String host, final int port ) throws IOException {}

	// interface to server
	@Override
	public void setDebugMode( final boolean debugMode )
	{
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.setDebugMode( debugMode );
			}
		} );
	}

	/* ================ checkpoint ====================== */
	@Override
	public void createCheckpoint()
	{
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.createCheckpoint();
			}
		} );
	}

	@Override
	public void destroyCheckpointer()
	{
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.destroyCheckpointer();
			}
		} );
	}

	/**
	 * Keeps the last namebase-cache generation seen for each node; a first sighting or a changed
	 * value records the new generation and clears the whole namebase cache. For example, with 3
	 * stored and 4 wanted, 4 is stored and the cache is cleared, and a second call with 4 does
	 * nothing.
	 */
	void checkNamebaseCacheGeneration( final String nodeName, final int wantedGeneration )
	{
		boolean dropNamebases = false;
		synchronized ( namebaseCacheGenerationMap )
		{
			final Integer generation = namebaseCacheGenerationMap.get( nodeName );
			if ( generation == null || generation.intValue() != wantedGeneration )
			{
				dropNamebases = true;
				namebaseCacheGenerationMap.put( nodeName, wantedGeneration );
			}
		}
		if ( dropNamebases )
		{
			// Cleared after the map's lock is released, so clearing the cache never happens while
			// that lock is held.
			getNamebaseCache().clear();
		}
	}

	@Override
	boolean startServerErrorsListeningThread( final boolean isFirstStart, final Throwable halting )
	{
		// A later start with no halting cause returns at once, leaving the running listener as it
		// is.
		if ( !isFirstStart && halting == null )
		{
			return true;
		}
		try
		{
			final int errorChannleId = doInControlSession( new Action<Integer>()
			{
				public Integer call( final RemoteSession session )
				{
					return session.requestErrorChannelId();
				}
			} ).intValue();

			// A fresh socket from the connection manager is used only as the error channel.
			errorSocket = getConnectedSocket();

			// announce the connection as error channel with the given id
			final OutputStream out = errorSocket.getOutputStream();
			// Five bytes: a tag byte, then the channel id written as a 4-byte int from offset 1 by
			// Page.writeInt.
			final byte[] asByte = new byte[5];
			asByte[0] = 4;
			Page.writeInt( asByte, 1, errorChannleId );
			out.write( asByte );
		}
		catch ( final IOException io )
		{
			// When the start follows a halt, I/O failures are reported as 8001 carrying the
			// halting cause instead of the I/O error.
			if ( halting != null )
			{
				throw new MinetraException( 8001, halting );
			}
			else
			{
				throw new MinetraException( 2006, io );
			}
		}
		catch ( final RuntimeException re )
		{
			if ( halting != null )
			{
				// While halting, a MinetraException with code 306 is rethrown as is; any other
				// runtime failure becomes 8001 with the halting cause.
				if ( re instanceof MinetraException && ((MinetraException) re).getErrorCode() == 306 ) { throw re; }
				throw new MinetraException( 8001, halting );
			}
			else
			{
				throw re;
			}
		}
		// Created only after the channel was announced; a later start replaces the stored thread
		// and socket.
		errorsThread = new ServerErrorsListeningThread();
		errorsThread.start();
		return true;
	}

	/**
	 * Waits for the server to report an error on the error channel.
	 */
	private class ServerErrorsListeningThread implements Runnable
	{
		// Indicates if we are shutting down the driver.
		private volatile boolean shutdown = false;

		private final Thread thread;

		ServerErrorsListeningThread()
		{
			thread = createThread( this, "error listening thread for " + getDriver().getFederationBootFileName() );
		}

		void start()
		{
			thread.start();
		}

		void interrupt()
		{
			thread.interrupt();
		}

		void join() throws InterruptedException
		{
			thread.join();
		}

		@Override
		public void run()
		{
			try
			{
				final InputStream in = errorSocket.getInputStream();
				final DataInputStream input = new DataInputStream( in );
				try
				{
					// block until the server sends an exception
					final Throwable t = (Throwable) Connection.readObject( input );
					// Whatever the server sends is recorded as the halting exception; the thread
					// then closes the stream and ends.
					setHaltingException( t );
				}
				finally
				{
					input.close();
				}
			}
			catch ( final IOException e )
			{
				// An I/O failure that was not caused by shutdown means the channel was lost and is
				// recorded as halting too.
				if ( !shutdown )
				{
					setHaltingException( e );
				}
				// else, regular IOException at driver shutdown...
			}
		}

		void shutdown()
		{
			shutdown = true;
		}
	}

	/**
	 * All control-session calls are serialised on the session's monitor. A nested call from the
	 * same thread finds the session already joined and neither joins nor leaves, so only the
	 * outermost call leaves, and leaving in finally keeps a failing call from leaving the session
	 * joined.
	 */
	private <T> T doInControlSession( final Action<T> action )
	{
		synchronized ( controlSession )
		{
			T result = null;
			// join the control session for the call unless it is already joined
			final boolean sessionJoined = controlSession.isJoined();
			if ( !sessionJoined )
			{
				controlSession.join();
			}
			try
			{
				result = action.call( controlSession );
			}
			finally
			{
				if ( !sessionJoined )
				{
					controlSession.leave();
				}
			}
			return result;
		}
	}

	private void doInControlSession( final VoidAction action )
	{
		// Wraps the void action so it goes through the same join and leave logic, returning null.
		doInControlSession( new Action<Void>()
		{
			public Void call( final RemoteSession session )
			{
				action.call( session );
				return null;
			}
		} );
	}

	/**
	 * A remote call run against the joined control session; its result is returned by
	 * doInControlSession.
	 */
	private interface Action<T>
	{
		T call( RemoteSession session );
	}

	private interface VoidAction
	{
		void call( RemoteSession session );
	}

	@Override
	void getRemoteConnectionsAtServer( final List<SocketAddress> socketAddresses )
	{
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				// The server's reply is delivered by filling the caller's list, which is why
				// nothing is returned.
				session.getRemoteConnectionsAtServer( socketAddresses );
			}
		} );
	}

	@Override
	void getRemoteConnectionsAtServer( final String nodeName, final List<SocketAddress> socketAddresses )
	{
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.getRemoteConnectionsAtServer( nodeName, socketAddresses );
			}
		} );
	}

	@Override
	boolean closeRemoteConnectionAtServer( final SocketAddress remoteAddress )
	{
		return doInControlSession( new Action<Boolean>()
		{
			public Boolean call( final RemoteSession session )
			{
				return Boolean.valueOf( session.closeRemoteConnectionAtServer( remoteAddress ) );
			}
		} ).booleanValue();
	}

	@Override
	boolean closeRemoteConnectionAtServer( final String nodeName, final SocketAddress remoteAddress )
	{
		return doInControlSession( new Action<Boolean>()
		{
			public Boolean call( final RemoteSession session )
			{
				return Boolean.valueOf( session.closeRemoteConnectionAtServer( nodeName, remoteAddress ) );
			}
		} ).booleanValue();
	}

	/**
	 * The flag is set before the socket is closed so the listener ignores the resulting
	 * IOException; if closing fails the thread is interrupted instead, and the join then waits for
	 * it to end.
	 */
	private void shutdownServerErrorsListeningThread()
	{
		// Shutdown the listening thread.
		try
		{
			errorsThread.shutdown();
			errorSocket.close();
		}
		catch ( final IOException e )
		{
			errorsThread.interrupt();
		}
		try
		{
			// An interrupt while waiting is ignored, so termination goes on even if the listener
			// has not ended yet.
			errorsThread.join();
		}
		catch ( final InterruptedException e1 )
		{
			/* continue */
		}
	}

	RemoteSession getControlSession()
	{
		return controlSession;
	}

	@Override
	public void waitForListeningThreadEnd()
	{
		try
		{
            // Blocks until the listener has received a server error or its socket has been closed.
            errorsThread.join();
		}
		catch ( final InterruptedException e )
		{ /* continues */}

	}

	@Override
	long getNextLSN()
	{
		final Long lsn = doInControlSession( new Action<Long>()
		{
			public Long call( final RemoteSession session )
			{
				return session.getNextLSN();
			}
		} );
		return lsn.longValue();
	}

	@Override
	public long getGloballyOldestUndoLSN()
	{
		final Long lsn = doInControlSession( new Action<Long>()
		{
			public Long call( final RemoteSession session )
			{
				return session.getGloballyOldestUndoLSN();
			}
		} );
		return lsn.longValue();
	}

	@Override
	CheckpointData getCheckpointData()
	{
		final CheckpointData checkpointData = doInControlSession( new Action<CheckpointData>()
		{
			public CheckpointData call( final RemoteSession session )
			{
				return session.getCheckpointData();
			}
		} );
		return checkpointData;
	}

	@Override
	void truncateLog( final long truncateLSN )
	{
		final long lsn = truncateLSN;
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.truncateLog( lsn );
			}
		} );
	}

	@Override
	public void suspendNewReadOnlyTransactions( final String nodeName )
	{
		final String name = nodeName;
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.suspendNewReadOnlyTransactions( name );
			}
		} );
	}

	@Override
	void setBackupsInProgress( final boolean increase )
	{
		final boolean progressAction = increase;
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.setBackupsInProgress( progressAction );
			}
		} );

	}

	@Override
	public void resumeNewReadOnlyTransactions( final String nodeName, final long transactionId, final String detachPoint )
	{
		final String name = nodeName;
		final String detachmentPoint = detachPoint;
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.resumeNewReadOnlyTransactions( name, detachmentPoint );
			}
		} );
	}

	@Override
	int getNamebaseCacheGeneration()
	{
		// The value returned here is the kind of generation that checkNamebaseCacheGeneration
		// compares against its stored value for a node.
		return doInControlSession( new Action<Integer>()
		{
			public Integer call( final RemoteSession session )
			{
				return session.getNamebaseCacheGeneration();
			}
		} ).intValue();
	}

	@Override
	String getEncryptedSuperUserPassword()
	{
		return doInControlSession( new Action<String>()
		{
			public String call( final RemoteSession session )
			{
				return session.getEncryptedSuperUserPassword();
			}
		} );
	}

	@Override
	String getTicketParaphrase()
	{
		return doInControlSession( new Action<String>()
		{
			public String call( final RemoteSession session )
			{
				return session.getTicketParaphrase();
			}
		} );
	}

	@Override
	void closeErrorChannel( final int errorChannelId )
	{
		final int channelId = errorChannelId;
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.closeErrorChannel( channelId );
			}
		} );
	}

	@Override
	public void forceLog( final long lsn )
	{
		final long logSessionNumber = lsn;
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				session.forceLog( logSessionNumber );
			}
		} );
	}

	@Override
	public boolean isRepairMode()
	{
		return doInControlSession( new Action<Boolean>()
		{
			public Boolean call( final RemoteSession session )
			{
				return session.isRepairMode();
			}
		} ).booleanValue();
	}

	@Override
	void switchLogFileIfNecessary( final long passedLSN )
	{
		final long logSessionNumber = passedLSN;
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				// Targets this server's own node, passing the given LSN as the log session number.
				session.switchLogIfNecessary( getNodeName(), logSessionNumber );
			}
		} );
	}

	@Override
	void switchLogFileIfNecessary()
	{
		doInControlSession( new VoidAction()
		{
			public void call( final RemoteSession session )
			{
				// Same call with 0 in place of a log session number.
				session.switchLogIfNecessary( getNodeName(), 0 );
			}
		} );
	}
}
