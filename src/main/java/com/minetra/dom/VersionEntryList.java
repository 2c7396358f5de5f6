/*
 * Keeps, in a persisted array node, entries that map version ids to node references, with the
 * entry count in the second int and a reference count in the first. A new version is appended or
 * overwrites the last entry. getNodeFor finds the newest entry not later than the caller's version
 * id and resolves its node to that context. When several owners share a list, release deletes
 * everything only once the last reference remains; cloneList hands a caller its own copy and drops
 * its share of the original.
 */
package com.minetra.dom;

import com.google.common.base.Function;
import com.minetra.core.VersionContext;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.util.BaseIterator;
import com.minetra.util.IteratorView;
import com.minetra.util.interfaces.IterableIterator;

public class VersionEntryList extends DomArrayNode {

    VersionEntryList(Page page, int slot) {
        super(page, slot);
    }

    VersionEntryList(Page page, int slot, VersionContext versionContext) {
        super(page, slot, versionContext);
    }

    public static VersionEntryList create(DomDocument document) {
        return DomArrayNode.createArrayNode(document, 2, 15);
    }

    /**
     * Entries stay sorted only if versions arrive in nondecreasing order. A version equal to the
     * last entry's id replaces that entry's node; any other value is appended. With ids [3, 7],
     * version 7 overwrites the second entry, while version 9 gives [3, 7, 9].
     */
    void setNodeForVersion(int version, DomNode node) {

        int num = getSecondInt();
        VersionEntry lastEntry = null;
        if (num > 0) {
            VersionEntry entry = getEntry(num - 1);
            lastEntry = entry;
        }
        if (lastEntry != null && lastEntry.getIntValue() == version) {
            lastEntry.setRef(node);
        } else {
            // Capacity grows before the entry is stored at index num, and the count rises only
            // after the entry is in place.
            ensureCapacity(num + 1);
            VersionEntry entry = VersionEntry.allocate(getVersionedDocument());
            entry.setIntValue(version);
            entry.setRef(node);
            setEntry(num, entry);
            setSecondInt(num + 1);
        }
    }

    /**
     * Unlike removeLastVersion, this asserts that the list is non-empty instead of skipping an
     * empty list.
     */
    void removeLastEntry() {
        assert getSecondInt() > 0;

        VersionEntry entry = getEntry(getSecondInt() - 1);
        entry.deleteAll();
        setEntry(getSecondInt() - 1, (VersionEntry) null);
        setSecondInt(getSecondInt() - 1);
    }

    /**
     * Get the node.
     *
     * @return The node.
     */
    public DomNode getNode() {
        return getNodeFor(getVersionContext());
    }

    /**
     * Get the node for a specific version context (versionid).
     *
     * @param context The context.
     * @return The node.
     */
    public DomNode getNodeFor(VersionContext context) {
        // binary search for the version
        int low = 0;
        int high = getSecondInt() - 1;
        VersionEntry result = null;
        while (low <= high) {
            int mid = (low + high) / 2;

            VersionEntry entry = getEntry(mid);
            if (entry.getIntValue() < context.getVersionId()) {
                low = mid + 1;
            } else {
                // This branch is reached only when the entry's id is at least the requested id, so
                // this test passes only on an exact match.
                if (entry.getIntValue() <= context.getVersionId()) {
                    result = entry;
                    break;
                }
                high = mid - 1;
            }
        }
        if (result == null) {
            // did not find the version, return the closest one
            int min = Math.min(getSecondInt() - 1, low);
            result = getEntry(min);
            if (result.getIntValue() > context.getVersionId()) {
                // need to use an earlier version, but maybe there isn't one
                if (min == 0) {
                    throw new MinetraException(2,
                            "requested a version id that is outside range");
                }
                result = getEntry(min - 1);
            }
        }
        // The stored reference is resolved against the caller's context; getAllNodes, getFirstNode
        // and getLastNode return it raw instead.
        return result.getRef() == null ? null : result.getRef().resolveVersion(context);
    }

    /**
     * Get an iterator of the version entries.
     *
     * @return An iterator of the version entries.
     */
    public IterableIterator<VersionEntry> iterator() {
        return new BaseIterator<VersionEntry>() {
            /** The current index. */
            private int index;

            @Override
            public boolean hasNext() {
                // The count is read on every call, so entries appended or removed during iteration
                // change where it stops.
                return this.index < VersionEntryList.this.getSecondInt();
            }

            public VersionEntry nextEntry() {
                return VersionEntryList.this.getEntry(this.index++);
            }

            @Override
            public VersionEntry next() {
                return nextEntry();
            }
        };
    }

    @Override
    public void deleteAll() {
        for (int i = 0; i < getSecondInt(); i++) {
            getEntry(i).deleteAll();
        }
        super.deleteAll();
    }

    @Override
    public DomNode createCopy(DomDocument document) {
        throw new MinetraException(9120, "createCopy not implemented for versionlist");
    }

    @Override
    public DomDocument getVersionedDocument() {
        return (DomDocument) getOwnerDocumentNode().resolveVersion(getVersionContext());
    }

    @Override
    public DomLibraryChild getVersionedDocumentNode() {
        return getVersionedDocument();
    }

    @Override
    public short getNodeType() {
        throw new MinetraException(9120, "getNodeType not implemented for versionlist");
    }

    @Override
    public String getNodeName() {
        return null;
    }

    @Override
    public String getNodeValue() {
        throw new MinetraException(9120, "getNodeValue not implemented for versionlist");
    }

    public IterableIterator<DomNode> getAllNodes() {
        return IteratorView.transform(iterator(), new Function<VersionEntry, DomNode>() {
            public DomNode apply(final VersionEntry from) {
                return from.getRef();
            }
        });
    }

    public DomNode getFirstNode() {
        return getEntry(0).getRef();
    }

    public DomNode getLastNode() {
        return getEntry(getSecondInt() - 1).getRef();
    }

    public void deleteAllVersions()
    {
        for (int i = 0; i < getSecondInt(); i++) {
            getEntry(i).deletePersistentObject();
        }
        deletePersistentObject();
    }

    public VersionEntry getLastEntry() {
        return getSecondInt() == 0 ? null : getEntry(getSecondInt() - 1);
    }

    /**
     * Removes the last version from this versioned node.
     */
    public void removeLastVersion() {
        if (getSecondInt() > 0) {
            getLastEntry().deletePersistentObject();
            setEntry(getSecondInt() - 1, (VersionEntry) null);
            setSecondInt(getSecondInt() - 1);
        }
    }

    @Override
    protected boolean isVersioned() {
        return true;
    }

    /**
     * The first int counts the owners of this list. releaseReference never lowers it below 1; the
     * last owner goes through release instead.
     */
    public void addReference() {
        setFirstInt(getFirstInt() + 1);
    }

    public void releaseReference() {
        int value = getFirstInt() - 1;
        // With 3 references this leaves 2; with 1 it would reach 0, so it throws and leaves the
        // count unchanged.
        if (value < 1) {
            throw new IllegalStateException("unexpected number of references in node version list");
        }
        setFirstInt(value);
    }

    public boolean isPrivate() {
        return getFirstInt() <= 1;
    }

    /**
     * Release this node and all its versions. If this node is not private we should only decrease the reference count.
     * If this node does not have any references left it should be deleted (along with all it's versions).
     */
    public void release() {
        if (isPrivate()) {
            deleteAllVersions();
        } else {
            releaseReference();
        }
    }

    /**
     * Clone this version list and release one reference to this list.
     *
     * @return A new version list with copies of the entries of this one.
     */
    public VersionEntryList cloneList() {
        // The clone is created in the current document, while setNodeForVersion allocates entries
        // in the versioned document.
        VersionEntryList clone = DomArrayNode.createArrayNode(currentDocument(), 2, 15);

        final int numEntities = getSecondInt();
        clone.setSecondInt(numEntities);
        clone.ensureCapacity(numEntities);

        for (int i = 0; i < numEntities; i++) {
            VersionEntry entry = getEntry(i);
            VersionEntry entryClone = VersionEntry.allocate(currentDocument());
            entryClone.setIntValue(entry.getIntValue());
            // Each entry is new but points at the same node as the original entry; the nodes
            // themselves are not copied.
            entryClone.setRef(entry.getRef());
            clone.setEntry(i, entryClone);
        }

        // releaseReference throws when only one reference remains, so this works only on a list
        // that another owner still shares.
        releaseReference();

        return clone;
    }

    /**
     * Returns a String representation of this VersionEntryList.
     *
     * @return String representation of this VersionEntryList.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("NVL(");
        sb.append(Long.toHexString(getPageAndSlot()));
        sb.append(") [");
        for (int i = 0; i < getSecondInt(); i++) {
            final VersionEntry entry = getEntry(i);
            // Produces, for example, NVL(1f) [(vid: 3, node: 2a)] num refs: 2, with page-and-slot
            // values in hex.
            sb.append("(vid: " + entry.getIntValue() + ", node: " + Long.toHexString(entry.getRef().getPageAndSlot()) + ")");
        }
        sb.append("] num refs: ");
        sb.append(getFirstInt());
        return sb.toString();
    }

    public void setReferenceCount(int numRefs) {
        super.setFirstInt(numRefs);
    }
}
