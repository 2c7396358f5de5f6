/*
 * Writes and reads the binary backup streams of a federation. A federation backup holds copies of
 * data files, ranges of each node's log and the bootstrap XML, and can be full or incremental; a
 * library backup holds segment files grouped by library. The writer builds each header in a byte
 * array, pads it to a multiple of the page size and streams file or log bytes behind it through
 * one direct buffer. The reader reads those blocks back, checks the marker and format version,
 * then recreates files, log ranges and the bootstrap under mapped paths. Restore keeps each node's
 * checkpoint file in step: header values are verified or written first and trailer LSNs last, so
 * an incremental restore only succeeds right after the backup it continues.
 */
package com.minetra.kernel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.BackupInfo;
import com.minetra.core.interfaces.MinetraBackupInfoIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraRestoreCallbackIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.error.MinetraException;
import com.minetra.messages.MessageBundle;
import com.minetra.messages.MessageCodes;
import com.minetra.messages.MessageFormatter;
import com.minetra.util.Triple;
import com.minetra.util.interfaces.IterableIterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Federation online backup file access methods.
 */
public final class FederationBackup {
    /**
     * Resolves numbered message texts for the exceptions thrown while reading or checking a
     * backup.
     */
    private static final MessageBundle messages = new MessageBundle(
            MessageCodes.class.getName());

    // Marker at the start of every backup header and trailer
    private static final long MAGIC = 1214100207936000000L;
    /**
     * Capacity in bytes of the one buffer each writer and reader uses; a padded header block must
     * fit in it, and file and log data move through it in pieces of at most this size.
     */
    private static final int BLOCK_SIZE = 262144;

    /**
     * Older federation format: its header names a single log, and its trailer is a bare 16-byte
     * pair rather than a framed block.
     */
    private static final int MINETRA_BACKUP_VERSION_V2 = 2;
    /**
     * Federation format written by backupFederation, and the only version above V2 that readBody
     * accepts.
     */
    private static final int MINETRA_BACKUP_VERSION = 3;
    /**
     * Library format written by backupLibrary; restoreLibraries also accepts version 3, which
     * lists segment ids in one string after the file count.
     */
    private static final int MINETRA_BACKUP_LIBRARY_VERSION = 4;

    // Block types in the backup stream
    private static final int FEDBACKUP_ONLINE_FILE = 1;
    private static final int FEDBACKUP_ONLINE_LOGDATA = 2;
    private static final int FEDBACKUP_ONLINE_BOOTSTRAP = 3;
    /**
     * Only library backups write this marker, once after each library's files; a federation stream
     * has no end marker, and its file and log blocks run until the bootstrap block.
     */
    private static final int FEDBACKUP_ONLINE_ENDFILES = 4;

    /**
     * Holds only static entry points and nested helpers, so it is never instantiated.
     */
    private FederationBackup() {
    }

    /**
     * Writes one backup stream to a channel: every piece of data is preceded by a header block
     * built in a byte array and framed by writeHeader, and file or log bytes follow it raw through
     * the same direct buffer. All methods share that buffer, so calls on one instance must not
     * overlap.
     */
    private static final class BackupWriter {
        private final FederationServer server;
        private final ByteBuffer buffer;
        private final WritableByteChannel channel;
        /**
         * May be null or empty; isExcluded then drops only reserved, detach-point and detached
         * segments.
         */
        private final Collection<MinetraSegmentIf> segmentsToSkip;

        private BackupWriter(final FederationServer server,
                final WritableByteChannel channel,
                final Collection<MinetraSegmentIf> segmentsToSkip) {
            this.server = server;
            this.buffer = ByteBuffer.allocateDirect(BLOCK_SIZE);
            this.channel = channel;
            this.segmentsToSkip = segmentsToSkip;
        }

        /**
         * Frames a header block: a 4-byte length that counts itself, the header bytes, then
         * padding up to the next page multiple, written from position zero to that length. The
         * header plus 4 bytes must fit within BLOCK_SIZE, otherwise limit() throws.
         */
        private void writeHeader(final ByteArrayOutputStream header)
                throws IOException {
            this.buffer.clear();
            final int pagesize = this.server.getPageSize();
            // Smallest page multiple strictly above header size plus 3; with 4096-byte pages a
            // 100-byte header gives (103 / 4096 + 1) * 4096 = 4096, and a 4093-byte header gives
            // (4096 / 4096 + 1) * 4096 = 8192.
            final int length = pagesize * ((header.size() + 4 - 1) / pagesize + 1);
            this.buffer.putInt(length);
            this.buffer.put(header.toByteArray());
            this.buffer.limit(length);
            // Rewinding rather than flipping keeps the limit at the padded length, so the full
            // page-aligned block is written and the reader's length covers it.
            this.buffer.rewind();
            this.channel.write(this.buffer);
        }

        /**
         * Field order must match readHeader, readBody and readNodeHeaders exactly: marker, version
         * 3, type text, time, standalone flag, skipped library keys, page size, incremental flag,
         * absolute bootstrap path, then name, LSN, log path and log id for each node.
         */
        private void writeFederationHeader(final boolean incremental,
                final boolean standalone,
                final Map<String, Long> node2LSN,
                final Collection<String> libsToSkip) throws IOException {
            final String bsFile = this.server.getBootstrapFilename();
            final String absoluteBootstrapFile = new File(bsFile)
                    .getAbsolutePath();
            final ByteArrayOutputStream header = new ByteArrayOutputStream();
            final DataOutputStream data = new DataOutputStream(header);
            data.writeLong(MAGIC);
            data.writeInt(MINETRA_BACKUP_VERSION);
            data.writeUTF("federation");
            data.writeLong(new Date().getTime());
            data.writeBoolean(standalone);

            // Keys come from libraryKey in database:path form and are matched by
            // PathRewritingFilter on restore.
            data.writeInt(libsToSkip.size());
            for (final String libPath : libsToSkip) {
                data.writeUTF(libPath);
            }

            data.writeInt(this.server.getPageSize());
            data.writeBoolean(incremental);
            data.writeUTF(absoluteBootstrapFile);
            // The reader loops this many times over the entries that follow, so the node count
            // must equal the size of node2LSN.
            data.writeInt(this.server.getNumberOfNodes());

            for (final Map.Entry<String, Long> entry : node2LSN.entrySet()) {
                final String node = entry.getKey();
                data.writeUTF(node);
                data.writeLong(entry.getValue().longValue());
                // The primary node's log details come from the server itself; every other node is
                // looked up through getNode.
                if ("primary".equals(node)) {
                    data.writeUTF(this.server.getLogPath());
                    data.writeLong(this.server.getLogId());
                } else {
                    data.writeUTF(this.server.getNode(node).getLogPath());
                    data.writeLong(this.server.getNode(node).getLogId());
                }
            }
            writeHeader(header);
        }

        /**
         * Lays out the version 4 library header that readLibraryBody parses: database, page size
         * and bootstrap path, then for each library its path, its segment ids and its binding
         * nodes with checkpoint LSN, log id and log path, and finally the total file count.
         * backupInfoSet must iterate in the same order here as in backupLibrary, since the reader
         * pairs the i-th library with the i-th file group.
         */
        void writeLibraryHeader(final FederationServer server,
                final String database,
                final Collection<LibrarySegments> backupInfoSet)
                throws IOException {
            final String bsFile = server.getBootstrapFilename();
            final String absoluteBootstrapFile = new File(bsFile)
                    .getAbsolutePath();
            final ByteArrayOutputStream header = new ByteArrayOutputStream();
            final DataOutputStream data = new DataOutputStream(header);
            data.writeLong(MAGIC);
            data.writeInt(MINETRA_BACKUP_LIBRARY_VERSION);
            data.writeUTF("library");
            data.writeLong((new Date()).getTime());

            data.writeUTF(database);
            data.writeInt(server.getPageSize());
            data.writeUTF(absoluteBootstrapFile);

            // write out a count of the libraries
            data.writeInt(backupInfoSet.size());
            // Summed over all libraries and written last; the reader returns it as the number of
            // files to expect.
            int fileCount = 0;
            for (final LibrarySegments libraryBackupInfo : backupInfoSet) {
                data.writeUTF(libraryBackupInfo.libraryPath);

                // write out the number of segments
                final int size = libraryBackupInfo.segments.size();
                data.writeInt(size);

                // Each segment adds its file count to the total and its id to the list the reader
                // keeps as libraryDependencies.
                for (final LocalSegment segment : libraryBackupInfo.segments) {
                    fileCount += segment.getFileCount();
                    data.writeUTF(segment.getId());
                }

                // write out the binding servers with their log information
                data.writeInt(libraryBackupInfo.segmentIds.size());
                // Each entry is written as a node name and looked up as a node to fetch its
                // current checkpoint LSN, log id and log path.
                for (final String bindingNode : libraryBackupInfo.segmentIds) {
                    data.writeUTF(bindingNode);

                    final CheckpointLsns checkpointData = server.getCheckpointDataFor(bindingNode);
                    data.writeLong(checkpointData.getCheckpointLSN());
                    data.writeLong(server.getNode(bindingNode).getLogId());
                    data.writeUTF(server.getNode(bindingNode).getLogPath());
                }
            }

            data.writeInt(fileCount);
            writeHeader(header);
        }

        /**
         * Copies length bytes from offset in the file to the output channel in buffer-sized
         * pieces. It moves the file channel's position, so the caller's RandomAccessFile pointer
         * changes too.
         */
        private void copyRange(final RandomAccessFile raf, long offset,
                long length) throws IOException {
            final FileChannel fileChannel = raf.getChannel();
            fileChannel.position(offset);
            while (length > 0) {
                this.buffer.clear();
                // Caps the last piece so no byte past the range is read; 300000 bytes go out as
                // 262144 and then 37856.
                if (length < this.buffer.limit()) {
                    this.buffer.limit((int) length);
                }
                length -= fileChannel.read(this.buffer);
                // A single read that leaves room in the buffer is treated as end of file, so a
                // file that shrinks below the length taken earlier fails here rather than
                // producing a short piece.
                if (this.buffer.hasRemaining()) {
                    throw new EOFException();
                }
                this.buffer.rewind();
                this.channel.write(this.buffer);
            }
        }

        /**
         * Emits one file block: type byte, file id, length, a flag for whether a directory
         * follows, the directory, file name, owning database name and segment id, then the whole
         * file content. restoreFile reads the fields in this order and passes database and segment
         * id to the path mapper.
         */
        private void writeFileEntry(final SegmentFile file,
                final RandomAccessFile raf) throws IOException {
            // The length is taken once before copying; copyRange fails with EOFException if fewer
            // bytes can then be read.
            final long length = raf.length();
            final String fullname = file.getPath();
            final File fullnameFile = new File(fullname);
            final String origPath = fullnameFile.getParent();
            final String name = fullnameFile.getName();
            final ByteArrayOutputStream header = new ByteArrayOutputStream();
            final DataOutputStream data = new DataOutputStream(header);
            data.write(FEDBACKUP_ONLINE_FILE);
            data.writeInt(file.getFileId());
            data.writeLong(length);
            // A bare name with no directory writes false and no path; restore then resolves the
            // name against the bootstrap's directory.
            data.writeBoolean(origPath != null);
            if (origPath != null) {
                data.writeUTF(origPath);
            }
            data.writeUTF(name);
            data.writeUTF(file.getSegment().getOwnerDatabase().getName());
            data.writeUTF(file.getSegment().getId());
            writeHeader(header);

            copyRange(raf, 0, length);
        }

        /**
         * A file is excluded when its segment is reserved, at a detach point or detached, or when
         * a segment in segmentsToSkip has the same id and the same database name. Matching by id
         * and database means a different object describing the same segment also matches.
         */
        boolean isExcluded(final SegmentFile file) {
            boolean result = false;

            if (file.getSegment().isReserved()
                    || file.getSegment().getState() == SegmentState.DETACH_POINT
                    || file.getSegment().getState() == SegmentState.DETACHED) {
                result = true;
            } else if (this.segmentsToSkip != null
                    && !this.segmentsToSkip.isEmpty()) {
                for (final Iterator<MinetraSegmentIf> segItr = this.segmentsToSkip.iterator(); segItr.hasNext();) {
                    final MinetraSegmentIf segment = segItr.next();
                    if (file.getSegment().getId().equals(segment.getId())
                            && file.getSegment().getOwnerDatabase().getName().equals(segment.getDatabase().getName())) {
                        result = true;
                        break;
                    }
                }
            }

            return result;
        }

        /**
         * Null entries, and files for which openReadOnly returns null, are passed over without
         * error; each opened file is closed even when writing fails.
         */
        private void writeFiles(final Set<SegmentFile> files)
                throws IOException {
            for (final SegmentFile file : files) {
                if (file != null) {
                    // backup files using the IO layer
                    final RandomAccessFile raf = file.openReadOnly();
                    if (raf != null) {
                        try {
                            writeFileEntry(file, raf);
                        } finally {
                            raf.close();
                        }
                    }
                }
            }
        }

        /**
         * Writes a header block holding only the end-of-files type byte.
         */
        private void writeEndOfFiles() throws IOException {
            final ByteArrayOutputStream header = new ByteArrayOutputStream();
            final DataOutputStream data = new DataOutputStream(header);
            data.write(FEDBACKUP_ONLINE_ENDFILES);
            writeHeader(header);
        }

        /**
         * Gathers the server's data files for a full backup, drops null and excluded entries, and
         * fails on the first kept file whose segment is not usable, before any file block is
         * written. The files sit in a hash set, so they are written in no fixed order;
         * restoreFederation accepts file blocks in any order.
         */
        private void backupSegments() throws IOException {
            final SegmentFile[] files = this.server.copyDataFiles();

            // Exclude reserved, detached and skipped segments
            final Set<SegmentFile> filesToBackup = Sets.newHashSet();
            for (final SegmentFile file : files) {
                if (file != null && !isExcluded(file)) {
                    if (!file.getSegment().isUsable()) {
                        final Segment segment = file.getSegment();
                        throw new MinetraException(
                                9116,
                                "Attempt to back up unusable segment "
                                        + segment.getId() + " of database "
                                        + segment.getOwnerDatabase().getName());
                    }
                    filesToBackup.add(file);
                }
            }
            writeFiles(filesToBackup);
        }

        /**
         * A log block names the node, the log file number and the byte range, so restore can write
         * the bytes at the same offset of the same file.
         */
        private void writeLogChunk(final String nodeName, final int fileno,
                final RandomAccessFile raf, final long offset,
                final long length) throws IOException {
            final ByteArrayOutputStream header = new ByteArrayOutputStream();
            final DataOutputStream data = new DataOutputStream(header);
            data.write(FEDBACKUP_ONLINE_LOGDATA);
            data.writeUTF(nodeName);
            data.writeInt(fileno);
            data.writeLong(offset);
            data.writeLong(length);
            writeHeader(header);

            copyRange(raf, offset, length);
        }

        /**
         * Copies the part of a node's log between two LSNs, widened to page boundaries, as one
         * block per log file the range touches.
         */
        private void backupLog(final String nodeName, final long firstLogLSN,
                final long lastLogLSN) throws IOException {
            // nothing to back up for an empty range
            if (firstLogLSN == lastLogLSN) {
                return;
            }

            // force the log file to write out
            this.server.forceLogOnNode(nodeName, lastLogLSN);
            // One less than the page size, used as a bit mask; the rounding below holds only when
            // the page size is a power of two.
            final int pagesize = this.server.getPageSize() - 1;
            // Rounds the start down to its page; with 4096-byte pages an LSN of 10000 becomes
            // 8192.
            final long start = firstLogLSN & ~pagesize;
            // An end 8 bytes into a page is cut back to that page's start, and any other end is
            // rounded up to the next boundary: 12296 gives 12288, and 13000 gives (13000 + 4095) &
            // ~4095 = 16384.
            final long end = ((lastLogLSN & pagesize) == 8) ? lastLogLSN - 8
                    : lastLogLSN + pagesize & ~pagesize;
            // LogManager splits an LSN into a log file number and an offset within that file;
            // every file from startfile to endfile is visited.
            final int startfile = LogManager.getFileNo(start);
            final int endfile = LogManager.getFileNo(end);

            for (int fileno = startfile; fileno <= endfile; fileno++) {
                final RandomAccessFile raf = this.server.getLogManager().openRemoteLogFile(nodeName, fileno);
                try {
                    // Only the first file starts mid-file and only the last ends mid-file; files
                    // in between are copied from zero to their current length.
                    final long offset = fileno == startfile ? LogManager.getFileOffset(start)
                            : 0;
                    final long endoff = fileno == endfile ? LogManager.getFileOffset(end)
                            : raf.length();
                    final long length = endoff - offset;

                    // An empty piece, such as a last file whose range ends at offset 0, gets no
                    // block.
                    if (length > 0) {
                        writeLogChunk(nodeName, fileno, raf, offset, length);
                    }
                } finally {
                    if (raf == null) {
                        throw new MinetraException(
                                2,
                                "Log file " + fileno + " is missing during backup");
                    }
                    raf.close();
                }
            }
        }

        /**
         * Writes the bootstrap as a block holding its length, followed by the full content;
         * restoreFederation stops reading data blocks after this one.
         */
        private void writeBootstrap() throws IOException {
            // Bootstrap
            final RandomAccessFile bootstrapFile = this.server.getBootstrapFile();
            final long length = bootstrapFile.length();
            final ByteArrayOutputStream header = new ByteArrayOutputStream();
            final DataOutputStream data = new DataOutputStream(header);
            data.write(FEDBACKUP_ONLINE_BOOTSTRAP);
            data.writeLong(length);
            writeHeader(header);

            copyRange(bootstrapFile, 0, length);
        }

        /**
         * The trailer is framed like any header block: the marker, then a node count and one name
         * and last LSN per node; with a null map only the marker is written.
         */
        private void writeTrailer(final Map<String, Long> nodeToLsnMap)
                throws IOException {
            final ByteArrayOutputStream trailer = new ByteArrayOutputStream();
            final DataOutputStream data = new DataOutputStream(trailer);
            data.writeLong(MAGIC);
            if (nodeToLsnMap != null) {
                data.writeInt(nodeToLsnMap.size());
                for (final Map.Entry<String, Long> nodeName : nodeToLsnMap.entrySet()) {
                    data.writeUTF(nodeName.getKey());
                    data.writeLong(nodeName.getValue().longValue());
                }
            }
            writeHeader(trailer);
        }
    }

    /**
     * Collects every file of the given segments through the FileHandle each iterator returns,
     * writes them, then closes the group with the end-of-files block that restoreLibraryFiles
     * waits for. Every element must be a FileHandle, or the cast throws ClassCastException.
     */
    private static void backupSegmentFiles(final BackupWriter config,
            final Collection<LocalSegment> segments) throws IOException {
        final Set<SegmentFile> files = Sets.newHashSet();
        for (final LocalSegment segment : segments) {
            final IterableIterator<? extends MinetraFileIf> iterator = segment.getFiles();
            while (iterator.hasNext()) {
                final FileHandle file = (FileHandle) iterator.next();
                files.add(file.getFile());
            }
        }
        config.writeFiles(files);
        config.writeEndOfFiles();
    }

    /**
     * Produces a library backup: header, one file group per library in backupInfoSet order, and a
     * trailer. writeFiles does not call isExcluded, so every file of the listed segments is
     * written regardless of the empty skip set.
     */
    static void backupLibrary(final FederationServer server,
            final WritableByteChannel out, final String database,
            final Collection<LibrarySegments> backupInfoSet)
            throws IOException {
        final BackupWriter config = new BackupWriter(server, out,
                new HashSet<MinetraSegmentIf>());
        config.writeLibraryHeader(server, database, backupInfoSet);

        // backup the segment files of each library
        for (final LibrarySegments libraryBackupInfo : backupInfoSet) {
            backupSegmentFiles(config, libraryBackupInfo.segments);
        }

        // Only the primary's next LSN goes into the trailer; applyTrailer does not read node
        // entries for a library restore.
        final long lastLogLSN = server.getLogManager().getNextLSN();
        final Map<String, Long> node2LsnMap = Maps.newHashMap();
        node2LsnMap.put("primary", new Long(
                lastLogLSN));

        config.writeTrailer(node2LsnMap);
    }

    /**
     * Write backup of data to channel.
     * 
     * @param server
     *            server to backup
     * @param out
     *            output channel
     * @param options
     *            bitwise or of backup option flags
     * @param segmentsToSkip
     *            collection of segments to skip
     * @exception IOException
     *                if write to out fails
     */
    static void backupFederation(final FederationServer server,
            final WritableByteChannel out, final int options,
            final Collection<MinetraSegmentIf> segmentsToSkip)
            throws IOException {
        // The finally block disconnects remote nodes whether the backup finishes or fails part
        // way.
        try {
            final BackupWriter config = new BackupWriter(server, out,
                    segmentsToSkip);

            // Option bit 1 selects incremental and bit 4 standalone; bit 2 is checked at the end
            // to keep the logs from being truncated.
            final boolean incremental = (options & 1) != 0;
            final boolean standalone = (options & 4) != 0;
            final Collection<String> libsToSkip = Sets.newHashSet();

            // Linked maps keep the node order of getNodeNames, so header entries, log blocks and
            // trailer entries all appear in the same order, and the reader reports the first
            // header entry's LSN as the backup LSN.
            final Map<String, CheckpointLsns> node2CheckpointData = Maps.newLinkedHashMap();
            final Map<String, Long> node2LastCheckpointLSN = Maps.newLinkedHashMap();
            final Map<String, Long> node2LastBackupLSN = Maps.newLinkedHashMap();

            // Collect the checkpoint and last backup LSNs of all nodes
            final Set<String> allNodes = server.getNodeNames();
            for (final String node : allNodes) {
                final CheckpointLsns checkpointData = server.getCheckpointDataFor(node);
                node2CheckpointData.put(node, checkpointData);
                node2LastCheckpointLSN.put(node,
                        new Long(checkpointData.getCheckpointLSN()));
                node2LastBackupLSN.put(node,
                        new Long(server.getLogManager().getAckLSN(node)));
            }

            long firstLogLSN;

            // A full backup records each node's checkpoint LSN in the header; a full restore
            // writes it at offset 0 of that node's new checkpoint file.
            if (!incremental) {
                // For full backups, backup segment files
                for (final MinetraSegmentIf seg : segmentsToSkip) {
                    // Only skipped segments with DETACHABLE_ROOT usage name a library; their
                    // database:path keys go into the header, and on restore existing files of
                    // those libraries are kept.
                    if (seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
                        final String databaseName = seg.getDatabase().getName();
                        libsToSkip.add(libraryKey(databaseName, seg.getLibraryPath()));
                    }
                }

                config.writeFederationHeader(incremental, standalone,
                        node2LastCheckpointLSN, libsToSkip);

                // Data files are copied before any log range, so the log copied afterwards must
                // start early enough to cover changes made during the copy.
                config.backupSegments();

                // Taking the minimum covers both redo and undo: with a system redo LSN of 9000 and
                // an oldest undo LSN of 7000, the log copy begins at 7000.
                final long oldestUndoLSN = server.getGloballyOldestUndoLSN();
                final CheckpointLsns lastCheckpointData = node2CheckpointData.get("primary");
                firstLogLSN = Math.min(lastCheckpointData.getSystemRedoLSN(),
                        oldestUndoLSN);
            } else {
                // for incremental backups, start with the local fully synced
                // LSN
                firstLogLSN = server.getLogManager().getLocalAckLSN();
                // An acknowledged LSN of zero is taken as having no earlier backup to build on, so
                // the incremental backup is refused before any header is written.
                if (firstLogLSN == 0) {
                    throw new MinetraException(
                            100,
                            messages.getMessage(3));
                }
                // An incremental header carries each node's last acknowledged LSN; on restore,
                // verifyCheckpoint requires it to equal the LSN the previous restore's trailer
                // stored.
                config.writeFederationHeader(incremental, standalone,
                        node2LastBackupLSN, libsToSkip);
            }

            final Map<String, Long> node2LSN = Maps.newLinkedHashMap();
            // The end point of the primary's first pass is recorded so the post-backup pass can
            // continue from it.
            long lastLogLSN = server.getNextLSN();
            node2LSN.put(
                    "primary",
                    new Long(lastLogLSN));

            // pre-backup
            config.backupLog("primary", firstLogLSN,
                    lastLogLSN);

            // The primary was copied above with its own start point, so this loop handles only the
            // other nodes.
            for (final String node : allNodes) {
                if ("primary".equals(node)) {
                    continue;
                }

                // Other nodes use their own redo/undo minimum on a full backup and their own
                // acknowledged LSN on an incremental one, with the same zero check.
                if (!incremental) {
                    final CheckpointLsns checkpointData = node2CheckpointData.get(node);
                    final long oldestUndoLSN = server.getOldestUndoLSNFor(node);
                    firstLogLSN = Math.min(checkpointData.getSystemRedoLSN(),
                            oldestUndoLSN);
                } else {
                    // for incremental backups, start with the local fully
                    // synced LSN
                    final Long lastLSN = node2LastBackupLSN.get(node);
                    firstLogLSN = lastLSN.longValue();
                    if (firstLogLSN == 0) {
                        throw new MinetraException(
                                100,
                                messages.getMessage(3));
                    }

                }
                lastLogLSN = server.getNextLSN(node);

                node2LSN.put(node, new Long(lastLogLSN));

                // backup
                config.backupLog(node, firstLogLSN, lastLogLSN);
            }

            // Holds each node's final end LSN; it goes into the trailer and, unless standalone,
            // becomes each node's acknowledged LSN.
            final Map<String, Long> node2LSN2 = Maps.newLinkedHashMap();
            // Under the structure lock, the log tail written since the first pass and the
            // bootstrap are captured together, so the restored bootstrap matches the restored log
            // end.
            synchronized (server.getStructureLock()) {
                // post-backup
                for (final String node : allNodes) {
                    // Every node in allNodes needs an entry from the earlier passes, or unboxing
                    // the missing value throws NullPointerException.
                    firstLogLSN = node2LSN.get(node).longValue();
                    lastLogLSN = server.getNextLSN(node);
                    node2LSN2.put(node, new Long(lastLogLSN));

                    // backupLog rounds this start down to its page, so this chunk may rewrite the
                    // last page of the earlier chunk; restore writes both at the same offsets, so
                    // the later bytes win.
                    config.backupLog(node, firstLogLSN, lastLogLSN);
                }

                config.writeBootstrap();
            }

            for (final String node : allNodes) {
                server.forceLogOn(node);
            }

            // The trailer carries node2LSN2, the post-backup end of each node, which restore
            // writes into the node's checkpoint file at offset 8.
            config.writeTrailer(node2LSN2);

            // wrap up
            if ((options & 4) == 0) {
                // Without bit 2, each node's log is truncated at the earlier of its redo/undo
                // minimum and the backed-up end; an online LSN of 5000 and an end of 8000 truncate
                // at 5000.
                if ((options & 2) == 0) {
                    // truncate the logs of all servers
                    for (final String node : allNodes) {
                        // truncate log at min LSN
                        final long oldestUndoLSN = server.getOldestUndoLSNFor(node);
                        final CheckpointLsns checkpointData = server.getCheckpointDataFor(node);
                        final long onlineLSN = Math.min(
                                checkpointData.getSystemRedoLSN(),
                                oldestUndoLSN);
                        lastLogLSN = node2LSN2.get(node).longValue();
                        final long truncateLSN = Math.min(onlineLSN, lastLogLSN);
                        server.truncateLogOn(node, truncateLSN);
                    }
                }

                // Storing the backed-up end as each node's acknowledged LSN makes it the start
                // point and header LSN of the next incremental backup; standalone backups skip
                // this and leave that chain unchanged.
                for (final String node : allNodes) {
                    lastLogLSN = node2LSN2.get(node).longValue();
                    server.getLogManager().setAckLSN(node, lastLogLSN);
                }
            }
        } finally {
            server.disconnectRemotes();
        }
    }

    /**
     * Reads one backup stream from a channel and either describes or restores it. Header parsing
     * sets the format version, flags, per-node log directories and open checkpoint files;
     * data-block methods then write files and log chunks into mapped paths, and the trailer
     * methods finish the checkpoint files. Several fields hold the current node's log path, log
     * directory or checkpoint file and are reassigned as each entry or block is handled, so
     * methods must be called in stream order.
     */
    private static final class BackupReader {
        private final ReadableByteChannel channel;
        private final ByteBuffer buffer;
        /**
         * Starts as the caller's target bootstrap; when null it is set from the path stored in the
         * backup, and every relative path is resolved against its directory.
         */
        private String bootstrapPath;
        private final MinetraFederationFactoryIf.PathMapper pathMapper;
        /**
         * Current log path; per-node values replace it while headers and log blocks are handled,
         * and PathRewritingFilter writes it into log elements.
         */
        private String logPath;
        private File logDir;
        /**
         * Checkpoint file currently open; closeCheckpoint closes it and clears the field.
         */
        private RandomAccessFile checkpointFile;
        /**
         * Canonical paths of data files, either written by this restore or listed by a bootstrap
         * handler; in a full restore, whatever is still here after the bootstrap rewrite is
         * deleted.
         */
        private final Set<String> restoredFiles = Sets.newLinkedHashSet();
        /**
         * Node name to canonical log directory, filled from the bootstrap's log elements and used
         * to find nodes whose checkpoint flag bit 0x2 is clear.
         */
        private final Map<String, String> nodeLogPaths = Maps.newHashMap();
        private RandomAccessFile lockFile;
        private FileLock fileLock;
        /**
         * Database name to segment id to (state, reserved flag, binding node names), built by
         * BootstrapHandler.
         */
        private final Map<String, Map<String, Triple<SegmentState, Boolean, Set<String>>>> segmentInfoByDatabase = Maps.newHashMap();

        private int formatVersion;
        /**
         * Node name to restore log path, taken from the version 3 header after path mapping.
         */
        private final Map<String, String> nodeLogDirs = Maps.newHashMap();
        /**
         * Checkpoint files opened per node during header handling and kept open until applyTrailer
         * writes the last LSN into each.
         */
        private final Map<String, RandomAccessFile> nodeCheckpointFiles = Maps.newHashMap();
        /**
         * Marks nodes whose old log files were already deleted in this full restore, so deletion
         * happens only before each node's first chunk.
         */
        private final Map<String, Boolean> nodeDirCleaned = Maps.newHashMap();

        private boolean incremental;
        private boolean standalone;
        private String backupType;
        private Date backupDate;
        private long firstLsn;
        private String database;
        private BackupInfo.LibraryInfo[] libraries;
        private Collection<String> librariesToRestore;
        private Collection<String> requiredSegments;
        /**
         * Database:library-path keys, read from the header, of libraries the backup left out;
         * stays empty for streams that list none.
         */
        private Collection<String> skippedLibraries = Sets.newHashSet();
        private final MinetraRestoreCallbackIf restoreCallback;
        private int pageSize;
        /**
         * Canonical paths of log files already written in this restore, so a further chunk for the
         * same file adds to it instead of replacing it.
         */
        private final Collection<String> restoredFilePaths = Sets.newLinkedHashSet();

        /**
         * Bootstrap path, mapper and callback may all be null; with a null callback, existing
         * files are never overwritten.
         */
        private BackupReader(final ReadableByteChannel chan,
                final String bsFile,
                final MinetraFederationFactoryIf.PathMapper mp,
                final MinetraRestoreCallbackIf cb) {
            this.buffer = ByteBuffer.allocateDirect(BLOCK_SIZE);
            this.channel = chan;
            this.bootstrapPath = bsFile;
            this.pathMapper = mp;
            this.restoreCallback = cb;
        }

        /**
         * The id file stores a log id as its first long, and a different value fails; a missing
         * file is accepted only when the expected id is 0.
         */
        private void verifyIdFile(final File idFile, final long logId)
                throws IOException {
            if (idFile.isFile()) {
                final RandomAccessFile idRaf = new RandomAccessFile(idFile, "r");
                long directoryId = 0;
                try {
                    directoryId = idRaf.readLong();
                } finally {
                    idRaf.close();
                }

                if (directoryId != logId) {
                    throw new MinetraException(
                            100,
                            messages.getMessage(2));
                }
            } else if (logId != 0) {
                throw new FileNotFoundException(idFile.getAbsolutePath());
            }
        }

        /**
         * Opens a node's checkpoint file for an incremental restore and leaves it open in
         * checkpointFile. The file must carry restore flag bit 1 at offset 16 and, at offset 8,
         * exactly the LSN from this backup's header.
         */
        private void verifyCheckpoint(final File checkpointFile, final long lsn)
                throws IOException {
            if (!checkpointFile.isFile()) {
                throw new FileNotFoundException(
                        checkpointFile.getAbsolutePath());
            }
            this.checkpointFile = new RandomAccessFile(checkpointFile, "rw");
            long restoreFlag = 0;
            // A file shorter than 24 bytes has no flag word and is treated as flag 0, so it fails
            // the check below.
            if (this.checkpointFile.length() >= 24) {
                this.checkpointFile.seek(16);
                restoreFlag = this.checkpointFile.readLong();
            }
            if ((restoreFlag & 1) == 0) {
                throw new MinetraException(
                        100,
                        messages.getMessage(6));
            }

            this.checkpointFile.seek(8);
            final long prevLSN = this.checkpointFile.readLong();

            // Offset 8 holds the end LSN the previous restore's trailer wrote, and the header
            // carries the acknowledged LSN the previous backup set to that same end. If the last
            // restore stored 12000, only an incremental whose header says 12000 passes, so an
            // increment that was skipped or applied twice is refused.
            if (lsn != prevLSN) {
                throw new MinetraException(
                        100,
                        "Incremental backup restored out of order");
            }
        }

        /**
         * Writes a new id file holding logId; an existing one is replaced only when the callback
         * allows it, and a failed delete or create raises an IOException with the matching message
         * code.
         */
        void createIdFile(final File idFile, final long logId)
                throws IOException {
            if (idFile.exists()) {
                if ((this.restoreCallback == null)
                        || !this.restoreCallback.overwrite(idFile.getCanonicalPath())) {
                    throw new IOException(
                            MessageFormatter.format(
                                    10003,
                                    idFile.getAbsolutePath()));
                }
                if (!idFile.delete()) {
                    throw new IOException(
                            MessageFormatter.format(
                                    10006,
                                    idFile.getAbsolutePath()));
                }
            }
            if (idFile.createNewFile()) {
                final RandomAccessFile idRaf = new RandomAccessFile(idFile, "rw");
                try {
                    idRaf.writeLong(logId);
                } finally {
                    idRaf.close();
                }
            } else {
                throw new IOException(
                        MessageFormatter.format(
                                10005,
                                idFile.getAbsolutePath()));
            }
        }

        /**
         * Creates the checkpoint file for a full restore as three longs: the backup LSN at offset
         * 0, zero at offset 8 for the trailer to replace, and 1 at offset 16, the restore flag
         * verifyCheckpoint looks for. The file stays open in checkpointFile for the trailer.
         */
        void createCheckpointFile(final File checkpointFile, final long lsn)
                throws IOException {
            if (checkpointFile.exists()) {
                if ((this.restoreCallback == null)
                        || !this.restoreCallback.overwrite(checkpointFile.getCanonicalPath())) {
                    throw new IOException(
                            MessageFormatter.format(
                                    10003,
                                    checkpointFile.getAbsolutePath()));
                }
                if (!checkpointFile.delete()) {
                    throw new IOException(
                            MessageFormatter.format(
                                    10006,
                                    checkpointFile.getAbsolutePath()));
                }
            }
            if (checkpointFile.createNewFile()) {
                this.checkpointFile = new RandomAccessFile(checkpointFile, "rw");
                this.checkpointFile.seek(0);
                this.checkpointFile.writeLong(lsn);
                this.checkpointFile.writeLong(0);
                this.checkpointFile.writeLong(1);
            } else {
                throw new IOException(
                        MessageFormatter.format(
                                10005,
                                checkpointFile.getAbsolutePath()));
            }
        }

        /**
         * Handles the rest of a version 2 header, which names a single log. An incremental restore
         * verifies the id file, checkpoint and bootstrap; a full restore prepares directories and
         * creates new id and checkpoint files.
         */
        private void readFederationHeader(final DataInputStream header)
                throws IOException {
            final long lsn = header.readLong();
            final String origBootstrap = header.readUTF();
            final String origLogPath = header.readUTF();
            final long logId = header.readLong();

            // A target given by the caller takes precedence; the stored original is used only when
            // none was given, and it also fixes the base for relative paths.
            if (this.bootstrapPath == null) {
                this.bootstrapPath = origBootstrap;
            }

            // Determine the log path to restore to
            this.logPath = this.pathMapper == null ? origLogPath : this.pathMapper.getPath(
                    origLogPath, null, null);
            // resolvePath turns a null or empty log path into the bootstrap's directory.
            this.logDir = resolvePath(this.logPath);

            final File bootstrapFile = new File(this.bootstrapPath);
            final File idFile = new File(this.logDir, "minetra_id.log");
            final File checkpointFile = new File(this.logDir,
                    "minetra_checkpoint.log");

            // An incremental restore builds on an earlier one, so the bootstrap must already
            // exist; loadBootstrap also locks it for the rest of the restore.
            if (this.incremental) {
                // Check that bootstrap exists
                if (!bootstrapFile.isFile()) {
                    throw new FileNotFoundException(messages.format(
                            1,
                            bootstrapFile.getAbsolutePath()));
                }

                verifyIdFile(idFile, logId);
                verifyCheckpoint(checkpointFile, lsn);
                loadBootstrap(bootstrapFile);
            } else {
                // check directory
                final File bootstrapDir = resolvePath(null);
                // resolvePath(null) yields the bootstrap's parent directory, which is null for a
                // bare file name.
                if (bootstrapDir != null) {
                    ensureDirectory(bootstrapDir);
                }

                // check bootstrap
                if (bootstrapFile.exists()) {
                    // Unlike readNodeHeaders, this version 2 path does not ask the callback and
                    // refuses any existing bootstrap.
                    throw new IOException(
                            MessageFormatter.format(
                                    10003,
                                    this.bootstrapPath));
                }

                // check log dir
                if (this.logDir != null) {
                    ensureDirectory(this.logDir);
                }

                createIdFile(idFile, logId);
                createCheckpointFile(checkpointFile, lsn);
            }
        }

        /**
         * Fails only when the path is absent and cannot be created; an existing path is accepted
         * without checking that it is a directory.
         */
        private static void ensureDirectory(final File dirTmp)
                throws IOException {
            if (!dirTmp.exists() && !dirTmp.mkdirs()) {
                throw new IOException(
                        MessageFormatter.format(
                                10005,
                                dirTmp.getAbsolutePath()));
            }
        }

        /**
         * Handles the node list of a version 3 header. It settles the bootstrap target, then for
         * each node maps its log path, records it in nodeLogDirs, and either verifies the existing
         * id and checkpoint files (incremental) or creates new ones (full). Each checkpoint file
         * is kept open in nodeCheckpointFiles.
         */
        private void readNodeHeaders(final DataInputStream header)
                throws IOException {

            final String origBootstrap = header.readUTF();

            if (bootstrapPath == null) {
                bootstrapPath = origBootstrap;
            }

            final File bootstrapFile = new File(bootstrapPath);

            // An incremental restore needs the existing bootstrap, which loadBootstrap parses and
            // locks; a full restore makes way for the bootstrap block by deleting any existing
            // bootstrap, but only with the callback's consent.
            if (incremental) {
                // Check that the bootstrap exists
                if (!bootstrapFile.isFile()) {
                    throw new FileNotFoundException(messages.format(
                            1,
                            bootstrapFile.getAbsolutePath()));
                }
                loadBootstrap(bootstrapFile);
            } else {
                // Make the bootstrap dir
                File bootstrapDir = resolvePath(null);
                if (bootstrapDir != null) {
                    ensureDirectory(bootstrapDir);
                }

                // check bootstrap
                if (bootstrapFile.exists()) {
                    if ((this.restoreCallback == null)
                            || !this.restoreCallback.overwrite(bootstrapFile.getCanonicalPath())) {
                        throw new IOException(
                                MessageFormatter.format(
                                        10003,
                                        this.bootstrapPath));
                    }

                    if (!bootstrapFile.delete()) {
                        throw new IOException(
                                MessageFormatter.format(
                                        10006,
                                        bootstrapFile.getAbsolutePath()));
                    }
                }
            }

            // Read the nodes
            int numberOfNodes = header.readInt();
            boolean firstPass = true;
            while (numberOfNodes-- > 0) {
                final String nodeName = header.readUTF();
                final long lsn = header.readLong();
                // The LSN of the first node listed becomes firstLsn, which getBackupInfo reports
                // as the backup LSN.
                if (firstPass) {
                    firstPass = false;
                    this.firstLsn = lsn;
                }
                final String origLogPath = header.readUTF();
                final long logId = header.readLong();

                // Remember the log path of each node
                this.logPath = this.pathMapper == null ? origLogPath : this.pathMapper.getPath(
                        origLogPath, null, null);
                // logPath and logDir end up holding the last node's values; restoreLogData later
                // looks each node up in nodeLogDirs instead.
                this.logDir = resolvePath(this.logPath);
                this.nodeLogDirs.put(nodeName, this.logPath);

                final File idFile = new File(this.logDir,
                        "minetra_id.log");
                final File checkpointFile = new File(this.logDir,
                        "minetra_checkpoint.log");

                if (incremental) {
                    // verify that all is in order
                    verifyIdFile(idFile, logId);
                    verifyCheckpoint(checkpointFile, lsn);
                    // verifyCheckpoint leaves the opened file in checkpointFile; storing it per
                    // node keeps it open while the field is reused for the next node.
                    this.nodeCheckpointFiles.put(nodeName, this.checkpointFile);
                } else {

                    // Any failure to create the directory surfaces when createIdFile creates its
                    // file below.
                    if (this.logDir != null) {
                        this.logDir.mkdirs();
                    }

                    createIdFile(idFile, logId);
                    createCheckpointFile(checkpointFile, lsn);
                    this.nodeCheckpointFiles.put(nodeName, this.checkpointFile);
                }
            }
        }

        /**
         * Reads the first header block and its common prefix: the marker, the format version and,
         * from version 3 on, the backup type, creation date and, for non-library backups, the
         * standalone flag. Returns the stream positioned at the type-specific fields.
         */
        private DataInputStream readHeader(final boolean restore)
                throws IOException {
            // Read header
            final DataInputStream header = readHeaderBlock();
            final long magic = header.readLong();

            if (magic != MAGIC) {
                throw new MinetraException(
                        100,
                        messages.getMessage(4));
            }

            this.formatVersion = header.readInt();

            // Version 2 headers have no type or date, so they are accepted only for restore;
            // describing one through getBackupInfo fails with code 9628.
            if (this.formatVersion > MINETRA_BACKUP_VERSION_V2) {
                this.backupType = header.readUTF();
                this.backupDate = new Date(header.readLong());
                if (!this.backupType.equals("library")) {
                    this.standalone = header.readBoolean();
                }
            } else {
                if (!restore) {
                    throw new MinetraException(
                            9628);
                }
            }

            return header;
        }

        /**
         * readBody depends on the formatVersion that readHeader sets, so the two must run in this
         * order.
         */
        private void readHeaderAndApply(final boolean restore)
                throws IOException {
            final DataInputStream header = readHeader(restore);
            readBody(header, restore);
        }

        /**
         * Deletes every file in the directory whose name matches the log-file pattern and leaves
         * other files in place; a null, missing or non-directory path is ignored.
         */
        private void deleteOldLogFiles(final File file) throws IOException {
            if (file == null || !file.exists() || !file.isDirectory()) {
                return;
            }
            file.setWritable(true);
            // Delete the existing log files
            final File[] files = file.listFiles();
            for (final File file1 : files) {
                // The pattern requires exactly ten digits between the fixed prefix and the .log
                // suffix.
                if (file1.getName().matches("xhive_(\\d{10}).log")) {
                    if (!file1.delete()) {
                        throw new MinetraException(
                                9636,
                                file1.getCanonicalPath());
                    }
                }
            }
        }

        /**
         * Parses the rest of a federation header. Above version 2 only version 3 is accepted: it
         * reads the skipped library keys, passes over the page size, reads the incremental flag,
         * then either handles the node list for restore or only picks out the first node's LSN for
         * description.
         */
        private void readBody(final DataInputStream header,
                final boolean restore)
                throws IOException {
            if (this.formatVersion > MINETRA_BACKUP_VERSION_V2) {
                if (this.formatVersion != MINETRA_BACKUP_VERSION) {
                    throw new MinetraException(
                            100,
                            messages.formatWithArgs(5, new Object[] {
                                    Integer.valueOf(MINETRA_BACKUP_VERSION),
                                    Integer.valueOf(this.formatVersion) }));
                }

                int numberOfLibs = header.readInt();
                this.skippedLibraries = Sets.newHashSet();
                while (numberOfLibs-- > 0) {
                    this.skippedLibraries.add(header.readUTF());
                }

                header.readInt(); // This value is not needed
                this.incremental = header.readBoolean();

                if (restore) {
                    readNodeHeaders(header);
                } else {
                    // For description only the first node's LSN is needed; the remaining fields
                    // stay unread in the header's own byte array, which leaves the channel
                    // position unaffected.
                    header.readUTF(); // bootstrap path is not needed
                    if (header.readInt() > 0) {
                        header.readUTF(); // node name is not needed
                        this.firstLsn = header.readLong();
                    }
                }
            } else if (this.formatVersion == MINETRA_BACKUP_VERSION_V2) {
                // Version 2 puts the page size and incremental flag before the single-log fields
                // that readFederationHeader reads.
                header.readInt(); // this value is not needed
                this.incremental = header.readBoolean();
                readFederationHeader(header);
            } else {
                throw new MinetraException(
                        100,
                        messages.formatWithArgs(5, new Object[] {
                                Integer.valueOf(MINETRA_BACKUP_VERSION_V2),
                                Integer.valueOf(this.formatVersion) }));
            }
        }

        /**
         * Entry point for library restore: reads the common header, accepts only versions 3 and 4,
         * then parses the library body and returns the number of files the header announces.
         */
        int restoreLibraries(final boolean restore,
                final Collection<String> librariesToRestore)
                throws IOException {
            final DataInputStream header = readHeader(restore);

            if (this.formatVersion < MINETRA_BACKUP_VERSION
                    || this.formatVersion > MINETRA_BACKUP_LIBRARY_VERSION) {
                throw new MinetraException(
                        100,
                        messages.formatWithArgs(5, new Object[] {
                                MINETRA_BACKUP_LIBRARY_VERSION + " or "
                                        + MINETRA_BACKUP_VERSION,
                                Integer.valueOf(this.formatVersion) }));
            }
            return readLibraryBody(header, restore, librariesToRestore);
        }

        /**
         * Parses a library body with no per-library sections: file count, backup LSN, an unused
         * text and, for restore, the log id and path, database, '*'-joined segment ids and
         * bootstrap path. On restore it checks the existing log's id, requires the checkpoint LSN
         * at offset 0 to be no lower than the backup LSN, then loads the bootstrap segments.
         */
        int readFederationBody(final DataInputStream header,
                final boolean restore)
                throws IOException {
            final int numberOfFiles = header.readInt();

            this.firstLsn = header.readLong();

            header.readUTF(); // this value is not needed

            if (restore) {
                final long logId = header.readLong();
                final String origLogPath = header.readUTF();

                this.logPath = this.pathMapper == null ? origLogPath : this.pathMapper.getPath(
                        origLogPath, null, null);
                this.logDir = resolvePath(this.logPath);
                final File idFile = new File(this.logDir,
                        "minetra_id.log");
                final File checkpointFile = new File(this.logDir,
                        "minetra_checkpoint.log");

                // verify that all is in order
                verifyIdFile(idFile, logId);

                if (!checkpointFile.isFile()) {
                    throw new FileNotFoundException(
                            checkpointFile.getAbsolutePath());
                }
                this.checkpointFile = new RandomAccessFile(checkpointFile, "rw");
                try {
                    this.checkpointFile.seek(0);
                    final long prevLSN = this.checkpointFile.readLong();

                    // A checkpoint holding 8000 accepts a backup LSN of 7000 or 8000 but refuses
                    // 9000 with code 9006.
                    if (this.firstLsn > prevLSN) {
                        throw new MinetraException(
                                9006);
                    }
                } finally {
                    // The checkpoint file is only read here, so it is closed right away, even on
                    // failure.
                    closeCheckpoint();
                }
                this.database = header.readUTF();
                final int numberOfSegments = header.readInt();
                final String segmentIdsString = header.readUTF();
                // Ids are joined with '*'; "s1*s2*s3" yields three ids, and a stored count other
                // than 3 fails with code 9004.
                final String segments[] = segmentIdsString.split("\\*");
                if (numberOfSegments != segments.length) {
                    throw new MinetraException(
                            9004,
                            String.valueOf(numberOfSegments),
                            String.valueOf(segments.length));
                }

                final String origBootstrap = header.readUTF();

                if (bootstrapPath == null) {
                    bootstrapPath = origBootstrap;
                }

                final File bootstrapFile = new File(bootstrapPath);

                // Check that the bootstrap exists
                if (!bootstrapFile.isFile()) {
                    throw new FileNotFoundException(messages.format(
                            1,
                            bootstrapFile.getAbsolutePath()));
                }

                loadBootstrapSegments(bootstrapFile);
                if (!this.segmentInfoByDatabase.containsKey(this.database)) {
                    throw new MinetraException(
                            9003,
                            this.database, this.bootstrapPath);
                }

                // check that the segments exist
                for (final String segmentId : segments) {
                    if (!this.segmentInfoByDatabase.containsKey(segmentId)) {
                        throw new MinetraException(
                                9005, segmentId,
                                this.bootstrapPath);
                    }
                }
            }
            return numberOfFiles;
        }

        /**
         * Parses a version 3 or 4 library header into libraries, librariesToRestore and
         * requiredSegments, and returns the announced file count. On restore it also checks that
         * the bootstrap knows the database and refuses when a node with flag bit 0x2 clear binds
         * any participating segment. It then records each binding node's checkpoint LSN in that
         * node's checkpoint file.
         */
        int readLibraryBody(final DataInputStream header,
                final boolean restore,
                final Collection<String> passedLibrariesToRestore)
                throws IOException {

            Set<String> librariesToRestore = null;
            // A null or empty request means every library; a copy is made so that names can be
            // removed as they are found and any leftovers reported.
            if (passedLibrariesToRestore != null && !passedLibrariesToRestore.isEmpty()) {
                librariesToRestore = new HashSet<String>(
                        passedLibrariesToRestore);
            }

            if (this.formatVersion >= MINETRA_BACKUP_VERSION) {
                this.database = header.readUTF();

                // Kept only so readBackupInfo can report it.
                this.pageSize = header.readInt();

                final String origBootstrap = header.readUTF();
                int numberOfLibs = header.readInt();
                this.libraries = new BackupInfo.LibraryInfo[numberOfLibs];
                this.librariesToRestore = Sets.newLinkedHashSet();
                this.requiredSegments = Sets.newLinkedHashSet();

                if (this.bootstrapPath == null) {
                    this.bootstrapPath = origBootstrap;
                }

                int index = 0;
                // Restore only the requested libraries
                while (numberOfLibs-- > 0) {
                    final BackupInfo.LibraryInfo libraryInfo = new BackupInfo.LibraryInfo();
                    libraryInfo.libraryPath = header.readUTF();
                    libraryInfo.libraryDependencies = Sets.newLinkedHashSet();

                    // Only version 4 lists segment ids per library; for version 3 the dependencies
                    // stay empty, and segments come from the single string read later.
                    if (this.formatVersion == MINETRA_BACKUP_LIBRARY_VERSION) {
                        int segmentCount = header.readInt();
                        while (segmentCount-- > 0) {
                            libraryInfo.libraryDependencies.add(header.readUTF());
                        }
                    }
                    libraryInfo.bindingServers = Sets.newLinkedHashSet();

                    int bindingCount = header.readInt();

                    while (bindingCount-- > 0) {
                        final BackupInfo.BindingServerInfo bindingServerInfo = new BackupInfo.BindingServerInfo();
                        bindingServerInfo.nodeName = header.readUTF();
                        bindingServerInfo.checkpointLSN = header.readLong();
                        // This field receives the log id written by writeLibraryHeader and is
                        // compared against the id file below.
                        bindingServerInfo.logPosition = header.readLong();

                        final String origLogPath = header.readUTF();
                        final String logPath = this.pathMapper == null ? origLogPath
                                : this.pathMapper.getPath(origLogPath, null, null);

                        // Keeps the mapped log directory as a canonical path; it is resolved again
                        // below to find the node's id and checkpoint files.
                        bindingServerInfo.address = resolvePath(logPath).getCanonicalPath();

                        libraryInfo.bindingServers.add(bindingServerInfo);
                    }
                    this.libraries[index++] = libraryInfo;

                    // Libraries are kept in header order; with a request list, only the requested
                    // ones go into librariesToRestore and only their dependencies become required.
                    if (librariesToRestore != null) {
                        // Check if the restore library list contains the
                        // current library
                        if (librariesToRestore.remove(libraryInfo.libraryPath)) {
                            this.librariesToRestore.add(libraryInfo.libraryPath);
                            // Version 3 has no per-library dependencies, so required segments come
                            // only from version 4 headers.
                            if (this.formatVersion != MINETRA_BACKUP_VERSION) {
                                this.requiredSegments.addAll(libraryInfo.libraryDependencies);
                            }
                        }
                    } else {
                        if (this.formatVersion != MINETRA_BACKUP_VERSION) {
                            this.requiredSegments.addAll(libraryInfo.libraryDependencies);
                        }
                    }
                }

                // If any names remain in the set, we couldn't find the
                // referenced Library. Raise an Exception.
                if (librariesToRestore != null && librariesToRestore.size() > 0) {
                    throw new MinetraException(
                            9629,
                            librariesToRestore.toString());
                }

                // Total count that the writer summed across all libraries.
                final int numberOfFiles = header.readInt();

                // Version 3 lists the segment ids in a single string
                final Set<String> segments = Sets.newLinkedHashSet();
                if (this.formatVersion == MINETRA_BACKUP_VERSION) {
                    final int numberOfSegments = header.readInt();
                    final String segmentIdsString = header.readUTF();
                    segments.addAll(Arrays.asList(segmentIdsString.split("\\*")));

                    // The count is compared with the set's size, so a repeated id in the string
                    // also fails with 9004.
                    if (numberOfSegments != segments.size()) {
                        throw new MinetraException(
                                9004,
                                String.valueOf(numberOfSegments),
                                String.valueOf(segments.size()));
                    }
                }

                // The restore checks run only after the whole header is read, so an unknown
                // library name fails before any file is touched.
                if (restore) {
                    // Check that the bootstrap exists and knows the database
                    final File bootstrapFile = new File(this.bootstrapPath);
                    if (!bootstrapFile.isFile()) {
                        throw new FileNotFoundException(messages.format(
                                1,
                                bootstrapFile.getAbsolutePath()));
                    }

                    loadBootstrapSegments(bootstrapFile);
                    if (!this.segmentInfoByDatabase.containsKey(this.database)) {
                        throw new MinetraException(
                                9003,
                                this.database, this.bootstrapPath);
                    }

                    // Find the nodes that were not shut down cleanly
                    final Set<String> limboNodes = Sets.newLinkedHashSet();

                    // loadBootstrapSegments has just filled nodeLogPaths from the bootstrap's log
                    // elements.
                    for (final Map.Entry<String, String> entry : this.nodeLogPaths.entrySet()) {
                        final File checkpointFile = new File(entry.getValue(),
                                "minetra_checkpoint.log");
                        final RandomAccessFile raf = new RandomAccessFile(
                                checkpointFile, "r");
                        // The flag word is the third long, at byte 16; a node with bit 0x2 clear
                        // is counted as a limbo node.
                        raf.seek(2 * 8); // flag offset
                        final long flags = LogManager.readLong(raf);
                        raf.close();
                        if ((flags & 0x2) == 0) {
                            limboNodes.add(entry.getKey());
                        }
                    }

                    final Set<String> limboNodesWithParticipatingSegments = Sets.newLinkedHashSet();
                    // Version 3 checks the segments from the header string; version 4 checks the
                    // dependencies of the libraries being restored.
                    final Collection<String> segmentsToCheck = this.formatVersion == MINETRA_BACKUP_VERSION ? segments
                            : this.requiredSegments;
                    for (final String segmentId : segmentsToCheck) {
                        final Triple<SegmentState, Boolean, Set<String>> segmentInfo = segmentInfoByDatabase.get(this.database).get(
                                segmentId);

                        if (segmentInfo == null) {
                            throw new MinetraException(
                                    9005,
                                    segmentId, this.bootstrapPath);
                        }

                        // Reserved, detached and detach-point segments do not count; only limbo
                        // nodes that bind an active segment block the restore.
                        if (limboNodes.size() != 0
                                && (segmentInfo.first != SegmentState.DETACH_POINT
                                        && segmentInfo.first != SegmentState.DETACHED && !segmentInfo.second)) {
                            limboNodesWithParticipatingSegments.addAll(Sets.intersection(
                                    limboNodes, segmentInfo.third));
                        }
                    }

                    if (limboNodesWithParticipatingSegments.size() != 0) {
                        throw new MinetraException(
                                9007,
                                "Cannot restore the library(ies) until cleanly shutting down the server(s): "
                                        + limboNodesWithParticipatingSegments.toString()
                                        + " Do a start and shutdown if the server is not running.");
                    }

                    // Every library in the header is handled here, not only the requested ones.
                    for (final BackupInfo.LibraryInfo libraryInfo : this.libraries) {
                        for (final BackupInfo.BindingServerInfo bindingServerInfo : libraryInfo.bindingServers) {
                            // Verify paths and id's
                            final long ckptLSN1 = bindingServerInfo.checkpointLSN;
                            // logPosition holds the log id, and address holds the canonical log
                            // directory taken from the header.
                            final long logId = bindingServerInfo.logPosition;
                            this.logDir = resolvePath(bindingServerInfo.address);

                            final File idFile = new File(this.logDir,
                                    "minetra_id.log");
                            final File checkpointFile = new File(this.logDir,
                                    "minetra_checkpoint.log");
                            verifyIdFile(idFile, logId);

                            if (!checkpointFile.isFile()) {
                                throw new FileNotFoundException(
                                        checkpointFile.getAbsolutePath());
                            }
                            this.checkpointFile = new RandomAccessFile(
                                    checkpointFile, "rw");

                            try {
                                this.checkpointFile.seek(0);
                                final long prevLSN = LogManager.readLong(this.checkpointFile);

                                // Nothing is recorded when the backup's checkpoint LSN is at or
                                // below the LSN at offset 0.
                                if (ckptLSN1 > prevLSN) {
                                    /*
                                     * Record the backup's checkpoint LSN
                                     * unless a later one is already recorded.
                                     */
                                    if (this.checkpointFile.length() >= 32) {
                                        // Offset 24 holds a checkpoint LSN recorded by a restore.
                                        // With 5000 at offset 0 and a backup LSN of 8000, a stored
                                        // 9000 is kept and a stored 7000 is replaced by 8000.
                                        this.checkpointFile.seek(3 * 8);
                                        final long restoreCkptLSN = LogManager.readLong(this.checkpointFile);
                                        if (restoreCkptLSN >= ckptLSN1) {
                                            // Moves on to the next binding node; the finally block
                                            // still closes the checkpoint file.
                                            continue;
                                        }
                                    }
                                    this.checkpointFile.seek(3 * 8);
                                    LogManager.writeLong(this.checkpointFile,
                                            ckptLSN1);
                                }
                            } finally {
                                closeCheckpoint();
                            }
                        }
                    }
                }

                return numberOfFiles;
            } else {
                return readFederationBody(header, restore);
            }
        }

        /**
         * Reads only the header and turns it into a BackupInfo. Library backups report database,
         * page size and included libraries. Federation backups are typed incremental, standalone
         * or federation from the header flags and report the first node's LSN and, unless
         * incremental, the skipped libraries.
         */
        private BackupInfo readBackupInfo() throws IOException {
            final DataInputStream header = readHeader(false);
            BackupInfo backupInfo;

            if (this.backupType.equals("library")) {
                readLibraryBody(header, false, null);
                backupInfo = new BackupInfo(
                        MinetraBackupInfoIf.BackupType.LIBRARY);
            } else {
                // restore is false, so nothing on disk is checked or created.
                readBody(header, false);

                if (this.incremental) {
                    backupInfo = new BackupInfo(
                            MinetraBackupInfoIf.BackupType.INCREMENTAL);
                } else if (this.standalone) {
                    backupInfo = new BackupInfo(
                            MinetraBackupInfoIf.BackupType.STANDALONE);
                } else {
                    backupInfo = new BackupInfo(
                            MinetraBackupInfoIf.BackupType.FEDERATION);
                }
            }

            backupInfo.setCreationTime(this.backupDate);

            if (this.backupType.equals("library")) {
                backupInfo.setDatabase(this.database);
                backupInfo.setPageSize(this.pageSize);
                backupInfo.setIncludedLibraries(this.libraries);
            } else {
                backupInfo.setBackupLSN(this.firstLsn);
                if (backupInfo.getBackupType() != MinetraBackupInfoIf.BackupType.INCREMENTAL) {
                    backupInfo.setExcludedLibraries(this.skippedLibraries);
                }
            }
            return backupInfo;
        }

        /**
         * Absolute paths are kept, and a relative one is placed under the bootstrap's directory; a
         * null or empty path yields that directory itself. When the bootstrap path has no parent,
         * that result is null, and a relative path stays relative to the working directory.
         */
        private File resolvePath(final String path) {
            if (path != null && !"".equals(path)) {
                final File pathfile = new File(path);
                if (pathfile.isAbsolute()) {
                    return pathfile;
                }
                final File bsdir = new File(this.bootstrapPath).getParentFile();
                return new File(bsdir, path);
            }
            return new File(this.bootstrapPath).getParentFile();
        }

        /**
         * Parses the file with SAX into the handler; parse errors become code 8000, parser setup
         * errors become code 2, and the stream is closed in every case.
         */
        private void parseXml(final File file, final ContentHandler handler)
                throws IOException {
            final InputStream input = new FileInputStream(file);
            try {
                final SAXParserFactory factory = SAXParserFactory.newInstance();
                // Do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                final SAXParser parser = factory.newSAXParser();
                final XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(handler);
                final InputSource source = new InputSource(input);
                reader.parse(source);
            } catch (final SAXException e) {
                throw new MinetraException(8000,
                        e, "parse error");
            } catch (final ParserConfigurationException e) {
                throw new MinetraException(
                        2, e);
            } finally {
                input.close();
            }
        }

        /**
         * Parsing first checks that every live data file listed exists; only then is the bootstrap
         * locked, and the lock holds until unlockBootstrap.
         */
        private void loadBootstrap(final File file) throws IOException {
            parseXml(file, new SegmentScanHandler());
            lockBootstrap(file);
        }

        /**
         * Fills segmentInfoByDatabase, nodeLogPaths and restoredFiles from the bootstrap without
         * locking it.
         */
        private void loadBootstrapSegments(final File file)
                throws IOException {
            parseXml(file, new BootstrapHandler());
        }

        /**
         * Reads exactly min(capacity, length) bytes into the buffer, looping over short reads, and
         * leaves it rewound with that many bytes available; if the channel ends first,
         * EOFException is raised. Callers loop on the returned count: 600000 bytes take pieces of
         * 262144, 262144 and 75712.
         */
        private int fillBuffer(final long length)
                throws IOException {
            final int copy = (int) Math.min(buffer.capacity(), length);
            this.buffer.rewind().limit(copy);

            do {
                if (this.channel.read(this.buffer) < 0) {
                    throw new EOFException(messages.getMessage(7));
                }
            } while (buffer.hasRemaining());
            this.buffer.rewind();

            return copy;
        }

        /**
         * Reads a block written by writeHeader. The stored length includes its own 4 bytes, and
         * the whole padded remainder is consumed, leaving the channel at the next block. The
         * returned stream reads a copied array, so it stays valid after the buffer is reused.
         */
        private DataInputStream readHeaderBlock() throws IOException {
            final int length = readInt() - 4;

            // Blocks shorter than 16 bytes are rejected, and anything larger than the buffer
            // cannot have been written as a single block.
            if (length < 16 || length > buffer.capacity()) {
                throw new MinetraException(
                        100,
                        "Invalid header block size, this is not a federation backup file "
                                + length + " " + buffer.capacity());
            }

            fillBuffer(length);

            final byte[] header = new byte[length];
            this.buffer.get(header);
            final ByteArrayInputStream input = new ByteArrayInputStream(header);
            return new DataInputStream(input);
        }

        /**
         * Reads a big-endian int through the shared buffer, replacing whatever the buffer held.
         */
        private int readInt() throws IOException {
            this.fillBuffer(4);
            return this.buffer.getInt();
        }

        /**
         * Presents the next len bytes of the channel as an InputStream for the XML transformer,
         * refilling the reader's shared buffer on demand. It never pulls more than len bytes from
         * the channel, and nothing else may use the buffer while it is in use.
         */
        private final class BlockInputStream extends InputStream {
            private long remaining;

            private BlockInputStream(final long len) throws IOException {
                this.remaining = len;
                // An empty limit forces the first refill to load data.
                FederationBackup.BackupReader.this.buffer.limit(0);
                this.refill();
            }

            /**
             * Returns true while bytes remain either in the buffer or still unread on the channel;
             * remaining counts only bytes not yet pulled from the channel.
             */
            private boolean refill() throws IOException {
                if (FederationBackup.BackupReader.this.buffer.hasRemaining()) {
                    return true;
                }
                if (this.remaining <= 0) {
                    return false;
                }
                this.remaining -= FederationBackup.BackupReader.this.fillBuffer(this.remaining);
                return true;
            }

            @Override
            public int read() throws IOException {
                if (!this.refill()) {
                    return -1;
                }

                return FederationBackup.BackupReader.this.buffer.get() & 0xff;
            }

            @Override
            public int read(final byte[] bytes, final int off, final int len)
                    throws IOException {
                // The last test catches int overflow of off + len.
                if (off < 0 || off > bytes.length || len < 0
                        || off + len > bytes.length || off + len < 0) {
                    throw new IndexOutOfBoundsException();
                }
                if (len == 0) {
                    return 0;
                }

                if (!this.refill()) {
                    return -1;
                }

                final int copy = Math.min(len,
                        FederationBackup.BackupReader.this.buffer.remaining());
                FederationBackup.BackupReader.this.buffer.get(bytes, off, copy);
                return copy;
            }

            @Override
            public int available() {
                return FederationBackup.BackupReader.this.buffer.remaining();
            }
        }

        /**
         * Streams length bytes from the backup channel into the file starting at offset, one
         * buffer fill at a time. Content outside the range is kept, so several chunks can build up
         * one file.
         */
        private void copyFromChannel(final RandomAccessFile raf,
                final long offset,
                long length) throws IOException {
            final FileChannel fileChannel = raf.getChannel();
            fileChannel.position(offset);

            long len = length;
            while (len > 0) {
                len -= fillBuffer(len);
                // fillBuffer left the buffer rewound, so it is written from position zero to its
                // limit.
                fileChannel.write(buffer);
            }
        }

        /**
         * Reads and discards length bytes so that the next block header lines up.
         */
        private void skipBytes(long length) throws IOException {
            while (length > 0) {
                length -= fillBuffer(length);
            }
        }

        /**
         * Reads one file block's fields and either skips its bytes or writes them to the mapped
         * location, returning the segment id in both cases. The file id is discarded; the mapper
         * receives the original directory together with database and segment id. The canonical
         * path of each written file is added to restoredFiles.
         */
        private String restoreFile(final DataInputStream header,
                final boolean skip)
                throws IOException {
            header.readInt(); // this value is not needed.
            final long length = header.readLong();
            final String origPath = header.readBoolean() ? header.readUTF()
                    : null;
            final String name = header.readUTF();
            final String databaseName = header.readUTF();
            final String segmentId = header.readUTF();

            if (skip) {
                skipBytes(length);
            } else {
                // With no mapper the original directory is reused; a null directory leaves a bare
                // name, which resolvePath places under the bootstrap's directory.
                final String path = this.pathMapper == null ? origPath
                        : this.pathMapper.getPath(origPath, databaseName,
                                segmentId);
                final String fullname = path == null ? name : new File(path,
                        name).getPath();
                final File file = resolvePath(fullname);

                // Remove the file if already exists
                if (file.exists() && (this.restoreCallback != null)
                        && this.restoreCallback.overwrite(file.getCanonicalPath())) {
                    // Reached only when the file exists and the callback approves the overwrite.
                    if (!file.delete()) {
                        throw new IOException(
                                MessageFormatter.format(
                                        10006,
                                        file.getAbsolutePath()));
                    }
                }

                // Attempt to create the file
                final File dir = file.getParentFile();
                // Missing parent directories are created before the file itself.
                if (dir != null) {
                    ensureDirectory(dir);
                }
                // createNewFile fails on an existing file; such a file is still accepted when it
                // is empty, otherwise code 10003 stops the restore.
                if (!file.createNewFile() && file.length() > 0) {
                    // An existing empty file may be reused
                    throw new IOException(
                            MessageFormatter.format(
                                    10003,
                                    file.getAbsolutePath()));
                }

                final RandomAccessFile raf = new RandomAccessFile(file, "rw");
                try {
                    copyFromChannel(raf, 0, length);
                } finally {
                    raf.close();
                }
                // Recording the file here lets restoreBootstrap match it against the bootstrap's
                // file entries.
                this.restoredFiles.add(file.getCanonicalPath());
            }
            return segmentId;
        }

        /**
         * Writes a version 2 log chunk: the file number and range go into the single log directory
         * that readFederationHeader set, and an existing file is replaced only with the callback's
         * consent.
         */
        private void restoreLogChunk(final DataInputStream header)
                throws IOException {
            final int fileno = header.readInt();
            final long offset = header.readLong();
            final long length = header.readLong();
            final String name = LogManager.logFileName(fileno);
            final File file = new File(this.logDir, name);
            final RandomAccessFile raf;

            // Remove the file if already exists
            if (file.exists() && (this.restoreCallback != null)
                    && this.restoreCallback.overwrite(file.getCanonicalPath())) {
                if (!file.delete()) {
                    throw new IOException(
                            MessageFormatter.format(
                                    10006,
                                    file.getAbsolutePath()));
                }
            }
            raf = new RandomAccessFile(file, "rw");

            try {
                copyFromChannel(raf, offset, length);
            } finally {
                raf.close();
            }
        }

        /**
         * Writes a log chunk into its log file at the recorded offset; version 3 chunks name their
         * node, whose restore directory comes from nodeLogDirs.
         */
        private void restoreLogData(final DataInputStream header)
                throws IOException {
            if (this.formatVersion <= FederationBackup.MINETRA_BACKUP_VERSION_V2) {
                restoreLogChunk(header);
            } else {
                final String nodeName = header.readUTF();
                final int fileno = header.readInt();
                final long offset = header.readLong();
                final long length = header.readLong();
                final String name = LogManager.logFileName(fileno);

                this.logPath = this.nodeLogDirs.get(nodeName);
                this.logDir = resolvePath(this.logPath);
                final File file = new File(this.logDir, name);
                final RandomAccessFile raf;

                // On a full restore, each node's first chunk clears old log files from its
                // directory so they cannot mix with the restored range; incremental restores
                // extend the existing logs.
                if (!this.incremental
                        && this.nodeDirCleaned.get(nodeName) == null) {
                    deleteOldLogFiles(this.logDir);
                    this.nodeDirCleaned.put(nodeName, true);
                }

                // Remove the file if already exists
                if (!this.incremental
                        && file.exists()
                        && (this.restoreCallback != null)
                        && !this.restoredFilePaths.contains(file.getCanonicalPath())
                        && this.restoreCallback.overwrite(file.getCanonicalPath())) {
                    // Reached only on a full restore, for a file not yet written in this restore,
                    // with the callback's consent; a file an earlier chunk already wrote keeps its
                    // bytes and receives the new range.
                    if (!file.delete()) {
                        throw new IOException(
                                MessageFormatter.format(
                                        10006,
                                        file.getAbsolutePath()));
                    }
                }
                // Recorded before writing, so a later chunk for the same file skips the overwrite
                // check.
                this.restoredFilePaths.add(file.getCanonicalPath());
                raf = new RandomAccessFile(file, "rw");

                try {
                    copyFromChannel(raf, offset, length);
                } finally {
                    raf.close();
                }
            }
        }

        /**
         * Walks the file groups in header order, one per library, each ended by an end-of-files
         * block. Files of libraries not in librariesToRestore are read past rather than written;
         * any other block type inside a group fails.
         */
        private void restoreLibraryFiles() throws IOException {

            for (final BackupInfo.LibraryInfo libraryInfo : this.libraries) {
                boolean skip = false;
                // librariesToRestore is empty when no library was requested, so every library is
                // then restored.
                if (this.librariesToRestore.size() > 0
                        && !this.librariesToRestore.contains(libraryInfo.libraryPath)) {
                    skip = true;
                }
                final Set<String> librarySegments = Sets.newLinkedHashSet();

                DataInputStream header = readHeaderBlock();
                int type = header.readUnsignedByte();

                while (type != FEDBACKUP_ONLINE_ENDFILES) {
                    switch (type) {
                    case FEDBACKUP_ONLINE_FILE:
                        final String segmentId = restoreFile(header, skip);
                        librarySegments.add(segmentId);
                        header = readHeaderBlock();
                        type = header.readUnsignedByte();
                        break;
                    default:
                        throw new IOException(
                                "Unexpected file type " + type + " in backup data");
                    }
                }
            }
        }

        /**
         * Replaces the bootstrap on a full restore. The stored XML is streamed through
         * PathRewritingFilter into a .new file, data files the new bootstrap does not reference
         * are deleted, the lock is released, the current file becomes .old and the .new file takes
         * its name. An incremental restore skips the block's bytes and keeps the existing
         * bootstrap.
         */
        private void restoreBootstrap(final DataInputStream header)
                throws IOException {

            final long length = header.readLong();

            if (this.incremental) {
                skipBytes(length);
                return;
            }
            // The stream pulls no more than the block's length from the channel, so the trailer
            // that follows begins where the stream ends.
            final InputStream input = new BlockInputStream(length);
            // Written beside the target, so the current bootstrap is untouched until the rewrite
            // has succeeded.
            final File newfile = new File(this.bootstrapPath + ".new");
            final OutputStream output = new FileOutputStream(newfile);

            try {
                final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                // Do not resolve external entities
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                final SAXParser parser = parserFactory.newSAXParser();
                final XMLReader reader = parser.getXMLReader();

                // The filter sits between the parser and an identity transformer and rewrites path
                // attributes as events pass through.
                final XMLReader bootstrapReader = new PathRewritingFilter(
                        reader);
                final InputSource inputSource = new InputSource(input);
                final Source source = new SAXSource(bootstrapReader,
                        inputSource);
                final Result result = new StreamResult(output);
                final TransformerFactory transformerFactory = TransformerFactory.newInstance();
                final Transformer transformer = transformerFactory.newTransformer();
                transformer.transform(source, result);
            } catch (final ParserConfigurationException e) {
                throw new MinetraException(
                        2, e);
            } catch (final TransformerException e) {
                throw new MinetraException(
                        2, e);
            } catch (final SAXException e) {
                throw new MinetraException(8000,
                        e, "parse error");
            } finally {
                output.close();
            }

            // Delete the files that the restored bootstrap does not refer to
            for (final String canonicalPath : this.restoredFiles) {
                // By now the filter has removed every entry the new bootstrap lists, so only
                // unreferenced files remain here.
                final File file = new File(canonicalPath);
                if (!file.delete()) {
                    throw new IOException(
                            MessageFormatter.format(
                                    10006,
                                    file.getAbsolutePath()));
                }
            }

            // The lock is released before the renames.
            unlockBootstrap();
            final File currentfile = new File(this.bootstrapPath);
            // An existing .old is deleted first so the rename has a free target.
            if (currentfile.isFile()) {
                final File oldfile = new File(this.bootstrapPath + ".old");
                if (oldfile.exists() && !oldfile.delete()) {
                    throw new IOException(
                            MessageFormatter.format(
                                    10006,
                                    oldfile.getAbsolutePath()));
                }
                if (!currentfile.renameTo(oldfile)) {
                    throw new IOException(
                            MessageFormatter.formatWithArgs(
                                    10002,
                                    new String[] {
                                            currentfile.getAbsolutePath(),
                                            oldfile.getAbsolutePath() }));
                }
            }

            // Put the new bootstrap in place
            if (!newfile.renameTo(currentfile)) {
                // If this rename fails after the previous one succeeded, the prior bootstrap
                // remains available as .old.
                throw new IOException(
                        MessageFormatter.formatWithArgs(
                                10002,
                                new String[] { newfile.getAbsolutePath(),
                                        currentfile.getAbsolutePath() }));
            }
        }

        /**
         * A version 2 trailer is not framed as a block: it is 16 raw bytes, the last log LSN
         * followed by the marker. For a federation restore the LSN goes to offset 8 of the
         * checkpoint file left open by readFederationHeader, which is then closed.
         */
        void applyTrailerV2(final boolean library) throws IOException {
            // Read the trailer
            this.fillBuffer(2 * 8);
            final long lastLogLSN = this.buffer.getLong();
            final long magic = buffer.getLong();

            if (magic != MAGIC) {
                throw new MinetraException(
                        100,
                        messages.getMessage(4));
            }
            if (!library) {
                try {
                    this.checkpointFile.seek(1 * 8);
                    this.checkpointFile.writeLong(lastLogLSN);
                } finally {
                    closeCheckpoint();
                }
            }
        }

        /**
         * Applies the LastLsn for the nodes that were involved.
         * 
         * @param library
         *            true when restoring libraries
         * @throws IOException
         */
        void applyTrailer(final boolean library) throws IOException {

            // Versions up to 2 use the raw trailer; newer ones use a framed block.
            if (formatVersion <= MINETRA_BACKUP_VERSION_V2) {
                applyTrailerV2(library);
            } else {
                // Read the trailer
                final DataInputStream trailer = readHeaderBlock();
                // The marker confirms that the stream ended at the expected place.
                final long magic = trailer.readLong();

                if (magic != MAGIC) {
                    throw new MinetraException(
                            100,
                            messages.getMessage(4));
                }

                // A library restore only checks the marker; the node entries in its trailer are
                // not read.
                if (!library) {
                    int numberOfNodes = trailer.readInt();
                    while (numberOfNodes-- > 0) {
                        final String nodeName = trailer.readUTF();
                        final long lastLogLSN = trailer.readLong();

                        try {
                            // Each listed node needs a checkpoint file opened by readNodeHeaders;
                            // it is routed through the shared field so closeCheckpoint closes it
                            // after the write.
                            this.checkpointFile = this.nodeCheckpointFiles.get(nodeName);
                            this.checkpointFile.seek(1 * 8); // offset to
                                                             // backupLSN
                            this.checkpointFile.writeLong(lastLogLSN);
                        } finally {
                            closeCheckpoint();
                        }
                    }
                }
            }
        }

        /**
         * Takes an exclusive lock on the first byte of a .lock file next to the bootstrap's
         * canonical path; failure to obtain it raises code 300.
         */
        private void lockBootstrap(final File file) throws IOException {
            final File lockFile = new File(file.getCanonicalPath() + ".lock");
            if (!lockFile.createNewFile()) {
                assert lockFile.exists();
            }
            this.lockFile = new RandomAccessFile(lockFile, "rw");
            try {
                // tryLock returns null when another process holds the lock and throws
                // OverlappingFileLockException when this JVM already holds it; both cases end in
                // code 300.
                fileLock = this.lockFile.getChannel().tryLock(0, 1, false);
            } catch (final OverlappingFileLockException e) {
                throw new MinetraException(
                        300,
                        file.getAbsolutePath());
            }

            if (fileLock == null) {
                throw new MinetraException(
                        300,
                        file.getAbsolutePath());
            }
        }

        /**
         * Releases the lock and closes the lock file; each field is cleared first, so repeated
         * calls, as from the finally blocks, do nothing.
         */
        private void unlockBootstrap() throws IOException {
            if (fileLock != null) {
                final FileLock lock = fileLock;
                fileLock = null;
                lock.release();
            }

            if (this.lockFile != null) {
                final RandomAccessFile file = this.lockFile;
                this.lockFile = null;
                file.close();
            }
        }

        /**
         * Closes and forgets the open checkpoint file; a second call does nothing.
         */
        private void closeCheckpoint() throws IOException {
            if (this.checkpointFile != null) {
                this.checkpointFile.close();
                this.checkpointFile = null;
            }
        }

        /**
         * Collects from the bootstrap, in document order, each node's log directory, every file
         * path and, per database, the state, reserved flag and binding node names of each segment.
         * It relies on nesting: a log follows its node, a segment follows its database, and a
         * binding-server follows its segment.
         */
        private final class BootstrapHandler extends DefaultHandler {
            private String nodeName;
            private String databaseName;
            private String segment;

            @Override
            public void startElement(final String uri, final String localName,
                    final String qName,
                    final Attributes attrs) {
                if ("node".equals(qName)) {
                    this.nodeName = attrs.getValue("name");
                } else if ("log".equals(qName)) {
                    try {
                        FederationBackup.BackupReader.this.nodeLogPaths.put(this.nodeName, resolvePath(
                                attrs.getValue("path")).getCanonicalPath());
                    } catch (final IOException e) {
                        throw new MinetraException(
                                2006,
                                e);
                    }
                } else if ("file".equals(qName)) {
                    try {
                        FederationBackup.BackupReader.this.restoredFiles.add(resolvePath(
                                attrs.getValue("path")).getCanonicalPath());
                    } catch (final IOException e) {
                        throw new MinetraException(
                                2006,
                                e);
                    }
                } else if ("segment".equals(qName)) {
                    this.segment = attrs.getValue("id");
                    // State attributes are lower case in the XML and are upper-cased to match enum
                    // names; an unknown state throws IllegalArgumentException.
                    final SegmentState state = SegmentState.valueOf(attrs.getValue(
                            "state").toUpperCase());
                    final boolean reserved = Boolean.parseBoolean(attrs.getValue("reserved"));

                    final Set<String> emptySet = Sets.newLinkedHashSet();

                    // A segment that appears before any database element has no map here and
                    // throws NullPointerException.
                    FederationBackup.BackupReader.this.segmentInfoByDatabase.get(this.databaseName).put(
                            this.segment, new Triple<SegmentState, Boolean, Set<String>>(state, reserved,
                                    emptySet));
                } else if ("binding-server".equals(qName)) {
                    FederationBackup.BackupReader.this.segmentInfoByDatabase.get(this.databaseName).get(
                            this.segment).third.add(attrs.getValue("name"));
                } else if ("database".equals(qName)) {
                    this.databaseName = attrs.getValue("name");
                    final Map<String, Triple<SegmentState, Boolean, Set<String>>> emptyMap = Maps.newHashMap();
                    FederationBackup.BackupReader.this.segmentInfoByDatabase.put(this.databaseName,
                            emptyMap);
                }
            }
        }

        /**
         * Used before an incremental restore: every file of a segment that is neither at a detach
         * point nor detached must exist, and its canonical path is collected.
         */
        private final class SegmentScanHandler extends DefaultHandler {
            /**
             * Cleared at a detached segment's start tag and set again at its end tag, so it
             * applies only to the files nested inside that segment.
             */
            private boolean segmentLive = true;

            @Override
            public void startElement(final String uri, final String localName,
                    final String qName,
                    final Attributes attrs) {
                if ("segment".equals(qName)) {
                    // Skip segments that are detached or in detach state
                    if (attrs.getValue("state").equals(
                            SegmentState.DETACH_POINT.toString().toLowerCase())
                            || attrs.getValue("state").equals(
                                    SegmentState.DETACHED.toString().toLowerCase())) {
                        this.segmentLive = false;
                    }
                } else if ("file".equals(qName) && this.segmentLive) {
                    try {
                        final String fullname = attrs.getValue("path");
                        final File file = resolvePath(fullname);

                        // A listed live file that is missing stops the parse with code 2006.
                        if (!file.isFile()) {
                            throw new FileNotFoundException(
                                    file.getAbsolutePath());
                        }

                        FederationBackup.BackupReader.this.restoredFiles.add(file.getCanonicalPath());
                    } catch (final IOException e) {
                        throw new MinetraException(
                                2006,
                                e);
                    }
                }
            }

            @Override
            public void endElement(final String uri, final String localName,
                    final String qName)
                    throws SAXException {
                if ("segment".equals(qName)) {
                    this.segmentLive = true;
                }
            }
        }

        /**
         * XML filter that writes resolved path into restored file and log
         * elements.
         */
        private final class PathRewritingFilter extends XMLFilterImpl {
            /**
             * Name of the enclosing database element, passed to the mapper for file paths.
             */
            private String databaseName;
            private String segmentId;
            /**
             * False for detachable segments at a detach point or detached; their missing files are
             * not created.
             */
            private boolean restorableSegment;
            /**
             * True when the segment's library key is among skippedLibraries; an existing file of
             * such a segment is kept unchanged.
             */
            private boolean libraryRequested;

            private PathRewritingFilter(final XMLReader parent) {
                super(parent);
            }

            /**
             * Copies the attributes with the path value replaced; an element without a path
             * attribute fails with code 8000.
             */
            private Attributes withPath(final Attributes attrs, final String path) {
                final AttributesImpl impl = new AttributesImpl(attrs);
                final int index = impl.getIndex("path");
                if (index == -1) {
                    throw new MinetraException(
                            8000,
                            MessageFormatter.getMessage(10100));
                }
                impl.setValue(index, path);
                return impl;
            }

            /**
             * Rewrites path attributes while the backed-up bootstrap is copied: log elements
             * receive the restore log path, file elements their mapped path, and files of
             * restorable segments that the backup did not contain are created empty. All other
             * elements pass through unchanged, while database and segment elements update the
             * context for the files that follow.
             */
            @Override
            public void startElement(final String uri, final String localName,
                    final String qName,
                    final Attributes attrs) throws SAXException {

                // Use the restored log path of the current node
                if (FederationBackup.BackupReader.this.formatVersion == FederationBackup.MINETRA_BACKUP_VERSION
                        && "node".equals(qName)) {
                    // In version 3 each node's log element receives that node's restore directory;
                    // in version 2, logPath stays the single directory from the header.
                    final String nodeName = attrs.getValue("name");
                    FederationBackup.BackupReader.this.logPath = FederationBackup.BackupReader.this.nodeLogDirs.get(nodeName);
                }

                final Attributes newAttrs;
                if ("log".equals(qName)) {
                    newAttrs = withPath(attrs,
                            FederationBackup.BackupReader.this.logPath);
                } else if ("file".equals(qName)) {
                    try {
                        final String origFullname = attrs.getValue("path");
                        final File origFullnameFile = new File(origFullname);
                        final String origPath = origFullnameFile.getParent();
                        final String name = origFullnameFile.getName();
                        // The mapper receives the same original directory, database and segment id
                        // as in restoreFile, so both compute the same path for a file that was in
                        // the backup.
                        final String path = FederationBackup.BackupReader.this.pathMapper == null ? origPath
                                : FederationBackup.BackupReader.this.pathMapper.getPath(
                                        origPath, this.databaseName,
                                        this.segmentId);
                        final String fullname = path == null ? name
                                : new File(path, name).getPath();
                        final File file = resolvePath(fullname);
                        // Removing a restored file here protects it from the deletion that follows
                        // the transform; a file that was not restored is created if its segment is
                        // restorable.
                        if (!FederationBackup.BackupReader.this.restoredFiles.remove(file.getCanonicalPath())
                                && this.restorableSegment) {
                            // Create the file of a restorable segment that
                            // the backup did not contain
                            final File dir = file.getParentFile();
                            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                                throw new IOException(
                                        MessageFormatter.format(
                                                10005,
                                                dir.getAbsolutePath()));
                            }

                            if (file.exists()) {
                                // For a library excluded from the backup, an existing file is kept
                                // as is; otherwise it is replaced by an empty file only with the
                                // callback's consent, else code 10003.
                                if (!this.libraryRequested) {
                                    if ((FederationBackup.BackupReader.this.restoreCallback != null)
                                            && FederationBackup.BackupReader.this.restoreCallback.overwrite(file.getCanonicalPath())) {
                                        if (!file.delete()) {
                                            throw new IOException(
                                                    MessageFormatter.format(
                                                            10006,
                                                            file.getAbsolutePath()));
                                        }
                                        // Try to recreate
                                        if (!file.createNewFile()) {
                                            throw new IOException(
                                                    MessageFormatter.format(
                                                            10005,
                                                            file.getAbsolutePath()));
                                        }
                                    } else {
                                        throw new IOException(
                                                MessageFormatter.format(
                                                        10003,
                                                        file.getAbsolutePath()));
                                    }
                                } // else don't change anything
                            } else if (!file.createNewFile()) {
                                throw new IOException(
                                        MessageFormatter.format(
                                                10005,
                                                file.getAbsolutePath()));
                            }
                        }

                        // The element receives the mapped, possibly relative, path rather than the
                        // resolved one, so relative paths stay relative to the bootstrap.
                        newAttrs = withPath(attrs, fullname);
                    } catch (final IOException e) {
                        throw new MinetraException(
                                2006, e);
                    }
                } else {
                    if ("database".equals(qName)) {
                        this.databaseName = attrs.getValue("name");
                    } else if ("segment".equals(qName)) {
                        // Every segment element resets both flags, and only detachable segments
                        // can change them.
                        this.restorableSegment = true;
                        this.libraryRequested = false;
                        this.segmentId = attrs.getValue("id");
                        // Check if segment id is part of a detached segment
                        final String usage = attrs.getValue("usage");

                        if (usage.equals(SegmentUsage.DETACHABLE.toString().toLowerCase())
                                || usage.equals(SegmentUsage.DETACHABLE_ROOT.toString().toLowerCase())) {

                            if (attrs.getValue("state").equals(
                                    SegmentState.DETACH_POINT.toString().toLowerCase())
                                    || attrs.getValue("state").equals(
                                            SegmentState.DETACHED.toString().toLowerCase())) {
                                this.restorableSegment = false;
                            } else {
                                // Get the library-path information + databaseName
                                final String libPath = attrs.getValue("library-path");
                                assert (libPath != null);
                                // Builds the key with libraryKey, so it matches the form
                                // backupFederation wrote into the header.
                                if (FederationBackup.BackupReader.this.skippedLibraries.contains(libraryKey(
                                        this.databaseName, libPath))) {
                                    this.libraryRequested = true;
                                }
                            }
                        }
                    }
                    newAttrs = attrs;
                }
                // Every start event is forwarded, changed or not, so the output document stays
                // complete.
                getContentHandler().startElement(uri, localName, qName, newAttrs);
            }
        }
    }

    /**
     * Describes a backup from its header alone; with no bootstrap, mapper or callback given,
     * nothing on disk is checked. Cleanup runs even if parsing fails.
     */
    static BackupInfo getBackupInfo(final ReadableByteChannel in)
            throws IOException {
        final BackupReader config = new BackupReader(in, null, null, null);
        try {
            return config.readBackupInfo();
        } finally {
            config.closeCheckpoint();
            config.unlockBootstrap();
        }
    }

    /**
     * Full or incremental federation restore. The header sets up log directories and checkpoint
     * files, then file and log blocks are written until the bootstrap block ends the data, and
     * finally the trailer stores each node's last LSN. The checkpoint file and bootstrap lock are
     * released in every case.
     */
    static void restoreFederation(final ReadableByteChannel in,
            final String bootstrapFilename,
            final MinetraFederationFactoryIf.PathMapper mapper,
            final MinetraRestoreCallbackIf cb) throws IOException {
        final BackupReader config = new BackupReader(in, bootstrapFilename,
                mapper, cb);
        try {
            config.readHeaderAndApply(true);

            int type;
            // File and log blocks may arrive in any order; the bootstrap block always comes last,
            // just before the trailer.
            do {
                final DataInputStream header = config.readHeaderBlock();
                type = header.readUnsignedByte();
                switch (type) {
                case FEDBACKUP_ONLINE_FILE:
                    config.restoreFile(header, false);
                    break;
                case FEDBACKUP_ONLINE_LOGDATA:
                    config.restoreLogData(header);
                    break;
                case FEDBACKUP_ONLINE_BOOTSTRAP:
                    config.restoreBootstrap(header);
                    break;
                default:
                    throw new IOException("Unexpected file type " + type
                            + " in backup data");
                }
            } while (type != FEDBACKUP_ONLINE_BOOTSTRAP);

            // Must follow the bootstrap block, since the trailer comes right after it in the
            // stream.
            config.applyTrailer(false);
        } finally {
            config.closeCheckpoint();
            config.unlockBootstrap();
        }
    }

    /**
     * Library restore: the header is checked and checkpoint LSNs are recorded first, then each
     * library's file group is written or skipped, then the trailer marker is checked. Each step
     * reads the next part of the stream, so the order is fixed.
     */
    static void restoreLibrary(final ReadableByteChannel in,
            final Collection<String> librariesToRestore,
            final String bootstrapFilename,
            final MinetraFederationFactoryIf.PathMapper mapper,
            final MinetraRestoreCallbackIf cb) throws IOException {
        final BackupReader config = new BackupReader(in, bootstrapFilename,
                mapper, cb);
        config.restoreLibraries(true, librariesToRestore);
        config.restoreLibraryFiles();
        config.applyTrailer(true);
    }

    /**
     * Key for a library within a database: "db1" and "/lib/a" give "db1:/lib/a". The backup header
     * and PathRewritingFilter both build it here, so changing the form breaks matching with keys
     * already stored in backup streams.
     */
    static String libraryKey(final String database, final String libPath) {
        return database + ":" + libPath;
    }
}
