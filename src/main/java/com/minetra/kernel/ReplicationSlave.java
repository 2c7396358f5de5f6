/*
 * Runs the replica side of log shipping: a transfer thread keeps a socket to the master and, each
 * round, trades one request for one log record, which it writes into the local log, while a
 * separate redo worker thread applies that log. The constructor connects and finishes the
 * handshake synchronously, start launches the transfer thread, and run launches the redo thread.
 * Requests bound for the master are queued from either thread and sent one per round. terminate,
 * disconnect and turnReplicatorIntoMaster stop the two threads in set orders, and
 * reconfigureReplicator switches master by closing the socket so that the transfer loop
 * reconnects.
 */
package com.minetra.kernel;

import com.minetra.core.FederationDriver;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.xDB_10_5_11.ReplicatorStatistics;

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

/**
 * Main class of a replication slave.
 */
final class ReplicationSlave implements LineProtocol, Runnable {
    private static final Logger LOGGER = com.minetra.core.Loggers.getCoreLogger();
    /**
     * Pause between reconnect attempts; the wait is on this object's monitor, so setStopped can
     * end it early.
     */
    private static final int RECONNECT_DELAY_MS = 10000;
    private final LocalServer server;
    private String masterHost;
    private int masterPort;
    private final javax.net.SocketFactory socketFactory;
    private boolean useSsl;
    private String replicatorId;
    private final MinetraFederationFactoryIf.PathMapper pathMapper;
    private final Thread replicatorThread;
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;
    private volatile boolean stopped;
    /**
     * Written by the transfer thread and by the redo worker, which enqueues an LSN request after
     * each checkpoint, hence the synchronized list; it is drained one entry per round.
     */
    private final List<ReplicationRequest> pendingRequests = Collections.synchronizedList(new LinkedList<ReplicationRequest>());
    private final RedoWorker redoWorker;
    private final Thread redoThread;
    private final byte[] buffer;

    ReplicationSlave(LocalServer srv, String host, int port, boolean ssl, SocketFactory socketFactory, String id,
                     MinetraFederationFactoryIf.PathMapper mapper,
                     HashMap<Long, TransactionSession> transactions) throws IOException {
        server = srv;
        masterHost = host;
        masterPort = port;
        useSsl = ssl;
        this.socketFactory = socketFactory;
        replicatorId = id;
        pathMapper = mapper;
        replicatorThread = srv.createThread(this, "replicator " + id + " to " + host + ':' + port);
        // Redo starts at the current end of the local log, and connect also reports the end of the
        // log to the master, so shipping and redo begin from the same point.
        long lsn = srv.getLogManager().getNextLSN();
        redoWorker = new RedoWorker(this, transactions, lsn, mapper);
        redoThread = srv.createThread(redoWorker, "redo " + id + " to " + host + ':' + port);
        // receiveRecords rejects any record length above this size rather than overrun the buffer.
        buffer = new byte[srv.getPageSize() - 8];
        // Connecting here makes handshake failures surface as exceptions from the constructor
        // rather than inside the transfer thread.
        connect(false);

        // Persist the master address.
        getReplicationStore().setMasterAddress(getReplicationMasterAndId()[0]);
    }

    void start() {
        replicatorThread.start();
    }

    LocalServer getServer() {
        return server;
    }

    MinetraFederationFactoryIf.PathMapper getPathMapper() {
        return pathMapper;
    }

    /**
     * <p>Returns the address of the replication master and the slave's replicator id.
     *
     * @return A two-element string array. At index 0, the address of the replication master, and at
     *         index 1 the replicator id of this slave.
     */
    String[] getReplicationMasterAndId() {
        String master = (useSsl ? "xhives://" : "minetra://") + masterHost + ":" + masterPort;
        return new String[]{master, replicatorId};
    }

    private void connect(boolean override) throws IOException {
        final SocketFactory socketFactory;

        // A caller-supplied factory takes precedence; otherwise useSsl chooses between the default
        // plain and SSL factories.
        if (this.socketFactory == null) {
            socketFactory = useSsl ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
        } else {
            socketFactory = this.socketFactory;
        }

        socket = socketFactory.createSocket(masterHost, masterPort);
        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);
        // Blocking reads give up after 30 seconds with an IOException, which transferWithRecovery
        // handles like a broken connection, by reconnecting.
        socket.setSoTimeout(30000);
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), socket.getSendBufferSize()));
        // This leading byte precedes the fields that ReplicationMaster.initialize reads (version,
        // id, override flag, LSN), which must stay in the same order on both sides.
        output.writeByte(3);
        // replication protocol version
        output.writeInt(1);
        output.writeUTF(replicatorId);
        // When true, the master closes any existing connection under the same replicator id before
        // accepting this one.
        output.writeBoolean(override);
        long currentLSN = server.getLogManager().getNextLSN();
        output.writeLong(currentLSN);
        output.flush();

        input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), socket.getReceiveBufferSize()));
        // handshake status from the master
        int status = input.readUnsignedByte();
        switch (status) {
            case 1:
                break;
            case 7:
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Replicator id " + replicatorId
                        + " ahead of master, did you run a regular server on this replica?");
            case 6:
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Replicator id " + replicatorId + " already connected to server");
            case 5:
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Replication protocol version error");
            case 2:
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot connect to remote X-Hive/DB server");
            case 3:
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Replicator id " + replicatorId + " not registered at server");
            default:
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Unknown status from replication master: " + status);
        }
    }

    @Override
    public void run() {
        try {
            // Redo runs in its own thread, started by the transfer thread before its first round.
            redoThread.start();
            while (!stopped) {
                transferWithRecovery();
            }
        } catch (RuntimeException rte) {
            LOGGER.error("RuntimeException in replicator", rte);
            throw rte;
        } catch (Error err) {
            LOGGER.error("Error in replicator", err);
            throw err;
        } finally {
            closeSocket();
        }
    }

    private void transferWithRecovery() {
        try {
            // Sending must come first: ReplicationMaster reads a request before sending each
            // record, so reversing the order would leave both sides blocked on a read.
            sendRequests();
            receiveRecords();
            return;
        } catch (IOException ioe) {
            // An IOException after stopping is the expected result of closeSocket unblocking a
            // read, not a network fault.
            if (stopped) {
                return;
            }
            // connection error
            server.getDriver().notifyObservers(2, ioe);
            LOGGER.info("Communication error with master", ioe);
            closeSocket();
            // Retries until a connection succeeds or the replicator is stopped; an IOException
            // from connect only starts another wait, while a rejected handshake throws out of the
            // loop.
            while (!stopped) {
                try {
                    synchronized (this) {
                        if (!stopped) {
                            // stopped is checked again under the lock, so a setStopped that
                            // happened just before is not missed and does not cost a full delay.
                            wait(RECONNECT_DELAY_MS);
                        }
                    }
                    if (!stopped) {
                        // override is true, so the master drops any older session for this id that
                        // has not yet noticed the broken link.
                        connect(true);
                        // connection restored
                        server.getDriver().notifyObservers(3, null);
                        LOGGER.info("Communication with master restored");
                    }
                    break;
                } catch (InterruptedException ie) {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, ie, "Unexpected interrupt");
                } catch (IOException e) {
                    // retry
                }
            }
        }
    }

    private void sendRequests() throws IOException {
        if (pendingRequests.isEmpty()) {
            output.writeByte(ReplicationRequest.REQUEST_NOOP);
        } else {
            ReplicationRequest request = pendingRequests.remove(0);
            request.write(output);
        }
        // Sent every round so that the master learns the oldest undo LSN on this side;
        // ReplicationMaster asserts that this value never decreases.
        long oldestUndoLSN = server.getGloballyOldestUndoLSN();
        output.writeLong(oldestUndoLSN);
        output.flush();
    }

    private void receiveRecords() throws IOException {
        int request = input.readUnsignedByte();
        switch (request) {
            case ReplicationRequest.REQUEST_NOOP:
                break;
            case ReplicationRequest.REQUEST_OPEN_LOG: {
                String id = input.readUTF();
                int openLogFile = input.readInt();
                server.recordOpenLogFile(id, openLogFile, true);
                break;
            }
            default:
                throw new IOException("Unknown request type " + request);
        }

        // A zero length means the master had no record to send this round.
        int length = input.readUnsignedShort();
        if (length == 0) {
            return;
        }
        if (length > buffer.length) {
            throw new IOException("Log record length " + length + " exceeds buffer size " + buffer.length);
        }
        long lsn = input.readLong();
        long pageLSN = input.readLong();
        input.readFully(buffer, 0, length);
        // The record is written at the LSN and page LSN chosen by the master; a true result queues
        // an open-log request that names the file holding pageLSN and goes to the master on a
        // later round.
        boolean closed = server.getLogManager().writeReplicatedRecord(pageLSN, lsn, length, buffer);
        // Wakes the redo worker, whose log reader may be blocked waiting for new records.
        redoWorker.markRecordConsumed();
        if (closed) {
            int fileno = LogManager.getFileNumber(pageLSN);
            queueOpenLog(replicatorId, fileno);
        }
    }

    /**
     * Enqueue a request to open an existing log file on client. Used when all
     * records in a log file are flushed to disk.
     *
     * @param id     For which replicator is/are these requests.
     * @param fileno Log file number just written.
     */
    void queueOpenLog(String id, int fileno) {
        ReplicationRequest request = ReplicationRequest.createOpenLogRequest(id, fileno);
        enqueue(request);
    }

    /**
     * Enqueue a replication request for write to master socket.
     *
     * @param request the request to send to the master
     */
    void enqueue(ReplicationRequest request) {
        pendingRequests.add(request);
    }

    /**
     * Close the connection to the master.
     */
    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Terminate this replicator and wait for its threads to end.
     */
    void terminate() {
        // Redo is stopped and joined before the transfer thread; terminating the worker also ends
        // its log reader, so the redo thread cannot stay blocked in a read.
        redoWorker.terminate();
        joinRedoThread();
        joinReplicatorThread();
    }

    private void joinRedoThread() {
        boolean interrupted = false;
        while (true) {
            try {
                redoThread.join();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void joinReplicatorThread() {
        setStopped();
        // Closing the socket unblocks a pending read, and setStopped wakes a reconnect wait, so
        // the join does not hang until the read timeout or the reconnect delay.
        closeSocket();
        boolean interrupted = false;
        while (true) {
            try {
                replicatorThread.join();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Disconnect the replicator from the master and stop the redo worker,
     * without waiting for the threads.
     */
    void disconnect() {
        redoWorker.terminate();
        setStopped();
        closeSocket();
    }

    private synchronized void setStopped() {
        stopped = true;
        notifyAll();
    }

    long getNextLSN() {
        return redoWorker.getNextLSN();
    }

    /**
     * True once the redo worker's next LSN is past lsn, that is, once the record at lsn has been
     * applied.
     */
    boolean waitUntilApplied(long lsn, long timeout) {
        return redoWorker.waitUntilApplied(lsn, timeout);
    }

    /**
     * Throws if the log record transfer thread is still running.
     */
    void ensureStopped() {
        if (replicatorThread.isAlive()) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Replication log record transfer thread is alive");
        }
    }

    /**
     * Turns a replicator into a master: stops the transfer thread, lets the
     * redo worker process the remaining log and then undoes the open
     * transactions.
     */
    void turnReplicatorIntoMaster() {
        // Order matters: the transfer thread stops first so that no new records arrive, then the
        // redo worker is told the log has ended and applies what is already written, ending in the
        // terminated state that getTransactionTable asserts.
        joinReplicatorThread();
        redoWorker.prepareForMaster();
        joinRedoThread();
        HashMap<Long, TransactionSession> transactions = redoWorker.getTransactionTable();
        Collection<TransactionSession> sessions = transactions.values();
        // Sessions still in the table never reached their end record during redo, so they are the
        // ones passed to undo recovery.
        UndoRecovery.recover(server, sessions, false);
    }

    /**
     * Replace master address and replicator id, and close the current
     * connection so the replicator reconnects.
     * <p/>
     * This method doesn't wait for the configuration to take effect.
     *
     * @param newMaster      The new address of the master.
     * @param newReplicatorId the new id to identify this replicator at the new master
     */
    void reconfigureReplicator(String newMaster, String newReplicatorId) {
        // A null result means the address was rejected by the parser, and it is reported as an
        // invalid parameter.
        FederationDriver.BootAddress info = FederationDriver.parseAddress(newMaster);
        if (info == null) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "master must start with minetra:// or xhives://");
        }

        // The next connect call reads these fields, and it runs once the transfer loop sees the
        // socket closed below.
        masterHost = info.getHost();
        masterPort = info.getPort();
        useSsl = info.isSsl();
        replicatorId = newReplicatorId;

        // Persist the new master address.
        getReplicationStore().setMasterAddress(getReplicationMasterAndId()[0]);

        // Make sure replicator reconnects.
        closeSocket();
    }

    /**
     * The master address and the last received and redone LSNs are recorded in the server's backup
     * monitor.
     */
    ReplicatorStatistics getReplicationStore() {
        return server.getBackupMonitor();
    }
}
