/*
 * Pools sockets to one resolved host and port for the driver: acquire hands out an idle connection
 * or opens a new one, release queues it back, and closeConnection or terminate closes them. A
 * two-thread scheduler runs two background jobs. One is an idle trim that closes one queued
 * connection per minute while the queue is non-empty. The other is a keep-alive that every 60
 * seconds writes to connections that have been silent for more than IDLE_TIMEOUT. Both jobs, and
 * so the scheduler's threads, only ever start when a Server2 was given. idleConnections and both
 * futures are guarded by this object's monitor, and activeConnections by its own lock.
 */
package com.minetra.kernel;

import com.minetra.core.FederationDriver;
import com.minetra.core.Loggers;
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

import org.slf4j.Logger;

/**
 * A pool of socket connections to a single host and port, with trimming of idle connections and a keep-alive task.
 */
final class ConnectionManager2 implements ThreadFactory {
    private static final Logger LOGGER = Loggers.getCoreLogger();
    /**
     * Compared in the keep-alive against the current time minus a connection's lastActivity.
     */
    private static final long IDLE_TIMEOUT = 30000L; // 30 seconds, in milliseconds
    private final Server2 server;
    private final FederationDriver driver;
    /**
     * Released connections waiting for reuse, oldest first, accessed only under this object's
     * lock; each one is also still in activeConnections.
     */
    private final Queue<SocketConnection> idleConnections = new LinkedList<>();
    /**
     * Every connection opened here and not yet closed by closeConnection or terminate, idle ones
     * included, so the keep-alive also reaches queued connections; iterating must hold the set's
     * own lock.
     */
    private final Set<SocketConnection> activeConnections = Collections.synchronizedSet(new HashSet<SocketConnection>());
    private final String host;
    private final int port;
    private final SocketFactory socketFactory;
    private final ScheduledExecutorService scheduler;
    /**
     * Non-null while a trim run is pending, which stops scheduleIdleTrim from queuing a second
     * one.
     */
    private Future<?> idleTrimFuture;
    private Future<?> keepAliveFuture;

    ConnectionManager2(Server2 server, FederationDriver driver, String host, int port, boolean ssl,
                       SocketFactory socketFactory) {
        this.server = server;
        this.driver = driver;
        try {
            // Resolving once here means every socket connects to the same numeric address, and a
            // failed lookup fails construction rather than the first connect.
            this.host = InetAddress.getByName(host).getHostAddress();
        }
        catch (UnknownHostException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                     "Cannot initialize a connection manager against an unknown host: " + host);
        }
        this.port = port;
        if (socketFactory != null) {
            this.socketFactory = socketFactory;
        }
        else if (ssl) {
            this.socketFactory = SSLSocketFactory.getDefault();
        }
        else {
            this.socketFactory = SocketFactory.getDefault();
        }
        // Threads come from newThread, which fails without a server; both scheduling methods check
        // for a server first, so a server-less manager never starts a thread.
        scheduler = Executors.newScheduledThreadPool(2, this);
    }

    ConnectionManager2(FederationDriver driver, String host, int port, boolean ssl, SocketFactory socketFactory) {
        this(null, driver, host, port, ssl, socketFactory);
    }

    @Override
    public Thread newThread(Runnable r) {
        if (server == null) {
            throw new UnsupportedOperationException();
        }
        return server.createThread(r, "connection manager thread");
    }

    Socket connect() {
        try {
            return createSocket();
        }
        catch (UnknownHostException uhe) {
            throw new MinetraException(MinetraException.UNKNOWN_HOST, uhe, host);
        }
        catch (IOException ioe) {
            MinetraException xe = new MinetraException(
                MinetraException.CONNECTION_FAILED, host, String.valueOf(port));
            if (server != null) {
                server.chainCause(xe, ioe);
            }
            throw xe;
        }
    }

    private Socket createSocket() throws IOException {
        Socket socket;
        int connectionTimeout = driver.getConnectionTimeout();
        // A zero timeout uses the factory's connecting overload with no limit of its own;
        // otherwise the socket is created unconnected and connect gives up after that many
        // milliseconds, e.g. 5000 yields a SocketTimeoutException after five seconds, reported by
        // connect as CONNECTION_FAILED.
        if (connectionTimeout == 0) {
            socket = socketFactory.createSocket(host, port);
        }
        else {
            socket = socketFactory.createSocket();
            SocketAddress sa = new InetSocketAddress(host, port);
            socket.connect(sa, connectionTimeout);
        }
        // TCP keep-alive lets the OS probe a silent link, and disabling Nagle's algorithm sends
        // small writes at once instead of holding them to coalesce.
        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);
        return socket;
    }

    SocketConnection acquire() throws IOException {
        synchronized (this) {
            SocketConnection connection = idleConnections.poll();
            if (connection != null) {
                // Once the queue is drained nothing is left to trim, so the pending trim is
                // cancelled; the next release schedules a fresh one.
                if (idleConnections.isEmpty() && idleTrimFuture != null) {
                    idleTrimFuture.cancel(false);
                    idleTrimFuture = null;
                }
                return connection;
            }
        }
        // Opened outside the lock so a slow connect doesn't block other threads acquiring or
        // releasing.
        return newConnection();
    }

    SocketConnection newConnection() throws IOException {
        Socket socket = connect();
        SocketConnection connection = new SocketConnection(socket, getNodeName());
        activeConnections.add(connection);
        // Starts the keep-alive cycle only if none is scheduled yet; later cycles reschedule
        // themselves.
        scheduleKeepAlive(false); // initiate the keep-alive
        return connection;
    }

    private String getNodeName() {
        return server == null ? "primary" : server.getNodeName();
    }

    void release(SocketConnection connection) {
        // A connection already closed at release time is dropped instead of queued, so it is not
        // handed out again by acquire.
        if (connection.isClosed()) {
            // already closed
            return;
        }
        boolean added;
        synchronized (this) {
            added = idleConnections.offer(connection);
            if (added) {
                scheduleIdleTrim();
            }
        }
        if (!added) {
            // could not be queued
            closeConnection(connection);
        }
    }

    private void scheduleIdleTrim() {
        // At most one trim is pending at a time; without a server nothing is scheduled, so idle
        // connections then stay queued until reused or terminate runs.
        if (idleTrimFuture == null && server != null) {
            idleTrimFuture = scheduler.schedule(
                new Runnable() {
                    @Override
                    public void run() {
                        trimIdle();
                    }
                }, 1, TimeUnit.MINUTES
            );
        }
    }

    void closeConnection(SocketConnection connection) {
        activeConnections.remove(connection);
        connection.close();
    }

    /**
     * Takes this lock, so it can't interleave with acquire or release. Each run closes only the
     * oldest queued connection and reschedules while more remain, e.g. three idle connections with
     * no acquire are closed one a minute over three minutes.
     */
    private synchronized void trimIdle() {
        idleTrimFuture = null;
        SocketConnection connection = idleConnections.poll();
        if (connection != null) {
            closeConnection(connection);
            if (!idleConnections.isEmpty()) {
                scheduleIdleTrim();
            }
        }
    }

    void terminate() {
        // stop scheduled tasks and close all connections
        scheduler.shutdownNow();
        synchronized (this) {
            idleConnections.clear();
        }
        // Idle connections are closed here as well, since every open connection is also in
        // activeConnections.
        synchronized (activeConnections) {
            for (SocketConnection connection : activeConnections) {
                connection.close();
            }
            activeConnections.clear();
        }
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    private synchronized void scheduleKeepAlive(boolean now) {
        // now=true is the keep-alive's own reschedule and always replaces the future; now=false
        // only starts the first cycle.
        if (server != null && (now || keepAliveFuture == null)) {
            keepAliveFuture = scheduler.schedule(
                new KeepAliveTask(), 60000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Each pass picks the first connection silent longer than IDLE_TIMEOUT and writes to it
     * through tryExecute; those writes stamp its activity, so the next pass moves on to another
     * stale connection until none is found.
     */
    private final class KeepAliveTask implements Runnable {
        @Override
        public void run() {
            LOGGER.debug("Connection keep-alive: starting up");
            int attempts = 0;
            SocketConnection candidate;
            do {
                candidate = null;
                synchronized (activeConnections) {
                    // Caps the passes at the set's size plus one, e.g. 4 passes for 3 connections,
                    // because a connection that is busy or closed keeps its old timestamp and
                    // would otherwise be picked on every pass forever.
                    if (attempts++ > activeConnections.size()) {
                        LOGGER.debug("Connection keep-alive: too many iterations, giving up");
                        break;
                    }
                    for (SocketConnection conn : activeConnections) {
                        long now = System.currentTimeMillis();
                        long lastActivity = conn.getLastActivity();
                        if (now - lastActivity > IDLE_TIMEOUT) {
                            candidate = conn;
                            break;
                        }
                    }
                }
                if (candidate != null && !candidate.isClosed()) {
                    LOGGER.debug("Connection keep-alive: going to refresh connection " + candidate);
                    try {
                        // tryExecute skips a connection another thread holds instead of waiting
                        // behind it; that thread's own traffic stamps its activity anyway.
                        boolean result = candidate.tryExecute(
                            new SocketConnection.ConnectionAction() {
                                @Override
                                public void perform(SocketConnection.ConnectionStream streams) throws IOException {
                                    streams.writeShort(269);
                                    RemoteSession.statusDontGetStacktrace(streams);
                                }
                            }
                        );
                        LOGGER.debug("Connection keep-alive: connection " +
                            (result ? "refreshed" : "skipped (in use)") + ": " + candidate);
                    }
                    catch (Exception e) {
                        // Errors are only logged; the loop continues and the task still
                        // reschedules itself.
                        LOGGER.debug("Connection keep-alive: error while refreshing connection " + candidate, e);
                    }
                }
            }
            while (candidate != null);
            LOGGER.debug("Connection keep-alive: done for now");
            // Always reschedules 60 seconds out, even after giving up early.
            scheduleKeepAlive(true);
        }
    }
}
