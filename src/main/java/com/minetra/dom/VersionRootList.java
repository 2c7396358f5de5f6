/*
 * Keeps an append-only list of DeletedVersion entries in a packed array node, with lookup by
 * version id, neighbour access, copying, release and serialization of master-node keys.
 * findIndex's binary search relies on version ids rising with index, which holds only if callers
 * append rising ids. serialize writes no entry count, so deserialize must run on a list already
 * holding the same entries in the same order.
 */
package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.VersionContext;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.util.SingletonIterator;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.Version2;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

public class VersionRootList extends PackedArrayNode implements Iterable<DeletedVersion>
{

    VersionRootList(Page page, int slot, VersionContext vctx)
    {
        super(page, slot, vctx);
    }

    public VersionRootList (Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Deletes the last entry, clears its slot and shrinks the size by one; an empty list is left
     * unchanged.
     */
    public void removeLast()
    {
        if(getSize() == 0)
        {
            return;
        }
        DeletedVersion delRoot = this.getObjectAt(getSize() - 1);
        delRoot.delete();
        setObjectAt(getSize() - 1, null);
        setSize(getSize() - 1);
    }

    public void addVersionRoot(DeletedVersion vroot)
    {

        insertRoot(vroot);

    }

    /**
     * Grows capacity before writing slot size, then bumps the size so the new entry becomes
     * visible to getObjectAt callers.
     */
    private void insertRoot(DeletedVersion vroot)
    {
        int size = getSize();
        ensureCapacity(size + 1);
        setObjectAt(size, vroot);
        setSize(size + 1);
    }

    /**
     * Finds the index for provided versionNumber
     *
     * @return the index of the found versionRoot, or -1 if no versionRoot with given versionNumber was found
     */
    public int findIndex(int versionNumber)
    {
        if(getSize() == 0)
        {
            return -1;
        }

        // With a single entry, index 0 is returned without comparing its id to versionNumber.
        if(getSize() == 1)
        {
            return 0;
        }

        // Any versionNumber at or above the last id maps to the last entry, e.g. ids 1, 3, 7 and
        // versionNumber 9 give index 2.
        if(getObjectAt(getSize() - 1).getVersionId() <= versionNumber)
        {
            return getSize() - 1;
        }

        int min = 0;
        int max = getSize() - 1;

        // Binary search of versionroot with given versionNumber
        while(true)
        {
            // Example with ids 1, 3, 7: versionNumber 3 gives i=1, max=0, match so 1 is returned;
            // versionNumber 2 gives i=1, max=0, then i=0, min=1, min>max so -1 is returned.
            int i = min + (max - min) / 2;
            DeletedVersion vroot = getObjectAt(i);
            if(versionNumber > vroot.getVersionId())
            {
                min = i + 1;
            }
            else
            {
                max = i - 1;
            }
            if(versionNumber == vroot.getVersionId() || min > max)
            {
                // versionRoot with given versionNumber found (or not found, if min > max)
                return versionNumber == vroot.getVersionId() ? i : -1;
            }
        }
    }

    /**
     * Throws MinetraException with code 2 when findIndex reports no match.
     */
    public DeletedVersion getVersionRoot(int versionNumber)
    {
        int i = findIndex(versionNumber);
        if(i == -1)
        {
            i = findIndex(versionNumber);
            throw new MinetraException(2, "Could not find versionroot with id: " + versionNumber);
        }
        DeletedVersion vroot = getObjectAt(i);
        return vroot;
    }


    public IterableIterator<DomBasicLibraryChild> iterateNodes()
    {
        if(getSize() >= 1)
        {
            // Size is captured once, so entries appended after the iterator is created are not
            // visited.
            final int size = getSize();

            return new IterableIterator<DomBasicLibraryChild>()
            {
                private int index;

                public IterableIterator<DomBasicLibraryChild> iterator()
                {
                    return this;
                }

                public boolean hasNext()
                {
                    return index < size;
                }

                public DomBasicLibraryChild nextNode()
                {
                    DomBasicLibraryChild node = getObjectAt(index).getVersionedNode();
                    index++;
                    return node;
                }

                public void remove()
                {
                    throw new UnsupportedOperationException();
                }

                public DomBasicLibraryChild next()
                {
                    return nextNode();
                }
            };
        }
        // An empty list yields only the owner node as seen in version context 1.
        return new SingletonIterator<DomBasicLibraryChild>((DomBasicLibraryChild) getOwnerNode().getNodeInContext(new VersionContext(1)));
    }

    public DeletedVersion newVersionRoot(com.minetra.xDB_10_5_11.Version2 version, int versionNumber)
    {
        DeletedVersion vroot = DeletedVersion.create(getOwnerNode(), version, versionNumber);
        //store the versionroot in the list of versionroots
        addVersionRoot(vroot);
        return vroot;
    }

    public VersionRootList copyForOwner(DomBasicLibraryChild owner)
    {
        // Each entry is copied for the new owner and appended in the same order, keeping the id
        // ordering.
        VersionRootList cpy = createForOwner(owner);
        for(int i = 0; i < getSize(); i++)
        {
            DeletedVersion vroot = getObjectAt(i);
            cpy.addVersionRoot(vroot.copyFor(owner));
        }
        return cpy;
    }

    public Iterator<DeletedVersion> iterator()
    {
        return new Iterator<DeletedVersion>()
        {
            private int index;

            public boolean hasNext()
            {
                // Size is reread on every call, unlike iterateNodes, so entries appended during
                // iteration are visited.
                return index < getSize();
            }

            public DeletedVersion nextRoot()
            {
                return getObjectAt(index++);
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }

            public DeletedVersion next()
            {
                return nextRoot();
            }
        };
    }

    public void releaseAll(Set<Long> pageManager)
    {
        for(int i = 0; i < getSize(); i++)
        {
            DeletedVersion vroot = getObjectAt(i);
            // The entry's page-and-slot key is taken out of the given set before the entry is
            // released and its slot cleared.
            pageManager.remove(vroot.getPageAndSlot());
            vroot.release();
            setObjectAt(i, null);
        }
        setSize(0);
    }


    public DeletedVersion getPrevious(int versionNumber)
    {
        int i = findIndex(versionNumber);
        // Returns null both for a missing version (-1) and for the first entry (0).
        if(i <= 0)
        {
            return null;
        }
        return getObjectAt(i - 1);
    }

    public DeletedVersion getNext(int versionNumber)
    {
        int size = getSize();
        int i = findIndex(versionNumber);
        // Returns null when there is no match or the match is the last entry.
        if(i == -1 || i + 1 >= size)
        {
            return null;
        }
        return getObjectAt(i + 1);

    }


    public void serialize(DataStreamWriter out) throws IOException
    {
        for(int i = 0; i < getSize(); i++)
        {
            DeletedVersion vroot = getObjectAt(i);
            // Writes one long per entry, the writer's key for the entry's master node.
            out.writeLong(out.getObjectKey(vroot.getMasterNode()));
        }
    }

    public void deserialize(Deserializer in) throws IOException
    {
        int size = getSize();
        // Reads as many keys as entries already held; each key is resolved through the
        // deserializer and set as that entry's master node.
        for(int i = 0; i < size; i++)
        {
            long master = in.readLong();
            DeletedVersion vroot = getObjectAt(i);
            vroot.setMasterNode((DomNode) in.getNode(master));
        }
    }
}
