/*
 * Base class for federation sets. getInstance picks the kind from the location string: a string
 * with a remote prefix gives a remote set on the parsed host and port, and anything else gives a
 * local set. The class holds shared settings: page cache, socket factory, path mapper and
 * replication master and ID. It starts listener threads, and each connection they accept gets its
 * own FederationSetServer thread. Listeners are always recorded at the root of a chain of nested
 * sets, so closing the root closes its federations, then its nested sets, then stops every
 * listener in the tree.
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

public abstract class FederationSet implements MinetraFederationSetIf
{
	private static final String REMOTE_PREFIX = "minetra://";	
	/**
	 * A string with this prefix is both remote and SSL; isRemote accepts either prefix.
	 */
	private static final String REMOTE_SSL_PREFIX = "xhives://";
	
	private final MinetraPageCacheIf pageCache;
	private SocketFactory socketFactory;
	private String replicationMaster;
	private String replicationId;
	private MinetraFederationFactoryIf.PathMapper pathMapper;
	private FederationSet parent; // if this is a nested federation set
	/**
	 * Synchronized because listener threads remove themselves from their own threads while other
	 * threads add or terminate listeners.
	 */
	private final List<ListenerThread> listeners = Collections.synchronizedList(Lists.<ListenerThread>newLinkedList());

	FederationSet(MinetraPageCacheIf pageCache)
	{
		this.pageCache = pageCache;
	}

	/**
	 * Holds the host, port and SSL flag parsed from a remote location; it is used only to build a
	 * remote federation set.
	 */
	private static final class URLInfo
	{
		private final String host;
		private final int port;
		private final boolean ssl;

		private URLInfo(String host, int port, boolean ssl)
		{
			this.host = host;
			this.port = port;
			this.ssl = ssl;
		}
	}

	static boolean isRemote(String url)
	{
		return url.startsWith(REMOTE_PREFIX) || 
               url.startsWith(REMOTE_SSL_PREFIX); 
	}

	static boolean isRemoteSSL(String url)
	{
		return url.startsWith(REMOTE_SSL_PREFIX);
	}
	
	/**
	 * Returns null when neither prefix matches, and getInstance treats that as a local set.
	 * Otherwise the host runs up to the first colon, and the port runs from there to the next
	 * slash or to the end. For an address of "db1:1235/x" after the prefix, the host is "db1", the
	 * port is 1235 and the rest is ignored. A missing colon or a port that is not a number throws
	 * IllegalArgumentException.
	 */
	private static URLInfo parseURL(String url)
	{
			boolean remote = url.startsWith(REMOTE_PREFIX), remotessl = 
                url.startsWith(REMOTE_SSL_PREFIX);

		if (!remote && !remotessl)
			return null;

		String address = 
           remotessl ? 
               url.substring(REMOTE_SSL_PREFIX.length()) : 
               url.substring(REMOTE_PREFIX.length());
		
        int colon = address.indexOf(':');
		if (colon == -1)
			throw new IllegalArgumentException("Address " + address + " is not of the form host:port");
		String host = address.substring(0, colon);
		int slash = address.indexOf('/', colon);
		String portstring = (slash == -1)
								? address.substring(colon + 1)
								: address.substring(colon + 1, slash);
		int port;
		try
		{
			port = Integer.parseInt(portstring);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Port in " + address + " is not an integer");
		}
		return new URLInfo(host, port, remotessl);
	}

	FederationSet getParent()
	{
		return parent;
	}
	
	void setParent(FederationSet parent)
	{
		this.parent = parent;
	}

	public static FederationSet getInstance(String federationSet, MinetraPageCacheIf pageCache) throws IOException
	{
		URLInfo info = parseURL(federationSet);
		if (info == null)
			return new LocalFederationSet(federationSet, pageCache);
		else
			return new RemoteFederationSet(info.host, info.port, info.ssl, pageCache);
	}

	final MinetraPageCacheIf getPageCacheUnchecked()
	{
		return pageCache;
		
	}
	
	/**
	 * Throws when no page cache was given; getPageCacheUnchecked returns null instead.
	 */
	final MinetraPageCacheIf getPageCache()
	{		
		if (pageCache == null)
			throw new IllegalStateException("No page cache set on federation set");
		return pageCache;
	}

	final SocketFactory getSocketFactory()
	{
		return socketFactory;
	}

	@Override
    public void setSocketFactory(SocketFactory socketFactory)
	{
		this.socketFactory = socketFactory;
	}

	@Override
    public final void acceptConnection(Socket socket)
	{
		// Each connection is served on its own thread, so the listener goes back to accepting at
		// once.
		new FederationSetServer(this, socket).start();
	}

	@Override
    public final void startListenerThread(ServerSocket serverSocket)
	{
		// The listener is registered before it starts, so a listener whose accept fails at once is
		// already in the list it removes itself from.
		ListenerThread listener = new ListenerThread(this, serverSocket);
		addListener(listener);
		listener.start();
	}

	@Override
    public final MinetraFederationFactoryIf.PathMapper getPathMapper()
	{
		return pathMapper;
	}

	@Override
    public final void setPathMapper(MinetraFederationFactoryIf.PathMapper mapper)
	{
		pathMapper = mapper;
	}

	final String getReplicationMaster()
	{
		return replicationMaster;
	}

	final String getReplicationId()
	{
		return replicationId;
	}

	@Override
    public final void configureReplicator(String master, String replicatorId)
	{
		replicationMaster = master;
		replicationId = replicatorId;
	}

	@Override
    public final MinetraDriverIf getFederation(String name)
	{
		return getFederation(name, true);
	}

	/**
	 * Subclasses implement this method instead of getFederation(String).
	 */
	protected abstract MinetraDriverIf getFederation(String name, boolean initialize);

	/**
	 * Federations are fetched with initialize false, and only those already initialized are
	 * closed, so close never opens a federation just to shut it. Nested sets close before the
	 * listeners stop, and connections already accepted keep running.
	 */
	@Override
    public final void close() throws IOException
	{
		for (String name : getFederationMap().keySet())
		{
			MinetraDriverIf driver = getFederation(name, false);
			if (driver.isInitialized())
				driver.close();
		}
		for (String name : getFederationSetMap().keySet())
		{
			MinetraFederationSetIf nested = getFederationSet(name);
			nested.close();
		}
		terminateListeners();
	}

	/** 
	 * Shut down all ListenerThreads created by this FederationSet or its sub-FederationSets.
	 * Any accepted connections are not dropped.
	 */
	private void terminateListeners()
	{
		// The loop runs over a copy because the listener threads remove themselves from the shared
		// list while it is being walked.
		Iterable<ListenerThread> copy = new LinkedList<ListenerThread>(listeners);
		for (ListenerThread listener : copy)
			listener.terminate();
	}
	
	private void addListener(ListenerThread listener)
	{
		// Listeners go up the parent chain to the root set, so the root's close reaches listeners
		// started on nested sets.
		if (parent == null)
			listeners.add(listener);
		else
			parent.addListener(listener);
	}
	
	void removeListener(ListenerThread listener)
	{
		if (parent == null)
			listeners.remove(listener);
		else
			parent.removeListener(listener);
	}
}
