/*
 * Holds the state and behaviour shared by file-based and remote federation sets. The static create
 * method picks the concrete kind from the bootstrap string: a string with one of the two remote
 * prefixes is parsed into host, port and SSL flag, and anything else is used as a file name.
 * Instances keep the page cache, socket factory, path mapper and replication settings used when
 * federations are opened. They serve clients through listener threads that pass each accepted
 * socket to a new RequestHandler, and every listener is registered on the root of the parent chain
 * so that closing the root can stop them all.
 */
package com.minetra.federationset;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.net.SocketFactory;

/**
 * Base class for objects of type federation set.
 * 
 * A federation set is basically a collection of named federations.
 * Each federation can be opened by using the name of the federation
 * in combination with the name of the federation set where this
 * federation is a member of (federationset + "#" + federation). 
 * <code>Federationset</code> objects can contain nested federationsets.
 * 
 * Subclasses are only responsible for the specific interpretation of the 
 * bootstrap <code>String</code> and for the retrieving the underlying federation 
 * by the federation value.
 * 
 * @see FileFederationSet
 * @see com.minetra.federationset.schema.FederationSetType
 * @see com.minetra.federationset.schema.FederationListType
 * @see com.minetra.federationset.schema.Mapping
 */
public abstract class FederationSetBase implements MinetraFederationSetIf { 
    private static final String REMOTE_PREFIX = "minetra://";
    private static final String REMOTE_SSL_PREFIX = "xhives://";
    /**
     * May be null; getPageCache returns it as is, while requirePageCache throws
     * IllegalStateException when it is missing.
     */
    private final MinetraPageCacheIf pageCache;
    private SocketFactory socketFactory;
    private String replicationMaster;
    private String replicationId;
    private MinetraFederationFactoryIf.PathMapper pathMapper;
    private FederationSetBase parent;
    /**
     * Synchronized because listener threads remove themselves from their own threads while other
     * threads add to the list or copy it.
     */
    private final List<ListenerThread> listeners = Collections.synchronizedList(Lists.<ListenerThread>newLinkedList());
    
    FederationSetBase(MinetraPageCacheIf pageCache) {
    	this.pageCache = pageCache;
    }
    
    /**
     * Result of parsing a remote URL; ssl is true only when the SSL prefix was used.
     */
    private static final class ServerAddress {
    	private final String host;
    	private final int port;
    	private final boolean ssl;
    	
    	private ServerAddress(String host, int port, boolean ssl) {
    		this.host = host;
    		this.port = port;
    		this.ssl = ssl;
    	}
    }
    
    static boolean isRemote(String url) {
    	return url.startsWith(REMOTE_PREFIX) || url.startsWith(REMOTE_SSL_PREFIX);
    }
    
    static boolean isSslUrl(String url) {
    	return url.startsWith(REMOTE_SSL_PREFIX);
    }
    
    private static ServerAddress parseAddress(String url) {
    	final boolean remote = url.startsWith(REMOTE_PREFIX);
    	final boolean remotessl = url.startsWith(REMOTE_SSL_PREFIX);
    	if (!remote && !remotessl) {
    		return null;
    	}
    	final String address = remotessl ? url.substring(REMOTE_SSL_PREFIX.length()) : url.substring(REMOTE_PREFIX.length());
    	final int colon = address.indexOf(':');
    	if (colon == -1) {
    		throw new IllegalArgumentException("Address " + address + " is not of the form host:port");
    	}
    	final String host = address.substring(0, colon);
    	// The slash search starts at the colon, so anything after the port is dropped:
    	// "db1:1235/x" gives host "db1" and port string "1235", and without a slash the rest of
    	// the string is the port.
    	final int slash = address.indexOf('/', colon);
    	final String portstring =
    		slash == -1 ? address.substring(colon + 1) : address.substring(colon + 1, slash);
    	final int port;
    	try {
    		port = Integer.parseInt(portstring);
    	}
    	catch (final NumberFormatException e) {
    		// A non-numeric port such as "12a" is reported as IllegalArgumentException naming the
    		// whole address.
    		throw new IllegalArgumentException("Port in " + address + " is not an integer");
    	}
        return new ServerAddress(host, port, remotessl);
    }
    
    
    FederationSetBase getParent() {
    	return this.parent;
    }
    
    void setParent(FederationSetBase parent) {
    	this.parent = parent;
    }
    
    /*
     * Create a new <code>FederationSet</code> object for working with 
     * a certain collection of federations.
     * The 'bootstrap' is just a string: one starting with minetra:// or xhives://
     * denotes a remote federation set at host:port, any other string is
     * used as the file name of a file based federation set.
     * 
     * @see FileFederationFactory
     * @see RemoteFederationFactory
     * 
     * @param federationSet is the starting point for the federation set.
     * @param pageCache is the cache to be used for xml io.
     * @return a new <code>FederationSet</code> instance.
     * @throws IOException thrown when accessing the underlying bootstrap fails.
     */
    public static FederationSetBase create(String federationSet, 
            MinetraPageCacheIf pageCache) throws IOException {
    	// A null result means the string has neither remote prefix, so it is treated as a file
    	// name.
    	final ServerAddress info = parseAddress(federationSet);
    	if (info == null) {
    		return new FileFederationFactory(federationSet, pageCache);
    	}
        return new RemoteFederationFactory(info.host, info.port, info.ssl, pageCache);
    }
    
    final MinetraPageCacheIf getPageCache() {
        return pageCache;
    }
    
    final MinetraPageCacheIf requirePageCache() {
    	if (this.pageCache == null) {
    	    throw new IllegalStateException("No page cache set on federation set");
    	}
        return this.pageCache;
    }
    
    final SocketFactory getSocketFactory() {
        return this.socketFactory;
    }
    
    /* (non-Javadoc)
     * @see com.minetra.federationset.interfaces.MinetraFederationSetIf#setSocketFactory(javax.net.SocketFactory)
     */
    @Override
    public void setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    /* (non-Javadoc)
     * @see com.minetra.federationset.interfaces.MinetraFederationSetIf#acceptConnection(java.net.Socket)
     */
    @Override
    public final void acceptConnection(Socket socket) {
        // Each accepted connection gets its own thread, so a slow request does not hold up the
        // listener's accept loop.
        final RequestHandler requestHandler = new RequestHandler(this, socket);
        requestHandler.start();
    }

    /* (non-Javadoc)
     * @see com.minetra.federationset.interfaces.MinetraFederationSetIf#startListenerThread(java.net.ServerSocket)
     */
    @Override
    public final void startListenerThread(ServerSocket serverSocket) {
        final ListenerThread listener = new ListenerThread(this, serverSocket);
        // Registering before start means a thread whose accept fails at once removes an entry that
        // already exists, instead of leaving a stale one added afterwards.
        addListener(listener);
        listener.start();
    }
    
	/* (non-Javadoc)
	 * @see com.minetra.federationset.interfaces.MinetraFederationSetIf#getPathMapper()
	 */
    @Override
    public final MinetraFederationFactoryIf.PathMapper getPathMapper() {
    	return this.pathMapper;
    }

    /* (non-Javadoc)
     * @see com.minetra.federationset.interfaces.MinetraFederationSetIf#setPathMapper(com.minetra.core.interfaces.MinetraFederationFactoryIf.PathMapper)
     */
    @Override
    public final void setPathMapper(MinetraFederationFactoryIf.PathMapper mapper) {
    	this.pathMapper = mapper;
    }
    
	/**
	 * Returns the replication master set by {@link #configureReplicator(String, String)}.
	 */
    final String getReplicationMaster() {
    	return this.replicationMaster;
    }
    
	/**
	 * Returns the replicator id set by {@link #configureReplicator(String, String)}.
	 */
    final String getReplicationId() {
    	return this.replicationId;
    }
    
    /* (non-Javadoc)
     * @see com.minetra.federationset.interfaces.MinetraFederationSetIf#configureReplicator(java.lang.String, java.lang.String)
     */
    @Override
    public final void configureReplicator(String master, String replicatorId) {
        // RequestHandler stores these just before calling getFederation or getFederationSet, so
        // they apply to the federation or set opened next.
        this.replicationMaster = master;
        this.replicationId = replicatorId;
    }
    
    /**
     * Get a named federation on the location stored in the federation set.
     * 
     * @param name is an identifier for the federation and used with the
     * subclass drivers.
     * @return the driver of the named federation.
     */
    @Override
    public final MinetraDriverIf getFederation(String name) {
        // Public callers always get an opened driver; close passes false so it can inspect drivers
        // without opening them.
        return getFederationInternal(name, true);
    }
    
    /**
     * 
     * @param name is an identifier for the federation and used with the
     * subclass drivers.
     * @param open determines whether the federation should be opened immediately.
     * @return the driver of the named federation.
     */
    protected abstract MinetraDriverIf getFederationInternal(String name, boolean open);
    
    /* (non-Javadoc)
     * @see com.minetra.federationset.interfaces.MinetraFederationSetIf#close()
     */
    @Override
    public final void close() throws IOException {
        for (final String name : getFederationMap().keySet()) {
            // Passing false avoids opening federations just to close them; only drivers that are
            // already initialized get closed.
            final MinetraDriverIf driver = getFederationInternal(name, false);
            if (driver.isInitialized()) {
                driver.close();
            }
        }
        
        // Nested sets are closed recursively; their listener threads were registered on the root,
        // so the root's terminateListeners stops those too.
        for (final String name : getFederationSetMap().keySet()) {
            final MinetraFederationSetIf nested = getFederationSet(name);
            nested.close();
        }
        // Listeners are stopped last, after every federation and nested set has been closed.
        terminateListeners();
    }
    
    private void terminateListeners() {
         // A copy is iterated because each terminated thread calls removeListener on this same
         // list from its own thread once its accept fails.
         final Iterable<ListenerThread> copy = new LinkedList<ListenerThread>(this.listeners);
         for(ListenerThread listener : copy) {
             listener.terminate();
         }
    }
    
    private void addListener(ListenerThread listener) {
        // Walks up the parent chain so that only the root set ever holds listener threads.
        if(this.parent == null) {
            this.listeners.add(listener);
        } else {
            this.parent.addListener(listener);
        }
    }
    
    /**
     * Must follow the same walk to the root as addListener, otherwise removal would search a list
     * that never held the thread.
     */
    void removeListener(ListenerThread listener) {
        if(this.parent == null) {
            this.listeners.remove(listener);
        } else {
            this.parent.removeListener(listener);
        }
    }
}
