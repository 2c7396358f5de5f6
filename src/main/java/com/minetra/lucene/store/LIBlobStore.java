package com.minetra.lucene.store;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.core.util.MinetraBlobBase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * LIBlobStore is an object on the minetra heap containing
 *  the actual data and related components to manage the blob:
 *  header, size, refcount, capacity and pages.<br>
 *   
 * @see LIBlob
 * 
 */
abstract class LIBlobStore extends MinetraBlobBase {

	/**
	 * Constructor: calls super constructor.
	 * 
	 * @param page
	 *            Page
	 * @param slot
	 *            int
	 */
	LIBlobStore(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * newLIBlob: Creates a LIBlob for the given page and slot.
	 * 
	 * @param page
	 *            Page
	 * @param slot
	 *            int
	 * @return LIBlob
	 */
	public static LIBlob newLIBlob(Page page, int slot) {
		return new LIBlob(page, slot);
	}

	public static LIBlob newLIBlob(Page page, int slot, int type) {
		return new LIBlob(page, slot);
	}

	/**
	 * Create a new LIBlob persistent object.
	 * @param segment
	 * @param temporary
	 *            true: the LIBlob is placed on a temporary page.
	 * @return LIBlob
	 */
	public static LIBlob createLIBlob(SegmentBase segment, boolean temporary) {
		Session session = segment.getSession();
		// headerSize, size, refcount, capacity, pages
		int headerSize = 1;
		// headerSize counts header entries. size takes 1 and refcount takes 2, capacity is 3, and
		// the next step reserves two more. So headerSize reaches 5, and pages is also 5; only
		// headerSize is passed on.
		int size = headerSize++;
		int refcount = headerSize++;
		int capacity = headerSize;
		headerSize += 2;
		int pages = headerSize;
		// Temporary blobs use page type 1, others page type 3
		int pageType = temporary ? 1 : 3;
		// Temporary blobs get page type 1 and others type 3. The blob always takes slot 0 of the
		// page returned here.
		Page thePage = session.getFreePage(segment, pageType);
		int theSlot = 0;
		byte[] theData = initializeOwnerPage(thePage, headerSize, OWNERTYPE_LIBLOB);
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		// Flag 127 is outside the forwarder range tested with "<= -127", so a new blob is read in
		// place rather than followed.
		theData[startDataOff] = 127;
		return newLIBlob(thePage, theSlot);
	}

	/**
	 * getSize: Private helper method. Follows a forwarder to the real slot if
	 * necessary.
	 * @return long: The size (number of bytes) stored in this object. Takes
	 *         whether this object is forwarded into account.
	 */

	private long getSizePrivate() {

		checkInterrupt();

		// The slot holds, in order: one flag byte, a packed long size, a packed int refCount, a
		// packed int capacity, a packed long root diff, then tail bytes up to endDataOff. Every
		// accessor below skips these fields in this order, so adding or reordering a field means
		// changing all of them.
		Page thePage = getPage();
		byte[] theData = thePage.getDataReadOnly();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		// A slot's end offset is stored two bytes before its start offset in the slot table. If
		// end is not greater than start, the slot holds no bytes.
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			// Error 104 carries the class name and the page and slot of this handle, not those of
			// a forwarded target.
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				// For -128, the packed long after the flag is a relative diff. getRelDiff turns it
				// into an amount added to this object's own pageAndSlot.
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadOnly();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// User data starts after the flag
		int datapos = startDataOff;
		// Skip flag byte
		++datapos;
		// This line makes sure we haven't run over the limit
		assert (datapos < endDataOff);
		// Interpret the packed long at the current position
		return unpackLong(theData, datapos);
	}

	/**
	 * Gets the size of the blob in bytes, as stored in this object.
	 * @return long: the size (logical number of bytes) in this LIBlob
	 */
	@Override
	public long getSize() {
		// Read authority is checked only on the public path. getSizeUnprotected reaches the same
		// code without it.
		checkReadAuthority();
		return getSizePrivate();
	}

	/**
	 * Reads the size without an authority check.
	 * 
	 * @return long
	 */
	private long getSizeUnprotected() {
		return getSizePrivate();
	}

	/**
	 * setSizePrivate: Private helper method that follows a forwarder to the
	 * real slot if necessary.
	 * @param size
	 *            long: the size value to store in this LIBlob
	 */
	private void setSizePrivate(long size) {
		Page thePage = getPage();
		// Read-write data is taken here and again on a forwarded page, because the write goes to
		// whichever page holds the resolved slot.
		byte[] theData = thePage.getDataReadWrite();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadWrite();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// Next to the data there is a place for the object's data field.
		int user_data_off = startDataOff;
		int datapos = 0;
		// Go to datapos (currently skip flag byte)
		++user_data_off;
		datapos = user_data_off;
		// This line makes sure we haven't run over the limit
		assert (datapos < endDataOff);
		// Length of existing value
		int oldlen = packedLongLen(theData, datapos);
		// Length of new value
		int len = packedLongLen(size);
		// Packed values vary in length, so the slot is resized by the difference before packLong
		// writes. For example, if the old size packed into 2 bytes and the new one needs 3,
		// enlarge adds 1 byte at datapos.
		if (len < oldlen) {
			shrinkObject(theData, theSlot, datapos, oldlen - len);
		}
		else if (len > oldlen) {
			// If enlarge returns true, the object has moved. theData, theSlot and all offsets are
			// then stale, so the whole lookup, forwarder included, is repeated.
			if (enlarge(theData, theSlot, datapos, (len - oldlen))) {
				// The object has moved: look it up again
				int offset = datapos - startDataOff;
				thePage = getPage();
				theData = thePage.getDataReadWrite();
				theSlot = getSlot();
				thePos = getOffset(theData, theSlot);
				startDataOff = Page.readUnsignedShort(theData, thePos);
				endDataOff = Page.readUnsignedShort(theData, thePos - 2);
				// An empty slot means the object is no longer valid
				if (endDataOff <= startDataOff) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageid() + ", " + getSlot() + ")");
				}
				// If the flag byte marks a forwarder, follow it
				if (theData[startDataOff] <= -127) {
					long pageAndSlot;
					// -128: the offset is relative to the current pageAndSlot
					if (theData[startDataOff] == -128) {
						long oid = unpackLong(theData, (startDataOff + 1));
						pageAndSlot = getPageAndSlot() + getRelDiff(oid);
					}
					// Otherwise the forwarded OID is used
					else {
						pageAndSlot = getForwardedOid();
					}
					thePage = getPageFromPS(pageAndSlot);
					theData = thePage.getDataReadWrite();
					theSlot = getSlotFromPS(pageAndSlot);
					// Make sure that theSlot is not too big.
					assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
					thePos = getOffset(theData, theSlot);
					startDataOff = Page.readUnsignedShort(theData, thePos);
					endDataOff = Page.readUnsignedShort(theData, thePos - 2);
					// We're now on the appropriate slot in the appropriate page
					assert (endDataOff > startDataOff);
				}
				datapos = startDataOff + offset;
			}
		}
		// Write the long at the current position
		packLong(theData, datapos, size);
	}

	/**
	 * Sets the LIBlob size.
	 * @param size
	 *            long: the size value to store in this LIBlob
	 */
	@Override
	public void setSize(long size) {
		checkWriteAuthority();
		setSizePrivate(size);
	}

	/**
	 * Sets the size without an authority check.
	 * @param size
	 *            long
	 */
	private void setSizeUnprotected(long size) {
		setSizePrivate(size);
	}

	/**
	 * Private helper method.
	 * @return int: the number of references to this LIBlob object
	 */

	private int getRefCountPrivate() {
		checkInterrupt();
		Page thePage = getPage();
		byte[] theData = thePage.getDataReadOnly();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadOnly();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// Next to the data there is a place for the object's data field and the
		// int reference count
		int datapos = startDataOff;
		// got past flag
		++datapos;
		// size
		datapos += packedLongLen(theData, datapos);
		// This line makes sure we haven't run over the limit
		assert (datapos < endDataOff);
		return unpackInt(theData, datapos);
	}

	/**
	 * Gets the number of references to this LIBlob object.
	 * @return int
	 */
	public int getRefCount() {
		checkReadAuthority();
		return getRefCountPrivate();
	}

	/**
	 * Reads the reference count without an authority check.
	 * @return int
	 */
	private int getRefCountUnprotected() {
		return getRefCountPrivate();
	}

	/**
	 * setRefCountPrivate: Private helper method that follows a forwarder to
	 * the real slot if necessary.
	 * @param refCount
	 *            int
	 */
	private void setRefCountPrivate(int refCount) {
		Page thePage = getPage();
		byte[] theData = thePage.getDataReadWrite();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadWrite();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// Next to the data there is a place for the object's data field and the
		// int reference count
		int datapos = startDataOff;
		// got past flag
		++datapos;
		// size
		datapos += packedLongLen(theData, datapos);
		// This line makes sure we haven't run over the limit
		assert (datapos < endDataOff);
		// Length of existing value
		int oldlen = packedIntLen(theData, datapos);
		// Length of new value
		int len = packedIntLen(refCount);
		// As with size, the slot is shrunk or enlarged by the change in packed length before
		// packInt writes at datapos.
		if (len < oldlen) {
			shrinkObject(theData, theSlot, datapos, oldlen - len);
		}
		else if (len > oldlen) {
			// A move re-resolves the slot, and the field is found again at the same distance from
			// the slot start.
			if (enlarge(theData, theSlot, datapos, (len - oldlen))) {
				// If the object has moved, then we need to
				// also update theData, thePos, and startDataOff
				// and we need to make sure that we haven't run
				// over the limit
				int offset = datapos - startDataOff;
				thePage = getPage();
				theData = thePage.getDataReadWrite();
				theSlot = getSlot();
				thePos = getOffset(theData, theSlot);
				startDataOff = Page.readUnsignedShort(theData, thePos);
				endDataOff = Page.readUnsignedShort(theData, thePos - 2);
				if (endDataOff <= startDataOff) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageid() + ", " + getSlot() + ")");
				}
				// If the flag byte marks a forwarder, follow it
				if (theData[startDataOff] <= -127) {
					long pageAndSlot;
					// -128: the offset is relative to the current pageAndSlot
					if (theData[startDataOff] == -128) {
						long oid = unpackLong(theData, (startDataOff + 1));
						pageAndSlot = getPageAndSlot() + getRelDiff(oid);
					}
					// Otherwise the forwarded OID is used
					else {
						pageAndSlot = getForwardedOid();
					}
					thePage = getPageFromPS(pageAndSlot);
					theData = thePage.getDataReadWrite();
					theSlot = getSlotFromPS(pageAndSlot);
					// Make sure that theSlot is not too big.
					assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
					thePos = getOffset(theData, theSlot);
					startDataOff = Page.readUnsignedShort(theData, thePos);
					endDataOff = Page.readUnsignedShort(theData, thePos - 2);
					// We're now on the appropriate slot
					assert (endDataOff > startDataOff);
				}
				datapos = startDataOff + offset;
			}
		}
		packInt(theData, datapos, refCount);
	}

	/**
	 * Sets the number of references to this LIBlob object.
	 * @param refCount
	 *            int
	 */
	public void setRefCount(int refCount) {
		checkWriteAuthority();
		setRefCountPrivate(refCount);
	}

	/**
	 * setRefCountUnprotected.
	 * @param refCount
	 *            int
	 */
	private void setRefCountUnprotected(int refCount) {
		setRefCountPrivate(refCount);
	}

	/**
	 * Gets the capacity of the pages array.
	 * @return capacity of the pages array in this LIBlob
	 */
	int getPagesCapacity() {
		Page thePage = getPage();
		byte[] theData = thePage.getDataReadOnly();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadOnly();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// The capacity field follows refCount field
		int theOffset = startDataOff + 1;
		// Capacity is reached by skipping the flag byte, the packed size and the packed refCount.
		int nextLen = packedLongLen(theData, theOffset);
		theOffset += nextLen;

		nextLen = packedIntLen(theData, theOffset);
		theOffset += nextLen;
		return unpackInt(theData, theOffset);
	}

	/**
	 * Helper method for ensuring a particular capacity.
	 */
	private void extendPagesCapacity() {

		Page thePage = getPage();
		byte[] theData = thePage.getDataReadWrite();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadWrite();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// The capacity field follows refCount field
		// and can be found after that
		int datapos = startDataOff;
		// got past flag and size
		++datapos;
		datapos += packedLongLen(theData, datapos);
		// got past refCount
		datapos += packedIntLen(theData, datapos);
		int capacity = unpackInt(theData, datapos);
		int capacityLen = packedIntLen(theData, datapos);
		// the root pointer follows the capacity
		long rootDiff = unpackLong(theData, datapos + capacityLen);
		// A stored root diff of 0 means no array node exists yet and is kept as 0. Any other value
		// is relative to this object's pageAndSlot.
		long root = (rootDiff == 0) ? 0 : getPageAndSlot() + getRelDiff(rootDiff);
		// Each call grows capacity by exactly 32; for example, 64 becomes 96.
		int newCapacity = capacity + 32;
		// The offset is taken before extendArrayCapacity because that call may move this object.
		// It lets datapos be found again in the re-resolved slot below.
		int offset = datapos - startDataOff;
		long newRoot = extendArrayCapacity(capacity, root);
		// Extending the array may have moved this object: look it up again
		thePage = getPage();
		theData = thePage.getDataReadWrite();
		theSlot = getSlot();
		thePos = getOffset(theData, theSlot);
		startDataOff = Page.readUnsignedShort(theData, thePos);
		endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadWrite();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		datapos = startDataOff + offset;
		// now replace old values of capacity and root pointer in the stream.
		long newrootdiff = getAbsDiff(newRoot - getPageAndSlot());
		// Length of existing values
		int oldlen = capacityLen + packedLongLen(rootDiff);
		int newCapacityLen = packedLongLen(newCapacity);
		// Length of new values
		int len = newCapacityLen + packedLongLen(newrootdiff);
		if (len < oldlen) {
			shrinkObject(theData, theSlot, datapos, oldlen - len);
		}
		else if (len > oldlen) {
			if (enlarge(theData, theSlot, datapos, (len - oldlen))) {
				// If the object has moved, then we need to also update
				// theData, thePos, and startDataOff
				// and we need to make sure that we haven't run over the limit
				int off1 = datapos - startDataOff;
				thePage = getPage();
				theData = thePage.getDataReadWrite();
				theSlot = getSlot();
				thePos = getOffset(theData, theSlot);
				startDataOff = Page.readUnsignedShort(theData, thePos);
				endDataOff = Page.readUnsignedShort(theData, thePos - 2);
				if (endDataOff <= startDataOff) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageid() + ", " + getSlot() + ")");
				}
				// If the flag byte marks a forwarder, follow it
				if (theData[startDataOff] <= -127) {
					long pageAndSlot;
					// -128: the offset is relative to the current pageAndSlot
					if (theData[startDataOff] == -128) {
						long oid = unpackLong(theData, (startDataOff + 1));
						pageAndSlot = getPageAndSlot() + getRelDiff(oid);
					}
					// Otherwise the forwarded OID is used
					else {
						pageAndSlot = getForwardedOid();
					}
					thePage = getPageFromPS(pageAndSlot);
					theData = thePage.getDataReadWrite();
					theSlot = getSlotFromPS(pageAndSlot);
					// Make sure that theSlot is not too big.
					assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
					thePos = getOffset(theData, theSlot);
					startDataOff = Page.readUnsignedShort(theData, thePos);
					endDataOff = Page.readUnsignedShort(theData, thePos - 2);
					// We're now on the appropriate slot in the appropriate page
					assert (endDataOff > startDataOff);
				}
				datapos = startDataOff + off1;
			}
		}
		// Capacity is written first and the root diff directly after its packed bytes. This
		// matches the order in which every reader skips them.
		packInt(theData, datapos, newCapacity);
		packLong(theData, datapos + newCapacityLen, newrootdiff);
	}

	/**
	 * Ensures that there is the specified minimum amount of capacity.
	 * @param capacity
	 *            int: the requested minimal capacity
	 */
	@Override
	public void ensurePagesCapacity(int capacity) {
		int pcapacity = getPagesCapacity();
		// Capacity is re-read after each extension, and each extension adds 32. For example, from
		// 0 a request for 70 takes three calls (32, 64, 96). A request at or below the current
		// capacity makes no call.
		while (pcapacity < capacity) {
			extendPagesCapacity();
			pcapacity = getPagesCapacity();
		}
	}

	/**
	 * Gets an element (a page) from the vector.
	 * @param index
	 *            the index of the element
	 * @return long - the page
	 * @see #getPagesCapacity
	 */
	@Override
	public long getPages(int index) {
		Page thePage = getPage();
		byte[] theData = thePage.getDataReadOnly();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadOnly();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// The capacity field follows refCount field
		// and can be found after that
		int datapos = startDataOff;
		// got past flag and size
		++datapos;
		datapos += packedLongLen(theData, datapos);
		// got past refCount
		datapos += packedIntLen(theData, datapos);
		int capacity = unpackInt(theData, datapos);
		// skip capacity
		datapos += packedIntLen(theData, datapos);

		// This line makes sure we haven't run over the limit
		assert (datapos < endDataOff);
		long root = unpackLong(theData, datapos);
		if (root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		// Entries live in array nodes reached from root, not in this slot. Capacity and the
		// absolute root locate them, and root stays 0 when no node exists.
		return getPackedArrayEntry(capacity, root, index);
	}

	/**
	 * @param index
	 *            the index of the element (which page of the blob)
	 * @param value
	 *            long - the element (page number of attached data) value
	 */
	@Override
	public void setPages(int index, long value) {

		Page thePage = getPage();
		byte[] theData = thePage.getDataReadOnly();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadOnly();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// The capacity field follows refCount field
		// and can be found after that
		int datapos = startDataOff;
		// got past flag and size
		++datapos;
		datapos += packedLongLen(theData, datapos);
		// refcount
		datapos += packedIntLen(theData, datapos);
		// capacity
		int capacity = unpackInt(theData, datapos);
		// skip capacity
		datapos += packedIntLen(theData, datapos);
		// This line makes sure we haven't run over the limit
		assert (datapos < endDataOff);
		long root = unpackLong(theData, datapos);
		if (root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		long newOffset = value;
		// The value is stored unchanged at index in the array nodes reached from root.
		setPackedArrayEntry(capacity, root, index, newOffset);
	}

	/**
	 * Deletes all nodes of the array that stores the in-blob page numbers.
	 */
	private void deleteArrayNodesOfPages() {
		Page thePage = getPage();
		byte[] theData = thePage.getDataReadOnly();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadOnly();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// The capacity field follows refCount field
		// and can be found after that
		int datapos = startDataOff;
		// got past flag and size
		++datapos;
		datapos += packedLongLen(theData, datapos);
		// refcount
		datapos += packedIntLen(theData, datapos);
		// capacity
		int capacity = unpackInt(theData, datapos);
		// skip capacity
		datapos += packedIntLen(theData, datapos);
		// This line makes sure we haven't run over the limit
		assert (datapos < endDataOff);
		long root = unpackLong(theData, datapos);
		if (root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		// Root is made absolute as in getPages; 0 passes through when no nodes exist.
		deleteArrayNodes(capacity, root);
	}

	/**
	 * Get the length of the "tail" byte array in this LIBlob.
	 * @return int
	 */
	@Override
	public int getTail() {

		Page thePage = getPage();
		byte[] theData = thePage.getDataReadOnly();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadOnly();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// The tail is at the end
		int datapos = startDataOff;
		// got past flag and size
		++datapos;
		datapos += packedLongLen(theData, datapos);
		// got past refCount
		datapos += packedIntLen(theData, datapos);
		// capacity
		datapos += packedIntLen(theData, datapos);
		// root
		datapos += packedLongLen(theData, datapos);
		// The tail runs from the end of the root field to the end of the slot, so the result is 0
		// when no tail bytes are stored.
		return endDataOff - datapos;
	}

	/**
	 * Copies at most length bytes of the tail, starting at tailPos, to a
	 * buffer. Returns the number of copied bytes.
	 * @param tailPos
	 *            int
	 * @param dst
	 *            byte[]
	 * @param dstPos
	 *            int
	 * @param length
	 *            int
	 * @return int
	 */
	@Override
	public int getTail(int tailPos, byte[] dst, int dstPos, int length) {

		Page thePage = getPage();
		byte[] theData = thePage.getDataReadOnly();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadOnly();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// The tail is at the end
		int datapos = startDataOff;
		// got past flag and size
		++datapos;
		datapos += packedLongLen(theData, datapos);
		// got past refCount
		datapos += packedIntLen(theData, datapos);
		// capacity
		datapos += packedIntLen(theData, datapos);
		// root
		datapos += packedLongLen(theData, datapos);
		// This line makes sure we haven't run over the limit
		assert (datapos <= endDataOff);
		// Get the starting position within the tail
		int copyStart = datapos + tailPos;
		// Get the number of bytes to copy, taking buffer size into account
		int len = Math.min(endDataOff - copyStart, length);
		// The copy is limited to what remains of the tail after tailPos. For example, a 10-byte
		// tail read from tailPos 4 with length 100 copies 6 bytes, and that count is returned.
		System.arraycopy(theData, datapos + tailPos, dst, dstPos, len);
		return len;
	}

	/**
	 * getTailFreeSpace(): Returns the free space available on the page of
	 * this LIBlob's slot.
	 * @return int
	 */
	@Override
	public int getTailFreeSpace() {

		Page thePage = getPage();
		byte[] theData = thePage.getDataReadOnly();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadOnly();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// The free space lies between the offset entry after the last slot
		// and the first free byte it points to.
		int nslots = Page.readUnsignedShort(theData, 27);
		// The entry at index nslots is the one just past the last slot. The space is measured on
		// the page of the resolved slot, which after a forwarder differs from getPage().
		int theOffset = getOffset(theData, nslots);
		int firstFree = Page.readUnsignedShort(theData, theOffset);
		return theOffset - firstFree;
	}

	/**
	 * Sets length bytes from a buffer to the tail.
	 * @param src
	 *            byte[]
	 * @param srcPos
	 *            int
	 * @param length
	 *            int
	 */
	@Override
	public void setTail(byte[] src, int srcPos, int length) {

		Page thePage = getPage();
		byte[] theData = thePage.getDataReadWrite();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadWrite();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// The tail is at the end
		int datapos = startDataOff;
		// got past flag and size
		++datapos;
		datapos += packedLongLen(theData, datapos);
		// got past refCount
		datapos += packedIntLen(theData, datapos);
		// capacity
		datapos += packedIntLen(theData, datapos);
		// root
		datapos += packedLongLen(theData, datapos);
		int oldlen = endDataOff - datapos;
		int newlen = length;
		// The tail is resized to exactly length bytes before the copy. A length of 0 leaves no
		// tail, and an equal length overwrites in place.
		if (newlen < oldlen) {
			shrinkObject(theData, theSlot, datapos, oldlen - newlen);
		}
		else if (newlen > oldlen) {
			// After a move the slot is resolved again, and datapos keeps its distance from the
			// slot start, so the copy lands in the current slot.
			if (enlarge(theData, theSlot, datapos, (newlen - oldlen))) {
				// If the object has moved, then we need to also update
				// theData, thePos, and startDataOff
				// and we need to make sure that we haven't run over the limit
				int off = datapos - startDataOff;
				thePage = getPage();
				theData = thePage.getDataReadWrite();
				theSlot = getSlot();
				thePos = getOffset(theData, theSlot);
				startDataOff = Page.readUnsignedShort(theData, thePos);
				endDataOff = Page.readUnsignedShort(theData, thePos - 2);
				if (endDataOff <= startDataOff) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageid() + ", " + getSlot() + ")");
				}
				// If the flag byte marks a forwarder, follow it
				if (theData[startDataOff] <= -127) {
					long pageAndSlot;
					// -128: the offset is relative to the current pageAndSlot
					if (theData[startDataOff] == -128) {
						long oid = unpackLong(theData, (startDataOff + 1));
						pageAndSlot = getPageAndSlot() + getRelDiff(oid);
					}
					// Otherwise the forwarded OID is used
					else {
						pageAndSlot = getForwardedOid();
					}
					thePage = getPageFromPS(pageAndSlot);
					theData = thePage.getDataReadWrite();
					theSlot = getSlotFromPS(pageAndSlot);
					// Make sure that theSlot is not too big.
					assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
					thePos = getOffset(theData, theSlot);
					startDataOff = Page.readUnsignedShort(theData, thePos);
					endDataOff = Page.readUnsignedShort(theData, thePos - 2);
					// We're now on the appropriate slot in the appropriate page
					assert (endDataOff > startDataOff);
				}
				datapos = startDataOff + off;
			}
		}
		System.arraycopy(src, srcPos, theData, datapos, length);
	}

	/** {@inheritDoc} */
	@Override
	public LIBlob cloneObjectTo(Session session) {

		Page thePage = getPage();

		// Flush the original page if it has pending changes
		thePage.flush();

		// Based on the page number, get a similar page in the destination
		// session
		Page clonePage = session.getPage(thePage.getPageId());
		// The result is a new handle on the same page number and slot in the other session; no
		// slot bytes are copied here.
		return newLIBlob(clonePage, getSlot());
	}

	/** {@inheritDoc} */
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
			throws IOException {
		// Order written: segment id, flag byte, size, refCount, then post-process and owner
		// fields. deserializeFields reads in the same order.
		serializer.writeString(getSegmentRef().getId());
		Page thePage = getPage();
		byte[] theData = thePage.getDataReadOnly();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadOnly();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// Next to the data there is a place for a single flag byte.
		int datapos = startDataOff;
		// The flag comes from the resolved slot, after any forwarder has been followed.
		int flag = theData[datapos];
		serializer.writeByte((byte) flag);
		++datapos;
		// This line makes sure we haven't run over the limit
		assert (datapos < endDataOff);
		// serialize size:
		int len = packedLongLen(theData, datapos);
		// Size and refCount are written as the packed bytes found on the page, with lengths taken
		// from the page.
		serializer.writeRawBytes(theData, datapos, len);
		datapos += len;
		assert (datapos < endDataOff);
		// serialize refCount
		len = packedIntLen(theData, datapos);
		serializer.writeRawBytes(theData, datapos, len);
		datapos += len;
		// capacity
		int capacity = unpackInt(theData, datapos);
		datapos += packedIntLen(capacity);
		// root
		long root = unpackLong(theData, datapos);
		datapos += packedLongLen(root);

		serializePostProcess(serializer);
		serializeOwnerFields(serializer);
		return stack;
	}

	/** {@inheritDoc} */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
			throws IOException {
		String segmentId = deserializer.readString();
		SegmentBase segment = deserializer.getNodeById(segmentId);
		int numflags = 1;
		byte[] flags = new byte[numflags];
		// numflags is 1, matching the single flag byte serializeFields writes.
		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}
		Session session = deserializer.getSession();
		// headerSize, size, refcount, capacity, pages
		int headerSize = 1;
		// headerSize ends at 5, the same value createLIBlob passes to initializeOwnerPage.
		++headerSize;
		++headerSize;
		headerSize += 2;
		// Page type 3 is always used here, the type createLIBlob gives to non-temporary blobs.
		int pageType = 3;
		Page thePage = session.getFreePage(segment, pageType);
		int theSlot = 0;
		byte[] theData = initializeOwnerPage(thePage, headerSize, OWNERTYPE_LIBLOB);
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		// The flag byte read from the stream replaces the 127 that createLIBlob would write.
		for (int i = 0; i < numflags; i++) {
			theData[startDataOff + i] = flags[i];
		}
		// This must come before the setters below, which find the slot through getPage and
		// getSlot.
		setPageAndSlot(thePage, theSlot);
		deserializer.pushOwner(this);
		// size
		long size = deserializer.readLong();
		// The unprotected setters are used, so no write authority check runs during
		// deserialization.
		setSizeUnprotected(size);
		// refCount
		int refCount = deserializer.readInt();
		setRefCountUnprotected(refCount);
		deserializePostProcess(deserializer);
		deserializeOwnerFields(deserializer);
		deserializer.popOwner();
		return stack;
	}

	/**
	 * addAllReferences.
	 * 
	 * @param results
	 *            Set
	 * @param objectsToProcess
	 *            Collection
	 */
	@Override
	public void addAllReferences(Set<Long> results, Collection<StoredObject> objectsToProcess) {
		// Special owner objects are added first, then the array nodes reached from root, then
		// non-xod references; each adds to results.
		addSpecialOwnerObjects(results);
		Page thePage = getPage();
		byte[] theData = thePage.getDataReadOnly();
		int theSlot = getSlot();
		int thePos = getOffset(theData, theSlot);
		int startDataOff = Page.readUnsignedShort(theData, thePos);
		int endDataOff = Page.readUnsignedShort(theData, thePos - 2);
		// An empty slot means the object is no longer valid
		if (endDataOff <= startDataOff) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
					+ ", " + getSlot() + ")");
		}
		// If the flag byte marks a forwarder, follow it
		if (theData[startDataOff] <= -127) {
			long pageAndSlot;
			// -128: the offset is relative to the current pageAndSlot
			if (theData[startDataOff] == -128) {
				long oid = unpackLong(theData, (startDataOff + 1));
				pageAndSlot = getPageAndSlot() + getRelDiff(oid);
			}
			// Otherwise the forwarded OID is used
			else {
				pageAndSlot = getForwardedOid();
			}
			thePage = getPageFromPS(pageAndSlot);
			theData = thePage.getDataReadOnly();
			theSlot = getSlotFromPS(pageAndSlot);
			// Make sure that theSlot is not too big.
			assert (theSlot < Page.readUnsignedShort(theData, 27)) : theSlot;
			thePos = getOffset(theData, theSlot);
			startDataOff = Page.readUnsignedShort(theData, thePos);
			endDataOff = Page.readUnsignedShort(theData, thePos - 2);
			// We're now on the appropriate slot in the appropriate page
			assert (endDataOff > startDataOff);
		}
		// The capacity field follows refCount field
		// and can be found after that
		int datapos = startDataOff;
		// got past flag and size
		++datapos;
		datapos += packedLongLen(theData, datapos);
		// refcount
		datapos += packedIntLen(theData, datapos);
		// capacity
		int capacity = unpackInt(theData, datapos);
		// skip capacity
		datapos += packedIntLen(theData, datapos);
		// This line makes sure we haven't run over the limit
		assert (datapos < endDataOff);
		long root = unpackLong(theData, datapos);
		if (root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		// A root of 0 is passed through unchanged when no array node exists.
		addPackedArrayNodes(results, capacity, root);
		addNonXodObjectReferences(results, objectsToProcess);
	}
}
