/*
 * Indexes library children by their numeric id, since keyOf returns getId, and reports index type
 * 1 and key type 2. Creation ORs in 0x40, the bit that LibraryIndex.hasLibraryFlag tests, and
 * attaches with no external configuration. Stored values pack a page-and-slot with two type bits,
 * which getFirstNode splits apart with stripFlags and typeFromFlags. The id counter lives in the
 * index base. isOrdered is the only way to change the order options, because this class's own
 * setOrder throws.
 */
package com.minetra.core.index;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.kernel.ConcurrentIndexRef;
import com.minetra.kernel.Page;

public class LibraryIdIndex extends IndexNodeRecord {

    LibraryIdIndex(Page page, int slot) {
        super(page, slot);
    }
    
    static LibraryIdIndex createLibraryIdIndex(SegmentBackedNode context, String name, int options) {
        LibraryIdIndex index = create(context, 4, name, options | 0x40);
        index.attach(context, (MinetraExternalIndexConfigurationIf) null);
        return index;
    }

    @Override
    int getKeyType() {
        return 2;
    }

    @Override
    public Long keyOf(DomBasicLibraryChild node) {
        return node.getId();
    }

    @Override
    public String toString() {
        return "Library id index";
    }

    @Override
    public int getType() {
        return 1;
    }

    public final DomNode getFirstNode(int lockType, long timeout) {
        // A result of 0 means there is no first node, so null is returned instead of decoding it.
        long value = getIndexBase().waitForFirstNode(lockType, timeout);
        if (value == 0L)
            return null;
        return getNodeFromValue(stripFlags(value), lockType, typeFromFlags(value));
    }

    public long getNextId() {
        return getIndexBase().getNextId();
    }

    public long peekNextId() {
        return getIndexBase().peekNextId();
    }

    public void pokeNextId(long id) {
        getIndexBase().pokeNextId(id);
    }
    
    @Override
    boolean isOrdered() {
        // The 0x40 bit is ORed in again so the new options keep the library flag.
        int newOptions = getOptions() | 0x40;
        // When the owner's options lack 0x80, only the order options change and false is returned.
        // Otherwise every key is copied into a newly built concurrent index.
        if ((resolveOwner().getOptions() & 0x80) == 0) {
            super.isOrdered();
            super.setOrder(newOptions);
            return false;
        } else {
            // rebuild the entries into a new concurrent index, then switch to its root page
            ConcurrentIndex index = (ConcurrentIndex) getIndexBase();
            // Lock type 1 is taken on the current index before its keys are read into the new one.
            index.getLock().lock(1);
            long rootpage = getSession().createConcurrentIndex(getSegmentRef(), 8, newOptions, true);
            ConcurrentIndexRef concurrentIndexRef = getSession().getConcurrentIndex(rootpage, false);
            MinetraIndexKeyIteratorIf keyIter = getKeys();
            while (keyIter.hasNext()) {
                Object key = keyIter.next();
                MinetraNodeIteratorIf nodes = keyIter.getNodes();
                // Keys with no nodes are skipped. Only the first node of each key is copied,
                // encoded with its type bits.
                if (!nodes.hasNext())
                    continue;
                DomBasicLibraryChild value = (DomBasicLibraryChild) nodes.next();
                long valueID = encodeWithType(value);
                byte[] searchKey = index.createSearchKey(key, valueID, 0, 0, 8, true);
                concurrentIndexRef.insertKey(searchKey);
            }
            // The new options are stored first, and only then is the index base pointed at the new
            // root page.
            super.setOrder(newOptions);
            index.resetRootPage(rootpage);
            return true;
        }
    }
    
    @Override
    String getTypeName() {
        return "libraryidindex";
    }

    @Override
    protected void setOrder(int value) {
        // Order changes go through isOrdered, which calls super.setOrder directly, so reaching
        // this override is an error.
        throw new MinetraException(2, "method should never get called!");
    }

}
