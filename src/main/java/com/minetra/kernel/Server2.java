/*
 * Acts as a client-side Server that forwards nearly every operation to a remote server over socket
 * connections, running each call through one shared control session. The constructor resolves the
 * host, builds the connection manager and control session, reads the page size, opens the error
 * channel via restart and insists on an exact schema version. Node addresses and segment metadata
 * are cached locally; the node-address map doubles as the monitor for all four segment maps, which
 * are always filled and emptied together under it. A listener thread blocks on a dedicated error
 * socket and records the first object it receives as a fatal error. Other federation nodes are
 * reached by opening a FederationDriver for their address and using that driver's Server2.
 */
package com.minetra.kernel;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.minetra.core.FederationDriver;
import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.util.AbstractObjectId;
import com.minetra.error.MinetraException;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.util.NetworkUtil;
import com.minetra.util.Pair;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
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

public final class Server2 extends Server {
	private static final Logger LOGGER = Loggers.getCoreLogger();
	/**
	 * Source of every socket to the remote host, whether pooled (acquire/release) or direct
	 * (connect).
	 */
	private final ConnectionManager2 connection;
	/**
	 * Shared by all remote calls in this class; between calls it is left, and runRemoteAction
	 * joins it only for the duration of one action.
	 */
	private final RemoteSession controlSession;
	/**
	 * manages mapping of node name and server's address
	 */
	private final Map<String, String> nodeAddresses = Maps.newHashMap();
	/**
	 * Built once in the constructor from the resolved host address and port, with a scheme prefix
	 * that depends on the ssl flag; getAddressForNode returns it for this server's own node.
	 */
	private final String address;
	private final boolean ssl;
	/**
	 * handles named segments
	 */
	private final Map<Integer, Integer> fileIdToKeyId = new ConcurrentHashMap<Integer, Integer>(); // key=fileid on server side, val=keyId
	private final Map<String, SegmentInfo> segmentKeyToInfo = new ConcurrentHashMap<String, SegmentInfo>(); // key=segmentKey()
	/**
	 * Reverse of segmentKeyToInfo, letting removal by info or by page find the string key; unlike
	 * its siblings it is a plain HashMap and is only touched under the node-address lock.
	 */
	private final Map<SegmentInfo, String> infoToSegmentKey = Maps.newHashMap();
	private final Map<Integer, SegmentInfo> keyIdToInfo = new ConcurrentHashMap<Integer, SegmentInfo>();// keyid, SegmentInfo
	/**
	 * Returned for the RAM file number without any remote call; its database page and file id are
	 * both -1 and it has no file ids.
	 */
	private final SegmentInfo ramSegmentInfo;
	/**
	 * Last namebase cache generation seen per node, guarded by synchronizing on this map itself
	 * rather than on the node-address lock.
	 */
	private final Map<String, Integer> nodeNamebaseGenerations = Maps.newHashMap();
	/**
	 * Opened by restart and read by the error listener thread; shutdownErrorListener closes it.
	 */
	private Socket errorSocket;
	private ErrorListenerThread errorListener;

	/**
	 * Order matters: the connection manager must exist before the control session is created, the
	 * session is left right away so runRemoteAction can join it per call, and the page size is set
	 * before restart opens the error channel. If any step throws, closeMonitors runs and the same
	 * exception is rethrown; because UnknownHostException is caught inside, only unchecked
	 * exceptions can reach the outer catch, so the constructor needs no throws clause.
	 */
	Server2(FederationDriver driver, String host, int port, boolean ssl, SocketFactory socketFactory, PageCacheImpl bufferPool) {
		super(driver, bufferPool);
		try {
			ramSegmentInfo = new SegmentInfo(-1L, "RAM_SEGMENT_ID", false, false, ImmutableList.of("primary"), "primary", false,
				false, -1, new LinkedHashSet<Integer>());
			String hostAddr;
			try {
				hostAddr = NetworkUtil.getHostAddressByName(host);
				this.ssl = ssl;
				address = (this.ssl ? "xhives://" : "minetra://") + hostAddr + ":" + port;
				LOGGER.debug("Creating client to host {} port {}", hostAddr, port);
				connection = new ConnectionManager2(this, driver, hostAddr, port, ssl, socketFactory);
			} catch (UnknownHostException e) {
				// A host name that cannot be resolved surfaces as an UNKNOWN_HOST error instead of
				// the checked exception.
				throw new MinetraException(MinetraException.UNKNOWN_HOST, e);
			}
			controlSession = newRemoteSession();
			controlSession.setSessionName("control session");
			controlSession.leave();
			// The local page size is not configured here but taken from the remote server.
			int pageSize = runRemoteAction(new RemoteAction<Integer>() {
				@Override
				public Integer run(RemoteSession session) {
					return session.retrievePageSize();
				}
			});
			setPageSize(pageSize);
			restart(true, null);
			// The version string must match exactly; any other value, including null, aborts
			// construction with INCORRECT_FEDERATION_SCHEMA, which the outer catch then rethrows
			// after closing monitors.
			String schemaVersion = retrieveSchemaVersion();
			if (!("xDB 10.5".equals(schemaVersion))) {
				throw new MinetraException(MinetraException.INCORRECT_FEDERATION_SCHEMA, "xDB 10.5", schemaVersion);
			}
		} catch (Exception ex) {
			closeMonitors();
			throw ex;
		}
	}

	/**
	 * Calls checkStarted() before handing out the monitor, so every locked section fails fast
	 * once the server is not running.
	 */
	Object getNodeAddressLock() {
		checkStarted();
		// The returned monitor is the nodeAddresses map itself, so address lookups and every
		// segment cache update share one lock.
		return nodeAddresses;
	}

	@Override
	public Thread createThread(Runnable target, String name) {
		Thread thread = new Thread(target, name);
		// Daemon threads do not keep the JVM alive, so a still-blocked error listener cannot
		// prevent process exit.
		thread.setDaemon(true);
		return thread;
	}

	Socket getSocket() {
		return connection.connect();
	}

	/**
	 * For this server's own node the local connection manager is used; for any other node the
	 * address is resolved (from cache or remotely), a driver for that node is opened and, if new,
	 * initialised with this pool's cache page count, and the socket comes from that node's own
	 * connection manager.
	 */
	Socket getServerSocketForNode(String nodeName) {
		if (getNodeName().equals(nodeName)) {
			return connection.connect();
		} else {
			String nodeAddress = getAddressForNode(nodeName, ssl);
			FederationDriver driver = FederationDriver.openDriver(nodeAddress, nodeName, getDriver());
			if (!driver.isInitialized()) {
				driver.init(getBufferPool().getCachePages());
			}
			Server2 server = (Server2) driver.getServer();
			return server.connection.connect();
		}
	}

	SocketConnection acquireConnection() throws IOException {
		return connection.acquire();
	}

	SocketConnection newConnection() throws IOException {
		return connection.newConnection();
	}

	void releaseConnection(SocketConnection connection) {
		this.connection.release(connection);
	}

	void removeConnection(SocketConnection connection) {
		this.connection.closeConnection(connection);
	}

	@Override
	public String getId() {
		return controlSession.getServerId();
	}

	/**
	 * Fails through checkStarted once the server is not running, so no new session is handed out
	 * after shutdown.
	 */
	public RemoteSession newRemoteSession() {
		checkStarted();
		return new RemoteSession(this);
	}

	@Override
	public long getDatabasePageByDbName(final String dbName) {
		checkStarted();
		Long pageid = runRemoteAction(new RemoteAction<Long>() {
			@Override
			public Long run(RemoteSession session) {
				return session.getDatabasePageByDbName(dbName);
			}
		});
		return pageid;
	}

	/**
	 * Every remote call is serialized on the control session's monitor. The session is joined only
	 * if it was not already joined and is left again in the finally block, so it ends in the state
	 * it started in even when the action throws, and a nested call made while joined does not
	 * leave it early. Callers such as getSegmentInfo and getAddressForNode take the node-address
	 * lock first and this monitor second.
	 */
	private <T> T runRemoteAction(RemoteAction<T> action) {
		synchronized (controlSession) {
			boolean wasJoined = controlSession.isJoined();
			if (!wasJoined) {
				controlSession.join();
			}
			try {
				return action.run(controlSession);
			} finally {
				if (!wasJoined) {
					controlSession.leave();
				}
			}
		}
	}

	/**
	 * Adapts a void action to runRemoteAction by returning null.
	 */
	private void runSessionAction(final SessionAction action) {
		runRemoteAction(new RemoteAction<Void>() {
			@Override
			public Void run(RemoteSession session) {
				action.run(session);
				return null;
			}
		});
	}

	@Override
	void getRemoteConnectionsAtServer(final List<SocketAddress> result) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.getRemoteConnectionsAtServer(result);
			}
		});
	}

	@Override
	void getRemoteConnectionsAtServer(final String nodeName, final List<SocketAddress> result) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.getRemoteConnectionsAtServer(nodeName, result);
			}
		});
	}

	@Override
	boolean closeRemoteConnectionAtServer(final SocketAddress address) {
		return runRemoteAction(new RemoteAction<Boolean>() {
			@Override
			public Boolean run(RemoteSession session) {
				return session.closeRemoteConnectionAtServer(address);
			}
		});
	}

	@Override
	boolean closeRemoteConnectionAtServer(final String nodeName, final SocketAddress address) {
		return runRemoteAction(new RemoteAction<Boolean>() {
			@Override
			public Boolean run(RemoteSession session) {
				return session.closeRemoteConnectionAtServer(nodeName, address);
			}
		});
	}

	@Override
	public void authenticate(final String userName, final String password, final String databaseName) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.authenticateRemote(userName, password, databaseName, false, false, false);
			}
		});
	}

	@Override
	void quiesce(String[] replicatorIds, long replicationEndTimelimit) {
	}

	@Override
	void shutdownServices(String[] replicatorIds) {
		// The error listener is stopped first so that closing its socket is treated as a requested
		// shutdown and not recorded as a fatal error; connections and the buffer pool follow.
		shutdownErrorListener();
		connection.terminate();
		getBufferPool().shutdown();
	}

	@Override
	public void prepareShutdown() {
	}

	@Override
	void haltServices() {
		// Unlike shutdownServices, only the connections are terminated; the error listener and
		// buffer pool are left as they are.
		connection.terminate();
	}

	@Override
	public String getLicenseKey() {
		return runRemoteAction(new RemoteAction<String>() {
			@Override
			public String run(RemoteSession session) {
				return session.getLicenseKey();
			}
		});
	}

	@Override
	public void printSessionInformation(final PrintWriter pw) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.printSessionInformation(pw);
			}
		});
	}

	@Override
	public void printSessionInformation(final String nodeName, final PrintWriter pw) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.printSessionInformation(nodeName, pw);
			}
		});
	}

	@Override
	String retrieveSchemaVersion() {
		return runRemoteAction(new RemoteAction<String>() {
			@Override
			public String run(RemoteSession session) {
				return session.retrieveSchemaVersion();
			}
		});
	}

	@Override
	public IterableIterator<String> getDatabaseNames() {
		return runRemoteAction(new RemoteAction<IterableIterator<String>>() {
			@Override
			public IterableIterator<String> run(RemoteSession session) {
				return session.getDatabaseNames();
			}
		});
	}

	@Override
	public int getMaxOpenDataFiles() {
		return runRemoteAction(new RemoteAction<Integer>() {
			@Override
			public Integer run(RemoteSession session) {
				return session.getMaxOpenDataFiles();
			}
		});
	}

	@Override
	public void setMaxOpenDataFiles(final int numFiles) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.setMaxOpenDataFiles(numFiles);
			}
		});
	}

	@Override
	public void enableJavaAuthentication(String configurationEntry, MinetraNameHandlerIf nameHandler, Configuration configuration) {
		// Always throws, whatever the arguments; this client cannot change the authentication
		// setup.
		throw new MinetraException(MinetraException.INVALID_PARAMETER, "Java Authentication can only be enabled at the server");
	}

	@Override
	public void disableJavaAuthentication() {
		throw new MinetraException(MinetraException.INVALID_PARAMETER, "Java Authentication can only be disabled at the server");
	}

	@Override
	public boolean usesJavaAuthentication() {
		return runRemoteAction(new RemoteAction<Boolean>() {
			@Override
			public Boolean run(RemoteSession session) {
				return session.usesJavaAuthentication();
			}
		});
	}

	void interruptLockWaitAndStatus(final SocketAddress address) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.interruptLockWaitAndStatus(address);
			}
		});
	}

	@Override
	public boolean hasRegisteredReplicator() {
		return runRemoteAction(new RemoteAction<Boolean>() {
			@Override
			public Boolean run(RemoteSession session) {
				return session.hasRegisteredReplicator();
			}
		});
	}

	@Override
	public String[] getReplicationMasterAndId() {
		return runRemoteAction(new RemoteAction<String[]>() {
			@Override
			public String[] run(RemoteSession session) {
				return session.getReplicationMasterAndId();
			}
		});
	}

	@Override
	public void reconfigureReplicator(String master, String replicatorId) {
		throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot replicate to remote X-Hive/DB server");
	}

	@Override
	Map<String, Number> getRawStatistics() {
		// Raw statistics are those of the node named primary, the same node name used by
		// ramSegmentInfo.
		return new NodeStatisticsMap(this, "primary");
	}

	@Override
	Map<String, Number> getNodeStatistics(final String nodeName) {
		return new NodeStatisticsMap(this, nodeName);
	}

	Set<String> getStatisticsMapKeys(final String nodeName) {
		return runRemoteAction(new RemoteAction<Set<String>>() {
			@Override
			public Set<String> run(RemoteSession session) {
				return session.getStatisticsMapKeys(nodeName);
			}
		});
	}

	long getStatistic(final String nodeName, final String key) {
		return runRemoteAction(new RemoteAction<Long>() {
			@Override
			public Long run(RemoteSession session) {
				return session.getStatistic(nodeName, key);
			}
		});
	}

	void clearStatistics(final String nodeName) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.clearStatistics(nodeName);
			}
		});
	}

	long setStatistic(final String nodeName, final String key, final long newValue) {
		return runRemoteAction(new RemoteAction<Long>() {
			@Override
			public Long run(RemoteSession session) {
				return session.setStatistic(nodeName, key, newValue);
			}
		});
	}

	@Override
	public boolean getStoreStackTraceInLock() {
		return runRemoteAction(new RemoteAction<Boolean>() {
			@Override
			public Boolean run(RemoteSession session) {
				return session.getStoreStackTraceInLock();
			}
		});
	}

	@Override
	public void setStoreStackTraceInLock(final boolean storeStackTraceInLock) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.setStoreStackTraceInLock(storeStackTraceInLock);
			}
		});
	}

	@Override
	public void switchLogIfNecessary(final String nodeName, final long mustNotExceedLSN) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.switchLogIfNecessary(nodeName, mustNotExceedLSN);
			}
		});
	}

	@Override
	public void switchLogOnNode(final String nodeName) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				// Same remote call as switchLogIfNecessary, with -1 passed as the LSN limit.
				session.switchLogIfNecessary(nodeName, -1L);
			}
		});
	}

	@Override
	public Xid[] getPreparedXids() {
		return runRemoteAction(new RemoteAction<Xid[]>() {
			@Override
			public Xid[] run(RemoteSession session) {
				return session.getPreparedXaTransactionsXids();
			}
		});
	}

	@Override
	public void commitRecoveredXATransaction(final Xid xid) throws XAException {
		// The remote side reports success in the first element; on failure the second element
		// becomes the XA error code, so a reply of false with code c throws XAException(c), and a
		// reply of true returns normally.
		Pair<Boolean, Integer> pair = runRemoteAction(new RemoteAction<Pair<Boolean, Integer>>() {
			@Override
			public Pair<Boolean, Integer> run(RemoteSession session) {
				return session.commitRecoveredXaTransactionsXids(xid);
			}
		});
		if (pair.first.booleanValue()) {
			return;
		}
		throw new XAException(pair.second.intValue());
	}

	@Override
	public void rollbackRecoveredXATransaction(final Xid xid) throws XAException {
		Pair<Boolean, Integer> pair = runRemoteAction(new RemoteAction<Pair<Boolean, Integer>>() {
			@Override
			public Pair<Boolean, Integer> run(RemoteSession session) {
				return session.rollbackRecoveredXaTransactionsXids(xid);
			}
		});
		if (pair.first.booleanValue()) {
			return;
		}
		throw new XAException(pair.second.intValue());
	}

	@Override
	public void forgetRecoveredXaTransaction(final Xid xid) throws XAException {
		Pair<Boolean, Integer> pair = runRemoteAction(new RemoteAction<Pair<Boolean, Integer>>() {
			@Override
			public Pair<Boolean, Integer> run(RemoteSession session) {
				return session.forgetRecoveredXaTransactionsXids(xid);
			}
		});
		if (pair.first.booleanValue()) {
			return;
		}
		throw new XAException(pair.second.intValue());
	}

	// ////////////////////////////////////////////////////////////////////////
	// ///////////////// SEGMENT METHODS //////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////

	private static String segmentKey(String segmentId, long dbpage) {
		// Combines page and id so equal segment ids in different databases do not collide;
		// database page 42 and id seg1 give the key 42*seg1.
		return dbpage + "*" + segmentId;
	}

	@Override
	protected SegmentInfo getSegmentInfo(final SegmentBase segmentRef) {
		if (segmentRef instanceof NamedSegmentRef) {
			String segmentKey = segmentKey(segmentRef.getId(), segmentRef.getDatabaseRef().getDatabasePage());
			SegmentInfo info = segmentKeyToInfo.get(segmentKey);
			if (info != null)
				return info;
			synchronized (getNodeAddressLock()) {
				if ((info = segmentKeyToInfo.get(segmentKey)) != null)
					return info;
				info = runRemoteAction(new RemoteAction<SegmentInfo>() {
					@Override
					public SegmentInfo run(RemoteSession session) {
						return session.requestSegmentAccessInfo(-1, segmentRef);
					}
				});
				// When the server answers with another segment (asserted to be the default one),
				// that info is returned but not cached, so the requested name never becomes bound
				// to the default segment's entry.
				if (!segmentRef.getId().equals(info.getSegmentId())) {
					assert "default".equals(info.getSegmentId());
					return info;
				}
				assert segmentRef.getDatabaseRef().getDatabasePage() == info.getDatabasePage();
				segmentKeyToInfo.put(segmentKey, info);
				infoToSegmentKey.put(info, segmentKey);
				keyIdToInfo.put(info.getFileid(), info);
				// Every file of the segment is mapped to its key id so later lookups by any of
				// those file ids hit the cache.
				for (int id : info.getFileids()) {
					fileIdToKeyId.put(id, info.getFileid());

				}
				return info;
			}
		} else {
			assert segmentRef instanceof PageidSegmentRef;
			int fileid = Server.getFileNumber(((PageidSegmentRef) segmentRef).getPageid());
			return getSegmentInfo(fileid);
		}
	}

	@Override
	protected SegmentInfo getSegmentInfo(final int fileid) {
		// file number of the RAM pages
		if (fileid == 1048575) {
			return ramSegmentInfo;
		}
		Integer keyID = fileIdToKeyId.get(fileid);
		if (keyID != null) {
			SegmentInfo info = keyIdToInfo.get(keyID);
			if (info != null)
				return info;
		}
		synchronized (getNodeAddressLock()) {
			SegmentInfo info;
			if ((keyID = fileIdToKeyId.get(fileid)) != null && (info = keyIdToInfo.get(keyID)) != null)
				return info;
			// Under the lock a key id can only be present together with its info, so reaching this
			// point means the file was not cached at all.
			assert keyID == null;
			SegmentInfo info1 = runRemoteAction(new RemoteAction<SegmentInfo>() {
				@Override
				public SegmentInfo run(RemoteSession session) {
					return session.requestSegmentAccessInfo(fileid, null);
				}
			});
			// The key id is the segment's own file id, which can differ from the requested one;
			// all sibling file ids are mapped to it, so a later lookup of any of them is served
			// from the cache.
			keyID = info1.getFileid();
			keyIdToInfo.put(keyID, info1);
			String segmentKey = segmentKey(info1.getSegmentId(), info1.getDatabasePage());
			segmentKeyToInfo.put(segmentKey, info1);
			infoToSegmentKey.put(info1, segmentKey);
			for (int id : info1.getFileids()) {
				fileIdToKeyId.put(id, keyID);
			}
			return info1;
		}
	}

	/**
	 * With an action, the info is fetched and the action applied while the node-address lock is
	 * held, so no removal can drop the entry from the caches during the action; with null the call
	 * only loads the info into the caches.
	 */
	public void accessSegment(SegmentBase seg, SegmentAction action) {
		if (action != null) {
			synchronized (getNodeAddressLock()) {
				action.apply(getSegmentInfo(seg));
			}
		} else {
			getSegmentInfo(seg);
		}
	}

	/**
	 * Does nothing unless the info is currently cached; the check scans the values of
	 * segmentKeyToInfo, then the entry is removed from all four maps so none keeps a stale
	 * reference.
	 */
	void removeSegmentInfo(SegmentInfo info) {
		synchronized (getNodeAddressLock()) {
			if (segmentKeyToInfo.containsValue(info)) {
				for (int fileid : info.getFileids()) {
					fileIdToKeyId.remove(fileid);
				}
				keyIdToInfo.remove(info.getFileid());
				assert infoToSegmentKey.containsKey(info);
				String segmentKey = infoToSegmentKey.get(info);
				infoToSegmentKey.remove(info);
				assert info == segmentKeyToInfo.get(segmentKey);
				segmentKeyToInfo.remove(segmentKey);
			}
		}
	}

	/**
	 * Named references are found by their database page and id; page-id references are removed
	 * through the file number of the page.
	 */
	void removeSegment(SegmentBase seg) {
		if (seg instanceof NamedSegmentRef) {
			String segmentKey = segmentKey(seg.getId(), seg.getDatabaseRef().getDatabasePage());
			synchronized (getNodeAddressLock()) {
				if (segmentKeyToInfo.containsKey(segmentKey)) {
					SegmentInfo info = segmentKeyToInfo.get(segmentKey);
					for (int fileid : info.getFileids()) {
						fileIdToKeyId.remove(fileid);
					}
					keyIdToInfo.remove(info.getFileid());
					segmentKeyToInfo.remove(segmentKey);
					assert infoToSegmentKey.containsKey(info);
					infoToSegmentKey.remove(info);
				}
			}
		} else {
			assert seg instanceof PageidSegmentRef;
			removeSegmentByPageId(((PageidSegmentRef) seg).getPageid());
		}
	}

	/**
	 * The page's file number leads to the key id; an uncached file returns at once, otherwise
	 * every file id of that segment and its entries in the other three maps are dropped.
	 */
	void removeSegmentByPageId(long pageid) {
		synchronized (getNodeAddressLock()) {
			Integer keyID = fileIdToKeyId.get(getFileNumber(pageid));
			if (keyID == null)
				return;
			if (keyIdToInfo.containsKey(keyID)) {
				for (int fileid : keyIdToInfo.get(keyID).getFileids()) {
					fileIdToKeyId.remove(fileid);
				}
				SegmentInfo info = keyIdToInfo.remove(keyID);
				String segmentKey = infoToSegmentKey.get(info);
				assert segmentKeyToInfo.containsKey(segmentKey);
				segmentKeyToInfo.remove(segmentKey);
				infoToSegmentKey.remove(info);
			}
		}
	}

	/**
	 * Walks the reverse map and removes matches through the iterator, which keeps the iteration
	 * valid; the other three maps are updated directly for each removed segment.
	 */
	void removeSegmentsByDbPage(long dbpage) {
		synchronized (getNodeAddressLock()) {
			Iterator<SegmentInfo> it = infoToSegmentKey.keySet().iterator();
			while (it.hasNext()) {
				SegmentInfo info = it.next();
				if (info.getDatabasePage() == dbpage) {
					keyIdToInfo.remove(info.getFileid());
					for (int fileid : info.getFileids()) {
						fileIdToKeyId.remove(fileid);
					}
					String segmentKey = infoToSegmentKey.get(info);
					assert segmentKeyToInfo.containsKey(segmentKey);
					segmentKeyToInfo.remove(segmentKey);
					it.remove();
				}
			}
		}
	}

	/**
	 * All four maps are cleared together under the lock so no lookup can see one map emptied while
	 * another still points into it.
	 */
	void clearSegmentCaches() {
		synchronized (getNodeAddressLock()) {
			infoToSegmentKey.clear();
			segmentKeyToInfo.clear();
			keyIdToInfo.clear();
			fileIdToKeyId.clear();
		}
	}

	void clearNodeAddresses() {
		synchronized (getNodeAddressLock()) {
			nodeAddresses.clear();
		}
	}

	/**
	 * This server's own node is answered from its own address without any remote call. A cached
	 * address is used only if it is non-empty; a null or empty entry triggers a remote request,
	 * and the result is cached as returned.
	 */
	@Override
	protected String getAddressForNode(String nodeName, boolean ssl) {
		if (nodeName.equals(getNodeName())) {
			return getAddress();
		}
		synchronized (getNodeAddressLock()) {
			String address = nodeAddresses.get(nodeName);
			if (address != null && address.length() > 0) {
				return address;
			}
			address = runRemoteAction(requestNodeAddressAction(nodeName, ssl));
			nodeAddresses.put(nodeName, address);
			return address;
		}
	}

	/**
	 * The cached entry is dropped and refetched with this server's ssl setting even if unchanged.
	 * When an earlier address existed and differs from the new one, the driver for the old address
	 * is opened and closed.
	 */
	void refreshNodeAddress(String nodeName) {
		if (nodeName.equals(getNodeName())) {
			return;
		}
		synchronized (getNodeAddressLock()) {
			String oldAddress = nodeAddresses.remove(nodeName);
			String newAddress = runRemoteAction(requestNodeAddressAction(nodeName, isSsl()));
			nodeAddresses.put(nodeName, newAddress);
			if (!newAddress.equals(oldAddress) && oldAddress != null) {
				FederationDriver driver = openNodeDriver(oldAddress, nodeName);
				if (driver != null) {
					driver.close();
				}
			}
		}
	}

	private RemoteAction<String> requestNodeAddressAction(final String nodeName, final boolean ssl) {
		return new RemoteAction<String>() {
			@Override
			public String run(RemoteSession session) {
				return session.requestAddressForNode(nodeName, ssl);
			}
		};
	}

	Server2 getServerForNode(String nodeName) {
		if (getNodeName().equals(nodeName)) {
			return this;
		} else {
			// May make a remote call to learn the address and may initialise a new driver for that
			// node.
			String nodeAddress = getAddressForNode(nodeName, isSsl());
			FederationDriver driver = openNodeDriver(nodeAddress, nodeName);
			return (Server2) driver.getServer();
		}
	}

	/**
	 * Unlike getServerForNode this never asks the remote server: a node whose address is not
	 * cached yields null, and only the cache read is done under the lock.
	 */
	Server2 findServerForNode(String nodeName) {
		if (getNodeName().equals(nodeName)) {
			return this;
		} else {
			String nodeAddress;
			synchronized (getNodeAddressLock()) {
				nodeAddress = nodeAddresses.get(nodeName);
			}
			if (nodeAddress == null)
				return null;
			FederationDriver driver = openNodeDriver(nodeAddress, nodeName);
			return (Server2) driver.getServer();
		}
	}

	/**
	 * Initialisation is synchronized on the driver so that concurrent callers initialise it once,
	 * with the same cache page count as this server's buffer pool.
	 */
	private FederationDriver openNodeDriver(String nodeAddress, String nodeName) {
		FederationDriver driver = FederationDriver.openDriver(nodeAddress, nodeName, getDriver());
		synchronized (driver) {
			if (!driver.isInitialized()) {
				driver.init(getBufferPool().getCachePages());
			}
		}
		return driver;
	}

	String getAddress() {
		return address;
	}

	boolean isSsl() {
		return ssl;
	}

	@Override
	protected Set<String> getNodeNames() {
		return runRemoteAction(new RemoteAction<Set<String>>() {
			@Override
			public Set<String> run(RemoteSession session) {
				return session.requestNodeNameSet();
			}
		});
	}

	@Override
	public List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
		return runRemoteAction(new RemoteAction<List<MinetraNodeServerInfoIf>>() {
			@Override
			public List<MinetraNodeServerInfoIf> run(RemoteSession session) {
				return session.getAllNodeServerInfo();
			}
		});
	}

	@Override
	void registerListenerAddress(String host, int port) throws IOException {
	}

	@Override
	public void setDebugMode(final boolean value) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.setDebugMode(value);
			}
		});
	}

	@Override
	public void createCheckpoint() {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.createCheckpoint();
			}
		});
	}

	@Override
	public void destroyCheckpointer() {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.destroyCheckpointer();
			}
		});
	}

	/**
	 * The first generation seen for a node, or any change to it, is recorded and clears the whole
	 * namebase cache; if node A is recorded at 3, a call with 4 stores 4 and clears, and a second
	 * call with 4 does nothing. The clear runs outside the map's monitor.
	 */
	void checkNamebaseGeneration(String node, int namebaseCacheGeneration) {
		boolean changed;
		synchronized (nodeNamebaseGenerations) {
			Integer generation = nodeNamebaseGenerations.get(node);
			changed = generation == null || generation.intValue() != namebaseCacheGeneration;
			if (changed) {
				nodeNamebaseGenerations.put(node, namebaseCacheGeneration);
			}
		}
		if (changed) {
			getNamebaseCache().clear();
		}
	}

	@Override
	boolean restart(boolean firstStart, Throwable halting) {
		if (firstStart || halting != null) {
			try {
				int id = runRemoteAction(new RemoteAction<Integer>() {
					@Override
					public Integer run(RemoteSession session) {
						return session.requestErrorChannelId();
					}
				});
				errorSocket = getSocket();
				OutputStream out = errorSocket.getOutputStream();
				// command byte followed by the error channel id
				byte[] buf = new byte[5];
				buf[0] = 4;
				Page.writeInt(buf, 1, id);
				out.write(buf);
			} catch (IOException io) {
				if (halting != null) {
					throw new MinetraException(MinetraException.SERVER_TERMINATED, halting);
				}
				throw new MinetraException(MinetraException.IO_ERROR, io);
			} catch (RuntimeException re) {
				if (halting != null) {
					if (re instanceof MinetraException && ((MinetraException) re).getErrorCode() == MinetraException.CLIENT_SERVER_MISMATCH) {
						throw re;
					}
					throw new MinetraException(MinetraException.SERVER_TERMINATED, halting);
				} else {
					throw re;
				}
			}
			errorListener = new ErrorListenerThread();
			errorListener.start();
		}
		return true;
	}

	/**
	 * The shutdown flag is set before the socket is closed so the listener's resulting read
	 * failure is not recorded; if closing fails the thread is interrupted instead. The wait for
	 * the thread to end swallows an interruption.
	 */
	private void shutdownErrorListener() {
		try {
			errorListener.shutdown();
			errorSocket.close();
		} catch (IOException e) {
			errorListener.interrupt();
		}
		try {
			errorListener.join();
		} catch (InterruptedException e) {
		}
	}

	RemoteSession getControlSession() {
		return controlSession;
	}

	@Override
	public void waitForListeningThreadEnd() {
		try {
			errorListener.join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	long getNextLSN() {
		return runRemoteAction(new RemoteAction<Long>() {
			@Override
			public Long run(RemoteSession session) {
				return session.getNextLSN();
			}
		});
	}

	@Override
	public long getGloballyOldestUndoLSN() {
		return runRemoteAction(new RemoteAction<Long>() {
			@Override
			public Long run(RemoteSession session) {
				return session.getGloballyOldestUndoLSN();
			}
		});
	}

	@Override
	public long getOldestUndoLSNForSet(final AbstractObjectId setId) {
		return runRemoteAction(new RemoteAction<Long>() {
			@Override
			public Long run(RemoteSession session) {
				return session.getOldestUndoLSNForSet(setId);
			}
		});
	}

	@Override
	CheckpointState getCheckpointData() {
		return runRemoteAction(new RemoteAction<CheckpointState>() {
			@Override
			public CheckpointState run(RemoteSession session) {
				return session.getCheckpointData();
			}
		});
	}

	@Override
	void truncateLog(final long truncateLSN) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.truncateLog(truncateLSN);
			}
		});
	}

	@Override
	public void suspendNewReadOnlyTransactions(final String nodeName) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.suspendNewReadOnlyTransactions(nodeName);
			}
		});
	}

	@Override
	void setBackupsInProgress(final boolean increase) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.setBackupsInProgress(increase);
			}
		});
	}

	@Override
	public void resumeNewReadOnlyTransactions(final String nodeName, long transactionId, final String detachPoint) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.resumeNewReadOnlyTransactions(nodeName, detachPoint);
			}
		});
	}

	@Override
	int getNamebaseCacheGeneration() {
		return runRemoteAction(new RemoteAction<Integer>() {
			@Override
			public Integer run(RemoteSession session) {
				return session.getNamebaseCacheGeneration();
			}
		});
	}

	// Authentication

	@Override
	String getEncryptedSuperUserPassword() {
		return runRemoteAction(new RemoteAction<String>() {
			@Override
			public String run(RemoteSession session) {
				return session.getEncryptedSuperUserPassword();
			}
		});
	}

	@Override
	String getTicketParaphrase() {
		return runRemoteAction(new RemoteAction<String>() {
			@Override
			public String run(RemoteSession session) {
				return session.getTicketParaphrase();
			}
		});
	}

	@Override
	void closeErrorChannel(final int id) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.closeErrorChannel(id);
			}
		});
	}

	@Override
	public void forceLog(final long outputLsn) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				session.forceLog(outputLsn);
			}
		});
	}

	@Override
	public boolean isRepairMode() {
		return runRemoteAction(new RemoteAction<Boolean>() {
			@Override
			public Boolean run(RemoteSession session) {
				return session.isRepairMode();
			}
		});
	}

	@Override
	void switchLogIfNecessary(final long lsn) {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				// The LSN limit applies to this server's own node.
				session.switchLogIfNecessary(getNodeName(), lsn);
			}
		});
	}

	@Override
	void shutdownSubsystems() {
		runSessionAction(new SessionAction() {
			@Override
			public void run(RemoteSession session) {
				// Shutting down subsystems here only asks the remote server to switch this node's
				// log with a limit of 0.
				session.switchLogIfNecessary(getNodeName(), 0L);
			}
		});
	}

	@Override
	String getServerVersion() {
		return runRemoteAction(new RemoteAction<String>() {
			@Override
			public String run(RemoteSession session) {
				return session.getServerVersion();
			}
		});
	}

	@Override
	public Session createSession() {
		// Sessions handed out to callers are remote sessions bound to this server, separate from
		// the control session.
		return newRemoteSession();
	}

	private interface RemoteAction<T> {
		T run(RemoteSession session);
	}

	private interface SessionAction {
		void run(RemoteSession session);
	}

	/**
	 * Callback that accessSegment runs while holding the node-address lock, so it must not wait on
	 * another thread that needs that lock.
	 */
	public interface SegmentAction {
		void apply(SegmentInfo info);
	}

	/**
	 * Wraps a daemon thread made by createThread. The thread reads exactly one object from the
	 * error socket, records it as a fatal error and closes the stream, then ends.
	 */
	private class ErrorListenerThread implements Runnable {
		/**
		 * Volatile so that a flag set by the shutting-down thread is seen by the listener when its
		 * read fails.
		 */
		private volatile boolean shutdownRequested;
		private final Thread thread;

		ErrorListenerThread() {
			thread = createThread(this, "error listening thread for " + getDriver().getFederationBootFileName());
		}

		void start() {
			thread.start();
		}

		void interrupt() {
			thread.interrupt();
		}

		void join() throws InterruptedException {
			thread.join();
		}

		@Override
		public void run() {
			try {
				InputStream in = errorSocket.getInputStream();
				DataInputStream input = new DataInputStream(in);
				try {
					// Blocks until the server sends an object on the error channel.
					Throwable t = (Throwable) SocketConnection.readObject(input);
					recordFatalError(t);
				} finally {
					input.close();
				}
			} catch (IOException e) {
				// A read failure counts as fatal only when no shutdown was requested; after
				// shutdownErrorListener the closed socket ends the thread silently.
				if (!shutdownRequested)
					recordFatalError(e);
			}
		}

		void shutdown() {
			shutdownRequested = true;
		}
	}
}
