/*
 * Keeps a growable array of MappingEntry records in a packed array owned by a segment. Entries are
 * appended past the current end and walked by an iterator that skips empty positions. All of them
 * are deleted together with the owner object, and each one is checked during verification.
 */
package com.minetra.lucene.store;

import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.util.BaseIterator;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;

import java.util.NoSuchElementException;

public final class MappingList extends PackedArrayBase
{
	MappingList(Page page, int slot)
	{
		super(page, slot);
	}

	static MappingList forSegment(SegmentBase segment, int returnableFieldFormat)
	{
		return PackedArrayBase.create(segment, false, returnableFieldFormat);
	}

	/**
	 * Visits every position up to the capacity read at the start, skipping empty ones. The owner
	 * object is removed only after all entries are gone.
	 */
	void delete()
	{
		final int capacity = readCapacity();
		for (int i = 0; i < capacity; i++) {
			MappingEntry entry = getEntry(i);
			if (entry != null) {
				entry.delete();
			}
		}
		deleteOwnerObject();
	}

	/**
	 * Writes at the position equal to the old capacity, after growing the array by one. Empty
	 * positions left earlier are not reused.
	 */
	void addEntry(MappingEntry entry)
	{
		int i = readCapacity();
		if (i + 1 > readCapacity()) {
			ensureCapacity(i + 1);
		}
		assert getEntry(i) == null;
		setEntry(i, entry);
	}

	IterableIterator<MappingEntry> entryIterator()
	{
		// Capacity is captured when the iterator is made, so entries appended during iteration are
		// not visited.
		final int capacity = readCapacity();
		return new BaseIterator() {
			private int pos;
			private MappingEntry current;

			// skips empty positions up to the next stored entry
			@Override
			public boolean hasNext()
			{
				while (current == null && pos < capacity) {
					current = getEntry(pos);
					pos++;
				}
				return current != null;
			}

			public MappingEntry nextEntry()
			{
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				final MappingEntry result = current;
				// Clearing current makes the next hasNext call move on to a later position.
				current = null;
				return result;
			}

			@Override
			public Object next()
			{
				return nextEntry();
			}
		};
	}

	public boolean verify(ReportPrinter pw)
	{
		final String ownerName = "lucene index compression mapping list, ownerid=" + getOwnerId();
		boolean ownerCheck = checkOwnerPagesOwner(getPageid(), pw, ownerName);
		boolean entriesResult = true;
		for (MappingEntry entry : entryIterator()) {
			// The entry check comes first in the expression, so every entry is still checked and
			// reported after an earlier failure.
			entriesResult = entry.isConsistent(pw) && entriesResult;
		}
		return ownerCheck && entriesResult;
	}
}
