/*
 * Implements the server for a client that talks to a remote server over sockets. Nearly every
 * operation is wrapped in a SessionCall or SessionAction and run by callSession on one shared
 * control session, which serializes the calls and joins the session only for the length of each
 * call. The constructor must run its steps in order: resolve the host, build the connection
 * manager, create the control session, read the page size, open the error channel, then check the
 * schema string. Segment metadata fetched from the server is cached in three maps that stay
 * consistent under the nodeAddresses lock. Node addresses are cached under the same lock and used
 * to open drivers for other nodes. A daemon thread waits on a separate error socket for one fatal
 * error from the server.
 */
package com.minetra.kernel;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.minetra.core.Loggers;
import com.minetra.core.MinetraDriverImpl;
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

import javax.net.SocketFactory;
import javax.security.auth.login.Configuration;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.slf4j.Logger;

/**
 * Creates a connection to an minetra server.
 */
public final class RemoteServer extends Server {
    private static final Logger LOGGER = Loggers.getCoreLogger();
    final private ConnectionManager connectionManager;
    /**
     * The one session used for all administrative calls. Go through callSession so that access is
     * serialized on this object.
     */
    private final RemoteSession controlSession;
    /**
     * Maps node names to addresses. The map object is also the monitor that guards the segment
     * caches below.
     */
    private final Map<String, String> nodeAddresses = Maps.newHashMap();
    /**
     * Built once in the constructor from the resolved numeric host and the port, with a scheme
     * chosen by ssl.
     */
    final private String address;
    final private boolean ssl;
    
    // maps a fileId to the key of the segment info it belongs to
    private final Map<Integer, Integer> fileIdToKey = Maps.newLinkedHashMap();
    /**
     * Maps segmentKey strings to segment info. As a BiMap it also gives the inverse lookup used
     * for removal by value, and its put refuses an info that is already mapped under a different
     * key.
     */
    private final BiMap<String, SegmentInfo> segmentKeyToInfo = HashBiMap.create();
    /**
     * Maps a segment group's own file id, used as its key, to its info. fileIdToKey points every
     * member file id at one of these keys.
     */
    private final Map<Integer, SegmentInfo> keyToSegmentInfo = Maps.newLinkedHashMap(); 
    /**
     * Fixed info for the special file id in getPageGroup. It is never stored in the caches, so no
     * removal method can evict it.
     */
    private final SegmentInfo ramSegmentInfo;
    /**
     * Last namebase cache generation seen per node, guarded by its own monitor rather than the
     * nodeAddresses lock.
     */
    private final Map<String,Integer> namebaseGenerations = Maps.newHashMap();
    /**
     * Error-channel socket and listener, set by startWithError and closed by stopErrorListener. A
     * restart replaces both.
     */
    private Socket errorSocket;
    private ErrorListener errorListener;
    
    /**
     * Create a RemoteServer.
     * 
     * @param socketFactory factory used to open the sockets to the server
     */
    RemoteServer(final MinetraDriverImpl driver, final String host, final int port, final boolean ssl, SocketFactory socketFactory, PageCache pageCache) {
        super(driver, pageCache);
        String hostName = host;
        // Resolving here turns the host into its textual IP, so both address and the connection
        // manager use the numeric form. An unknown host fails construction with a
        // MinetraException.
        try {
            InetAddress addr = InetAddress.getByName(hostName);
            hostName = addr.getHostAddress();
        } catch (UnknownHostException ex) {
            throw new MinetraException(2008,ex);
        }
        this.ssl = ssl;
        this.address = (ssl ? "xhives://" : "minetra://") + hostName + ":" + String.valueOf(port);

        LOGGER.debug("Creating client to host {} port {}", hostName, port);
        // Created before any server call, so getPageGroup can answer the fixed RAM file id from
        // the start.
        this.ramSegmentInfo = new SegmentInfo(-1,"RAM_SEGMENT_ID",false,false,ImmutableList.of("primary"),"primary",false,false,-1,new LinkedHashSet<>());
        this.connectionManager = new ConnectionManager(this, hostName, port, ssl, socketFactory);
        // The control session is created only after the connection manager exists. leave()
        // detaches it so that callSession can join it for each call.
        this.controlSession = createSession();
        controlSession.setSessionName("control session");
        controlSession.leave();
        // The page size is read from the server and applied before the error channel and the
        // schema check run.
        int pageSize = callSession(new SessionCall<Integer>() {
            @Override
            public Integer call(final RemoteSession session) {
                return session.retrievePageSize();
            }
        });
        setPageSize(pageSize);
        // Start listening for errors from the server.
        startWithError(true, null);
        // A server whose schema string differs from the expected one is rejected, but only after
        // the error listener thread is already running.
        final String schemaVersion = retrieveSchemaVersion();
        if (!"xDB 10.3".equals(schemaVersion)) {
            throw new MinetraException(453, "xDB 10.3", schemaVersion);
        }
    }

    /**
     * Besides returning the address cache, this object is the monitor for every segment-cache and
     * address-cache block. ensureStarted runs on each call.
     */
    Object getNodeAddressMap() {
        ensureStarted();
        return nodeAddresses;
    }

    /**
     * Returns the thread unstarted and marked daemon, so a listener blocked on its socket does not
     * keep the JVM alive.
     */
    @Override
    public Thread startThread(Runnable pRunnable, String pName) {
        Thread result = new Thread(pRunnable, pName);
        result.setDaemon(true);
        return result;
    }

    Socket getSocket() {
        return connectionManager.openSocket();
    }

    NodeConnection borrowConnection() throws IOException {
        return connectionManager.acquireConnection();
    }

    /**
     * Calls newConnection on the manager instead of acquireConnection, which borrowConnection
     * uses.
     */
    NodeConnection borrowSpareConnection() throws IOException {
        return connectionManager.newConnection();
    }

    void releaseConnection(NodeConnection connection) {
        connectionManager.releaseConnection(connection);
    }

    void discardConnection(NodeConnection connection) {
        connectionManager.discardConnection(connection);
    }

    @Override
    public String getId() {
        // Reads the id straight from the control session, without callSession's lock or join.
        return controlSession.getServerId();
    }

    @Override
    public RemoteSession createSession() {
        ensureStarted();
        return new RemoteSession(this);
    }

    @Override
    public long getDatabasePageByDbName(final String dbName) {
        ensureStarted();
        // Unboxing into long throws NullPointerException if the session returns null.
        long result = callSession(new SessionCall<Long>() {
            @Override
            public Long call(final RemoteSession session) {
                return session.getDatabasePageByDbName(dbName);
            }
        });
        return result;
    }

    /**
     * Runs action on the control session while holding its monitor, so calls from different
     * threads never overlap. If the session was not joined, it is joined for the call and left
     * again in finally, even when action throws. A session already joined stays joined. A nested
     * callSession on the same thread re-enters the monitor, finds the session joined, and leaves
     * it alone.
     */
    private <T> T callSession(final SessionCall<T> action) { 
        final T result;
        synchronized (controlSession) {
            boolean prejoined = controlSession.isJoined();
            if (!prejoined) {
                controlSession.join();
            }
            try {
                result = action.call(controlSession);                
            } finally {
                if (!prejoined) {
                    controlSession.leave();
                }
            }
        }
        return result;
    }

    /**
     * Adapter for actions without a result: it wraps them as a SessionCall that returns null.
     */
    private void runSession(final SessionAction action) {
        callSession(new SessionCall<Void>() {
            @Override
            public Void call(RemoteSession session) {
                action.execute(session);
                return null;
            }
        });
    }

    @Override
    void getRemoteConnectionsAtServer(final List<SocketAddress> result) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.getRemoteConnectionsAtServer(result);
            }
        });
    }

    @Override
    void getRemoteConnectionsAtServer(final String nodeName, final List<SocketAddress> result) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.getRemoteConnectionsAtServer(nodeName, result);
            }
        });
    }

    @Override
    boolean closeRemoteConnectionAtServer(final SocketAddress address) {
        return callSession(new SessionCall<Boolean>() {
            @Override
            public Boolean call(RemoteSession session) {
                return session.closeRemoteConnectionAtServer(address);
            }
        });
    }
    
    @Override
    boolean closeRemoteConnectionAtServer(final String nodeName, final SocketAddress address) {
        return callSession(new SessionCall<Boolean>() {
            @Override
            public Boolean call(RemoteSession session) {
                return session.closeRemoteConnectionAtServer(nodeName, address);
            }
        });
    }

    @Override
    public void setRemoteNodeCredentials(final String userName, final String password, final String databaseName) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.authenticateRemote(userName, password, databaseName, false,false);
            }
        });
    }

    @Override
    void doReplicate(final String[] replicatorIds, final boolean wait) {
    }

    /**
     * Shuts down in order: the error listener first, so closing its socket is not recorded as a
     * fatal error, then the connections, then the buffer pool.
     */
    @Override
    void finishReplication(final String[] replicatorIds) {
        stopErrorListener();
        connectionManager.terminate();
        getBufferPool().shutdown();
    }

    @Override
    public void prepareReplication() {        
    }

    @Override
    void onHalt() {
        // Only the connections are terminated here. The error listener and the buffer pool are
        // left running.
        connectionManager.terminate();
    }

    @Override
    public String getLicenseKey() {
        return callSession(new SessionCall<String>() {
            @Override
            public String call(RemoteSession session) {
                return session.getLicenseKey();
            }
        });
    }

    @Override
    public void printSessionInformation(final PrintWriter pw) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.printSessionInformation(pw);
            }
        });
    }

    @Override
    public void printSessionInformation(final String nodeName, final PrintWriter pw) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.printSessionInformation(nodeName,pw);
            }
        });
    }

    @Override
    String retrieveSchemaVersion() {
        return callSession(new SessionCall<String>() {
            @Override
            public String call(RemoteSession session) {
                return session.retrieveSchemaVersion();
            }
        });
    }
    
    @Override
    public IterableIterator<String> getDatabaseNames() {
        return callSession(new SessionCall<IterableIterator<String>>() {
            @Override
            public IterableIterator<String> call(RemoteSession session) {
                return session.getDatabaseNames();
            }
        });
    }

    @Override
    public int getMaxOpenDataFiles() {
        return callSession(new SessionCall<Integer>() {
            @Override
            public Integer call(RemoteSession session) {
                return session.getMaxOpenDataFiles();
            }
        }).intValue();
    }

    @Override
    public void setMaxOpenDataFiles(final int numFiles) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.setMaxOpenDataFiles(numFiles);
            }
        });
    }

    @Override
    public void enableJavaAuthentication(String configurationEntry, MinetraNameHandlerIf minetraNameHandlerIf, Configuration javaAuthenticationSpiConfiguration) {
        throw new MinetraException(100,"Java Authentication can only be enabled at the server");
    }

    @Override
    public void disableJavaAuthentication() {
        throw new MinetraException(100,"Java Authentication can only be disabled at the server");
    }

    @Override
    public boolean usesJavaAuthentication() {
        return callSession(new SessionCall<Boolean>() {
            @Override
            public Boolean call(RemoteSession session) {
                return session.usesJavaAuthentication();
            }
        });
    }

    void interruptLockWait(final SocketAddress address) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.interruptLockWait(address);
            }
        });
    }

    @Override
    public boolean hasRegisteredReplicator() {
        return callSession(new SessionCall<Boolean>() {
            @Override
            public Boolean call(RemoteSession session) {
                return session.hasRegisteredReplicator();
            }
        });
    }

    @Override
    public String[] getReplicationMasterAndId() {
        return callSession(new SessionCall<String[]>() {
            @Override
            public String[] call(RemoteSession session) {
                return session.getReplicationMasterAndId();
            }
        });
    }

    @Override
    public void reconfigureReplicator(String master, String replicatorId) {
        // replicating to a remote server is not supported
        throw new MinetraException(100,"Cannot replicate to remote X-Hive/DB server");
    }

    @Override
    Map<String, Number> createStatistics(String nodeName) {    
        return new ServerStatistics(this,nodeName);
    }
    
    Set<String> getStatisticsMapKeys(final String nodeName) {
        return callSession(new SessionCall<Set<String>>() {
            @Override
            public Set<String> call(RemoteSession session) {
                return session.getStatisticsMapKeys(nodeName);
            }
        });
    }

    long getStatistic(final String nodeName, final String key) {
        return callSession(new SessionCall<Long>() {
            @Override
            public Long call(RemoteSession session) {
                return session.getStatistic(nodeName, key);
            }
        });
    }
    
    long setStatistic(final String nodeName, final String key, final long newValue) {
        return callSession(new SessionCall<Long>() {
            @Override
            public Long call(RemoteSession session) {
                return session.setStatistic(nodeName, key, newValue);
            }
        }); 
    }

    @Override
    public boolean getStoreStackTraceInLock() {
        return callSession(new SessionCall<Boolean>() {
            @Override
            public Boolean call(RemoteSession session) {
                return session.getStoreStackTraceInLock();
            }
        }); 
    }

    @Override
    public void setStoreStackTraceInLock(final boolean storeStackTraceInLock) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.setStoreStackTraceInLock(storeStackTraceInLock);
            }
        });
    }

    @Override
    public void switchLogIfNecessary(final String nodeName, final long lsn) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.switchLogIfNecessary(nodeName,lsn);
            }
        });
    }

    @Override
    public void switchLogNow(final String nodeName) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.switchLogIfNecessary(nodeName,-1);
            }
        });
    }

    @Override
    public Xid[] recoverXids() {
        return callSession(new SessionCall<Xid[]>() {
            @Override
            public Xid[] call(RemoteSession session) {
                return session.getPreparedXaTransactionsXids();
            }
        }); 
    }

    @Override
    public void xaStart(final Xid xid) throws XAException {
        // The pair's first element reports success. On failure, its second element is the XA error
        // code thrown as an XAException.
        final  Pair<Boolean,Integer> result = callSession(new SessionCall<Pair<Boolean,Integer>>() {
            @Override
            public Pair<Boolean,Integer> call(RemoteSession session) {
                return session.commitRecoveredXaTransactionsXids(xid);
            }
        }); 
        if (!result.first) {
            throw new XAException(result.second.intValue());
        }
    }

    @Override
    public void xaEnd(final Xid xid) throws XAException {
        final Pair<Boolean,Integer> result = callSession(new SessionCall<Pair<Boolean,Integer>>() {
            @Override
            public Pair<Boolean,Integer> call(RemoteSession session) {
                return session.rollbackRecoveredXaTransactionsXids(xid);
            }
        }); 
        if (!result.first) {
            throw new XAException(result.second.intValue());
        }
    }

    @Override
    public void xaPrepare(final Xid xid) throws XAException {
        final Pair<Boolean,Integer> result = callSession(new SessionCall<Pair<Boolean,Integer>>() {
            @Override
            public Pair<Boolean,Integer> call(RemoteSession session) {
                return session.forgetRecoveredXaTransactionsXids(xid);
            }
        }); 
        if (!result.first) {
            throw new XAException(result.second.intValue());
        }
    }
    
    /**
     * segmentKey becomes dbpage + "*" + segmentId
     */
    private static String segmentKey(String segmentId, long dbpage) {
        // For dbpage 42 and segment id "data", the key is "42*data".
        return String.valueOf(dbpage) + "*" + segmentId;
    }

    /**
     * Database segment references are looked up by their string key. On a miss the server is asked
     * with file id -1, and the answer is cached in all three maps. Page references are reduced to
     * a file number and resolved through getPageGroup.
     */
    @Override
	protected SegmentInfo getPageGroupByKey(final SegmentBase segmentRef) {
    	if (segmentRef instanceof DatabaseSegmentRef) {
    		// first check in the cache
    	    String segmentKey = segmentKey(segmentRef.getId(), segmentRef.getDatabaseImpl().getDatabasePage());
            // Holding this lock across the server call keeps two threads from fetching and
            // inserting the same segment. Because callSession then takes the control-session lock,
            // this path locks the address cache before the control session.
            synchronized (getNodeAddressMap()) {
                SegmentInfo resultInfo = segmentKeyToInfo.get(segmentKey);
                if (resultInfo != null) {
                    return resultInfo;
                }

                resultInfo = callSession(new SessionCall<SegmentInfo>() {
                    @Override
                    public SegmentInfo call(RemoteSession session) {
                        return session.requestSegmentAccessInfo(-1 /* ask for ID */, segmentRef);
                    }
                });
                // Caching that answer would store it under the requested key, which names a
                // different segment.
                if (!segmentRef.getId().equals(resultInfo.getSegmentId())) {
                    // the server answered with another segment, which is not cached
                    assert "default".equals(resultInfo.getSegmentId());
                    return resultInfo;
                }
                assert segmentRef.getDatabaseImpl().getDatabasePage() == resultInfo.getDatabasePage();
                // HashBiMap.put throws if an equal info is already mapped under another key, which
                // keeps each cached info under one segment key.
                segmentKeyToInfo.put(segmentKey, resultInfo);        	        
                keyToSegmentInfo.put(resultInfo.getFileId(), resultInfo);
                
                // we register all fileIds of that group.
                for (Integer fileId:resultInfo.getFileIds()) {
                	fileIdToKey.put(fileId, resultInfo.getFileId());
                }
                return resultInfo;
            }
    	} else {
    	    assert (segmentRef instanceof PageSegmentRef);
    	    // Pages are reduced to their file number, so every page of a file shares one cached
    	    // info.
    	    int fileid = getFileNumber(((PageSegmentRef)segmentRef).getPageid());
            return getPageGroup(fileid);
    	}
	}
	
    /**
     * The fixed RAM id gets ramSegmentInfo. A cached id goes through fileIdToKey to
     * keyToSegmentInfo. A miss asks the server by file id and registers the answer under its key,
     * its segment key and each member file id. Example: an answer with file id 7 and file ids [7,
     * 9] makes a later lookup of 9 map to key 7 and return the same object.
     */
    @Override
    protected SegmentInfo getPageGroup(final int fileid) {
        // This fixed file id is answered without locking and without a server call.
        if (fileid == 1048575) {
            return ramSegmentInfo; 
        }

        synchronized (getNodeAddressMap()) {
            Integer keyID = fileIdToKey.get(fileid);
            if (keyID != null) { // shortcut, if already read, read from cache
                SegmentInfo result = keyToSegmentInfo.get(keyID);
                // A key found in fileIdToKey has an entry here, because both maps are filled and
                // cleared together under this lock.
                assert result != null;
                return result;
            }

            SegmentInfo result = callSession(new SessionCall<SegmentInfo>() {
                @Override
                public SegmentInfo call(RemoteSession session) {
                    return session.requestSegmentAccessInfo(fileid, null);
                }
            });
            // register the answer in all the lookup maps
            keyID = result.getFileId();
            keyToSegmentInfo.put(keyID, result);
            segmentKeyToInfo.put(segmentKey(result.getSegmentId(), result.getDatabasePage()), result);              
            
            // we register all fileIds of that group
            for (Integer theFileId:result.getFileIds()) {
            	fileIdToKey.put(theFileId, keyID);
            }
            return result;
        }
    }
    
    /**
     * Callback run by withSegmentInfo while the address-cache lock is held. None of the removal
     * methods, which take the same lock, can evict the info during the call.
     */
    public interface SegmentAction {
    	/**
    	 * Called while holding the segment cache lock.
    	 */
    	void accept(SegmentInfo info);
	}

	/**
	 * With an action, the lookup and the callback run under one lock hold. With a null action, the
	 * lookup only fetches and caches the info if it is missing.
	 */
	public void withSegmentInfo(final SegmentBase seg, SegmentAction action) {
		if (action != null) {
			synchronized (getNodeAddressMap()) {
				action.accept(getPageGroupByKey(seg));
			}						
		} else {
			getPageGroupByKey(seg);
		}
	}

    /**
     * Removes info from all three maps only if it is still cached, so a second removal or an
     * uncached info does nothing. Member file ids are dropped first, then the key entry, then the
     * BiMap entry through its inverse.
     */
    void removeSegmentInfo(SegmentInfo info){
    	synchronized (getNodeAddressMap()) {
            if (segmentKeyToInfo.containsValue(info)) {
                for (int fileid : info.getFileIds()) {
                    fileIdToKey.remove(fileid);
                }
                keyToSegmentInfo.remove(info.getFileId());
                segmentKeyToInfo.inverse().remove(info);
            }
        }
    }
    
    /**
     * Database references are removed by their segment key, page references by their page's file
     * number. Both paths clear every member file id, so no fileIdToKey entry is left pointing at a
     * missing key.
     */
    void removeSegment(SegmentBase seg) {
        if (seg instanceof DatabaseSegmentRef) {
            String segmentKey = segmentKey(seg.getId(), seg.getDatabaseImpl().getDatabasePage());
            synchronized (getNodeAddressMap()) {
                if (segmentKeyToInfo.containsKey(segmentKey)) {
                    SegmentInfo info = segmentKeyToInfo.get(segmentKey);
                    for (int fileid : info.getFileIds()) {
                        fileIdToKey.remove(fileid);
                    }
                    keyToSegmentInfo.remove(info.getFileId());
                    segmentKeyToInfo.remove(segmentKey);
                }
            }
        } else {        
            assert (seg instanceof PageSegmentRef);
            removeSegmentByPage(((PageSegmentRef)seg).getPageid());
        }
    }
    
    /**
     * A page whose file id is not cached returns at once. Otherwise the whole group that the file
     * belongs to is evicted.
     */
    void removeSegmentByPage(long pageid) {
        synchronized (getNodeAddressMap()) {
            Integer keyID = fileIdToKey.get(getFileNumber(pageid));
            if (keyID == null) {
                return;
            }
            if (keyToSegmentInfo.containsKey(keyID)) {
                // we remove the segmentInfo also from fileIdToKey
                for (int fileid : keyToSegmentInfo.get(keyID).getFileIds()) {
                    fileIdToKey.remove(fileid);
                }
                SegmentInfo info = keyToSegmentInfo.remove(keyID);
                segmentKeyToInfo.inverse().remove(info);
            }
        }
    }
    
    void removeSegmentsForDatabasePage(long dbpage){
    	synchronized (getNodeAddressMap()) {
    		// Removing through the iterator of the inverse key set drops entries while walking
    		// without a ConcurrentModificationException. Each matching info is cleared from the
    		// other two maps first.
    		Iterator<SegmentInfo> p = segmentKeyToInfo.inverse().keySet().iterator();
    		while (p.hasNext()){
    			final SegmentInfo info = p.next();
    			if (info.getDatabasePage() == dbpage) {
    				keyToSegmentInfo.remove(info.getFileId());
    				// we remove the segmentInfo also from fileIdToKey
    				for (int fileid : info.getFileIds()) {
    					fileIdToKey.remove(fileid);
    				}
    				p.remove();
    			}
    		}
    	}        	
    }

    /**
     * Only the address cache is cleared. Cached segment info stays.
     */
    void clearNodeAddresses() {
        synchronized (getNodeAddressMap()) {
            nodeAddresses.clear();
        }
    }

    /**
     * The own node resolves to this server's address with no server call. For other nodes, a
     * missing or empty cached entry triggers a request through the control session. The reply is
     * cached even when it is empty, so an empty reply is requested again next time.
     */
    protected String getAddressForNode(final String nodeName, final boolean ssl) {
        if (nodeName.equals(getNodeName())) {
            return getAddress();
        }
        final String result;
        synchronized (getNodeAddressMap()) {
            String address = nodeAddresses.get(nodeName);
            if (address != null && address.length() > 0) {
                result = address;
            } else {
                address = callSession(createAddressRequest(nodeName, ssl));
                nodeAddresses.put(nodeName, address);
                result = address;
            }
        }
        return result;
    }

    /**
     * Always asks the server again and replaces the cached entry. If an old address existed and
     * differs, the driver for it is obtained through openDriver, which may initialize it first,
     * and then closed.
     */
    void refreshNodeAddress(final String nodeName) {
        if (nodeName.equals(getNodeName())) {
            return;
        }
        synchronized (getNodeAddressMap()) {
            String oldAddress = nodeAddresses.remove(nodeName);
            String newAddress = callSession(createAddressRequest(nodeName, isSsl()));
            nodeAddresses.put(nodeName, newAddress);
            // close the driver opened for this nodeName on the old address
            if (!newAddress.equals(oldAddress) && oldAddress != null) {
                MinetraDriverImpl oldDriver = openDriver(oldAddress, nodeName);
                if (oldDriver != null)
                {
                    oldDriver.close();
                }
            }
        }
    }

    private SessionCall<String> createAddressRequest(final String nodeName, final boolean pSsl) {
        return new SessionCall<String>() {
            @Override
            public String call(RemoteSession session) {
                return session.requestAddressForNode(nodeName, pSsl);
            }
        };
    }

    /**
     * Resolves the node's address, asking the server if needed, and returns the server of that
     * address's driver. The cast requires that driver to hold a RemoteServer.
     */
    RemoteServer getServerForNode(final String nodeName) {
        if (getNodeName().equals(nodeName)) {
            return this;
        }

        String nodeAddress = getAddressForNode(nodeName, isSsl());
        MinetraDriverImpl driver = openDriver(nodeAddress, nodeName);

        return (RemoteServer)driver.getServer();
    }

    /**
     * returns the server for nodeName using only an already known address, or null if there is none.
     */
    RemoteServer findServerForNode(final String nodeName) {
        if (getNodeName().equals(nodeName)) {
            return this;
        }

        // Only the cache read is locked. Opening the driver happens outside the lock.
        String nodeAddress = null;
        synchronized (getNodeAddressMap()) {
            nodeAddress = nodeAddresses.get(nodeName);
        }
        if (nodeAddress == null) {
            return null;
        }
        MinetraDriverImpl driver = openDriver(nodeAddress, nodeName);

        return (RemoteServer)driver.getServer();
    }

    /**
     * Creates a driver given its address for the remote server and the node name.
     * 
     * @param nodeAddress address of the remote server
     * @param nodeName node name to open
     */
    private MinetraDriverImpl openDriver(String nodeAddress, String nodeName) {
        MinetraDriverImpl driver = null;

        driver = MinetraDriverImpl.getDriver(nodeAddress, nodeName, getDriverSettings());
        synchronized (driver) {
            if (!driver.isInitialized()) {
                driver.init(getBufferPool().getCachePages());
            }
        }
        return driver;
    }

    String getAddress() {
        return this.address;
    }
    
    boolean isSsl() {
        return this.ssl;
    }
    
    @Override
    protected Set<String> getNodeNames() {
        return callSession(new SessionCall<Set<String>>() {
            @Override
            public Set<String> call(RemoteSession session) {
                return session.requestNodeNameSet();
            }
        });
    }

    @Override
    public List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
        return callSession(new SessionCall<List<MinetraNodeServerInfoIf>>() {
            @Override
            public List<MinetraNodeServerInfoIf> call(RemoteSession session) {
                return session.getAllNodeServerInfo();
            }
        });
    }

    @Override
    void registerListenerAddress(final String pAddress, final int pPort) throws IOException {
    }

    @Override
    public void setDebugMode(final boolean value) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.setDebugMode(value);
            }
        });
    }

    @Override
    public void createCheckpoint() {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.createCheckpoint();
            }
        });
    }

    @Override
    public void destroyCheckpointer() {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.destroyCheckpointer();
            }
        });
    }

    /**
     * clears the cache when the namebase generation of the node changes 
     */
    void updateNamebaseGeneration(final String node, final int namebaseCacheGeneration) {
    	boolean clearCache = false;
    	synchronized (namebaseGenerations) {
    		Integer previous = namebaseGenerations.get(node);
    		if (previous == null || previous.intValue() != namebaseCacheGeneration) {
    			namebaseGenerations.put(node,namebaseCacheGeneration);
    			clearCache = true;
    		}    		
		}
    	if (clearCache) {
    		getMinetraCache().clear();
    	}
    }

    @Override 
    boolean startWithError(boolean firstStart, final Throwable halting) {
    	if (firstStart || halting != null) {
            try {
                int id = callSession(new SessionCall<Integer>() {
                    @Override
                    public Integer call(final RemoteSession session) {
                        return session.requestErrorChannelId();
                    }
                });
                this.errorSocket = getSocket();
                final OutputStream out = errorSocket.getOutputStream();
                final byte[] buf = new byte[5];
                buf[0] = 4;
                Page.writeInt(buf, 1, id);
                out.write(buf);
            } catch (IOException io) {
                if (halting != null) {
                    throw new MinetraException(8001,halting);
                }
                throw new MinetraException(2006,io);
            } catch (RuntimeException re) {
                if (halting != null) {
                    if (re instanceof MinetraException && ((MinetraException)re).getErrorCode() == 306) {
                    	throw re;
                    }
                    throw new MinetraException(8001, halting);
                }
                throw re;
            }
            // start listening for errors from the server.
            errorListener = new ErrorListener();
            errorListener.start();
            return true;
        }
        return true;
    }

    /**
     * Runs on a daemon thread that blocks on the error socket until the server sends one
     * serialized Throwable, records it as a fatal error and then ends. Each socket yields at most
     * one error.
     */
    private class ErrorListener implements Runnable {
        private final Thread thread;
        private volatile boolean shutdownRequested;

        ErrorListener() {
            String treadName = "error listening thread for " + getDriverSettings().getFederationBootFileName();
            thread = startThread(this, treadName);
        }

        void start() {
            this.thread.start();
        }

        void interrupt() {
            this.thread.interrupt();
        }

        void join() throws InterruptedException {
            this.thread.join();
        }

        
		@Override
        public void run() {
            InputStream in = null;
            try {
                in = errorSocket.getInputStream();
                DataInputStream input = new DataInputStream(in);
                try {
                    Throwable error = (Throwable)NodeConnection.readObjectFrom(input);
                    recordFatalError(error);
                } finally {
                    input.close();
                }
            } catch (IOException e) {
                if (!shutdownRequested) {
                    recordFatalError(e);
               }
            }
        }

        void shutdown() {
            shutdownRequested = true;
        }
    }

    /**
     * Unit of work for callSession. It receives the control session already joined and runs under
     * its monitor.
     */
    private interface SessionCall<T> {
        T call(RemoteSession session);
    }

    /**
     * Result-less counterpart, run through runSession.
     */
    private interface SessionAction {
		void execute(RemoteSession session);
    }

    /**
     * Flags shutdown before closing the socket, so the listener treats the resulting read failure
     * as expected. If closing fails, the thread is interrupted instead. It then waits for the
     * thread to end and swallows an interrupt while waiting. Needs errorListener and errorSocket
     * to have been set by startWithError, which the constructor does.
     */
    private void stopErrorListener() {
        try {
            this.errorListener.shutdown();
            this.errorSocket.close();
        } catch (IOException e1) {
            this.errorListener.interrupt();
        }
        try {
            this.errorListener.join();
        } catch (InterruptedException e1) {
            // ignored
        }
    }

    /**
     * Callers that use the returned session directly bypass callSession's lock and join handling.
     */
    RemoteSession getControlSession() {
        return controlSession;
    }

    @Override
    long getNextLSN() {
        return callSession(new SessionCall<Long>() {
            @Override
            public Long call(RemoteSession session) {
                return session.getNextLSN();
            }
        });
    }
    
    @Override
    public long getGloballyOldestUndoLSN() {
        return callSession(new SessionCall<Long>() {
            @Override
            public Long call(RemoteSession session) {
                return session.getGloballyOldestUndoLSN();
            }
        });
    }    

    @Override
    CheckpointLsns getCheckpointData() {
        return callSession(new SessionCall<CheckpointLsns>() {
            @Override
            public CheckpointLsns call(RemoteSession session) {
                return session.getCheckpointData();
            }
        });
    }

    @Override
    void truncateLog(final long truncateLSN) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.truncateLog(truncateLSN);
            }
        });
    }

    @Override
    public void suspendNewReadOnlyTransactions(final String nodeName) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.suspendNewReadOnlyTransactions(nodeName);
            }
        });
    }

    @Override
    void setBackupsInProgress(final boolean inProgress) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.setBackupsInProgress(inProgress);
            }
        });
    }

    @Override
    public void recordLogSwitch(final String nodeName, final long detachedOnLSN, final String detachedAs) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.resumeNewReadOnlyTransactions(nodeName, detachedAs);
            }
        });
    }

    @Override
    int getNamebaseCacheGeneration() {
    	return callSession(new SessionCall<Integer>() {
    		@Override
    		public Integer call(RemoteSession session) {
    			return session.getNamebaseCacheGeneration();
    		}    		
    	}).intValue();    	
    }
    
    @Override
    String getEncryptedSuperUserPassword(){
        return callSession(new SessionCall<String>() {
            @Override
            public String call(RemoteSession session) {
                return session.getEncryptedSuperUserPassword();
            }            
        });
    }
    
    @Override
    String getTicketParaphrase() {
        return callSession(new SessionCall<String>() {
            @Override
            public String call(RemoteSession session) {
                return session.getTicketParaphrase();
            }            
        });    
    }
    
    @Override
    void closeErrorChannel(final int id){
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.closeErrorChannel(id);
            }
        });
    }

    @Override
    public void forceLog(final long logSessionNumber) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.forceLog(logSessionNumber);
            }
        });
    }

    @Override
    public boolean isRepairMode() {
        return callSession(new SessionCall<Boolean>() {
            @Override
            public Boolean call(RemoteSession session) {
                return session.isRepairMode();
            }
        });
    }

    @Override
    void releaseUpTo(final long logSessionNumber) {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.switchLogIfNecessary(getNodeName(), logSessionNumber);
            }
        });
    }

    @Override
    void awaitQuiescence() {
        runSession(new SessionAction() {
            @Override
            public void execute(RemoteSession session) {
                session.switchLogIfNecessary(getNodeName(), 0);
            }
        });
    }

}
