package com.minetra.xupdate;

import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.dom.namebase.Namebase;
import com.minetra.kernel.Page;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.ReportPrinter;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A class that defines an XUpdate query.
 * <p/>
 * Specified by XUpdate. An XUpdate query consists of several edit operations working on a single DOM document.
 * <p/>
 * <p/>
 * Example:
 * <pre>
 * <xu:modifications version="1.0" xmlns:xu="http://www.xmldb.org/xupdate">
 * <xu:insert-after select="/mydocs/doc1/section1">
 * <para style="italic">new paragraph</para>
 * </xu:insert-after>
 * </xu:modifications>
 * </pre>
 * <p/>
 * The above example is a single XUpdate Edit Operation that will insert the given fragment behind the section1 element.
 */
public class MinetraXUpdateQuery extends MinetraXUpdateQueryStore {
    MinetraXUpdateQuery(Page delegated, int index) {
        super(delegated, index);
    }

    /**
     * Creates an XUpdate query with edit operations of another.
     *
     * @param operations edit operations of another query.
     * @param doc        the document that is to contain this query.
     * @return a newly-created XUpdate query with edit operations of another and belonging to <code>doc</code>.
     */
    public static MinetraXUpdateQuery createMinetraXUpdateQuery(DomDocument doc, Collection<EditOperation> operations) {
        // The new query takes operations in the collection's iteration order, starting at index 0.
        MinetraXUpdateQuery query = MinetraXUpdateQueryStore.createMinetraXUpdateQuery(doc);

        int size = operations.size();
        // Capacity is reserved once for the whole collection before any operation is stored.
        query.ensureOperationsCapacity(size);

        int index = 0;
        for (Iterator<EditOperation> itr = operations.iterator(); itr.hasNext(); ) {
            EditOperation op = itr.next();
            // Fails if the collection yields more elements than size reported.
            assert (index < size);
            query.setOperations(index++, op);
        }

        return query;
    }

    /**
     * Returns an iterator over all edit operations in this XUpdate query.
     *
     * @return an iterator over all edit operations in this XUpdate query.
     */
    public Iterator<EditOperation> getEditOperations() {
        return new AbstractIterableIterator<EditOperation>() {
            // Capacity is read once when the iterator is created, so slots added later are not
            // visited.
            final int n = getOperationsCapacity();
            int index;
            EditOperation current;

            /**
             * Returns true if the iteration has more elements.
             *
             * @return <code>true</code> if the iterator has more elements.
             */
            @Override
            public boolean hasNext() {
                // there is a next if there is a current
                if (current != null) return true;
                // check indices
                if (index >= n) return false;
                // fetch next
                current = getOperations(index++);
                // done
                return current != null;
            }

            /**
             * Returns the next element in the iteration.
             *
             * @return the next element in the iteration.
             * @throws java.util.NoSuchElementException
             */
            @Override
            public EditOperation next() {
                // Calling next without hasNext still works, because hasNext fetches the pending
                // element.
                if (!hasNext()) throw new NoSuchElementException();

                EditOperation retval = current;
                // Cleared so the following hasNext fetches the next slot instead of returning the
                // same operation.
                current = null;
                return retval;
            }
        };
    }


    /**
     * Deletes the XUpdate query.
     */
    public void deleteMinetraXUpdateQuery() {
        // delete all edit operations
        for (Iterator<EditOperation> editOperations = getEditOperations(); editOperations.hasNext(); ) {
            // Operations are deleted while iterating, and this object is deleted only afterwards.
            // The iterator reads its slots from this object.
            EditOperation operation = editOperations.next();
            operation.deleteEditOperation();
        }

        // delete this
        deletePersistentObject();
    }

    /**
     * Returns a string representation of this query.
     *
     * @return a string representation of this query.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("\n" + "**************  XUpdateQuery *****************");
        for (Iterator<EditOperation> iterator = getEditOperations(); iterator.hasNext();) {
            result.append(iterator.next().toString());
        }
        result.append("\n" + "************** /XUpdateQuery *****************");
        return result.toString();
    }

    /**
     * Performs a deep copy of this query.
     *
     * @param doc the document to which the new query belongs.
     * @return a deep copy of this query.
     */
    public MinetraXUpdateQuery copyDeep(DomDocument doc) {
        MinetraXUpdateQuery query = MinetraXUpdateQueryStore.createMinetraXUpdateQuery(doc);

        // Copies by index over the full capacity and skips null slots, so each copy keeps its slot
        // position. Unlike getEditOperations, operations after a null slot are copied too.
        int size = getOperationsCapacity();
        query.ensureOperationsCapacity(size);

        for (int i = 0; i < size; i++) {
            EditOperation op = getOperations(i);
            if (op != null) {
                query.setOperations(i, op.copyDeep(doc));
            }
        }
        return query;
    }

    /**
     * Changes the namebase codes of all edit operations.
     */
    public void changeNamebaseCodes(Namebase oldNamebase) {
        for (Iterator<EditOperation> itr = getEditOperations(); itr.hasNext();) {
            EditOperation op = itr.next();
            op.changeNamebaseCodes(oldNamebase);
        }
    }

    /**
     * Deletes all objects that should be deleted when this object is deleted by the garbage collector
     * and for which this object is the owner.
     */
    public void deleteReferencedOwnerObjects() {
        for (Iterator<EditOperation> itr = getEditOperations(); itr.hasNext();) {
            EditOperation op = itr.next();
            op.deleteReferencedOwnerObjects();
        }
    }

    /**
     * Returns the total number of storage pages owned by the edit operations.
     */
    public long getOwnedStoragePages() {
        long total = 0;
        for (Iterator<EditOperation> itr = getEditOperations(); itr.hasNext();) {
            EditOperation op = itr.next();
            total += op.getOwnedStoragePages();
        }
        return total;
    }

    /**
     * Marks the pages of objects owned by the edit operations in the given pages list.
     */
    public void markReferencedOwnerObjectsPagesList(BasicPagesList dbPagesList) {
        for (Iterator<EditOperation> itr = getEditOperations(); itr.hasNext();) {
            EditOperation op = itr.next();
            op.markReferencedOwnerObjectsPagesList(dbPagesList);
        }
    }

    /**
     * Checks the page owners of objects owned by the edit operations; every operation is checked.
     */
    public boolean checkReferencedOwnerObjectsPagesOwner(ReportPrinter pw) {
        boolean result = true;
        for (Iterator<EditOperation> itr = getEditOperations(); itr.hasNext();) {
            EditOperation op = itr.next();
            // The call comes before && so a failed check does not short-circuit the rest, and
            // every operation still reports to pw.
            result = op.checkReferencedOwnerObjectsPagesOwner(pw) && result;
        }
        return result;
    }
}
