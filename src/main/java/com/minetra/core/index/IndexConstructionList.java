/*
 * Keeps the indexes a library is still building in a linked list whose head node is stored on the
 * owning DomLibrary, and moves each one into the library's live index list once it has caught up.
 * Every add method follows one order: enter the owner's critical section, check the name against
 * both lists, reject the version-info option, enforce per-type limits, create the index, wrap it
 * in an in-construction shell, append a node, then leave the critical section. moveToIndexList
 * checks readiness, takes owner.lock(1), checks again, and then commitIndex adds the index to the
 * live list and removes it from this one. Lookups walk the nodes starting from
 * owner.getConstructionHead().
 */
package com.minetra.core.index;

import com.minetra.core.StoredObject;
import com.minetra.core.util.ListNode;
import com.minetra.core.util.NodeList2;
import com.minetra.dom.AbstractSlottedNode;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionListIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;

/**
 * Holds no node chain of its own: getHead and setHead redirect to the owner, so the list's head is
 * stored with the library.
 */
public class IndexConstructionList extends NodeList2<MinetraIndexInConstruction> implements MinetraIndexInConstructionListIf {

    public IndexConstructionList(DomLibrary context) {
        owner = context;
    }

    @Override
    public MinetraIndexInConstructionIf getIndex(String name) {
        // Linear scan from the head that returns the first shell whose name equals the argument
        // exactly, or null when none matches.
        for (IndexConstructionNode iNode = owner.getConstructionHead(); iNode != null; iNode = iNode.getNext()) {
            MinetraIndexInConstruction val = iNode.getValue();
            String val_name = val.getName();
            if (val_name.equals(name)) {
                return val;
            }
        }
        return null;
    }

    /**
     * Compares the type of the wrapped index, not of the shell, and returns the first match or
     * null; assertNoIndexOfType relies on this.
     */
    public MinetraIndexInConstructionIf findIndexByType(int type) {
        for (IndexConstructionNode iNode = owner.getConstructionHead(); iNode != null; iNode = iNode.getNext()) {
            MinetraIndexInConstruction val = iNode.getValue();
            if (val.getIndex().getType() == type) {
                return val;
            }
        }
        return null;
    }

    @Override
    public void removeIndex(MinetraIndexInConstructionIf o) {
        // Only this package's implementation is accepted; any other implementation of the
        // interface fails the cast with ClassCastException.
        MinetraIndexInConstruction obj = (MinetraIndexInConstruction) o;
        // The shell is deleted only when removeObject reports that it found and unlinked the node,
        // so an index not in this list is left untouched.
        if (removeObject(obj)) {
            obj.deleteInConstruction();
        }
    }

    public void deleteAll() {
        // The next node is read before the current node is deleted so that the walk can go on;
        // each node's shell is deleted as well as the node itself.
        IndexConstructionNode iNode = owner.getConstructionHead();
        while (iNode != null) {
            IndexConstructionNode next = iNode.getNext();
            MinetraIndexInConstruction val = iNode.getValue();
            iNode.deletePersistentObject();
            val.deleteInConstruction();
            iNode = next;
        }
    }

    @Override
    public MinetraIndexInConstructionIf addMultiPathIndex(String name, String xmlPath, MinetraMultiPathIndexConfigurationIf conf) {
        // Only external configurations are allowed because the cast further down requires one;
        // this assert runs only when assertions are enabled.
        assert conf == null || conf instanceof MinetraExternalIndexConfigurationIf;

        owner.beginCriticalSection();
        // Both the library's live index list and this list are passed, so the check can cover
        // names held in either one.
        LibraryIndexList.checkNameAvailable(name, owner.getIndexList(), this);
        // This variant reads the version-info option from the configuration rather than from
        // flags, but fails with the same code 9120 as rejectVersionInfo.
        if (conf != null && conf.isStoreVersionInfo()) {
            throw new MinetraException(9120, "MinetraIndexIf.VERSION_INFO is not supported by index in construction");
        }

        MinetraMultiPathIndex index = MinetraMultiPathIndex.createIndex(owner, name, xmlPath, (MinetraExternalIndexConfigurationIf) conf);
        MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner, index);
        addIndexNode(ic);
        owner.endCriticalSection();
        return ic;
    }

    @Override
    public MinetraIndexInConstructionIf addPathValueIndex(String name, String path, int flags) {
        owner.beginCriticalSection();
        LibraryIndexList.checkNameAvailable(name, owner.getIndexList(), this);
        rejectVersionInfo(flags);

        PathValueIndex index = PathValueIndex.create(owner, name, flags, path, null);
        MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner, index);
        addIndexNode(ic);
        owner.endCriticalSection();
        return ic;
    }

    @Override
    public MinetraIndexInConstructionIf addValueIndex(String name, String ns, String elem, String atns, String atnm) {
        return addValueIndex(name, ns, elem, atns, atnm, 0);
    }

    @Override
    public MinetraIndexInConstructionIf addValueIndex(String name, String elemNS, String elemName, String attrNS, String attrName, int flags) {
        // Empty strings become null before the name checks, so "" and null are treated alike both
        // by checkNames and by the created index.
        elemName = IndexAdder.emptyToNull(elemName);
        elemNS = IndexAdder.emptyToNull(elemNS);
        attrName = IndexAdder.emptyToNull(attrName);
        attrNS = IndexAdder.emptyToNull(attrNS);
        owner.beginCriticalSection();
        LibraryIndexList.checkNameAvailable(name, owner.getIndexList(), this);
        rejectVersionInfo(flags);
        IndexAdder.checkNames(elemNS, elemName, attrNS, attrName);

        ValueIndex index = ValueIndex.create(owner, name, flags, elemNS, elemName, attrNS, attrName);

        MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner, index);
        addIndexNode(ic);
        owner.endCriticalSection();
        return ic;
    }

    @Override
    public MinetraIndexInConstructionIf addFullTextIndex(String name, String elemNS, String elemName, String attrNS, String attrName, String analyzerClass, int flags) {
        elemName = IndexAdder.emptyToNull(elemName);
        elemNS = IndexAdder.emptyToNull(elemNS);
        attrName = IndexAdder.emptyToNull(attrName);
        attrNS = IndexAdder.emptyToNull(attrNS);
        analyzerClass = IndexAdder.emptyToNull(analyzerClass);

        owner.beginCriticalSection();
        LibraryIndexList.checkNameAvailable(name, owner.getIndexList(), this);
        rejectVersionInfo(flags);
        IndexAdder.checkNames(elemNS, elemName, attrNS, attrName);

        FullTextIndex index = FullTextIndex.create(owner, name, flags, elemNS, elemName, attrNS, attrName, analyzerClass, null);
        MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner, index);
        addIndexNode(ic);
        owner.endCriticalSection();
        return ic;
    }

    @Override
    public MinetraIndexInConstructionIf addIdAttributeIndex(String name) {
        return addIdAttributeIndex(name, 0);
    }

    @Override
    public MinetraIndexInConstructionIf addIdAttributeIndex(String name, int flags) {
        owner.beginCriticalSection();
        LibraryIndexList.checkNameAvailable(name, owner.getIndexList(), this);
        rejectVersionInfo(flags);
        // Only one index of type 3 may be under construction at a time; commitIndex repeats the
        // check against the live list.
        assertNoIndexOfType(3);

        IdAttributeIndex index = IdAttributeIndex.createIdAttributeIndex(owner, name, flags);
        MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner, index);
        addIndexNode(ic);
        owner.endCriticalSection();
        return ic;
    }

    @Override
    public MinetraIndexInConstructionIf addElementNameIndex(String name) {
        return addElementNameIndex(name, 0);
    }

    @Override
    public MinetraIndexInConstructionIf addElementNameIndex(String name, int flags) {
        return addElementNameIndex(name, null, flags);
    }

    @Override
    public MinetraIndexInConstructionIf addElementNameIndex(String name, String[] elementNames) {
        return addElementNameIndex(name, elementNames, 0);
    }

    @Override
    public MinetraIndexInConstructionIf addElementNameIndex(String name, String[] elementNames, int flags) {
        // An empty array is rejected with 1814 before the critical section is entered, while null
        // is a valid value that selects the unrestricted form.
        if (elementNames != null && elementNames.length == 0) {
            throw new MinetraException(1814);
        }

        owner.beginCriticalSection();
        LibraryIndexList.checkNameAvailable(name, owner.getIndexList(), this);
        rejectVersionInfo(flags);
        // Types 5 and 6 are both checked, so an element-name index of either form blocks adding
        // another of either form.
        assertNoIndexOfType(5);
        assertNoIndexOfType(6);

        MinetraIndex index;
        if (elementNames == null) {
            index = ElementNameIndex.create(owner, name, flags);
        } else {
            index = SelectedElementNameIndex.create(owner, name, elementNames, flags);
        }

        MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner, index);
        addIndexNode(ic);
        owner.endCriticalSection();
        return ic;
    }

    @Override
    public MinetraIndexInConstructionIf addMetadataValueIndex(String name, String key, int flags) {
        owner.beginCriticalSection();
        LibraryIndexList.checkNameAvailable(name, owner.getIndexList(), this);
        rejectVersionInfo(flags);

        MetadataValueIndex index = MetadataValueIndex.create(owner, name, flags, key);

        MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner, index);
        addIndexNode(ic);
        owner.endCriticalSection();
        return ic;
    }

    @Override
    public MinetraIndexInConstructionIf addMetadataFullTextIndex(String name, String key, String analyzerClass, int flags) {
        analyzerClass = IndexAdder.emptyToNull(analyzerClass);
        owner.beginCriticalSection();
        LibraryIndexList.checkNameAvailable(name, owner.getIndexList(), this);
        rejectVersionInfo(flags);

        MetadataFullTextIndex index = MetadataFullTextIndex.create(owner, name, flags, key, analyzerClass, null);

        MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner, index);
        addIndexNode(ic);
        owner.endCriticalSection();
        return ic;
    }

    private void addIndexNode(MinetraIndexInConstruction indexShell) {
        // The shell is set on the node before addNode links it in, so the node never sits in the
        // list without a value.
        IndexConstructionNode iNode = IndexConstructionNode.createForOwner(owner);
        iNode.setValue(indexShell);
        addNode(iNode);
    }

    @Override
    public boolean moveToIndexList(MinetraIndexInConstructionIf indexInConstruction) {
        // Throws before any state is read if the argument is null or belongs to another library.
        checkOwnership(indexInConstruction);
        MinetraIndexInConstruction index = (MinetraIndexInConstruction) indexInConstruction;
        // This first check runs without the lock, so a call with pending work returns false
        // without blocking.
        if (!index.hasNoPendingNodes()) {
            return false;
        }

        owner.lock(1);
        // Repeated under the lock because the state may have changed since the unlocked check;
        // remaining changes are checked only here.
        if (!index.hasNoPendingNodes() || !index.hasNoRemainingChanges()) {
            return false;
        }

        commitIndex(index);
        return true;
    }

    @Override
    public boolean moveToIndexList(MinetraIndexInConstructionIf indexInConstruction, final int threshold) {
        // Zero is accepted despite the message; only negative values throw.
        if (threshold < 0) {
            throw new IllegalArgumentException("Threshold must be a positive number.");
        }

        checkOwnership(indexInConstruction);
        MinetraIndexInConstruction index = (MinetraIndexInConstruction) indexInConstruction;
        // Example: with threshold 5, a backlog of 6 returns false at once, while a backlog of 3
        // goes on to take the lock.
        if (index.countBacklog() > threshold) {
            return false;
        }

        owner.lock(1);
        if (index.countBacklog() > threshold) {
            return false;
        }

        // Works through the backlog under the lock, after which the same pending-node and
        // remaining-change checks as in the other overload decide the outcome.
        index.indexNext(threshold);

        if (!index.hasNoPendingNodes() || !index.hasNoRemainingChanges()) {
            return false;
        }

        commitIndex(index);
        return true;
    }

    /**
     * Commit an index to the index list.
     * 
     * @param index
     *            the index to be committed
     */
    private void commitIndex(MinetraIndexInConstruction index) {
        MinetraIndex impl = index.getIndex();
        LibraryIndexList list = owner.getIndexList();

        int type = impl.getType();
        // The add-time uniqueness checks looked only at this construction list, so the live list
        // is checked here before the index joins it; types 5 and 6 exclude each other as they do
        // at add time.
        if (type == 3) {
            assertNoListedIndexOfType(type);
        } else if (type == 5 || type == 6) {
            assertNoListedIndexOfType(5);
            assertNoListedIndexOfType(6);
        }

        // clearIndex runs before removeIndex, and that removal calls deleteInConstruction on the
        // shell.
        owner.beginCriticalSection();
        list.addIndex(impl);
        index.clearIndex();
        removeIndex(index); // remove from the construction list
        owner.endCriticalSection();
    }

    /**
     * Assert that this construction list does not yet have an index of this type.
     * 
     * @param type
     *            the type that should not exist yet.
     */
    private void assertNoIndexOfType(int type) {
        MinetraIndexInConstructionIf index = findIndexByType(type);
        if (index != null) {
            throw new MinetraException(1808, "Index of this type already exists in the "
                    + "MinetraIndexInConstructionListIf: " + index.toString());
        }
    }

    /**
     * Assert that the library's index list does not yet have an index of this type.
     * 
     * @param type
     *            the type that should not exist yet.
     */
    private void assertNoListedIndexOfType(int type) {
        MinetraIndexIf index = owner.getIndexList().findIndexByType(type);
        if (index != null) {
            throw new MinetraException(1808, "Index of this type already exists in the MinetraIndexListIf: " + index.toString());
        }
    }

    /**
     * Reject the version info option (0x80), which indexes in construction do not support.
     * 
     * @param flags
     *            the flags of the index that you want to add
     */
    private void rejectVersionInfo(int flags) {
        // The mask keeps only bit 0x80. For example, flags 0x81 throw 9120 while 0x01 passes.
        if ((flags & 0x80) == 128) {
            throw new MinetraException(9120, "MinetraIndexIf.VERSION_INFO is not supported by index in construction");
        }
    }

    /**
     * @param index
     *            should belong to this list.
     * @throws IllegalArgumentException
     *             if the parameter is null.
     * @throws MinetraException
     *             if the index does not belong to this list.
     */
    private void checkOwnership(MinetraIndexInConstructionIf index) {
        if (index == null) {
            throw new IllegalArgumentException("IndexInCostruction is null.");
        }

        // Assert that the index belongs to this IndexInConstructionList.
        MinetraIndexInConstruction indexImpl = (MinetraIndexInConstruction) index;
        DomLibrary indexOwner = indexImpl.getOwner();

        if (!owner.equals(indexOwner)) {
            throw new MinetraException(1823, "The index does not belong to this IndexInConstructionList");
        }
    }

    @Override
    protected ListNode<MinetraIndexInConstruction> getHead() {
        return owner.getConstructionHead();
    }

    @Override
    protected void setHead(ListNode node) {
        // The head is stored as the owner's reference slot; a node that is not an
        // IndexConstructionNode fails the cast with ClassCastException.
        AbstractSlottedNode slotted = (AbstractSlottedNode) owner;
        slotted.setReference(IndexConstructionNode.class.cast(node));
    }

    protected void removeFromList(MinetraIndexInConstruction o) {
        // Routing through removeIndex means removing a value also deletes its shell.
        removeIndex(o);
    }

    /**
     * The library that stores the head node and provides the critical section, the lock and the
     * live index list.
     */
    private final DomLibrary owner;

    @Override
    protected void removeNode(StoredObject object) {
        // The stored object must be a MinetraIndexInConstruction or the cast throws.
        removeFromList(MinetraIndexInConstruction.class.cast(object));
    }

}
