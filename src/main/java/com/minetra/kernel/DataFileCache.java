/*
 * Keeps a bounded pool of open random-access handles for data files and runs page reads, writes,
 * truncation and syncs through them. A handle for a read or truncation is checked out by acquire
 * and must be handed back by pushToLru, which links it into a global LRU list and its data file's
 * chain. Writes and syncs use one handle per file from openFiles, outside the limit. All list and
 * count state is guarded by this object's monitor.
 */
package com.minetra.kernel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraDataCorruptionException;
import com.minetra.error.MinetraException;
import com.minetra.util.HexUtils;
import com.minetra.util.RandomAccessSource;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A cache for open {@link CachedFile} instances.
 */
class DataFileCache {

	private static final Logger LOGGER = Loggers.getCoreLogger();

	/**
	 * Limit on openCount; an open beyond it evicts the least recently returned handle.
	 */
	private int maxOpenFiles = 256;

	/**
	 * Counts pooled handles plus those checked out by acquire and not yet returned; handles in
	 * openFiles are not counted.
	 */
	private int openCount;

	/**
	 * Oldest returned handle, taken first for eviction; null while every counted handle is checked
	 * out.
	 */
	private CachedFile lruHead;

	private CachedFile lruTail;

	/**
	 * Open files that are kept outside the LRU list. These instances are registered with the cache in order to ensure
	 * that multiple opens are not performed.
	 */
	private final Map<DataFile, CachedFile> openFiles = Maps.newHashMap();

	/**
	 * Removes a handle from the LRU list in constant time, moving lruHead or lruTail when it sits
	 * at an end, and clears its links.
	 */
	private void unlinkFromLru(CachedFile open) {
		assert Thread.holdsLock(this);
		assert lruHead.lruPrev == null;
		assert lruTail.lruNext == null;
		CachedFile less = open.lruPrev;
		CachedFile more = open.lruNext;
		if (less == null) {
			assert lruHead == open;
			lruHead = more;
		} else {
			less.lruNext = more;
		}
		if (more == null) {
			assert lruTail == open;
			lruTail = less;
		} else {
			more.lruPrev = less;
		}
		open.lruPrev = null;
		open.lruNext = null;
	}

	/**
	 * When the handle is first in its file's chain, the data file's open-file pointer moves to the
	 * next handle, or to null.
	 */
	private void unlinkFromDataFile(CachedFile open) {
		assert Thread.holdsLock(this);
		CachedFile next = open.nextInDataFile;
		CachedFile prev = open.prevInDataFile;
		if (next != null) {
			next.prevInDataFile = prev;
		}
		if (prev == null) {
			assert open.dataFile.getOpenFile() == open;
			open.dataFile.setOpenFile(next);
		} else {
			prev.nextInDataFile = next;
		}
		open.nextInDataFile = null;
		open.prevInDataFile = null;
	}

	private void unlinkOpen(CachedFile open) {
		assert Thread.holdsLock(this);
		unlinkFromLru(open);
		unlinkFromDataFile(open);
	}

	/**
	 * Blocks until pushToLru returns a handle and notifies, then detaches it and drops it from
	 * openCount; the caller must close or reuse it.
	 */
	private CachedFile takeOldest() {
		assert Thread.holdsLock(this);
		boolean interrupted = false;
		CachedFile open;
		while ((open = lruHead) == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		unlinkOpen(open);
		--openCount;
		return open;
	}

	/**
	 * This method returns a {@link CachedFile} instance of the provided data file if one already exists, and otherwise
	 * creates one for it. These files are registered in a separate cache outside the LRU list, and are not closed until
	 * the data file is evicted or all files are closed.
	 * 
	 * @param datafile The data file for which to obtain a CachedFile.
	 * @return The CachedFile for the provided data file.
	 */
	private CachedFile getOrOpen(DataFile datafile) {
		synchronized (this) {
			CachedFile open = openFiles.get(datafile);
			if (open == null) {
				open = datafile.openRandomAccess();
				openFiles.put(datafile, open);
			}
			return open;
		}
	}

	private CachedFile acquire(DataFile datafile) {
		synchronized (this) {
			CachedFile open = datafile.getOpenFile();
			if (open != null) {
				assert open.prevInDataFile == null;
				unlinkOpen(open);
				return open;
			} else {
				// Reserves a slot first. Example: with a limit of 256 and 256 counted, the count
				// becomes 257, takeOldest brings it back to 256, and the evicted handle is reused
				// for the same file or closed before a new one opens.
				++openCount;
				if (openCount > maxOpenFiles) {
					open = takeOldest();
					// The oldest handle already belongs to this file, so it is reused without a
					// close and reopen.
					if (open.dataFile == datafile) {
						return open;
					}
				}
			}
			if (open != null) {
				open.closeQuietly();
			}
			try {
				open = datafile.openRandomAccess();
			} catch (MinetraException e) {
				// Give the reserved slot back when the open fails.
				--openCount;
				throw e;
			}
			return open;
		}
	}

	/**
	 * Appends the handle at the LRU tail as newest and puts it first in its file's chain, where
	 * acquire looks, then wakes one waiter in takeOldest.
	 */
	private synchronized void pushToLru(CachedFile open) {
		open.lruPrev = lruTail;
		assert open.lruNext == null;
		if (lruTail == null) {
			assert lruHead == null;
			lruHead = open;
		} else {
			assert lruTail.lruNext == null;
			lruTail.lruNext = open;
		}
		lruTail = open;
		DataFile datafile = open.dataFile;
		CachedFile first = datafile.getOpenFile();
		open.nextInDataFile = first;
		assert open.prevInDataFile == null;
		if (first != null) {
			assert first.prevInDataFile == null;
			first.prevInDataFile = open;
		}
		datafile.setOpenFile(open);
		notify();
	}

	/**
	 * The handle goes back to the pool in the finally block even when seek or read throws.
	 */
	void readPage(DataFile datafile, long offset, byte[] data, String sessionContext) {
		LocalServer server = datafile.getSegment().getServer();
		try {
			CachedFile open = acquire(datafile);
			int bytes;
			try {
				open.seek(offset);
				bytes = open.read(data);
			} finally {
				pushToLru(open);
			}
			if (bytes < data.length) {
				Segment segment = datafile.getSegment();
				// For a detachable segment during a force-recovery startup, the segment is passed
				// to activateSegment and the read returns without throwing, leaving data only
				// partly filled.
				if ((segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) &&
					server.isStartingUp() &&
					server.isForceRecovery()
				) {
					server.activateSegment(segment, sessionContext);
					LOGGER.warn(
						"Segment {} has been marked as unusable during a force-recovery restart due to an apparent data corruption",
						datafile.getSegment().getId()
					);
					return;
				}
				// Zero or a negative count means nothing was read at this offset, so the message
				// adds the file length; a positive count short of data.length is a partial read.
				if (bytes <= 0) {
					throw new MinetraDataCorruptionException(
						describeSegment(datafile),
						"Page in segment '" + datafile.getSegment().getId() + "' file " + datafile.getFileId() + " offset " + Long.toHexString(offset) + " not found in database" + ", file length: " + open.length()
					);
				} else {
					throw new MinetraDataCorruptionException(
						describeSegment(datafile),
						"Partial page read in segment '" + datafile.getSegment().getId() + "' file " + datafile.getFileId() + " offset " + Long.toHexString(offset)
					);
				}
			}
		} catch (IOException ioe) {
			handleReadError(server, datafile, offset, ioe, sessionContext);
		} catch (MinetraException xe) {
			// handleReadError throws its own data-corruption exception for I/O errors; other codes
			// are rethrown unchanged.
			if (xe.getErrorCode() == MinetraException.IO_ERROR) {
				handleReadError(server, datafile, offset, xe, sessionContext);
			}
			throw xe;
		}
	}

	private void handleReadError(LocalServer server, DataFile datafile, long offset, Exception e, String sessionContext) {
		Segment segment = datafile.getSegment();
		if ((segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) &&
			server.isStartingUp() &&
			server.isForceRecovery()
		) {
			server.activateSegment(segment, sessionContext);
		}
		throw new MinetraDataCorruptionException(e, describeSegment(datafile), "Error reading page in file " + datafile.getFileId() + " offset " + Long.toHexString(offset));
	}

	private static String describeSegment(DataFile datafile) {
		String libraryPath = "Non-Detachable";
		Segment segment = datafile.getSegment();
		if (segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
			libraryPath = segment.getLibraryPath();
		}
		return libraryPath;
	}

	/**
	 * Writes go through the per-file handle from openFiles, so they never wait for or evict pooled
	 * handles.
	 */
	void writePage(DataFile datafile, long offset, byte[] data) {
		try {
			CachedFile open = getOrOpen(datafile);
			open.seek(offset);
			open.write(data);
		} catch (IOException ioe) {
			StringBuilder msg = new StringBuilder("Error writing page in file ").append(datafile.getFileId());
			msg.append(", offset ").append(Long.toHexString(offset));
			msg.append(", data [");
			// The message shows at most the first 32 bytes in hex, ending in "..." for a longer
			// page.
			if (data.length <= 32) {
				HexUtils.appendBytesHex(msg, data, " ").append("]");
			} else {
				HexUtils.appendBytesHex(msg, Arrays.copyOf(data, 32), " ").append("...]");
			}
			throw new MinetraException(MinetraException.IO_ERROR, ioe, msg.toString());
		} finally {
			// Marked dirty even when the write fails, so the next forceFile still syncs.
			datafile.markDirty();
		}
	}

	void truncateFile(DataFile datafile, long newLength) {
		try {
			CachedFile open = acquire(datafile);
			try {
				open.setLength(newLength);
			} finally {
				pushToLru(open);
			}
		} catch (IOException ioe) {
			throw new MinetraException(MinetraException.IO_ERROR, ioe, "Error shrinking file " + datafile.getFileId() + " to zero length");
		}
	}

	void forceFile(DataFile datafile, boolean metadata) {
		// The sync runs only when consumeDirty returns true, so a clean file is neither opened nor
		// forced.
		if (datafile.consumeDirty()) {
			try {
				CachedFile open = getOrOpen(datafile);
				open.getChannel().force(metadata);
			} catch (IOException ioe) {
				throw new MinetraException(MinetraException.IO_ERROR, ioe);
			}
		}
	}

	void removeDataFile(DataFile datafile) {
		evictDataFile(datafile);
		datafile.delete();
	}

	/**
	 * takeOldest waits for checked-out handles, so this blocks until all are returned; each close
	 * runs after the monitor is released.
	 */
	void closeAll() {
		CachedFile open;
		while (true) {
			synchronized (this) {
				if (openCount == 0) {
					break;
				}
				open = takeOldest();
			}
			open.closeQuietly();
		}
		synchronized (this) {
			for (Map.Entry<DataFile,CachedFile> entry: openFiles.entrySet()) {
				open = entry.getValue();
				open.closeQuietly();
			}
			openFiles.clear();
		}
	}

	int getMaxOpenDataFiles() {
		return maxOpenFiles;
	}

	/**
	 * Zero or less keeps the old limit; either way, surplus handles are evicted oldest first until
	 * openCount fits.
	 */
	void setMaxOpenDataFiles(int numFiles) {
		if (numFiles > 0) {
			maxOpenFiles = numFiles;
		}
		while (true) {
			CachedFile open;
			synchronized (this) {
				if (openCount <= maxOpenFiles) {
					return;
				}
				open = takeOldest();
			}
			open.closeQuietly();
		}
	}

	/**
	 * Forces before evicting, because forceFile opens the write handle through getOrOpen and would
	 * reopen it after eviction.
	 */
	void closeDataFile(DataFile datafile) {
		datafile.invalidate();
		forceFile(datafile, true);
		evictDataFile(datafile);
	}

	/**
	 * Closes pooled handles one per pass so each close runs outside the monitor; handles checked
	 * out now are not in the chain and stay open.
	 */
	void evictDataFile(DataFile datafile) {
		while (true) {
			CachedFile open;
			synchronized (this) {
				open = datafile.getOpenFile();
				if (open == null) {
					break;
				}
				unlinkOpen(open);
				--openCount;
			}
			open.closeQuietly();
		}
		synchronized (this) {
			CachedFile wfOpen = openFiles.remove(datafile);
			if (wfOpen != null) {
				wfOpen.closeQuietly();
			}
		}
	}

	synchronized Set<Integer> closeFilesNotOnNode(String currentNode) {
		Set<Integer> ids = Sets.newLinkedHashSet();
		if (lruTail != null) {
			assert lruHead != null;
			// Matches are unlinked only after the walk, because unlinkOpen clears the lruPrev link
			// the loop follows.
			Set<CachedFile> opensBoundToOtherNodes = Sets.newLinkedHashSet();
			for (CachedFile open = lruTail; open != null; open = open.lruPrev) {
				if (!open.dataFile.getSegment().getBindingNodes().contains(currentNode)) {
					opensBoundToOtherNodes.add(open);
					ids.add(open.dataFile.getFileId());
				}
			}
			for (CachedFile o : opensBoundToOtherNodes) {
				o.dataFile.invalidate();
				unlinkOpen(o);
				--openCount;

				o.closeQuietly();
			}
		} else {
			assert lruHead == null;
		}

		for (Iterator<Map.Entry<DataFile, CachedFile>> iter = openFiles.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<DataFile, CachedFile> entry = iter.next();
			DataFile datafile = entry.getKey();
			CachedFile open = entry.getValue();
			if (!datafile.getSegment().getBindingNodes().contains(currentNode)) {
				open.closeQuietly();
				datafile.invalidate();
				ids.add(datafile.getFileId());
				iter.remove();
			}
		}

		return ids;
	}

	/**
	 * Forwards each I/O call to the wrapped source and carries the links for the cache's LRU list
	 * and its data file's chain.
	 */
	static class CachedFile implements RandomAccessSource {

		private final RandomAccessSource raf;

		private final DataFile dataFile;

		private CachedFile nextInDataFile;

		private CachedFile prevInDataFile;

		private CachedFile lruPrev, lruNext;

		protected CachedFile(RandomAccessSource raf, DataFile datafile) {
			this.raf = raf;
			this.dataFile = datafile;
		}

		/**
		 * A failed close is logged and swallowed so eviction and shutdown loops go on with the
		 * remaining handles.
		 */
		private void closeQuietly() {
			try {
				close();
			} catch (IOException ioe) {
				LOGGER.info("Close failed for instance of file {}", dataFile.getPath());
				LOGGER.info("Exception on close", ioe);
			}
		}

		public void close() throws IOException {
			raf.close();
		}

		public int read(byte[] b) throws IOException {
			return raf.read(b);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			return raf.read(b, off, len);
		}

		public void seek(long pos) throws IOException {
			raf.seek(pos);
		}

		public long length() throws IOException {
			return raf.length();
		}

		public void setLength(long newLength) throws IOException {
			raf.setLength(newLength);
		}

		@Override
		public long getFilePointer() throws IOException {
			return raf.getFilePointer();
		}

		@Override
		public FileChannel getChannel() {
			return raf.getChannel();
		}

		public void write(byte[] b) throws IOException {
			try {
				raf.write(b);
			} catch (IOException ioe) {
				// report the failing file before rethrowing
				System.err.println("IOE RAF: " + raf + ", datafile: " + this + dataFile.getFileName());
				throw ioe;
			}
		}

		public void write(byte[] b, int off, int len) throws IOException {
			raf.write(b, off, len);
		}

		public void writeByte(int v) throws IOException {
			raf.writeByte(v);
		}

		public void writeInt(int v) throws IOException {
			raf.writeInt(v);
		}

		public void writeLong(long v) throws IOException {
			raf.writeLong(v);
		}

		public int readInt() throws IOException {
			return raf.readInt();
		}

		public long readLong() throws IOException {
			return raf.readLong();
		}

		public int skipBytes(int n) throws IOException {
			return raf.skipBytes(n);
		}

		public void readFully(byte[] b) throws IOException {
			raf.readFully(b);
		}

	}

}
