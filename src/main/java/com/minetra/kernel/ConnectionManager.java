/*
 * Pools Connections to a single host and port on behalf of a RemoteServer. getConnection takes an
 * idle pooled connection or opens a new one, and returnConnection puts open ones back. Each return
 * schedules a cleaner that, after one minute, closes one idle connection and reschedules itself
 * while idle ones remain. allConnections tracks every connection created so terminate can close
 * them all. The manager is also the thread factory for its single-thread scheduler.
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
	
	/**
	 * Guarded by this object's lock, because LinkedList has no synchronization of its own.
	 */
	private final Queue<Connection> freeConnections = new LinkedList<Connection>();
	
	private final Set<Connection> allConnections = Collections.synchronizedSet(new HashSet<Connection>());
	
	private final String host;
	
	private final int port;
	
	private final SocketFactory socketFactory;
	
	private final ScheduledExecutorService scheduler;
	
	/**
	 * The pending cleanup task, or null when none is scheduled; it is guarded by this object's
	 * lock.
	 */
	private Future<?> queueCleaner;

	ConnectionManager(RemoteServer server, String host, int port, boolean ssl, SocketFactory factory) {
		this.server = server;
		
		try {
			// The host is resolved once to a numeric address string, and every later socket
			// connects to that address.
			this.host = InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e) {
			throw new MinetraException(2, "Cannot initialize a connection manager against an unknown host: " + host); 
		}
		this.port = port;
		
		// An explicit factory takes precedence over the ssl flag.
		if (factory != null) {
			this.socketFactory = factory;
		} else {
			if (ssl) {
				this.socketFactory = SSLSocketFactory.getDefault();
			} else {
				this.socketFactory = SocketFactory.getDefault();
			}
		}
		this.scheduler = Executors.newScheduledThreadPool(1, this);
	}
	
	public Thread newThread(Runnable runnable) {
		return this.server.createThread(runnable, "connection manager");
	}
	
	Socket getConnectedSocket() {
		try {
			return getConnectedSocketThrowsIOException();
		} catch (UnknownHostException uhe) {
			throw new MinetraException(2008, uhe, this.host);
		} catch (IOException ioe) {
			MinetraException xe = new MinetraException(2009, this.host, String.valueOf(this.port));
			this.server.initCause(xe, ioe);
			throw xe;
		}
	}
	
	private Socket getConnectedSocketThrowsIOException() throws IOException {
		Socket socket;
		int connectionTimeout = this.server.getDriver().getConnectionTimeout();
		// A timeout of 0 uses the factory's connecting createSocket. Otherwise the socket is
		// connected with that timeout in milliseconds, and expiry surfaces as an IOException
		// reported as error 2009.
		if (connectionTimeout == 0) {
			socket = this.socketFactory.createSocket(this.host, this.port);
		} else {
			socket = this.socketFactory.createSocket(); // unconnected
			SocketAddress address = new InetSocketAddress(this.host, this.port);
			socket.connect(address, connectionTimeout);
		}
		// Keepalive detects dead peers on idle pooled sockets; TCP_NODELAY sends small writes
		// without Nagle delay.
		socket.setKeepAlive(true);
		socket.setTcpNoDelay(true);
		return socket;
	}
	
	/**
	 * Take a connection from the pool, or create a new one if the pool is empty.
	 */
	Connection getConnection() throws IOException {
		synchronized (this) {
			Connection connection = this.freeConnections.poll();

			if (connection != null) {
				// Once the pool is drained there is nothing left to clean. false lets an already
				// running cleaner finish instead of interrupting it.
				if (this.freeConnections.isEmpty() && this.queueCleaner != null) {
					this.queueCleaner.cancel(false); // do not interrupt
					this.queueCleaner = null;
				}
				return connection;
			}
		}
		// Created outside the lock, so a slow connect does not block other threads returning or
		// taking connections.
		return createConnection();
	}
	
	Connection createConnection() throws IOException {
		Socket socket = getConnectedSocket();
		Connection connection = new Connection(socket, this.server.getNodeName());
		this.allConnections.add(connection);
		return connection;
	}
	
	/**
	 * Place the connection back into the pool.
	 */
	void returnConnection(Connection connection) {
		if (connection.isClosed()) {
			// do not return closed connections to the pool
			return;
		}
		synchronized (this) {
			boolean added = this.freeConnections.offer(connection);
			if (added) {
				// a connection was added to the pool, schedule the cleaning of
				// the remaining connections
				createCleaner();
				return;
			}
		}
		// the pool did not accept the connection, close it
		closeConnection(connection);
	}

	private void createCleaner() {
		if (this.queueCleaner == null) {
			this.queueCleaner = this.scheduler.schedule(new Runnable() {
				public void run() {
					cleanConnection();
				}
					
			}, 1, TimeUnit.MINUTES);
		}
	}
	
	void closeConnection(Connection connection) {
		this.allConnections.remove(connection);
		connection.close();
	}
	
	/**
	 * Runs under the same lock as getConnection and returnConnection. For example, with three idle
	 * connections, one is closed at each minute mark and the pool is empty after three minutes,
	 * when no further run is scheduled.
	 */
	private synchronized void cleanConnection() {
		// Cleared first so that createCleaner below can schedule the next run.
		this.queueCleaner = null;
		
		Connection connection = this.freeConnections.poll();
		
		if (connection != null) {
			closeConnection(connection);
		
			if (!this.freeConnections.isEmpty()) {
				// schedule next cleaning (only if the queue is not empty)
				createCleaner();
			}
		}
	}
	
	void terminate() {
		// Stopping the scheduler first drops any pending cleaner, so none runs against the pool
		// during teardown.
		this.scheduler.shutdownNow();
		synchronized (this) {
			this.freeConnections.clear();
		}
		// Iterating a synchronized set requires holding its lock explicitly, otherwise concurrent
		// add or remove calls could break the iteration.
		synchronized (this.allConnections) {
			for (Connection connection : this.allConnections) {
				connection.close();
			}
			this.allConnections.clear();
		}
	}
	
	String getHost() {
		return this.host;
	}
	
	int getPort() {
		return this.port;
	}
}
