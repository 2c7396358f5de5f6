package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Segment reference for a temporary ram segment of a session. Such a segment
 * cannot be made persistent.
 */
class RamSegmentRef extends SegmentRef {
    /**
     * Reference to our Database.
     */
    private final DatabaseRef database;
    /**
     * The Session to which we belong.
     */
    private final Session session;

    /**
     * Constructor.
     */
    RamSegmentRef(final DatabaseRef db, final Session ses) {
        this.database = db;
        this.session = ses;
    }

    /**
     * Get the Session this ram segment belongs to.
     */
    public Session getSession() {
        return this.session;
    }

    DatabaseRef getDatabaseRef() {
        return this.database;
    }

    public Segment getSegment() {
        // A ram segment has no Segment behind it, so every call throws.
        throw new MinetraException(2, "No segment for ram segment");
    }

    void write(final DataOutput output) {
        // A ram segment cannot be serialized.
        throw new MinetraException(2, "Cannot write ram segment");
    }

    boolean isRamSegmentRef() {
        return true;
    }

    // -----------------------------------
    // Java programming utilities
    // -----------------------------------
    public int hashCode() {
        // The hash uses only the database. Equal refs share their database, so this agrees with
        // equals.
        return this.database.hashCode();
    }

    public boolean equals(final Object o) {
        if (o instanceof RamSegmentRef) {
            final RamSegmentRef seg = (RamSegmentRef) o;
            // Two refs are equal only for the same database and the very same Session instance.
            if (seg.database.equals(this.database) && seg.session == this.session) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the segment id.
     */
    public String getId() {
        // Every ram segment returns this same id, so the id alone does not tell sessions apart.
        return "ram_segment";
    }

    /**
     * Adding files is not possible for a ram segment.
     */
    DatafileRef doAddFile(final String path, final long maxSize) {
        throw new MinetraException(100, "Cannot add file to ram segment");
    }

    /**
     * Get the default File of this segment.
     */
    DatafileRef doGetDefaultFile() {
        // Ram segments don't have datafiles
        throw new MinetraException(100, "Cannot get default file of ram segment");
    }

    /**
     * Returns all Files that belong to this segment, which are none.
     */
    public IterableIterator<DatafileRef> getFiles() {
        // There are no datafiles, so the iterator is empty and the free space is zero.
        return (IterableIterator) IteratorWrapper.empty();
    }

    /**
     * Get the FreeSpace of this Segment in bytes.
     */
    public long getFreeSpace() {
        return (long) 0;
    }

    /**
     * Deleting is not possible for a ram segment.
     */
    public void delete() {
        throw new MinetraException(100, "Cannot delete ram segment");
    }

    /**
     * Deleting is not possible for a ram segment.
     */
    public void forceDelete() {
        throw new MinetraException(100, "Cannot delete ram segment");
    }

    /**
     * Deleting is not possible for a ram segment.
     */
    public void forceDeleteButReserve() {
        throw new MinetraException(100, "Cannot delete ram segment");
    }

    /**
     * A ram segment is always temporary.
     */
    public boolean isTemporary() {
        return true;
    }

    /**
     * Get the usage of this ram segment.
     */
    public MinetraSegmentIf.SegmentUsage getUsage() {
        // Always non-detachable. The checkAndSet methods return this value after rejecting any
        // detachable request.
        return MinetraSegmentIf.SegmentUsage.NON_DETACHABLE;
    }

    /**
     * Detaching is not possible for a ram segment.
     */
    public void detach(final boolean isDetachPoint) {
        throw new MinetraException(100, "Cannot detach ram segment");
    }

    /**
     * Attaching is not possible for a ram segment.
     */
    public void attach(final boolean requireDetachPoint, final boolean forced, final String binding) {
        throw new MinetraException(100, "Cannot attach ram segment");
    }

    /**
     * Setting the usage is not possible for a ram segment.
     */
    public void setUsage(final MinetraSegmentIf.SegmentUsage usage) {
        throw new MinetraException(100, "Cannot set usage for ram segment");
    }

    /**
     * Setting the state is not possible for a ram segment.
     */
    public void setState(final MinetraSegmentIf.SegmentState state) {
        throw new MinetraException(100, "Cannot set state for ram segment");
    }

    /**
     * A ram segment has no binding node.
     */
    public String getBindingNode() {
        throw new MinetraException(100, "Cannot get binding node for ram segment");
    }

    public Collection<String> getBindingNodes() {
        // A new set on every call, holding only primary, so changes made by a caller do not carry
        // over.
        final Collection<String> nodes = new LinkedHashSet<String>();
        nodes.add("primary");
        return nodes;
    }

    public long getDetachableLibraryPageId() {
        return -1L; // ram segment cannot be detachable
    }

    /**
     * Does nothing for a ram segment.
     */
    public void setDetachableLibraryPageId(final long pageid) {
    }

    public boolean isEmptyAndLuceneIndexDeleted() {
        return false; // not relevant for RamSegment
    }

    public void upgradeSegmentRefIfNecessary(final boolean newSession) {
    }

    public MinetraSegmentIf.SegmentState getState() {
        // Always read-write, since setState throws.
        return MinetraSegmentIf.SegmentState.READ_WRITE;
    }

    /**
     * Binding changes are ignored here, while getBindingNode throws.
     */
    public void changeBinding(final String nodeName) {
    }

    public void removeBinding(final String nodeName) {
    }

    public void addBinding(final String bindingNode) {
    }

    public MinetraSegmentIf.SegmentUsage checkAndSetUsageForLibraryCreation(final boolean detachable, final boolean isParentDetachable, final boolean isParentOnDetachableSeg, final boolean inParent, final boolean notInAncestor, final String parentSegId) {
        // Fails if the new library or its parent is detachable, or if the parent lies on a
        // detachable segment.
        if (detachable || isParentDetachable || isParentOnDetachableSeg) {
            throw new MinetraException(100, "Cannot use temporary segment for detachable libraries");
        }
        return getUsage();
    }

    public MinetraSegmentIf.SegmentUsage checkAndSetUsageForChildSegmentSetting(final boolean detachable, final boolean isOnDetachableSeg, final boolean inSelf, final boolean hasAncestor, final boolean inAncestor, final String parentId) {
        // Fails for a detachable setting or when already on a detachable segment; otherwise the
        // usage stays non-detachable.
        if (detachable || isOnDetachableSeg) {
            throw new MinetraException(100, "Cannot use temporary segment for detachable libraries");
        }
        return getUsage();
    }

    public void setLibraryPath(final String libraryPath) {
        throw new MinetraException(100, "Cannot set library path for ram segment");
    }

    public String getLibraryPath() {
        // There is no library path; callers get null, not an exception.
        return null; 
    }

    public long getLibraryId() {
        // Like getDetachableLibraryPageId, -1 here means there is no id.
        return -1L; // ram segments do not belong to libraries
    }

    public void setLibraryId(final long libraryId) {
        throw new MinetraException(100, "Cannot set library path for ram segment");
    }

    public void setUsable(final boolean usable) {
        throw new MinetraException(2, "Should not be called on ram segment");
    }

    public boolean isUsable() {
        // Always usable, and setUsable throws, so this never changes.
        return true;
    }

    public boolean isEmpty() {
        throw new MinetraException(100, "Cannot determine whether a ram segment is empty");
    }

    public boolean isReserved() {
        // A ram segment is never reserved; the forceDelete variants throw.
        return false;
    }

    // Internal methods that should never be called on a ram segment.
    public Collection<String> getAllDetachableRootDescendants() {
        // These administration calls all throw, because a ram segment has no pages lists or
        // segment queue.
        throw new MinetraException(2, "Should not be called on ram segment");
    }

    public void markAdministrationPagesList(final BasicPagesList dbPagesList) {
        throw new MinetraException(2, "Should not be called on ram segment");
    }

    public void markFreePagesList(final BasicPagesList dbPagesList) {
        throw new MinetraException(2, "Should not be called on ram segment");
    }

    public boolean isSegmentQueueEmpty() {
        throw new MinetraException(2, "Should not be called on ram segment");
    }

    public void checkPagesByList(final BasicPagesList dbPagesList) {
        throw new MinetraException(2, "Should not be called on ram segment");
    }

    public boolean isPageInFreePagesList(final long pageid) {
        throw new MinetraException(2, "Should not be called on ram segment");
    }

    public void flushWritablePagesOnDisk() {
        throw new MinetraException(2, "Should not be called on ram segment");
    }
}
