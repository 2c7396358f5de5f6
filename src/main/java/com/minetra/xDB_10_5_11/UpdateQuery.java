/*
 * A persistent array of edit operations with helpers that build, walk, copy, verify and delete it.
 * fromOperations and copyWith each create a new array through create(doc), size it with
 * ensureCapacity, then fill it with setElement. operationIterator reads elements from index 0 and
 * stops at the first null or at the capacity. deleteAll, toString, renameNamebase, prepareAll,
 * storagePages, collectPages and verifyAll all walk the array through that iterator and pass each
 * operation on in index order.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.dom.namebase.Namebase;
import com.minetra.kernel.Page;
import com.minetra.util.BaseIterator;
import com.minetra.util.ReportPrinter;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Array of edit operations, kept in insertion order from index 0.
 */
public class UpdateQuery extends PersistentArray {

    UpdateQuery(Page page, int slot) {
        super(page, slot);
    }

    public static UpdateQuery fromOperations(DomDocument doc, Collection<EditOperation> operations) {
        UpdateQuery query = create(doc);
        int size = operations.size();
        // Capacity equals the collection size, so every operation gets an index in iteration
        // order.
        query.ensureCapacity(size);
        int index = 0;
        Iterator<EditOperation> itr = operations.iterator();
        while (itr.hasNext()) {
            EditOperation op = itr.next();
            assert(index < size);
            query.setElement(index++, op);
        }
        return query;
    }

    public Iterator<EditOperation> operationIterator() {
        return new BaseIterator() {
            // Instance Data:
            int index = 0;
            // The bound is read once, when the iterator is created, so a later change in capacity
            // does not change how far this iterator walks.
            final int n = getCapacity();
            EditOperation pending;
//
// Public methods
//
            @Override
            public boolean hasNext() {
                // A pending element keeps repeated hasNext calls from advancing the index.
                if (pending != null) return true;
                if (index >= n) return false;
                pending = getElement(index++);
                // A null element ends the loop, so elements after an empty one are not visited.
                return (pending != null);
            }

            // Calls hasNext itself, so next works even without a prior hasNext call. Clearing
            // pending lets the following call fetch the next index.
            public EditOperation nextOperation() {
                if (!hasNext()) throw new NoSuchElementException();
                EditOperation retval = pending;
                pending = null;
                return retval;
            }

            @Override
            public Object next() {
                return nextOperation();
            }
        };
    }

    public void deleteAll() {
        Iterator<EditOperation> editOperations = operationIterator();
        while (editOperations.hasNext()) {
            // Each operation is deleted as soon as it is reached. The iterator reads the next
            // element from the array on the following hasNext call.
            EditOperation operation = editOperations.next();
            operation.delete();
        }
        // The array itself is deleted only after every operation has been deleted.
        this.deletePersistentObject();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("\n**************  XUpdateQuery *****************");
        Iterator<EditOperation> i = operationIterator();
        while (i.hasNext()) {
            result.append((i.next()).toString());
        }
        result.append("\n************** /XUpdateQuery *****************");
        return result.toString();
    }

    /**
     * Unlike operationIterator, this loop visits every index below the capacity. For example, with
     * capacity 3 and elements [a, null, c], the iterator sees only a, but this copies a to index 0
     * and c to index 2.
     */
    public UpdateQuery copyWith(DomDocument doc) {
        UpdateQuery query = create(doc);
        int size = getCapacity();
        query.ensureCapacity(size);
        for (int i = 0; i < size; ++i) {
            EditOperation op = getElement(i);
            // Empty positions stay empty, and copies keep their original indices.
            if (op != null)
                query.setElement(i, op.copy(doc));
        }
        return query;
    }

    public void renameNamebase(Namebase oldNamebase) {
        Iterator<EditOperation> itr = operationIterator();
        while (itr.hasNext()) {
            EditOperation op = itr.next();
            op.rename(oldNamebase);
        }
    }

    public void prepareAll() {
        Iterator<EditOperation> itr = operationIterator();
        while (itr.hasNext()) {
            EditOperation op = itr.next();
            op.clearInternalSubset();
        }
    }

    public long storagePages() {
        // Adds up the count from each visited operation, so an empty query, or one whose first
        // element is null, returns 0.
        long total = 0;
        Iterator<EditOperation> itr = operationIterator();
        while (itr.hasNext()) {
            EditOperation op = itr.next();
            total += op.storagePages();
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

    public boolean verifyAll(ReportPrinter pw) {
        // Starts as true, so a query with no visited operations verifies as true. It becomes false
        // if any visited operation fails validation.
        boolean result = true;
        Iterator<EditOperation> itr = operationIterator();
        while (itr.hasNext()) {
            EditOperation op = itr.next();
            // Validation continues after a failure, so every operation gets reported.
            result = !op.validate(pw) ? false : result;
        }
        return result;
    }
}
