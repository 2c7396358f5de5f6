/*
 * Accepts TCP connections on one server socket in a dedicated thread and routes each one by the
 * first byte the client sends: 1 for remote request handling, 2 for a backup channel, 3 for a
 * replicator connection and 4 for node registration. The constructor starts that thread only when
 * a socket is given. Closing the socket through terminate or stopListening makes accept fail,
 * which ends run and removes the listener from the server. Backup channels wait in a shared list,
 * keyed by an id the client sends, until takeBackupSocket hands out their socket; nextBackupId
 * uses the same lock.
 */
package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.slf4j.Logger;

/**
 * Responsible for accepting client connections.
 *
 */
final class ConnectionListener implements Runnable
{
    private static final Logger LOGGER = Loggers.getCoreLogger();

    private final Server server;

    private final ServerSocket listenSocket;

    /**
     * Null when no listen socket was given, in which case the stop methods return at once.
     */
    private final Thread listenerThread;

    /**
     * Guarded by the backupChannels lock; it starts at 0 and increases by one per call.
     */
    private int backupIdCounter;

    /**
     * Channels opened by clients and not yet claimed through takeBackupSocket; every access
     * synchronizes on this list.
     */
    private final Collection<BackupOutputChannel> backupChannels = new LinkedList<BackupOutputChannel>();

    /**
     * Creates new ConnectionListener. Creates thread 'listener for boot file name'
     *
     * @param server       server that will be notified of incoming connections
     * @param listenSocket socket to be used by the listener
     */
    ConnectionListener(final Server server, final ServerSocket listenSocket) {
        this.server = server;
        this.listenSocket = listenSocket;
        if (listenSocket == null) {
            listenerThread = null;

        } else {
            LOGGER.debug("Creating listener for server socket {}", listenSocket);
            listenerThread = server.startThread(//
                this, //
                "listener for " + server.getFederationConfig().getFederationBootFileName());
            listenerThread.start();
        }
    }

    ServerSocket getListenSocket() {
        return listenSocket;
    }

    /**
     * A client gets 10 seconds to send its one-byte type. The timeout is then reset to 0, meaning
     * none, because later readers may block indefinitely. A read of -1 at end of stream, or an
     * unknown type, reaches the default branch and closes the socket. Any IOException also closes
     * the socket and is logged only at debug level.
     */
    void handleAcceptedSocket(final Socket socket) {
        try {
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(10000);
            final int type = socket.getInputStream().read();
            socket.setSoTimeout(0);
            switch (type) {
                case 1:
                    final RemoteRequestHandler receiver = new RemoteRequestHandler(server, this,
                        socket);
                    server.addRemoteReceiver(receiver);
                    try {
                        receiver.start();
                    } catch (VirtualMachineError vme) {
                        socket.close();
                        server.removeRemoteReceiver(receiver);
                        LOGGER.warn("Error while creating remote session thread", vme);
                    }
                    break;
                case 3:
                    ReplicatorConfig.handleConnection(server, socket);
                    break;
                case 2:
                    openBackupChannel(socket);
                    break;
                case 4:
                    server.readNodeIdAndRegister(socket);
                    break;
                default:
                    socket.close();
                    break;
            }
        } catch (final IOException ioe) {
            LOGGER.debug("IOException in using accepted socket", ioe);
            try {
                socket.close();
            } catch (final IOException ioe2) {
                LOGGER.debug("IOException in closing discarded socket", ioe2);
            }
        }
    }

    /**
     * Loops until the socket is closed. A SocketException on an open socket is logged and followed
     * by a sleep that doubles each time (1000, 2000, 4000 ms and so on) and resets to 1000 after
     * the next accepted connection. Any other IOException ends the loop as MinetraException 2006,
     * and every exit path closes the listen socket in the finally block.
     */
    public void run() {
        try {
            long failureWaitTime = 1000;
            while (true) {
                try {
                    final Socket socket = listenSocket.accept();
                    handleAcceptedSocket(socket);
                    // clear failureWaitTime
                    failureWaitTime = 1000;
                } catch (final SocketException se) {
                    if (listenSocket.isClosed()) {
                        LOGGER.debug("SocketException in listener", se);
                        server.removeListener(this);
                        return;
                    } else {
                        LOGGER.warn("SocketException in listener", se);
                    }
                    // exponential back off of failures
                    try {
                        Thread.sleep(failureWaitTime);
                    } catch (InterruptedException ie) {
                        // ignore
                    }
                    failureWaitTime = failureWaitTime << 1;
                }
            }
        } catch (final IOException ioe) {
            LOGGER.error("IOException in listener", ioe);
            throw new MinetraException(2006, ioe);
        } catch (final RuntimeException rte) {
            LOGGER.error("RuntimeException in listener", rte);
            throw rte;
        } catch (final Error err) {
            LOGGER.error("Error in listener", err);
            throw err;
        } finally {
            closeListenSocket();
        }
    }

    /**
     * Closing the socket unblocks accept in the listener thread. The join is skipped when called
     * from that thread, since a thread joining itself never returns. Interrupts during the join
     * are remembered and the flag is restored afterwards, so the wait still completes.
     */
    private void awaitListenerStop() {
        if (listenSocket == null) {
            return;
        }
        closeListenSocket();
        if (Thread.currentThread() == listenerThread) {
            return;
        }
        boolean interrupted = false;
        while (true) {
            try {
                listenerThread.join();
                break;
            } catch (final InterruptedException ie) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void closeListenSocket() {
        try {
            listenSocket.close();
        } catch (final IOException ioe) {
            LOGGER.debug("IOException in closing listen socket", ioe);
        }
    }

    /**
     * Terminate the listener thread.
     */
    void terminate() {
        awaitListenerStop();
    }

    void stopListening() {
        awaitListenerStop();
    }

    /**
     * Keeps a backup client's socket on its own thread. That thread blocks reading one byte from
     * the peer and then closes the socket, so the socket stays open until the peer writes or
     * disconnects.
     */
    private static class BackupOutputChannel implements Runnable
    {
        private final Thread thread;

        private final int id;

        private final Socket socket;

        private final InputStream backupInput;

        /**
         * Written under the channel's own monitor; openBackupChannel reads it only while holding
         * that monitor.
         */
        private boolean started;

        BackupOutputChannel(final Server server, final int id, final Socket socket,
            final InputStream input) {
            thread = server.startThread(this, "backup connection " + id + " on " + socket);
            this.id = id;
            this.socket = socket;
            this.backupInput = input;
        }

        void start() {
            thread.start();
        }

        public void run() {
            try {
                try {
                    synchronized (BackupOutputChannel.this) {
                        started = true;
                        BackupOutputChannel.this.notify();
                    }
                    backupInput.read();
                } finally {
                    socket.close();
                }
            } catch (final IOException ioe) {
                LOGGER.debug("IOException in backup output channel", ioe);
            }
        }

        boolean hasStarted() {
            return started;
        }
    }

    /**
     * Reads the 4-byte id in a loop because read may return fewer bytes than asked; end of stream
     * before all 4 bytes is an IOException that closes the socket. The channel is listed before
     * its thread starts, so takeBackupSocket can find it at once. A single 0 byte is written back
     * as acknowledgement only after the thread reports that it has started.
     */
    private void openBackupChannel(final Socket socket) {
        try {
            final InputStream is = socket.getInputStream();
            final byte[] idBuffer = new byte[4 /*sizeof id*/];
            int idRead = 0;
            socket.setSoTimeout(10000);
            do {
                final int rdx = is.read(idBuffer, idRead, idBuffer.length - idRead);
                if (rdx == -1) {
                    throw new IOException("EOF on socket inputstream");
                }
                idRead += rdx;
            } while (idRead < idBuffer.length);
            socket.setSoTimeout(0);
            final int id = Page.readInt(idBuffer, 0);
            final BackupOutputChannel newChannel = new BackupOutputChannel(server, id, socket, is);

            synchronized (backupChannels) {
                backupChannels.add(newChannel);
            }
            newChannel.start();
            synchronized (newChannel) {
                while (!newChannel.hasStarted()) { // wait for thread to actually start
                    try {
                        newChannel.wait();
                    } catch (final InterruptedException ie) {
                        // continue
                    }
                }
            }
            socket.getOutputStream().write(0);
        } catch (final IOException ioe) {
            LOGGER.debug("IOException in creating backup output channel", ioe);
            try {
                socket.close();
            } catch (final IOException ioe2) {
                LOGGER.debug("IOException in closing backup output channel", ioe2);
            }
        }
    }

    int nextBackupId() {
        synchronized (backupChannels) {
            return backupIdCounter++;
        }
    }

    /**
     * Removes and returns the first listed channel with this id, so each socket can be taken only
     * once; an id that is not listed, or was already taken, raises MinetraException 100.
     */
    Socket takeBackupSocket(final int id) {
        synchronized (backupChannels) {
            for (final Iterator<BackupOutputChannel> itr = backupChannels.iterator(); itr.hasNext();) {
                final BackupOutputChannel channel = (BackupOutputChannel) itr.next();
                if (channel.id == id) {
                    itr.remove();
                    return channel.socket;
                }
            }
        }
        throw new MinetraException(100, "Unknown backup id " + id);
    }
}
