/*
 * Replays replicated log records on a replica's redo thread. A ReplicatedLogReader, fed by
 * ReplicationSlave, supplies records in LSN order. Each record is applied as a checkpoint, a
 * bootstrap modification or a transaction's redo step, and the position reached is published in
 * snapshotLSN for threads blocked in waitForTimeStamp. The transaction table is shared with the
 * constructor's caller: sessions leave on the constructing thread and join again on the redo
 * thread. threadState moves from NORMAL to FINISHING through finishAllUpdates, or to TERMINATED
 * through terminate, which also wakes the reader and any waiters.
 */
package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.logrecords.LogRecord;

import java.io.IOException;
import java.util.HashMap;

import org.slf4j.Logger;

final class ReplicationUpdater implements Runnable {
    private static final Logger LOGGER = Loggers.getCoreLogger();
    static final int STATE_NORMAL = 0;
    static final int STATE_FINISHING = 1;
    static final int STATE_TERMINATED = 2;

    private final ReplicationSlave replicationSlave;
    private final HashMap<Long, TransactionSession> transactionTable;
    private final LogManager.ReplicatedLogReader reader;
    private long snapshotLSN;
    /**
     * Written by other threads through terminate and finishAllUpdates, so it is volatile.
     */
    private volatile int threadState;
    private final MinetraFederationFactoryIf.PathMapper mapper;

    ReplicationUpdater(ReplicationSlave replicationSlave, HashMap<Long, TransactionSession> transactionTable, long lsn, MinetraFederationFactoryIf.PathMapper mapper) {
        this.replicationSlave = replicationSlave;
        this.transactionTable = transactionTable;
        // Each session leaves here and is joined again at the start of run(), on the redo thread.
        for (TransactionSession session : transactionTable.values()) {
            session.leave();
        }
        reader = getServer().getLogManager().new ReplicatedLogReader(lsn);
        // Guarded by this object's monitor; it holds the LSN of the next record to redo.
        snapshotLSN = lsn;
        this.mapper = mapper;
    }

    private LocalServer getServer() {
        return replicationSlave.getServer();
    }

    @Override
    public void run() {
        try {
            // Restore the locks for all transactions in the transaction table.
            for (TransactionSession session : transactionTable.values()) {
                session.join();
            }

            while (threadState != STATE_TERMINATED) {
                handleNextLogRecord();
            }
        } catch (MinetraException xe) {
            if (xe.getErrorCode() == 8001) {
                // This error can be thrown if terminate has been called before the read is buffered.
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

    private void handleNextLogRecord() {
        // A null record is an error only if nobody asked the thread to stop: oldThreadState is
        // taken before terminate() overwrites it with TERMINATED.
        byte[] record = reader.getNextRecord();
        if (record == null) {
            int oldThreadState = threadState;
            terminate();
            if (oldThreadState == STATE_NORMAL) { // Terminated by other thread?
                throw new MinetraException(2,
                        "Blocking read of log record for replication returned null");
            }
        }
        if (threadState == STATE_TERMINATED) {
            return;
        } else {
            redoLogRecord(reader.getCurrentLSN(), record);
        }
    }

    /**
     * Records of type 1 are redone as checkpoints and echoed to the master as checkpoint requests.
     * Type 17 is a bootstrap modification and is forced. All other records belong to a
     * transaction, which is created on its first record and removed and forced once redo reports
     * its end. Every path then advances snapshotLSN and wakes the waiters.
     */
    private void redoLogRecord(long lsn, byte[] record) {
        int type = LogRecord.getType(record);
        switch (type) {
            case 1:
                redoCheckpointRecord(lsn, record);
                ReplicationRequest request = ReplicationRequest.createCheckpointRequest(lsn);
                replicationSlave.addToRequestQueue(request);
                break;
            case 17:
                try {
                    BootstrapLogRecords.redoBootstrapModification(getServer(), record, replicationSlave.getPathMapper());
                } catch (IOException ioe) {
                    throw new MinetraException(2006, ioe);
                }
                forceLogRecord(lsn);
                break;
            default:
                long id = LogRecord.getTransId(record);
                Long idObj = Long.valueOf(id);
                TransactionSession session = transactionTable.get(idObj);
                if (session == null) {
                    // A transaction first seen here starts with both of its LSN arguments set to
                    // this record's LSN.
                    session = new TransactionSession(getServer(), id, lsn, lsn);
                    transactionTable.put(idObj, session);
                }
                boolean end = session.redoOnRecovery(lsn, record, false, mapper);
                if (end) {
                    transactionTable.remove(idObj);
                    forceLogRecord(lsn);
                }
                break;
        }
        synchronized (this) {
            snapshotLSN = reader.getNextLSN();
            notifyAll();
        }
    }

    private void forceLogRecord(long lsn) {
        LogManager logManager = getServer().getLogManager();
        // The force happens before the update timestamp is moved to lsn, so the published
        // timestamp never runs ahead of what is on disk.
        logManager.force(lsn);
        logManager.setNewUpdateTimeStamp(lsn);
    }

    private void redoCheckpointRecord(long checkpointLSN, byte[] record) {
        int version = LogManager.getVersionFromCheckpointRecord(record);
        long systemRedoLSN = LogManager.getSystemRedoLSNFromCheckpointRecord(record, version);
        LocalServer server = getServer();

        // Wait for the system redo LSN to be reached before running checkpoint phase two.
        server.getBufferPool().waitForSystemRedoLSN(systemRedoLSN);
        server.getLogManager().checkpointPhaseTwo(checkpointLSN, systemRedoLSN);
    }

    synchronized long getNextLSN() {
        return snapshotLSN;
    }

    void notifyNewLogRecords() {
        reader.notifyNewLogRecords();
    }

    void terminate() {
        threadState = STATE_TERMINATED;
        reader.terminate();
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Returns whether snapshotLSN has passed lsn. It waits only while still running, not past lsn
     * and with timeout >= 0; 0 waits without limit. A positive timeout counts down real time: 1000
     * with a wake after 300 ms waits again for 700. Interrupts are restored on exit.
     */
    synchronized boolean waitForTimeStamp(long lsn, long timeout) {
        if ((threadState != STATE_TERMINATED) && (snapshotLSN <= lsn) && (timeout >= 0)) {
            boolean interrupted = false;
            long lastTime = timeout == 0 ? 0 : System.currentTimeMillis();
            for (;;) {
                try {
                    wait(timeout);
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
                if ((threadState != STATE_TERMINATED) && (snapshotLSN <= lsn)) {
                    if (timeout <= 0) {
                        continue;
                    } else {
                        long now = System.currentTimeMillis();
                        timeout -= now - lastTime;
                        if (timeout > 0) {
                            lastTime = now;
                            continue;
                        }
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                break;
            }
        }
        if (snapshotLSN > lsn) {
            return true;
        } else {
            return false;
        }
    }

    void finishAllUpdates() {
        // With FINISHING set, a later null from the reader ends run() without an error.
        threadState = STATE_FINISHING;
        reader.finishAllUpdates();
    }

    HashMap<Long, TransactionSession> getUnfinishedTransactions() {
        // Only valid after the redo thread has terminated; the table then holds transactions whose
        // end record was never redone.
        assert threadState == STATE_TERMINATED;
        return transactionTable;
    }
}
