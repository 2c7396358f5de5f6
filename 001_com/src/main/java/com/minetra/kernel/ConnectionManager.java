/*
 * Pools socket connections to one remote host and port, handing them out as NodeConnection
 * objects. acquireConnection reuses the oldest idle connection, or opens a new socket and records
 * it in activeConnections. releaseConnection puts an open connection back on the idle queue and
 * arms a one-minute timer that closes one idle connection each time it fires, until none are idle.
 * Idle connections also stay in activeConnections, which is how terminate closes them. The idle
 * queue and trimTask are guarded by this object's monitor; the active set uses its own
 * synchronized wrapper.
 */
package com.minetra.kernel;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

final class ConnectionManager implements ThreadFactory {
	
	private final RemoteServer server;
	private final Queue<NodeConnection> idleConnections = new LinkedList<NodeConnection>();
	private final Set<NodeConnection> activeConnections = Collections
		.synchronizedSet(new HashSet<NodeConnection>());
	private final String host;
	private final int port;
	private final SocketFactory socketFactory;
	private final ScheduledExecutorService scheduler;
	private Future<?> trimTask;
	
	/**
	 * The host name is resolved once, here, to a numeric address string, so every later connect
	 * uses that same address without another name lookup. The socket factory is chosen in this
	 * order: the one passed in, then the default SSL factory when secure is true, then the default
	 * plain factory.
	 */
	ConnectionManager(RemoteServer server, String address, int port,
		boolean secure, SocketFactory socketFactory) {
		
		this.server = server;
		try {
			this.host = InetAddress.getByName(address).getHostAddress();
		} catch (UnknownHostException uhe) {
			throw new MinetraException(
				2,
				"Cannot initialize a connection manager against an unknown host: "
					+ address);
		}
		this.port = port;
		if (socketFactory != null) {
			this.socketFactory = socketFactory;
		} else if (secure) {
			this.socketFactory = SSLSocketFactory.getDefault();
		} else {
			this.socketFactory = SocketFactory.getDefault();
		}
		// The single scheduler thread runs only the idle-trim task. It is created through
		// newThread below, so it is started by the server.
		this.scheduler = Executors.newScheduledThreadPool(1, this);
	}
	
	public Thread newThread(Runnable runnable) {
		
		return server.startThread(runnable, "connection manager");
	}
	
	Socket openSocket() {
		
		// UnknownHostException is a subclass of IOException, so its catch must come first; if the
		// order were reversed the specific branch could never be reached and would not compile.
		try {
			return connectSocket();
		} catch (java.net.UnknownHostException e) {
			throw new MinetraException(
				2008, e, host);
		} catch (IOException e) {
			MinetraException xeSocket = new MinetraException(
				2009, host, String
					.valueOf(port));
			server.attachCause(xeSocket, e);
			throw xeSocket;
		}
	}
	
	private Socket connectSocket()
		throws IOException {
		
		Socket connecting;
		final int connectionTimeout = server.getConfiguration().getConnectionTimeout();
		// A timeout of 0 lets the factory connect immediately with no limit. Any other value
		// creates an unconnected socket and connects with that many milliseconds as the limit.
		if (connectionTimeout == 0) {
			connecting = socketFactory.createSocket(host, port);
		} else {
			connecting = socketFactory.createSocket();
			SocketAddress address = new InetSocketAddress(host, port);
			connecting.connect(address, connectionTimeout);
		}
		
		connecting.setKeepAlive(true);
		connecting.setTcpNoDelay(true);
		return connecting;
	}
	
	NodeConnection acquireConnection()
		throws IOException {
		
		// Tries to use cached connection first
		
		synchronized (this) {
			NodeConnection connection = idleConnections.poll();
			if (connection != null) {
				if (idleConnections.isEmpty() && trimTask != null) {
					trimTask.cancel(false);
					trimTask = null;
				}
				return connection;
			}
		}
		return newConnection();
	}
	
	NodeConnection newConnection()
		throws IOException {
		
		final Socket socket = openSocket();
		NodeConnection connection = new NodeConnection(socket, server
			.getNodeName());
		activeConnections.add(connection);
		return connection;
	}
	
	void releaseConnection(NodeConnection connection) {
		
		// A closed connection released to the manager is silently
		// ignored.
		
		if (connection.isClosed()) {
			return;
		}
		
		// Alter the list of idle connections only in a synchronized
		// fashion
		
		synchronized (this) {
			// A released connection is not removed from activeConnections, so terminate still
			// closes it while it sits idle.
			final boolean added = idleConnections.offer(connection);
			if (added) {
				scheduleIdleTrim();
				return;
			}
		}
		
		// A connection which cannot be added to the list of idle
		// connections is discarded.
		
		discardConnection(connection);
	}
	
	private void scheduleIdleTrim() {
		
		// This must only be called while already synchronized on this
		// manager.
		
		if (trimTask == null) {
			trimTask = scheduler.schedule(new Runnable() {
				
				public void run() {
					
					trimIdleConnection();
				}
			}, 1, TimeUnit.MINUTES);
		}
	}
	
	void discardConnection(NodeConnection connection) {
		
		activeConnections.remove(connection);
		connection.close();
	}
	
	/**
	 * trimTask is cleared first so that scheduleIdleTrim can arm a new task. Each run closes only
	 * the head of the queue. For example, three connections released together are closed after
	 * roughly one, two and three minutes, unless they are acquired again first.
	 */
	private synchronized void trimIdleConnection() {
		
		trimTask = null;
		
		NodeConnection connection = idleConnections.poll();
		if (connection != null) {
			discardConnection(connection);
			if (!idleConnections.isEmpty()) {
				scheduleIdleTrim();
			}
		}
	}
	
	void terminate() {
		
		scheduler.shutdownNow();
		synchronized (this) {
			idleConnections.clear();
		}
		// Iterating a Collections.synchronizedSet needs a manual lock on the set itself; without
		// it, a concurrent add or remove could throw ConcurrentModificationException during the
		// loop.
		synchronized (activeConnections) {
			for (NodeConnection connection : activeConnections) {
				connection.close();
			}
			activeConnections.clear();
		}
	}
}
