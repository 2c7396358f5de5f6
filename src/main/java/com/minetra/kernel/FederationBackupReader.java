/*
 * Indexes a full federation backup followed by zero or more incremental backups, recording where
 * each datafile, logfile frame and the bootstrap file sit inside the backup channels instead of
 * copying their bytes. init() rewinds every channel to its saved start and runs a BackupScanner
 * over each in order; the scanner fills the shared maps and bootstrapFile and builds small
 * in-memory id and checkpoint files per node. Callers then get RandomAccessSource views: a
 * BackupFileSlice for one byte range, a LogfileIndex for a logfile stitched from ordered frames,
 * and a NodeLogSource that serves one node's files through LogStorage. FileChannelAdapter turns
 * any of these views into a read-only FileChannel. init() must run before any getter, because
 * every map starts empty.
 */
package com.minetra.kernel;

import com.google.common.collect.Maps;
import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.messages.MinetraGeneralError;
import com.minetra.util.RandomAccessSource;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Reader for federation backups.  Each logfile in the backup is stored as a
 * sequence of frames, one record per frame, together with the node name, the
 * logfile number and the offset of the frame in the logfile.
 *
 * To restore logfile content, the backup offset of each frame is recorded in
 * a log index per logfile, which is the list of frames with non-overlapping
 * ranges.  In this list each frame is represented by a BackupFileSlice
 * instance, and the logfile content can be accessed via a RandomAccessSource
 * implementation that combines its frames into a single contiguous file.
 *
 * The initial positions of the backup channels are saved, so that the backups
 * can be scanned again by another call to init().
 */
public class FederationBackupReader {
    private static final Logger LOGGER =
        Loggers.getCoreLogger();

    /**
     * Identifies a datafile by its original directory and name. Equality and hashing use only the
     * plain concatenation dir + name, so ("a", "bc") and ("ab", "c") are equal keys, and a null
     * dir concatenates as the text "null".
     */
    private static final class DatafileKey {
        private final String dir;

        private final String name;

        private final String key;

        DatafileKey(String dir, String name) {
            this.dir = dir;
            this.name = name;
            this.key = dir + name;
        }

        @Override
        public String toString() {
            return dir + " / " + name;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DatafileKey)) {
                return false;
            }
            DatafileKey opq = (DatafileKey)o;
            return key.equals(opq.key);
        }

        /**
         * A key with a null dir matches only its bare name. Otherwise dir and name must be joined
         * by exactly one separator, either '/' or '\\'. For example, dir "db" and name "x.dat"
         * match "db/x.dat" and "db\\x.dat" but not "x.dat" or "db//x.dat".
         */
        boolean matches(String path) {
            if (dir == null) {
                return name.equals(path);
            } else if ((dir + '/' + name).equals(path)) {
                return true;
            } else if ((dir + '\\' + name).equals(path)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * A byte range [offset, offset + length) of one backup channel. Many slices share the same
     * channel, so every channel access locks on chan, and each reader either restores the channel
     * position or tracks its own position.
     */
    private static class BackupFileSlice {
        private final SeekableByteChannel chan;

        private final long offset;

        /** Lazy-initialized raf. */
        private RandomAccessSource raf;

        /**
         * Mutable only through truncate(), and only while no raf exists.
         */
        private long length;

        BackupFileSlice(SeekableByteChannel chan, long offset, long length) {
            this.chan = chan;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public String toString() {
            // Reads up to 100 KiB from the start of the slice and decodes them as UTF-8. The
            // finally block puts the channel position back so that a scan in progress or another
            // reader is not moved by a log call.
            synchronized (chan) {
                try {
                        long pos = chan.position();
                        try {
                            chan.position(offset);
                            java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate((int)Math.min(100 * 1024, length));
                            chan.read(buf);
                            buf.flip();
                            byte[] a = buf.array();
                            return new String(a, buf.position(), buf.limit(), "UTF-8");
                        } finally {
                            chan.position(pos);
                        }
                    } catch (IOException ioe) {
                    return "ERR: " + ioe.getMessage();
                }
            }
        }

        synchronized long getLength() {
            return length;
        }

        /**
         * Can only shrink the slice, and only before getRaf() runs. SliceRaf fixes its end when it
         * is constructed, so a truncate after that point would not affect reads.
         */
        synchronized void truncate(long newLength) {
            if (raf != null) {
                throw new UnsupportedOperationException("Raf already exists");
            } else if (newLength > length) {
                throw new IllegalArgumentException();
            } else {
                length = newLength;
            }
        }

        /**
         * One SliceRaf per slice, shared by all callers. Positions are not shared because SliceRaf
         * keeps them per thread.
         */
        synchronized RandomAccessSource getRaf() {
            if (raf == null) {
                raf = new SliceRaf();
            }
            return raf;
        }

        /**
         * Read-only view of the slice. Each thread keeps its own absolute channel position in a
         * ThreadLocal, and every operation first moves the shared channel to that position under
         * the channel lock. Writes and setLength throw IOException.
         */
        private class SliceRaf implements RandomAccessSource {
            private final long end;

            private final ThreadLocal<Long> threadPosition;

            SliceRaf() {
                this.threadPosition = new ThreadLocal<Long>();
                // end is fixed here, which is why truncate() refuses to run once this object
                // exists.
                end = offset + length;
            }

            @Override
            public void close() throws IOException {
            }

            @Override
            public int read(byte[] b) throws IOException {
                synchronized (chan) {
                    return this.read(b, 0, b.length);
                }
            }

            /**
             * A thread that has not read or sought yet starts at the slice start.
             */
            private void reposition() throws IOException {
                synchronized (chan) {
                    if (threadPosition.get() == null) {
                        threadPosition.set(offset);
                    }
                    chan.position(threadPosition.get());
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Clamps the request to the bytes left before end. For example, with offset 100,
                // length 50 and the thread at 140, a request for 20 bytes reads at most 10, and at
                // 150 the call returns -1. The thread position then advances by the count the
                // channel actually returned.
                synchronized (chan) {
                    reposition();
                    long pos = chan.position();
                    if (pos >= end) {
                        return -1;
                    }

                    int min = (int)Math.min(len, end - pos);
                    java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(b, off, min);
                    int read = chan.read(buf);
                    threadPosition.set(threadPosition.get() + read);
                    return read;
                }
            }

            @Override
            public void seek(long pos) throws IOException {
                // pos is relative to the slice start and is turned into an absolute channel
                // position. There is no upper bound check, so seeking past the end makes the next
                // read return -1.
                synchronized (chan) {
                    if (pos < 0) {
                        throw new IOException("Negative seek: " + pos);
                    } else {
                        pos = (offset + pos);
                        chan.position(pos);
                        threadPosition.set(pos);
                    }
                }
            }

            @Override
            public long length() throws IOException {
                // Locks the slice rather than the channel, the same monitor that getLength() and
                // truncate() use.
                synchronized (BackupFileSlice.this) {
                    return length;
                }
            }

            @Override
            public long getFilePointer() throws IOException {
                // A thread with no stored position reports 0, the slice start.
                synchronized (chan) {
                    Long fpPos = threadPosition.get();
                    long pos = (fpPos == null ? offset : fpPos);
                    return (pos - offset);
                }
            }

            @Override
            public FileChannel getChannel() {
                // The adapter locks on the shared channel, the same monitor SliceRaf uses, so
                // channel calls and direct raf calls are serialized.
                return new FileChannelAdapter(this, chan);
            }

            @Override
            public void setLength(long newLength) throws IOException {
                throw new IOException("Not supported");
            }

            @Override
            public void write(byte[] b) throws IOException {
                throw new IOException("Not supported");
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                throw new IOException("Not supported");
            }

            @Override
            public void writeByte(int v) throws IOException {
                throw new IOException("Not supported");
            }

            @Override
            public void writeInt(int v) throws IOException {
                throw new IOException("Not supported");
            }

            @Override
            public void writeLong(long v) throws IOException {
                throw new IOException("Not supported");
            }

            @Override
            public int readInt() throws IOException {
                // Needs 4 bytes before end and decodes them big-endian. For example, bytes 00 00
                // 01 02 give 258.
                synchronized (chan) {
                    reposition();
                    if (chan.position() > (end - 4)) {
                        throw new EOFException();
                    } else {
                        byte[] b = new byte[4];
                        // readFully() advances the thread position
                        readFully(b);
                        int ch1 = b[0] & 0xff;
                        int ch2 = b[1] & 0xff;
                        int ch3 = b[2] & 0xff;
                        int ch4 = b[3] & 0xff;
                        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
                    }
                }
            }

            @Override
            public long readLong() throws IOException {
                synchronized (chan) {
                    // The high int goes first, and the low int is masked to unsigned so its sign
                    // bit cannot leak into the high half. For example, bytes 00 00 00 01 FF FF FF
                    // FF give 0x1FFFFFFFF.
                    return (((long)this.readInt()) << 32) + (this.readInt() & 0xFFFFFFFFL);
                }
            }

            @Override
            public void readFully(byte[] b) throws IOException {
                // Loops because read() may return fewer bytes than requested. It throws
                // EOFException if the slice end comes before b is full.
                synchronized (chan) {
                    reposition();
                    int n = 0;
                    while (n < b.length) {
                        // read() advances the thread position
                        int count = this.read(b, n, b.length - n);
                        if (count < 0) {
                            throw new EOFException();
                        }

                        n += count;
                    }
                }
            }

            @Override
            public int skipBytes(int n) throws IOException {
                // Moves the channel and the thread position together and clamps the skip at the
                // slice end. A negative n, or a thread already at the end, skips nothing and
                // returns 0.
                synchronized (chan) {
                    reposition();
                    long pos = chan.position();
                    if (pos >= end || n < 0) {
                        return 0;
                    } else {
                        int min = (int)Math.min(n, end - pos);
                        chan.position(pos + min);
                        threadPosition.set(threadPosition.get() + min);
                        return min;
                    }
                }
            }
        }
    }

    /**
     * One logfile of one node, held as a singly linked list of frames ordered by logfile offset.
     * addFrame() keeps the frames contiguous and non-overlapping. Each frame carries its own
     * channel, so a logfile can combine frames from the full backup and later incremental backups.
     * The index is frozen once getRaf() has run.
     */
    private static final class LogfileIndex {
        /** The file number provided to constructor is included for log
         * messages only.  It is guaranteed to not change over the lifetime of
         * this object.
         */
        private final int fileno;

        private LogfileFrame firstFrame;

        private LogfileFrame lastFrame;

        /** Keep previous frame to allow truncation of the last frame. */
        private LogfileFrame previousFrame;

        /** Lazy-initialized raf. */
        private RandomAccessSource raf;

        LogfileIndex(int fileno) {
            this.fileno = fileno;
        }

        /**
         * Frames must arrive in non-decreasing logfile offset, and each new frame must reach at
         * least the end of the current last frame, as the asserts check. For example, a last frame
         * at 0 of length 100 followed by a new frame at 60 of length 80 truncates the last frame
         * to 60 and appends [60, 140). A frame raf can only exist after getRaf(), and getRaf()
         * blocks this method, so the truncate() call below cannot meet an existing raf.
         */
        synchronized void addFrame(SeekableByteChannel chan, long offset, long logfileOffset, long length) {
            if (raf != null) {
                // Once raf is initialized it cannot be modified
                throw new UnsupportedOperationException();
            }

            LOGGER.debug(
                "Adding log {} frame - channel: {}, offset: {}, "
                    + "logfileOffset: {}, length: {}",
                    fileno, chan, offset, logfileOffset, length
            );

            if (lastFrame != null) {
                assert(firstFrame != null);
                assert(lastFrame.logOffset <= logfileOffset);
                long frameEnd = lastFrame.logOffset + lastFrame.getLength();
                assert(frameEnd <= (logfileOffset + length));
                if (frameEnd > logfileOffset) {
                    // Truncate the part of the last frame that overlaps the
                    // new frame; a last frame that becomes empty is replaced
                    // by the previous frame.
                    long newLength = logfileOffset - lastFrame.logOffset;
                    // If the dropped frame was the only one, previousFrame is null, so lastFrame
                    // becomes null and the new frame below becomes firstFrame. In the other case,
                    // the nextFrame link of the previous frame is overwritten by the append below,
                    // which unlinks the dropped frame.
                    if (newLength == 0) {
                        lastFrame = previousFrame;
                    } else {
                        lastFrame.truncate(newLength);
                    }
                }
            }

            if (lastFrame == null) {
                lastFrame = new LogfileFrame(chan, offset, logfileOffset, length);
                firstFrame = lastFrame;
            } else {
                lastFrame.nextFrame = new LogfileFrame(chan, offset, logfileOffset, length);
                previousFrame = lastFrame;
                lastFrame = lastFrame.nextFrame;

                // The contiguity invariant: each frame starts exactly where the one before it
                // ends.
                assert(previousFrame.logOffset + previousFrame.getLength() == lastFrame.logOffset);
            }
        }

        synchronized long length() {
            // The length is the end of the last frame in logfile coordinates, not the sum of the
            // frame lengths, so a first frame that starts after 0 still counts from 0.
            return lastFrame == null ? 0 : (lastFrame.logOffset + lastFrame.getLength());
        }

        synchronized RandomAccessSource getRaf() {
            if (raf == null) {
                raf = new LogfileRaf();
            }
            return raf;
        }

        /**
         * Logfile view with a single file pointer in logfile coordinates, guarded by the index
         * lock rather than kept per thread. The pointer starts at the first frame's offset. write,
         * writeByte, writeInt, writeLong and setLength do nothing.
         */
        private final class LogfileRaf implements RandomAccessSource {
            private long filePointer;

            public LogfileRaf() {
                this.filePointer = (firstFrame == null ? 0 : firstFrame.logOffset);
            }

            /**
             * A linear walk over the frames. It returns null for a position before the first
             * frame, in a gap, or at or past the end. For example, with frames [0, 60) and [60,
             * 140), pos 60 gives the second frame and pos 140 gives null.
             */
            private LogfileFrame frameAt(long pos) {
                synchronized (LogfileIndex.this) {
                    for (LogfileFrame f = firstFrame; f != null; f = f.nextFrame) {
                        if (pos < f.logOffset) {
                            return null;
                        } else if (pos < (f.logOffset + f.getLength())) {
                            return f;
                        }
                    }
                    return null;
                }
            }

            @Override
            public void close() {
            }

            @Override
            public int read(byte[] b) throws IOException {
                return read(b, 0, b.length);
            }

            @Override
            public int read(byte[] b1, int off, int len) throws IOException {
                // Copies across frame boundaries. Each frame's raf is sought to filePointer -
                // logOffset before every read, so its per-thread position follows the shared
                // pointer. When a frame runs out (-1), the next frame is looked up at the new
                // pointer. For example, with frames [0, 60) and [60, 140), pointer 50 and len 20,
                // the call reads 10 bytes from the first frame and 10 from the second, leaving the
                // pointer at 70. It returns -1 only if the pointer was outside every frame at the
                // start; otherwise it may return fewer than len bytes at the log end.
                synchronized (LogfileIndex.this) {
                    int cnt = 0;
                    LogfileFrame f = frameAt(filePointer);
                    if (f == null) {
                        return -1;
                    }
                    int remaining = len;
                    while (f != null) {
                        while (remaining > 0) {
                            RandomAccessSource raf = f.getRaf();
                            raf.seek(filePointer - f.logOffset);
                            int n = raf.read(b1, off + cnt, remaining);
                            if (n == -1) {
                                break;
                            }
                            remaining -= n;
                            cnt += n;
                            filePointer += n;
                        }
                        f = (remaining > 0 ? frameAt(filePointer) : null);
                    }
                    return cnt;
                }
            }

            @Override
            public void seek(long pos) throws IOException {
                // A position outside every frame, including exactly the logfile end, is not
                // applied, and the pointer stays where it was.
                synchronized (LogfileIndex.this) {
                    if (frameAt(pos) != null) {
                        filePointer = pos;
                    }
                }
            }

            @Override
            public long length() {
                return LogfileIndex.this.length();
            }

            @Override
            public void setLength(long newLength) {
            }

            @Override
            public synchronized long getFilePointer() {
                return filePointer;
            }

            @Override
            public FileChannel getChannel() {
                // The channel locks on the index, the same monitor LogfileRaf uses for reads and
                // seeks.
                return new LogfileChannel(this, LogfileIndex.this);
            }

            @Override
            public void write(byte[] b) throws IOException {
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
            }

            @Override
            public void writeByte(int v) throws IOException {
            }

            @Override
            public void writeInt(int v) throws IOException {
            }

            @Override
            public void writeLong(long v) throws IOException {
            }

            @Override
            public int readInt() throws IOException {
                // A short read near the log end throws EOFException, but the pointer has already
                // advanced past the bytes that were read.
                synchronized (LogfileIndex.this) {
                    byte[] b = new byte[4];
                    int len = this.read(b);
                    if (len < 4) {
                        throw new EOFException();
                    } else {
                        int ch1 = b[0] & 0xff;
                        int ch2 = b[1] & 0xff;
                        int ch3 = b[2] & 0xff;
                        int ch4 = b[3] & 0xff;
                        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
                    }
                }
            }

            @Override
            public long readLong() throws IOException {
                synchronized (LogfileIndex.this) {
                    return (((long)this.readInt()) << 32) + (this.readInt() & 0xFFFFFFFFL);
                }
            }

            @Override
            public int skipBytes(int n) throws IOException {
                // Only the pointer moves, so a skip can cross frame boundaries. It is clamped at
                // the end of the last frame, and the assert checks that the new pointer lands
                // inside a frame or exactly at the end.
                synchronized (LogfileIndex.this) {
                    long end = (lastFrame == null ? 0 : lastFrame.logOffset + lastFrame.getLength());
                    if (filePointer >= end || n < 0) {
                        return 0;
                    } else {
                        int skip = (int)Math.min(n, (end - filePointer));
                        filePointer += skip;
                        assert(filePointer == end || frameAt(filePointer) != null);
                        return skip;
                    }
                }
            }

            @Override
            public void readFully(byte[] b) throws IOException {
                // Loops over partial reads and throws EOFException if the log ends before b is
                // full.
                synchronized (LogfileIndex.this) {
                    int n = 0;
                    while (n < b.length) {
                        int count = this.read(b, n, b.length - n);
                        if (count < 0) {
                            throw new EOFException();
                        }
                        n += count;
                    }
                }
            }
        }

        /**
         * A slice plus its place in the logfile. A logfile position p maps to slice position p -
         * logOffset. nextFrame is the link used by LogfileIndex.
         */
        private static final class LogfileFrame extends BackupFileSlice {
            private final long logOffset;

            private LogfileFrame nextFrame;

            LogfileFrame(SeekableByteChannel chan, long offset, long logfileOffset, long length) {
                super(chan, offset, length);
                this.logOffset = logfileOffset;
            }
        }

        /**
         * Its write methods consume every remaining byte of src and return that count without
         * storing anything.
         */
        private static final class LogfileChannel extends FileChannelAdapter {
            LogfileChannel(RandomAccessSource raf, Object lock) {
                super(raf, lock);
            }

            @Override
            public int write(ByteBuffer src) throws IOException {
                int n = 0;
                while (src.remaining() > 0) {
                    src.get();
                    ++n;
                }
                return n;
            }

            @Override
            public int write(ByteBuffer src, long position) throws IOException {
                // A negative position is rejected as FileChannel specifies; any other position is
                // not used.
                if (position < 0) {
                    throw new IllegalArgumentException();
                } else {
                    return write(src);
                }
            }
        }
    }

    /** Backup channels in the order in which they were provided to constructor. */
    private final SeekableByteChannel[] backupChannels;

    /** Saved initial positions of backup channels, to allow init() to be repeated. */
    private long[] savedPositions;

    /**
     * Set only while scanning a full backup, and null until a bootstrap record has been read.
     */
    private BackupFileSlice bootstrapFile;

    /**
     * A later backup that holds the same key replaces the slice recorded by an earlier one.
     */
    private final Map<DatafileKey, BackupFileSlice> datafiles;

    /** Index of logfile slices for all nodes. */
    private final Map<String, Map<Integer, LogfileIndex>> logfilesByNode;

    /** Map of node name -> id file. */
    private final Map<String, RandomAccessSource> idFiles;

    /**
     * Per-node 24-byte in-memory files, created while scanning a full backup and checked while
     * scanning incremental backups.
     */
    private final Map<String, RandomAccessSource> checkpointFiles;

    /**
     * Copies the array so that later changes to the caller's array do not change the list; the
     * channels themselves are shared. Null elements are accepted here and rejected by scanBackup()
     * during init().
     */
    public FederationBackupReader(SeekableByteChannel... backupChannels) {
        this.datafiles = Maps.newHashMap();
        this.logfilesByNode = Maps.newHashMap();
        this.idFiles = Maps.newHashMap();
        this.checkpointFiles = Maps.newHashMap();

        // Validate and copy channels
        if (backupChannels == null || backupChannels.length == 0) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "A full federation backup followed by zero or more incremental backups expected, got none");
        } else {
            this.backupChannels = new SeekableByteChannel[backupChannels.length];
            System.arraycopy(backupChannels, 0, this.backupChannels, 0, backupChannels.length);
        }
    }

    /**
     * Rebuilds every index from scratch, so it may be called again. Channel positions are captured
     * only on the first call and restored on every call, so a repeated scan reads the same
     * records. Backups are scanned in constructor order, and each one's type is passed to the next
     * for sequence checking; the first gets -1. IOExceptions are wrapped as MinetraException 2006.
     */
    public void init() {
        // Clearing first keeps a repeated init() from merging with the results of an earlier scan.
        this.bootstrapFile = null;
        this.datafiles.clear();
        this.logfilesByNode.clear();
        this.idFiles.clear();
        this.checkpointFiles.clear();

        try {
            // The positions are captured only once, so every later init() rewinds to the same
            // starting points instead of to wherever the last scan stopped.
            if (savedPositions == null) {
                savedPositions = new long[backupChannels.length];
                for (int i = 0; i < backupChannels.length; ++i) {
                    if (backupChannels[i] != null) {
                        savedPositions[i] = backupChannels[i].position();
                    }
                }
            }

            // Rewind to start position of each channel.
            for (int i = 0; i < backupChannels.length; ++i) {
                if (backupChannels[i] != null) {
                    backupChannels[i].position(savedPositions[i]);
                }
            }

            // -1 means no earlier backup, and validateSequence() then requires a full backup.
            int prevType = -1;
            for (int i = 0; i < backupChannels.length; ++i) {
                SeekableByteChannel backup = backupChannels[i];
                prevType = scanBackup(backup, prevType);
            }

            LOGGER.debug("Backup reader initialized");

        } catch (IOException ioe) {
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
    }

    /**
     * The node is not checked here; missing files surface later as a MinetraException or a failed
     * assert.
     */
    LogManager.LogStorage openNodeSource(String nodeName) {
        return new NodeLogSource(nodeName);
    }

    /**
     * Fails unless a full backup containing a bootstrap record has been scanned.
     */
    RandomAccessSource getBootstrapFile() {
        if (this.bootstrapFile == null) {
            throw new MinetraException(MinetraException.IO_ERROR, "Bootstrap file not found in the backup");
        }
        return this.bootstrapFile.getRaf();
    }

    private RandomAccessSource getIdFile(String nodeName) {
        RandomAccessSource raf = this.idFiles.get(nodeName);
        if (raf == null) {
            throw new MinetraException(MinetraException.IO_ERROR, "Id file not found in the backup for node: " + nodeName);
        }
        return raf;
    }

    private RandomAccessSource getCheckpointFile(String nodeName) {
        RandomAccessSource raf = this.checkpointFiles.get(nodeName);
        if (raf == null) {
            throw new MinetraException(MinetraException.IO_ERROR, "Checkpoint file not found in the backup for node: " + nodeName);
        }
        return raf;
    }

    /**
     * Fails separately for an unknown node and for a missing logfile number, so the message says
     * which one is absent.
     */
    private RandomAccessSource getLogfile(String nodeName, int fileno) {
        Map<Integer, LogfileIndex> files = this.logfilesByNode.get(nodeName);
        if (files == null) {
            throw new MinetraException(MinetraException.IO_ERROR, "No logfiles found in the backup for node: " + nodeName);
        } else {
            LogfileIndex logfile = files.get(fileno);
            if (logfile == null) {
                throw new MinetraException(MinetraException.IO_ERROR, "Logfile fileno: " + fileno + " not found in the backup for node: " + nodeName);
            } else {
                return logfile.getRaf();
            }
        }
    }

    RandomAccessSource getDatafile(String path) {
        // A linear scan in HashMap iteration order that returns the first key whose joined form
        // matches path exactly.
        for (Map.Entry<DatafileKey, BackupFileSlice> entry : this.datafiles.entrySet()) {
            DatafileKey q = entry.getKey();
            if (q.matches(path)) {
                BackupFileSlice sf = entry.getValue();
                return sf.getRaf();
            }
        }

        throw new MinetraException(MinetraException.IO_ERROR, "DataFile " + path + " not found in the backup");
    }

    private int scanBackup(SeekableByteChannel chan, int previousBackupType) throws IOException {
        LOGGER.debug("Scanning backup file: " + chan);
        // The channel is logged before this null check, so a null channel still appears in the
        // debug log.
        if (chan == null) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Null backup channel");
        } else {
            BackupScanner config = new BackupScanner(chan, previousBackupType);
            return config.scanFile();
        }
    }

    /**
     * Reuses the header parsing of BackupRestore.BackupReader, but records the channel offset of
     * each content file and skips its bytes instead of restoring them. Its restore hooks are
     * redirected into the reader's in-memory id and checkpoint files and its maps.
     */
    private final class BackupScanner extends BackupRestore.BackupReader {
        private final SeekableByteChannel chan;

        private final int previousBackupType;

        private BackupScanner(SeekableByteChannel chan, int previousBackupType) {
            super(chan, null, null, null);
            this.chan = chan;
            this.previousBackupType = previousBackupType;
        }

        /** Returns the backup type: 0 for full, 1 for incremental, 4 for standalone. */
        private int scanFile() throws IOException {
            // Reads the backup header, then reads records until the bootstrap record (type 3),
            // which ends the content, and finally reads the trailer. Any other record type aborts
            // the scan with IOException.
            readBackupHeader(false);

            int type;
            do {
                DataInputStream header = readHeaderStream();
                type = header.readUnsignedByte();
                switch (type) {
                    case 1: {
                        readDatafileRecord(header);
                        break;
                    }
                    case 2: {
                        readLogfileRecord(header);
                        break;
                    }
                    case 3: {
                        // Bootstrap file follows the content files and marks end of file.
                        readBootstrapRecord(header);
                        break;
                    }
                    default: {
                        throw new IOException("Unexpected file type " + type + " in backup data");
                    }
                }
            } while (type != 3);

            readTrailer(false);

            // The type value tells the next scanBackup() call which kind of backup came before it.
            return isIncremental() ? 1 : (isStandalone() ? 4 : 0);
        }

        @Override
        protected void requireRestore(boolean restore) {
            // no-op
        }

        /**
         * The backup type string must be null or "federation". After a standalone backup (4)
         * nothing more may follow. The first backup (-1) must be full, and anything after a full
         * (0) or incremental (1) backup must be incremental. For example, full, incremental,
         * incremental passes, while full followed by full fails with "Not an incremental backup".
         */
        private void validateSequence() {
            if (getBackupType() != null && !("federation".equals(getBackupType()))) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Not a federation backup");
            }
            // Backup types as returned by scanFile()
            if (this.previousBackupType == 4) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot process a backup after a standalone backup");
            }
            boolean requireIncremental = (this.previousBackupType == 0 || this.previousBackupType == 1);
            if (requireIncremental != isIncremental()) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Not " + (requireIncremental ? "an incremental" : "a full") + " backup");
            }
        }

        @Override
        protected void restoreLogLocation(String origBootstrap, long lsn, String origLogPath, long logId) throws IOException {
            // The log location record is treated as belonging to a node named "primary".
            restoreNodeLog(false, "primary", lsn, origLogPath, logId);
        }

        @Override
        protected void restoreNodeLog(boolean restore, String nodeName, long lsn, String logPath, long logId) throws IOException {
            // A full backup creates each node's id and checkpoint files. An incremental backup
            // checks them against the files made earlier, so a node first seen in an incremental
            // backup fails with FileNotFoundException.
            validateSequence();

            if (isIncremental()) {
                applyIdFile(nodeName, logId);
                applyCheckpoint(nodeName, lsn);
            } else {
                createIdFile(nodeName, logId);
                createCheckpointFile(nodeName, lsn);
            }
        }

        @Override
        protected void writeNodeLsn(String nodeName, long lastLogLSN) throws IOException {
            // Writes the last LSN at byte 8 of the checkpoint file. try-with-resources accepts a
            // null resource and skips close(). For the ByteArrayRaf stored here, close() rewinds
            // the position to 0, so later readers start at the beginning.
            try (RandomAccessSource cpRaf = FederationBackupReader.this.checkpointFiles.get(nodeName)) {
                if (cpRaf == null) {
                    throw new MinetraException(MinetraException.IO_ERROR, "Checkpoint file not found for node: " + nodeName);
                }
                cpRaf.seek(8);
                cpRaf.writeLong(lastLogLSN);
            }
        }

        /**
         * A missing id file is tolerated only when logId is 0.
         */
        private void applyIdFile(String nodeName, long logId) throws IOException {
            try (RandomAccessSource idRaf = FederationBackupReader.this.idFiles.get(nodeName)) {
                if (idRaf != null) {
                    checkIdFile(idRaf, logId);
                } else if (logId != 0) {
                    throw new FileNotFoundException("Id file not found for node: " + nodeName);
                }
            }
        }

        private void applyCheckpoint(String nodeName, long lsn) throws IOException {
            try (RandomAccessSource cpRaf = FederationBackupReader.this.checkpointFiles.get(nodeName)) {

                if (cpRaf == null) {
                    throw new FileNotFoundException("Checkpoint file not found for node: " + nodeName);
                }

                checkCheckpoint(cpRaf, lsn);
            }
        }

        /**
         * Creates an 8-byte file. Closing it at the end of the try block only rewinds it, so the
         * stored object stays usable and starts at position 0.
         */
        private void createIdFile(String nodeName, long logId) throws IOException {
            if (FederationBackupReader.this.idFiles.get(nodeName) == null) {
                try (RandomAccessSource idRaf = new ByteArrayRaf(8)) {
                    writeIdFile(idRaf, logId);
                    FederationBackupReader.this.idFiles.put(nodeName, idRaf);
                }
            } else {
                throw new IOException(MinetraGeneralError.getMessage(10003, "Id file exists for node: " + nodeName));
            }
        }

        /**
         * Creates a 24-byte file that writeNodeLsn() later updates at byte 8. A second full-backup
         * record for the same node fails.
         */
        private void createCheckpointFile(String nodeName, long lsn) throws IOException {
            if (FederationBackupReader.this.checkpointFiles.get(nodeName) != null) {
                throw new IOException(MinetraGeneralError.getMessage(10003, "Checkpoint file exists for node: " + nodeName));
            } else {
                RandomAccessSource checkpointRaf = new ByteArrayRaf(24);
                writeCheckpointHeader(checkpointRaf, lsn);
                FederationBackupReader.this.checkpointFiles.put(nodeName, checkpointRaf);
            }
        }

        /**
         * The offset must be taken before skipBytes() runs, because it is the channel position
         * where the content starts. The bytes stay in the channel and are only referenced by the
         * slice.
         */
        private void readDatafileRecord(DataInputStream header) throws IOException {
            FileRecordHeader data = new FileRecordHeader(header);

            long length = data.getLength();
            String origPath = data.getOriginalPath();
            String name = data.getName();

            LOGGER.debug("DataFile name: {}, path: {}, length: {}", name, origPath, length);

            long offset = this.currentOffset();
            skipBytes(length);

            FederationBackupReader.this.datafiles.put(
                new DatafileKey(origPath, name),
                new BackupFileSlice(chan, offset, length)
            );
        }

        private void readLogfileRecord(DataInputStream header) throws IOException {
            // The header parser gets a flag that is true when the backup format version is 2 or
            // lower.
            LogRecordHeader data = new LogRecordHeader(header, getFormatVersion() <= 2);
            String nodeName = data.getNodeName();
            int fileno = data.getFileNo();
            long logfileOffset = data.getOffset();
            long length = data.getLength();

            LOGGER.debug(
                "Logfile no: {}, offset: {}, length: {}",
                fileno, logfileOffset, length
            );

            long offset = this.currentOffset();
            skipBytes(length);

            // The per-node map and the per-file index are created the first time they are needed.
            // Frames of the same file from later backups are appended to the existing index.
            Map<Integer, LogfileIndex> files = FederationBackupReader.this.logfilesByNode.get(nodeName);
            if (files == null) {
                files = Maps.newHashMap();
                FederationBackupReader.this.logfilesByNode.put(nodeName, files);
            }

            LogfileIndex logfile = files.get(fileno);
            if (logfile == null) {
                logfile = new LogfileIndex(fileno);
                files.put(fileno, logfile);
            }

            logfile.addFrame(chan, offset, logfileOffset, length);
        }

        private void readBootstrapRecord(DataInputStream header) throws IOException {
            BootstrapRecordHeader data = new BootstrapRecordHeader(header);

            long length = data.getLength();

            LOGGER.debug("Bootstrap file length: {}", length);

            long offset = this.currentOffset();
            skipBytes(length);

            // An incremental backup's bootstrap record is skipped and not kept, so the full
            // backup's bootstrap stays in place.
            if (!isIncremental()) {
                // The bootstrap file is kept for a full backup only
                FederationBackupReader.this.bootstrapFile = new BackupFileSlice(chan, offset, length);
            }
        }

        @Override
        protected void skipBytes(long length) throws IOException {
            // Moving the position avoids reading the content. SeekableByteChannel allows a
            // position past the current size.
            chan.position(chan.position() + length);
        }

        private long currentOffset() throws IOException {
            return chan.position();
        }
    }

    /**
     * LogStorage for one node backed by the scanned indexes. The logDir, mode and rename arguments
     * are not used. Copy, delete, create and rename operations throw
     * UnsupportedOperationException, and truncateLogFiles does nothing.
     */
    private final class NodeLogSource implements LogManager.LogStorage {
        private final String nodeName;

        public NodeLogSource(String nodeName) {
            this.nodeName = nodeName;
        }

        @Override
        public boolean isLogDirectory(LogDirectory logDir) throws IOException {
            return true;
        }

        @Override
        public RandomAccessSource openCheckpointFile(LogDirectory logDir, boolean rename, String mode) throws IOException {
            return getCheckpointFile(this.nodeName);
        }

        @Override
        public RandomAccessSource openIdFile(LogDirectory logDir, boolean rename, String mode) throws IOException {
            return getIdFile(this.nodeName);
        }

        @Override
        public RandomAccessSource openLogFile(LogDirectory logDir, int fileno, String mode, LogManager.ExtensionMode extensionMode, boolean checkExists) throws IOException {
            return getLogfile(this.nodeName, fileno);
        }

        @Override
        public RandomAccessSource openExistingLogFile(LogDirectory logDir, int fileno, String mode, LogManager.ExtensionMode extensionMode) throws IOException {
            // Returns null for a logfile number that is missing or has no frames (length 0),
            // instead of throwing as getLogfile() does.
            Map<Integer, LogfileIndex> files = FederationBackupReader.this.logfilesByNode.get(this.nodeName);
            assert(files != null);
            LogfileIndex file = files.get(fileno);
            if (file == null || file.length() == 0) {
                return null;
            } else {
                return getLogfile(this.nodeName, fileno);
            }
        }

        @Override
        public int countLogFiles(LogDirectory logDir, int fileno) {
            // Counts the indexed logfile numbers at or above fileno for this node.
            Map<Integer, LogfileIndex> files = FederationBackupReader.this.logfilesByNode.get(this.nodeName);
            assert(files != null);

            int cnt = 0;
            for (Map.Entry<Integer, LogfileIndex> entry : files.entrySet()) {
                if (entry.getKey().intValue() >= fileno && entry.getValue().length() >= 0) {
                    ++cnt;
                }
            }
            return cnt;
        }

        @Override
        public void copyLogDirectory(LogDirectory sourcePath, LogDirectory destinationPath) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void deleteLogDirectory(LogDirectory logDir) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean createLogFile(LogDirectory logDir, int fileno) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void truncateLogFiles(LogDirectory logDir, int fileno, long truncateLSN, boolean checkpoint) {
            // no-op
        }

        @Override
        public void revertFileNames(LogDirectory logDir) throws IOException {
            throw new UnsupportedOperationException();
        }
    }

    /** FileChannel view of a RandomAccessSource; only reading is supported. */
    static class FileChannelAdapter extends FileChannel {
        /**
         * The monitor shared with the raf's own locking, so channel operations and direct raf
         * calls are serialized.
         */
        private final Object lock;

        private final RandomAccessSource raf;

        FileChannelAdapter(RandomAccessSource raf, Object lock) {
            this.raf = raf;
            this.lock = lock;
        }

        @Override
        public int read(java.nio.ByteBuffer dst) throws IOException {
            // Copies through a scratch buffer of at most 4 KiB, repeating until dst is full or the
            // raf reports end. For example, with 10000 bytes remaining in dst it reads 4096, then
            // 4096, then 1808. It returns -1 only if the first read already hits the end.
            byte[] b = new byte[Math.min(dst.remaining(), 4096)];
            synchronized (lock) {
                int n = -1;
                for (int remaining = dst.remaining(); remaining > 0; remaining = dst.remaining()) {
                    int count = raf.read(b, 0, Math.min(b.length, remaining));
                    if (count < 0) {
                        break;
                    } else {
                        if (n == -1) {
                            n = count;
                        } else {
                            n += count;
                        }
                        dst.put(b, 0, count);
                    }
                }
                return n;
            }
        }

        @Override
        public long read(java.nio.ByteBuffer[] dsts, int offset, int length) throws IOException {
            throw new IOException("Not supported");
        }

        @Override
        public int read(java.nio.ByteBuffer dst, long position) throws IOException {
            // Moves the raf pointer temporarily and restores it afterwards. Holding the lock keeps
            // other channel users from seeing the moved position. For a SliceRaf, positions are
            // relative to the slice start.
            synchronized (lock) {
                long origPos = this.position();
                this.position(position);
                int read = this.read(dst);
                this.position(origPos);
                return read;
            }
        }

        @Override
        public int write(java.nio.ByteBuffer src) throws IOException {
            throw new IOException("Not supported");
        }

        @Override
        public long write(java.nio.ByteBuffer[] srcs, int offset, int length) throws IOException {
            throw new IOException("Not supported");
        }

        @Override
        public long position() throws IOException {
            synchronized (lock) {
                return raf.getFilePointer();
            }
        }

        @Override
        public FileChannel position(long newPosition) throws IOException {
            synchronized (lock) {
                raf.seek(newPosition);
                return this;
            }
        }

        @Override
        public long size() throws IOException {
            synchronized (lock) {
                return raf.length();
            }
        }

        @Override
        public FileChannel truncate(long size) throws IOException {
            throw new IOException("Not supported");
        }

        @Override
        public void force(boolean metaData) throws IOException {
            // Nothing to sync
        }

        @Override
        public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
            throw new IOException("Not supported");
        }

        @Override
        public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException {
            throw new IOException("Not supported");
        }

        @Override
        public int write(java.nio.ByteBuffer src, long position) throws IOException {
            throw new IOException("Not supported");
        }

        @Override
        public java.nio.MappedByteBuffer map(FileChannel.MapMode mode, long position, long size) throws IOException {
            throw new IOException("Not supported");
        }

        @Override
        public FileLock lock(long position, long size, boolean shared) throws IOException {
            // Returns a lock object that locks nothing. It stays valid until release() is called
            // or the channel is closed.
            return new FileLock(this, position, size, shared) {
                private boolean released;

                @Override
                public void release() throws IOException {
                    this.released = true;
                }

                @Override
                public boolean isValid() {
                    return !(this.released || !isOpen());
                }
            };
        }

        @Override
        public FileLock tryLock(long position, long size, boolean shared) throws IOException {
            return lock(position, size, shared);
        }

        /**
         * Closes the underlying raf. For SliceRaf that does nothing, and for ByteArrayRaf it
         * rewinds the position.
         */
        @Override
        protected void implCloseChannel() throws IOException {
            this.raf.close();
        }
    }

    /** In-memory RandomAccessSource over a fixed-size byte array; close() rewinds it. */
    static final class ByteArrayRaf implements RandomAccessSource {
        /**
         * The array also serves as the lock monitor, both here and for the adapter returned by
         * getChannel().
         */
        private final byte[] b;

        private int position;

        ByteArrayRaf(byte[] b) {
            if (b == null) {
                throw new NullPointerException();
            }
            this.b = b;
        }

        ByteArrayRaf(int size) {
            this(new byte[size]);
        }

        /**
         * Only the position is reset and the array is kept, so an object closed by
         * try-with-resources can still be read or written afterwards.
         */
        @Override
        public void close() throws IOException {
            synchronized (b) {
                position = 0;
            }
        }

        @Override
        public int read(byte[] t) throws IOException {
            return read(t, 0, t.length);
        }

        /**
         * Returns -1 at the end of the array and otherwise copies as many bytes as fit, possibly
         * fewer than len.
         */
        @Override
        public int read(byte[] t, int off, int len) throws IOException {
            synchronized (b) {
                if (position >= b.length) {
                    return -1;
                }
                int min = Math.min(len, b.length - position);
                System.arraycopy(b, position, t, off, min);
                position += min;
                return min;
            }
        }

        /**
         * pos may equal the array length, after which read() returns -1; anything beyond that
         * throws.
         */
        @Override
        public void seek(long pos) throws IOException {
            synchronized (b) {
                if (pos < 0) {
                    throw new IOException("Negative seek: " + pos);
                } else if (pos > b.length) {
                    throw new IOException("Seek past buffer end: " + pos);
                } else {
                    position = (int)pos;
                }
            }
        }

        @Override
        public long length() throws IOException {
            synchronized (b) {
                return b.length;
            }
        }

        @Override
        public long getFilePointer() throws IOException {
            synchronized (b) {
                return position;
            }
        }

        @Override
        public FileChannel getChannel() {
            return new FileChannelAdapter(this, b);
        }

        @Override
        public int readInt() throws IOException {
            synchronized (b) {
                // Needs 4 bytes left and decodes them big-endian, the same order writeInt() uses.
                if (position > b.length - 4) {
                    throw new EOFException();
                } else {
                    int ch1 = b[position++] & 0xff;
                    int ch2 = b[position++] & 0xff;
                    int ch3 = b[position++] & 0xff;
                    int ch4 = b[position++] & 0xff;
                    return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
                }
            }
        }

        @Override
        public long readLong() throws IOException {
            synchronized (b) {
                // The high int comes first, and the low int is masked to unsigned, as in
                // SliceRaf.readLong().
                return (((long)this.readInt()) << 32) + (this.readInt() & 0xFFFFFFFFL);
            }
        }

        @Override
        public void readFully(byte[] t) throws IOException {
            synchronized (b) {
                int n = 0;
                while (n < t.length) {
                    int count = this.read(t, n, t.length - n);
                    if (count < 0) {
                        throw new EOFException();
                    }
                    n += count;
                }
            }
        }

        @Override
        public int skipBytes(int n) throws IOException {
            synchronized (b) {
                // Clamps the skip at the array end; a negative n or a position already at the end
                // skips nothing.
                if (position >= b.length || n < 0) {
                    return 0;
                } else {
                    int min = Math.min(n, b.length - position);
                    position += min;
                    return min;
                }
            }
        }

        @Override
        public void setLength(long newLength) throws IOException {
            throw new IOException("Not supported");
        }

        @Override
        public void write(byte[] s) throws IOException {
            write(s, 0, s.length);
        }

        @Override
        public void write(byte[] s, int off, int len) throws IOException {
            synchronized (b) {
                // The array has a fixed size and cannot grow. A write that would pass the end
                // throws EOFException before copying anything.
                if (position + len > b.length) {
                    throw new EOFException();
                }
                System.arraycopy(s, off, b, position, len);
                position += len;
            }
        }

        @Override
        public void writeByte(int v) throws IOException {
            synchronized (b) {
                // Needs one free byte and stores only the low 8 bits of v.
                if (position > b.length - 1) {
                    throw new EOFException();
                }
                b[position++] = (byte)(v & 0xff);
            }
        }

        @Override
        public void writeInt(int v) throws IOException {
            synchronized (b) {
                // Writes big-endian. For example, 0x01020304 becomes the bytes 01 02 03 04 and
                // advances the position by 4.
                if (position > b.length - 4) {
                    throw new EOFException();
                }
                b[position++] = (byte)((v >>> 24) & 0xff);
                b[position++] = (byte)((v >>> 16) & 0xff);
                b[position++] = (byte)((v >>> 8) & 0xff);
                b[position++] = (byte)((v >>> 0) & 0xff);
            }
        }

        @Override
        public void writeLong(long v) throws IOException {
            synchronized (b) {
                // Writes big-endian in 8 bytes. This is the form writeNodeLsn() stores at byte 8
                // of a checkpoint file.
                if (position > b.length - 8) {
                    throw new EOFException();
                }
                b[position++] = (byte)((v >>> 56) & 0xffL);
                b[position++] = (byte)((v >>> 48) & 0xffL);
                b[position++] = (byte)((v >>> 40) & 0xffL);
                b[position++] = (byte)((v >>> 32) & 0xffL);
                b[position++] = (byte)((v >>> 24) & 0xffL);
                b[position++] = (byte)((v >>> 16) & 0xffL);
                b[position++] = (byte)((v >>> 8) & 0xffL);
                b[position++] = (byte)((v >>> 0) & 0xffL);
            }
        }

        @Override
        public String toString() {
            synchronized (b) {
                try {
                    // Decodes the whole array as UTF-8, whatever the current position is.
                    return new String(b, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    return "EXC: " + uee.getMessage();
                }
            }
        }
    }
}
