/*
 * Runs the accept loop for one server socket. run accepts each connection and passes it to
 * handleAcceptedSocket, which reads a single type byte and hands the socket to a request handler,
 * a backup channel, the replication master or the error channel. A backup connection then sends a
 * 4-byte id. Its channel stays in backupChannels until takeBackupSocket claims the socket by that
 * id, and getBackupId hands out ids under the same lock. Stopping closes the server socket, which
 * ends run, then waits for the listener thread unless the caller is that thread.
 */
package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.slf4j.Logger;

/**
 * Accepts connections on its own thread and dispatches each one by its first byte. With a null
 * server socket no thread is started, and terminate and halt do nothing.
 */
final class ServerListener implements Runnable
{
    private static final Logger LOGGER = Loggers.getCoreLogger();
    private static final long DEFAULT_FAILURE_WAIT_TIME = 1000;

    private final Server server;
    private final ServerSocket listenSocket;
    private final Thread listenThread;
    /**
     * The next id to hand out; it is read and incremented only while holding the backupChannels
     * lock.
     */
    private int backupId;
    /**
     * Channels waiting to be claimed. Access is guarded by synchronizing on the list itself, and
     * only takeBackupSocket removes entries.
     */
    private final Collection<BackupOutputChannel> backupChannels = new LinkedList<BackupOutputChannel>();

    ServerListener(Server server, ServerSocket listenSocket) {
        this.server = server;
        this.listenSocket = listenSocket;
        if (listenSocket == null) {
            // Without a thread, stopThread returns before touching listenThread.
            this.listenThread = null;
        }
        else {
            LOGGER.debug("Creating listener for server socket {}", listenSocket);
            listenThread = server.createThread(this, new StringBuilder("listener for ").append(server.getDriver().getFederationBootFileName()).toString());
            // The thread starts as the last step, after every field is assigned, so run always
            // sees the socket and the channel list.
            listenThread.start();
        }
    }

    ServerSocket getListenSocket() {
        // Null when the listener was created without a socket.
        return listenSocket;
    }

    /**
     * This runs on the listener thread, so every other connection waits until it returns. Types 1
     * to 4 are handled. Any other byte, including -1 at end of stream, closes the socket.
     */
    void handleAcceptedSocket(Socket socket) {
        // Any IOException from setup, the type read or a handoff reaches the catch below, which
        // closes the socket.
        try {
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);

            // Wait at most ten seconds for the socket type.
            final int timeout = 10 * 1000;
            // Bounds how long a silent client can stall the accept loop. A timeout raises an
            // IOException and the socket is closed below.
            socket.setSoTimeout(timeout);

            // The socket type is encoded in the first byte.
            final int type = socket.getInputStream().read();

            // we received inputstream data
            socket.setSoTimeout(0);

            // Worked case: a first byte of 2 sends the socket to createBackupOutputChannel, which
            // reads the next four bytes on this same thread.
            switch (type) {
                case 1: // remote session
                    SocketRequestHandler receiver = new SocketRequestHandler(server, this, socket);
                    // The receiver is registered before its thread starts, so it can be removed
                    // again if the start fails.
                    server.registerReceiver(receiver);
                    try {
                        receiver.start();
                    }
                    catch (VirtualMachineError vme) {
                        // receiver threads cannot be started -> close connection and give up
                        socket.close();
                        server.unregisterReceiver(receiver);
                        LOGGER.warn("Error while creating remote session thread", vme);
                    }
                    break;
                case 2: // backup
                    // This also runs on the listener thread, so new accepts wait for the id bytes
                    // and for the channel thread to start.
                    createBackupOutputChannel(socket);
                    break;
                case 3: // replication
                    ReplicationMaster.createAndStart(server, socket);
                    break;
                case 4: // errors channel
                    server.registerErrorChannel(socket);
                    break;
                default:
                    socket.close();
                    break;
            }
        }
        catch (IOException ioe1) {
            LOGGER.debug("IOException in using accepted socket", ioe1);
            try {
                socket.close();
            }
            catch (IOException ioe2) {
                LOGGER.debug("IOException in closing discarded socket", ioe2);
            }
        }
    }

    @Override
    public void run() {
        try {
            // Backoff after repeated socket failures: waits 1000, 2000, then 4000 ms, and resets
            // to 1000 after the next successful accept.
            long failureWaitTime = DEFAULT_FAILURE_WAIT_TIME;
            while (true) {
                try {
                    Socket socket = listenSocket.accept();
                    handleAcceptedSocket(socket);
                    // handleAcceptedSocket catches every IOException itself, so a SocketException
                    // here can only come from accept, and the backoff counts accept failures only.
                    failureWaitTime = DEFAULT_FAILURE_WAIT_TIME;
                }
                catch (SocketException se) {
                    // A closed server socket means the listener was stopped, so it deregisters and
                    // exits without a warning.
                    if (listenSocket.isClosed()) {
                        LOGGER.debug("SocketException in listener", se);
                        server.removeListener(this);
                        return;
                    }
                    LOGGER.warn("SocketException in listener", se);
                    try {
                        // An interrupt during the wait is ignored, and the loop goes on accepting.
                        Thread.sleep(failureWaitTime);
                    }
                    catch (InterruptedException e) {
                    }
                    failureWaitTime = Math.min(failureWaitTime << 1, DEFAULT_FAILURE_WAIT_TIME * 4);
                }
            }
        }
        catch (IOException ioe) {
            // An IOException from accept that is not a SocketException ends the loop, and it is
            // rethrown wrapped as a MinetraException.
            LOGGER.error("IOException in listener", ioe);
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
        catch (RuntimeException rte) {
            LOGGER.error("RuntimeException in listener", rte);
            throw rte;
        }
        catch (Error err) {
            LOGGER.error("Error in listener", err);
            throw err;
        }
        finally {
            // The server socket is closed on every exit path, including rethrown errors.
            closeListenSocket();
        }
    }

    private void stopThread() {
        if (listenSocket == null) {
            return;
        }

        // Closing the socket makes accept fail, which ends run. The join is skipped on the
        // listener thread itself, which would otherwise wait for itself forever.
        closeListenSocket();
        if (Thread.currentThread() == listenThread) {
            return;
        }

        boolean interrupted = false;
        for (;;) {
            // Interrupts do not cut the join short; the flag is restored once the thread has
            // ended.
            try {
                listenThread.join();
                break;
            }
            catch (InterruptedException ie) {
                interrupted = true;
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * On one stop this can run twice, once from stopThread and once from run's finally block.
     */
    private void closeListenSocket() {
        try {
            listenSocket.close();
        }
        catch (IOException ioe) {
            LOGGER.debug("IOException in closing listen socket", ioe);
        }
    }

    void terminate() {
        // Blocks until the listener thread has ended, unless called on that thread.
        stopThread();
    }

    void requestTermination() {
        stopThread();
    }

    /** Keeps a backup connection open until the other side closes it or an error occurs. */
    private static class BackupOutputChannel implements Runnable
    {
        /**
         * Created in the constructor but not started until start is called.
         */
        private final Thread thread;
        private final int id;
        private final Socket socket;
        private final InputStream input;
        /**
         * Set and read under this channel's monitor. The creator waits on the same monitor until
         * it turns true.
         */
        private boolean started;

        BackupOutputChannel(Server server, int id, Socket socket, InputStream input) {
            // The thread name carries the backup id and the socket, so each channel can be told
            // apart.
            this.thread = server.createThread(this, new StringBuilder("backup connection ").append(id).append(" on ").append(socket).toString());
            this.id = id;
            this.socket = socket;
            this.input = input;
        }

        void start() {
            thread.start();
        }

        @Override
        public void run() {
            try {
                try {
                    // Signals the creator before blocking in read, so the creator can send its
                    // accept byte.
                    synchronized (this) {
                        started = true;
                        notify();
                    }
                    // Backup is terminated by either an error or the
                    // other side closing the connection.
                    input.read();
                }
                finally {
                    // Whether the read returns a byte, returns end of stream or throws, the socket
                    // is closed and the thread ends.
                    socket.close();
                }
            }
            catch (IOException ioe) {
                LOGGER.debug("IOException in backup output channel", ioe);
            }
        }

        /**
         * Not synchronized itself; the only caller reads it while holding this channel's monitor.
         */
        boolean hasStarted() {
            return started;
        }
    }

    /**
     * Runs on the listener thread, so its two waits, for the id bytes and for the channel thread,
     * delay every other accept.
     */
    private void createBackupOutputChannel(Socket socket) {
        try {
            InputStream inputStream = socket.getInputStream();
            // Reading 4 bytes into an int, the backup id
            byte[] buf = new byte[4];
            int pos = 0;
            socket.setSoTimeout(10 * 1000);
            // A read may return fewer bytes than asked, so this loops until all 4 id bytes have
            // arrived. End of stream first raises an IOException and the socket is closed.
            do {
                // Worked case: if the first read returns 1 byte, pos becomes 1 and the next read
                // asks for the remaining 3 bytes at offset 1.
                int bytes = inputStream.read(buf, pos, 4 - pos);
                if (bytes == -1) {
                    throw new IOException("EOF on socket inputstream");
                }
                pos += bytes;
            }
            while (pos < 4);
            // The timeout is cleared again once the id is complete, so the channel's blocking read
            // is not limited to ten seconds.
            socket.setSoTimeout(0);

            int id = Page.readInt(buf, 0);
            BackupOutputChannel outputChannel = new BackupOutputChannel(server, id, socket, inputStream);
            // The channel is registered before the accept byte is sent, so a lookup for this id
            // that follows the accept finds it.
            synchronized (backupChannels) {
                backupChannels.add(outputChannel);
            }
            outputChannel.start();

            // Wait until the backup channel has started so we are sure that when we
            // send out the accept byte,  the client can find the backup output channel
            // for his backup id
            synchronized (outputChannel) {
                // Checking the flag before waiting covers a thread that set it and notified before
                // this wait began, and the loop also absorbs spurious wakeups.
                while (!outputChannel.hasStarted()) {
                    try {
                        outputChannel.wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
            }

            OutputStream outputStream = socket.getOutputStream();
            // The accept byte 0 is written only after the channel thread is running.
            outputStream.write(0);
        }
        catch (IOException ioe1) {
            LOGGER.debug("IOException in creating backup output channel", ioe1);
            try {
                socket.close();
            }
            catch (IOException ioe2) {
                LOGGER.debug("IOException in closing backup output channel", ioe2);
            }
        }
    }

    /**
     * Ids count up from 0 under the same lock that guards the channel list.
     */
    int getBackupId() {
        synchronized (backupChannels) {
            return backupId++;
        }
    }

    /**
     * A lookup removes the channel, so each id can be claimed once. A second lookup, or an id
     * never seen, throws error 100.
     */
    Socket takeBackupSocket(int id) {
        synchronized (backupChannels) {
            // The search is linear and stops at the first match, so if two channels share an id,
            // the one registered earlier is returned first.
            Iterator<BackupOutputChannel> itr = backupChannels.iterator();
            while (itr.hasNext()) {
                BackupOutputChannel channel = itr.next();
                if (channel.id == id) {
                    itr.remove();
                    return channel.socket;
                }
            }
        }
        // Reached only after the lock is released with no matching entry.
        throw new MinetraException(MinetraException.INVALID_PARAMETER, new StringBuilder("Unknown backup id ").append(id).toString());
    }
}
