package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.xDB_10_5_11.LogRecord;

import java.io.IOException;
import java.util.HashMap;

import org.slf4j.Logger;

/**
 * Worker thread that redoes log records coming in from the replicator
 * transfer thread.
 */
final class RedoWorker implements Runnable {
    private static final Logger LOGGER = Loggers.getCoreLogger();
    /**
     * Redo worker is taking log data from the network.
     */
    static final int STATE_REDO = 0;
    /**
     * Redo worker processes the remaining log; the log reader has been told
     * there will be no new data.
     */
    static final int STATE_PAUSED = 1;
    /**
     * Redo worker has been requested, or decided by itself, to terminate redo.
     */
    static final int STATE_TERMINATED = 2;
    private final ReplicationSlave replicator;
    private final HashMap<Long, TransactionSession> transactionTable;
    private final LogManager.LogRecordStream logReader;
    private long nextLSN;
    /**
     * Written by terminate and prepareForMaster from other threads, and read by the redo loop.
     */
    private volatile int state;
    private final MinetraFederationFactoryIf.PathMapper pathMapper;

    RedoWorker(ReplicationSlave replicationSlave, HashMap<Long, TransactionSession> transactionTable, long lsn,
               MinetraFederationFactoryIf.PathMapper mapper) {
        replicator = replicationSlave;
        this.transactionTable = transactionTable;
        // Sessions are detached here and rejoined by the redo thread in run.
        for (TransactionSession session : transactionTable.values()) {
            session.leave();
        }
        logReader = getServer().getLogManager().new LogRecordStream(lsn);
        nextLSN = lsn;
        pathMapper = mapper;
    }

    private LocalServer getServer() {
        return replicator.getServer();
    }

    @Override
    public void run() {
        try {
            for (TransactionSession session : transactionTable.values()) {
                session.join();
            }
            while (state != STATE_TERMINATED) {
                readAndApply();
            }
        } catch (MinetraException xe) {
            // Error code 8001 is treated as the normal end of redo.
            if (xe.getErrorCode() == MinetraException.SERVER_TERMINATED) {
                // normal end of redo
                return;
            } else {
                throw xe;
            }
        } catch (RuntimeException rte) {
            LOGGER.error("RuntimeException in redo", rte);
            throw rte;
        } catch (Error err) {
            LOGGER.error("Error in redo", err);
            throw err;
        }
    }

    /**
     * Reads one record and applies it. If no record was read, terminates.
     */
    private void readAndApply() {
        byte[] record = logReader.readRecord();
        if (record == null) {
            // A null record is an error only while still in STATE_REDO. After prepareForMaster it
            // marks the end of the remaining log.
            int oldThreadState = state;
            terminate();
            if (oldThreadState == STATE_REDO) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Blocking read of log record for replication returned null");
            }
        }
        if (state == STATE_TERMINATED) {
            // see comment on STATE_TERMINATED
            return;
        }
        long lsn = logReader.getRecordLSN();
        replicator.getReplicationStore().setLastReceivedLsn(lsn);
        applyRecord(lsn, record);
    }

    private void applyRecord(long lsn, byte[] record) {
        int type = LogRecord.getType(record);
        switch (type) {
            case 1: {
                // checkpoint record
                redoCheckpoint(lsn, record);
                // Acknowledging the checkpoint lets ReplicationMaster.waitForLSN return.
                ReplicationRequest request = ReplicationRequest.createLsnRequest(lsn);
                replicator.enqueue(request);
                break;
            }
            case 17:
                // bootstrap record
                try {
                    BootstrapLogRecord.applyRecord(getServer(), record, lsn, replicator.getPathMapper());
                } catch (IOException ioe) {
                    throw new MinetraException(MinetraException.IO_ERROR, ioe);
                }
                replicator.getReplicationStore().setLastRedoLsn(lsn);
                releaseLogs(lsn);
                break;
            default:
                long id = LogRecord.getTransactionId(record);
                Long idObj = id;
                TransactionSession session = transactionTable.get(idObj);
                if (session == null) {
                    // The first record of an unknown transaction opens a session starting at this
                    // LSN.
                    session = new TransactionSession(getServer(), id, lsn, lsn);
                    transactionTable.put(idObj, session);
                }

                boolean end = session.redo(lsn, record, false, pathMapper);
                replicator.getReplicationStore().setLastRedoLsn(lsn);
                if (end) {
                    // transaction ended: drop its entry from the transaction table
                    transactionTable.remove(idObj);
                    // The log is flushed and the bump LSN moved only at transaction ends and
                    // bootstrap records.
                    releaseLogs(lsn);
                }
                break;
        }
        // Updated after the record is applied, under the monitor, to wake waitUntilApplied.
        synchronized (this) {
            nextLSN = logReader.getNextLSN();
            notifyAll();
        }
    }

    /**
     * Flush the log up to lsn and set the bump LSN.
     */
    private void releaseLogs(long lsn) {
        LogManager logManager = getServer().getLogManager();
        logManager.flushToLSN(lsn);
        logManager.setBumpLSN(lsn);
    }

    private void redoCheckpoint(long checkpointLSN, byte[] record) {
        int version = LogManager.getCheckpointVersion(record);
        long systemRedoLSN = LogManager.getSystemRedoLSN(record, version);
        long redoAllRecordsLSN = LogManager.getRedoAllRecordsLSN(record, version);
        LocalServer server = getServer();
        server.getBufferPool().flushUpTo(redoAllRecordsLSN, null);
        LogManager lm = server.getLogManager();
        try {
            lm.finishCheckpoint(checkpointLSN, systemRedoLSN);
        } catch (MinetraException e) {
            throw lm.translateException(e);
        }

        // rewrite the bootstrap when its redo LSN is older than the system redo LSN
        try (LocalServer.LockHandle lock = server.writeLock()) {
            assert server.isPrimary();
            long bootstrapRedoLSN = server.getOldestLogLsn();
            // A value of 0 is skipped; only an oldest log LSN older than the system redo LSN
            // triggers a rewrite.
            if (bootstrapRedoLSN != 0L && bootstrapRedoLSN < systemRedoLSN) {
                server.rewriteBootstrap();
            }
        }
    }

    synchronized long getNextLSN() {
        return nextLSN;
    }

    void markRecordConsumed() {
        logReader.notifyReaders();
    }

    void terminate() {
        // State is set before the reader terminates, so a null read caused by it is not reported
        // as an error.
        state = STATE_TERMINATED;
        logReader.terminate();
        // Wake up threads waiting on this worker.
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Waits for the redo engine to process lsn. If the redo engine
     * hasn't processed it after timeout milliseconds, returns false,
     * otherwise true.
     */
    synchronized boolean waitUntilApplied(long lsn, long timeout) {
        // Waits only if redo hasn't terminated, lsn isn't applied yet and timeout isn't negative.
        // A timeout of 0 waits without limit.
        if (state != STATE_TERMINATED && nextLSN <= lsn && timeout >= 0L) {
            boolean interrupted = false;
            long lastTime = timeout == 0L ? 0L : System.currentTimeMillis();
            for (; ; ) {
                try {
                    wait(timeout);
                } catch (InterruptedException e) {
                    // ignore
                    interrupted = true;
                }
                if (state != STATE_TERMINATED && nextLSN <= lsn) {
                    if (timeout <= 0L) {
                        continue;
                    }
                    long now = System.currentTimeMillis();
                    // For example, a timeout of 500 with a wake-up after 200 ms leaves 300 ms.
                    timeout -= now - lastTime;
                    if (timeout > 0L) {
                        lastTime = now;
                        continue;
                    }
                }
                break;
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // True only once nextLSN has moved past lsn. Termination or timeout otherwise gives false.
        if (nextLSN > lsn) {
            return true;
        }
        return false;
    }

    /**
     * Pauses redo and tells the log reader that no new data will arrive, so
     * the worker ends after processing the remaining log.
     */
    void prepareForMaster() {
        // Set before signalling, so the null read that follows ends redo without an error.
        state = STATE_PAUSED;
        logReader.signalEndOfLog();
    }

    /**
     * Returns the transaction table as calculated by the redo worker.
     *
     * @return The transaction table. Should only be used once the redo worker
     *         has terminated.
     */
    HashMap<Long, TransactionSession> getTransactionTable() {
        assert state == STATE_TERMINATED;
        return transactionTable;
    }
}
