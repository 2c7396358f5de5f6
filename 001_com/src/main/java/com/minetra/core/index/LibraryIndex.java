/*
 * Maps library children to long values under keys that subclasses produce with keyOf. Each value
 * is a page-and-slot, with the node type packed into its two lowest bits when option 0x40 is set.
 * insertEntry, removeEntry and the bulk visitor from createNodeVisitor all encode values through
 * encodeEntry. Lookups wrap their results in LibraryCursor, so callers get the plain page-and-slot
 * and read the type separately. Example: a type 201 node at page-and-slot 1024 is stored as 1026,
 * then stripFlags gives back 1024 and typeFromFlags gives 201.
 */
package com.minetra.core.index;

import com.google.common.collect.ImmutableSet;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.IndexedNodeIterator;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.storage.DocumentNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
import com.minetra.util.Pair;

import java.util.Set;

/** A library index is a concurrent index that indexes every node in a library */
public abstract class LibraryIndex extends MinetraIndex {

    /**
     * Immutable set handed out by getDefaultTypes, so callers cannot alter the shared instance.
     */
    private static final Set<Integer> indexTypes = ImmutableSet.of(
            Integer.valueOf(5),
            Integer.valueOf(9),
            Integer.valueOf(10));

    LibraryIndex(Page page, int slot) {
        super(page, slot);
    }

    public boolean hasLibraryFlag() {
        return (getOptions() & 0x40) != 0;
    }

    @Override
    public String toString() {
        return "Library index";
    }

    /**
     * Shifting right and then left by two clears the type bits, so 11 becomes 8. The signed shift
     * keeps negative values negative.
     */
    public static final long stripFlags(long value) {
        //strip last 2 bits
        return (value >> 2) << 2;
    }

    /** The last 2 bits of a value carry the node type. */
    protected static short typeFromFlags(long value) {
        // Only the low two bits are read. Flag 0, used for documents, catalogs and untyped
        // entries, decodes to type 0.
        int flag = (int) (3L & value);
        switch (flag) {
        case 1:
            return 9;
        case 2:
            return 201;
        case 3:
            return 203;
        default:
            return 0;
        }
    }

    private static long flagsOf(DomBasicLibraryChild node) {
        // Documents and catalogs get no type bits, so their entries decode to type 0. Any other
        // node type outside 9, 201 and 203 throws.
        if (node instanceof DocumentNode) { return 0L; }
        if (node instanceof DomCatalog) { return 0L; }
        switch (node.getNodeType()) {
        case 9:
            return 1L;
        case 201:
            return 2L;
        case 203:
            return 3L;
        default:
            throw new MinetraException(2, "unexpected type " + node.getNodeType());
        }
    }

    /** @return Key of the node */
    abstract Object keyOf(DomBasicLibraryChild node);

    long encodeEntry(DomBasicLibraryChild child) {
        // Without the 0x40 option, no type bits are ORed into the stored value.
        if (hasLibraryFlag()) return encodeWithType(child);

        return child.getPageAndSlot();
    }

    protected long encodeWithType(DomBasicLibraryChild node) {
        // The OR can be undone by stripFlags and typeFromFlags only when getPageAndSlot leaves its
        // two low bits clear.
        return node.getPageAndSlot() | flagsOf(node);
    }

    @Override
    public DomNode getNodeFromValue(long id, int lockType, short type) {
        return DomNode.createNodeForLibraryIndex(getSession(), id, lockType, type);
    }

    @Override
    public DomNode getNodeByKeyLocked(Object key, int lockType) {
        // The cursor strips the type bits from each value, and the type is taken from the cursor
        // instead. Only the first value for the key is used.
        final LibraryCursor iterator = lookup(key, lockType);

        if (iterator != null && iterator.hasNextValue()) { return getNodeFromValue(iterator.nextValue(), lockType, iterator
                .getType()); }
        return null;
    }

    /** Should not be called on a library index */
    @Override
    public DomNode findNode(long value, int lockType) {
        // Values of this index are resolved through getNodeFromValue with a node type, so the
        // untyped findNode path throws.
        throw new MinetraException(2, "should not get called");
    }

    public final void removeEntry(Object key, DomBasicLibraryChild child) {
        // The child is encoded the same way as on insertion. If the 0x40 option changed between
        // the two calls, typed nodes would produce a different value.
        removeValue(encodeKey(key), encodeEntry(child));
    }

    public final void insertEntry(Object key, DomBasicLibraryChild child) {
        insertValue(encodeKey(key), encodeEntry(child));
    }

    public final void removeSegmentEntries(final SegmentBase segment) {
        // Each pair holds a value exactly as stored plus its key, so only the key is encoded again
        // before removal.
        for (Pair<Long, Object> pair : getReferencesToSegment(segment)) {
            final Long value = pair.first;
            final Object key = pair.second;
            removeValue(encodeKey(key), value.longValue());
        }
    }

    @Override
    public LibraryCursor lookup(final Object key, final int lockType) {
        // The result of super.lookup is always wrapped, and a null cursor becomes the empty
        // results.
        return new LibraryCursor(super.lookup(key, lockType));
    }

    @Override
    LibraryKeyIterator lookupRange(Object start, Object end, boolean startPrefix, boolean endPrefix,
            boolean startExclusive, boolean endExclusive, boolean descending) {
        return new LibraryKeyIterator(super.lookupRange(start, end, startPrefix, endPrefix, startExclusive, endExclusive,
                descending));
    }

    @Override
    protected IndexedNodeIterator wrapNodes(IndexCursor2 iterator, int lockType, Object key) {
        // Only LibraryCursor results report node types taken from their flag bits. Other cursors
        // get the default wrapping.
        if (iterator instanceof LibraryCursor)
            return new LibraryPostingIterator((LibraryCursor) iterator, lockType, key);
        return super.wrapNodes(iterator, lockType, key);
    }

    private final class LibraryPostingIterator extends AbstractIndex.NodesByKey {
        private final LibraryCursor cursor;

        LibraryPostingIterator(LibraryCursor iterator, int lockType, Object key) {
            super(iterator, lockType, key);
            this.cursor = iterator;
        }

        @Override
        public short getNodeType() {
            return cursor.getType();
        }
    }

    private static final class LibraryKeyIterator implements IndexIterator {

        private final IndexIterator delegate;

        private LibraryKeyIterator(IndexIterator indexKeyIterator) {
            // A null delegate is replaced by the empty iterator, so hasNext then returns false.
            this.delegate = indexKeyIterator != null ? indexKeyIterator : EmptyIndexes.EMPTY_ITERATOR;
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public Object next() {
            final Object result = delegate.next();
            return result;
        }

        @Override
        public IndexCursor2 currentNode() {
            // Each key's cursor is wrapped, so its values come out with the type bits stripped.
            return new LibraryCursor(delegate.currentNode());
        }
    }

    public static final class LibraryCursor implements IndexCursor2 {

        private final IndexCursor2 iterator;
        /**
         * -1 means no value has been read since the last hasNextValue.
         */
        private long currentValue = -1;

        public LibraryCursor(IndexCursor2 iter) {
            this.iterator = iter != null ? iter : EmptyIndexes.EMPTY_RESULTS;
        }

        @Override
        public boolean hasNextValue() {
            // Each nextValue must follow a hasNextValue, which clears currentValue. When
            // assertions are enabled, the assert in nextValue enforces this order.
            currentValue = -1;
            return iterator.hasNextValue();
        }

        @Override
        public long nextValue() {
            assert currentValue == -1;
            currentValue = iterator.nextValue();
            // The raw value is kept for getType and getRawValue, while the caller receives it
            // without type bits.
            return LibraryIndex.stripFlags(currentValue);
        }

        public short getType() {
            // Valid only between a nextValue call and the next hasNextValue.
            assert currentValue != -1;
            return LibraryIndex.typeFromFlags(currentValue);
        }

        public long getRawValue() {
            assert currentValue != -1;
            return currentValue;
        }
    }

    final LibraryIndexModifier createNodeVisitor(MemoryBudgetCache cache) {
        return new LibraryIndexModifier() {

            // Each visitor creates one builder from the given cache when it is built, and then
            // reuses it for every node.
            private final IndexBuilder builder = LibraryIndex.this.createBuilder(cache);

            @Override
            void apply(DomBasicLibraryChild lc) {
                Object key = LibraryIndex.this.keyOf(lc);
                // Nodes whose keyOf result is null are left out of the index.
                if (key == null)
                    return;

                long value = LibraryIndex.this.encodeEntry(lc);
                builder.processValue(PostingSimple.ofKey(key), value);
            }
        };
    }

    @Override
    public Set<Integer> getDefaultTypes() {
        return indexTypes;
    }

    @Override
    public boolean isUnique() {
        // Several nodes may share one key, so a lookup can yield more than one value.
        return false;
    }
}
