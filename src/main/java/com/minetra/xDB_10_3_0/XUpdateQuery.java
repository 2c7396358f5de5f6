/*
 * Holds an ordered array of edit operations for one update command and applies bulk actions to
 * them. fromOperations and copy size the array and fill it by index. Every bulk method (deletion,
 * namebase replacement, clearing pending state, size totals, page collection, validation and
 * toString) walks the entries through operationIterator. That iterator stops at the first empty
 * entry, so operations must occupy consecutive slots from index 0 to all be reached.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.kernel.Page;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.ReportPrinter;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import com.minetra.dom.namebase.Namebase;

/**
 * The XUpdateQuery is an ArrayObject containing EditOperations. These constitute
 * the set of actions to perform to execute an XUpdate command.
 */
public class XUpdateQuery extends ArrayObject {
	XUpdateQuery(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Stores the operations in collection order at indexes 0 to size-1, after reserving capacity
	 * for all of them.
	 */
	public static XUpdateQuery fromOperations(DomDocument doc, Collection<EditOperation> operations) {
		final XUpdateQuery query = createNew(doc);
		final int size = operations.size();
		query.ensureCapacity(size);
		int index = 0;
		Iterator<EditOperation> itr = operations.iterator();
		while (itr.hasNext()){
			EditOperation op = itr.next();
			assert index < size;
			query.setEntry(index++, op);
		}
		return query;
	}

	/**
	 * Get an Iterator over the EditOperations in the ArrayObject.
	 * 
	 * @return an Iterator over the EditOperations contained in this ArrayObject.
	 */
	public Iterator<EditOperation> operationIterator() {
		// Reads one entry ahead and caches it in nextOp, so repeated hasNext calls don't advance
		// the index.
		return new AbstractIterableIterator<EditOperation>() {
			int index;
			final int count = XUpdateQuery.this.getCapacity();
			EditOperation nextOp;

			@Override
			public boolean hasNext() {
				if (nextOp != null)
					return true;
				if (index >= count)
					return false;
				nextOp = XUpdateQuery.this.getEntry(index++);
				// A null entry ends iteration even if later slots hold operations; e.g. entries
				// [A, null, B] yield only A.
				return nextOp != null;
			}

			@Override
			public EditOperation next() {
				if (!hasNext())
					throw new NoSuchElementException();
				EditOperation retval = nextOp;
				nextOp = null;
				return retval;
			}
		};
	}

	/**
	 * Delete all EditOperations in the ArrayObject.
	 */
	public void deleteAll() {
		// Each operation is deleted before the array object itself, because the array is still
		// needed to reach them.
		for (Iterator<EditOperation> editOperations = operationIterator(); editOperations.hasNext();) {
			EditOperation operation = editOperations.next();
			operation.deleteOperation();
		}
		this.deletePersistentObject();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("\n**************  XUpdateQuery *****************");
		for (Iterator<EditOperation> i = operationIterator(); i.hasNext();)
			result.append(i.next().toString());
		result.append("\n************** /XUpdateQuery *****************");
		return result.toString();
	}

	/**
	 * Builds a new query in which each index holds the inverse of this query's operation at the
	 * same index; empty slots stay empty.
	 */
	public XUpdateQuery copy(DomDocument doc) {
		XUpdateQuery query = createNew(doc);
		final int size = getCapacity();
		query.ensureCapacity(size);
		for (int i = 0; i < size; i++) {
			EditOperation op = getEntry(i);
			if (op != null) {
				query.setEntry(i, op.createInverse(doc));
			}
		}
		return query;
	}

	public void replaceNamebase(Namebase oldNamebase) {
		Iterator<EditOperation> itr = operationIterator();
		while (itr.hasNext()) {
			EditOperation op = itr.next();
			op.onNamebaseChanged(oldNamebase);
		}
	}

	public void prepareAll() {
		Iterator<EditOperation> itr = operationIterator();
		while (itr.hasNext()) {
			EditOperation op = itr.next();
			op.clearPending();
		}
	}

	/**
	 * Sums the size hints of the operations the iterator reaches, so entries after a null slot are
	 * not counted.
	 */
	public long totalBytes() {
		long total = 0L;
		Iterator<EditOperation> itr = operationIterator();
		while (itr.hasNext()) {
			EditOperation op = itr.next();
			total += op.getSizeHint();
		}
		return total;
	}

	public void collectPages(BasicPagesList dbPagesList) {
		Iterator<EditOperation> itr = operationIterator();
		while (itr.hasNext()) {
			EditOperation op = itr.next();
			op.collectPages(dbPagesList);
		}
	}

	public boolean validateAll(ReportPrinter pw) {
		boolean result = true;
		Iterator<EditOperation> itr = operationIterator();
		while (itr.hasNext()) {
			EditOperation op = itr.next();
			// Keeps going after a failure instead of stopping, so isWritable runs with pw on every
			// operation; the result is true only if all of them pass.
			result = op.isWritable(pw) ? result : false;
		}
		return result;
	}
}
