package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Replication master thread
 */
final class ReplicationMaster implements Runnable {
    private static final Logger LOGGER = Loggers.getCoreLogger();
    private final Thread masterThread;
    private final LocalServer server;
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    /**
     * Synchronized because queueOpenLog is package-visible and may run on other threads. Only the
     * master thread removes entries, one per record sent.
     */
    private final List<ReplicationRequest> pendingRequests = Collections.synchronizedList(new LinkedList<ReplicationRequest>());

    /**
     * LSN of next record to return to replication client.
     */
    private long cursorLSN;

    /**
     * Buffer for the log data sent to the client.
     */
    private final byte[] buffer;

    /**
     * Id of connected replicator.
     */
    private String replicatorId;

    /**
     * Last LSN acknowledged by the slave.
     */
    private long ackedLSN;

    /**
     * The oldest undo LSN reported by the replicator.
     */
    private volatile long oldestUndoLSN;

    private ReplicationMaster(Server srv, Socket sock) throws IOException {
        masterThread = srv.createThread(this, "replication master " + sock);
        if (srv instanceof LocalServer) {
            server = (LocalServer) srv;
        } else {
            server = null;
        }
        socket = sock;
        OutputStream out = sock.getOutputStream();
        try {
            // Buffer up to one socket send buffer. If the option can't be read, fall back to the
            // stream's default size.
            int size = sock.getSendBufferSize();
            out = new BufferedOutputStream(out, size);
        } catch (SocketException e) {
            out = new BufferedOutputStream(out);
        }
        output = new DataOutputStream(out);

        InputStream in = sock.getInputStream();
        try {
            int size = sock.getReceiveBufferSize();
            in = new BufferedInputStream(in, size);
        } catch (SocketException e) {
            in = new BufferedInputStream(in);
        }
        input = new DataInputStream(in);
        // Filled by readLogRecords as a 2-byte length, an 8-byte LSN, an 8-byte page LSN, then the
        // record data. This is the layout ReplicationSlave.receiveRecords reads.
        buffer = new byte[srv.getPageSize() + 10];
    }

    /**
     * Creates the replication master and starts its thread.
     *
     * @param server Server to replicate.
     * @param socket Socket connected to replication client.
     * @return The running replication master.
     */
    static ReplicationMaster createAndStart(Server server, Socket socket) throws IOException {
        // The thread starts only after construction completes, so run never sees a partly built
        // object.
        ReplicationMaster master = new ReplicationMaster(server, socket);
        master.masterThread.start();
        return master;
    }

    /**
     * Read replication protocol version and replicator id from the socket.
     * Attach replicator if the id could be matched to one of the authorized
     * slaves.
     *
     * @return true if slave registration succeeded.
     * @throws IOException if the socket throws one.
     */
    private boolean initialize() throws IOException {
        boolean ok = false;
        // Field order matches what ReplicationSlave.connect writes after its leading byte:
        // version, replicator id, override flag, then the slave's next LSN.
        int version = input.readInt();
        replicatorId = input.readUTF();
        boolean override = input.readBoolean();
        cursorLSN = input.readLong();
        // handshake status codes sent back to the replicator
        if (server == null) {
            output.write(2);
        } else if (!server.hasReplicator(replicatorId)) {
            output.write(3);
        } else if (version != 1) {
            output.write(5);
        } else if (evictExistingMaster(override)) {
            output.write(6);
        } else if ((cursorLSN = server.getLogManager().getNextRecordLSN(cursorLSN)) == 0L) {
            output.write(7);
        } else {
            output.write(1);
            // Registration follows the buffered status 1. Nothing reaches the slave until the
            // flush below.
            server.attachReplicator(replicatorId, this);
            ok = true;
        }
        output.flush();
        return ok;
    }

    /**
     * Checks for other replicators for the same replicatorId and evicts them if
     * "override" was set on the replicator that is now connecting.
     *
     * @return true if another replicator with the same id is still connected.
     */
    private boolean evictExistingMaster(boolean override) {
        // Up to 10 tries, 1 s apart. The older master unregisters itself in its run cleanup, so
        // the id frees up once that thread ends.
        for (int retry = 0; retry < 10; retry++) {
            ReplicationMaster master = server.getReplicator(replicatorId);
            if (master == null) {
                return false;
            }
            if (override) {
                // Closing its socket makes its blocking read throw, which ends its run loop.
                master.closeSocket();
            }
            flushLog();
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Still registered after about 10 s, so the caller answers with status 6.
        return true;
    }

    private void flushLog() {
        server.getLogManager().flushAll();
    }

    @Override
    public void run() {
        try {
            LOGGER.debug("Starting replication master thread for socket {}", socket);
            if (!initialize()) {
                return;
            }
            // Lockstep with ReplicationSlave: each turn reads one request, then sends one record.
            // The slave always sends first.
            for (; ; ) {
                readRequest();
                sendRecords();
            }
        } catch (IOException e) {
            // finish
        } catch (RuntimeException rte) {
            LOGGER.error("RuntimeException in replication master", rte);
            throw rte;
        } catch (Error err) {
            LOGGER.error("Error in replication master", err);
            throw err;
        } finally {
            // Runs even when initialize fails, so the socket is closed on every exit path.
            try {
                LOGGER.debug("Ending replication master thread for socket {}", socket);
                closeSocket();
                server.detachReplicator(replicatorId, this);
            } catch (Throwable t) {
                // ignore any exceptions here
                LOGGER.warn("Exception in replication master cleanup", t);
            }
        }
    }

    /**
     * Read one request from the client, followed by the client's oldest undo
     * LSN.
     */
    private void readRequest() throws IOException {
        long lsn;
        // Each message is a request byte and its fields, followed by the slave's oldest undo LSN
        // (see ReplicationSlave.sendRequests).
        int request = input.readUnsignedByte();
        switch (request) {
            case ReplicationRequest.REQUEST_NOOP:
                break;
            case ReplicationRequest.REQUEST_OPEN_LOG: {
                String id = input.readUTF();
                int openLogFile = input.readInt();
                server.recordOpenLogFile(id, openLogFile, false);
                break;
            }
            case ReplicationRequest.REQUEST_LSN: {
                lsn = input.readLong();
                // Done under the monitor so that waitForLSN sees the new ackedLSN and is woken.
                synchronized (this) {
                    ackedLSN = lsn;
                    notifyAll();
                }
                break;
            }
            default:
                throw new IOException("Unknown request type " + request);
        }

        // The trailing LSN is read for every request type, NOOP included.
        lsn = input.readLong();
        assert lsn >= oldestUndoLSN;
        long previousOldestUndoLSN = oldestUndoLSN;
        oldestUndoLSN = lsn;
        server.getTransactionManager().onUndoLSNAdvanced(previousOldestUndoLSN);
    }

    /**
     * Send next log record or partial log record chain to client.
     */
    private void sendRecords() throws IOException {
        cursorLSN = server.getLogManager().readLogRecords(cursorLSN, buffer);
        if (pendingRequests.isEmpty()) {
            output.writeByte(ReplicationRequest.REQUEST_NOOP);
        } else {
            ReplicationRequest request = pendingRequests.remove(0);
            request.write(output);
        }
        // A length of 0 means no record, so only the 2-byte zero length is sent. Otherwise 18
        // header bytes go out with the data; for example, length 100 sends 118 bytes.
        int length = Page.readUnsignedShort(buffer, 0);
        int datalength = length == 0 ? 2 : length + 8 + 8 + 2;
        output.write(buffer, 0, datalength);
        output.flush();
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
     * Enqueue a replication request for the specific replication master.
     *
     * @param request the request to send to the client
     */
    private void enqueue(ReplicationRequest request) {
        pendingRequests.add(request);
    }

    /**
     * Close the socket and wake up waiting threads.
     */
    private void closeSocket() {
        try {
            if (!socket.isClosed()) {
                socket.close();
            }
        } catch (IOException e) {
            masterThread.interrupt();
        } finally {
            // Always wakes waitForLSN callers so they notice the closed socket.
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * @return The oldest undo LSN reported by the replicator.
     */
    long getOldestUndoLSN() {
        return oldestUndoLSN;
    }

    /**
     * Waits until the replication client has acknowledged the given LSN or
     * the socket is closed.
     *
     * @param checkpointLSN The lsn up to which to wait.
     */
    synchronized void waitForLSN(long checkpointLSN) {
        boolean interrupted = false;
        // Returns once the slave acknowledges checkpointLSN through REQUEST_LSN, or once the
        // socket closes. Interrupts don't end the wait; they are restored afterwards.
        while (ackedLSN < checkpointLSN && !socket.isClosed()) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // A closed socket throws even when the LSN was already acknowledged.
        if (socket.isClosed()) {
            throw new MinetraException(MinetraException.IO_ERROR, new IOException("Replicator " + replicatorId
                    + " disconnected"));
        }
    }

    /**
     * Terminate this replication master and wait for its thread.
     */
    void terminate() {
        // Closing first makes the blocked read in run fail, so the thread can end and join
        // returns.
        closeSocket();
        flushLog();
        boolean interrupted = false;
        while (true) {
            try {
                masterThread.join();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }


    void disconnect() {
        closeSocket();
    }
}
