/*
 * Keeps a node's write-ahead log. Records are appended into a direct buffer made of pages, flushed
 * and forced to numbered log files, and read back by LSN for rollback, recovery and replication.
 * At startup recover reads the checkpoint file, replays the log from the system redo LSN, and then
 * initOutputBuffer positions the buffer at the end of the log; writeRecord refuses to run before
 * that. The buffer monitor guards the buffer, bufferBaseLSN, flushedPos and the file switch,
 * fileLock guards forcing and swapping the output file, and the LogManager monitor guards
 * firstNonForcedLSN. Checkpoints force the log, store the record's LSN at offset 0 of the
 * checkpoint file and delete log files below the truncation point, while replicas receive chunks
 * from readLogChunk, store them with writeReplicatedData and read them back through LSNLogReader.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.error.MinetraException;
import com.minetra.util.ByteFormatter;
import com.minetra.util.FileUtil;
import com.minetra.xDB_10_3_0.ExternalIndexUpgrader;
import com.minetra.xDB_10_3_0.LogRecord2;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * class that read and writes the log and executes redo operations during
 * recovery.
 */
final class LogManager {

    /**
     * Layout used throughout: an LSN holds the log file number in its upper 32 bits and the byte
     * offset in that file in the lower 32, so 0x0000000500001008 is offset 0x1008 of
     * minetra_0000000005.log. Files are split into pages of pageSize bytes, and the masks below need
     * a power of two. The first 8 bytes of each page hold the LSN of the latest record with bytes
     * on that page, or 0 while the page is unwritten. Each record is a 4-byte length and then its
     * bytes. A record may span pages, but its length never does.
     */
    private static final Logger LOGGER = Loggers.getCoreLogger();
    /**
     * Matches log file names whose number has exactly ten digits, as logFileName produces. Group 1
     * is the file number that truncateLog compares, and resetLogDirectory deletes every file that
     * matches.
     */
    private static final Pattern LOG_FILE_PATTERN = Pattern.compile("xhive_(\\d{10}).log");

    private final FederationServer server;
    /**
     * Read from the server once at construction. Every page computation in this class, in the
     * writer, the readers and the replication paths alike, uses this one value.
     */
    private final int pageSize;

    /**
     * Holds up to 256 KB of log starting at bufferBaseLSN. Its position is the next write offset,
     * so the next LSN is bufferBaseLSN plus the position. Its monitor is the main lock for all
     * buffer state, and LSNLogReader and waitWhileSuspended wait on it.
     */
    private final ByteBuffer buffer = ByteBuffer.allocateDirect(256 * 1024);

    /**
     * LSN at which current content of buffer starts.
     */
    private long bufferBaseLSN;

    /**
     * Offset within buffer beyond which we have not yet tried to flush records
     * to the log file. After advanceBufferPage(), this is 0.
     */
    private int flushedPos;

    /*
     * LSN representing the next position in the log (the place at which next
     * log record will be written)
     */
    private volatile long nextLSN; // 0 until initialized

    /**
     * Set by suspendDiskWrites and cleared by resumeDiskWrites under the buffer monitor. While it
     * is true, waitWhileSuspended blocks flushing, rotation and replicated writes.
     */
    private boolean diskWritesSuspended;

    /*
     * The lowest LSN in the log file that is not yet forced to disk.
     */
    private long firstNonForcedLSN;

    // latest log file that we own for writing (holds the content of buffer)
    private int currentFileNo;
    /**
     * Opened in rw mode in recover and replaced in rotateLogFile. Readers do not use this handle;
     * they get their own read-only handles through getReadFile.
     */
    private RandomAccessFile currentFile;
    /**
     * The same lock is taken around every force, so sync and flushUpTo cannot force a handle that
     * rotateLogFile is closing.
     */
    private final Object fileLock = new Object(); // guards modifications of currentFile

    // last time we switched to a new log file
    private long lastFileSwitchTime;

    /**
     * Read-only handles for log files, indexed by file number. writeCheckpointRecord clears it
     * just before truncateLog deletes old files.
     */
    private final FileCache fileCache = new FileCache();
    private final File logDir;
    /**
     * Opened in rwd mode, so each content write reaches the device before the call returns.
     * Layout: offset 0 holds the checkpoint LSN, 8 the ack LSN, 16 the flag bits and 24 an
     * optional bump LSN.
     */
    private final RandomAccessFile checkpointFile;
    private final Checkpointer checkpointer;
    /**
     * Holds the last checkpoint LSN and the system redo LSN. recover and writeCheckpointRecord set
     * it, and getCheckpointData hands out copies.
     */
    private final CheckpointData checkpointData = new CheckpointData();

    /**
     * Stays 0 until setOldestFileNo is called. With 0, truncateLog clamps every truncation point
     * to file 0 and deletes nothing.
     */
    private int oldestFileNo; // while truncating: oldest file we must not truncate

    /**
     * A monitor of its own for highWaterLSN, so reading or raising the value never waits for the
     * buffer lock.
     */
    private final Object highWaterLock = new Object();
    private long highWaterLSN;

    private final Object checkpointLock = new Object(); // guards writeCheckpoint()
    /**
     * Cleared at the end of initOutputBuffer. Until then writeRecord throws instead of writing
     * into a buffer that has no position in the log yet.
     */
    private boolean notInitialized = true;

    /**
     * Construct a Log Manager
     */
    LogManager(FederationServer server, File dir, long logId) {
        this.server = server;
        this.pageSize = server.getPageSize();
        this.logDir = dir;

        // The federation id is checked before the checkpoint file is opened. A directory that
        // belongs to another federation fails with error 8000 and leaves no file open.
        verifyFederationId(logId);
        File cpf = new File(logDir, "minetra_checkpoint.log");
        // The checkpoint file must already exist, as createLogDirectory makes it; a missing or
        // non-regular file is reported as error 902.
        if (!cpf.isFile()) throw new MinetraException(902, cpf.getAbsolutePath() + " (not a regular file)");
        try {
            checkpointFile = new RandomAccessFile(cpf, "rwd");
        } catch (FileNotFoundException e) {
            throw new MinetraException(902, cpf.getAbsolutePath());
        }

        checkpointer = new Checkpointer(server);
    }

    /**
     * Compares the first 8 bytes of the id file with logId. A logId of 0 skips the check, so the
     * id file is then not even opened. A file shorter than 8 bytes fails in readLong with
     * EOFException, which becomes error 2006.
     */
    private void verifyFederationId(long logId) {
        if (logId == 0) return;

        File idf = new File(logDir, "minetra_id.log");
        if (!idf.isFile()) throw new MinetraException(902, idf.getAbsolutePath() + " (not a regular file)");
        RandomAccessFile idFile = null;

        try {
            idFile = new RandomAccessFile(idf, "r");
            long directoryId = readLong(idFile);
            if (directoryId != logId) throw new MinetraException(8000, "Log directory does not belong to federation");
        } catch (FileNotFoundException e) {
            throw new MinetraException(902, idf.getAbsolutePath());
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        } finally {
            if (idFile != null) {
                try {
                    idFile.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Writes the value as 8 bytes at the file's current position, using the encoding that readLong
     * decodes, so callers seek first.
     */
    static void writeLong(RandomAccessFile file, long value) throws IOException {
        byte[] buf = new byte[8];
        Page.writeLong(buf, 0, value);
        file.write(buf);
    }

    /**
     * Makes a single read of 8 bytes at the current position. Any shorter result, including -1 at
     * end of file, raises EOFException with that count.
     */
    static long readLong(RandomAccessFile file) throws IOException {
        byte[] buf = new byte[8];
        int bytes = file.read(buf);
        if (bytes < 8) throw new EOFException("Expected 8 bytes, found " + bytes);
        return Page.readLong(buf, 0);
    }

    /**
     * Redo the log from the last checkpoint, collecting the transactions that are
     * still open. Returns the largest transaction id seen.
     */
    long recover(Map<Long, TransactionSession> transactions, MinetraFederationFactoryIf.PathMapper mapper) {
        try {
            long flags = 0;
            // A checkpoint file shorter than 24 bytes has no flag word, so flags stay 0. The seek
            // and write below then extend the file to hold the word at offset 16.
            if (checkpointFile.length() >= 24) {
                checkpointFile.seek(16);
                flags = readLong(checkpointFile);
            }

            String bootstrapFileName = server.getBootstrapFilename();
            String schemaVersion = server.retrieveSchemaVersion();

            // The migration check receives the flags with bits 1 and 2 still set. The next line
            // then clears them in the file. Bit 2 is the clean-shutdown mark from
            // markCleanShutdown, so until markCleanShutdown runs again the node is reported by
            // getUncheckedNodes. Bit 4, from markRecoveryNeeded, is kept.
            ExternalIndexUpgrader.checkNodesForMigration(server, flags);
            flags &= ~3L;
            checkpointFile.seek(16);
            writeLong(checkpointFile, flags);

            /* read last checkpoint record */
            checkpointFile.seek(0);
            // Offset 0 holds the LSN of the last checkpoint record. The record is read straight
            // from the log file, because the buffer is not set up yet, and its type must be 1, the
            // type initLogFile writes.
            long checkpointLSN = readLong(checkpointFile);
            byte[] cpRec = readRecordFromFile(checkpointLSN);
            int cpType = LogRecord2.getRecordType(cpRec);
            if ((cpType != 1)) throw new MinetraException(2, "Checkpoint record corrupt (type = " + cpType + ")");

            // In version 0 the redo LSN sits at byte 1; in later versions it sits at byte 3, after
            // the marker byte and the version byte.
            int version = getCheckpointVersion(cpRec);
            long systemRedoLSN = getSystemRedoLSN(cpRec, version);

            // Redo starts at systemRedoLSN, which writeCheckpoint never lets exceed the next LSN
            // at the time the record is written, so a larger value means the record is damaged.
            if (systemRedoLSN > checkpointLSN) throw new MinetraException(2, "Checkpoint record corrupt (systemRedoLSN = " + Long.toHexString(systemRedoLSN) + " checkpointLSN = "
                    + Long.toHexString(checkpointLSN) + ")");
            checkpointData.set(checkpointLSN, systemRedoLSN);

            // start redo at systemRedoLSN and recover all active transactions
            long largestTransactionId = version == 0 ? 0 : Page.readLong(cpRec, 11);
            // Version 0 has no largest-transaction field, and its transaction table starts at byte
            // 9. Later versions keep that field at bytes 11 to 18 and start the table at 19. For
            // the 19-byte record from initLogFile the loop below runs zero times.
            int offset = version == 0 ? 9 : 19;
            // Each entry holds 24 bytes: the id, the oldest undo LSN and the most recent LSN. In
            // versions above 0 a 4-byte count of lock ids follows, then that many 8-byte ids.
            // Example: a transaction with two locks takes 24 + 4 + 16 = 44 bytes.
            while (offset < cpRec.length) {
                long id = Page.readLong(cpRec, offset);
                assert (id != 0);
                offset += 8;
                long oldestUndoLSN = Page.readLong(cpRec, offset);
                offset += 8;
                long mostRecentLSN = Page.readLong(cpRec, offset);
                offset += 8;

                if (id > largestTransactionId) largestTransactionId = id;
                TransactionSession session = new TransactionSession(server, id, oldestUndoLSN, mostRecentLSN);
                transactions.put(id, session);

                if (version != 0) {
                    int writeLocksSize = Page.readInt(cpRec, offset);
                    offset += 4;
                    for (int i = 0; i < writeLocksSize; i++) {
                        // Each recorded lock id is passed back to session.lock with argument 1,
                        // before redo starts.
                        session.lock(Page.readLong(cpRec, offset), 1);
                        offset += 8;
                    }
                }
            }

            // bufferBaseLSN only holds a placeholder until initOutputBuffer runs. With
            // firstNonForcedLSN at Long.MAX_VALUE, flushUpTo does nothing for any LSN below that
            // value while redo runs.
            bufferBaseLSN = systemRedoLSN;
            firstNonForcedLSN = Long.MAX_VALUE;

            // The reader stops at the first unwritten page, zero length, torn record or missing
            // next file, and that stop is how the end of the log is found.
            SequentialLogReader reader = new SequentialLogReader(systemRedoLSN);
            long reclsn = 0;

            try {
                byte[] rec = reader.readNext();
                // The checkpoint record lies at or after systemRedoLSN, so reading no record at
                // all means the log is damaged.
                if (rec == null) throw new MinetraException(2, "Log corrupt: no log records seen, checkpointLSN = " + Long.toHexString(checkpointLSN) + ")");

                do {
                    reclsn = reader.getRecordLSN();
                    int logtype = LogRecord2.getRecordType(rec);

                    switch (logtype) {
                    // Only records of other types touch transaction sessions. Type 17 is applied
                    // through BootstrapRecord, with no session involved.
                    case 1:
                        // checkpoint records need no redo
                        break;
                    case 17:
                        BootstrapRecord.applyRecord(server, rec, mapper);
                        break;
                    default:
                        ExternalIndexUpgrader.checkLegacyBootstrap(bootstrapFileName, schemaVersion, flags);

                        // look up the transaction, creating it if this is its first record
                        long id = LogRecord2.getTransactionId(rec);
                        Long idObj = Long.valueOf(id);
                        TransactionSession session = transactions.get(idObj);
                        if (session == null) {
                            // we see this transaction for the 1st time.
                            if (id > largestTransactionId) largestTransactionId = id;
                            // A transaction seen here for the first time starts with both its
                            // oldest-undo LSN and its most-recent LSN set to this record.
                            session = new TransactionSession(server, id, reclsn, reclsn);
                            transactions.put(idObj, session); // add to the list
                        }

                        // Binding checks are turned off and writable checks skipped for the redo
                        // call. The finally block restores both settings even if redoRecord
                        // throws, and unlocks the server's data files when binding checks had been
                        // on.
                        boolean checkBinding = session.getCheckBinding();
                        boolean end = false;
                        try {
                            session.setCheckBinding(false);
                            session.setSkipWritableCheck(true, 0);
                            end = session.redoRecord(reclsn, rec, server.isForceRecovery(), mapper);
                        } finally {
                            session.setSkipWritableCheck(false, 0);
                            session.setCheckBinding(checkBinding);
                            if (checkBinding) session.getServer().unlockDataFiles();
                        }

                        // A true result from redoRecord drops the transaction from the map. The
                        // transactions left at the end are the ones closeSessions later rolls
                        // back.
                        if (end) transactions.remove(idObj);
                        break;
                    }
                    rec = reader.readNext();
                } while (rec != null);

                // After the last readNext returns null, recordLSN is the LSN where the next record
                // would have started. That LSN becomes the first byte not yet known to be on disk.
                firstNonForcedLSN = reader.getRecordLSN();
            } catch (IOException e) {
                throw new MinetraException(2006, e, "IO Error during Recovery Redo , current LSN = " + Long.toHexString(reclsn));
            } finally {
                reader.close();
            }
            // The checkpoint record was read from the log, so the end of the log must lie after
            // it.
            if (firstNonForcedLSN <= checkpointLSN) throw new MinetraException(2, "Log corrupt (firstNonForcedLSN = " + Long.toHexString(firstNonForcedLSN) + " checkpointLSN = "
                    + Long.toHexString(checkpointLSN) + ")");
            // Writing continues in the file that holds the end of the log. initOutputBuffer
            // reloads that file's partial last page and uses reclsn, the LSN of the last replayed
            // record, as the page header.
            currentFileNo = getFileNo(firstNonForcedLSN);
            File file = getLogFile(currentFileNo);
            currentFile = new RandomAccessFile(file, "rw");
            currentFile.getChannel().force(true);
            initOutputBuffer(reclsn);
            return largestTransactionId;
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * A 0xFF in byte 1 marks a versioned record, with the version in byte 2; otherwise byte 1
     * already belongs to the version-0 redo LSN. Example: the record from initLogFile has 0xFF
     * then 1, which gives version 1.
     */
    static int getCheckpointVersion(byte[] cpRec) {
        // marker byte + version number introduced. Earlier format: use version 0
        final byte CP_MARKER_BYTE = (byte) 0xFF;
        int version;
        if (cpRec[1] == CP_MARKER_BYTE)
            version = Page.unpack1(cpRec, 2);
        else
            version = 0;
        return version;
    }

    /**
     * The offset is 1 for version 0 and 3 for all later versions, matching getCheckpointVersion.
     */
    static long getSystemRedoLSN(byte[] cpRec, int version) {
        int systemRedoLSNOffset = (version == 0) ? 1 : 3;
        long systemRedoLSN = Page.readLong(cpRec, systemRedoLSNOffset);
        return systemRedoLSN;
    }

    /**
     * Loads the page that holds firstNonForcedLSN into the buffer, so new records follow directly
     * after the last complete one. The precondition is that currentFile is the file holding that
     * LSN.
     */
    private void initOutputBuffer(long lastCompleteLSN) throws IOException {
        assert (getFileNo(firstNonForcedLSN) == currentFileNo) : firstNonForcedLSN;
        // Example with 4096-byte pages: firstNonForcedLSN 0x0000000300001234 gives bufferBaseLSN
        // 0x0000000300001000 and flushedPos 0x234, so 0x234 bytes are read back from file offset
        // 0x1000.
        bufferBaseLSN = pageStartLSN(firstNonForcedLSN);
        flushedPos = (int) (firstNonForcedLSN - bufferBaseLSN);
        buffer.clear();
        long pos = getFileOffset(bufferBaseLSN);
        // A flushedPos of 8 means only the header is on the page, so the file is cut at the page
        // start and the buffer starts with an empty header. Otherwise the page content is read
        // back, its header set to lastCompleteLSN, and the file cut to end with this page, which
        // drops any bytes beyond it.
        if (flushedPos <= 8) {
            assert (flushedPos == 8) : flushedPos; // just clear the page
            flushedPos = 0;
            buffer.putLong(0);
            currentFile.setLength(pos);
        } else {
            buffer.limit(flushedPos);
            int bytes = currentFile.getChannel().read(buffer, pos);
            buffer.limit(buffer.capacity());
            if (bytes < flushedPos) throw new IOException("Reading " + flushedPos + " bytes at lsn " + bufferBaseLSN + " found only " + bytes);
            buffer.putLong(0, lastCompleteLSN);
            currentFile.setLength(pos + pageSize);
        }

        updateNextLSN();
        // The high-water LSN is raised to at least the last complete record.
        updateHighWaterLSN(lastCompleteLSN);
        notInitialized = false;
    }

    /**
     * Called after every change to bufferBaseLSN or the buffer position under the buffer lock,
     * because getNextLSN reads the volatile nextLSN without that lock.
     */
    private void updateNextLSN() {
        nextLSN = bufferBaseLSN + buffer.position();
    }

    /**
     * Calls leave on every remaining session, then hands all of them to RecoveryUndo in one call.
     */
    void closeSessions(Map<Long, TransactionSession> transactions) {
        Collection<TransactionSession> sessions = transactions.values();

        for (TransactionSession session : sessions) {
            session.leave();
        }

        RecoveryUndo.undoSessions(server, sessions, server.isForceRecovery());
    }

    /**
     * Sets bit 4 of the flag word at offset 16 and keeps the other bits; markCleanShutdown clears
     * it again. A checkpoint file shorter than 24 bytes fails here with EOFException, reported as
     * error 2006.
     */
    void markRecoveryNeeded() {
        try {
            // 4 is 100 in binary
            checkpointFile.seek(16);
            long flags = readLong(checkpointFile);

            flags |= 4;

            checkpointFile.seek(16);
            writeLong(checkpointFile, flags);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    void pauseCheckpointer() {
        checkpointer.startThread();
    }

    void terminateCheckpointer() {
        checkpointer.terminate();
    }

    void startCheckpointer() {
        checkpointer.stop();
    }

    /**
     * Closes the writer handle, then the checkpoint file, then the cached reader handles. An
     * IOException at any step skips the steps after it.
     */
    void close2() throws IOException {
        if (currentFile != null) currentFile.close();
        if (checkpointFile != null) checkpointFile.close();
        fileCache.clear();
    }

    /**
     * The unsigned shift keeps the upper 32 bits. Example: 0x0000000500001008 gives 5.
     */
    static int getFileNo(long lsn) {
        return (int) (lsn >>> 32);
    }

    /**
     * Builds the name in a fixed 20-character array: a 6-character prefix, ten digit slots at
     * indices 6 to 15, then the extension. Any non-negative int has at most ten digits, so it
     * always fits.
     */
    static String logFileName(int fileno) {
        assert (fileno >= 0);
        char[] name = {'x', 'h', 'i', 'v', 'e', '_', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '.', 'l', 'o', 'g'};
        int pos = 15;
        // Digits are written from the right into the 10-digit field. Example: 42 gives
        // minetra_0000000042.log, and 0 stays all zeros.
        for (int number = fileno; number > 0; number /= 10) {
            int newNumber = number / 10;
            int remain = number - newNumber * 10; // number % 10
            name[pos--] = (char) ('0' + remain);
        }

        return new String(name);
    }

    private File getLogFile(int fileno) {
        String name = logFileName(fileno);
        return new File(logDir, name);
    }

    /**
     * For the local node this is the node's own log directory; for any other node the server
     * resolves that node's configured log path.
     */
    private File getRemoteLogFile(String nodeName, int fileno) {
        if (nodeName.equals(server.getNodeName())) return getLogFile(fileno);

        String name = logFileName(fileno);
        String logPath = server.getNodeServerInfo(nodeName).getLogPath();
        File logDir = server.resolvePath(logPath);
        return new File(logDir, name);
    }

    /**
     * Returns null when the file does not exist, so callers can tell a missing file from an I/O
     * error.
     */
    RandomAccessFile openRemoteLogFile(String nodeName, int fileno) throws IOException {
        File file = getRemoteLogFile(nodeName, fileno);
        if (!file.exists()) return null;

        return new RandomAccessFile(file, "r");
    }

    /**
     * Takes the lower 32 bits as an unsigned offset. Example: 0x0000000500001008 gives 0x1008.
     */
    static long getFileOffset(long lsn) {
        return lsn & 0xFFFFFFFFL;
    }

    /**
     * Rounds down to a page boundary. With 4096-byte pages, 5000 gives 4096.
     */
    private int pageStartOf(int n) {
        return n & ~(pageSize - 1);
    }

    /**
     * Rounds up to a page boundary. 5000 gives 8192, while 4096 stays 4096, so a position on a
     * boundary adds no page.
     */
    private int pageEndOf(int n) {
        return pageStartOf(n + (pageSize - 1));
    }

    /**
     * The mask is widened to long before it is inverted, so the file number in the upper half is
     * kept.
     */
    private long pageStartLSN(long n) {
        return n & (~((long) pageSize - 1));
    }

    private long pageEndLSN(long n) {
        return pageStartLSN(n + (pageSize - 1));
    }

    /**
     * Writes whole pages, from the page that holds flushedPos to the end of the page that holds
     * the position, so a partly filled last page is written in full and written again by the next
     * flush. Example with 4096-byte pages: flushedPos 5000 and position 9000 write buffer bytes
     * 4096 to 12288 at bufferBaseLSN plus 4096. The bytes are written but not forced.
     */
    private void flushBuffer() {
        assert Thread.holdsLock(buffer);
        int oldpos = buffer.position();
        int start = pageStartOf(flushedPos);
        int end = pageEndOf(oldpos);
        long filePos = getFileOffset(bufferBaseLSN + start);
        buffer.position(start);
        buffer.limit(end);
        try {
            currentFile.seek(filePos);
            while (buffer.hasRemaining()) {
                currentFile.getChannel().write(buffer);
            }
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        } finally {
            buffer.position(oldpos);
            buffer.limit(buffer.capacity());
        }
        flushedPos = oldpos;

        // Every flush tells the checkpointer that a checkpoint is needed.
        if (checkpointer != null) checkpointer.markCheckpointNeeded();
    }

    /**
     * Unless force is set or the buffer is full, this only appends the zero header of the next
     * page. Otherwise the pages are written out and the buffer restarts at the LSN after them.
     * pageEndOf(position) is the number of bytes consumed, so a full 256 KB buffer moves
     * bufferBaseLSN by 262144.
     */
    private void advanceBufferPage(boolean force) {
        if (force || !buffer.hasRemaining()) {
            flushBuffer();
            flushedPos = 0;
            bufferBaseLSN += pageEndOf(buffer.position());
            buffer.clear();
        }
        buffer.putLong(0); // dummy LSN until we write a record to this page
    }

    /**
     * When offset 24 holds a bump LSN, the log is rotated and checkpointed until the next LSN lies
     * beyond it. The file is then cut back to 24 bytes, so the bump is applied only once.
     */
    void trimCheckpointFile() {
        try {
            // a bump LSN may be stored at offset 24
            if (checkpointFile.length() >= 32) {
                checkpointFile.seek(24);
                ensureLSNWritten(readLong(checkpointFile));
                checkpointFile.setLength(24);
            }
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * rotate log files and write checkpoints until the next LSN lies beyond the
     * given LSN.
     */
    void ensureLSNWritten(long lsn) {
        // Each round switches to a new file, which puts the next LSN at offset 8 of that file, and
        // then writes a checkpoint. Example: an LSN at offset 0x100 of file 7, reached while
        // writing file 5, takes three rounds and ends with writing in file 8.
        while (lsn >= getNextLSN()) {
            synchronized (buffer) {
                rotateLogFile();
            }
            writeCheckpoint();
        }
    }

    /**
     * switch to a new log file, write current page, and close the current
     * log file.
     */
    private void rotateLogFile() {
        // The caller must hold the buffer monitor. Any IOException closes the half-opened new file
        // and becomes error 2006.
        assert Thread.holdsLock(buffer);
        RandomAccessFile newOutputFile = null;
        try {
            // ensure availability of output files.
            int newOutputFileNumber = currentFileNo + 1;
            // The file after the new one is created empty in advance, and SequentialLogReader
            // reads an empty next file as the end of the log.
            File nextFile = getLogFile(newOutputFileNumber + 1);
            nextFile.createNewFile();

            File file = getLogFile(newOutputFileNumber);
            newOutputFile = new RandomAccessFile(file, "rw");

            // The buffer, including the partial page, is first written to the old file. Under
            // fileLock the old file is then forced and closed before the new handle replaces it.
            advanceBufferPage(true);

            synchronized (fileLock) {
                forceLogFile();
                currentFile.close();
                currentFile = newOutputFile;
            }
            // The new file's LSNs start at its number shifted into the upper 32 bits. The zero
            // header that advanceBufferPage left at offset 0 makes the next LSN offset 8.
            bufferBaseLSN = ((long) newOutputFileNumber) << 32;
            currentFileNo = newOutputFileNumber;
            updateNextLSN();
        } catch (IOException e) {
            // close the new file before rethrowing
            if (newOutputFile != null) try {
                newOutputFile.close();
            } catch (IOException e1) {}
            throw new MinetraException(2006, e);
        }
    }

    /**
     * The caller must hold fileLock. The transaction manager is called before and after the
     * channel force. force(false) syncs the content but not the metadata.
     */
    private void forceLogFile() throws IOException {
        assert Thread.holdsLock(fileLock);
        TransactionManager transactionTable = server.getTransactionManager();
        transactionTable.resetNextUndoLSN();
        currentFile.getChannel().force(false);
        transactionTable.advanceDetachedLSN();
    }

    private void maybeRotateLog() {
        synchronized (buffer) {
            waitWhileSuspended();
            // A buffer that holds only an empty page header gives no reason to rotate.
            if (buffer.position() == 8) return;

            /*
             * switch to a new log file once the current one holds at least 16 MB and
             * either 10 minutes have passed since the last switch or the file
             * approaches 4 GB.
             */
            long fileSize = bufferBaseLSN - (((long) currentFileNo) << 32);
            // The size is the byte count up to bufferBaseLSN; bytes still in the buffer are not
            // counted. 16 << 20 is 16 MB, and 255L << 24 is 4,278,190,080 bytes, just below the
            // 2^32 bytes a 32-bit offset can address. Example: a 20 MB file last switched 5
            // minutes ago is kept, and the same file after 11 minutes is rotated.
            if (fileSize < 16 << 20) return;
            long now = System.currentTimeMillis();
            if ((fileSize < 255L << 24) && (now - lastFileSwitchTime) < 10 * 60000) return;

            rotateLogFile();
            lastFileSwitchTime = now;
        }

        // This point is reached only after a rotation, which has forced the old file.
        // firstNonForcedLSN therefore moves to offset 8 of the new file, and readLogChunk waiters
        // are woken. The comparison keeps it from moving backwards.
        long newFirstNonForcedLSN = (((long) currentFileNo) << 32) + 8;
        synchronized (this) {
            if (newFirstNonForcedLSN > firstNonForcedLSN) {
                firstNonForcedLSN = newFirstNonForcedLSN;
                notifyAll();
            }
        }
    }

    /**
     * Write the record to the currently open log file, preceded by its 4-byte
     * length. The first 8 bytes of every page hold an LSN.
     * <p>
     * This method returns the LSN where this record was written.
     *
     * @param record the log record.
     * @param length the length of the log record
     * @return unique log sequence number of the written record.
     */
    long writeRecord(byte[] record, int length) {
        assert length > 0;
        // sanity checks
        if (notInitialized) {
            // Before initOutputBuffer the buffer has no place in the log, so the record is refused
            // and at most its first 32 bytes are logged.
            StringBuilder error = new StringBuilder();
            error.append("Tried to add a Log Record before LogManager was initialized. Record = [");
            if (record.length <= 32)
                ByteFormatter.appendBytes(error, record, " ");
            else
                ByteFormatter.appendBytes(error, Arrays.copyOf(record, 32), " ").append("...");
            error.append("], LR type = ").append(LogRecord2.getRecordType(record));
            LOGGER.error("{}", error.toString());
            throw new MinetraException(2, error.toString());
        }
        server.resetReplicatorState();
        // Rotation is checked before this record takes the buffer lock, so a file over the limits
        // is switched before the record is placed.
        maybeRotateLog();
        try {
            synchronized (buffer) {
                // write the length prefix of the current log record

                long lsn = bufferBaseLSN + buffer.position();
                // A record's LSN is the position of its length prefix. Records never start in the
                // last 4 bytes of a page, so the prefix always fits on the current page.
                buffer.putInt(length);

                // if current page is now full then advance to the next one.
                int pageEnd = pageEndOf(buffer.position());
                // If the prefix ends exactly at the page end, that page's header becomes this LSN,
                // and the data starts on the next page after its header. Example with 4096-byte
                // pages: a prefix at 4092 ends at 4096.
                if (buffer.position() >= pageEnd) {
                    assert buffer.position() == pageEnd;
                    int pageStart = pageEnd - pageSize;
                    buffer.putLong(pageStart, lsn);
                    advanceBufferPage(false);
                }

                int offset = 0;
                // now write as much of the record as fits in the current page
                while (true) {
                    int pageStart = pageStartOf(buffer.position());
                    assert (buffer.position() - pageStart) >= 8;

                    // the first 8 bytes of the page hold the LSN of the record being written
                    buffer.putLong(pageStart, lsn);

                    pageEnd = pageStart + pageSize;
                    // The copy is the smaller of what is left of the record and what is left of
                    // the page. Example: 1000 bytes left with 300 to the page end copies 300 and
                    // loops on to the next page.
                    int copy = Math.min(length - offset, pageEnd - buffer.position());
                    buffer.put(record, offset, copy);

                    offset += copy;
                    if (offset == length) {
                        // completely written log record. if there is no room left
                        // for the length of the next record, switch to the next page.

                        if (buffer.position() > pageEnd - 4) {
                            // Example: a record ending at 4094 on a 4096-byte page leaves 2 bytes,
                            // so the next record starts at 4104, after the next page's header. The
                            // readers skip the same bytes.
                            buffer.position(pageEnd);
                            advanceBufferPage(false);
                        }
                        // nextLSN is published only once the whole record is in the buffer, so
                        // getNextLSN never points inside a partly written record.
                        updateNextLSN();
                        return lsn;
                    }

                    // this code is only reached when the log record needs spanning to
                    // another page.
                    assert buffer.position() == pageEnd;
                    advanceBufferPage(false);
                }
            }
        } catch (Throwable t) {
            // Any Throwable, Errors included, is logged with the record's first bytes, passed to
            // the server's uncaught handler and rethrown as error 8001.
            StringBuilder error = new StringBuilder();
            error.append("Fatal error when writing log record. Record = [");
            if (record.length <= 32)
                ByteFormatter.appendBytes(error, record, " ");
            else
                ByteFormatter.appendBytes(error, Arrays.copyOf(record, 32), " ").append("...");
            error.append("], LR type = ").append(LogRecord2.getRecordType(record));
            LOGGER.error("{}", error.toString());
            server.handleUncaught(t);
            throw new MinetraException(8001, t);
        }
    }

    // force the contents of the buffer all records up to(including) LSN lsn
    // to disk.
    synchronized void flushUpTo(long lsn) {
        assert lsn != 0;
        // Records below firstNonForcedLSN are already durable, so most calls return at once. The
        // method is synchronized on the LogManager, which serializes flushes and is the monitor
        // that readLogChunk waits on.
        if (lsn >= firstNonForcedLSN) {
            long newFirstNonForcedLSN;

            synchronized (buffer) {
                waitWhileSuspended();
                flushBuffer();
                // After flushBuffer, flushedPos equals the position, so the new bound is the
                // current next LSN, and that can lie beyond lsn.
                newFirstNonForcedLSN = bufferBaseLSN + flushedPos;
            }

            try {
                synchronized (fileLock) {
                    // The force runs outside the buffer lock, so writers can keep appending
                    // meanwhile; their records lie beyond newFirstNonForcedLSN.
                    forceLogFile();
                }
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }

            // The bound is published only after the force returns. notifyAll wakes readLogChunk,
            // which ships bytes below this bound only.
            firstNonForcedLSN = newFirstNonForcedLSN; // publish
            notifyAll();
        }
    }

    // called if we don't know what LSN we really want and simply want to make
    // everything durable.
    void flushAll() {
        // Long.MAX_VALUE is at least any value of firstNonForcedLSN, including its value during
        // recovery, so this call always writes and forces.
        flushUpTo(Long.MAX_VALUE);
    }

    /**
     * Flush the buffer when it is obvious that further changes will be logged only
     * at LSNs >= lsn. So we only need to flush here IF our buffer contains pages
     * corresponding to LSNs < lsn.
     *
     * @param lsn the LSN
     */
    void flushBufferIfBeyond(long lsn) {
        synchronized (buffer) {
            waitWhileSuspended();
            // bufferBaseLSN plus flushedPos is the first byte not yet written to the file. A write
            // happens only when lsn has reached it, and nothing is forced here.
            if (lsn >= bufferBaseLSN + flushedPos) flushBuffer();
        }
    }

    void sync() {
        try {
            synchronized (fileLock) {
                // force(true) also syncs the metadata. Unlike flushUpTo, this neither writes the
                // buffer nor moves firstNonForcedLSN nor calls the transaction manager.
                currentFile.getChannel().force(true);
            }
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Callback for forEachCheckpoint; it gets one node's opened checkpoint file and that node's
     * name.
     */
    static interface FileAction {
        void apply(RandomAccessFile f, String nodeName);
    }

    /**
     * Sparse array of read handles covering file numbers offset to offset + files.length - 1,
     * grown on either side as needed. Only clear synchronizes on the cache itself; readBytes,
     * readLogChunk and LSNLogReader take the same monitor around their getReadFile calls.
     */
    private static final class FileCache {

        private RandomAccessFile[] files;
        private int offset;

        // return null if not found
        RandomAccessFile getFile(int fileno) {
            int index = fileno - offset;
            if (files != null && index >= 0 && index < files.length) return files[index];
            return null;
        }

        /**
         * Example: holding files 5 and 6 at offset 5, putting file 3 gives [3, null, 5, 6] at
         * offset 3, and putting file 9 afterwards extends the array to length 7. Putting a number
         * already cached closes the old handle first.
         */
        void putFile(int fileno, RandomAccessFile raf) throws IOException {
            if (files == null) {
                files = new RandomAccessFile[] {raf};
                offset = fileno;
            } else if (fileno < offset) {
                int extra = offset - fileno;
                int len = files.length + extra;
                RandomAccessFile[] newfiles = new RandomAccessFile[len];
                System.arraycopy(files, 0, newfiles, extra, files.length);
                newfiles[0] = raf;
                files = newfiles;
                offset = fileno;
            } else if (fileno >= offset + files.length) {
                int len = fileno - offset + 1;
                RandomAccessFile[] newfiles = Arrays.copyOf(files, len);
                newfiles[len - 1] = raf;
                files = newfiles;
            } else {
                int index = fileno - offset;
                if (files[index] != null) files[index].close();
                files[index] = raf;
            }
        }

        /**
         * Closes every handle and drops the array, so the next putFile starts a new range at
         * whatever number it gets.
         */
        synchronized void clear() throws IOException {
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i] != null) files[i].close();
                }
                files = null;
            }
        }
    }

    /**
     * Opens the file for an LSN read-only on first use and caches the handle. A missing file
     * becomes a FileNotFoundException that names the LSN in hex and keeps the original as its
     * cause.
     */
    private RandomAccessFile getReadFile(long lsn) throws IOException {
        int fileno = getFileNo(lsn);
        RandomAccessFile raf = fileCache.getFile(fileno);
        if (raf != null) return raf;

        String name = logFileName(fileno);
        File file = new File(logDir, name);
        try {
            raf = new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
            IOException ioe = new FileNotFoundException("No file found for LSN " + Long.toHexString(lsn));
            ioe.initCause(e);
            throw ioe;
        }
        fileCache.putFile(fileno, raf);
        return raf;
    }

    // does not read log from log buffer allowing reading while writing to the log
    private byte[] readRecordFromFile(long lsn) throws IOException {
        RandomAccessFile file = getReadFile(lsn);

        long pos = getFileOffset(lsn);
        file.seek(pos);
        // The length prefix is read in one call, since it never spans pages. The data is then read
        // in pieces, skipping the 8-byte header at each page boundary. Example with 4096-byte
        // pages: a 100-byte record at 4040 has its length at 4040 to 4043, reads 52 bytes up to
        // 4096, then reads the other 48 from 4104.
        int length = file.readInt();
        pos += 4;
        byte[] record = new byte[length];
        int offset = 0;
        while (offset < length) {
            if ((pos & (pageSize - 1)) == 0) {
                pos += 8; // skip page header LSN
                file.seek(pos);
            }
            long pageEnd = pageEndLSN(pos);
            int copy = Math.min((int) (pageEnd - pos), length - offset);
            int bytes = file.read(record, offset, copy);
            // A negative read means the file ended inside the record.
            if (bytes < 0) throw new EOFException("Reading " + copy + " bytes at LSN " + lsn + " offset " + offset + " length " + length + " file position " + pos);
            offset += bytes;
            pos += bytes;
        }

        return record;
    }

    /*
     * Read a chunk of bytes Precondition: the bytes requested MUST completely fit
     * in the buffer.
     */
    private int readBytes(long lsn, byte[] buf, int off, int len) throws IOException {

        // Serves the whole range from the buffer when lsn is at or after bufferBaseLSN, and from
        // the file otherwise, so the caller must not pass a range that crosses the buffer start.
        // The buffer position is restored afterwards so writers resume in place. A file read may
        // return fewer bytes than asked, or -1.
        synchronized (buffer) {
            if (lsn >= bufferBaseLSN) {
                int oldpos = buffer.position();
                buffer.position((int) (lsn - bufferBaseLSN));
                try {
                    buffer.get(buf, off, len);
                } finally {
                    buffer.position(oldpos);
                }
                return len;
            }
        }

        long pos = getFileOffset(lsn);
        int read;
        synchronized (fileCache) {
            RandomAccessFile file = getReadFile(lsn);
            file.seek(pos);
            read = file.read(buf, off, len);
        }
        return read;
    }

    // for normal server operation: attempt to read the record to be rolled back from
    // the log page if it has not yet been written out.
    byte[] readRecord(long lsn) {
        // Reads the length, then pieces that stop at each page end and skip the next header.
        // bufferBaseLSN is always page-aligned and no piece crosses a page, so each piece lies
        // either wholly in the buffer or wholly before it, as readBytes requires.
        assert lsn != 0;
        try {
            // position in the log file to read from.
            byte[] lenbuf = new byte[4];
            int bytes = readBytes(lsn, lenbuf, 0, 4);

            // Only the file path can return fewer than 4 bytes; the buffer path always returns the
            // full count.
            if (bytes < 4) throw new EOFException("Reading length of LSN " + lsn + " found " + bytes + " bytes");
            int length = Page.readInt(lenbuf, 0);
            byte[] record = new byte[length];
            long pos = lsn + 4;

            int offset = 0;
            while (offset < length) {
                if ((pos & (pageSize - 1)) == 0) pos += 8; // skip page header LSN
                long pageEnd = pageEndLSN(pos);
                int copy = Math.min((int) (pageEnd - pos), length - offset);
                bytes = readBytes(pos, record, offset, copy);

                if (bytes < 0) throw new EOFException("Reading " + copy + " bytes at LSN " + lsn + " offset " + offset + " length " + length + " file position " + pos);
                offset += bytes;
                pos += bytes;
            }

            return record;
        } catch (IOException ioe) {
            throw new MinetraException(2006, ioe);
        }
    }

    /**
     * Reads the volatile field once. The assert fails if this is called before initOutputBuffer.
     */
    long getNextLSN() {
        long nextLSN = this.nextLSN;
        assert nextLSN != 0;
        return nextLSN;
    }

    /**
     * Returns 0 when the file is shorter than 16 bytes. Synchronizing on the file object keeps
     * this seek and read from interleaving with setLocalAckLSN or with the checkpoint LSN write.
     */
    long getLocalAckLSN() throws IOException {
        synchronized (checkpointFile) {
            if (checkpointFile.length() < 16) return 0;

            checkpointFile.seek(8);
            return readLong(checkpointFile);
        }
    }

    /**
     * Goes through the rwd handle, so the value is written to the device before this returns.
     */
    void setLocalAckLSN(long lsn) throws IOException {
        synchronized (checkpointFile) {
            checkpointFile.seek(8);
            writeLong(checkpointFile, lsn);
        }
    }

    File getCheckpointFile(String nodeName) {
        String logPath = server.getNodeServerInfo(nodeName).getLogPath();
        File logDir = server.resolvePath(logPath);
        return new File(logDir, "minetra_checkpoint.log");
    }

    /**
     * Another node's file is opened read-only just for this read. Unlike the local path, a file
     * that is too short raises EOFException instead of returning 0.
     */
    long getAckLSN(String nodeName) throws IOException {
        if (nodeName.equals(server.getNodeName())) return getLocalAckLSN();

        File cpFile = getCheckpointFile(nodeName);
        RandomAccessFile ref = new RandomAccessFile(cpFile, "r");
        try {
            ref.seek(8);
            return readLong(ref);
        } finally {
            ref.close();
        }
    }

    void setAckLSN(String nodeName, long lsn) throws IOException {
        // the ack LSN is stored at offset 8 of the minetra_checkpoint.log file.
        if (nodeName.equals(server.getNodeName())) {
            setLocalAckLSN(lsn);
        } else {
            File cpFile = getCheckpointFile(nodeName);
            // Unlike the local checkpoint file, this handle is opened in rw mode.
            RandomAccessFile ref = new RandomAccessFile(cpFile, "rw");
            try {
                ref.seek(8);
                writeLong(ref, lsn);
            } finally {
                ref.close();
            }
        }
    }

    void truncateLog(long truncateLSN) {
        // invoked after writing checkpoint record (and making it durable).
        // log files before truncateLSN can be truncated, but never files
        // from oldestFileNo onwards.
        int fileno = getFileNo(truncateLSN);
        // Example: a truncateLSN in file 12 with oldestFileNo 9 deletes files 0 to 8, and with
        // oldestFileNo 20 it deletes files 0 to 11.
        if (fileno >= oldestFileNo) fileno = oldestFileNo;

        File[] files = logDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            Matcher matcher = LOG_FILE_PATTERN.matcher(file.getName());
            if (matcher.matches()) {
                // Files whose names do not match the pattern are never deleted.
                int number = Integer.parseInt(matcher.group(1));
                if (number < fileno) FileUtil.delete(file);
            }
        }
    }

    /**
     * checkpointLock keeps two checkpoints from interleaving. The transaction manager is handed
     * the system redo LSN and returns the checkpoint LSN that is then recorded.
     */
    long writeCheckpoint() {
        long checkpointLSN;

        synchronized (checkpointLock) {
            /*
             * calculate systemRedoLSN. The systemRedoLSN is the minimum of the LSNs in the
             * transaction table of all active transactions and the LSNs in the dirty pages
             * of the buffer pool
             */
            long currentLSN = getNextLSN();
            long systemRedoLSN = Math.min(server.getTransactionManager().getMinPreparedLSN(), server.getBufferPool().getOldestRedoLsn());

            // Example: a minimum of 0x0000000700000000 with next LSN 0x0000000500003000 is lowered
            // to 0x0000000500003000, so redo never starts beyond the end of the log.
            if (systemRedoLSN > currentLSN) systemRedoLSN = currentLSN;

            checkpointLSN = server.getTransactionManager().writeCheckpoint(systemRedoLSN);

            writeCheckpointRecord(checkpointLSN, systemRedoLSN);
        }

        return checkpointLSN;
    }

    void writeCheckpointRecord(long checkpointLSN, long systemRedoLSN) {
        try {
            server.prepareCheckpoint(false);
            // The log is forced through the checkpoint record before its LSN is stored at offset
            // 0, so recover never follows the checkpoint file to a record that is not on disk.
            // Buffer pool write-back, the checkpointData update and file deletion all come after
            // that.
            flushUpTo(checkpointLSN);

            synchronized (checkpointFile) {
                checkpointFile.seek(0);
                writeLong(checkpointFile, checkpointLSN);
            }

            // The write-back bound is the previous checkpoint LSN, read here before the next line
            // replaces it.
            server.getBufferPool().writeBackBefore(checkpointData.getCheckpointLSN());

            checkpointData.set(checkpointLSN, systemRedoLSN);
            fileCache.clear();
            long globallyOldestUndoLSN = server.getGloballyOldestUndoLSN();
            // Files are kept back to the older of the redo start and the globally oldest undo LSN,
            // so both replay and rollback can still read their records. The server decides whether
            // truncation runs at all.
            long truncateLSN = Math.min(systemRedoLSN, globallyOldestUndoLSN);
            if (server.canTruncateLog()) truncateLog(truncateLSN);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    CheckpointData getCheckpointData() {
        return checkpointData.copy();
    }

    /**
     * Reads records in order from a start LSN, straight from the log files, for recovery. Page
     * headers decide where valid data ends: a record beyond its page's header LSN, a zero length,
     * an unwritten or foreign page, or a short read each end the log. When a record would start
     * beyond the header, the reader moves on to the next file if that file is not empty.
     */
    private final class SequentialLogReader {

        // LSN of current/next record to be read (for sequential reading)
        private long recordLSN;
        /**
         * Position after the last record returned, where the next read starts. It is separate from
         * the outer nextLSN field.
         */
        private long nextLSN;
        private int fileNo;
        private RandomAccessFile file;
        /**
         * Header LSN of the page the file pointer is in; 0 marks an unwritten page.
         */
        private long pageHeaderLSN;

        /**
         * Reads the header of the page that holds startLSN before seeking to startLSN itself, so
         * readNext can check it at once.
         */
        SequentialLogReader(long startLSN) throws IOException {
            nextLSN = startLSN;
            fileNo = getFileNo(startLSN);
            File f = getLogFile(fileNo);
            file = new RandomAccessFile(f, "r");
            long pos = getFileOffset(startLSN);
            long pageStart = pageStartLSN(pos);
            file.seek(pageStart);
            readPageHeader();
            file.seek(pos);
        }

        /**
         * A missing or empty next file means the log ends here, since File.length returns 0 in
         * both cases. On success the reader stands just past the new file's first header, and
         * recordLSN moves to offset 8 of that file.
         */
        private boolean advanceToNextFile() throws IOException {
            int nextFileno = fileNo + 1;
            File nextF = getLogFile(nextFileno);
            if (nextF.length() == 0) return false;

            RandomAccessFile nextFile = new RandomAccessFile(nextF, "r");
            fileNo = nextFileno;
            file.close();
            file = nextFile;
            readPageHeader();
            recordLSN = (((long) fileNo) << 32) + 8;

            return true;
        }

        byte[] readNext() throws IOException {
            recordLSN = nextLSN;

            // While the start lies beyond the current page header, the reader moves on to the next
            // file; when there is no next file, the log ends.
            while (recordLSN > pageHeaderLSN) {
                if (!advanceToNextFile()) {
                    closeFile();
                    return null;
                }
            }

            // read length
            int length = file.readInt();
            if (length <= 0) {
                closeFile();
                return null; // end of log file, reached dummy length
            }

            long lsn = recordLSN + 4;
            // If the prefix ended on a page boundary, the data starts after the next page's
            // header, and that page must be written and belong to this file. Example with
            // 4096-byte pages: a prefix at 4092 puts the data at 4104.
            if (pageStartLSN(lsn) == lsn) {
                // length ended in the last 4 bytes of the page
                try {
                    readPageHeader();
                } catch (EOFException eof) {
                    closeFile();
                    return null;
                }
                if (pageHeaderLSN == 0) { // unwritten, end of log
                    closeFile();
                    return null;
                }

                lsn += 8;
            }

            byte[] record = new byte[length];
            int offset = 0;
            // read record contents
            while (offset < length) {
                // Runs again after each new page header is read, so every page the data enters
                // must carry a header at or beyond this record's LSN.
                if (recordLSN > pageHeaderLSN) {
                    // current record not completely written
                    closeFile();
                    return null;
                }
                long pageEnd = pageEndLSN(lsn);
                int copy = Math.min((int) (pageEnd - lsn), length - offset);
                int bytes = file.read(record, offset, copy);

                if (bytes < copy) { // partial copy, last page in file
                    closeFile();
                    return null;
                }

                offset += bytes;
                lsn += bytes;
                // Fewer than 4 bytes left on a page can only be filler, because no length prefix
                // fits there. They are skipped together with the next header, and data ending
                // exactly at a page end takes the same path. A missing next page sets
                // pageHeaderLSN to 0, so the next check ends the record or the next readNext moves
                // files.
                int remaining = (int) (pageEndLSN(lsn) - lsn);
                // skip bytes in this page to get to the next page.
                if (remaining < 4) {
                    int skipped = file.skipBytes(remaining);
                    if (skipped < remaining) {
                        closeFile();
                        return null;
                    }

                    lsn += remaining;
                    try {
                        readPageHeader();
                    } catch (EOFException eof) {
                        pageHeaderLSN = 0;
                    }
                    lsn += 8;
                }
            }

            nextLSN = lsn;
            return record;
        }

        /**
         * Reads the 8-byte header at the current pointer. A nonzero header must name this file and
         * an offset no further than this page's end. Otherwise the page is logged as garbage, and
         * an EOFException ends the log there.
         */
        private void readPageHeader() throws IOException {
            long pageOffset = file.getFilePointer();
            long lsn = readLong(file);
            if (lsn != 0) {
                long fileid = getFileNo(lsn);
                long lsnOffset = getFileOffset(lsn);

                if ((fileid != fileNo) || (lsnOffset > (pageOffset + pageSize))) {
                    LOGGER.warn("Ignoring garbage log at LSN {}", Long.toHexString((((long) fileNo) << 32) + pageOffset));
                    throw new EOFException();
                }
            }
            pageHeaderLSN = lsn;
        }

        long getRecordLSN() {
            return recordLSN;
        }

        private void closeFile() throws IOException {
            if (file != null) {
                file.close();
                file = null;
            }
        }

        void close() throws IOException {
            closeFile();
        }
    }

    /* Static methods for database creation */

    /*
     * create the necessary files for a logDirectory. logId identifies the
     * federation of the directory.
     */
    static void createLogDirectory(File dir, int pagesize, long logId) {
        // Creates the id file, the checkpoint file and log files 0 and 1, and fails with error 100
        // as soon as one of them already exists. Only file 0 gets content, an initial checkpoint
        // record at LSN 8 that the checkpoint file points to. File 1 stays empty, which
        // SequentialLogReader reads as the end of the log.
        try {

            if (!dir.exists() && !dir.mkdirs()) throw new MinetraException(100, "Could not create " + dir.getAbsolutePath());
            if (!dir.isDirectory()) throw new MinetraException(100, dir.getAbsolutePath() + " is not a directory");
            File idf = new File(dir, "minetra_id.log");
            File cpf = new File(dir, "minetra_checkpoint.log");
            String logfilename0 = logFileName(0);
            File lf0 = new File(dir, logfilename0);
            String logfilename1 = logFileName(1);
            File lf1 = new File(dir, logfilename1);

            if (!idf.createNewFile()) throw new MinetraException(100, "The file " + idf.getAbsolutePath() + " already exists");
            if (!cpf.createNewFile()) throw new MinetraException(100, "The file " + cpf.getAbsolutePath() + " already exists");
            if (!lf0.createNewFile()) throw new MinetraException(100, "The file " + lf0.getAbsolutePath() + " already exists");
            if (!lf1.createNewFile()) throw new MinetraException(100, "The file " + lf1.getAbsolutePath() + " already exists");

            writeFederationId(idf, logId);
            initLogFile(lf0, 8L, pagesize);
            initCheckpointFile(cpf, 8L);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * The id is forced to disk before the file is closed.
     */
    private static void writeFederationId(File idf, long logId) throws IOException {
        RandomAccessFile idFile = new RandomAccessFile(idf, "rw");
        writeLong(idFile, logId);
        idFile.getChannel().force(true);
        idFile.close();
    }

    /**
     * Recreates the log files of a non-primary node so that its log starts in the
     * first file beyond the given checkpoint LSN.
     */
    public static void resetLogDirectory(String nodeName, String logPath, int pageSize, long ckptLSN) {
        try {
            // Nodes named primary are refused with error 9633. For any other node, every file
            // matching the log pattern is deleted before the new files are made.
            if (nodeName.equals("primary")) throw new MinetraException(9633);

            File logDir = new File(logPath);
            if (!logDir.isDirectory()) throw new MinetraException(100, logDir.getAbsolutePath() + " is not a directory");
            File cpf = new File(logDir, "minetra_checkpoint.log");
            if (!cpf.isFile()) throw new MinetraException(100, "The checkpoint file " + cpf.getAbsolutePath() + " does not exists");

            File[] files = logDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    Matcher matcher = LOG_FILE_PATTERN.matcher(name);
                    return matcher.matches();
                }
            });
            for (File file : files) {
                FileUtil.delete(file);
            }

            // Finds the smallest file number, starting from 1, whose start LSN is not below
            // ckptLSN. Example: ckptLSN 0x0000000300000010 stops at 4, because 3 << 32 is still
            // smaller, while exactly 0x0000000300000000 stops at 3.
            long fileno = 1;
            for (; ckptLSN > (fileno << 32); fileno++) {
                // yes, the loop ends when the right fileno is reached
            }

            // The new log starts at offset 8 of that file, right after its first page header.
            long firstLSN = (fileno << 32) + 8;
            int startFileno = getFileNo(firstLSN);
            String logfilename0 = logFileName(startFileno);
            File lf0 = new File(logDir, logfilename0);
            String logfilename1 = logFileName(startFileno + 1);
            File lf1 = new File(logDir, logfilename1);

            if (!lf0.createNewFile()) throw new MinetraException(100, "The file " + lf0.getAbsolutePath() + " already exists");
            if (!lf1.createNewFile()) throw new MinetraException(100, "The file " + lf1.getAbsolutePath() + " already exists");

            initLogFile(lf0, firstLSN, pageSize);
            // Only offsets 0 and 8 of the checkpoint file are rewritten, so the flags and any bump
            // LSN stored from offset 16 on are kept.
            initCheckpointFile(cpf, firstLSN);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Writes one page: firstLSN as the header, then at offset 8 a 19-byte version-1 checkpoint
     * record whose redo LSN is firstLSN and whose transaction table is empty. The header equals
     * the record's LSN, so the readers accept the record, and the file is then extended to one
     * page and forced.
     */
    private static void initLogFile(File lf0, long firstLSN, int pageSize) throws IOException {
        RandomAccessFile logFile = new RandomAccessFile(lf0, "rw");
        writeLong(logFile, firstLSN);
        logFile.writeInt(19); // length of the CHECKPOINT record
        logFile.writeByte(1);
        logFile.writeByte((byte) 0xFF); // marker byte (0xFF decimal = 255)
        logFile.writeByte(1); // version nr
        writeLong(logFile, firstLSN); // system redo LSN
        writeLong(logFile, 0); // largest transaction id
        logFile.setLength(pageSize); // extend log file
        logFile.getChannel().force(true);
        logFile.close();
    }

    /**
     * Offset 0 points to the initial checkpoint record and the ack LSN at offset 8 starts at 0.
     * After the first 8-byte write the position is already 8, so the seek does not move it.
     */
    private static void initCheckpointFile(File cpf, long firstLSN) throws IOException {
        RandomAccessFile checkpointFile = new RandomAccessFile(cpf, "rw");
        writeLong(checkpointFile, firstLSN); // checkpoint LSN
        checkpointFile.seek(8);
        writeLong(checkpointFile, 0); // ack LSN
        checkpointFile.getChannel().force(true);
        checkpointFile.close();
    }

    static void deleteLogDirectory(File dir) {
        if (!dir.isDirectory()) throw new MinetraException(100, dir.getAbsolutePath() + " is not a directory");
        deleteDir(dir);
    }

    /**
     * Deletes depth first, so every directory is already empty when FileUtil.delete reaches it.
     */
    static void deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                deleteDir(new File(dir, children[i]));
            }
        }
        FileUtil.delete(dir);
    }

    void setOldestFileNo(int oldest) {
        oldestFileNo = oldest;
    }

    /**
     * @return the first LSN after the header of the page holding lsn, or 0 if lsn
     * lies beyond the next LSN
     */
    long getStartLSNAfter(long lsn) {
        // Example with 4096-byte pages: 0x0000000200001234 gives 0x0000000200001008. An LSN equal
        // to the next LSN is still accepted.
        long masterNextLSN = getNextLSN();
        if (lsn > masterNextLSN) return 0;
        return pageStartLSN(lsn) + 8;
    }

    /**
     * Read a log chunk starting at lsn into record for transmitting to a replica.
     * The chunk is prefixed by its length, its start LSN and the LSN of the page
     * holding it.
     *
     * @param lsn the LSN
     * @param record the record
     * @return the LSN of the next chunk to read, or lsn itself if no progress was
     * made (after timeout).
     */
    long readLogChunk(long lsn, byte[] record) {

        long last;
        // Chunk layout: bytes 0 to 1 hold the length, 2 to 9 the start LSN, 10 to 17 the page
        // header LSN, and the data starts at 18. The length is zeroed first, so a timeout returns
        // an empty chunk.
        Page.writeShort(record, 0, 0);

        // Only forced data is shipped. The caller waits up to 10 seconds on the LogManager monitor
        // for flushUpTo or maybeRotateLog to move firstNonForcedLSN past lsn, and otherwise gets
        // lsn back. An interrupt only ends the wait early.
        synchronized (this) {
            if (lsn >= firstNonForcedLSN) {
                try {
                    wait(10000);
                } catch (InterruptedException e) {}
            }
            if (lsn >= firstNonForcedLSN) return lsn;
            last = firstNonForcedLSN;
        }

        synchronized (buffer) {
            // Buffer path: the chunk runs to last or to the page end, whichever comes first.
            // Reaching the page end makes the next chunk skip the next header. Example with
            // 4096-byte pages: lsn at buffer offset 4200 with last at offset 7000 gives length
            // 2800. With last at 9000 it gives length 3992 and next LSN lsn + 4000.
            if (lsn >= bufferBaseLSN) {
                int posInBuf = (int) (lsn - bufferBaseLSN);
                int pageStart = pageStartOf(posInBuf);
                int pageEnd = pageStart + pageSize;
                int lastInBuf = (int) (last - bufferBaseLSN);
                int length;
                long nextLSN;
                if (lastInBuf < pageEnd) {
                    length = lastInBuf - posInBuf;
                    nextLSN = lsn + length;
                } else {
                    length = pageEnd - posInBuf;
                    nextLSN = lsn + length + 8;
                }

                assert (length > 0) : length;
                long pageLSN = buffer.getLong(pageStart);
                Page.writeShort(record, 0, length);
                Page.writeLong(record, 2, lsn);
                Page.writeLong(record, 10, pageLSN);
                int oldpos = buffer.position();
                // Bytes beyond the buffer position have not been written by writeRecord yet, so
                // asking for them is error 2.
                if (oldpos < posInBuf + length) throw new MinetraException(2, "Reading log records from lsn " + Long.toHexString(lsn) + " with length " + Integer.toHexString(length)
                        + " beyond current buffer position at " + Long.toHexString(bufferBaseLSN) + " + " + Integer.toHexString(oldpos));
                try {
                    buffer.position(posInBuf);
                    buffer.get(record, 18, length);
                } finally {
                    buffer.position(oldpos);
                }

                return nextLSN;
            }
        }

        // read bytes from file.
        try {
            // File path: reads from the page start into offset 10, so the page's own header lands
            // at bytes 10 to 17, while the stated length and start exclude it. Example: last 100
            // bytes past the page start ships 92 data bytes from pageStart + 8, and returns last.
            long pageStart = pageStartLSN(lsn);
            long pageEnd = pageStart + pageSize;
            int length;
            long nextLSN;

            if (last < pageEnd) {
                length = (int) (last - pageStart);
                nextLSN = last;
            } else {
                length = pageSize;
                nextLSN = pageEnd + 8;
            }

            long pos = getFileOffset(pageStart);
            int bytes;
            synchronized (fileCache) {
                RandomAccessFile raf = getReadFile(pageStart);
                raf.seek(pos);
                bytes = raf.read(record, 10, length);
            }
            // End of file here means the log has moved on, so the next chunk starts at offset 8 of
            // the following file, and the length stays 0.
            if (bytes < 0) return ((long) (getFileNo(lsn) + 1) << 32) + 8L;

            if (bytes < length) throw new EOFException("Reading " + length + " bytes at lsn " + pageStart);
            Page.writeShort(record, 0, length - 8);
            Page.writeLong(record, 2, pageStart + 8);
            return nextLSN;
        } catch (IOException ioe) {
            throw new MinetraException(2006, ioe);
        }
    }

    // Writes log data received from the master into the buffer. Returns true
    // when a new log file had to be started for it.
    boolean writeReplicatedData(long pageLSN, long lsn, int length, byte[] record) {
        assert length > 0 : length;
        int fileno = getFileNo(lsn);
        boolean usedNewLogFile = false;

        synchronized (buffer) {
            waitWhileSuspended();
            // A chunk for another file causes one rotation, after which the file numbers must
            // match; data two or more files ahead is refused with error 2.
            if ((fileno != currentFileNo)) {
                // the data must belong to the next log file
                rotateLogFile();
                if (fileno != currentFileNo) throw new MinetraException(2, "Attempt to write log of file " + fileno + " to file " + currentFileNo);
                usedNewLogFile = true;
            }

            assert (lsn >= bufferBaseLSN + 8) : Long.toHexString(lsn);
            assert (lsn <= bufferBaseLSN + buffer.limit() - 4) : Long.toHexString(lsn);
            int posInBuf = (int) (lsn - bufferBaseLSN);
            int pageStart = pageStartOf(posInBuf);

            // page header LSN, kept below the end of the known content
            long endOfKnownContent = lsn + length;
            // The master's page LSN is stored unless it reaches past the received data; then the
            // LSN of the last received byte is stored instead, so header checks never admit bytes
            // that have not arrived. Example: data at 0x1010 with length 0xF0 ends at 0x1100, so a
            // master header of 0x1200 is stored as 0x10FF.
            buffer.putLong(pageStart, (pageLSN >= endOfKnownContent) ? endOfKnownContent - 1 : pageLSN);
            // overlap counts bytes at lsn that the replica already holds from an earlier chunk.
            // Those bytes are compared, not rewritten, and only the rest is appended. Example:
            // position 0x1050 with lsn at 0x1010 gives an overlap of 0x40.
            int overlap = buffer.position() - posInBuf;
            assert (overlap >= 0) : overlap;

            if (overlap > length) throw new MinetraException(2, "Replica ahead of master at lsn = " + Long.toHexString(lsn) + " length = " + Integer.toHexString(length)
                    + " bufStart = " + Long.toHexString(bufferBaseLSN) + " bufPos = " + Integer.toHexString(buffer.position()));

            buffer.position(posInBuf);
            // data we already have must match the received data
            for (int i = 0; i < overlap; i++) {
                if (buffer.get() != record[i]) throw new MinetraException(2, "Inconsistent log data at lsn " + Long.toHexString(bufferBaseLSN + buffer.position())
                        + ", did you run a regular server on this replica?");
            }

            // write the rest of the stuff into the buffer.
            buffer.put(record, overlap, length - overlap);

            // readLogChunk cuts chunks at page ends, so a chunk that fills its page is followed by
            // the next page's header.
            if (buffer.position() == pageStart + pageSize) advanceBufferPage(false);
            updateNextLSN();
        }

        return usedNewLogFile;
    }

    /**
     * Reads records by LSN for replication, from the buffer while the data is still there and from
     * files otherwise, and blocks on the buffer monitor until data arrives. In mode 0 the reader
     * waits, mode 1 makes it end the log after the last complete record, and mode 2 makes every
     * read return nothing.
     */
    final class LSNLogReader {

        private long recordLSN;
        private long nextLSN;
        private final byte[] lengthBuf = new byte[4];
        private volatile int readerMode; // 0 is default mode, other values can be set to force the
        // reader to end

        LSNLogReader(long lsn) {
            nextLSN = lsn;
        }

        private int readFromLog(byte[] buf, int off, int len, boolean checkEOF) throws IOException {
            // Reader must respect logical end of log i.e. not continue if log writer
            // has filled up rest of page with garbage.

            synchronized (buffer) {
                if (nextLSN >= bufferBaseLSN) {
                    // Waits while nextLSN is at or past the buffer position. When checkEOF is set
                    // for a record start, it also waits while nextLSN lies beyond the header LSN
                    // of its page, meaning the record there is not yet complete.
                    while (nextLSN >= bufferBaseLSN + buffer.position() || (checkEOF && nextLSN >= bufferBaseLSN && nextLSN > buffer.getLong(pageStartOf((int) (nextLSN - bufferBaseLSN))))) {
                        if (readerMode != 0) return 0;
                        try {
                            buffer.wait(); // notified when buffer position advances
                        } catch (InterruptedException e) {}
                    }
                    // While this reader waited, bufferBaseLSN may have moved past nextLSN. That is
                    // why the next test repeats, and a miss falls through to the file read. A
                    // buffer read returns at most the bytes up to the position, which can be fewer
                    // than len.
                    if (readerMode == 2) return 0;

                    // Read from buffer if data is already written to the log buffer
                    // don't try to read from file (otherwise we may read garbage
                    // data because it has not yet been overwritten.
                    if (nextLSN >= bufferBaseLSN) {
                        int oldpos = buffer.position();
                        try {
                            int newpos = (int) (nextLSN - bufferBaseLSN);
                            assert (newpos < oldpos);
                            buffer.position(newpos);
                            int copy = Math.min(oldpos - newpos, len);
                            buffer.get(buf, off, copy);
                            return copy;
                        } finally {
                            buffer.position(oldpos);
                        }
                    }
                }
            }

            int bytes;
            synchronized (fileCache) {
                RandomAccessFile raf = getReadFile(nextLSN);
                // For a record start in a file, a nextLSN beyond the page header, or a page that
                // is missing, means this file holds no more records. The reader jumps to offset 8
                // of the next file and returns -1, so that readBytes retries there.
                if (checkEOF) {
                    long pageStart = pageStartLSN(nextLSN);
                    raf.seek(getFileOffset(pageStart));
                    long pageLSN;
                    try {
                        pageLSN = readLong(raf);
                    } catch (EOFException eof) {
                        pageLSN = 0; // no page header: end of this file
                    }
                    if (nextLSN > pageLSN) {
                        nextLSN = ((long) (getFileNo(nextLSN) + 1) << 32) + 8;
                        return -1;
                    }
                }

                raf.seek(getFileOffset(nextLSN));
                bytes = raf.read(buf, off, len);
            }

            if (bytes < 0) throw new EOFException("Reading " + len + " bytes at LSN " + nextLSN);
            return bytes;
        }

        /**
         * Length reads record the record's LSN and rely on prefixes never spanning pages, while
         * data reads are cut at the page end. After a read, landing on a page boundary skips the
         * 8-byte header. Example: 10 bytes left on the page with len 50 reads 10 and then skips
         * the header.
         */
        private int readBytes(byte[] buf, int off, int len, boolean checkEOF) throws IOException {
            int length = len;
            while (true) {
                if (checkEOF) {
                    recordLSN = nextLSN;
                } else {
                    // Avoid reading across page boundaries
                    long pageEnd = pageEndLSN(nextLSN);
                    int max = (int) (pageEnd - nextLSN);
                    if (length > max) length = max;
                }

                int bytes = readFromLog(buf, off, length, checkEOF);
                if (bytes != -1) {
                    nextLSN += bytes;
                    if ((nextLSN & (pageSize - 1)) == 0) nextLSN += 8; // skip LSN at start of page
                    return bytes;
                }
                // retry at the start of the next file
            }
        }

        byte[] readRecord() {
            try {
                byte[] record;
                // recordLSN still holds the previous record's start. In mode 1 that becomes the
                // header for the page where local writing resumes.
                long lastCompleteLSN = recordLSN;

                int bytes = readBytes(lengthBuf, 0, 4, true);
                if (bytes < 4) {
                    switch (readerMode) {
                    case 0:
                        throw new EOFException("Reading length of LSN " + Long.toHexString(nextLSN) + " found " + bytes + " bytes");
                    case 1:
                        endLogAt(lastCompleteLSN);
                        return null;
                    default:
                        return null;
                    }
                }
                int length = Page.readInt(lengthBuf, 0);
                // A zero or negative length cannot start a record here, so it is error 2 rather
                // than the end of the log.
                if (length <= 0) throw new MinetraException(2, "Log record with LSN " + Long.toHexString(recordLSN) + " has length " + length);

                record = new byte[length];

                int offset = 0;
                while (offset < length) {
                    bytes = readBytes(record, offset, length - offset, false);
                    if (readerMode == 2) return null;
                    if (bytes == 0) {
                        assert readerMode == 1 : readerMode;
                        endLogAt(lastCompleteLSN);
                        return null;
                    }
                    offset += bytes;
                }

                // After a record, fewer than 4 bytes to the page end are filler, so the next
                // record starts past the next header, as in writeRecord. Example: 4094 on a
                // 4096-byte page moves to 4104.
                long pageEnd = pageEndLSN(nextLSN);
                long remaining = pageEnd - nextLSN;
                if (remaining < 4) nextLSN = pageEnd + 8; // skip the page tail
                return record;
            } catch (IOException ioe) {
                throw new MinetraException(2006, ioe);
            }
        }

        /**
         * Sets mode 2 first, then under the LogManager and buffer monitors, taken in that order
         * like flushUpTo, switches to a new file and restarts the output buffer at its offset 8.
         * Local writing thus resumes in a fresh file after the last complete replicated record.
         */
        private void endLogAt(long lastCompleteLSN) throws IOException {
            readerMode = 2;
            synchronized (LogManager.this) {
                synchronized (buffer) {
                    rotateLogFile();
                    firstNonForcedLSN = ((long) currentFileNo << 32) + 8;
                    initOutputBuffer(lastCompleteLSN);
                }
            }
        }

        long getRecordLSN() {
            return recordLSN;
        }

        long getNextLSN() {
            return nextLSN;
        }

        void notifyWaiters() {
            synchronized (buffer) {
                buffer.notifyAll();
            }
        }

        /**
         * Both mode changes are made under the buffer monitor with notifyAll, so a reader blocked
         * in readFromLog wakes and sees the new mode.
         */
        void terminate() {
            synchronized (buffer) {
                readerMode = 2;
                buffer.notifyAll();
            }
        }

        void setEndMode() {
            synchronized (buffer) {
                readerMode = 1;
                buffer.notifyAll();
            }
        }
    }

    long getHighWaterLSN() {
        synchronized (highWaterLock) {
            return highWaterLSN;
        }
    }

    /**
     * Only ever raises the value; a lower LSN is ignored.
     */
    void updateHighWaterLSN(long lsn) {
        synchronized (highWaterLock) {
            if (lsn > highWaterLSN) highWaterLSN = lsn;
        }
    }

    /**
     * Loops because any notifyAll on the buffer, or a spurious wakeup, can end the wait. The wait
     * releases the buffer monitor meanwhile, and an interrupt is remembered and restored
     * afterwards so it is not lost.
     */
    private void waitWhileSuspended() {
        // called by methods that already hold the lock on buffer

        assert Thread.holdsLock(buffer);
        boolean interrupted = false;
        while (diskWritesSuspended) {
            try {
                buffer.wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Checkpoints are suspended before the flag is set. resumeDiskWrites does the reverse in the
     * opposite order and wakes all waiters on the buffer.
     */
    void suspendDiskWrites(boolean checkpoint) {
        if (checkpointer != null) checkpointer.suspendCheckpoints(checkpoint);
        synchronized (buffer) {
            diskWritesSuspended = true;
        }
    }

    void resumeDiskWrites() {
        synchronized (buffer) {
            diskWritesSuspended = false;
            buffer.notifyAll();
        }
        if (checkpointer != null) checkpointer.resumeDiskWrites();
    }

    void setDebugMode(boolean value) {
        checkpointer.setDebugMode(value);
    }

    /**
     * Requests a checkpoint and polls every 100 ms until the checkpointer reports it is
     * checkpointing, then withdraws the request. It does not wait for the checkpoint to finish,
     * and interrupts are ignored.
     */
    void createCheckpoint() {
        checkpointer.setCheckpointRequested(true);
        checkpointer.setCheckpointDone(false);
        while (!checkpointer.isCheckpointing()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
        }
        checkpointer.setCheckpointRequested(false);
    }

    void destroyCheckpointer() {
        checkpointer.destroyCheckpointer();
    }

    /**
     * Temporary segment pages accept any positive LSN. Other pages accept 0, or an LSN below the
     * next LSN whose offset in its page is at least 8, past the header. Example with 4096-byte
     * pages: 0x0000000200001004 fails, and 0x0000000200001008 passes once the log has reached it.
     */
    boolean isValidLSN(long allocLSN, boolean temporarySegmentPage) {
        /*
         * Do basic sanity checking on LSN.
         */
        if (temporarySegmentPage) {
            if (allocLSN > 0) return true;
            else
                return false;
        }
        long pageOffsetLSN = allocLSN % pageSize;
        if (allocLSN != 0 && (allocLSN < 0 || allocLSN >= getNextLSN() || pageOffsetLSN < 8)) return false;
        else
            return true;
    }

    /**
     * Uses the same read-modify-write of offset 16 as markRecoveryNeeded, and recover clears bit 2
     * again at the next start.
     */
    void markCleanShutdown() {
        try {
            // 2 is 10 in binary
            checkpointFile.seek(16);
            long flags = readLong(checkpointFile);

            // set clean shutdown, clear the recovery bit
            flags |= 2;
            flags &= ~4;

            checkpointFile.seek(16);
            writeLong(checkpointFile, flags);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }

    }

    /**
     * Lists every non-primary node whose checkpoint file lacks bit 2, the mark markCleanShutdown
     * sets. The set keeps node order and drops duplicates.
     */
    Collection<String> getUncheckedNodes() {
        final Collection<String> violations = Sets.newLinkedHashSet();

        forEachCheckpoint(new FileAction() {
            @Override
            public void apply(RandomAccessFile f, String nodeName) {
                try {
                    f.seek(16);
                    long flags = readLong(f);
                    boolean check = (flags & 2L) != 0;
                    if (!check) violations.add(nodeName);
                } catch (IOException e) {
                    throw new MinetraException(2006, e);
                }
            }
        }, true);
        return violations;
    }

    /**
     * Reads offset 0 of each non-primary checkpoint file and returns the largest value, or 0 when
     * there are no such nodes.
     */
    long getLargestSecondaryCheckpointLSN() {

        final List<Long> secondaryCpLsns = Lists.newArrayList();
        forEachCheckpoint(new FileAction() {
            @Override
            public void apply(final RandomAccessFile f, String ignoreNodeName) {
                try {
                    f.seek(0);
                    long checkpointLSN = readLong(f);
                    secondaryCpLsns.add(checkpointLSN);
                } catch (IOException e) {
                    throw new MinetraException(2006, e);
                }
            }
        }, true);

        long largestLSN = 0;
        for (Long lsn : secondaryCpLsns) {
            if (lsn > largestLSN) largestLSN = lsn;
        }
        return largestLSN;
    }

    /**
     * Stores at offset 24 of every non-primary checkpoint file the larger of the old value and
     * newBumpLSN, so the bump never decreases. A file shorter than 32 bytes counts as 0 and is
     * extended. trimCheckpointFile later applies the value and removes it.
     */
    void updateBumpLSN(final long newBumpLSN) {

        forEachCheckpoint(new FileAction() {
            @Override
            public void apply(final RandomAccessFile f, String ignoreNodeName) {
                try {
                    long oldBumpLSN = 0;
                    if (f.length() >= 32) {
                        f.seek(24);
                        oldBumpLSN = readLong(f);
                    }
                    long bumpLSN = Math.max(oldBumpLSN, newBumpLSN);
                    f.seek(24);
                    writeLong(f, bumpLSN);
                } catch (IOException e) {
                    throw new MinetraException(2006, e);
                }
            }
        }, true);
    }

    /**
     * Opens each node's checkpoint file in rw mode, applies the action and closes the file even if
     * the action throws. A missing file stops the loop with error 902, so the nodes after it are
     * not visited.
     */
    private void forEachCheckpoint(FileAction cfAction, boolean skipPrimary) {
        for (MinetraNodeServerInfoIf node : server.getAllNodeServerInfo()) {
            if (skipPrimary && node.getNodeName().equals("primary")) continue;

            File cpFile = new File(server.resolvePath(node.getLogPath()), "minetra_checkpoint.log");
            if (!cpFile.isFile()) throw new MinetraException(902, cpFile.getAbsolutePath() + " (not a regular file)");

            try {
                RandomAccessFile cpRAF = new RandomAccessFile(cpFile, "rw");
                try {
                    cfAction.apply(cpRAF, node.getNodeName());
                } finally {
                    cpRAF.close();
                }
            } catch (FileNotFoundException e) {
                throw new MinetraException(902, cpFile.getAbsolutePath());
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }
    }
}
