/*
 * Writes and reads a binary backup stream for a whole federation or for selected libraries, and
 * restores data files, write-ahead log ranges, checkpoint and id files and the bootstrap XML from
 * it. Every record is a 4-byte length and a header block, sometimes followed by raw bytes.
 * BackupWriter builds these records from a LocalServer, and BackupReader reads them back through
 * one shared 256 KiB buffer. A federation stream runs header, file records, per-node log ranges,
 * bootstrap record, trailer. A library stream runs header, then each library's file records closed
 * by an end marker, then the trailer.
 */
package com.minetra.kernel;

import static com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage.DETACHABLE;
import static com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.BackupInfo.BindingServerInfo;
import com.minetra.core.BackupInfo.LibraryInfo;
import com.minetra.core.DriverFactory;
import com.minetra.core.FederationDriver;
import com.minetra.core.interfaces.MinetraBackupInfoIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf.PathMapper;
import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraRestoreCallbackIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.error.MinetraException;
import com.minetra.kernel.authority.LoginTicket;
import com.minetra.messages.MinetraBackupResources;
import com.minetra.messages.MinetraGeneralError;
import com.minetra.messages.MinetraResources;
import com.minetra.util.FileUtils2;
import com.minetra.util.RandomAccessFileWrapper;
import com.minetra.util.RandomAccessSource;
import com.minetra.util.Triple;
import com.minetra.util.interfaces.IterableIterator;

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
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;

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

public final class BackupRestore {
	/**
	 * Written as the first long of every header and of the trailer; readers reject a stream whose
	 * header or trailer starts with any other value.
	 */
	private static final long magicNumber = 1214100207936000000L;

	/**
	 * Federation backups are written as version 3, and version 2 streams can still be restored;
	 * library backups are written as version 4 and read as version 3 or 4.
	 */
	static final int federationVersion2 = 2;
	static final int federationVersion3 = 3;
	private static final int writeVersion3 = federationVersion3;
	private static final int writeVersion2 = federationVersion2;
	private static final int restoreVersion3 = federationVersion3;
	private static final int writeVersion4 = 4;
	private static final int restoreVersion4 = 4;

	/**
	 * Type byte that opens each record after the stream header; restoreFederation and
	 * restoreLibraryFiles dispatch on it, and any other value aborts the restore.
	 */
	static final byte fileRecordType = 1;
	static final byte logRecordType = 2;
	static final byte bootstrapRecordType = 3;
	private static final byte endRecordType = 4;

	/**
	 * Written as the backup type string in version 3 and later headers; readers compare it with
	 * libraryType, and any other value is read as a federation backup.
	 */
	static final String federationType = "federation";
	static final String libraryType = "library";

	/**
	 * Message texts for backup errors, looked up by number.
	 */
	private static final MinetraResources resources = new MinetraResources(MinetraBackupResources.class.getName());

	private BackupRestore() {}

	/**
	 * Serializes one backup onto a channel. One instance serves one backup, and its single buffer
	 * is reused both for framing headers and for copying file and log bytes, so calls must not
	 * overlap.
	 */
	private static final class BackupWriter {
		private final LocalServer server;
		private final ByteBuffer buffer = ByteBuffer.allocateDirect(256 * 1024);
		private final WritableByteChannel channel;
		/**
		 * Segments whose files backUpFiles leaves out, matched by segment id plus database name;
		 * backupLibrary passes an empty set.
		 */
		private final Collection<MinetraSegmentIf> segmentsToSkip;

		private BackupWriter(LocalServer server, WritableByteChannel channel, Collection<MinetraSegmentIf> segmentsToSkip) {
			this.server = server;
			this.channel = channel;
			this.segmentsToSkip = segmentsToSkip;
		}

		/**
		 * Frames a record: first a 4-byte big-endian length, then the header bytes in chunks of at
		 * most the buffer capacity. Example: a 300000-byte header with the 262144-byte buffer goes
		 * out as 262144 then 37856 bytes; an empty header writes only the length.
		 * BackupReader.readHeaderStream reads the same framing.
		 */
		private void writeHeader(HeaderBuffer header) throws IOException {
			buffer.clear();

			int headerDataSize = header.size();

			buffer.putInt(headerDataSize);
			buffer.limit(4);
			buffer.rewind();
			channel.write(buffer);

			int dataReadIndex = 0;
			// The first chunk length is min(size, capacity); each later chunk length is recomputed
			// at the end of a pass, so the last chunk stops exactly at the header size.
			int dataReadOffset = (headerDataSize > buffer.capacity()) ? buffer.capacity() : headerDataSize;

			while (headerDataSize > dataReadIndex) {
				buffer.clear();
				buffer.put(header.slice(dataReadIndex, dataReadOffset));
				buffer.limit(dataReadOffset);
				buffer.rewind();
				channel.write(buffer);
				dataReadIndex += dataReadOffset;
				dataReadOffset = (dataReadIndex + buffer.capacity()) > headerDataSize ? (headerDataSize - dataReadIndex) : buffer.capacity();
			}
		}

		/**
		 * Builds the version 3 federation header in the order readHeader, readHeaderBody and
		 * readFederationHeader consume it: magic, version, type, time, standalone flag, excluded
		 * library keys, page size, incremental flag, absolute bootstrap path, then per node its
		 * name, LSN, primary log path and log id. The LSN map holds checkpoint LSNs for a full
		 * backup and last backup LSNs for an incremental one.
		 */
		private void writeFederationHeader(boolean incremental, boolean standalone,
				Map<String, Long> node2LSN, Collection<String> libsToSkip) throws IOException {
			String bsFile = server.getBootstrapFilename();
			String absoluteBootstrapFile = new File(bsFile).getAbsolutePath();
			HeaderBuffer header = new HeaderBuffer();
			DataOutputStream data = new DataOutputStream(header);
			data.writeLong(magicNumber);
			data.writeInt(writeVersion3);
			data.writeUTF(federationType);
			data.writeLong(new Date().getTime());
			data.writeBoolean(standalone);
			data.writeInt(libsToSkip.size());
			for (String libPath : libsToSkip) {
				data.writeUTF(libPath);
			}
			data.writeInt(server.getPageSize());
			data.writeBoolean(incremental);
			data.writeUTF(absoluteBootstrapFile);
			// The count comes from the server while the entries come from node2LSN; the two must
			// agree, or a reader would misread every following field.
			data.writeInt(server.getNumberOfNodes());
			for (Map.Entry<String, Long> entry : node2LSN.entrySet()) {
				String node = entry.getKey();
				data.writeUTF(node);
				data.writeLong(entry.getValue());
				// The primary's log location comes from the server itself; every other node is
				// resolved through getNodeOrFail.
				if ("primary".equals(node)) {
					data.writeUTF(server.getLogConfiguration().getPrimaryPath());
					data.writeLong(server.getLogDirId());
				} else {
					data.writeUTF(server.getNodeOrFail(node).getLogConfiguration().getPrimaryPath());
					data.writeLong(server.getNodeOrFail(node).getLogId());
				}
			}
			writeHeader(header);
		}

		/**
		 * Builds the version 4 library header that BackupReader.restoreLibraries reads: database,
		 * page size, bootstrap path, then per library its path, segment ids and binding nodes with
		 * checkpoint LSN, log id and primary log path. It ends with the total data file count of
		 * all listed segments.
		 */
		void writeLibraryHeader(LocalServer server, String database, Collection<LibraryBackupInfo> backupInfoSet) throws IOException {
			String bsFile = server.getBootstrapFilename();
			String absoluteBootstrapFile = new File(bsFile).getAbsolutePath();
			HeaderBuffer header = new HeaderBuffer();
			DataOutputStream data = new DataOutputStream(header);
			data.writeLong(magicNumber);
			// Version 4 marks the per-library segment lists, which restoreLibraries reads only
			// when formatVersion is 4.
			data.writeInt(writeVersion4);
			data.writeUTF(libraryType);
			data.writeLong(new Date().getTime());
			data.writeUTF(database);
			data.writeInt(server.getPageSize());
			data.writeUTF(absoluteBootstrapFile);
			data.writeInt(backupInfoSet.size());
			int fileCount = 0;
			// Caches checkpoint state per binding node, so a node shared by several libraries is
			// queried once and every library records the same checkpoint LSN for it.
			Map<String, CheckpointState> cpDataMap = Maps.newLinkedHashMap();
			for (LibraryBackupInfo libraryBackupInfo : backupInfoSet) {
				data.writeUTF(libraryBackupInfo.libraryPath);
				int size = libraryBackupInfo.segments.size();
				data.writeInt(size);
				for (LocalSegment segment : libraryBackupInfo.segments){
					fileCount += segment.getDataFileCount();
					data.writeUTF(segment.getId());
				}
				data.writeInt(libraryBackupInfo.bindingNodes.size());
				for (String bindingNode : libraryBackupInfo.bindingNodes) {
					data.writeUTF(bindingNode);
					if (cpDataMap.containsKey(bindingNode)){
						data.writeLong(cpDataMap.get(bindingNode).getCheckpointLSN());
					} else {
						CheckpointState checkpointData = server.getCheckpointDataForNode(bindingNode);
						cpDataMap.put(bindingNode, checkpointData);
						data.writeLong(checkpointData.getCheckpointLSN());
					}
					// The log id is written before the log path, the order in which
					// restoreLibraries reads the binding server fields.
					data.writeLong(server.getNodeOrFail(bindingNode).getLogId());
					data.writeUTF(server.getNodeOrFail(bindingNode).getLogConfiguration().getPrimaryPath());
				}
			}
			data.writeInt(fileCount);
			writeHeader(header);
		}

		/**
		 * Streams length bytes from offset of raf to the output through the shared buffer, at most
		 * one buffer per pass. Each read must fill the requested chunk; a short read throws
		 * EOFException and is not retried. Example: 600000 bytes go out as 262144, 262144 and
		 * 75712.
		 */
		private void copyRange(RandomAccessSource raf, long offset, long length) throws IOException {
			FileChannel channel = raf.getChannel();
			channel.position(offset);
			for (long len = length; len > 0;) {
				buffer.clear();
				// After clear the limit equals the capacity, so only the last, shorter chunk needs
				// a smaller limit.
				if (len < buffer.limit()) {
					buffer.limit((int)len);
				}
				len -= channel.read(buffer);
				if (buffer.hasRemaining()) {
					throw new EOFException();
				}
				// Rewind keeps the limit set for the read, so exactly the bytes just read are
				// written.
				buffer.rewind();
				this.channel.write(buffer);
			}
		}

		/**
		 * A file record holds the type byte, file id, length, a flag for whether a parent path
		 * exists, the parent path, file name, database name and segment id, then the raw file
		 * contents. FileRecordHeader reads the same fields after the type byte. The length is
		 * taken once up front, so the record copies exactly that many bytes.
		 */
		private void writeFileRecord(DataFile file, RandomAccessSource raf) throws IOException {
			long length = raf.length();
			String fullname = file.getPath();
			File fullnameFile = new File(fullname);
			String origPath = fullnameFile.getParent();
			String name = fullnameFile.getName();
			HeaderBuffer header = new HeaderBuffer();
			DataOutputStream data = new DataOutputStream(header);
			data.write(fileRecordType);
			data.writeInt(file.getFileId());
			data.writeLong(length);
			data.writeBoolean(origPath != null);
			if (origPath != null) {
				data.writeUTF(origPath);
			}
			data.writeUTF(name);
			data.writeUTF(file.getSegment().getDatabase().getName());
			data.writeUTF(file.getSegment().getId());
			writeHeader(header);
			copyRange(raf, 0, length);
		}

		/**
		 * Reserved segments and segments in the DETACH_POINT or DETACHED state are always skipped.
		 * Otherwise a file is skipped only when both its segment id and its database name match an
		 * entry in segmentsToSkip; a null or empty skip list skips nothing more.
		 */
		boolean shouldSkipFile(DataFile file) {
			boolean result = false;
			if (file.getSegment().isReserved() ||
					file.getSegment().getState() == SegmentState.DETACH_POINT ||
					file.getSegment().getState() == SegmentState.DETACHED) {
				result = true;
			} else if (segmentsToSkip != null && !segmentsToSkip.isEmpty()) {
				Iterator<MinetraSegmentIf> segItr = segmentsToSkip.iterator();
				while(segItr.hasNext() && !result) {
					MinetraSegmentIf segment = segItr.next();
					if (file.getSegment().getId().equals(segment.getId()) &&
							file.getSegment().getDatabase().getName().equals(segment.getDatabase().getName())) {
						result = true;
					}
				}

			}
			return result;
		}

		/**
		 * Writes one file record per non-null file. A file whose openReadOnly returns null is left
		 * out without error, and each opened source is closed even if writing fails.
		 */
		private void writeFiles(Set<DataFile> files) throws IOException {
			for (DataFile file : files) {
				if (file != null) {
					RandomAccessSource raf = file.openReadOnly();
					if (raf != null) {
						try {
							writeFileRecord(file, raf);
						} finally {
							raf.close();
						}
					}
				}
			}
		}

		/**
		 * The end marker record is just the type byte; restoreLibraryFiles stops reading a
		 * library's files when it meets one.
		 */
		private void writeEndMarker() throws IOException {
			HeaderBuffer header = new HeaderBuffer();
			DataOutputStream data = new DataOutputStream(header);
			data.write(endRecordType);
			writeHeader(header);
		}

		/**
		 * Collects every eligible data file first and writes them only afterwards. So an unusable
		 * segment throws SEGMENT_UNUSABLE before any file record is written, although the header
		 * is already out. The files go out in the set's iteration order, which is not defined.
		 */
		private void backUpFiles() throws IOException {
			DataFile[] files = server.getDataFiles();
			Set<DataFile> filesToBackup = Sets.newHashSet();
			for (DataFile file : files) {
				if (file != null) {
					if (!shouldSkipFile(file)) {
						if (file.getSegment().isUsable()) {
							filesToBackup.add(file);
						} else {
							Segment segment = file.getSegment();
							throw new MinetraException(MinetraException.SEGMENT_UNUSABLE, "Attempt to back up unusable segment " + segment.getId() + " of database "
									+ segment.getDatabase().getName());
						}
					}
				}
			}
			writeFiles(filesToBackup);
		}

		/**
		 * Hands out a copy of part of the internal byte array so writeHeader can send a header in
		 * chunks; startIndex plus length must stay within the bytes written.
		 */
		private static final class HeaderBuffer extends ByteArrayOutputStream {
			public synchronized byte[] slice(int startIndex, int lenght) {
				return Arrays.copyOfRange(buf, startIndex, startIndex + lenght);
			}
		}

		/**
		 * A log record holds the type byte, node name, log file number, offset and length, then
		 * those bytes of the log file; restoreLogChunk writes them back at the same offset of the
		 * same-numbered file.
		 */
		private void writeLogData(String nodeName, int fileno, RandomAccessSource raf, long offset, long length) throws IOException {
			HeaderBuffer header = new HeaderBuffer();
			DataOutputStream data = new DataOutputStream(header);
			data.write(logRecordType);
			data.writeUTF(nodeName);
			data.writeInt(fileno);
			data.writeLong(offset);
			data.writeLong(length);
			writeHeader(header);
			copyRange(raf, offset, length);
		}

		/**
		 * Copies one node's log bytes between two LSNs, widened to whole pages and split across
		 * the log files the range spans. Equal LSNs mean there is nothing to copy.
		 */
		private void writeLogRange(String nodeName, long firstLogLSN, long lastLogLSN) throws IOException {
			if (firstLogLSN == lastLogLSN) {
				return;
			}
			// Forces the node's log up to lastLogLSN first, so the bytes about to be read are on
			// disk.
			server.forceLogForNode(nodeName, lastLogLSN);
			int pagesize = server.getPageSize();
			// The mask arithmetic needs a power-of-two page size. Example with 4096: mask is 4095,
			// and firstLogLSN 10000 gives start 8192. lastLogLSN 20000 gives end 20480, while
			// lastLogLSN 16392, whose offset within its page is 8, gives end 16384 instead of
			// rounding up.
			long mask = pagesize - 1;
			long start = firstLogLSN & ~mask; // lower bound, aligned to start of page
			long end = (lastLogLSN & mask) == 8 ? lastLogLSN - 8 : (lastLogLSN + mask) & ~mask; // upper bound, aligned to end of page
			int startfile = LogManager.getFileNumber(start);
			int endfile = LogManager.getFileNumber(end);
			// The first file starts at start's offset, the last file stops at end's offset, and
			// files in between are copied whole. A piece of zero length, such as when end falls at
			// offset 0 of its file, writes no record.
			for (int fileno = startfile; fileno <= endfile; fileno++) {
				try (RandomAccessSource raf = server.getLogManager().openRemoteLogFile(nodeName, fileno)) {
					long offset = fileno == startfile ? LogManager.getFileOffset(start) : 0;
					long endoff = fileno == endfile ? LogManager.getFileOffset(end) : raf.length();
					long length = endoff - offset;
					if (length > 0) {
						writeLogData(nodeName, fileno, raf, offset, length);
					}
				}
			}
		}

		/**
		 * A bootstrap record holds the type byte and length, then the raw bootstrap file;
		 * restoreFederation treats it as the last record before the trailer.
		 */
		private void writeBootstrapRecord() throws IOException {
			RandomAccessSource bootstrapFile = server.getBootstrapRaf();
			long length = bootstrapFile.length();
			HeaderBuffer header = new HeaderBuffer();
			DataOutputStream data = new DataOutputStream(header);
			data.write(bootstrapRecordType);
			data.writeLong(length);
			writeHeader(header);
			copyRange(bootstrapFile, 0, length);
		}

		/**
		 * The trailer holds the magic number, then the count and each node name with its end LSN;
		 * with a null map only the magic is written. BackupReader.readTrailer stores each LSN into
		 * that node's checkpoint file.
		 */
		private void writeTrailer(Map<String, Long> nodeToLsnMap) throws IOException {
			HeaderBuffer trailer = new HeaderBuffer();
			DataOutputStream data = new DataOutputStream(trailer);
			data.writeLong(magicNumber);
			if (nodeToLsnMap != null) {
				data.writeInt(nodeToLsnMap.size());
				for (Entry<String, Long> nodeName : nodeToLsnMap.entrySet()) {
					data.writeUTF(nodeName.getKey());
					data.writeLong(nodeName.getValue());
				}
			}
			writeHeader(trailer);
		}
	}

	/**
	 * Writes the data files of one library's segments, then an end marker. restoreLibraryFiles
	 * moves on to the next library only at that marker, so the marker must follow each library's
	 * files even when it has none. Each file reference is cast to LocalDatafileRef.
	 */
	private static void collectSegmentFiles(BackupWriter config, Collection<LocalSegment> segments) throws IOException {
		Set<DataFile> files = Sets.newHashSet();
		for (LocalSegment segment : segments) {
			IterableIterator<? extends MinetraFileIf> iterator = segment.getFiles();
			while (iterator.hasNext()) {
				LocalDatafileRef file = (LocalDatafileRef)iterator.next();
				files.add(file.getDataFile());
			}
		}
		config.writeFiles(files);
		config.writeEndMarker();
	}

	/**
	 * Library backup: header, then each library's files and end marker in the same iteration order
	 * the header lists them, then a trailer holding only the primary's next LSN. No log ranges or
	 * bootstrap are copied, and restoreLibrary reads only the trailer's magic.
	 */
	static void backupLibrary(LocalServer server, WritableByteChannel out, String database, Collection<LibraryBackupInfo> backupInfoSet) throws IOException {
		BackupWriter config = new BackupWriter(server, out, new HashSet<>());
		config.writeLibraryHeader(server, database, backupInfoSet);
		for (LibraryBackupInfo libraryBackupInfo : backupInfoSet) {
			collectSegmentFiles(config, libraryBackupInfo.segments);
		}
		long lastLogLSN = server.getLogManager().getNextLSN();
		Map<String,Long> node2LsnMap = Maps.newHashMap();
		node2LsnMap.put("primary", lastLogLSN);
		config.writeTrailer(node2LsnMap);
	}

	/**
	 * Federation backup: option bit 1 makes it incremental, bit 4 makes it standalone, and bit 2
	 * turns off log truncation. It writes the header, then data files (full backups only), then
	 * log ranges in two passes, the bootstrap and the trailer. Log truncation and first-LSN
	 * updates follow unless the backup is standalone.
	 */
	static void backupFederation(LocalServer server, WritableByteChannel out, int options, Collection<MinetraSegmentIf> segmentsToSkip) throws IOException {
		BackupWriter config = new BackupWriter(server, out, segmentsToSkip);
		boolean incremental = (options & 1) != 0;
		boolean standalone = (options & 4) != 0;
		long firstLogLSN;
		long lastLogLSN;
		Collection<String> libsToSkip = Sets.newHashSet();
		Map<String, CheckpointState> node2CheckpointData = Maps.newLinkedHashMap();
		Map<String, Long> node2LastCheckpointLSN = Maps.newLinkedHashMap();
		Map<String, Long> node2LastBackupLSN = Maps.newLinkedHashMap();
		// Captures each node's checkpoint state and last backup LSN once, before anything is
		// written, so the header values and log ranges come from the same snapshot.
		Set<String> allNodes = server.getNodeNames();
		for (String node : allNodes) {
			CheckpointState checkpointData = server.getCheckpointDataForNode(node);
			node2CheckpointData.put(node, checkpointData);
			node2LastCheckpointLSN.put(node, checkpointData.getCheckpointLSN());
			node2LastBackupLSN.put(node, server.getLogManager().readRemoteFirstLSN(node));
		}
		if (!incremental) {
			// Only DETACHABLE_ROOT skip entries become excluded library keys in the header; on
			// restore, PathRewritingFilter uses them to leave existing files of those libraries
			// untouched.
			for (MinetraSegmentIf seg : segmentsToSkip) {
				if (seg.getUsage() == DETACHABLE_ROOT) {
					String databaseName = seg.getDatabase().getName();
					libsToSkip.add(libraryKey(databaseName, seg.getLibraryPath()));
				}
			}
			config.writeFederationHeader(incremental, standalone, node2LastCheckpointLSN, libsToSkip);
			config.backUpFiles();
			// A full backup's primary log range starts at the smaller of the primary's system redo
			// LSN and the oldest undo LSN across the federation. Example: redo 5000 and undo 3200
			// give 3200.
			long oldestUndoLSN = server.getGloballyOldestUndoLSN();
			firstLogLSN = Math.min(node2CheckpointData.get("primary").getSystemRedoLSN(), oldestUndoLSN);
		} else {
			// An incremental backup starts at the LSN from readCheckpointLSN; zero is rejected
			// with INVALID_PARAMETER before any header is written.
			firstLogLSN = server.getLogManager().readCheckpointLSN();
			if (firstLogLSN == 0) {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, resources.getMessage(3));
			}
			config.writeFederationHeader(incremental, standalone, node2LastBackupLSN, libsToSkip);
		}

		// First pass: copies each node's log from its start LSN to its next LSN as seen now,
		// without the lock; node2LSN keeps those end points, primary first.
		Map<String, Long> node2LSN = Maps.newLinkedHashMap();
		lastLogLSN = server.getNextLSN();
		node2LSN.put("primary", lastLogLSN);
		config.writeLogRange("primary", firstLogLSN, lastLogLSN);
		for (String node : allNodes) {
			if ("primary".equals(node)) {
				continue;
			}
			// Other nodes use the smaller of their own redo and undo LSNs for a full backup, and
			// their last backup LSN for an incremental one, again rejecting zero.
			if (!incremental) {
				CheckpointState checkpointData = node2CheckpointData.get(node);
				long oldestUndoLSN = server.getOldestUndoLsnForNode(node);
				firstLogLSN = Math.min(checkpointData.getSystemRedoLSN(), oldestUndoLSN);
			} else {
				firstLogLSN = node2LastBackupLSN.get(node);
				if (firstLogLSN == 0) {
					throw new MinetraException(MinetraException.INVALID_PARAMETER, resources.getMessage(3));
				}
			}
			lastLogLSN = server.getNextLSN(node);
			node2LSN.put(node, lastLogLSN);
			config.writeLogRange(node, firstLogLSN, lastLogLSN);
		}
		// Second pass, under the server read lock: copies what each node logged since the first
		// pass ended, then the bootstrap, both while still locked. node2LSN2 holds the final end
		// LSN of each node and feeds the trailer and the updates after it.
		Map<String, Long> node2LSN2 = Maps.newLinkedHashMap();
		try (LocalServer.LockHandle lock = server.readLock()) {
			for (String node : allNodes) {
				firstLogLSN = node2LSN.get(node);
				lastLogLSN = server.getNextLSN(node);
				node2LSN2.put(node, lastLogLSN);
				config.writeLogRange(node, firstLogLSN, lastLogLSN);
			}
			config.writeBootstrapRecord();
		}
		// Forces each node's log after the lock is released and before the trailer is written.
		for (String node : allNodes) {
			server.forceLogOnNode(node);
		}
		config.writeTrailer(node2LSN2);

		if ((options & 4) == 0) {
			// Don't update any generations when doing a readonly backup.
			if ((options & 2) == 0) {
				// Unless bit 2 is set, each node's log is truncated at the smallest of its current
				// redo LSN, its oldest undo LSN and the LSN the backup ended at. Example: redo
				// 9000, undo 7000 and backup end 8000 give 7000.
				for (String node : allNodes) {
					long oldestUndoLSN = server.getOldestUndoLsnForNode(node);
					CheckpointState checkpointData = server.getCheckpointDataForNode(node);
					long onlineLSN = Math.min(checkpointData.getSystemRedoLSN(), oldestUndoLSN);
					lastLogLSN = node2LSN2.get(node);
					long truncateLSN = Math.min(onlineLSN, lastLogLSN);
					server.truncateLogOnNode(node, truncateLSN);
				}
			}
			// Records each node's backup end LSN through writeFirstLSNToNode.
			for (String node : allNodes) {
				lastLogLSN = node2LSN2.get(node);
				server.getLogManager().writeFirstLSNToNode(node, lastLogLSN);
			}
		}
	}

	/**
	 * Reads a backup stream and, when restoring, recreates files, logs, checkpoint and id files
	 * and the bootstrap. One instance serves one pass over one channel. Its shared buffer is both
	 * the read-ahead for framed headers and the staging area for raw data, so a record's header
	 * must be parsed before its raw bytes are read.
	 */
	static class BackupReader {
		private final ReadableByteChannel input;
		private final ByteBuffer buffer = ByteBuffer.allocateDirect(256 * 1024);
		private String bootstrapFilename;
		private final PathMapper pathMapper;
		/**
		 * Canonical paths of data files, filled by restoreFile or the bootstrap parsers and
		 * drained by PathRewritingFilter; whatever is left after the bootstrap is rewritten gets
		 * deleted.
		 */
		private final Set<String> restoredFiles = Sets.newLinkedHashSet();
		/**
		 * Log directories per node from the target bootstrap's layout, canonical, with the primary
		 * directory at index 0 and usable secondaries after it; library restores use it.
		 */
		private final Map<String, List<String>> nodeLogDirs = Maps.newHashMap();
		private String primaryHost;
		private String primaryPort;
		private String password;
		private RandomAccessSource lockRaf;
		private FileLock fileLock;
		/**
		 * Maps database name to segment id to the segment's state, reserved flag and
		 * binding-server names, filled by BootstrapLayoutParser.
		 */
		private final Map<String, Map<String, Triple<SegmentState, Boolean, Set<String>>>> databaseSegments = Maps.newHashMap();
		private int formatVersion;
		/**
		 * Log directories per node taken from the backup header, already mapped. Index 0 is the
		 * directory that log records are written into, and usable secondary directories are
		 * appended while the bootstrap is rewritten.
		 */
		private final Map<String, List<String>> logDirsByNode = Maps.newHashMap();
		/**
		 * Checkpoint files opened while the header is read and kept open until
		 * closeCheckpointFiles, because the trailer's end LSNs are written into them at the very
		 * end.
		 */
		private final Map<String, RandomAccessSource> checkpointRafs = Maps.newHashMap();
		/**
		 * Nodes whose log directory has already been emptied during this full restore.
		 */
		private final Set<String> nodesWithLogDirs = Sets.newHashSet();
		private boolean incremental;
		private boolean standalone;
		private String backupType;
		private Date backupDate;
		/**
		 * Per-node LSNs from the federation header in header order, reported by readBackupInfo.
		 */
		private final Map<String, Long> nodeLsns = Maps.newLinkedHashMap();
		private String database;
		private LibraryInfo[] libraryInfos;
		private Collection<String> librariesRestored;
		private Collection<String> librarySegmentIds;
		private final MinetraRestoreCallbackIf restoreCallback;
		private int pageSize;
		/**
		 * Log files already written in this restore, so later chunks of the same file are written
		 * into it instead of asking again to delete it.
		 */
		private final Collection<String> restoredLogFiles = Sets.newLinkedHashSet();
		private Collection<String> federationLibraries; // List of libraries EXCLUDED in Federation backup.

		/**
		 * A null bsFile means the bootstrap path stored in the backup is used, a null mapper keeps
		 * original paths, and a null callback refuses every overwrite that needs consent.
		 */
		BackupReader(ReadableByteChannel chan, String bsFile, PathMapper mp, MinetraRestoreCallbackIf cb) {
			input = chan;
			bootstrapFilename = bsFile;
			pathMapper = mp;
			restoreCallback = cb;
		}

		protected boolean isIncremental() {
			return this.incremental;
		}
		protected boolean isStandalone() {
			return this.standalone;
		}

		protected String getBackupType() {
			return backupType;
		}

		protected int getFormatVersion() {
			return this.formatVersion;
		}

		/**
		 * Incremental and library restores need an existing id file to hold the backup's log id; a
		 * missing file is allowed only when that id is 0.
		 */
		private void restoreIdFile(File idFile, long logId) throws IOException {
			if (idFile.isFile()) {
				try (RandomAccessSource idRaf = new RandomAccessFileWrapper(idFile, "r")) {
					checkIdFile(idRaf, logId);
				}
			} else if (logId != 0) {
				throw new FileNotFoundException(idFile.getAbsolutePath());
			}
		}

		/**
		 * Compares the first long of the id file, the same long writeIdFile writes.
		 */
		protected void checkIdFile(RandomAccessSource idRaf, long logId) throws IOException {
			long directoryId = idRaf.readLong();
			if (directoryId != logId) {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, resources.getMessage(2));
			}
		}

		/**
		 * Opens the existing checkpoint file read-write, keeps it for the trailer, then checks it;
		 * a missing file stops the incremental restore.
		 */
		private void restoreCheckpointFile(File checkpointFile, long lsn, String nodeName) throws IOException {
			if (!checkpointFile.isFile()) {
				throw new FileNotFoundException(checkpointFile.getAbsolutePath());
			}
			RandomAccessSource checkpointRaf = new RandomAccessFileWrapper(checkpointFile, "rw");
			checkpointRafs.put(nodeName, checkpointRaf);
			checkCheckpoint(checkpointRaf, lsn);
		}

		/**
		 * Bit 0 of the long at offset 16 must be set, as writeCheckpointHeader sets it, and a file
		 * shorter than 24 bytes counts as flag 0. The long at offset 8, last set by writeNodeLsn
		 * from the previous trailer, must equal this header's LSN, so incrementals must be applied
		 * in the order they were taken. Example: after a restore ending at 8000, only an
		 * incremental with header LSN 8000 is accepted.
		 */
		protected void checkCheckpoint(RandomAccessSource cpRaf, long lsn) throws IOException {
			long restoreFlag = 0;
			if (cpRaf.length() >= 24L) {
				cpRaf.seek(16L);
				restoreFlag = cpRaf.readLong();
			}
			if ((restoreFlag & 1L) == 0) {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, resources.getMessage(6));
			}
			cpRaf.seek(8L);
			long prevLSN = cpRaf.readLong();
			if (lsn != prevLSN) {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, "Incremental backup restored out of order");
			}
		}

		/**
		 * Full restore: an existing id file is replaced only if the callback agrees, otherwise the
		 * restore fails; the new file holds just the log id.
		 */
		private void createIdFile(File idFile, long logId) throws IOException {
			if (idFile.exists()) {
				if (restoreCallback == null || !restoreCallback.overwrite(idFile.getCanonicalPath())) {
					throw new IOException(MinetraGeneralError.getMessage(10003, idFile.getAbsolutePath()));
				} else if (!idFile.delete()) {
					throw new IOException(MinetraGeneralError.getMessage(10006, idFile.getAbsolutePath()));
				}
			}
			if (!idFile.createNewFile()) {
				throw new IOException(MinetraGeneralError.getMessage(10005, idFile.getAbsolutePath()));
			}
			try (RandomAccessSource idRaf = new RandomAccessFileWrapper(idFile, "rw")) {
				writeIdFile(idRaf, logId);
			}
		}

		protected static void writeIdFile(RandomAccessSource idRaf, long logId) throws IOException {
			idRaf.writeLong(logId);
		}

		/**
		 * Full restore: uses the same overwrite rule as createIdFile, then writes a fresh header
		 * and keeps the file open in checkpointRafs for readTrailer.
		 */
		private void createCheckpointFile(File checkpointFile, long lsn, String nodeName) throws IOException {
			if (checkpointFile.exists()) {
				if (restoreCallback == null || !restoreCallback.overwrite(checkpointFile.getCanonicalPath())) {
					throw new IOException(MinetraGeneralError.getMessage(10003, checkpointFile.getAbsolutePath()));
				} else {
					Files.delete(checkpointFile.toPath());
				}
			}
			if (!checkpointFile.createNewFile()) {
				throw new IOException(MinetraGeneralError.getMessage(10005, checkpointFile.getAbsolutePath()));
			}
			RandomAccessSource checkpointRaf = new RandomAccessFileWrapper(checkpointFile, "rw");
			writeCheckpointHeader(checkpointRaf, lsn);
			checkpointRafs.put(nodeName, checkpointRaf);
		}

		/**
		 * Writes the header LSN at offset 0, zero at offset 8 until readTrailer fills in the end
		 * LSN, and a flag long of 1 at offset 16, which checkCheckpoint later requires.
		 */
		protected static void writeCheckpointHeader(RandomAccessSource checkpointRaf, long lsn) throws IOException {
			checkpointRaf.seek(0);
			checkpointRaf.writeLong(lsn);
			checkpointRaf.writeLong(0);
			checkpointRaf.writeLong(1L);
		}

		/**
		 * A version 2 header carries one log, given as LSN, bootstrap path, log path and log id,
		 * all applied to the primary.
		 */
		private void readHeaderV2(DataInputStream header) throws IOException {
			long lsn = header.readLong();
			final String origBootstrap = header.readUTF();
			final String origLogPath = header.readUTF();
			final long logId = header.readLong();
			restoreLogLocation(origBootstrap, lsn, origLogPath, logId);
		}

		/**
		 * Sets up the primary log location for a version 2 stream. An incremental restore needs
		 * the existing bootstrap, id file and checkpoint file to match the backup, and takes the
		 * bootstrap lock. A full restore creates missing directories, refuses an existing
		 * bootstrap outright, and creates fresh id and checkpoint files.
		 */
		protected void restoreLogLocation(String origBootstrap, long lsn, String origLogPath, long logId) throws IOException {
			if (bootstrapFilename == null) {
				bootstrapFilename = origBootstrap;
			}
			final String logPath = (pathMapper == null) ? origLogPath : pathMapper.getPath(origLogPath, null, null);
			File logDirectory = resolveLogDir(logPath);
			logDirsByNode.put("primary", Lists.newArrayList(logPath));
			File bootstrapFile = new File(bootstrapFilename);
			File idFile = new File(logDirectory, "minetra_id.wal");
			File checkpointFile = new File(logDirectory, "minetra_checkpoint.wal");
			if (incremental) {
				if (!bootstrapFile.isFile()) {
					throw new FileNotFoundException(resources.getMessage(1, bootstrapFile.getAbsolutePath()));
				}
				restoreIdFile(idFile, logId);
				restoreCheckpointFile(checkpointFile, lsn, "primary");
				loadBootstrapAndLock(bootstrapFile);
			} else {
				// resolveLogDir(null) yields the bootstrap's parent directory, which is null for a
				// bare file name, hence the null checks.
				File bootstrapDir = resolveLogDir(null);
				if (bootstrapDir != null) {
					ensureDirectory(bootstrapDir);
				}
				if (bootstrapFile.exists()) {
					throw new IOException(MinetraGeneralError.getMessage(10003, bootstrapFilename));
				}
				if (logDirectory != null) {
					ensureDirectory(logDirectory);
				}
				createIdFile(idFile, logId);
				createCheckpointFile(checkpointFile, lsn, "primary");
			}
		}

		private static void ensureDirectory(File dirTmp) throws IOException {
			if (!dirTmp.exists() && !dirTmp.mkdirs()) {
				throw new IOException(MinetraGeneralError.getMessage(10005, dirTmp.getAbsolutePath()));
			}
		}

		/**
		 * Reads the bootstrap path and per-node entries of a version 3 header; with restore false
		 * only nodeLsns is filled. An incremental restore needs and locks the existing bootstrap.
		 * A full restore deletes an existing bootstrap when the callback consents, and fails
		 * otherwise.
		 */
		private void readFederationHeader(DataInputStream header, boolean restore) throws IOException {
			final String origBootstrap = header.readUTF();
			if (restore) {
				if (bootstrapFilename == null) {
					bootstrapFilename = origBootstrap;
				}
				File bootstrapFile = new File(bootstrapFilename);
				if (incremental) {
					if (!bootstrapFile.isFile()) {
						throw new FileNotFoundException(resources.getMessage(1, bootstrapFile.getAbsolutePath()));
					}
					loadBootstrapAndLock(bootstrapFile);
				} else {
					File bootstrapDir = resolveLogDir(null);
					if (bootstrapDir != null) {
						ensureDirectory(bootstrapDir);
					}
					if (bootstrapFile.exists()) {
						if (restoreCallback == null || !restoreCallback.overwrite(bootstrapFile.getCanonicalPath())) {
							throw new IOException(MinetraGeneralError.getMessage(10003, bootstrapFilename));
						} else if (!bootstrapFile.delete()) {
							throw new IOException(MinetraGeneralError.getMessage(10006, bootstrapFile.getAbsolutePath()));
						}
					}
				}
			}
			int numberOfNodes = header.readInt();
			for (int i = 0; i < numberOfNodes; i++) {
				final String nodeName = header.readUTF();
				final long lsn = header.readLong();
				assert ((nodeLsns.size() == i)); // to ensure nodes are distinct
				nodeLsns.put(nodeName, lsn);
				final String origLogPath = header.readUTF();
				final long logId = header.readLong();
				restoreNodeLog(restore, nodeName, lsn, origLogPath, logId);
			}
		}

		/**
		 * Per-node counterpart of restoreLogLocation: maps the log path and records it as the
		 * node's first log directory. It then checks the existing id and checkpoint files for an
		 * incremental restore, or creates them for a full one.
		 */
		protected void restoreNodeLog(boolean restore, final String nodeName, final long lsn, final String origLogPath, final long logId) throws IOException {
			if (restore) {
				String logPath = (pathMapper == null) ? origLogPath : pathMapper.getPath(origLogPath, null, null);
				File logDirectory = resolveLogDir(logPath);
				logDirsByNode.put(nodeName, Lists.newArrayList(logPath));
				File idFile = new File(logDirectory, "minetra_id.wal");
				File checkpointFile = new File(logDirectory, "minetra_checkpoint.wal");
				if (incremental) {
					restoreIdFile(idFile, logId);
					restoreCheckpointFile(checkpointFile, lsn, nodeName);
				} else {
					if (logDirectory != null) {
						logDirectory.mkdirs();
					}
					createIdFile(idFile, logId);
					createCheckpointFile(checkpointFile, lsn, nodeName);
				}
			}
		}

		/**
		 * Read header data of a backup from the provided data stream.
		 *
		 * @param restore whether we should restore the data (true) or just check the file (false)
		 * @return a header data stream
		 * @throws IOException
		 */
		private DataInputStream readHeader(boolean restore) throws IOException {
			// Reads the header's common prefix: magic, format version and, for versions above 2,
			// the backup type, date and, for non-library backups, the standalone flag. Version 2
			// streams have no such metadata, so they can only be restored, not inspected.
			DataInputStream header = readHeaderStream();
			final long magic = header.readLong();
			if (magic != magicNumber) {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, resources.getMessage(4));
			}
			formatVersion = header.readInt();
			if (formatVersion > federationVersion2) {
				backupType = header.readUTF();
				backupDate = new Date(header.readLong());
				if (!libraryType.equals(backupType)) {
					standalone = header.readBoolean();
				}
			} else {
				requireRestore(restore);
			}
			return header;
		}

		protected void requireRestore(boolean restore) {
			if (!restore) {
				throw new MinetraException(MinetraException.BACKUP_HAS_NO_META_DATA);
			}
		}

		protected void readBackupHeader(boolean restore) throws IOException {
			DataInputStream header = readHeader(restore);
			readHeaderBody(header, restore);
		}

		/**
		 * Makes the directory writable and deletes every entry whose name matches
		 * FederationBootstrap.LOG_FILE_PATTERN. A null, missing or non-directory path is ignored,
		 * and a failed delete aborts with CANNOT_DELETE_LOG_FILE.
		 */
		private void deleteMatchingFiles(File file) throws IOException {
		    if (file == null || !file.exists() || !file.isDirectory()) {
		        return;
            }
            file.setWritable(true);
		    for (File file1: file.listFiles()) {
                Matcher matcher = FederationBootstrap.LOG_FILE_PATTERN.matcher(file1.getName());
                if (matcher.matches()) {
                    if (! file1.delete()) {
                        throw new MinetraException(MinetraException.CANNOT_DELETE_LOG_FILE, file1.getCanonicalPath());
                    }
                }
            }
        }

		/**
		 * Library backups are rejected here. Version 3 reads the excluded library keys, a
		 * discarded page size, the incremental flag and the node list. Version 2 reads the page
		 * size, the flag and the single log location, and any other version is rejected.
		 */
		private void readHeaderBody(DataInputStream header, boolean restore) throws IOException {
			if (libraryType.equals(backupType)) {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, "Federation restore not applicable for library backups");
			} else if (formatVersion > federationVersion2) {
				if (formatVersion != federationVersion3) {
					throw new MinetraException(MinetraException.INVALID_PARAMETER, resources.getMessage(5, new Object[]{federationVersion3,
							formatVersion}));
				}
				final int numberOfLibs = header.readInt();
				federationLibraries = Sets.newHashSet();
				for (int numLib = numberOfLibs; numLib-- > 0;) {
					federationLibraries.add(header.readUTF());
				}
				header.readInt();
				incremental = header.readBoolean();
				readFederationHeader(header, restore);
			} else if (formatVersion == federationVersion2) {
				federationLibraries = Sets.newHashSet();
				header.readInt();
				incremental = header.readBoolean();
				readHeaderV2(header);
			} else {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, resources.getMessage(5, new Object[]{federationVersion2,
						formatVersion}));
			}
		}

		/**
		 * Library restore entry point: accepts only format versions 3 and 4 and hands the rest of
		 * the header to restoreLibraries.
		 */
		private int readBackupBody(final boolean restore, Collection<String> librariesToRestore) throws IOException {
			DataInputStream header = readHeader(restore);
			if (formatVersion >= 3 && formatVersion <= 4) {
				return restoreLibraries(header, restore, librariesToRestore);
			} else {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, resources.getMessage(5, new Object[]{"4 or 3", formatVersion}));
			}
		}

		/**
		 * Reads a single-log library header layout: file count, checkpoint LSN, an ignored string
		 * and, when restoring, log id and path, database, '*'-separated segment ids and bootstrap
		 * path. Example: count 2 with "s1*s2" passes, while count 3 with it fails. It also fails
		 * if the existing checkpoint LSN at offset 0 is below the backup's, or if the bootstrap or
		 * database is missing.
		 */
		private int verifyCheckpointHeader(DataInputStream header, boolean restore) throws IOException {
			final int numberOfFiles = header.readInt();
			final long ckptLSN = header.readLong();
			header.readUTF(); // value not used
			if (restore) {
				final long logId = header.readLong();
				final String origLogPath = header.readUTF();
				final String logPath = (pathMapper == null) ? origLogPath : pathMapper.getPath(origLogPath, null, null);
				File logDirectory = resolveLogDir(logPath);
				File idFile = new File(logDirectory, "minetra_id.wal");
				File checkpointFile = new File(logDirectory, "minetra_checkpoint.wal");
				restoreIdFile(idFile, logId);
				if (checkpointFile.isFile()) {
					try (RandomAccessSource checkpointRaf = new RandomAccessFileWrapper(checkpointFile, "rw")) {
						checkpointRaf.seek(0);
						long prevLSN = checkpointRaf.readLong();
						if (ckptLSN > prevLSN) {
							throw new MinetraException(MinetraException.LIBRARY_FEDERATION_MISMATCH);
						}
					}
				} else {
					throw new FileNotFoundException(checkpointFile.getAbsolutePath());
				}

				// library restore database name and segment values
				database = header.readUTF();
				int numberOfSegments = header.readInt();
				String segmentIdsString = header.readUTF();
				String[] segments = segmentIdsString.split("\\*");
				if (numberOfSegments != segments.length) {
					throw new MinetraException(MinetraException.BACKUP_SEGMENT_NUM_MISMATCH, String.valueOf(numberOfSegments), String.valueOf(segments.length));
				}
				String origBootstrap = header.readUTF();
				if (bootstrapFilename == null) {
					bootstrapFilename = origBootstrap;
				}
				File bootstrapFile = new File(bootstrapFilename);
				if (bootstrapFile.isFile()) {
					loadBootstrapLayout(bootstrapFile);
				} else {
					throw new FileNotFoundException(resources.getMessage(1, bootstrapFile.getAbsolutePath()));
				}
				if (!databaseSegments.containsKey(database)) {
					throw new MinetraException(MinetraException.BACKUP_DATABASE_NOT_EXIST, database, bootstrapFilename);
				}
				for (String segmentId : segments) {
					if (!databaseSegments.containsKey(segmentId)) {
						throw new MinetraException(MinetraException.BACKUP_SEGMENT_NOT_FOUND, segmentId, bootstrapFilename);
					}
				}
			}
			return numberOfFiles;
		}

		/**
		 * Best effort: connects to the primary at the host and port HostParser found, or falls
		 * back to the local driver for the bootstrap file. It then logs in as superuser with a
		 * ticket built from the bootstrap password and asks for a bootstrap sync. Any failure is
		 * swallowed, and the driver is closed only when this method created it.
		 */
		private void syncPrimaryBootstrap() {
			MinetraDriverIf primaryDriver;
			boolean close = false;
			try {
				String serverAddress = "minetra://" + primaryHost + ":" + primaryPort;
				primaryDriver = FederationDriver.createForAddress(serverAddress, "primary");
				primaryDriver.init(1024);
				close = true;
			} catch (Throwable e1) {
				// Fall back to local bootstrap
				try {
					primaryDriver = DriverFactory.getInstance().getDriver(bootstrapFilename);
					if (!primaryDriver.isInitialized()) {
						return;
					}
				} catch (Throwable e2) {
					return;
				}
			}
			Session session = null;
			try {
				session = (Session)primaryDriver.createSession();
				final String loginTicket = LoginTicket.createTicket("superuser", null, password);
				session.connect("superuser", loginTicket, null);
				session.syncBootstrap();
			} catch (Throwable e1) {
				// Fall back to local bootstrap -> no problem.
			} finally {
				if (session != null && session.isConnected()) {
					session.disconnect();
				}
				if (close) {
					primaryDriver.close();
				}
			}
		}

		/**
		 * Reads the library header and checks the selection; when restoring, it also checks the
		 * target federation and raises checkpoint LSNs. A null or empty selection means every
		 * library, and each selected path found moves into librariesRestored. Any path left over
		 * fails. Example: selection {A, C} against a backup holding A and B fails with
		 * LIBRARY_NOT_IN_BACKUP for C.
		 */
		private int restoreLibraries(DataInputStream header, final boolean restore, Collection<String> passedLibrariesToRestore) throws IOException {
			Set<String> librariesToRestore = null;
			if (passedLibrariesToRestore != null && !passedLibrariesToRestore.isEmpty()) {
				librariesToRestore = new HashSet<>(passedLibrariesToRestore);
			}
			if (formatVersion >= 3) {
				// library restore database name and segment values
				database = header.readUTF();
				pageSize = header.readInt();
				String origBootstrap = header.readUTF();
				final int numberOfLibs = header.readInt();
				libraryInfos = new LibraryInfo[numberOfLibs];
				librariesRestored = Sets.newLinkedHashSet();
				librarySegmentIds = Sets.newLinkedHashSet();
				if (bootstrapFilename == null) {
					bootstrapFilename = origBootstrap;
				}
				// Version 4 headers list segment ids per library; version 3 headers do not, and
				// their segment ids come later as one '*'-joined string.
				for (int i = 0, numLib = numberOfLibs; numLib-- > 0; i++) {
					final LibraryInfo libraryInfo = new LibraryInfo();
					libraryInfo.setLibraryPath(header.readUTF());
					if (formatVersion == 4) {
						int segmentCount = header.readInt();
						while (segmentCount-- > 0) {
							libraryInfo.addSegment(header.readUTF());
						}
					}
					final int bindingCount = header.readInt();
					for (int binds = bindingCount; binds-- > 0;) {
						final BindingServerInfo bindingServerInfo = new BindingServerInfo();
						bindingServerInfo.setNodeName(header.readUTF());
						bindingServerInfo.setCheckpointLSN(header.readLong());
						bindingServerInfo.setLogId(header.readLong());
						final String origLogPath = header.readUTF();
						final String logPath = (pathMapper == null) ? origLogPath : pathMapper.getPath(origLogPath, null, null);
						// Binding-server log paths are mapped and resolved against the target
						// bootstrap directory, which is why bootstrapFilename is settled before
						// this loop.
						bindingServerInfo.setLogPath(resolveLogDir(logPath).getCanonicalPath());
						libraryInfo.addBindingServer(bindingServerInfo);
					}
					libraryInfos[i] = libraryInfo;
					if (librariesToRestore != null) {
						if (librariesToRestore.remove(libraryInfo.getLibraryPath())) {
							librariesRestored.add(libraryInfo.getLibraryPath());
							// librarySegmentIds gathers the segments of selected libraries only,
							// or of all libraries when none were selected.
							if (formatVersion != 3) {
								librarySegmentIds.addAll(libraryInfo.getSegments());
							}
						}
					} else {
						if (formatVersion != 3) {
							librarySegmentIds.addAll(libraryInfo.getSegments());
						}
					}
				}
			} else {
				return verifyCheckpointHeader(header, restore);
			}

			if (librariesToRestore != null && librariesToRestore.size() > 0) {
				throw new MinetraException(MinetraException.LIBRARY_NOT_IN_BACKUP, librariesToRestore.toString());
			}

			// Total data file count written after all libraries; it is returned to the caller.
			final int numberOfFiles = header.readInt();
			Set<String> segments = Sets.newLinkedHashSet();
			if (formatVersion == 3) {
				// This was to vertify the number of segments, has nothing to do with configuration.
				int numberOfSegments = header.readInt();
				String segmentIdsString = header.readUTF();
				segments.addAll(Arrays.asList(segmentIdsString.split("\\*")));
				if (numberOfSegments != segments.size()) {
					throw new MinetraException(MinetraException.BACKUP_SEGMENT_NUM_MISMATCH, String.valueOf(numberOfSegments), String.valueOf(segments.size()));
				}
			}
			// Host and password are read first so syncPrimaryBootstrap can reach the primary, and
			// the layout is parsed only after that sync attempt.
			if (restore) {
				File bootstrapFile = new File(bootstrapFilename);
				if (bootstrapFile.isFile()) {
					loadServerInfo(bootstrapFile);
					syncPrimaryBootstrap();
					loadBootstrapLayout(bootstrapFile);
				} else {
					throw new FileNotFoundException(resources.getMessage(1, bootstrapFile.getAbsolutePath()));
				}
				if (!databaseSegments.containsKey(database)) {
					throw new MinetraException(MinetraException.BACKUP_DATABASE_NOT_EXIST, database, bootstrapFilename);
				}
				// A node counts as limbo when bit value 2 of the long at offset 16 of its primary
				// checkpoint file is clear.
				final Set<String> limboNodes = Sets.newLinkedHashSet();
				for (Entry<String, List<String>> entry : nodeLogDirs.entrySet()) {
					String primaryLogDir = firstLogDir(entry.getValue());
					File checkpointFile = new File(primaryLogDir, "minetra_checkpoint.wal");
					RandomAccessSource raf = new RandomAccessFileWrapper(checkpointFile, "r");
					raf.seek(16L);
					long flags = LogManager.readLong(raf);
					raf.close();
					if ((flags & 2L) == 0) {
						limboNodes.add(entry.getKey());
					}
				}
				final Set<String> requiredLimboNodes = Sets.newLinkedHashSet();
				// Version 3 checks the segment list read from the header; version 4 checks the
				// segments of the selected libraries.
				Collection<String> segmentsToCheck = formatVersion == 3 ? segments : librarySegmentIds;
				// A segment blocks the restore when it is neither detached nor at a detach point,
				// is not reserved, and is bound to a limbo node. A segment missing from the
				// bootstrap fails with BACKUP_SEGMENT_NOT_FOUND.
				for (String segmentId : segmentsToCheck) {
					Triple<SegmentState, Boolean, Set<String>> segmentInfo = databaseSegments.get(database).get(segmentId);
					if (segmentInfo != null) {
						if (limboNodes.size() != 0 && segmentInfo.first != SegmentState.DETACH_POINT && segmentInfo.first != SegmentState.DETACHED
								&& !segmentInfo.second.booleanValue()) {
							requiredLimboNodes.addAll(Sets.intersection(limboNodes, segmentInfo.third));
						}
					} else {
						throw new MinetraException(MinetraException.BACKUP_SEGMENT_NOT_FOUND, segmentId, bootstrapFilename);
					}
				}
				if (requiredLimboNodes.size() != 0) {
					throw new MinetraException(
							MinetraException.CLEAN_SHUTDOWN_REQUIRED,
							"Cannot restore the library(ies) until cleanly shutting down the server(s): " + requiredLimboNodes.toString()
									+ " Do a start and shutdown if the server is not running.");
				}
				// set lsn's
				for (LibraryInfo libraryInfo : libraryInfos) {
					// For each binding server the id file must match. If the backup's checkpoint
					// LSN is newer than offset 0 of the checkpoint file and newer than offset 24
					// (when present), it is written at offset 24 in the primary and every
					// secondary checkpoint file. Example: offset 0 at 5000, offset 24 at 6000 and
					// a backup at 7000 give 7000 at offset 24 everywhere.
					for (BindingServerInfo bindingServerInfo : libraryInfo.getBindingServers()) {
						long ckptLSN = bindingServerInfo.getCheckpointLSN();
						long logId = bindingServerInfo.getLogId();
						File logDirectory = resolveLogDir(bindingServerInfo.getLogPath());
						File idFile = new File(logDirectory, "minetra_id.wal");
						File checkpointFile = new File(logDirectory, "minetra_checkpoint.wal");
						restoreIdFile(idFile, logId);
						if (checkpointFile.isFile()) {
							// Secondary directories are those after index 0 in nodeLogDirs for the
							// node, so a node with one log directory gets an empty array.
							final int size = nodeLogDirs.get(bindingServerInfo.getNodeName()).size();
							final RandomAccessSource[] secondaryCheckpointRafs = new RandomAccessSource[size - 1];
							for (int i = 1; i < size; i++) { // open any secondary checkpoint files in read-write mode and perform the equivalent operations as below for the primary
								String secondaryLogDir = logDirAt(nodeLogDirs.get(bindingServerInfo.getNodeName()), i);
								secondaryCheckpointRafs[i - 1] = new RandomAccessFileWrapper(new File(secondaryLogDir,
										"minetra_checkpoint.wal"), "rw");
							}
							try (RandomAccessSource checkpointRaf = new RandomAccessFileWrapper(checkpointFile, "rw")) {
								checkpointRaf.seek(0);
								long prevLSN = LogManager.readLong(checkpointRaf);
								if (ckptLSN > prevLSN) {
									// Also check the super block's last check point LSN if available.
									if (checkpointRaf.length() >= 32L) {
										checkpointRaf.seek(24L);
										// If the check point LSN in the super block is larger or equal to the check point LSN
										// of the backup, the check point was already set to the last value.
										long lastCheckpointLSN = LogManager.readLong(checkpointRaf);
										if (lastCheckpointLSN >= ckptLSN) {
											// continue moves on to the next binding server;
											// try-with-resources and the finally block still close
											// every file opened for this one.
											continue;
										}
									}
									checkpointRaf.seek(24L);
									LogManager.writeLong(checkpointRaf, ckptLSN);

									// The superblock is also located in any secondary checkpoint file.
									// Store LSN of each incremental restore as if it were taken on the secondaries.
									for (RandomAccessSource secondaryRaf : secondaryCheckpointRafs) {
										secondaryRaf.seek(24L);
										LogManager.writeLong(secondaryRaf, ckptLSN);
									}
								}
							} finally {
								// close any open secondary checkpoint files
								for (RandomAccessSource secondaryRaf : secondaryCheckpointRafs) {
									secondaryRaf.close();
								}
							}
						} else {
							throw new FileNotFoundException(checkpointFile.getAbsolutePath());
						}
					}
				}
			}
			return numberOfFiles;
		}

		private static String firstLogDir(List<String> logDirs) {
			return logDirAt(logDirs, 0);
		}

		/**
		 * Index 0 is the primary log directory; a null list or an out-of-range index fails with
		 * INTERNAL_ERROR naming both.
		 */
		private static String logDirAt(List<String> logDirs, int i) {
			if (logDirs != null && i >=0  && i < logDirs.size()) {
				return logDirs.get(i);
			}
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "No log directory found, index: " + i + ", logdirs: " + logDirs);
		}

		/**
		 * Inspects a stream without restoring by reading only the header. It reports INCREMENTAL,
		 * STANDALONE or FEDERATION with per-node LSNs and, except for incremental, the excluded
		 * library keys. Library backups report database, page size and per-library information
		 * instead.
		 */
		private com.minetra.core.BackupInfo readBackupInfo() throws IOException {
			final boolean restore = false;
			DataInputStream header = readHeader(restore);
			com.minetra.core.BackupInfo backupInfo;
			if (libraryType.equals(backupType)) {
				restoreLibraries(header, restore, null);
				backupInfo = new com.minetra.core.BackupInfo(MinetraBackupInfoIf.BackupType.LIBRARY);
			} else {
				readHeaderBody(header, restore);
				if (incremental) {
					backupInfo = new com.minetra.core.BackupInfo(MinetraBackupInfoIf.BackupType.INCREMENTAL);
				} else {
					if (standalone) {
						backupInfo = new com.minetra.core.BackupInfo(MinetraBackupInfoIf.BackupType.STANDALONE);
					} else {
						backupInfo = new com.minetra.core.BackupInfo(MinetraBackupInfoIf.BackupType.FEDERATION);
					}
				}
			}
			backupInfo.setCreationTime(backupDate);
			if (!libraryType.equals(backupType)) {
				for (Entry<String, Long> e : nodeLsns.entrySet()) {
					backupInfo.putBackupLSN(e.getKey(), e.getValue());
				}
				if (backupInfo.getBackupType() != MinetraBackupInfoIf.BackupType.INCREMENTAL) {
					backupInfo.setExcludedLibraries(federationLibraries);
				}
				return backupInfo;
			} else {
				backupInfo.setDatabase(database);
				backupInfo.setPageSize(pageSize);
				backupInfo.setIncludedLibraries(libraryInfos);
				return backupInfo;
			}
		}

		/**
		 * Resolves paths against the bootstrap file's directory: null or empty gives that
		 * directory itself, absolute paths are kept, and relative ones are joined to it. Example:
		 * bootstrap /data/fed.xml with "logs" gives /data/logs. bootstrapFilename must already be
		 * set.
		 */
		private File resolveLogDir(String path) {
			if (path == null || "".equals(path)) {
				return new File(bootstrapFilename).getParentFile();
			}
			File pathfile = new File(path);
			if (pathfile.isAbsolute()) {
				return pathfile;
			}
			File bsdir = new File(bootstrapFilename).getParentFile();
			return new File(bsdir, path);
		}

		/**
		 * Parses the file with external general and parameter entities turned off; SAX errors
		 * become BOOTSTRAP_FILE_ERROR and IOExceptions pass through.
		 */
		private void parseXml(File file, ContentHandler handler) throws IOException {
			try (InputStream input = new FileInputStream(file)) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				reader.setContentHandler(handler);
				InputSource source = new InputSource(input);
				reader.parse(source);
			} catch (SAXException e) {
				throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, e, "parse error");
			} catch (ParserConfigurationException e) {
				throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
			}
		}

		/**
		 * Incremental restores: records the existing data files, then takes an exclusive lock on
		 * the bootstrap for the rest of the restore.
		 */
		private void loadBootstrapAndLock(File file) throws IOException {
			parseXml(file, new IncludedFilesParser());
			lockBootstrap(file);
		}

		private void loadServerInfo(File file) throws IOException {
			parseXml(file, new HostParser());
		}

		private void loadBootstrapLayout(File file) throws IOException {
			parseXml(file, new BootstrapLayoutParser());
		}

		/**
		 * Collects canonical paths of data files of segments that are neither detached nor at a
		 * detach point. Every listed file must exist, or parsing stops with IO_ERROR;
		 * includeSegment is reset at each segment end.
		 */
		private final class IncludedFilesParser extends DefaultHandler {

			private boolean includeSegment = true;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attrs) {
				if ("segment".equals(qName)) {
					if (SegmentState.DETACH_POINT.toString().toLowerCase().equals(attrs.getValue("state")) ||
							SegmentState.DETACHED.toString().toLowerCase().equals(attrs.getValue("state"))) {
						includeSegment = false;
					}
				} else if ("file".equals(qName) && includeSegment) {
					try {
						String fullname = attrs.getValue("path");
						File file = resolveLogDir(fullname);
						if (file.isFile()) {
							restoredFiles.add(file.getCanonicalPath());
						} else {
							throw new FileNotFoundException(file.getAbsolutePath());
						}
					} catch (IOException e) {
						throw new MinetraException(MinetraException.IO_ERROR, e);
					}
				}
			}
			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if ("segment".equals(qName)) {
					includeSegment = true;
				}
			}
		}

		/**
		 * Picks up the password from the server element and the host and port of the node named
		 * primary, for syncPrimaryBootstrap.
		 */
		private final class HostParser extends DefaultHandler {
			private String nodeName;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attrs) {
				if ("server".equals(qName)) {
					password = attrs.getValue("passwd");
				} else if ("node".equals(qName)) {
					nodeName = attrs.getValue("name");
					if ("primary".equals(nodeName)) {
						primaryHost = attrs.getValue("host");
						primaryPort = attrs.getValue("port");
					}
				}
			}
		}

		/**
		 * Builds nodeLogDirs, restoredFiles and databaseSegments from the target bootstrap. It
		 * relies on element order: a database before its segments, and a segment before its
		 * binding servers, since those look up the current database and segment.
		 */
		private final class BootstrapLayoutParser extends DefaultHandler {
			private String nodeName;
			private String databaseName;
			private String segment;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attrs) {
				if ("node".equals(qName)) {
					nodeName = attrs.getValue("name");
				} else if ("log".equals(qName)) {
					try {
						String path = resolveLogDir(attrs.getValue("path")).getCanonicalPath();
						int index = attrs.getIndex("primary");
						// A log with no primary attribute becomes the node's only directory. With
						// the attribute, only usable directories count: the primary goes to index
						// 0 and a secondary to index 1 of an existing list. Example: secondary
						// then primary gives [primary, secondary].
						if (index == -1) {
							nodeLogDirs.put(nodeName, Lists.newArrayList(path));
						} else {
							if (Boolean.parseBoolean(attrs.getValue("usable"))) {
								int i = Boolean.parseBoolean(attrs.getValue(index)) ? 0 : 1;
								if (nodeLogDirs.containsKey(nodeName)) {
									nodeLogDirs.get(nodeName).add(i, path);
								} else {
									nodeLogDirs.put(nodeName, Lists.newArrayList(path));
								}
							}
						}
					} catch (IOException e) {
						throw new MinetraException(MinetraException.IO_ERROR, e);
					}
				} else if ("file".equals(qName)) {
					try {
						restoredFiles.add(resolveLogDir(attrs.getValue("path")).getCanonicalPath());
					} catch (IOException e) {
						throw new MinetraException(MinetraException.IO_ERROR, e);
					}
				} else if ("segment".equals(qName)) {
					segment = attrs.getValue("id");
					// The state attribute is uppercased to match the SegmentState constants; an
					// unknown state makes valueOf throw IllegalArgumentException.
					SegmentState state = SegmentState.valueOf(attrs.getValue("state").toUpperCase());
					boolean reserved = Boolean.parseBoolean(attrs.getValue("reserved"));
					Set<String> emptySet = Sets.newLinkedHashSet();
					databaseSegments.get(databaseName).put(segment, new Triple<SegmentState, Boolean, Set<String>>(state, reserved, emptySet));
				} else if ("binding-server".equals(qName)) {
					databaseSegments.get(databaseName).get(segment).third.add(attrs.getValue("name"));
				} else if ("database".equals(qName)) {
					databaseName = attrs.getValue("name");
					Map<String, Triple<SegmentState, Boolean, Set<String>>> emptyMap = Maps.newHashMap();
					databaseSegments.put(databaseName, emptyMap);
				}
			}
		}

		/**
		 * Sits between the SAX parser and the identity transform in restoreBootstrap. It rewrites
		 * the path attributes of log and file elements to their restored locations, and creates
		 * empty files for active segments whose files are not in the backup. It also drains
		 * restoredFiles and appends usable secondary log directories to logDirsByNode.
		 */
		private final class PathRewritingFilter extends XMLFilterImpl {
			private String nodeName = "primary";
			private String databaseName;
			private String segmentId;
			private boolean segmentActive;
			private boolean segmentInFederation;
			private String currentLogDir;

			private PathRewritingFilter(XMLReader parent) {
				super(parent);
			}

			/**
			 * Returns a copy of the attributes with path replaced; an element without a path
			 * attribute is a bootstrap error.
			 */
			private Attributes withPath(Attributes attrs, String path) {
				AttributesImpl impl = new AttributesImpl(attrs);
				int index = impl.getIndex("path");
				if (index == -1) {
					throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, MinetraGeneralError.getMessage(10100));
				}
				impl.setValue(index, path);
				return impl;
			}

			/**
			 * A secondary log (primary attribute present and false) keeps its own mapped path; any
			 * other log element gets the node's restored log directory from the header. Example: a
			 * secondary mapped to /mnt/b stays /mnt/b and, if usable, is queued for
			 * copySecondaryLogs.
			 */
			private Attributes rewriteLogPath(Attributes attrs, String path, String currNodeName) {
				String secondaryLogPath = path;
				int index = attrs.getIndex("path");
				int index2 = attrs.getIndex("primary");
				// check if isSecondary
				if (index2 != -1 && !Boolean.parseBoolean(attrs.getValue(index2))) {
					String origBootstrapLogPath = attrs.getValue(index);
					try {
						secondaryLogPath = (pathMapper == null) ? origBootstrapLogPath : pathMapper.getPath(origBootstrapLogPath, null, null);
						if (Boolean.parseBoolean(attrs.getValue("usable"))) {
							logDirsByNode.get(currNodeName).add(secondaryLogPath);
						}
					} catch (IOException e) {
						throw new MinetraException(MinetraException.IO_ERROR, e);
					}
				}
				return withPath(attrs, secondaryLogPath);
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
				Attributes newAttrs = attrs;
				if ("node".equals(qName)) {
					nodeName = attrs.getValue("name");
					// Each node element switches to that node's first log directory from the
					// backup header; a node missing from the header fails in logDirAt.
					currentLogDir = firstLogDir(logDirsByNode.get(nodeName));
				}
				if ("log".equals(qName)) {
					newAttrs = rewriteLogPath(attrs, currentLogDir, nodeName);
				} else if ("file".equals(qName)) {
					try {
						String origFullname = attrs.getValue("path");
						File origFullnameFile = new File(origFullname);
						String origPath = origFullnameFile.getParent();
						String name = origFullnameFile.getName();

						String path = (pathMapper == null) ? origPath : pathMapper.getPath(origPath, databaseName, segmentId);
						String fullname = (path == null) ? name : new File(path, name).getPath();
						File file = resolveLogDir(fullname);
						// A file listed in the bootstrap but not restored from the stream gets an
						// empty file if its segment is active. Existing files of libraries
						// excluded from the federation backup are kept as they are. Other existing
						// files are emptied only with the callback's consent.
						if (!restoredFiles.remove(file.getCanonicalPath())) { // this file is not in the backup
							if (segmentActive) {
								File dir = file.getParentFile();
								if (dir != null && !dir.exists() && !dir.mkdirs()) {
									throw new IOException(MinetraGeneralError.getMessage(10005, dir.getAbsolutePath()));
								}
								if (file.exists()) {
									if (!segmentInFederation){
										if (restoreCallback == null || !restoreCallback.overwrite(file.getCanonicalPath())) {
											throw new IOException(MinetraGeneralError.getMessage(10003, file.getAbsolutePath()));
										} else if (!file.delete()) {
											throw new IOException(MinetraGeneralError.getMessage(10006, file.getAbsolutePath()));
										} else if (!file.createNewFile()) {
											throw new IOException(MinetraGeneralError.getMessage(10005, file.getAbsolutePath()));
										}
									}
								} else if (!file.createNewFile()) {
									throw new IOException(MinetraGeneralError.getMessage(10005, file.getAbsolutePath()));
								}
							}
						}
						// The attribute gets the mapped path, possibly relative, not the resolved
						// absolute one.
						newAttrs = withPath(attrs, fullname);
					} catch (IOException e) {
						throw new MinetraException(MinetraException.IO_ERROR, e);
					}
				} else if ("database".equals(qName)) {
					databaseName = attrs.getValue("name");
				} else if ("segment".equals(qName)) {
					// Detachable segments in a detached or detach-point state are inactive, so
					// their missing files are not created; other detachable segments check whether
					// their library key was excluded from the backup.
					segmentActive = true;
					segmentInFederation = false;
					segmentId = attrs.getValue("id");
					final String usage = attrs.getValue("usage");
					if (DETACHABLE.toString().toLowerCase().equals(usage) || DETACHABLE_ROOT.toString().toLowerCase().equals(usage)) {
						if (SegmentState.DETACH_POINT.toString().toLowerCase().equals(attrs.getValue("state")) ||
								SegmentState.DETACHED.toString().toLowerCase().equals(attrs.getValue("state"))) {
							segmentActive = false;
						} else {
							final String libPath = attrs.getValue("library-path");
							assert(null != libPath);
							if (federationLibraries.contains(libraryKey(databaseName, libPath))) {
								segmentInFederation = true;
							}
						}
					}
				}
				getContentHandler().startElement(uri, localName, qName, newAttrs);
			}
		}

		/**
		 * Version 2 trailers are not framed: they are 16 raw bytes, the last LSN and then the
		 * magic number.
		 */
		private void readTrailerV2(boolean library) throws IOException {
			fillBuffer(16L);
			final long lastLogLSN = buffer.getLong();
			final long magic = buffer.getLong();
			if (magic != magicNumber) {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, resources.getMessage(4));
			}
			if (!library) {
				writeNodeLsn("primary", lastLogLSN);
			}
		}

		/**
		 * For version 3 and later, reads a framed trailer. Library restores check only the magic;
		 * federation restores write each node's end LSN into its open checkpoint file.
		 */
		protected void readTrailer(boolean library) throws IOException {
			if (formatVersion <= 2) {
				readTrailerV2(library);
			} else {
				DataInputStream trailer = readHeaderStream();
				final long magic = trailer.readLong();
				if (magic != magicNumber) {
					throw new MinetraException(MinetraException.INVALID_PARAMETER, resources.getMessage(4));
				}
				if (!library) {
					int numberOfNodes = trailer.readInt();
					while (numberOfNodes > 0) {
						numberOfNodes--;
						final String nodeName = trailer.readUTF();
						final long lastLogLSN = trailer.readLong();
						writeNodeLsn(nodeName, lastLogLSN);
					}
				}
			}
		}

		/**
		 * Needs a checkpoint file opened for the node while reading the header; the long at offset
		 * 8 is what checkCheckpoint compares with the next incremental's header LSN.
		 */
		protected void writeNodeLsn(String nodeName, final long lastLogLSN) throws IOException {
			RandomAccessSource checkpointRaf = checkpointRafs.get(nodeName);
			assert(checkpointRaf != null);
			checkpointRaf.seek(8L);
			checkpointRaf.writeLong(lastLogLSN); // LAST_LSN of node (at end of backup)
		}

		/**
		 * Creates or reuses <bootstrap>.lock and takes an exclusive lock on its first byte. A lock
		 * already held in this JVM or by another process fails with FEDERATION_ALREADY_OPEN. The
		 * lock and file stay open until unlockFiles.
		 */
		private void lockBootstrap(File file) throws IOException {
			File lockFile = new File(file.getCanonicalPath() + ".lock");
			if (!lockFile.createNewFile()) {
				assert lockFile.exists();
			}
			lockRaf = new RandomAccessFileWrapper(lockFile, "rw");
			try {
				fileLock = lockRaf.getChannel().tryLock(0, 1, false);
			} catch (OverlappingFileLockException e) {
				throw new MinetraException(MinetraException.FEDERATION_ALREADY_OPEN, file.getAbsolutePath());
			}
			if (fileLock == null) {
				throw new MinetraException(MinetraException.FEDERATION_ALREADY_OPEN, file.getAbsolutePath());
			}
		}

		/**
		 * Reads exactly min(capacity, length) bytes into the shared buffer, looping over partial
		 * reads, and leaves position 0 with the limit at that count. Reaching end of stream first
		 * gives EOFException. Returns the count so callers can step through longer lengths;
		 * example: 600000 gives 262144. Unread bytes from the previous fill are overwritten.
		 */
		private int fillBuffer(final long length) throws IOException {
			final int copy = (int)Math.min(buffer.capacity(), length);
			buffer.rewind().limit(copy);
			do {
				int read = input.read(buffer);
				if (read < 0) {
					throw new EOFException(resources.getMessage(7));
				}
			} while (buffer.hasRemaining());
			buffer.rewind();
			return copy;
		}

		/**
		 * Serves a framed header from the shared buffer, refilling it from the channel in chunks
		 * capped at capacity until the declared length is used up, then returns -1. Right after
		 * readHeaderStream the buffer holds only the already consumed length int, so the first
		 * read triggers a refill.
		 */
		private final class ChunkedInputStream extends InputStream {
			private int remaining;

			private ChunkedInputStream(int headerDataLength) {
				remaining = headerDataLength;
			}

			@Override
			public int read() throws IOException {
				if (buffer.hasRemaining()) {
					return buffer.get() & 0xff;
				}
				refill();
				if (buffer.hasRemaining()) {
					return buffer.get() & 0xff;
				}
				return -1;
			}

			private void refill() throws IOException {
				int offset = Math.min(buffer.capacity(), remaining);
				fillBuffer(offset);
				remaining -= offset;
			}
		}

		/**
		 * Reads the 4-byte length written by writeHeader and wraps the block that follows; a zero
		 * or negative length means the stream is not a backup or is misaligned.
		 */
		protected DataInputStream readHeaderStream() throws IOException {
			int length = readInt();
			if (length <= 0) {
				throw new MinetraException(
						MinetraException.INVALID_PARAMETER,
						"Invalid header block size, this is not a federation backup file " + length + " " + buffer.capacity());
			}
			InputStream headerDataInputStream = new ChunkedInputStream(length);
			return new DataInputStream(headerDataInputStream);
		}

		private int readInt() throws IOException {
			fillBuffer(4);
			return buffer.getInt();
		}

		/**
		 * Feeds exactly len raw bytes, such as the bootstrap XML, from the channel through the
		 * shared buffer without reading past the record. Setting the limit to 0 forces the first
		 * fill, and available reports only what is buffered.
		 */
		private final class LengthLimitedInputStream extends InputStream {
			private long length;

			private LengthLimitedInputStream(long len) throws IOException {
				length = len;
				buffer.limit(0);
				ensureData();
			}

			private boolean ensureData() throws IOException {
				if (buffer.hasRemaining()) {
					return true;
				}
				if (length <= 0) {
					return false;
				}
				length -= fillBuffer(length);
				return true;
			}

			@Override
			public int read() throws IOException {
				if (!ensureData()) {
					return -1;
				}
				return buffer.get() & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Standard InputStream bounds checks; the last clause catches int overflow of off
				// + len.
				if (off < 0 || off > b.length || len < 0 || off + len > b.length || (off + len) < 0) {
					throw new IndexOutOfBoundsException();
				} else if (len == 0) {
					return 0;
				}
				if (!ensureData()) {
					return -1;
				}
				final int copy = Math.min(len, buffer.remaining());
				buffer.get(b, off, copy);
				return copy;
			}

			@Override
			public int available() {
				return buffer.remaining();
			}
		}

		/**
		 * Writes length bytes from the stream into raf starting at offset, one buffer fill at a
		 * time, so log chunks land at their original file offsets.
		 */
		private void copyToFile(RandomAccessSource raf, long offset, long length) throws IOException {
			FileChannel channel = raf.getChannel();
			channel.position(offset);
			for (long len = length; len > 0;) {
				len -= fillBuffer(len);
				channel.write(buffer);
			}
		}

		/**
		 * Reads and discards a record's raw bytes, keeping the stream aligned on the next length
		 * field.
		 */
		protected void skipBytes(long length) throws IOException {
			for (long len = length; len > 0;) {
				len -= fillBuffer(len);
			}
		}

		/**
		 * Reads a file record and either skips its contents or writes them to the mapped path,
		 * then returns the segment id. An existing file is deleted only when the callback
		 * consents; if it survives with content the restore fails, while an existing empty file is
		 * reused. The canonical path is recorded so the bootstrap rewrite knows the file was
		 * restored.
		 */
		private String restoreFile(DataInputStream header, boolean skip) throws IOException {
			final long length;
			final String origPath;
			final String name;
			final String databaseName;
			final String segmentId;
			FileRecordHeader data = new FileRecordHeader(header);
			length = data.getLength();
			origPath = data.getOriginalPath();
			name = data.getName();
			databaseName = data.getDatabaseName();
			segmentId = data.getSegmentId();
			if (skip) {
				skipBytes(length);
			} else {
				// The mapper may move the directory per database and segment; a null directory
				// leaves the bare name, which resolveLogDir places next to the bootstrap.
				String path = (pathMapper == null) ? origPath : pathMapper.getPath(origPath, databaseName, segmentId);
				String fullname = (path == null) ? name : new File(path, name).getPath();
				File file = resolveLogDir(fullname);
				if (file.exists() && restoreCallback != null && restoreCallback.overwrite(file.getCanonicalPath())) {
					if (!file.delete()) {
						throw new IOException(MinetraGeneralError.getMessage(10006, file.getAbsolutePath()));
					}
				}
				File dir = file.getParentFile();
				if (dir != null) {
					ensureDirectory(dir);
				}
				if (!file.createNewFile() && file.length() > 0) {
					throw new IOException(MinetraGeneralError.getMessage(10003, file.getAbsolutePath()));
				}
				try (RandomAccessSource raf = new RandomAccessFileWrapper(file, "rw")) {
					copyToFile(raf, 0, length);
				}

				restoredFiles.add(file.getCanonicalPath());
			}

			return segmentId;
		}

		/**
		 * Version 2 log chunks always belong to the primary. They are written at their offset into
		 * the numbered log file of its first log directory, and an existing file is deleted only
		 * when the callback consents.
		 */
		private void restoreLogChunkV2(DataInputStream header) throws IOException {
			LogRecordHeader data = new LogRecordHeader(header, true);
			final int fileno = data.getFileNo();
			final long offset = data.getOffset();
			final long length = data.getLength();

			String logPath = firstLogDir(logDirsByNode.get("primary"));
			File logDirectory = resolveLogDir(logPath);
			File file = LogManager.getLogFile(logDirectory, fileno, LogManager.ExtensionMode.WAL_LOG_FALLBACK_WAL);
			if (file.exists() && restoreCallback != null && restoreCallback.overwrite(file.getCanonicalPath())) {
				if (!file.delete()) {
					throw new IOException(MinetraGeneralError.getMessage(10006, file.getAbsolutePath()));
				}
			}
			try (RandomAccessSource raf = new RandomAccessFileWrapper(file, "rw")) {
				copyToFile(raf, offset, length);
			}
		}

		/**
		 * In a full restore, a node's first chunk empties its log directory of log files, and the
		 * first chunk of each file may delete an existing file with consent. Later chunks of the
		 * same file are written into it at their offsets. Incremental restores write chunks into
		 * the existing log files.
		 */
		private void restoreLogChunk(DataInputStream header) throws IOException {
			if (formatVersion <= 2) {
				restoreLogChunkV2(header);
				return;
			} else {
				LogRecordHeader data = new LogRecordHeader(header, false);
				final String nodeName = data.getNodeName();
				final int fileno = data.getFileNo();
				final long offset = data.getOffset();
				final long length = data.getLength();

				String logPath = firstLogDir(logDirsByNode.get(nodeName));
				File logDirectory = resolveLogDir(logPath);
				File file = LogManager.getLogFile(logDirectory, fileno, LogManager.ExtensionMode.WAL_LOG_FALLBACK_WAL);
				if (!incremental && nodesWithLogDirs.add(nodeName)) {
					// Delete existing log files only on initial restore.
					deleteMatchingFiles(logDirectory);
				}
				if (!incremental && file.exists() && restoreCallback != null && !restoredLogFiles.contains(file.getCanonicalPath())
						&& restoreCallback.overwrite(file.getCanonicalPath())) {
					if (!file.delete()) {
						throw new IOException(MinetraGeneralError.getMessage(10006, file.getAbsolutePath()));
					}
				}
				restoredLogFiles.add(file.getCanonicalPath());
				try (RandomAccessSource raf = new RandomAccessFileWrapper(file, "rw")) {
					copyToFile(raf, offset, length);
				}
			}
		}

		/**
		 * Runs after all records and the trailer: for each node, mirrors the primary log directory
		 * into each secondary. It deletes matching log and WAL files there, creates the directory
		 * if needed, and copies the matching files over.
		 */
		private void copySecondaryLogs() throws IOException {
			for (Map.Entry<String, List<String>> entry : logDirsByNode.entrySet()) {
				String primaryLogDir = firstLogDir(entry.getValue());
				Path source = resolveLogDir(primaryLogDir).toPath();
				for (int i = 1; i < entry.getValue().size(); i++) { // for each secondary log dir of the node
					String secondaryLogDir = logDirAt(entry.getValue(), i);
					Path destination = resolveLogDir(secondaryLogDir).toPath();
					FileUtils2.deleteMatching(destination, FederationBootstrap.LOG_OR_WAL_FILE_PATTERN, false);
					Files.createDirectories(destination);
					FileUtils2.copyMatching(source, destination, FederationBootstrap.LOG_OR_WAL_FILE_PATTERN);
				}
			}
		}

		/**
		 * Reads each library's file records in header order up to its end marker, skipping the
		 * contents of libraries not selected; librariesRestored is empty when every library was
		 * selected. Any record type other than a file record or an end marker aborts.
		 */
		private void restoreLibraryFiles() throws IOException {
			for (LibraryInfo libraryInfo : libraryInfos) {
				boolean skip = false;
				if (librariesRestored.size() > 0 && !librariesRestored.contains(libraryInfo.getLibraryPath())) {
					skip = true;
				}
                String segmentId;
				Set<String> librarySegments = Sets.newLinkedHashSet();
				DataInputStream header = readHeaderStream();
				int type = header.readUnsignedByte();
				typeloop: while (true) {
					switch (type) {
					case fileRecordType:
						segmentId = restoreFile(header, skip);
						librarySegments.add(segmentId);
						header = readHeaderStream();
						type = header.readUnsignedByte();
						continue typeloop;
					default:
						throw new IOException("Unexpected file type " + type + " in backup data");
					case endRecordType:
						break typeloop;
					}
				}
			}
		}

		protected static final class BootstrapRecordHeader {
			private final long length;

			public BootstrapRecordHeader(DataInputStream header) throws IOException  {
				length = header.readLong();
			}

			public long getLength() {
				return length;
			}
		}

		/**
		 * An incremental restore keeps the existing bootstrap and skips the record. A full restore
		 * streams the XML through PathRewritingFilter into <bootstrap>.new and deletes restored
		 * files the new bootstrap does not list. It then releases any bootstrap lock, moves the
		 * current bootstrap to .old (replacing an older .old) and renames .new into place.
		 */
		private void restoreBootstrap(DataInputStream header) throws IOException {
			BootstrapRecordHeader data = new BootstrapRecordHeader(header);
			final long length = data.getLength();
			if (incremental) {
				skipBytes(length);
			} else {
				final InputStream input = new LengthLimitedInputStream(length);
				File newfile = new File(bootstrapFilename + ".new");
				try (OutputStream output = new FileOutputStream(newfile)) {
					SAXParserFactory parserFactory = SAXParserFactory.newInstance();
					parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser parser = parserFactory.newSAXParser();
					XMLReader reader = parser.getXMLReader();
					reader = new PathRewritingFilter(reader);
					InputSource inputSource = new InputSource(input);
					Source source = new SAXSource(reader, inputSource);
					Result result = new StreamResult(output);
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer = transformerFactory.newTransformer();
					transformer.transform(source, result);
				} catch (ParserConfigurationException e) {
					throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
				} catch (TransformerException e) {
					throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
				} catch (SAXException e) {
					throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, e, "parse error");
				}
				// restoredFiles now holds only files restored from the stream that
				// PathRewritingFilter did not match to a file element.
				for (String canonicalPath : restoredFiles) {
					File file = new File(canonicalPath);
					if (!file.delete()) {
						throw new IOException(MinetraGeneralError.getMessage(10006, file.getAbsolutePath()));
					}
				}

				unlockFiles();
				File currentfile = new File(bootstrapFilename);
				if (currentfile.isFile()) {
					File oldfile = new File(bootstrapFilename + ".old");
					if (oldfile.exists() && !oldfile.delete()) {
						throw new IOException(MinetraGeneralError.getMessage(10006, oldfile.getAbsolutePath()));
					} else if (!currentfile.renameTo(oldfile)) {
						throw new IOException(MinetraGeneralError.getMessage(10002, new String[]{currentfile.getAbsolutePath(),
								oldfile.getAbsolutePath()}));
					}
				}
				if (!newfile.renameTo(currentfile)) {
					throw new IOException(MinetraGeneralError.getMessage(10002, new String[]{newfile.getAbsolutePath(),
							currentfile.getAbsolutePath()}));
				}
			}
		}


		/**
		 * Fields of a log record after its type byte; version 2 records carry no node name and
		 * belong to the primary.
		 */
		protected static final class LogRecordHeader {
		    private final String nodeName;
		    private final int fileNo;
		    private final long offset;
		    private final long length;

		    public LogRecordHeader(DataInputStream header, boolean v2)
		            throws IOException {
		        nodeName = v2 ? "primary" : header.readUTF();
		        fileNo = header.readInt();
		        offset = header.readLong();
		        length = header.readLong();
		    }

		    public String getNodeName() {
		    	return nodeName;
		    }
		    public int getFileNo() {
		    	return fileNo;
		    }
		    public long getOffset() {
		    	return offset;
		    }
		    public long getLength() {
		    	return length;
		    }
		}

		/**
		 * Fields of a file record after its type byte, in writeFileRecord's order; the parent path
		 * is present only when its boolean flag is true.
		 */
		protected static final class FileRecordHeader {
			private final int id;
			private final long length;
			private final String originalPath;
			private final String name;
			private final String databaseName;
			private final String segmentId;

			public FileRecordHeader(DataInputStream header) throws IOException {
				id = header.readInt();
				length = header.readLong();
				originalPath = header.readBoolean() ? header.readUTF() : null;
				name = header.readUTF();
				databaseName = header.readUTF();
				segmentId = header.readUTF();
			}

			public int getId() {
				return id;
			}
		    public long getLength() {
		    	return length;
		    }
		    public String getOriginalPath() {
		    	return originalPath;
		    }
		    public String getName() {
		    	return name;
		    }
		    public String getDatabaseName() {
		    	return databaseName;
		    }
		    public String getSegmentId() {
		    	return segmentId;
		    }
		}

		/**
		 * Closes the checkpoint files kept open for the trailer.
		 */
		private void closeCheckpointFiles() throws IOException {
			for (RandomAccessSource cpRaf : checkpointRafs.values()) {
				cpRaf.close();
			}
		}

		/**
		 * Clears each field before releasing it, so a second call, as made after restoreBootstrap
		 * has already unlocked, does nothing.
		 */
		private void unlockFiles() throws IOException {
			if (fileLock != null) {
				FileLock lock = fileLock;
				fileLock = null;
				lock.release();
			}
			if (lockRaf != null) {
				RandomAccessSource file = lockRaf;
				lockRaf = null;
				file.close();
			}
		}
	}

	/**
	 * Reads only the header, with no bootstrap, mapper or callback, then closes anything that was
	 * opened.
	 */
	static com.minetra.core.BackupInfo readBackupInfo(final ReadableByteChannel in) throws IOException {
		BackupReader config = new BackupReader(in, null, null, null);
		try {
			return config.readBackupInfo();
		} finally {
			config.closeCheckpointFiles();
			config.unlockFiles();
		}
	}

	/**
	 * Reads the header, which sets up log locations and checkpoint and id files, then processes
	 * file and log records until the bootstrap record. It then reads the trailer and copies logs
	 * to secondary directories, releasing resources even on failure.
	 */
	static void restoreFederation(final ReadableByteChannel in, final String bootstrapFilename, final PathMapper mapper,
			final MinetraRestoreCallbackIf cb) throws IOException {
		BackupReader config = new BackupReader(in, bootstrapFilename, mapper, cb);
		try {
			config.readBackupHeader(true);
			int type;
			do {
				DataInputStream header = config.readHeaderStream();
				type = header.readUnsignedByte();
				switch (type) {
				// continue in a do-while jumps to the condition, which keeps looping because the
				// type is not the bootstrap record.
				case fileRecordType:
					config.restoreFile(header, false);
					continue;
				default:
					// End markers and unknown bytes are not valid in a federation stream.
					throw new IOException("Unexpected file type " + type + " in backup data");
				case bootstrapRecordType:
					config.restoreBootstrap(header);
					break;
				case logRecordType:
					config.restoreLogChunk(header);
					continue;
				}
			} while (type != bootstrapRecordType);
	        config.readTrailer(false);
	        config.copySecondaryLogs();
		} finally {
			config.closeCheckpointFiles();
			config.unlockFiles();
		}
	}

	/**
	 * Library restore: header checks and checkpoint updates first, then every library's file
	 * records, then the trailer's magic number.
	 */
	static void restoreLibrary(final ReadableByteChannel in, Collection<String> librariesToRestore, final String bootstrapFilename,
			final PathMapper mapper, final MinetraRestoreCallbackIf cb) throws IOException {
		BackupReader config = new BackupReader(in, bootstrapFilename, mapper, cb);
		config.readBackupBody(true, librariesToRestore);
		config.restoreLibraryFiles();
		config.readTrailer(true);
	}

	/**
	 * Key for a library in the federation header's exclusion list and in the bootstrap check:
	 * database name and library path joined by a colon, e.g. sales:/libs/a.
	 */
	static String libraryKey(String database, String libPath) {
		return database + ":" + libPath;
	}
}
