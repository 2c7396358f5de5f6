/*
 * Connects a replica to its replication master, keeps that connection alive on one thread, and
 * hands each received log record to a ReplicationUpdater running on a second "redo" thread. The
 * constructor performs the handshake. start() runs the connection thread, which first starts the
 * redo thread and then repeats request/reply round trips until terminated. Each round trip sends
 * at most one queued ReplicationRequest, or an empty marker, together with the oldest undo LSN.
 * The reply may carry one log record, which is written to the local log and signalled to the
 * updater. Requests reach the shared queue from both threads. On I/O errors the socket is closed
 * and the handshake is retried every ten seconds with override set. Shutdown always stops the
 * updater before the connection thread.
 */
package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.core.MinetraDriver;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;

/** Replication slave thread. */
final class ReplicationSlave implements Runnable, LineProtocol {
    private static final Logger LOGGER = Loggers.getCoreLogger();
    /**
     * Milliseconds to wait between reconnect attempts; setTerminated wakes the wait early.
     */
    private static final int CONNECTION_RETRY_TIME = 10000;
    private final LocalServer server;
    private String masterHost;
    private int masterPort;
    private final SocketFactory masterSocketFactory;
    private boolean masterSsl;
    private String replicatorId;
    private final MinetraFederationFactoryIf.PathMapper replicationMapper;
    private final Thread connectionThread;
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;
    private volatile boolean terminated;
    /**
     * Synchronized because the redo thread adds checkpoint requests while the connection thread
     * adds and removes entries.
     */
    private final List<ReplicationRequest> requestQueue = Collections.synchronizedList(new LinkedList<ReplicationRequest>());
    private final ReplicationUpdater replicationUpdater;
    private final Thread updateThread;
    /**
     * One buffer reused for every received record payload; it is only touched on the connection
     * thread.
     */
    private final byte[] logRecordBuffer;

    ReplicationSlave(LocalServer srv, String host, int port, boolean ssl, SocketFactory socketFactory, String id,
                     MinetraFederationFactoryIf.PathMapper mapper, HashMap<Long, TransactionSession> transactions) throws IOException {
        server = srv;
        masterHost = host;
        masterPort = port;
        masterSsl = ssl;
        masterSocketFactory = socketFactory;
        replicatorId = id;
        replicationMapper = mapper;

        // Created but not started; start() launches it, and run() in turn starts updateThread.
        connectionThread = srv.createThread(this, "replicator " + id + " to " + host + ':' + port);
        // The updater begins redo at whatever the local log's next LSN is when this object is
        // built.
        long lsn = srv.getLogManager().getNextLSN();
        replicationUpdater = new ReplicationUpdater(this, transactions, lsn, mapper);
        updateThread = srv.createThread(replicationUpdater, "redo " + id + " to " + host + ':' + port);
        logRecordBuffer = new byte[getServer().getPageSize() - 8];
        // Handshake runs in the constructor, so a rejected replicator id fails construction before
        // any thread exists.
        initializeConnection(false);
    }

    void start() {
        connectionThread.start();
    }

    LocalServer getServer() {
        return server;
    }

    MinetraFederationFactoryIf.PathMapper getPathMapper() {
        return replicationMapper;
    }

    String[] getReplicationMasterAndId() {
        // Produces the same URL form that reconfigureReplicator parses, with the scheme chosen by
        // the SSL flag.
        String master = (masterSsl ? "xhives://" : "minetra://") + masterHost + ":" + String.valueOf(masterPort);
        return new String[] { master, replicatorId };
    }

    /**
     * The constructor passes false for override and reconnects pass true. The current next LSN is
     * sent with the handshake, and every status except 1 ends in an MinetraException.
     */
    private void initializeConnection(boolean override) throws IOException {
        SocketFactory socketFactory;
        if (masterSocketFactory == null) {
            // Without an explicit factory, the JDK default SSL or plain factory is used, depending
            // on masterSsl.
            socketFactory = masterSsl ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
        } else {
            socketFactory = masterSocketFactory;
        }
        socket = socketFactory.createSocket(masterHost, masterPort);
        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);
        // A 30 second read timeout makes a silent master surface as an IOException, which
        // doRequestWithRetry handles as a lost connection.
        socket.setSoTimeout(30000);
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), socket.getSendBufferSize()));
        // Handshake: a byte, an int, the replicator id, the override flag and the local next LSN,
        // flushed together before the single status byte is read back.
        output.writeByte(3);
        output.writeInt(1);
        output.writeUTF(replicatorId);
        output.writeBoolean(override);
        long currentLSN = server.getLogManager().getNextLSN();
        output.writeLong(currentLSN);
        output.flush();
        input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), socket.getReceiveBufferSize()));
        int status = input.readUnsignedByte();
        switch (status) {
            case 1:
                break;
            case 3:
                throw new MinetraException(100, "Replicator id " + replicatorId + " not registered at server");
            case 6:
                throw new MinetraException(100, "Replicator id " + replicatorId
                        + " already connected to server");
            case 7:
                throw new MinetraException(100, "Replicator id " + replicatorId
                        + " ahead of master, did you run a regular server on this replica?");
            case 2:
                throw new MinetraException(100, "Cannot connect to remote X-Hive/DB server");
            case 5:
                throw new MinetraException(100, "Replication protocol version error");
            default:
                throw new MinetraException(100, "Unknown status from replication master: " + status);
        }

    }

    @Override
    public void run() {
        // The redo thread is started from the connection thread, so it only runs once start() has
        // been called.
        try {
            updateThread.start();
            // terminated is volatile, so setTerminated on another thread ends this loop after the
            // current round trip.
            while (!terminated) {
                doRequestWithRetry();
            }
        } catch (RuntimeException rte) {
            LOGGER.error("RuntimeException in replicator", rte);
            throw rte;
        } catch (Error err) {
            LOGGER.error("Error in replicator", err);
            throw err;
        } finally {
            // Closing in finally also covers the RuntimeException and Error paths, which are
            // logged and rethrown.
            closeSocket();
        }
    }

    /**
     * Returns after one successful round trip, after a reconnect, or when termination is seen;
     * run() then loops for the next round trip.
     */
    private void doRequestWithRetry() {
        while (true) {
            try {
                sendRequest();
                receiveReply();
                return;
            } catch (IOException ioe) {
                // Termination closes the socket to break a blocked read, so the resulting
                // IOException is expected and ends quietly.
                if (terminated) {
                    return;
                }
                server.getDriver().notifyObservers(2, ioe);
                LOGGER.info("Communication error with master", ioe);
                closeSocket();
                // Reconnect loop: wait, try the handshake with override, and on another
                // IOException go round again until it succeeds or termination is requested.
                while (!terminated) {
                    try {
                        synchronized (this) {
                            // Testing the flag inside the monitor means a notifyAll from
                            // setTerminated cannot slip in between the test and the wait.
                            if (!terminated) {
                                wait(CONNECTION_RETRY_TIME);
                            }
                        }
                        if (!terminated) {
                            initializeConnection(true);
                            server.getDriver().notifyObservers(3, null);
                            LOGGER.info("Communication with master restored");
                        }
                        return;
                    } catch (InterruptedException ie) {
                        // An interrupt becomes an unchecked exception, which run() logs and
                        // rethrows, ending the connection thread.
                        throw new MinetraException(2, ie, "Unexpected interrupt");
                    } catch (IOException e) {
                        // Do nothing, continue trying
                    }
                }
                return;
            }
        }
    }

    private void sendRequest() throws IOException {
        // Requests are sent one per round trip in FIFO order; a zero byte stands in for an empty
        // queue so that every round trip still gets a reply.
        if (requestQueue.isEmpty()) {
            output.writeByte(0);
        } else {
            ReplicationRequest request = requestQueue.remove(0);
            request.writeToStream(output);
        }
        // Every message, empty or not, ends with the globally oldest undo LSN.
        long oldestUndoLSN = server.getGloballyOldestUndoLSN();
        output.writeLong(oldestUndoLSN);
        output.flush();
    }

    private void receiveReply() throws IOException {
        // Reply header: type 0 carries nothing, type 3 carries an id and a log file number for the
        // server, and any other type is treated as a communication error.
        int request = input.readUnsignedByte();
        switch (request) {
            case 0:
                break;
            case 3:
                String id = input.readUTF();
                int openLogFile = input.readInt();
                server.receiveReplicatorLogFileMessage(id, openLogFile, true);
                break;
            default:
                throw new IOException("Unknown request type " + request);
        }
        // A zero length means the reply has no log record; otherwise two LSNs precede the payload.
        int length = input.readUnsignedShort();
        if (length == 0) {
            return;
        }
        long lsn = input.readLong();
        long pageLSN = input.readLong();
        input.readFully(logRecordBuffer, 0, length);
        // The record is written to the local log before the reader is woken, so the redo thread
        // never sees an LSN that has not yet been stored.
        boolean closed = server.getLogManager().writeReplicatedRecords(pageLSN, lsn, length, logRecordBuffer);
        replicationUpdater.notifyNewLogRecords();
        // When the write closes a log file, a close request for the file number taken from pageLSN
        // is queued for the next round trip.
        if (closed) {
            int fileno = LogManager.getFilenoFromLSN(pageLSN);
            sendCloseLogFileRequest(replicatorId, fileno);
        }
    }

    void sendCloseLogFileRequest(String id, int fileno) {
        ReplicationRequest request = ReplicationRequest.createCloseLogfileRequest(id, fileno);
        addToRequestQueue(request);
    }

    /**
     * Called from both the connection thread and the redo thread, which relies on the synchronized
     * list.
     */
    void addToRequestQueue(ReplicationRequest request) {
        requestQueue.add(request);
    }

    /**
     * Also called from other threads to make a read blocked on the connection thread fail with an
     * IOException.
     */
    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            // Do nothing
        }
    }

    /**
     * Stops the updater and waits for it first, then flags termination, closes the socket and
     * joins the connection thread.
     */
    void terminate() {
        replicationUpdater.terminate();
        waitForUpdateThread();
        terminateConnectionThread();
    }

    /**
     * Keeps joining until the thread has really ended; any interrupt is remembered and restored
     * afterwards instead of abandoning the join.
     */
    private void waitForUpdateThread() {
        boolean interrupted = false;
        for (;;) {
            try {
                updateThread.join();
                break;
            } catch (InterruptedException ie) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void terminateConnectionThread() {
        setTerminated();
        closeSocket();
        boolean interrupted = false;
        for (;;) {
            try {
                connectionThread.join();
                break;
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends the same stop signals as terminate() but joins neither thread.
     */
    void halt() {
        replicationUpdater.terminate();
        setTerminated();
        closeSocket();
    }

    /**
     * Synchronized so that notifyAll can wake the reconnect wait in doRequestWithRetry.
     */
    private synchronized void setTerminated() {
        terminated = true;
        notifyAll();
    }

    /**
     * Delegates to the updater, whose value is the LSN following the last record it has redone.
     */
    long getNextLSN() {
        return replicationUpdater.getNextLSN();
    }

    boolean waitForTimeStamp(long lsn, long timeout) {
        return replicationUpdater.waitForTimeStamp(lsn, timeout);
    }

    void checkNoReplicatorSlaveConnectionThread() {
        if (connectionThread.isAlive()) {
            throw new MinetraException(2, "Replication log record transfer thread is alive");
        }
    }

    /**
     * The connection thread is stopped first so no new records arrive. The updater then finishes
     * the records already logged and is joined. Transactions still in its table are rolled back
     * through ParallelUndoPass.
     */
    void turnReplicatorIntoMaster() {
        terminateConnectionThread();
        replicationUpdater.finishAllUpdates();
        waitForUpdateThread();
        HashMap<Long, TransactionSession> transactions = replicationUpdater.getUnfinishedTransactions();
        Collection<TransactionSession> sessions = transactions.values();
        ParallelUndoPass.parallelRollback(server, sessions, false);
    }

    void reconfigureReplicator(String newMaster, String newReplicatorId) {
        // A null parse result throws and leaves the old settings unchanged.
        MinetraDriver.URLInfo info = MinetraDriver.parseURL(newMaster);
        if (info == null) {
            throw new MinetraException(100, "master must start with minetra:// or xhives://");
        } else {
            masterHost = info.host;
            masterPort = info.port;
            masterSsl = info.ssl;
            replicatorId = newReplicatorId;
            // Closing the socket fails the current round trip, so the retry path reconnects to the
            // new master with the new id after the retry wait.
            closeSocket();
        }
    }

}
