package com.minetra.core.util;

import com.minetra.core.Deserializer;
import com.minetra.core.Loggers;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomBlobNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Server;
import com.minetra.kernel.Session;
import com.minetra.util.ReportPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

/**
 * Object that contains variable size binary data, may be stored within Lucene index 
 */
public abstract class MinetraBlobBase extends StoredObject {

	/**
	 * Offsets of some of the informations in segment pages.
	 */
	static final private int OFFSET_LENGTH = 27;
	static final private int OFFSET_DATA = OFFSET_LENGTH + 2;
	
	/**
	 * Number of pages in Blob that are referenced directly from Blob root object
	 */
	static final private int DIRECT_PAGES = 9;
	
	static final private int OBJECT_OVERHEAD = 16 * 4;

	private static final Logger logger = com.minetra.core.Loggers.getCoreLogger();

	/**
	 * Interface for traversal action. Same action is done on all segments.
	 */
	private interface BlobSegmentsTraverseAction {
		/**
		 * Type: public
		 * 
		 * Method, for
		 * 
		 * @param pageid
		 *            of this node
		 * @param internal
		 *            true if this is internal page of blob (not data)
		 * @param input
		 *            any objects passed to method
		 * @return true if everything is ok
		 */
		boolean doAction(long pageid, boolean internal, Object input);
	}

	/** logging option for page allocations and and modifications */
	private Session.LoggingOptions loggingOption = Session.LoggingOptions.FULL_LOGGING;

	/**
	 * Constructor for blob base object
	 * 
	 * @param page
	 *            - containing this blob
	 * @param slot
	 *            - number of slot contining this blob's entry
	 */
	public MinetraBlobBase(Page page, int slot) {
		super(page, slot);
	}

	public void setLoggingOption(Session.LoggingOptions option){
		// Applies only to pages allocated afterwards by BlobWriter.
		this.loggingOption = option;
	}
	
	public abstract void setSize(long newsize);

	/**
	 * Set page number of blob super-page for some layer 
	 * 
	 * @param n number of super-page to be set
	 * @param value page number to be set
	 */
	public abstract void setPages(int n, long value);

	/**
	 * Get page number of blob super-page for some specified layer
	 * @param n number of super-page
	 * @return page number
	 */
	public abstract long getPages(int n);

	/**
	 * Get size of blob
	 * @return blob size
	 */
	public abstract long getSize();

	/**
	 * get size of blob tail (last not full page of blob)
	 * @return tail size, stored in blob root object
	 */
	public abstract int getTail();

	/**
	 * Pack data from blob tail
	 * 
	 * @param pos
	 *            relative position in tail
	 * @param buf
	 *            buffer where data should be packed
	 * @param off
	 *            offset in buffer
	 * @param len
	 *            number of bytes pack
	 * @return number of bytes packed
	 */
	public abstract int getTail(int pos, byte[] buf, int off, int len);

	public abstract void setTail(byte[] list, int off, int len);

	public abstract int getTailFreeSpace();

	/**
	 * Ensure that pages array has capacity
	 * 
	 * @param size
	 *            new size of array
	 */
	public abstract void ensurePagesCapacity(int size);

	/**
	 * Unpack data from input stream to buffer
	 * 
	 * @param buf
	 *            buffer where data should be packed
	 * @param in
	 *            input stream from which data should be unpacked
	 * @return number of unpacked bytes
	 * @throws IOException
	 */
	private int readSegment(byte[] buf, InputStream in) throws IOException {
		// Loops because InputStream.read may return fewer bytes than asked. The buffer comes back
		// full unless the stream ended, and 0 means it ended at once.
		int off = 0;
		int rc;
		do {
			rc = in.read(buf, off, buf.length - off);
			if (rc == -1)
				return off;
			off += rc;
		} while (off < buf.length);
		return off;
	}

	/**
	 * Store data in blob tail
	 * 
	 * @param buf
	 *            contains data for storing
	 * @param off
	 *            number of bytes to store
	 * @param writer
	 *            writer
	 */
	private void writeTail(byte[] buf, int off, BlobWriter writer) {
		if (off == 0)
			return;
		assert (off > 0);
		// The data stays in the root object only if OBJECT_OVERHEAD (64) bytes of free space
		// remain beyond it; otherwise it becomes a last, partly filled segment page.
		int maxtail = getTailFreeSpace() - OBJECT_OVERHEAD;
		if (off <= maxtail)
			setTail(buf, 0, off);
		else
			writer.addSegment(buf, 0, off);
	}

	/**
	 * Set contents of blob
	 * 
	 * @param in
	 *            input stream
	 * @throws IOException
	 */
	public void setContents(InputStream in) throws IOException {
		deleteSegments();
		// Size 0 returns before the segment size is used, so the 0 passed here is never divided
		// by; writing starts at root slot 0.
		BlobWriter writer = new BlobWriter(0, 0);
		// Payload per page is everything after the 2-byte length at OFFSET_LENGTH; a 4096-byte
		// page gives 4067.
		int segmentlen = getPageSize() - (OFFSET_DATA);
		byte[] buf = new byte[segmentlen];
		long offset = 0;
		int len;
		while (true) {
			len = readSegment(buf, in);
			offset += len;
			// A short read means end of input. Input that is an exact multiple of segmentlen ends
			// with a read of 0, which writeTail ignores. 10000 bytes with segmentlen 4067 give two
			// full pages and 1866 trailing bytes.
			if (len < segmentlen)
				break;
			writer.addSegment(buf, 0, len);
		}
		writeTail(buf, len, writer);
		setSize(offset);
	}

	public OutputStream setContents() {
		// The returned stream starts on an empty blob with no segment pages; data and size are
		// stored when it is closed.
		deleteSegments();
		setSize(0);
		return new BlobOutputStream(0);
	}

	public MinetraBlobInputStream getInputStream(String fileName) {
		return new MinetraBlobInputStream(fileName);
	}

	public MinetraBlobWriteStream getWriter(String fileName) {
		return new MinetraBlobWriteStream(fileName);
	}

	public void writeTo(OutputStream out) throws IOException {
		MinetraBlobInputStream inputStream = new MinetraBlobInputStream("");
		try {
			inputStream.writeTo(out);
		} finally {
			inputStream.close();
		}
	}

	public void deleteMinetraBlob(boolean persistent) {
		deleteSegments();
		if (persistent)
			deleteOwnerObject();
		else
			deletePersistentObject();
	}
	
	public void markMinetraBlobPagesList(final BasicPagesList dbPagesList) {
		markSegmentsPagesList(dbPagesList);
	}

	/**
	 * @param index
	 *            number of blob page
	 * @return depth of btree required to store this page
	 */
	private static int getDepth(int index) {
		// Slots 0 through DIRECT_PAGES hold data pages directly (index 9 also gives 0), so ten
		// segments need no internal page; slot DIRECT_PAGES + d holds a tree of depth d.
		return (index < DIRECT_PAGES) ? 0 : index - DIRECT_PAGES;
	}

	/**
	 * Delete segment consisting of a single page or tree with leaves.
	 * 
	 * @param pageid
	 *            id of segment's page
	 * @param depth
	 *            depth of segment in tree
	 */
	private void deleteSegment(long pageid, int depth) {
		// Child ids are read from an internal page before it is released; children go first, and
		// depth 0 pages are data pages with no children.
		if (depth > 0) {
			Page page = getSession().getPage(pageid);
			byte[] data = page.getDataReadOnly();
			int pageoffset = Page.readUnsignedShort(data, OFFSET_LENGTH);
			for (int off = OFFSET_DATA, end = off + pageoffset; off < end; off += 8) {
				long back_pageid = Page.readLong(data, off);
				deleteSegment(back_pageid, depth - 1);
			}
		}
		this.getSession().releasePage(pageid);
	}

	/**
	 * Method that deletes all blob pages. Should be called before setting new
	 * blob contents and when deleting blob from owner
	 */

	private void deleteSegments() {
		// The tail is cleared first. Root slots are then released in order up to the first zero
		// slot, so slots must be filled contiguously from 0.
		setTail(new byte[0], 0, 0);
		long pageid;
		for (int i = 0; (pageid = getPages(i)) != 0; i++) {
			int depth = getDepth(i);
			deleteSegment(pageid, depth);
			setPages(i, 0);
		}
	}

	/**
	 * Recursive method, that traverses blob page recursively and calls after
	 * visiting back reference
	 * 
	 * @param pageno
	 *            number of page we should traverse
	 * @param depth
	 *            depth of the page
	 * @param input
	 *            for actions
	 * @param action
	 *            to be applied to each blob page
	 * @return true if action returns true for all pages
	 */
	private boolean traverseSegment(long pageno, int depth, Object input, BlobSegmentsTraverseAction action) {
		boolean rc = true;
		// Post-order: children are visited before their internal page, and a failing action does
		// not stop the walk, so every page still gets checked.
		if (depth > 0) {
			Page page = getSession().getPage(pageno);
			byte[] data = page.getDataReadOnly();
			int pageoffset = Page.readUnsignedShort(data, OFFSET_LENGTH);
			for (int off = OFFSET_DATA, end = off + pageoffset; off < end; off += 8) {
				long pageid = Page.readLong(data, off);
				rc = !traverseSegment(pageid, depth - 1, input, action) ? false : rc; // keep
																						// visiting
																						// all
																						// pages
			}
		}

		// now do action for that child
		rc = !action.doAction(pageno, depth != 0, input) ? false : rc; // keep
																		// visiting
																		// all
																		// pages
		return rc;
	}

	/**
	 * Method, that traverse blob pages in the same order they were added and
	 * calls action routine for them in this same order
	 * 
	 * @param input
	 *            object that will be passed to action
	 * @param action
	 *            that will be executed for each page
	 * @return true if action returned ok status for all pages
	 */
	private boolean traverseSegments(Object input, BlobSegmentsTraverseAction action) {
		int i;
		long pageid;
		boolean rc = true;
		for (i = 0; (pageid = this.getPages(i)) != 0; i++) {
			final int depth = getDepth(i);
			rc = !traverseSegment(pageid, depth, input, action) ? false : rc; // keep
																				// visiting
																				// all
																				// pages
		}
		return rc;
	}

	/**
	 * Assign a pagelist to all pages of this blob
	 * 
	 * @param dbPagesList
	 *            pagelist 
	 */
	private void markSegmentsPagesList(final BasicPagesList dbPagesList) {
		traverseSegments(dbPagesList, new BlobSegmentsTraverseAction() {
			// @see
			// com.minetra.core.util.MinetraBlobBase.BlobSegmentsTraverseAction#doAction(long,
			// boolean, java.lang.Object)
			public boolean doAction(long pageid, boolean internal, Object input) {
				StoredObject.checkAndSetDbPagesList((BasicPagesList) input, pageid,
						getOwnerName(), getSession());
				return true;
			}
		});
	}

	/**
	 * Method that adds all blob pages to list, passed in param. All blob pages
	 * are it's internal pages (pages that are references of some blob page)
	 * 
	 * @param lst
	 *            List to which blob page numbers should be added
	 */
	public void addAllBlobPages(final List<Long> lst) {
		traverseSegments(lst, new BlobSegmentsTraverseAction() {
			// @see
			// com.minetra.core.util.MinetraBlobBase.BlobSegmentsTraverseAction#doAction(long,
			// boolean, java.lang.Object)
			public boolean doAction(long pageid, boolean internal, Object input) {
				((List<Long>)input).add(Long.valueOf(pageid));
				return true;
			}
		});
		// Owner pages are added after all tree pages.
		lst.addAll(getAllOwnerPages());
	}

	/**
	 * Check, that this blob belongs to owner
	 * @param ownerid page id of blobs's owner
	 * @param writer for output of errors, should be not nullid
	 * @return true if pages are correct
	 */
	public boolean checkMinetraBlobOwnerPagesOwner(final long ownerid, ReportPrinter writer) {
		return traverseSegments(writer, new BlobSegmentsTraverseAction() {
			// @see
			// com.minetra.core.util.MinetraBlobBase.BlobSegmentsTraverseAction#doAction(long,
			// boolean, java.lang.Object)
			public boolean doAction(long pageid, boolean internal, Object input) {
				byte[] data = getSession().getPage(pageid).getDataReadOnly();
				return getSession().checkPageOwner(
						ownerid,
						data,
						pageid,
						(ReportPrinter) input,
						true, getOwnerName());
			}
		});
	}

	/**
	 * Method, that returns information about owner for object
	 * @return string with informations about owner name
	 */
	private String getOwnerName(){
		long ownid = getOwnerId();
		Page p = getSession().getPage(ownid);
		DomBasicLibraryChild ownerobj = DomBasicLibraryChild.newDomBasicLibraryChild(p, 0);
		// The object at slot 0 of the owner page must be a DomBlobNode, otherwise this cast throws
		// ClassCastException.
		DomBlobNode blob = (DomBlobNode)ownerobj;
		return "library name='"+blob.getOwnerLibrary().getName()+"' blob id="+blob.getId();
	}
	
	/**
	 * Method that checks if correct pages in blob or not. All blob
	 * pages must have blob type
	 * @param writer for error messages only 
	 * @return true if pages are correct
	 */
	public boolean checkMinetraBlobContents(ReportPrinter writer) {
		return traverseSegments(writer, new BlobSegmentsTraverseAction() {
			// @see
			// com.minetra.core.util.MinetraBlobBase.BlobSegmentsTraverseAction#doAction(long,
			// boolean, java.lang.Object)
			public boolean doAction(long pageid, boolean internal, Object input) {
				ReportPrinter pw = (ReportPrinter) input;
				boolean rc = true;
				Page page = getSession().getPage(pageid);
				byte[] data = page.getDataReadOnly();
				int type = Page.readPageType(data);
				// Internal pages must have type 9 and data pages 8, the types BlobWriter gives
				// when the owner page type is not 1.
				if ((internal && type != 9)
						|| (!internal && type != 8)) {
					rc = false;
					pw.println("type of blob page : "
							+ Long.toHexString(pageid) + " must be "
							+ (internal ? Integer.toString(9) : Integer.toString(8))
							+ ", instead of " + Integer.toString(type));
				}
				return rc;
			}
		});
	}

	/**
	 * Method, that sets wrong types for blob pages.
	 */
	public void setWrongBlobPagesType() {
		traverseSegments(null, new BlobSegmentsTraverseAction() {
			// @see
			// com.minetra.core.util.MinetraBlobBase.BlobSegmentsTraverseAction#doAction(long,
			// boolean, java.lang.Object)
			public boolean doAction(long pageid, boolean internal, Object input) {
				Page page = getSession().getPage(pageid);
				byte[] data = page.getDataReadWrite();
				int type = Page.readPageType(data);
				// swap internal and data page types
				Page.writePageType(data, type == Session.PAGETYPE_BLOBINTERNAL ? Session.PAGETYPE_BLOBLEAF : Session.PAGETYPE_BLOBINTERNAL);
				return true;
			}
		});
	}

	/**
	 * Return number of segments
	 * 
	 * @return number of segments
	 */
	public long getNumberOfSegments() {
		long n = 0;
		int i;
		long pageid;
		for (i = 0; (pageid = this.getPages(i)) != 0; i++) {
			int depth = getDepth(i);
			if (depth == 0)
				n++; // depth of segment = 0 => number of pages = 1
			else
				n += countNumberOfSegments(pageid, depth);
		}
		return n;
	}

	/**
	 * Recursive method, used to count number of segments in blob
	 * 
	 * @param pageid
	 *            of segment's root
	 * @param depth
	 *            of segment
	 * @return number of pages
	 */
	private long countNumberOfSegments(long pageid, int depth) {
		// Counts this internal page plus everything below it, so the total includes internal
		// pages. At depth 1 the children are data pages, counted from the entry length at 8 bytes
		// each without being read.
		long n = 1;
		Page page = getSession().getPage(pageid);
		byte[] data = page.getDataReadOnly();
		int pageoffset = Page.readUnsignedShort(data, OFFSET_LENGTH);
		if (depth == 1) {
			int nchildren = pageoffset / 8;
			n += nchildren;
		} else {
			for (int off = OFFSET_DATA, end = off + pageoffset; off < end; off += 8) {
				long down_pageid = Page.readLong(data, off);
				n += countNumberOfSegments(down_pageid, depth - 1);
			}
		}
		return n;
	}

	/**
	 * Helper class, that implements some common functionality of read and write
	 * streams. This class assumes, that all implementation of have an array of
	 * cached pages
	 */
	private abstract class MinetraBlobReadWriteBasicStream {
		protected long size;
		protected long offset;

		protected final int segmentSize;
		/** next byte offset in segment */
		protected int nextByteInSegment;
		/** set of cached pages */
		protected Page[] page;
		private int[] pageoffset;

		protected String fileName;

		/**
		 * Constructor. Subclasses should initialize remaining fields.
		 * 
		 * @param fileName
		 *            - file name
		 */
		public MinetraBlobReadWriteBasicStream(String fileName) {
			// size is a snapshot taken here; only the write stream updates it afterwards.
			this.size = getSize();
			this.segmentSize = getPageSize() - (OFFSET_DATA);
			this.fileName = fileName;
		}

		/**
		 * Reads page to page cache, which will accelerate stream reading
		 */
		protected void setPageCache() {
			int nchildren, depth = 0;
			long n = offset / segmentSize;

			// Position inside the segment, offset % segmentSize; segment n holds blob bytes n *
			// segmentSize up to (n + 1) * segmentSize - 1.
			nextByteInSegment = (int) (offset - n * segmentSize);

			int k;
			// calculate (at k) index of first blob super - page, that should be
			// cached
			if (n <= DIRECT_PAGES) { // segment is referenced directly from
										// the blob root object

				k = (int) n;
				pageoffset = new int[1];
			} else {
				// Ten segments (indexes 0 through DIRECT_PAGES) hang directly off the root object,
				// so n now counts from 1 within the trees. Root slot DIRECT_PAGES + d holds a tree
				// of depth d with up to nchildren^d segments: n from 1 to nchildren lands in depth
				// 1, the next nchildren^2 in depth 2, and so on. With a 4096-byte page,
				// segmentSize is 4067 and nchildren 508, so blob offset 10 * 4067 + 5 gives n = 1,
				// depth 1, k = 10 and pageoffset[1] = 0.
				n -= DIRECT_PAGES;
				nchildren = (segmentSize >>> 3);
				long n1 = n;
				do {
					n1 = (n1 - 1) / nchildren;
					depth++;
				} while (n1 > 0);
				k = DIRECT_PAGES + depth;
				pageoffset = new int[depth + 1];
				// Zero-based position within the selected tree. pageoffset[i] becomes the child
				// index inside page[i], lowest level first; subtracting one after each division
				// matches the per-depth capacities above.
				n--;
				for (int i = 1; i <= depth; i++) {
					n1 = n / nchildren;
					pageoffset[i] = (int) (n - n1 * nchildren); // n % nchildren
					n = n1 - 1;
				}
			}

			pageoffset[0] = k;
			// page[0] is the data page and page[depth] the tree's top page. If page[0] stays null,
			// the position lies past the last segment page and operation() works on the tail
			// instead.
			page = new Page[depth + 1];
			long no = MinetraBlobBase.this.getPages(k);
			if (no == 0) {
				/* no segment pages */
				return;
			}
			page[depth] = getSession().getPage(no);
			/* cache initial chain of back links */
			for (int i = depth; i > 0; i--) {
				byte[] data = page[i].getDataReadOnly();
				// Child ids are 8 bytes each, packed from OFFSET_DATA, so entry j starts at
				// OFFSET_DATA + 8 * j.
				no = Page.readLong(data, OFFSET_DATA + (pageoffset[i] << 3));
				if (no == 0) {
					/* we reach end of array */
					return;
				}
				page[i - 1] = getSession().getPage(no);
			}
		}

		/**
		 * Method that updates pages cache by visiting back links until
		 * reference counter is not null
		 * 
		 * @param k
		 *            next page to be visited in page cache
		 */
		private void firstPages(int k) {
			// Descends from page[k] along first children down to the data page, resetting each
			// level's child index to 0.
			for (int i = k; i > 0; i--) {
				byte[] data = page[i].getDataReadOnly();
				long no = Page.readLong(data, OFFSET_DATA);
				page[i - 1] = getSession().getPage(no);
				pageoffset[i] = 0;
			}
		}

		/**
		 * Reads next segment in page cache
		 */
		protected void nextSegmentInPageCache() {
			// Climbs from the lowest internal page until some level has another child, then
			// descends along first children. For direct segments page.length is 1 and the climb is
			// skipped.
			int off, end, i;
			byte[] data;
			/* traverse path upward until we can move to the next page */
			for (i = 1; i < page.length; i++) {
				data = page[i].getDataReadOnly();
				off = OFFSET_DATA + (++pageoffset[i] << 3);
				end = Page.readUnsignedShort(data, OFFSET_LENGTH) + OFFSET_DATA;
				if (off < end) {
					/* move to the next page on this level */
					long pageno = Page.readLong(data, off);
					page[i - 1] = getSession().getPage(pageno);
					firstPages(i - 1);
					return;
				}
			}
			/* move to the next root page */
			int k = ++pageoffset[0];
			long pageno = getPages(k);
			// A zero slot ends the list; clearing page makes the next operation() go to the tail.
			if (pageno == 0) {
				/* we reach end of the array */
				Arrays.fill(page, null);
			} else {
				/* move to next root of blob */
				int depth = getDepth(k);
				// Depth grows with the slot index, so the cache arrays only ever grow;
				// pageoffset[0] has to be set again because the array was replaced.
				if (depth >= page.length) {
					page = new Page[depth + 1];
					pageoffset = new int[depth + 1];
					pageoffset[0] = k;
				}
				page[depth] = getSession().getPage(pageno);
				firstPages(depth);
			}
		}

		protected void invalidatePageCache() {
			page = null;
			pageoffset = null;
		}
		/**
		 * Method, that returns ref to data, used for all read operations
		 * 
		 * @param page for read
		 * @return array 
		 */
		abstract byte[] getDataRef(final Page page);

		/**
		 * Perform some operation on data from segment
		 * 
		 * @param data
		 *            where old data should be read or new data should be saved
		 * @param dataStart
		 *            offset in data buffer
		 * @param buf
		 *            contains old data for read or destination for new data
		 * @param bufOff
		 *            offset in buffer
		 * @param len
		 *            segment length
		 */
		abstract void performSegmentOperation(byte[] data, int dataStart,
				byte[] buf, int bufOff, int len);

		/**
		 * Method, that performs some operation with blob tail
		 * 
		 * @param dataStart
		 *            offset in tail byte array
		 * @param buf
		 *            contains old data for read or destination for new data
		 * @param bufOff
		 *            offset in buffer
		 * @param len
		 *            number of bytes to be readed
		 */
		abstract void performTailOperation(int dataStart, byte[] buf, int bufOff, int len);

		/**
		 * Method, that updates current size of blob and current offset
		 * 
		 * @param newSize for blob, that should be set
		 */
		void updateChangedVars(long newSize) {
		}

		/**
		 * Method, that returns if this operation is read for write, used in
		 * readStream/writeSteam logic
		 * 
		 * @return true for read operation, false otherwise
		 */
		abstract boolean isReadOperation();

		/**
		 * Method, used to perform an operation on stream, could read or write
		 * data depending of stream type
		 * 
		 * @param buf
		 *            buffer from where data should be read or to which data
		 *            should be write
		 * @param off
		 *            offset of buf
		 * @param len
		 *            number of bytes to be read. len must be positive.
		 * 
		 * @param doNotTouchTail
		 *            if true than indicates that tail must not be updated by
		 *            this method
		 * 
		 * @return how many bytes were really read.
		 */
		public int operation(byte[] buf, int off, int len, boolean doNotTouchTail) {
			if (len <= 0)
				return 0;
			// Reads are clamped to the bytes left and return -1 at or past the end; writes are not
			// clamped.
			long left = size - offset;
			
			if (isReadOperation()) {
				if (left <= 0)
					return -1; // end of blob, return EOF

				if (len > left)
					len = (int) left; // read till end of blob
			}

			// Writes rebuild the cache from offset on every call; reads reuse it until seek, reset
			// or a skip past the current segment sets it to null.
			if (page == null || !isReadOperation()) {
				setPageCache(); // only read stream may reuse cached pages
			}

			int toBeRead = len;
			do {
				Page p = page[0]; // current segment page

				if (p == null) {// no more segments, write tail
					// write() passes true when it only means to fill existing segment pages;
					// reaching the tail is then an error.
					if (doNotTouchTail)
						throw new MinetraException(MinetraException.INTERNAL_ERROR,
								"should not overwite tail which does not exists, size: " + size + ", offset: " + offset);

					// Tail positions count from the end of the last segment page, so
					// nextByteInSegment is also the offset inside the tail. This needs every
					// segment page before the tail to be full.
					performTailOperation(nextByteInSegment, buf, off, toBeRead);
					break;
				}

				int segLeft = segmentSize - nextByteInSegment;
				int segOff = OFFSET_DATA + nextByteInSegment;
				byte[] data = getDataRef(p);

				if (toBeRead < segLeft) { // normal case, no more than one
											// segment to process
					performSegmentOperation(data, segOff, buf, off, toBeRead);
					break;
				}
				// The test above is strict: a request ending exactly on a segment boundary still
				// advances the cache, leaving nextByteInSegment 0 on the next segment.
				performSegmentOperation(data, segOff, buf, off, segLeft); // part
																			// of
																			// segment
				nextSegmentInPageCache(); // next segment
				nextByteInSegment = 0; // after first segment
											// nextByteInSegment == 0
				off += segLeft;
				toBeRead -= segLeft;
			} while (toBeRead != 0);

			// After a break, toBeRead is what was processed in the last segment or the tail; when
			// the loop runs out on a boundary it is 0.
			nextByteInSegment += toBeRead;
			offset += len;
			// Does nothing for reads. For writes past the end it grows the stored size: size 100,
			// offset 90 and len 20 give 110.
			updateChangedVars(Math.max(size, offset));
			return len;
		}

		/**
		 * Position the current position in this Blob to the specified offset
		 * from the beginning of the Blob. The offset may be beyond the end of
		 * the Blob. Setting the offset beyond the end of the Blob does not
		 * change the size of the Blob.
		 * 
		 * @param position
		 *            the byte position within the Blob to which the file
		 *            pointer is set.
		 * @exception MinetraException
		 *                - if the position is negative
		 */
		public void seek(long position) {
			if (position < 0)
				throw new MinetraException(MinetraException.IO_ERROR, "position is less then zero");
			// The offset may lie beyond size; the cache is rebuilt from it by the next
			// operation().
			offset = position;
			invalidatePageCache();
		}

		/**
		 * Returns the current offset in this Blob, as offset from the beginning
		 * of the Blob in bytes.
		 * 
		 * @return long representing the offset within the Blob.
		 */
		public long getCurrentPosition() {
			return offset;
		}

		/**
		 * Gets the current Length of the byte[] in this Blob.
		 */
		public long getLength() {
			return size;
		}

	}

	/**
	 * Read stream on minetra blob
	 */
	private final class MinetraBlobReadStream extends
			MinetraBlobReadWriteBasicStream {

		private MinetraBlobReadStream(String fileName) {
			super(fileName);
		}

		/**
		 * Perform some operation on data from segment
		 * 
		 * @param data
		 *            where old data should be read or new data should be saved
		 * @param dataStart
		 *            offset in data buffer
		 * @param buf
		 *            contains old data for read or destination for new data
		 * @param bufOff
		 *            offset in buffer
		 * @param len
		 *            segment length
		 */
		void performSegmentOperation(byte[] data, int dataStart, byte[] buf,
				int bufOff, int len) {
			System.arraycopy(data, dataStart, buf, bufOff, len);
		}

		/**
		 * Method, that performs some operation with blob tail
		 * 
		 * @param dataStart
		 *            offset in tail byte array
		 * @param buf
		 *            contains old data for read or destination for new data
		 * @param bufOff
		 *            offset in buffer
		 * @param len
		 *            number of bytes to be readed
		 */
		void performTailOperation(int dataStart, byte[] buf, int bufOff, int len) {
			getTail(dataStart, buf, bufOff, len);
		}

		/**
		 * Method, that returns ref to data, used for all read operations
		 * 
		 * @param p page for read
		 * @return array 
		 */
		byte[] getDataRef(final Page p) {
			return p.getDataReadOnly();
		}

		/**
		 * Writes all data from blob to specified output stream
		 * 
		 * @param out
		 * @throws IOException
		 */
		void writeTo(OutputStream out) throws IOException {
			// Copies whole segment pages from the cached position, so it covers the whole blob
			// only on a fresh stream at offset 0; every page but the last is copied as a full
			// segment.
			this.setPageCache();
			long len = size;
			while (len != 0) {
				Page p = page[0];
				int toCopy = segmentSize;

				if (len < toCopy)
					toCopy = (int) len;

				// Past the last segment page, the rest, less than one segment, comes from the
				// tail.
				if (p == null) { 
					byte[] buf = new byte[toCopy];
					getTail(0, buf, 0, toCopy);
					out.write(buf, 0, toCopy);
				} else { 
					byte[] data = p.getDataReadOnly();
					out.write(data, OFFSET_DATA, toCopy);
					nextSegmentInPageCache();
				}
				len -= toCopy;
			}
		}

		/**
		 * Skips some bytes in stream
		 * 
		 * @param n
		 *            number of bytes to skip
		 * @return number really skipped bytes
		 */
		public long skip(long n) {
			if (n <= 0)
				return 0;
			long left = size - offset;
			// Never skips past the end; at the end it returns 0.
			if (n > left)
				n = left;

			this.offset += n;
			int segLeft = segmentSize - nextByteInSegment;
			// A skip that stays inside the current segment keeps the cached page; otherwise the
			// cache is rebuilt from offset by the next operation().
			if (n < segLeft) { // normal case.
				this.nextByteInSegment += n;
			} else {
				this.invalidatePageCache(); // have to re-cache pages during
											// next operation()
			}

			return n;
		}

		/**
		 * @see java.io.InputStream#available()
		 */
		public int available() {
			long available = size - offset;
			return available <= Integer.MAX_VALUE ? (int) available
					: Integer.MAX_VALUE;
		}

		private long mark;

		/**
		 * @see java.io.InputStream#mark(int)
		 */
		public synchronized void mark(int readlimit) {
			mark = offset;
		}

		/**
		 * @see java.io.InputStream#reset()
		 */
		public synchronized void reset() {
			// The cache is dropped only if the position moved; readlimit is ignored, so a mark
			// stays valid until replaced.
			if (this.offset != mark) {
				this.offset = mark;
				invalidatePageCache();
			}
		}

		boolean isReadOperation() {
			return true;
		}
	}

	/**
	 * Write stream on minetra blob
	 */
	public class MinetraBlobWriteStream extends MinetraBlobReadWriteBasicStream {

		public MinetraBlobWriteStream(String fileName) {
			super(fileName);
		}

		/**
		 * Perform some operation on data from segment
		 * 
		 * @param data
		 *            where old data should be read or new data should be saved
		 * @param dataStart
		 *            offset in data buffer
		 * @param buf
		 *            contains old data for read or destination for new data
		 * @param bufOff
		 *            offset in buffer
		 * @param len
		 *            segment length
		 */
		public void performSegmentOperation(byte[] data, int dataStart,
				byte[] buf, int bufOff, int len) {
			System.arraycopy(buf, bufOff, data, dataStart, len);

			// The page's stored length only grows: writing bytes 100 to 149 of a page holding 120
			// sets it to 150.
			int dataLen = Page.readUnsignedShort(data, OFFSET_LENGTH);

			Page.writeShort(data, OFFSET_LENGTH, Math.max(dataLen, (dataStart
					- OFFSET_DATA + len)));
		}

		/**
		 * Method, that performs write to blob tail.
		 * 
		 * @param dataStart
		 *            offset in tail byte array
		 * @param buf
		 *            contains old data for read or destination for new data
		 * @param off
		 *            offset in buffer
		 * @param len
		 *            number of bytes to be readed
		 */
		void performTailOperation(int dataStart, byte[] buf, int off,
				int len) {
			int tailSize = getTail();
			// The tail grows to cover dataStart + len: 10 bytes at 95 in a 100-byte tail give 105.
			int newTailSize = Math.max(tailSize, dataStart + len);
			// The new tail must fit in the current tail plus its free space.
			if (tailSize + getTailFreeSpace() < newTailSize) {
				throw new MinetraException(
						MinetraException.INTERNAL_ERROR,
						"blob state is not correct: new size: " + newTailSize
								+ " is bigger then available: " + tailSize
								+ getTailFreeSpace());
			}

			// The tail is rebuilt in full, old bytes first and then buf copied over them.
			byte[] data = new byte[newTailSize];
			getTail(0, data, 0, tailSize);
			System.arraycopy(buf, off, data, dataStart, len);
			setTail(data, 0, newTailSize);
		}

		byte[] getDataRef(final Page p) {
			return p.getDataReadWrite();
		}

		/**
		 * Updates size of blob
		 */
		void updateChangedVars(long newSize) {
			size = newSize;
			setSize(newSize);
		}

		boolean isReadOperation() {
			return false;
		}

		/**
		 * Simplest implementation to write a bunch of bytes into blob. This
		 * method firstly writes data to last segment, then if it needed,
		 * rewrites all pages till end in one go
		 */
		public int write(byte[] buf, int off, int len) throws IOException {
			if (len == 0)
				return 0;

			assert (len > 0);
			int tailSize = getTail();
			long oldSize = size;
			long oldOffset = offset;

			assert (tailSize >= 0);
			// Room usable without reshaping pages: the tail's free space when there is a tail,
			// otherwise the unused part of the last, partly filled segment page. With segmentSize
			// 4067, size 10000 and no tail, the last page holds 1866 bytes and 2201 are free.
			int freeExistingSpace = 0;
			if (tailSize != 0)
				freeExistingSpace = getTailFreeSpace();
			else {
				// all segments must be filled completely (or be 0)
				int lastSegmSize = (int) (oldSize % segmentSize);
				freeExistingSpace = lastSegmSize == 0 ? 0
						: (segmentSize - lastSegmSize);
			}
			// The write ends within existing pages or the tail's room, so operation() can do it in
			// place.
			if (oldOffset + len <= oldSize + freeExistingSpace) {
				operation(buf, off, len, false);
			} else {
				// here we have:
				// segments + tail + free existing space
				boolean overwrite = oldOffset < oldSize; // writing in the
															// middle of blob
				long overwriteSegmentsLen = 0;
				// From here on the tail is emptied and rewritten through a BlobOutputStream that
				// appends new segment pages; overwriteSegmentsLen is the part of buf that still
				// fits in existing segment pages.
				int dummyInLastSegmentLen = 0;
				byte[] tail = null;
				if (tailSize > 0) { // have to rewrite tail
					// Appending after a tail keeps the whole tail so it can be written ahead of
					// the new data.
					if (!overwrite) {
						tail = new byte[tailSize];
						getTail(0, tail, 0, tailSize);
					} else if (oldOffset > oldSize - tailSize) { // overwriting
																	// in tail
																	// only
						int tailLen = tailSize - (int) (oldSize - oldOffset);
						tail = new byte[tailLen];
						getTail(0, tail, 0, tailLen);
					} else { // overwriting all tail and some segments
						// The offset is before the tail: buf first fills the segments from
						// oldOffset up to where the tail began, and also covers the whole old
						// tail.
						overwriteSegmentsLen = oldSize - oldOffset - tailSize;
					}

					// Once the tail is cleared, size is exactly the length held in segment pages,
					// a whole number of segments.
					setTail(new byte[0], 0, 0);
					long newSize = oldSize - tailSize;
					setSize(newSize);

					// seek back to oldOffset, but not more then
					// new size
					long newOffset = Math.min(newSize, oldOffset);
					// When appending past the end, newOffset is newSize and the gap is zero-filled
					// further down.
					this.seek(newOffset);
				} else if (!overwrite) {
					// if writing beyond the end of blob
					// write dummy bytes from end of blob to offset,
					// and this operation won't corrupt blob structure
					dummyInLastSegmentLen = Math.min((int) (oldOffset - oldSize),
							freeExistingSpace);
					assert (dummyInLastSegmentLen >= 0);
					byte[] dummy = new byte[dummyInLastSegmentLen];
					// Zero-fills from the old end towards oldOffset, but only inside the last
					// page's free space; with doNotTouchTail set, operation() throws rather than
					// write into a tail.
					this.seek(oldSize);
					// fill all between end of blob and oldOffset by dummy bytes
					operation(dummy, 0, dummyInLastSegmentLen, true);
					// Whatever room is left in that last page is taken by the start of buf.
					overwriteSegmentsLen = freeExistingSpace
							- dummyInLastSegmentLen;
				} else {
					// overwrite all end of segments, that can be filled in this
					// way
					overwriteSegmentsLen = oldSize + freeExistingSpace
							- oldOffset;
				}

				int toWrite = len;
				int bufOff = off;
				if (overwriteSegmentsLen > 0) { // overwrite segments contents
					// Holds because the in-place path was not taken, so buf reaches beyond the
					// room counted here.
					assert (overwriteSegmentsLen < (long)len);
					operation(buf, bufOff, (int) overwriteSegmentsLen, true);
					toWrite = len - (int) overwriteSegmentsLen;
					bufOff += overwriteSegmentsLen;
				}

				// Length covered by existing segment pages, always a whole number of segments:
				// without a tail the last page was just filled to its end above.
				long segmentsDataLen = tailSize > 0 ? oldSize - tailSize
						: oldSize + freeExistingSpace;
				BlobOutputStream writer;
				writer = new BlobOutputStream(segmentsDataLen);
				// Write tail first
				if (tail != null) {
					assert (overwriteSegmentsLen == 0);
					writer.write(tail);
					// offset is advanced by hand because BlobOutputStream writes do not go through
					// operation().
					offset += tail.length;
				}

				if (oldOffset > oldSize + dummyInLastSegmentLen) { // fill the gap
													// up to the write offset
					// with dummy bytes
					int dummyLength = (int) (oldOffset - (oldSize + dummyInLastSegmentLen));
					byte[] dummy = new byte[dummyLength];
					writer.write(dummy);
					offset += dummyLength;
				}
				writer.write(buf, bufOff, toWrite);
				offset += toWrite;
				// close() stores the last partial data as tail or as a partial segment page and
				// sets the blob size; size is then read back from the object.
				writer.close();
			}
			
			size = getSize();
			return len;
		}
	}

	/**
	 * Input stream into minetra blob, supports mark() and reset() operation.
	 */

	public final class MinetraBlobInputStream extends InputStream {
		private final MinetraBlobReadStream blobReadStream;

		MinetraBlobInputStream(String fileName) {
			this.blobReadStream = new MinetraBlobReadStream(fileName);
		}

		/**
		 * @see java.io.InputStream#read()
		 */
		public int read() {
			byte[] buffer = new byte[1];
			if (read(buffer, 0, 1) == -1)
				return -1;

			return Page.unpack1(buffer, 0);
		}

		/**
		 * @see java.io.InputStream#read(byte[],int,int)
		 */
		public int read(byte[] buf, int off, int len) {
			return this.blobReadStream.operation(buf, off, len, false);
		}

		public void writeTo(OutputStream out) throws IOException {
			this.blobReadStream.writeTo(out);
		}

		/**
		 * Always true
		 * 
		 * @see java.io.InputStream#markSupported()
		 */
		public boolean markSupported() {
			return true;
		}

		public long skip(long n) {
			return this.blobReadStream.skip(n);
		}

		/**
		 * @see java.io.InputStream#available()
		 */
		public int available() {
			return this.blobReadStream.available();
		}

		/**
		 * @see java.io.InputStream#mark(int) readlimit is ignored
		 */
		public synchronized void mark(int readlimit) {
			this.blobReadStream.mark(readlimit);
		}

		/**
		 * @see java.io.InputStream#reset()
		 */
		public synchronized void reset() {
			this.blobReadStream.reset();
		}

		public void seek(long position) {
			this.blobReadStream.seek(position);
		}

		public long getCurrentPosition() {
			return this.blobReadStream.getCurrentPosition();
		}

		/**
		 * Gets the current Length of the byte[] in this Blob.
		 */
		public long getLength() {
			return this.blobReadStream.getLength();

		}
	}

	/**
	 * Class, which implements initialization of all blob segments and fill them
	 * with data provided by addSegment() method
	 */
	private final class BlobWriter {
		private final Session session = getSession();
		private final long ownerId = getOwnerId();
		private final long objectId = getPageAndSlot();
		private final boolean temporary = isTemporary();
		private int index;
		private int depth;
		/**
		 * One cached internal page per level, page[0] nearest the data pages, so depth must not
		 * exceed 10.
		 */
		private final Page[] page = new Page[10];

		/**
		 * Constructor, that prepares cache to write into end of blob. We
		 * calculate index and depth and write-cache of last page
		 * 
		 * @param size
		 *            of existed blob segments (excluding tail)
		 * @param segmentSize
		 *            of each segment
		 */
		BlobWriter(long size, int segmentSize) {
			// size is the length held in segment pages and must be a whole number of segments; 0
			// leaves index and depth at 0, so the first segment goes to root slot 0.
			if (size == 0) {
				return;
			}
			// Index of the last existing segment: size 3 * 4067 with segmentSize 4067 gives 2, and
			// writing resumes at slot 3.
			long segment = (size - 1) / segmentSize;
			int i = 0;
			int nchildren = 0;
			int[] pageoffset = null;
			if (segment <= DIRECT_PAGES) {
				index = (int) segment;
			} else {
				index = 0;
				segment -= DIRECT_PAGES; // blob start dir index on level 0
				nchildren = (segmentSize >>> 3);
				long n1 = segment;
				do {
					n1 = (n1 - 1) / nchildren;
					++depth;
				} while (n1 > 0);
				index = DIRECT_PAGES + depth;
				// pageoffset[i] is the child index within page[i], where page[0] is the parent of
				// data pages and page[depth - 1] the top page, one level below the read cache's
				// numbering.
				pageoffset = new int[depth];
				n1 = segment - 1;
				for (i = 0; i < depth; i++) {
					long n = n1 / nchildren;
					pageoffset[i] = (int) (n1 - n * nchildren); // n % nchildren
					n1 = n - 1;
				}
				long no = getPages(index);
				assert (no != 0);
				page[depth - 1] = getSession().getPage(no);
				for (i = depth - 1; i > 0; i--) {
					byte[] data = page[i].getDataReadOnly();
					long pageid = Page.readLong(data, (OFFSET_DATA)
							+ (pageoffset[i] << 3));
					page[i - 1] = getSession().getPage(pageid);
				}
			}
			index += 1; // increment to start add after last page!!!
		}

		/**
		 * Pages of this blob get type 1 when the owner page has type 1, otherwise 9 for internal
		 * pages and 8 for data pages.
		 */
		private boolean isTemporary() {
			Page ownerpage = session.getPage(ownerId);
			int type = ownerpage.getPageType();
			return type == Session.PAGETYPE_TEMPORARY;
		}

		private long newInternalPage(long pageno, int level) {
			Page p;
			if (Server.defaultStorageMode == Server.LuceneIndexStorageMode.XDB_PAGES)
				p = session.getFreePageWithOptions(ownerId, (temporary?Session.PAGETYPE_TEMPORARY:Session.PAGETYPE_BLOBINTERNAL), 
						MinetraBlobBase.this.loggingOption);
			else 
				p = session.getFreePageForObject(ownerId, (temporary?Session.PAGETYPE_TEMPORARY:Session.PAGETYPE_BLOBINTERNAL), 
						objectId, MinetraBlobBase.this.loggingOption);
	
			byte[] data = p.getDataReadWrite();
			// A new internal page starts with a single 8-byte entry pointing to pageno.
			Page.writeShort(data, OFFSET_LENGTH, 8);
			Page.writeLong(data, OFFSET_DATA, pageno);
			page[level] = p;
			return addPageid(p.getPageId(), level + 1);
		}

		private long addPageid(long pageno, int level) {
			// Returns 0 when an existing internal page took the id. A nonzero result is an id that
			// reached the top level (the data page itself at depth 0), which the caller must store
			// in a root slot.
			if (level == depth)
				return pageno;
			if (page[level] == null)
				return newInternalPage(pageno, level);
			byte[] data = page[level].getDataReadWrite();

			int offset = Page.readUnsignedShort(data, OFFSET_LENGTH);
			int end = (OFFSET_DATA) + offset;

			// The page is full: a sibling is started at this level and linked one level up.
			if (end + 8 > data.length) {
				return newInternalPage(pageno, level);
			}

			Page.writeShort(data, OFFSET_LENGTH, offset + 8);
			Page.writeLong(data, end, pageno);
			return 0;
		}

		void addSegment(byte[] segbuf, int off, int nbytes) {
			Page p;
			if (Server.defaultStorageMode == Server.LuceneIndexStorageMode.XDB_PAGES)
				p = session.getFreePageWithOptions(ownerId, (temporary?Session.PAGETYPE_TEMPORARY:Session.PAGETYPE_BLOBLEAF), 
						MinetraBlobBase.this.loggingOption);
			else 
				p = session.getFreePageForObject(ownerId, (temporary?Session.PAGETYPE_TEMPORARY:Session.PAGETYPE_BLOBLEAF), 
						objectId, MinetraBlobBase.this.loggingOption);
			byte[] data = p.getDataReadWrite();
			Page.writeShort(data, OFFSET_LENGTH, nbytes);
			System.arraycopy(segbuf, off, data, OFFSET_DATA, nbytes);
			long pageno = p.getPageId();
			long o = addPageid(pageno, 0);
			// The current root slot is used up: move to the next slot, whose depth may be larger,
			// and build the new tree's upper levels above the id that overflowed. After ten direct
			// segments, slot 10 gets depth 1.
			if (o != 0) {
				int n = depth;
				depth = getDepth(index);
				long pageid = addPageid(o, n);
				setPages(index++, pageid);
			}
		}
	}

	/**
	 * Output stream class that can write into blob
	 */
	private final class BlobOutputStream extends OutputStream {

		boolean closed;
		long size;
		final int segmentSize = getPageSize() - (OFFSET_DATA);
		final byte[] buffer = new byte[segmentSize];
		int offset;
		final BlobWriter writer;

		/**
		 * size starts at the length already held in segment pages, so close() stores existing plus
		 * written bytes as the blob size.
		 */
		public BlobOutputStream(long size) {
			this.size = size;
			writer = new BlobWriter(size, segmentSize);
		}

		// @see java.io.OutputStream#write(int)
		public void write(int b) throws IOException {
			checkNotClosed();

			buffer[offset++] = (byte) b;
			flushBufferIfNecessary();
			size++;
		}

		// @see java.io.OutputStream#write(byte[], int, int)
		public void write(byte[] buf, int off, int len) throws IOException {
			checkNotClosed();
			int remaining = len;
			while (remaining > 0) {
				int mcopy;
				// With an empty buffer, whole segments go straight from buf to new pages without
				// copying.
				if (this.offset == 0 && remaining >= segmentSize) {
					// add whole segments directly
					mcopy = segmentSize;
					this.writer.addSegment(buf, off, segmentSize);
				} else {
					// fill a segment first
					mcopy = Math.min(segmentSize - this.offset, remaining);
					System.arraycopy(buf, off, this.buffer, this.offset, mcopy);
					this.offset += mcopy;
					flushBufferIfNecessary();
				}
				off += mcopy;
				remaining -= mcopy;
			}
			this.size += len;
		}

		// @see java.io.OutputStream#close()
		public void close() {
			if (closed)
				return;
			closed = true;
			// Buffered bytes left over, fewer than segmentSize, go to the tail or to a last
			// partial page.
			MinetraBlobBase.this.writeTail(buffer, offset, writer);
			MinetraBlobBase.this.setSize(size);
		}

		private void flushBufferIfNecessary() {
			if (offset == segmentSize) {
				writer.addSegment(buffer, 0, segmentSize);
				offset = 0;
			}
		}

		private void checkNotClosed() throws IOException {
			if (closed) {
				throw new IOException("Output stream closed");
			}
		}
	}

	
	public void serializePostProcess(DataStreamWriter out) throws IOException {
		long size = getSize();
		// The format is the size as a long followed by exactly that many raw bytes, which
		// deserializePostProcess reads back.
		out.writeLong(size);
		this.writeTo(out.getOutputStream());
	}

	public void deserializePostProcess(Deserializer in) throws IOException {
		// Makes room for 32 root slots before setContents stores page ids through setPages.
		ensurePagesCapacity(32);
		long size = in.readLong();
		InputStream i = in.readInputStream(size);
		this.setContents(i);	
	}

}
