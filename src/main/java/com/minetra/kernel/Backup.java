/*
 * Writes federation and library backups to a byte channel and reads them back, restoring data
 * files, per-node log files, the bootstrap XML file and each node's id and checkpoint files. Every
 * header, including each per-file header, is written as a page-padded block whose first int gives
 * its length, and a file's raw bytes follow its header directly. A stream is a backup header, then
 * data, log and bootstrap blocks (or, for a library backup, per-library runs of data blocks each
 * closed by an end marker), then a trailer. BackupConfig holds the writer state around one shared
 * direct buffer and the output channel. RestoreConfig holds the reader state: bootstrap name, path
 * mapper, open checkpoint files and the restored data file paths that the bootstrap rewrite
 * consults. On restore the header must be read first, because it fixes the format, incremental
 * flag, bootstrap location and log directories that every later block relies on.
 */
package com.minetra.kernel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.BackupInfo;
import com.minetra.core.interfaces.MinetraBackupInfoIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf.PathMapper;
import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraRestoreCallbackIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.error.MinetraException;
import com.minetra.messages.MinetraBackupResources;
import com.minetra.messages.MinetraGeneralError;
import com.minetra.messages.MinetraResources;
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
import java.nio.channels.ClosedChannelException;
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
 * The backup/restore functions.
 *
 */
public final class Backup {

    /**
     * Written first in every backup header and in the trailer; readers reject a stream whose
     * header or trailer does not start with it.
     */
    private static final long MAGIC = 1214100207936000000L;

    /**
     * Federation header format numbers. Format 2 has a single log path and a raw 16-byte trailer;
     * format 3 adds backup type, creation time, standalone flag, excluded libraries and per-node
     * log data, and is the one this class writes.
     */
    private static final int FEDERATION_FORMAT_VERSION_6_0 = 2;
    private static final int FEDERATION_FORMAT_VERSION_10_0 = 3;
    private static final int CURRENT_FEDERATION_FORMAT_VERSION = FEDERATION_FORMAT_VERSION_10_0;

    // Library backup format version 4 also includes the segment ids of each library
    private static final int LIBRARY_FORMAT_VERSION_9_0 = 2;
    /**
     * On restore only library formats 3 and 4 pass the version check. Format 3 stores the segment
     * ids of the whole backup as one '*'-separated string after the file count; the writer emits
     * format 4.
     */
    private static final int LIBRARY_FORMAT_VERSION_10_0 = 3;
    private static final int LIBRARY_FORMAT_VERSION_10_1 = 4;
    private static final int CURRENT_LIBRARY_FORMAT_VERSION = LIBRARY_FORMAT_VERSION_10_1;

    /**
     * Type byte that opens each block after the backup header; restore dispatches on it, and the
     * federation loop stops after the bootstrap block.
     */
    private static final byte FILETYPE_DATA = 1;
    private static final byte FILETYPE_LOG = 2;
    private static final byte FILETYPE_BOOTSTRAP = 3;
    /**
     * A block of its own carrying only this byte; it closes the run of data blocks of one library
     * in a library backup.
     */
    private static final byte LIBRARY_END_MARKER = 4;

    /**
     * Stored in format 3 and later headers; only the library value changes how the rest of the
     * header is read, for example the standalone flag is then absent.
     */
    private static final String BACKUP_TYPE_FEDERATION = "federation";
    private static final String BACKUP_TYPE_LIBRARY = "library";

    private static final MinetraResources RESOURCES = new MinetraResources(MinetraBackupResources.class.getName());

    private Backup() { }

    /**
     * Writer state for one backup: the server to read from, the destination channel and a direct
     * buffer shared by header blocks and file copies, so its methods must not interleave their use
     * of that buffer.
     */
    private static final class BackupConfig {
        private final LocalServer server;
        /**
         * 256 KiB; each header block, page padding included, must fit in it, and file copies move
         * at most this much per step.
         */
        private final ByteBuffer buf = ByteBuffer.allocateDirect(262144);
        private final WritableByteChannel out;
        /**
         * Consulted only by excludeFile, which accepts null or empty.
         */
        private final Collection<MinetraSegmentIf> segmentsToSkip;

        private BackupConfig(LocalServer server, WritableByteChannel channel, Collection<MinetraSegmentIf> segmentsToSkip) {
            this.server = server;
            this.out = channel;
            this.segmentsToSkip = segmentsToSkip;
        }

        /**
         * Frames a header as one block: a 4-byte total length, the header bytes, then padding up
         * to a whole number of pages. floor((size + 3) / pagesize) + 1 equals the pages needed for
         * size + 4 bytes: with 4096-byte pages a 100-byte header gives 1 page (4096 bytes), a
         * 4092-byte header still 1, and a 4093-byte header 2 pages (8192). readHeader gets past
         * the padding because it copies the whole block and fields are read sequentially.
         */
        private void writeHeader(ByteArrayOutputStream header) throws IOException {
            buf.clear();
            int pagesize = server.getPageSize();
            int pages = ((header.size() + 3) / pagesize) + 1;
            int length = pages * pagesize;
            buf.putInt(length);
            buf.put(header.toByteArray());
            // Raising the limit to the padded length and rewinding exposes the length int, the
            // header and the padding to the write.
            buf.limit(length);
            buf.rewind();
            out.write(buf);
        }

        /**
         * Writes the format-3 federation header in the exact order readHeaderCommonPart and
         * readBackupHeaderContent read it. For each map entry it stores node name, LSN, log
         * directory and log id; the primary's log details come from the server itself, other
         * nodes' from their registered entries. The count written is the server's node count, so
         * the map must hold exactly that many entries for the reader to stay aligned.
         */
        private void createBackupHeader(boolean incremental, boolean standalone, Map<String, Long> node2LSN,
                Collection<String> libsToSkip) throws IOException {
            String bsFile = server.getBootstrapFilename();
            String absoluteBootstrapFile = new File(bsFile).getAbsolutePath();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            data.writeLong(MAGIC);
            data.writeInt(CURRENT_FEDERATION_FORMAT_VERSION);
            data.writeUTF(BACKUP_TYPE_FEDERATION);
            long creationTime = (new Date()).getTime();
            data.writeLong(creationTime);

            data.writeBoolean(standalone);
            data.writeInt(libsToSkip.size());
            for (String libPath : libsToSkip){
                data.writeUTF(libPath);
            }
            data.writeInt(server.getPageSize());
            data.writeBoolean(incremental);
            data.writeUTF(absoluteBootstrapFile);
            data.writeInt(server.getNumberOfNodes());
            for (Map.Entry<String, Long> entry : node2LSN.entrySet()) {
                String node = entry.getKey();
                data.writeUTF(node);
                data.writeLong(entry.getValue());
                if ("primary".equals(node)) {
                    data.writeUTF(server.getLogDirectory());
                    data.writeLong(server.getLogId());
                } else {
                    data.writeUTF(server.getRegisteredNode(node).getLogPath());
                    data.writeLong(server.getRegisteredNode(node).getLogId());
                }
            }
            writeHeader(header);
        }

        /**
         * Writes the format-4 library header: database, page size, absolute bootstrap path, then
         * for each library its path, segment ids and binding nodes with each node's last
         * checkpoint LSN, log id and log path. readLibraryBackupHeaderContent reads the same
         * order, and the trailing int is the sum of getNumberOfFiles over every listed segment.
         */
        void createLibraryBackupHeader(LocalServer server, String database,
                Collection<LibraryBackupInfo> backupInfoSet) throws IOException {
            String bsFile = server.getBootstrapFilename();
            String absoluteBootstrapFile = new File(bsFile).getAbsolutePath();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            data.writeLong(MAGIC);
            data.writeInt(CURRENT_LIBRARY_FORMAT_VERSION);
            data.writeUTF(BACKUP_TYPE_LIBRARY);
            long creationTime = (new Date()).getTime();
            data.writeLong(creationTime);
            data.writeUTF(database);
            data.writeInt(server.getPageSize());
            data.writeUTF(absoluteBootstrapFile);
            data.writeInt(backupInfoSet.size());
            int fileCount = 0;
            for (LibraryBackupInfo libraryBackupInfo : backupInfoSet) {
                data.writeUTF(libraryBackupInfo.libraryPath);
                // The segment ids of the library
                int size = libraryBackupInfo.segmentSet.size();
                data.writeInt(size);
                for (LocalSegment segment : libraryBackupInfo.segmentSet) {
                    fileCount += segment.getNumberOfFiles();
                    data.writeUTF(segment.getId());
                }

                data.writeInt(
                        libraryBackupInfo.bindingNodes.size());
                for (String bindingNode : libraryBackupInfo.bindingNodes) {
                    data.writeUTF(bindingNode);
                    // Checkpoint LSN, log id and log path of each binding node are what a library
                    // restore later verifies and merges into that node's checkpoint file.
                    CheckpointData checkpointData = server.getCheckpointData(bindingNode);
                    data.writeLong(checkpointData.getLastCheckpointLSN());
                    data.writeLong(server.getRegisteredNode(bindingNode).getLogId());
                    data.writeUTF(server.getRegisteredNode(bindingNode).getLogPath());
                }
            }

            data.writeInt(fileCount);
            writeHeader(header);
        }

        /**
         * Copies length bytes starting at offset in buffer-sized chunks, shortening the last chunk
         * by lowering the limit. Each read must fill its chunk, otherwise EOFException is thrown,
         * so the file must hold at least offset plus length bytes. Example: 600 KiB with the 256
         * KiB buffer goes out as 256, 256 and 88 KiB.
         */
        private void copyFileData(RandomAccessFile raf, long offset, long length) throws IOException {
            FileChannel channel = raf.getChannel();
            channel.position(offset);
            long len = length;
            while (len > 0) {
                buf.clear();
                if (len < buf.limit())
                    buf.limit((int) len);
                len -= channel.read(buf);
                if (buf.hasRemaining())
                    throw new EOFException();
                // Rewind rather than flip: after a full read the position equals the limit, so
                // rewinding exposes exactly the chunk just read.
                buf.rewind();
                out.write(buf);
            }
        }

        /**
         * Emits one data block: type, file id, length, optional parent directory, file name,
         * database name and segment id, then the file's raw bytes; restoreDatafile reads the same
         * fields in this order. The length is taken once up front, so the copy covers the file as
         * long as it was at that moment.
         */
        private void backupDatafile(DataFile file, RandomAccessFile raf) throws IOException {
            long length = raf.length();
            String fullname = file.getPath();
            File fullnameFile = new File(fullname);
            String origPath = fullnameFile.getParent();
            String name = fullnameFile.getName();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            data.write(FILETYPE_DATA);
            data.writeInt(file.getFileid());
            data.writeLong(length);
            // A flag precedes the directory because a bare file name has no parent and writeUTF
            // cannot take null.
            data.writeBoolean(origPath != null);
            if (origPath != null)
                data.writeUTF(origPath);
            data.writeUTF(name);
            data.writeUTF(file.getSegment().getDatabase().getName());
            data.writeUTF(file.getSegment().getId());
            writeHeader(header);
            copyFileData(raf, 0, length);
        }

        /**
         * Files of reserved, detach-point and detached segments are always skipped. Otherwise a
         * file is skipped only when a segment in segmentsToSkip matches both its segment id and
         * its database name, since an id alone does not identify a segment across databases.
         */
        boolean excludeFile(DataFile file) {
            boolean result = false;
            if (file.getSegment().isReserved() || file.getSegment().getState() == SegmentState.DETACH_POINT
                    || file.getSegment().getState() == SegmentState.DETACHED) {
                result = true;
            } else if (segmentsToSkip != null && !segmentsToSkip.isEmpty()) {
                for (MinetraSegmentIf seg : segmentsToSkip) {
                    if (file.getSegment().getId().equals(seg.getId())) {
                        String fileDbName = file.getSegment().getDatabase().getName();
                        String segDbName = seg.getDatabase().getName();
                        if (fileDbName.equals(segDbName)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Writes one data block per non-null file; a file for which no backup handle is returned
         * is left out without error, and each handle is closed even when its copy fails.
         */
        private void backupDatafiles(Set<DataFile> files) throws IOException {
            for (DataFile file : files) {
                if (file != null) {
                    RandomAccessFile raf = file.getNewRandomAccessFileForBackup();
                    if (raf != null){
                        try {
                            backupDatafile(file, raf);
                        } finally {
                            raf.close();
                        }
                    }
                }
            }
        }

        /**
         * Lets restoreLibrary find where one library's blocks end and the next library's begin.
         */
        private void writeEndMarker() throws IOException {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            data.write(LIBRARY_END_MARKER);
            writeHeader(header);
        }

        /**
         * Collects all non-excluded server data files before writing any, so an unusable segment
         * aborts with error 9116 before any data block is emitted; the set drops duplicate
         * entries.
         */
        private void backupAllDatafiles() throws IOException {
            DataFile[] files = server.getDatafiles();
            Set<DataFile> filesToBackup = (Set<DataFile>) Sets.newHashSet();
            for (DataFile file : files) {
                if (file != null && !excludeFile(file)) {
                    if (!file.getSegment().isUsable()) {
                        Segment segment = file.getSegment();
                        throw new MinetraException(9116,
                                "Attempt to back up unusable segment " +
                                segment.getId() + " of database " + segment.getDatabase().getName());
                    }
                    filesToBackup.add(file);
                }
            }
            backupDatafiles(filesToBackup);
        }

        // Writes each buffer prefixed with its size, so that its content can be
        // delimited without assuming anything about it.
        private final class WritableChannelWrapper implements WritableByteChannel {
            private boolean open = true;

            /**
             * Writes an int prefix with the number of bytes remaining in src, then loops until src
             * is drained and returns that count. The prefix goes through the shared buffer, so src
             * must be a different buffer.
             */
            public int write(ByteBuffer src) throws IOException {
                if (!isOpen())
                    throw new ClosedChannelException();
                int taskSize = src.remaining();
                writeIntToChannel(taskSize);
                while (src.hasRemaining()) {
                    out.write(src);
                }
                return taskSize;
            }

            /**
             * Only marks the wrapper closed; the underlying channel stays open.
             */
            public void close() throws IOException {
                open = false;
            }

            public boolean isOpen() {
                return open;
            }
        }

        /**
         * Writes a bare 4-byte int through the shared buffer, overwriting whatever it held; flip
         * exposes exactly those four bytes.
         */
        private void writeIntToChannel(int bytesToWrite) throws IOException {
            buf.clear();
            buf.putInt(bytesToWrite);
            buf.flip();
            out.write(buf);
        }

        /**
         * Emits one log block: type, node name, file number, start offset within the file and byte
         * count, then that byte range; restoreLogfile writes the range back at the same offset.
         */
        private void backupSingleLogfile(String nodeName, int fileno, RandomAccessFile raf, long offset, long length) throws IOException {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            data.write(FILETYPE_LOG);
            data.writeUTF(nodeName);
            data.writeInt(fileno);
            data.writeLong(offset);
            data.writeLong(length);
            writeHeader(header);
            copyFileData(raf, offset, length);
        }

        /**
         * Copies one node's log between two LSNs, widened to whole pages, as one block per log
         * file touched. The mask is page size minus one: start rounds firstLogLSN down to a page
         * boundary, and end rounds lastLogLSN up unless it lies exactly 8 bytes into a page, where
         * it is cut back to that page's start. With 4096-byte pages, first 5000 and last 9000 give
         * start 4096 and end 12288; last 8200 gives end 8192. Equal LSNs write nothing.
         */
        private void backupLogfiles(String nodeName, long firstLogLSN, long lastLogLSN) throws IOException {
            if (firstLogLSN == lastLogLSN)
                return;
            // Forcing the log first puts the bytes up to lastLogLSN into the files before they are
            // read.
            server.forceLog(nodeName, lastLogLSN);
            int pagesize = server.getPageSize() - 1;
            long start = firstLogLSN & ~pagesize;
            long end;
            if ((lastLogLSN & pagesize) == 8)
                end = lastLogLSN - 8;
            else
                end = (lastLogLSN + pagesize) & ~pagesize;
            int startfile = LogManager.getFilenoFromLSN(start);
            int endfile = LogManager.getFilenoFromLSN(end);

            // Only the first file starts at the computed start offset and only the last stops at
            // the end offset; files in between are copied whole, and ranges of zero length produce
            // no block.
            for (int fileno = startfile; fileno <= endfile; fileno++) {
                RandomAccessFile raf = server.getLogManager().getRandomAccessFileForBackup(nodeName, fileno);
                try {
                    long offset = (fileno == startfile) ? LogManager.getFilePositionFromLSN(start) : 0;
                    long endoff = (fileno == endfile) ? LogManager.getFilePositionFromLSN(end) : raf.length();
                    long length = endoff - offset;
                    if (length > 0) {
                        backupSingleLogfile(nodeName, fileno, raf, offset, length);
                    }
                } finally {
                    if (raf == null) {
                        throw new MinetraException(2,
                                "Log file " + fileno + " is missing during backup");
                    }
                    raf.close();
                }
            }
        }

        /**
         * Emits the bootstrap block: type and length, then the bootstrap file as it stands at this
         * moment.
         */
        private void backupBootstrapFile() throws IOException {
            RandomAccessFile bootstrapFile = server.getBootstrapFileForBackup();
            long length = bootstrapFile.length();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            data.write(FILETYPE_BOOTSTRAP);
            data.writeLong(length);
            writeHeader(header);
            copyFileData(bootstrapFile, /* offset = */ 0, length);
        }

        /**
         * Writes the trailer block: the magic number and, when a map is given, each node's name
         * with the LSN up to which its log was copied. readTrailer stores those LSNs in the
         * restored checkpoint files; with a null map the block carries only the magic.
         */
        private void createTrailer(Map<String, Long> nodeToLsnMap) throws IOException {
            ByteArrayOutputStream trailer = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(trailer);
            data.writeLong(MAGIC);
            if (nodeToLsnMap != null) {
                data.writeInt(nodeToLsnMap.size());
                for (Map.Entry<String, Long> entry : nodeToLsnMap.entrySet()) {
                    data.writeUTF(entry.getKey());
                    data.writeLong(entry.getValue());
                }
            }

            writeHeader(trailer);
        }
    }

    /**
     * Gathers the data files of all given segments into a set, writes one data block per file and
     * closes the group with the end marker. Each file entry is cast to LocalDatafileRef, so every
     * file of these segments must be of that type.
     */
    private static void backupOneLibrary(BackupConfig config, Collection<LocalSegment> segments) throws IOException {
        Set<DataFile> files = (Set<DataFile>) Sets.newHashSet();
        for (LocalSegment segment : segments) {
            IterableIterator<? extends MinetraFileIf> iterator = segment.getFiles();
            while (iterator.hasNext()) {
                LocalDatafileRef file = (LocalDatafileRef) iterator.next();
                files.add(file.getDataFile());
            }
        }
        config.backupDatafiles(files);
        config.writeEndMarker();
    }

    /**
     * Writes a library backup: the header, one group of blocks per library in the collection's
     * iteration order, then a trailer naming only the primary with its next LSN. No log or
     * bootstrap blocks are written, which is the sequence restoreLibrary reads.
     */
    static void backupLibrary(LocalServer server, WritableByteChannel out, String database,
            Collection<LibraryBackupInfo> backupInfoSet) throws IOException {
        BackupConfig config = new BackupConfig(server, out, /*segmentsToSkip*/ new HashSet<MinetraSegmentIf>());
        config.createLibraryBackupHeader(server, database, backupInfoSet);
        for (LibraryBackupInfo libraryBackupInfo : backupInfoSet) {
            backupOneLibrary(config, libraryBackupInfo.segmentSet);
        }
        long lastLogLSN = server.getLogManager().getNextLSN();
        Map<String, Long> node2LsnMap = (Map<String, Long>) Maps.newHashMap();
        node2LsnMap.put("primary", lastLogLSN);
        config.createTrailer(node2LsnMap);
    }

    /**
     * Backup database segments.
     * Full and Incremental backups are allowed based on options.
     * @param server
     * @param out
     * @param options - options bit mask.
     *    0x1 - incremental backup
     *    0x2 - don't truncate the log
     *    0x4 - standalone backup
     * @param segmentsToSkip segments not to be backed up
     * Note that this will include all databases/segments except those provided in segmentsToSkip
     * @throws IOException
     */
    static void backup(LocalServer server, WritableByteChannel out, int options, Collection<MinetraSegmentIf> segmentsToSkip) throws IOException {
        // The steps run in a fixed order: header, data files (full backup only), a first log pass
        // per node, a second log pass under the configuration lock together with the bootstrap
        // file, then the trailer and optional truncation. Remote sessions are closed whether or
        // not the backup succeeds.
        try {
            BackupConfig config = new BackupConfig(server, out, segmentsToSkip);
            boolean incremental = (options & 0x1) != 0;
            boolean standalone = (options & 0x4) != 0;
            Collection<String> libsToSkip = (Collection<String>) Sets.newHashSet();

            // Linked maps keep the node order of getNodeNames, so the header lists nodes in that
            // order and the restore side takes the first entry's LSN as the backup LSN.
            Map<String, CheckpointData> node2CheckpointData = (Map<String, CheckpointData>) Maps.newLinkedHashMap();
            Map<String, Long> node2LastCheckpointLSN = (Map<String, Long>) Maps.newLinkedHashMap();
            Map<String, Long> node2LastBackupLSN = (Map<String, Long>) Maps.newLinkedHashMap();

            Set<String> allNodes = server.getNodeNames();

            // Checkpoint data and last backup LSN are sampled for every node before anything is
            // written; these values feed both the header and the choice of where each node's log
            // copy begins.
            for (String node : allNodes) {
                CheckpointData checkpointData = server.getCheckpointData(node);
                node2CheckpointData.put(node, checkpointData);
                node2LastCheckpointLSN.put(node, checkpointData.getLastCheckpointLSN());
                node2LastBackupLSN.put(node, server.getLogManager().getLastBackupLSN(node));
            }

            long firstLogLSN;

            if (!incremental) {
                // Only detachable-root segments in the skip list become excluded libraries, keyed
                // as database:libraryPath; restore uses the set to leave files of those libraries
                // alone. An incremental header always lists none.
                for (MinetraSegmentIf seg : segmentsToSkip) {
                    if (seg.getUsage() == SegmentUsage.DETACHABLE_ROOT) {

                        String databaseName = seg.getDatabase().getName();
                        libsToSkip.add(getUniqueLibraryPath(databaseName, seg.getLibraryPath()));
                    }
                }

                config.createBackupHeader(incremental, standalone, node2LastCheckpointLSN, libsToSkip);
                config.backupAllDatafiles();
                long oldestUndoLSN = server.getGloballyOldestUndoLSN();
                // A full backup's primary log copy starts at the lower of the checkpoint's system
                // redo LSN and the oldest undo LSN, so both points lie inside the copied range.
                // Example: redo 12000 and undo 9000 start the copy at 9000.
                firstLogLSN = Math.min(node2CheckpointData.get("primary").getLastCheckpointSystemRedoLSN(), oldestUndoLSN);
            } else {
                // An incremental backup continues from the last backup LSN the log manager holds;
                // 0 means none is recorded and the backup is refused.
                firstLogLSN = server.getLogManager().getLastBackupLSN();
                if (firstLogLSN == 0)
                    throw new MinetraException(100, RESOURCES.getMessage(3));
                // The incremental header carries the last backup LSNs, which verifyCheckpoint
                // matches against offset 8 of each node's restored checkpoint file.
                config.createBackupHeader(incremental, standalone, node2LastBackupLSN, libsToSkip);
            }

            Map<String, Long> node2LSN = (Map<String, Long>) Maps.newLinkedHashMap();
            // The primary is handled before and outside the node loop, which then skips it; each
            // node's end point is kept in node2LSN as the start of the second pass.
            long lastLogLSN = server.getNextLSN();

            node2LSN.put("primary", lastLogLSN);
            config.backupLogfiles("primary", firstLogLSN, lastLogLSN);

            for (String node : allNodes) {
                if ("primary".equals(node)) {
                    continue;
                }
                if (!incremental) {
                    CheckpointData checkpointData = node2CheckpointData.get(node);
                    long oldestUndoLSN = server.getGloballyOldestUndoLSN(node);
                    firstLogLSN = Math.min(checkpointData.getLastCheckpointSystemRedoLSN(), oldestUndoLSN);
                } else {
                    firstLogLSN = node2LastBackupLSN.get(node);
                    if (firstLogLSN == 0)
                        throw new MinetraException(100, RESOURCES.getMessage(3));
                }
                lastLogLSN = server.getNextLSN(node);

                node2LSN.put(node, lastLogLSN);
                config.backupLogfiles(node, firstLogLSN, lastLogLSN);
            }

            // The second pass copies, per node, only what was logged since the first pass ended,
            // and the bootstrap file is copied while the same lock is held. node2LSN2 holds the
            // LSNs that go into the trailer, bound truncation and become the recorded backup
            // point; a node that logged nothing since pass one adds no block.
            Map<String, Long> node2LSN2 = (Map<String, Long>) Maps.newLinkedHashMap();
            synchronized (server.getConfigLock()) {

                for (String node : allNodes) {
                    firstLogLSN = node2LSN.get(node);
                    lastLogLSN = server.getNextLSN(node);

                    node2LSN2.put(node, lastLogLSN);
                    config.backupLogfiles(node, firstLogLSN, lastLogLSN);
                }
                // Backup bootstrap file once done backing up the last log files.
                // This will effectively capture any configuration changes that were made immediately after the backup started.
                config.backupBootstrapFile();
            }
            for (String node : allNodes) {
                server.forceLogUnconditionally(node);
            }
            config.createTrailer(node2LSN2);

            // truncate log files, if needed
            if ((options & 0x4) == 0) {
                // Nothing below runs for a standalone backup, so it neither truncates nor moves
                // the starting point of the next incremental backup. Bit 0x2 suppresses only
                // truncation.
                if ((options & 0x2) == 0) {
                    // Truncate each node's log up to the lower of its online LSN and the backed-up LSN.
                    for (String node : allNodes) {
                        long oldestUndoLSN = server.getGloballyOldestUndoLSN(node);
                        CheckpointData checkpointData = server.getCheckpointData(node);
                        long onlineLSN = Math.min(checkpointData.getLastCheckpointSystemRedoLSN(), oldestUndoLSN);
                        lastLogLSN = node2LSN2.get(node);
                        // Truncation never passes what this backup copied: an online LSN of 20000
                        // and a backed-up LSN of 18000 truncate at 18000.
                        long truncateLSN = Math.min(onlineLSN, lastLogLSN);
                        server.truncateLog(node, truncateLSN);
                    }
                }
                // Record the LSNs up to which a backup has been performed.
                for (String node : allNodes) {
                    lastLogLSN = node2LSN2.get(node);
                    server.getLogManager().setLastBackupLSN(node, lastLogLSN);
                }
            }
        } finally {
            server.closeAllRemoteSessions();
        }
    }

    /**
     * Reader state for one restore or info read. All input goes through a single 256 KiB direct
     * buffer, so headers, file data and the bootstrap stream are consumed strictly in stream
     * order. Besides parsed header values it holds open checkpoint files (the current one plus one
     * per node in format 3), a lock on the bootstrap file during incremental restores, and
     * datafilePaths, which the bootstrap rewrite matches against.
     */
    private static final class RestoreConfig {
        private final ReadableByteChannel in;
        private final ByteBuffer buf = ByteBuffer.allocateDirect(256 * 1024);
        /**
         * Null until the caller supplies it or the header provides it; getFileForPath resolves
         * relative paths against its directory, so it must be set before any log or data path is
         * resolved.
         */
        private String bootstrapFilename;
        private final PathMapper mapper;
        /**
         * Log path and directory of the node being handled; overwritten per node and per log
         * block, so they reflect only the last one set.
         */
        private String logPath;
        private File logDirectory;

        /**
         * The checkpoint file opened last; createCheckpointFile and verifyCheckpoint leave it
         * open, and closeCheckpointFile closes and clears it.
         */
        private RandomAccessFile checkpointRaf;
        /**
         * Canonical data file paths, added from a parsed bootstrap or from each restored file and
         * removed by BootstrapReader as its file elements are met; whatever remains after a full
         * restore's bootstrap rewrite is deleted.
         */
        private final Set<String> datafilePaths = (Set<String>) Sets.newLinkedHashSet();
        /**
         * Node name to canonical log directory, taken from the target bootstrap in a library
         * restore and used for the limbo check.
         */
        private final Map<String, String> logPaths = (Map<String, String>) Maps.newHashMap();
        private RandomAccessFile lockFileRaf;
        private FileLock bootstrapFileLock;
        // Per database: segment id to (state, reserved, binding nodes), read from the bootstrap file
        // for a library restore.
        private final Map<String, Map<String, Triple<SegmentState, Boolean, Set<String>>>> existingSegmentsInfo = (Map<String, Map<String, Triple<SegmentState, Boolean, Set<String>>>>) Maps.newHashMap();
        /**
         * Decides which header, log block and trailer layout is read.
         */
        private int formatVersion;
        /**
         * Node name to mapped log path from a format-3 header; places each node's log blocks and
         * rewrites the log paths in the restored bootstrap.
         */
        private final Map<String, String> node2LogPathMap = (Map<String, String>) Maps.newHashMap();
        /**
         * Per node, the checkpoint file opened during header processing, kept open until the
         * trailer stores that node's final LSN.
         */
        private final Map<String, RandomAccessFile> node2CheckpointFileMap = (Map<String, RandomAccessFile>) Maps.newHashMap();
        /**
         * Nodes whose old log files were already deleted during this full restore, so deletion
         * happens once per node.
         */
        private final Map<String, Boolean> node2LogDirectoryMap = (Map<String, Boolean>) Maps.newHashMap();

        private boolean incremental;
        private boolean standalone;
        private String backupType;
        private Date createTime;
        /**
         * LSN of the first node listed in the header (or the library checkpoint LSN in the older
         * library layout); reported as the backup LSN.
         */
        private long ckptLSN;
        private String database;
        private BackupInfo.LibraryInfo[] libraries;
        // The following set is used for the actual restore of a library
        private Collection<String> libraryRestoreSet;
        // Segment ids of the libraries being restored
        private Collection<String> segmentRestoreSet;
        /**
         * database:libraryPath keys of libraries left out of a full backup; BootstrapReader marks
         * their segments as excluded.
         */
        private Collection<String> excludedLibraries = (Collection<String>) Sets.newHashSet();
        private final MinetraRestoreCallbackIf callback;

        private int pageSize;
        /**
         * Canonical paths of log files already written in this restore, so a file that receives a
         * second block is not deleted again.
         */
        private final Collection<String> recreatedlogFiles = (Collection<String>) Sets.newLinkedHashSet();

        private RestoreConfig(ReadableByteChannel chan, String bsFile, PathMapper mp, MinetraRestoreCallbackIf cb) {
            in = chan;
            bootstrapFilename = bsFile;
            mapper = mp;
            callback = cb;
        }

        /**
         * Checks that the log directory belongs to the backed-up log: the first 8 bytes of the id
         * file must equal logId. A missing id file is accepted only when logId is 0.
         */
        private void verifyLogId(File idFile, long logId) throws IOException {
            if (idFile.isFile()) {
                RandomAccessFile idRaf = new RandomAccessFile(idFile, "r");
                long directoryId;
                try {
                    directoryId = idRaf.readLong();
                } finally {
                    idRaf.close();
                }
                if (directoryId != logId) {
                    throw new MinetraException(100, RESOURCES.getMessage(2));
                }
            } else {
                if (logId != 0)
                    throw new FileNotFoundException(idFile.getAbsolutePath());
            }
        }

        /**
         * Opens a node's checkpoint file for update before an incremental restore. The flags long
         * at offset 16 must have bit 0x01 set, and the long at offset 8, which readTrailer writes
         * at the end of each restore, must equal the LSN the incremental header starts from. A
         * file shorter than 24 bytes counts as flags 0 and is rejected; the file stays open in
         * checkpointRaf for the trailer.
         */
        private void verifyCheckpoint(File checkpointFile, long lsn) throws IOException {
            if (!checkpointFile.isFile())
                throw new FileNotFoundException(checkpointFile.getAbsolutePath());

            checkpointRaf = new RandomAccessFile(checkpointFile, "rw");
            long restoreFlag = 0;
            if (checkpointRaf.length() >= 24) {
                checkpointRaf.seek(16);
                restoreFlag = checkpointRaf.readLong();
            }

            // The node must have been shut down in a consistent state
            if ((restoreFlag & 0x01) == 0) {
                throw new MinetraException(100, RESOURCES.getMessage(6));
            }
            checkpointRaf.seek(8);
            long prevLSN = checkpointRaf.readLong();
            if (lsn != prevLSN) {
                throw new MinetraException(100, "Incremental backup restored out of order");
            }
        }

        /**
         * Creates the id file holding logId as one long; an existing file is replaced only with
         * the callback's consent, otherwise error 10003.
         */
        void createLogIdFile(File idFile, long logId) throws IOException {
            if (idFile.exists()) {
                if (callback == null || !callback.overwrite(idFile.getCanonicalPath()))
                    throw new IOException(MinetraGeneralError.getMessage(10003, idFile.getAbsolutePath()));
                if (!idFile.delete())
                    throw new IOException(MinetraGeneralError.getMessage(10006, idFile.getAbsolutePath()));
            }

            if (!idFile.createNewFile())
                throw new IOException(MinetraGeneralError.getMessage(10005, idFile.getAbsolutePath()));

            RandomAccessFile idRaf = new RandomAccessFile(idFile, "rw");
            try {
                idRaf.writeLong(logId);
            } finally {
                idRaf.close();
            }
        }

        /**
         * Creates a fresh 24-byte checkpoint file: checkpoint LSN at offset 0, last backup LSN at
         * 8 and flags at 16, the layout verifyCheckpoint and readTrailer rely on. The same
         * overwrite rule as the id file applies, and the file is left open in checkpointRaf so the
         * caller can keep it for the trailer.
         */
        void createCheckpointFile(File checkpointFile, long lsn) throws IOException {
            if (checkpointFile.exists()) {
                if (callback == null || !callback.overwrite(checkpointFile.getCanonicalPath()))
                    throw new IOException(MinetraGeneralError.getMessage(10003, checkpointFile.getAbsolutePath()));
                if (!checkpointFile.delete())
                    throw new IOException(MinetraGeneralError.getMessage(10006, checkpointFile.getAbsolutePath()));
            }

            if (!checkpointFile.createNewFile())
                throw new IOException(MinetraGeneralError.getMessage(10005, checkpointFile.getAbsolutePath()));

            checkpointRaf = new RandomAccessFile(checkpointFile, "rw");
            checkpointRaf.seek(0);
            checkpointRaf.writeLong(lsn);
            checkpointRaf.writeLong(0); // last backup LSN
            checkpointRaf.writeLong(1); // flags: consistent state
        }

        /**
         * Reads the rest of a format-2 header: checkpoint LSN, bootstrap path, one log path and
         * log id. The bootstrap name is settled first because getFileForPath resolves the mapped
         * log path against it. An incremental restore needs the existing bootstrap, checks id and
         * checkpoint, then parses and locks it; a full restore refuses an existing bootstrap with
         * no overwrite prompt and creates the log directory, id file and checkpoint file.
         */
        private void readBackupHeaderV2(DataInputStream header) throws IOException {
            long lsn = header.readLong();
            String origBootstrap = header.readUTF();
            String origLogPath = header.readUTF();
            long logId = header.readLong();

            if (bootstrapFilename == null) {
                // only take the bootstrap filename from the backup if not specified by caller
                bootstrapFilename = origBootstrap;
            }
            logPath = (mapper == null) ? origLogPath : mapper.getPath(origLogPath, null, null);
            logDirectory = getFileForPath(logPath);
            File bootstrapFile = new File(bootstrapFilename);
            File idFile = new File(logDirectory, "minetra_id.log");
            File checkpointFile = new File(logDirectory, "minetra_checkpoint.log");

            if (incremental) {
                if (!bootstrapFile.isFile()) {

                    throw new FileNotFoundException(RESOURCES.getMessage(1, bootstrapFile.getAbsolutePath()));

                } else {
                    verifyLogId(idFile, logId);
                    verifyCheckpoint(checkpointFile, lsn);
                    readPreviousBootstrapFile(bootstrapFile);
                }
            } else {
                File bootstrapDir = getFileForPath(null);
                // if bootstrapDir is null, bootstrapFilename is just a file name with no
                // path, so there is no directory to create
                if (bootstrapDir != null)
                    ensureDirectoryExists(bootstrapDir);
                if (bootstrapFile.exists()) {
                    throw new IOException(MinetraGeneralError.getMessage(10003, bootstrapFilename));
                }
                // if logDirectory is null, logPath is just a file name with no
                // path, so there is no directory to create
                if (logDirectory != null)
                    ensureDirectoryExists(logDirectory);
                createLogIdFile(idFile, logId);
                createCheckpointFile(checkpointFile, lsn);
            }
        }

        /**
         * Creates the directory and any parents when missing; an existing path is accepted as it
         * is.
         */
        private static void ensureDirectoryExists(File dirTmp) throws IOException {
            if (!dirTmp.exists()) {
                if (!dirTmp.mkdirs())
                    throw new IOException(MinetraGeneralError.getMessage(10005, dirTmp.getAbsolutePath()));
            }
        }

        /**
         * Reads the format-3 header tail after the incremental flag: bootstrap path, then per node
         * its name, LSN, log path and log id. An incremental restore needs the existing bootstrap,
         * which is parsed and locked; a full restore deletes an existing one only with the
         * callback's consent. Each node's log path is mapped and recorded, and its checkpoint file
         * is verified or created, then kept in node2CheckpointFileMap for the trailer.
         */
        private void readBackupHeaderCurrent(DataInputStream header) throws IOException {
            String origBootstrap = header.readUTF();
            if (bootstrapFilename == null) {
                // only take the bootstrap filename from the backup if not specified by caller
                bootstrapFilename = origBootstrap;
            }
            File bootstrapFile = new File(bootstrapFilename);
            if (incremental){
                if (!bootstrapFile.isFile()) {

                    throw new FileNotFoundException(RESOURCES.getMessage(1, bootstrapFile.getAbsolutePath()));

                } else {
                    readPreviousBootstrapFile(bootstrapFile);
                }
            } else {
                File bootstrapDir = getFileForPath(null);
                // if bootstrapDir is null, bootstrapFilename is just a file name with no
                // path, so there is no directory to create
                if (bootstrapDir != null)
                    ensureDirectoryExists(bootstrapDir);
                if (bootstrapFile.exists()) {
                    if (callback == null || !callback.overwrite(bootstrapFile.getCanonicalPath())) {
                        throw new IOException(MinetraGeneralError.getMessage(10003, bootstrapFilename));
                    }
                    if (!bootstrapFile.delete()) {
                        throw new IOException(MinetraGeneralError.getMessage(10006, bootstrapFile.getAbsolutePath()));
                    }
                }
            }

            int numberOfNodes = header.readInt();
            long lsn;
            boolean firstPass = true;
            while (numberOfNodes > 0){
                numberOfNodes--;
                String nodeName = header.readUTF();
                lsn = header.readLong();

                // Only the first node's LSN becomes ckptLSN; the writer lists nodes in the
                // server's node order.
                if (firstPass){
                    firstPass = false;
                    ckptLSN = lsn;
                }
                String origLogPath = header.readUTF();
                long logId = header.readLong();

                logPath = (mapper == null) ? origLogPath : mapper.getPath(origLogPath, null, null);
                logDirectory = getFileForPath(logPath);
                node2LogPathMap.put(nodeName, logPath);
                File idFile = new File(logDirectory, "minetra_id.log");
                File checkpointFile = new File(logDirectory, "minetra_checkpoint.log");

                if (incremental) {
                    verifyLogId(idFile, logId);
                    verifyCheckpoint(checkpointFile, lsn);
                    node2CheckpointFileMap.put(nodeName, checkpointRaf);
                } else {
                    // if logDirectory is null, logPath is just a file name with no
                    // path, so there is no directory to create
                    if (logDirectory != null)
                        logDirectory.mkdirs();
                    createLogIdFile(idFile, logId);
                    createCheckpointFile(checkpointFile, lsn);
                    node2CheckpointFileMap.put(nodeName, checkpointRaf);
                }
            }
        }

        /**
         * Reads the first block and the fields shared by every header: magic, format number and,
         * from format 3 on, backup type, creation time and, except for library backups, the
         * standalone flag. Format 2 and older headers are accepted only for a restore; reading
         * info from them fails with error 9628. The stream is returned positioned at the
         * type-specific fields.
         */
        private DataInputStream readHeaderCommonPart(boolean restore) throws IOException {
            DataInputStream header = readHeader();
            long magic = header.readLong();
            if (magic != MAGIC) {
                throw new MinetraException(100, RESOURCES.getMessage(4));
            }
            formatVersion = header.readInt();
            if (formatVersion > FEDERATION_FORMAT_VERSION_6_0) {
                backupType = header.readUTF();
                createTime = new Date (header.readLong());
                if (!backupType.equals(BACKUP_TYPE_LIBRARY))
                    standalone = header.readBoolean();
            } else {
                if (restore) {
                    // older backup files do not have this information
                    // the only information available is if the backup
                    // was incremental or not
                } else
                    throw new MinetraException(9628);
            }
            return header;
        }

        /**
         * Federation restore entry: the common fields, then the federation fields with restore
         * set, which creates, verifies or locks files on disk.
         */
        private void readBackupHeader(boolean restore) throws IOException {
            DataInputStream header = readHeaderCommonPart(restore);
            readBackupHeaderContent(header, restore);
        }

        /**
         * Clears a node's log directory before a full restore writes new log files: only names
         * matching the pattern, with exactly ten digits, are deleted, and other files stay. A
         * null, missing or non-directory path is ignored; a file that cannot be deleted raises
         * error 9636.
         */
        private void deleteLogFiles(File file) throws IOException {
            if (file == null || !file.exists() || !file.isDirectory()) return;

            file.setWritable(true);

            for (File child : file.listFiles()) {
                if (child.getName().matches("xhive_(\\d{10}).log")) {
                    if (!child.delete()) {
                        throw new MinetraException(9636, child.getCanonicalPath());
                    }
                }
            }
        }

        /**
         * Reads the federation header body. Above format 2 only format 3 is accepted; it carries
         * excluded libraries, page size and the incremental flag, then either the full restore
         * processing or, for an info read, just the bootstrap path and the first node's name and
         * LSN. Format 2 goes to readBackupHeaderV2; anything lower is rejected.
         */
        private void readBackupHeaderContent(DataInputStream header, boolean restore) throws IOException {
            if (formatVersion > FEDERATION_FORMAT_VERSION_6_0) {
                if (formatVersion != FEDERATION_FORMAT_VERSION_10_0)
                    throw new MinetraException(100, RESOURCES.getMessage(5,
                            new Object[]{CURRENT_FEDERATION_FORMAT_VERSION, formatVersion}));
                int numberOfLibs = header.readInt();
                excludedLibraries = (Collection<String>) Sets.newHashSet();
                while (numberOfLibs-- > 0) {
                    excludedLibraries.add(header.readUTF());
                }
                header.readInt(); // page size, not used here
                incremental = header.readBoolean();
                if (restore) {
                    readBackupHeaderCurrent(header);
                } else {
                    header.readUTF(); // bootstrap path, not used here
                    if (header.readInt() > 0) {
                        header.readUTF(); // node name, not used here
                        ckptLSN = header.readLong();
                    }
                }
            } else if (formatVersion == FEDERATION_FORMAT_VERSION_6_0){
                // this format has no library information
                header.readInt(); // page size, not used here
                incremental = header.readBoolean();
                readBackupHeaderV2(header);
            } else {
                throw new MinetraException(100, RESOURCES.getMessage(5,
                        new Object[]{FEDERATION_FORMAT_VERSION_6_0, formatVersion}));
            }
        }

        /**
         * Only formats 3 and 4 pass this check; the value returned is the data file count stored
         * in the header.
         */
        int readLibraryBackupHeader(boolean restore, Collection<String> librariesToRestore) throws IOException {
            DataInputStream header = readHeaderCommonPart(restore);
            if (formatVersion < FEDERATION_FORMAT_VERSION_10_0 ||
                    formatVersion > CURRENT_LIBRARY_FORMAT_VERSION) {
                throw new MinetraException(100, RESOURCES.getMessage(5,
                        new Object[]{CURRENT_LIBRARY_FORMAT_VERSION + " or " + LIBRARY_FORMAT_VERSION_10_0, formatVersion}));
            }
            return readLibraryBackupHeaderContent(header, restore, librariesToRestore);
        }

        /**
         * Reads the older library header: file count, checkpoint LSN and a log path, then for a
         * restore the log id, log path, database, '*'-joined segment ids and bootstrap path. The
         * target checkpoint LSN at offset 0 must be at least the backup's, else error 9006, and
         * the database and every segment id must already exist in the target bootstrap. Example: a
         * count of 3 with ids "a*b" fails with 9004 because the split yields 2.
         */
        int readLibraryBackupHeaderContentOld(DataInputStream header, boolean restore) throws IOException {
            int numberOfFiles = header.readInt();
            ckptLSN = header.readLong();
            header.readUTF(); // logPath is not used here.
            if (restore) {
                long logId = header.readLong();
                String origLogPath = header.readUTF();
                logPath = (mapper == null) ? origLogPath : mapper.getPath(origLogPath, null, null);
                logDirectory = getFileForPath(logPath);
                File idFile = new File(logDirectory, "minetra_id.log");
                File checkpointFile = new File(logDirectory, "minetra_checkpoint.log");
                verifyLogId(idFile, logId);
                if (!checkpointFile.isFile()) throw new FileNotFoundException(checkpointFile.getAbsolutePath());
                checkpointRaf = new RandomAccessFile(checkpointFile, "rw");
                try {
                    checkpointRaf.seek(0);
                    long prevLSN = checkpointRaf.readLong();
                    if (ckptLSN > prevLSN) {
                        throw new MinetraException(9006);
                    }
                } finally {
                    // The checkpoint file is only read here, so it is closed before parsing
                    // continues.
                    closeCheckpointFile();
                }
                database = header.readUTF();
                int numberOfSegments = header.readInt();
                String segmentIdsString = header.readUTF();
                String[] segments = segmentIdsString.split("\\*");
                if (numberOfSegments != segments.length) {
                    throw new MinetraException(9004, String.valueOf(numberOfSegments), String.valueOf(segments.length));
                }

                String origBootstrap = header.readUTF();
                if (bootstrapFilename == null) {
                    // only take the bootstrap filename from the backup if not specified by caller
                    bootstrapFilename = origBootstrap;
                }
                File bootstrapFile = new File(bootstrapFilename);
                if (!bootstrapFile.isFile()) {
                    throw new FileNotFoundException(RESOURCES.getMessage(
                            1, bootstrapFile.getAbsolutePath()));
                }
                readBootstrapFileForLibraryRestore(bootstrapFile);

                if (!existingSegmentsInfo.containsKey(database)) {
                    throw new MinetraException(9003, database, bootstrapFilename);
                }
                for (String segmentId : segments) {
                    if (!existingSegmentsInfo.get(database).containsKey(segmentId)) {
                        throw new MinetraException(9005, segmentId, bootstrapFilename);
                    }
                }
            }

            return numberOfFiles;
        }

        /**
         * Reads a format 3 or 4 library header and decides what to restore. A null or empty
         * request means every library; otherwise each requested path is removed from a copy of the
         * request when found, and any left over raise error 9629. For a restore it then checks the
         * target bootstrap, refuses to go on while a node bound to a restored live segment is in
         * limbo, and advances binding nodes' checkpoint records.
         */
        int readLibraryBackupHeaderContent(DataInputStream header, boolean restore,
                Collection<String> passedLibrariesToRestore) throws IOException {
            Set<String> librariesToRestore = null;
            if (passedLibrariesToRestore != null && !passedLibrariesToRestore.isEmpty()) {
                librariesToRestore = new HashSet<>(passedLibrariesToRestore);
            }
            if (formatVersion >= LIBRARY_FORMAT_VERSION_10_0) {
                database = header.readUTF();
                pageSize = header.readInt();
                String origBootstrap = header.readUTF();
                int numberOfLibs = header.readInt();
                // Every library is recorded, requested or not, because restoreLibrary must read
                // past each library's blocks in stream order.
                this.libraries = new BackupInfo.LibraryInfo[numberOfLibs];
                int index = 0;
                libraryRestoreSet = (Collection<String>) Sets.newLinkedHashSet();
                segmentRestoreSet = (Collection<String>) Sets.newLinkedHashSet();
                if (bootstrapFilename == null) {
                    // only take the bootstrap filename from the backup if not specified by caller
                    bootstrapFilename = origBootstrap;
                }
                while (numberOfLibs-- > 0) {
                    BackupInfo.LibraryInfo libraryInfo = new BackupInfo.LibraryInfo();
                    libraryInfo.libraryPath = header.readUTF();
                    libraryInfo.segments = (Collection) Sets.newLinkedHashSet();
                    if (formatVersion == LIBRARY_FORMAT_VERSION_10_1) {
                        int segmentCount = header.readInt();
                        while (segmentCount-- > 0) {
                            // Read segment Ids that exist in the library.
                            libraryInfo.segments.add(header.readUTF());
                        }
                    }
                    libraryInfo.bindingServerInfoSet = (Collection<BackupInfo.BindingServerInfo>) Sets.newLinkedHashSet();
                    int bindingCount = header.readInt();
                    while (bindingCount-- > 0) {
                        BackupInfo.BindingServerInfo bindingServerInfo = new BackupInfo.BindingServerInfo();
                        bindingServerInfo.nodeName = header.readUTF();
                        bindingServerInfo.checkpointLSN = header.readLong();
                        bindingServerInfo.logId = header.readLong();
                        String origLogPath = header.readUTF();
                        String resolvedLogPath = (mapper == null) ? origLogPath : mapper.getPath(origLogPath, null, null);
                        // Stored canonical, resolved against the bootstrap directory when
                        // relative.
                        bindingServerInfo.logPath = getFileForPath(resolvedLogPath).getCanonicalPath();
                        libraryInfo.bindingServerInfoSet.add(bindingServerInfo);
                    }
                    this.libraries[index++] = libraryInfo;
                    // With no request, segmentRestoreSet gets every library's segments and
                    // libraryRestoreSet stays empty, which restoreLibrary treats as restore all.
                    // Format 3 lists no per-library segments, so its set stays empty and the
                    // header-wide list below is used instead.
                    if (librariesToRestore != null) {
                        if (librariesToRestore.remove(libraryInfo.libraryPath)) {
                            this.libraryRestoreSet.add(libraryInfo.libraryPath);
                            if (formatVersion != LIBRARY_FORMAT_VERSION_10_0)
                                this.segmentRestoreSet.addAll(libraryInfo.segments);
                        }
                    } else {
                        if (formatVersion != LIBRARY_FORMAT_VERSION_10_0)
                            this.segmentRestoreSet.addAll(libraryInfo.segments);
                    }
                }
                if (librariesToRestore != null && librariesToRestore.size() > 0) {
                    throw new MinetraException(9629, librariesToRestore.toString());
                }
            } else {
                return readLibraryBackupHeaderContentOld(header, restore);
            }
            int numberOfFiles = header.readInt();

            Set<String> segments = (Set<String>)Sets.newLinkedHashSet();
            // Format 3 appends the segment ids of the whole backup as one '*'-separated string
            // checked against its count; duplicates collapse in the set, so a repeated id also
            // fails the count check.
            if (formatVersion == LIBRARY_FORMAT_VERSION_10_0) {
                int numberOfSegments = header.readInt();
                String segmentIdsString = header.readUTF();
                segments.addAll(Arrays.asList(segmentIdsString.split("\\*")));
                if (numberOfSegments != segments.size()) {
                    throw new MinetraException(9004,
                            String.valueOf(numberOfSegments), String.valueOf(segments.size()));
                }
            }

            if (restore) {
                File bootstrapFile = new File(bootstrapFilename);
                if (!bootstrapFile.isFile()) {
                    throw new FileNotFoundException(RESOURCES.getMessage(
                            1, bootstrapFile.getAbsolutePath()));
                }
                readBootstrapFileForLibraryRestore(bootstrapFile);

                if (!existingSegmentsInfo.containsKey(database)) {
                    throw new MinetraException(9003, database, bootstrapFilename);
                }

                // Reads the flags long at offset 16 of each bootstrap node's checkpoint file; a
                // clear 0x02 bit puts the node in the limbo set.
                Set<String> limboNodes = (Set<String>)Sets.newLinkedHashSet();
                for(Map.Entry<String, String> entry: logPaths.entrySet()){
                    File checkpointFile = new File(entry.getValue(), "minetra_checkpoint.log");
                    RandomAccessFile raf = new RandomAccessFile(checkpointFile, "r");
                    raf.seek(16);
                    long flags = LogManager.readLong(raf);
                    raf.close();

                    if ((flags & 0x02) == 0) {
                        // A node is in limbo if it was not cleanly shutdown before
                        limboNodes.add(entry.getKey());
                    }
                }

                // Add a check for a segment. If it is detached or detach point , no need to check for
                // Limbo nodes in their bootstrap entries
                Set<String> requiredLimboNodes = (Set<String>) Sets.newLinkedHashSet();
                // Format 3 checks the header's combined segment list; format 4 checks the segments
                // of the requested libraries.
                Collection<String> segmentsToCheck = formatVersion == LIBRARY_FORMAT_VERSION_10_0?
                        segments:segmentRestoreSet;

                // Each checked segment must exist in the target bootstrap (error 9005). Only live,
                // unreserved segments count, and only the limbo nodes among their binding servers
                // are reported: limbo {n1, n2} and binding servers {n2, n3} add n2.
                for(String segmentId : segmentsToCheck){
                    Triple<SegmentState, Boolean, Set<String>> segmentInfo =
                            existingSegmentsInfo.get(database).get(segmentId);
                    if (segmentInfo == null)
                        throw new MinetraException(9005, segmentId, bootstrapFilename);
                    // Detached segments, detach points and reserved segments need no limbo check
                    if (limboNodes.size() != 0 && segmentInfo.first != SegmentState.DETACH_POINT &&
                            segmentInfo.first != SegmentState.DETACHED && !segmentInfo.second)
                        requiredLimboNodes.addAll((Collection)Sets.intersection(limboNodes, segmentInfo.third));
                }

                if(requiredLimboNodes.size() != 0)
                    throw new MinetraException(9007,
                            "Cannot restore the library(ies) until cleanly shutting down the server(s): " +
                            requiredLimboNodes.toString() + " Do a start and shutdown if the server is not running.");

                // For each binding server of every library in the backup, the id file must match
                // and the checkpoint file must exist. When the backup's checkpoint LSN exceeds the
                // LSN at offset 0, it goes to offset 24 unless that slot already holds an equal or
                // greater value; the continue still runs the finally, closing the file. Example:
                // offset 0 holds 5000, the backup 7000 and offset 24 holds 6000, so 7000 is
                // written.
                for (BackupInfo.LibraryInfo libraryInfo : this.libraries) {
                    for (BackupInfo.BindingServerInfo bindingServerInfo : libraryInfo.bindingServerInfoSet) {
                        long bindingCkptLSN = bindingServerInfo.checkpointLSN;
                        long logId = bindingServerInfo.logId;
                        this.logDirectory = getFileForPath(bindingServerInfo.logPath);
                        File idFile = new File(logDirectory, "minetra_id.log");
                        File checkpointFile = new File(logDirectory, "minetra_checkpoint.log");
                        verifyLogId(idFile, logId);
                        if (!checkpointFile.isFile()) {
                            throw new FileNotFoundException(checkpointFile.getAbsolutePath());
                        }
                        checkpointRaf = new RandomAccessFile(checkpointFile, "rw");
                        try {
                            checkpointRaf.seek(0);
                            long prevLSN = LogManager.readLong(checkpointRaf);
                            // Only update the checkpoint if the LSN from the backup is greater
                            if (bindingCkptLSN > prevLSN) {
                                if (checkpointRaf.length() >= 32) {
                                    checkpointRaf.seek(24);
                                    long pervLogPosition = LogManager.readLong(checkpointRaf);
                                    if (pervLogPosition >= bindingCkptLSN)
                                        continue; // We already have a greater check point, skip this
                                }
                                checkpointRaf.seek(24);
                                LogManager.writeLong(checkpointRaf, bindingCkptLSN);
                            }
                        } finally {
                            closeCheckpointFile();
                        }
                    }
                }
            }
            return numberOfFiles;
        }

        /**
         * Reads only the header, restoring nothing and creating, checking or locking no files, and
         * classifies it: library if so typed, else incremental, then standalone, then plain
         * federation. Library info carries database, page size and all libraries; federation info
         * carries the first node's LSN and, unless incremental, the excluded libraries.
         */
        private BackupInfo readBackupInfo() throws IOException {
            DataInputStream header = readHeaderCommonPart(false);
            BackupInfo backupInfo;
            if (backupType.equals(BACKUP_TYPE_LIBRARY)) {
                readLibraryBackupHeaderContent(header, false, null);
                backupInfo = new BackupInfo(MinetraBackupInfoIf.BackupType.LIBRARY);
            } else {
                readBackupHeaderContent(header, false);
                if (incremental)
                    backupInfo = new BackupInfo(MinetraBackupInfoIf.BackupType.INCREMENTAL);
                else if (standalone)
                    backupInfo = new BackupInfo(MinetraBackupInfoIf.BackupType.STANDALONE);
                else
                    backupInfo = new BackupInfo(MinetraBackupInfoIf.BackupType.FEDERATION);
            }
            backupInfo.setCreationTime(createTime);
            if (backupType.equals(BACKUP_TYPE_LIBRARY)) {
                backupInfo.setDatabase(database);
                backupInfo.setPageSize(pageSize);
                backupInfo.setIncludedLibraries(libraries);
            } else {
                backupInfo.setBackupLSN(ckptLSN);
                if (backupInfo.getBackupType() != MinetraBackupInfoIf.BackupType.INCREMENTAL)
                    backupInfo.setExcludedLibraries(excludedLibraries);
            }
            return backupInfo;
        }

        /**
         * Null or empty gives the bootstrap file's parent directory, which is null for a bare file
         * name; an absolute path is kept; a relative one goes under the bootstrap's directory.
         * Example: bootstrap "fed/boot.xml" and path "logs" give "fed/logs".
         */
        private File getFileForPath(final String path) {
            if (path == null || "".equals(path))
                return new File(bootstrapFilename).getParentFile();
            File pathfile = new File(path);
            if (pathfile.isAbsolute())
                return pathfile;
            File bsdir = new File(bootstrapFilename).getParentFile();
            return new File(bsdir, path);
        }

        /**
         * Runs a SAX parse with external entities turned off, wrapping parse errors as 8000 and
         * parser setup failures as 2; the input is closed in every case.
         */
        private void parseBootstrapFile(File file, ContentHandler handler) throws IOException {
            InputStream input = new FileInputStream(file);
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(handler);
                InputSource source = new InputSource(input);
                reader.parse(source);
            } catch (SAXException e) {
                throw new MinetraException(8000, e, "parse error");
            } catch (ParserConfigurationException e) {
                throw new MinetraException(2, e);
            } finally {
                input.close();
            }
        }

        /**
         * Verifies the data files of the existing bootstrap, then locks it for the rest of an
         * incremental restore; restore's finally block releases the lock.
         */
        private void readPreviousBootstrapFile(File file) throws IOException {
            parseBootstrapFile(file, new PreviousBootstrapHandler());
            lockBootstrapFile(file);
        }

        private void readBootstrapFileForLibraryRestore(File file) throws IOException {
            parseBootstrapFile(file, new BootstrapHandlerForLibraryRestore());
        }

        /**
         * Requires every data file named in the existing bootstrap to exist and records its
         * canonical path, except inside detach-point or detached segments. The flag set at a
         * segment start covers the file elements nested in it and is reset at that segment's end.
         */
        private final class PreviousBootstrapHandler extends DefaultHandler {
            private boolean checkFileExistenceForSegment = true;

            public void startElement(final String uri, final String localName, final String qName, final Attributes attrs) {
                if ("segment".equals(qName)) {
                    // The state attribute is compared with the lower-case enum name, so each
                    // segment element must carry it.
                    if (attrs.getValue("state").equals(SegmentState.DETACH_POINT.toString().toLowerCase()) ||
                       (attrs.getValue("state").equals(SegmentState.DETACHED.toString().toLowerCase()))) {
                        checkFileExistenceForSegment = false;
                    }
                } else if ("file".equals(qName)) {
                    if (checkFileExistenceForSegment) {
                        try {
                            String fullname = attrs.getValue("path");
                            File file = getFileForPath(fullname);
                            if (!file.isFile()) {
                                throw new FileNotFoundException(file.getAbsolutePath());
                            }
                            datafilePaths.add(file.getCanonicalPath());
                        } catch (IOException e) {
                            throw new MinetraException(2006, e);
                        }
                    }
                }
            }

            public void endElement(final String uri, final String localName, final String qName) throws SAXException {
                if ("segment".equals(qName)) {
                    checkFileExistenceForSegment = true;
                }
            }

        }

        /**
         * Builds from the target bootstrap the per-node log directories, the canonical path of
         * each data file and, per database, each segment's state, reserved flag and binding server
         * names. It depends on document order: a node before its log, a database before its
         * segments and a segment before its binding-server elements, since each lookup uses the
         * name seen last.
         */
        private final class BootstrapHandlerForLibraryRestore extends DefaultHandler {
            private String nodeName, databaseName, segment;

            public void startElement(final String uri, final String localName, final String qName, final Attributes attrs) {
                if ("node".equals(qName)) {
                    nodeName = attrs.getValue("name");
                } else if ("log".equals(qName)) {
                    try {
                        logPaths.put(nodeName, getFileForPath(attrs.getValue("path")).getCanonicalPath());
                    } catch (IOException e) {
                        throw new MinetraException(2006, e);
                    }
                } else if ("file".equals(qName)) {
                    try {
                        File file = getFileForPath(attrs.getValue("path"));
                        datafilePaths.add(file.getCanonicalPath());
                    } catch (IOException e) {
                        throw new MinetraException(2006, e);
                    }
                } else if ("segment".equals(qName)) {
                    segment = attrs.getValue("id");
                    // Upper-casing maps the attribute onto the enum constant; an unknown value
                    // makes valueOf throw IllegalArgumentException.
                    SegmentState state = SegmentState.valueOf(attrs.getValue("state").toUpperCase());
                    boolean reserved = Boolean.parseBoolean(attrs.getValue("reserved"));
                    Set<String> emptySet = (Set<String>)Sets.newLinkedHashSet();
                    existingSegmentsInfo.get(databaseName).
                            put(segment, new Triple<SegmentState, Boolean, Set<String>>(state, reserved, emptySet));
                } else if ("binding-server".equals(qName)) {
                    existingSegmentsInfo.get(databaseName).get(segment).third.add(attrs.getValue("name"));
                } else if ("database".equals(qName)){
                    databaseName = attrs.getValue("name");
                    Map<String, Triple<SegmentState/*state*/, Boolean/*reserved*/, Set<String>/*nodes*/>> emptyMap =
                                (Map<String, Triple<SegmentState, Boolean, Set<String>>>)Maps.newHashMap();
                    existingSegmentsInfo.put(databaseName, emptyMap);
                }
            }
        }

        /**
         * SAX filter that passes a bootstrap document through unchanged except for path
         * attributes: log elements get the restored log path, and file elements get a remapped
         * path and are checked off against datafilePaths. A listed file not restored from the
         * backup is created empty, except in detach-point or detached detachable segments, and in
         * an excluded library's segment an existing file is kept as it is.
         */
        private final class BootstrapReader extends XMLFilterImpl {
            private String databaseName, segmentId;
            private boolean createMissingFile;
            private boolean excludedSegment;

            private BootstrapReader(XMLReader parent) {
                super(parent);
            }

            /**
             * Copies the attributes with the path value replaced; an element without a path
             * attribute aborts with error 8000.
             */
            private Attributes replacePath(Attributes attrs, String path) {
                AttributesImpl impl = new AttributesImpl(attrs);
                int index = impl.getIndex("path");
                if (index == -1)
                    throw new MinetraException(8000, MinetraGeneralError.getMessage(10100));
                impl.setValue(index, path);
                return impl;
            }

            public void startElement(final String uri, final String localName, final String qName, final Attributes origAttrs) throws SAXException {
                // In format 3 each node element selects that node's mapped log path for the log
                // element that follows; in format 2 the single header log path serves every log
                // element.
                if (formatVersion == CURRENT_FEDERATION_FORMAT_VERSION && "node".equals(qName)) {
                    String nodeName = origAttrs.getValue("name");
                    logPath = node2LogPathMap.get(nodeName);
                }

                final Attributes attrs;
                if ("log".equals(qName)) {
                    attrs = replacePath(origAttrs, logPath);
                } else if ("file".equals(qName)) {
                    try {
                        String origFullname = origAttrs.getValue("path");
                        File origFullnameFile = new File(origFullname);
                        String origPath = origFullnameFile.getParent();
                        String name = origFullnameFile.getName();
                        // Only the directory goes through the mapper, with the current database
                        // and segment, the same way restoreDatafile maps it, so a restored file's
                        // canonical path matches and is removed from datafilePaths.
                        String path = (mapper == null) ? origPath : mapper.getPath(origPath, databaseName, segmentId);
                        String fullname = (path == null) ? name : new File(path, name).getPath();
                        File file = getFileForPath(fullname);
                        // A file of the bootstrap that was not restored from the backup is created empty.
                        if (!datafilePaths.remove(file.getCanonicalPath())) {
                            // False only inside detach-point or detached detachable segments.
                            if (createMissingFile) {
                                File dir = file.getParentFile();
                                if (dir != null) {
                                    if (!dir.exists()){
                                        if (!dir.mkdirs())
                                            throw new IOException(MinetraGeneralError.getMessage(10005, dir.getAbsolutePath()));
                                    }
                                }

                                // An existing file outside excluded segments is deleted and
                                // recreated empty only with the callback's consent; otherwise the
                                // restore fails with 10003.
                                if (file.exists()) {
                                    if (!excludedSegment) {
                                        if ( callback != null && callback.overwrite(file.getCanonicalPath())){

                                            if (!file.delete()) {
                                                throw new IOException(MinetraGeneralError.getMessage(10006, file.getAbsolutePath()));
                                            }
                                            if (!file.createNewFile()) {
                                                throw new IOException(MinetraGeneralError.getMessage(10005, file.getAbsolutePath()));
                                            }
                                        }
                                        else {
                                            throw new IOException(MinetraGeneralError.getMessage(10003, file.getAbsolutePath()));
                                        }
                                    }
                                } else {
                                    if (!file.createNewFile()) {
                                        throw new IOException(MinetraGeneralError.getMessage(10005, file.getAbsolutePath()));
                                    }
                                }
                            }
                        }
                        attrs = replacePath(origAttrs, fullname);
                    } catch (IOException e) {
                        throw new MinetraException(2006, e);
                    }
                } else {
                    if ("database".equals(qName)){
                        databaseName = origAttrs.getValue("name");
                    }
                    else if ("segment".equals(qName)){
                        // Each segment element resets both flags; only detachable and
                        // detachable-root segments can change them. A live one is excluded when
                        // its library is in excludedLibraries, and a detach-point or detached one
                        // gets no missing files created.
                        createMissingFile = true;
                        excludedSegment = false;
                        segmentId = origAttrs.getValue("id");
                        String usage = origAttrs.getValue("usage");
                        if((usage.equals(SegmentUsage.DETACHABLE.toString().toLowerCase())) ||
                          (usage.equals(SegmentUsage.DETACHABLE_ROOT.toString().toLowerCase()))){
                            if (!(origAttrs.getValue("state").equals(SegmentState.DETACH_POINT.toString().toLowerCase())) &&
                                !(origAttrs.getValue("state").equals(SegmentState.DETACHED.toString().toLowerCase()))) {
                                String libPath = origAttrs.getValue("library-path");
                                assert libPath !=null;
                                if (excludedLibraries.contains(Backup.getUniqueLibraryPath(databaseName, libPath))) {
                                    excludedSegment = true;
                                }
                            } else
                                createMissingFile = false;
                        }
                    }

                    // pass through unmodified
                    attrs = origAttrs;
                }
                // Each start element, changed or not, is forwarded downstream, so the transform
                // output mirrors the input apart from replaced paths.
                getContentHandler().startElement(uri, localName, qName, attrs);
            }
        }

        /**
         * Presents the next length bytes of the backup channel as an InputStream for the XML
         * parser, refilling the shared buffer a chunk at a time; the parser must consume it fully
         * before any other read of the channel.
         */
        private final class BootstrapInputStream extends InputStream {
            private long length;

            private BootstrapInputStream(long len) throws IOException {
                length = len;
                // A zero limit makes fill treat the buffer as empty and load the first chunk.
                buf.limit(0);
                fill();
            }

            /**
             * True while buffered bytes remain or more can be loaded; each load takes at most one
             * buffer's worth, and false means the length is used up.
             */
            private boolean fill() throws IOException {
                if (buf.hasRemaining())
                    return true;
                if (length <= 0)
                    return false;
                length -= readFully(length);
                return true;
            }

            public int read() throws IOException {
                if (!fill())
                    return -1;
                return buf.get() & 0xff;
            }

            public int read(final byte b[], final int off, final int len) throws IOException {
                // The last test catches int overflow of off + len.
                if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
                    throw new IndexOutOfBoundsException();
                } else if (len == 0) {
                    return 0;
                }
                if (!fill())
                    return -1;
                // Returns at most what is buffered, so a large request may get fewer bytes than
                // asked.
                int copy = Math.min(len, buf.remaining());
                buf.get(b, off, copy);
                return copy;
            }

            public int available() {
                return buf.remaining();
            }

        }

        /**
         * Reads the size-prefixed chunks that WritableChannelWrapper writes as one continuous
         * channel; a prefix of 0 moves on to the next prefix and -1 marks the end.
         */
        private final class WrappedReadableByteChannel implements ReadableByteChannel {
            private boolean open = true;
            private int payloadSize;

            private WrappedReadableByteChannel() throws IOException {
                payloadSize = readInt();
            }

            public int read(ByteBuffer dst) throws IOException {
                if (!isOpen())
                    throw new ClosedChannelException();
                return readPrivate(dst);
            }

            private int readPrivate(ByteBuffer dst) throws IOException {
                // Fills dst across chunk boundaries. When the rest of the chunk is smaller than
                // dst, the limit is lowered for that read so it cannot run into the next prefix.
                // At the end marker it returns what was read, or -1 if nothing. Example: a
                // 100-byte chunk and 256 free bytes read 100, then the next prefix is read.
                int n = 0;
                while (dst.hasRemaining()) {
                    if (payloadSize == -1) {
                        if (n == 0) {
                            n = -1;
                            break;
                        }
                        break;
                    } else if (payloadSize == 0) {
                        payloadSize = readInt();
                        continue;
                    }
                    int read;
                    if (payloadSize < dst.remaining()) {
                        int oldLimit = dst.limit();
                        try {
                            dst.limit(dst.position() + payloadSize);
                            read = in.read(dst);
                        } finally {
                            dst.limit(oldLimit);
                        }
                    } else {
                        read = in.read(dst);
                    }
                    if (read < 0)
                        throw new EOFException(RESOURCES.getMessage(7));
                    n += read;
                    payloadSize -= read;
                }
                return n;
            }

            public void close() throws IOException {
                open = false;
            }

            public boolean isOpen() {
                return open;
            }
        }

        /**
         * Reads min(buffer capacity, length) bytes into the shared buffer, looping over partial
         * reads, and leaves them readable from position 0. The count is returned so callers can
         * loop over longer lengths; a stream that ends early raises EOFException. Example: length
         * 600000 reads 262144 now.
         */
        private int readFully(long length) throws IOException {
            int copy = (int) Math.min(buf.capacity(), length);
            buf.rewind().limit(copy);
            do {
                if (in.read(buf) < 0)
                    throw new EOFException(RESOURCES.getMessage(7));
            } while (buf.hasRemaining());
            buf.rewind();
            return copy;
        }

        /**
         * The length int counts itself, so 4 is subtracted and the rest, padding included, is
         * copied out. Blocks under 16 bytes or larger than the buffer are rejected, which catches
         * streams that are not backups.
         */
        private DataInputStream readHeader() throws IOException {
            final int length = readInt() - 4;
            if (length < 16 || length > buf.capacity())
                throw new MinetraException(100, "Invalid header block size, this is not a federation backup file " + length + " " + buf.capacity());
            readFully(length);
            byte[] header = new byte[length];
            buf.get(header);
            ByteArrayInputStream input = new ByteArrayInputStream(header);
            return new DataInputStream(input);
        }

        private int readInt() throws IOException {
            readFully(4);
            return buf.getInt();
        }

        /**
         * Writes length bytes from the channel into the file from offset on, one buffer chunk at a
         * time; bytes outside that range stay as they were.
         */
        private void copyFileData(RandomAccessFile raf, long offset, long length) throws IOException {
            FileChannel channel = raf.getChannel();
            channel.position(offset);
            for (long len = length; len > 0;) {
                len -= readFully(len);
                channel.write(buf);
            }
        }

        /**
         * Reads and discards length bytes so the next block header is read from the right place.
         */
        private void skipFileData(long length) throws IOException {
            for (long len = length; len > 0;) {
                len -= readFully(len);
            }
        }

        /**
         * Reads a data block's fields in backupDatafile's order and either discards the bytes or
         * writes them to the mapped path. An existing file is deleted first only with the
         * callback's consent; after that an existing non-empty file stops the restore with error
         * 10003, while an existing empty one is reused. The restored path goes into datafilePaths
         * and the segment id is returned.
         */
        private String restoreDatafile(DataInputStream header, boolean skip) throws IOException {
            header.readInt(); // fileno
            long length = header.readLong();
            String origPath = header.readBoolean() ? header.readUTF() : null;
            String name = header.readUTF();
            String databaseName = header.readUTF();
            String segmentId = header.readUTF();

            if (skip) {
                skipFileData(length);
            } else {
                // The mapper gets the original directory with the database and segment id; a null
                // directory leaves just the name, resolved against the bootstrap directory.
                String path = (mapper == null) ? origPath : mapper.getPath(origPath, databaseName, segmentId);
                String fullname = (path == null) ? name : new File(path, name).getPath();
                File file = getFileForPath(fullname);
                if (file.exists() && callback != null && callback.overwrite(file.getCanonicalPath())) {
                    if (!file.delete()) {
                        throw new IOException(MinetraGeneralError.getMessage(10006, file.getAbsolutePath()));
                    }
                }
                File dir = file.getParentFile();
                if (dir != null)
                    ensureDirectoryExists(dir);
                if (!file.createNewFile() && file.length() > 0)
                    throw new IOException(MinetraGeneralError.getMessage(10003, file.getAbsolutePath()));
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                try {
                    copyFileData(raf, 0, length);
                } finally {
                    raf.close();
                }
                datafilePaths.add(file.getCanonicalPath());
            }
            return segmentId;
        }

        /**
         * A format-2 log block names no node, so every log file goes into the single header log
         * directory, written at its original offset.
         */
        private void restoreLogfileV2(DataInputStream header) throws IOException {
            int fileno = header.readInt();
            long offset = header.readLong();
            long length = header.readLong();

            String name = LogManager.getFileName(fileno);
            File file = new File(logDirectory, name);

            if (file.exists() && callback != null && callback.overwrite(file.getCanonicalPath())) {
                if (!file.delete()) {
                    throw new IOException(MinetraGeneralError.getMessage(10006, file.getAbsolutePath()));
                }
            }
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                copyFileData(raf, offset, length);
            } finally {
                raf.close();
            }
        }

        /**
         * Places a log block in its node's mapped log directory, under the file name derived from
         * its number and at the offset the backup recorded. The backup's two passes can send
         * several blocks for one log file, so a file is deleted at most once per restore, tracked
         * in recreatedlogFiles.
         */
        private void restoreLogfile(DataInputStream header) throws IOException {
            if (formatVersion <= FEDERATION_FORMAT_VERSION_6_0){
                restoreLogfileV2(header);
            } else {
                String nodeName = header.readUTF();
                int fileno = header.readInt();
                long offset = header.readLong();
                long length = header.readLong();

                String name = LogManager.getFileName(fileno);
                this.logPath = node2LogPathMap.get(nodeName);
                this.logDirectory = getFileForPath(logPath);
                File file = new File(logDirectory, name);

                if (!incremental && node2LogDirectoryMap.get(nodeName) == null) {
                    // always clean up old log files during full backup restore
                    deleteLogFiles(logDirectory);
                    node2LogDirectoryMap.put(nodeName, true);
                }

                // delete the log file before the restore, however, not during an incremental backup
                if (!incremental && file.exists() && callback != null
                    && !recreatedlogFiles.contains(file.getCanonicalPath()) && callback.overwrite(file.getCanonicalPath()))
                {
                    if (!file.delete()) {
                        throw new IOException(MinetraGeneralError.getMessage(10006, file.getAbsolutePath()));
                    }
                }

                // Recorded even when nothing was deleted, so later blocks for the same file are
                // written into it in place.
                recreatedlogFiles.add(file.getCanonicalPath());

                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                try {
                    copyFileData(raf, offset, length);
                } finally {
                    raf.close();
                }
            }
        }

        /**
         * Walks the library groups in header order, each a run of data blocks ended by the end
         * marker. Libraries outside a non-empty libraryRestoreSet are read but skipped to keep the
         * stream aligned; any other block type aborts.
         */
        private void restoreLibrary() throws IOException {
            for (BackupInfo.LibraryInfo libraryInfo : this.libraries) {
                boolean skip = false;
                if ((libraryRestoreSet.size() > 0) && (!libraryRestoreSet.contains(libraryInfo.libraryPath))) {
                    skip = true;
                }
                Set<String> librarySegments = (Set<String>)Sets.newLinkedHashSet();

                DataInputStream header = readHeader();
                int type = header.readUnsignedByte();
                while (true) {
                    if (type == LIBRARY_END_MARKER) {
                        break;
                    }
                    switch (type) {
                    case FILETYPE_DATA:
                        String segmentId = restoreDatafile(header, skip);
                        librarySegments.add(segmentId);
                        break;
                    default:
                        throw new IOException("Unexpected file type " + type + " in backup data");
                    }
                    header = readHeader();
                    type = header.readUnsignedByte();
                }
            }
        }

        /**
         * For an incremental restore the bootstrap bytes are discarded and the existing file
         * stays. Otherwise the backed-up bootstrap is streamed through BootstrapReader into an
         * identity transform writing "<bootstrap>.new"; data files left in datafilePaths are
         * deleted, the lock is dropped and the files rotate: current to ".old", replacing an older
         * one, and ".new" to current.
         */
        private void restoreBootstrapFile(DataInputStream header) throws IOException {
            long length = header.readLong();
            if (incremental) {
                skipFileData(length);
                return;
            }
            InputStream input = new BootstrapInputStream(length);
            File newfile = new File(bootstrapFilename + ".new");
            OutputStream output = new FileOutputStream(newfile);
            try {
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = parserFactory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                XMLReader bootstrapReader = new BootstrapReader(reader);
                InputSource inputSource = new InputSource(input);
                // With the filter as the source's reader, the transformer's output is exactly the
                // filtered event stream.
                Source source = new SAXSource(bootstrapReader, inputSource);
                Result result = new StreamResult(output);
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.transform(source, result);
            } catch (ParserConfigurationException e) {
                throw new MinetraException(2, e);
            } catch (TransformerException e) {
                throw new MinetraException(2, e);
            } catch (SAXException e) {
                throw new MinetraException(8000, e, "parse error");
            } finally {
                output.close();
            }

            // Only paths BootstrapReader did not remove remain, that is restored files the new
            // bootstrap does not name.
            for (Iterator<String> it = datafilePaths.iterator(); it.hasNext();) {
                String canonicalPath = it.next();
                File file = new File(canonicalPath);
                if (!file.delete())
                    throw new IOException(MinetraGeneralError.getMessage(10006, file.getAbsolutePath()));
            }
            unlockBootstrapFile();
            File currentfile = new File(bootstrapFilename);
            if (currentfile.isFile()) {
                File oldfile = new File(bootstrapFilename + ".old");
                if (oldfile.exists() && !oldfile.delete())
                    throw new IOException(MinetraGeneralError.getMessage(10006, oldfile.getAbsolutePath()));
                if (!currentfile.renameTo(oldfile))
                    throw new IOException(MinetraGeneralError.getMessage(10002,
                    		new String[]{currentfile.getAbsolutePath(),
                    		oldfile.getAbsolutePath()}));
            }
            if (!newfile.renameTo(currentfile))
                throw new IOException(MinetraGeneralError.getMessage(10002,
                		new String[]{newfile.getAbsolutePath(),
                		currentfile.getAbsolutePath()}));
        }

        /**
         * A format-2 trailer is 16 raw bytes, not a block: last log LSN, then magic. For a
         * federation restore the LSN goes to offset 8 of the open checkpoint file, where a later
         * incremental restore checks it.
         */
        void readTrailerV2(boolean library) throws IOException {
            readFully(16);
            long lastLogLSN = buf.getLong();
            long magic = buf.getLong();
            if (magic != MAGIC) {
                throw new MinetraException(100, RESOURCES.getMessage(4));
            }
            if (!library) {
                try {
                    checkpointRaf.seek(8);
                    checkpointRaf.writeLong(lastLogLSN);
                } finally {
                    closeCheckpointFile();
                }
            }
        }

        /**
         * Format-3 trailer: a block with the magic, then per node its last copied LSN, written to
         * offset 8 of the checkpoint file kept from header processing; each file is closed after
         * its write. A library trailer has only its magic checked.
         */
        void readTrailer(boolean library) throws IOException {
            if (formatVersion <= FEDERATION_FORMAT_VERSION_6_0) {
                readTrailerV2(library);
            } else {
                DataInputStream trailer = readHeader();
                long magic = trailer.readLong();
                if (magic != MAGIC) {
                    throw new MinetraException(100, RESOURCES.getMessage(4));
                }
                if (!library) {
                    int numberOfNodes = trailer.readInt();
                    while (numberOfNodes > 0) {
                        numberOfNodes--;
                        String nodeName = trailer.readUTF();
                        long lastLogLSN = trailer.readLong();
                        try {
                            checkpointRaf = node2CheckpointFileMap.get(nodeName);
                            checkpointRaf.seek(8);
                            checkpointRaf.writeLong(lastLogLSN);
                        } finally {
                            closeCheckpointFile();
                        }
                    }

                }
            }
        }

        /**
         * Takes an exclusive OS lock on the first byte of "<canonical bootstrap>.lock", creating
         * that file when needed. A lock already held in this JVM (OverlappingFileLockException) or
         * by another process (null from tryLock) gives error 300.
         */
        private void lockBootstrapFile(File file) throws IOException {
            File lockFile = new File(file.getCanonicalPath() + ".lock");
            if (!lockFile.createNewFile())
                assert lockFile.exists();
            lockFileRaf = new RandomAccessFile(lockFile, "rw");

            // put the OS lock on the lock file
            try {
                bootstrapFileLock = lockFileRaf.getChannel().tryLock(0, 1, false);
            } catch (OverlappingFileLockException e) {
                throw new MinetraException(300, file.getAbsolutePath());
            }
            if (bootstrapFileLock == null)
                throw new MinetraException(300, file.getAbsolutePath());
        }

        /**
         * Fields are cleared before release and close, so a second call does nothing; the finally
         * blocks of the entry points rely on that.
         */
        private void unlockBootstrapFile() throws IOException {
            if (bootstrapFileLock != null) {
                FileLock lock = bootstrapFileLock;
                bootstrapFileLock = null;
                lock.release();
            }
            if (lockFileRaf != null) {
                RandomAccessFile file = lockFileRaf;
                lockFileRaf = null;
                file.close();
            }
        }

        /**
         * Clearing the field makes repeated calls harmless; files held only in
         * node2CheckpointFileMap are not closed here.
         */
        private void closeCheckpointFile() throws IOException {
            if (checkpointRaf != null) {
                checkpointRaf.close();
                checkpointRaf = null;
            }
        }
    }

    /**
     * Inspects a stream's header without restoring anything: no bootstrap name, mapper or callback
     * are supplied, and only the first block is consumed.
     */
    static BackupInfo readBackupInfo(ReadableByteChannel in) throws IOException {
        RestoreConfig config = new RestoreConfig(in, null, null, null);
        try {
            return config.readBackupInfo();
        } finally {
            config.closeCheckpointFile();
            config.unlockBootstrapFile();
        }
    }
    /**
     * Restore a database backup.
     * @param in
     * @param bootstrapFilename
     * @param mapper
     * @param cb
     * @throws IOException
     */
    static void restore(ReadableByteChannel in, String bootstrapFilename, PathMapper mapper, MinetraRestoreCallbackIf cb) throws IOException {
        // Order: header, then blocks until the bootstrap block, which the writer sends last, then
        // the trailer; any other block type aborts.
        RestoreConfig config = new RestoreConfig(in, bootstrapFilename, mapper, cb);
        try {
            config.readBackupHeader(true);
            int type;
            do {
                DataInputStream header = config.readHeader();
                type = header.readUnsignedByte();
                switch (type) {
                case FILETYPE_DATA:
                    config.restoreDatafile(header, false);
                    break;
                case FILETYPE_LOG:
                    config.restoreLogfile(header);
                    break;
                case FILETYPE_BOOTSTRAP:
                    config.restoreBootstrapFile(header);
                    break;
                default:
                    throw new IOException("Unexpected file type " + type + " in backup data");
                }
            } while (type != FILETYPE_BOOTSTRAP);
            // trailer
            config.readTrailer(false);

        } finally {
            // Runs on failure too, closing the current checkpoint file and releasing the
            // incremental-restore lock.
            config.closeCheckpointFile();
            config.unlockBootstrapFile();
        }
    }

    /**
     * Library restore: header with its checks and checkpoint updates, the per-library groups, then
     * the trailer, which only has its magic checked.
     */
    static void restoreLibrary(ReadableByteChannel in, Collection<String> librariesToRestore, String bootstrapFilename,
            PathMapper mapper, MinetraRestoreCallbackIf cb) throws IOException {
        RestoreConfig config = new RestoreConfig(in, bootstrapFilename, mapper, cb);
        config.readLibraryBackupHeader(true, librariesToRestore);
        config.restoreLibrary();
        config.readTrailer(true);
    }

    /**
     * Key for a library across databases, built the same way when a full backup lists skipped
     * libraries and when restore checks segments against them; database "docs" and path "/a/b"
     * give "docs:/a/b".
     */
    static String getUniqueLibraryPath(String database, String libPath) {
        return database + ":" + libPath;
    }
}
