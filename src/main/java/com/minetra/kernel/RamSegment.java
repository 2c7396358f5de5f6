/*
 * A segment that lives only in memory, tied to one database and one session, answers queries with
 * fixed values and refuses most changes and disk work. Its fixed answers are: always open,
 * temporary and non-detachable, read-write and usable, with no files, zero free space and one
 * binding node, "primary". Requests a caller may not make fail with INVALID_PARAMETER, while calls
 * that should never reach this class fail with INTERNAL_ERROR. A few binding and library setters
 * do nothing, so later reads still give the fixed answers.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.util.IteratorView;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A segment that only lives in memory; most segment operations are not
 * supported on it.
 */
class RamSegment extends SegmentBase {
    /**
     * Used by hashCode and equals and returned by getDatabaseRef.
     */
    private final DatabaseImpl database;
    /**
     * Compared by reference in equals, so segment identity depends on this exact session object.
     */
    private final Session session;

    /**
     * Neither argument is checked here; both are only stored.
     */
    RamSegment(DatabaseImpl db, Session ses) {
        database = db;
        session = ses;
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    DatabaseImpl getDatabaseRef() {
        return database;
    }

    /**
     * Fails with INTERNAL_ERROR rather than INVALID_PARAMETER, so reaching this call counts as a
     * kernel error, not a bad request.
     */
    @Override
    public Segment getSegment() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "No segment for ram segment");
    }

    /**
     * A ram segment cannot be serialized, so it never reaches a persisted segment list through
     * this method.
     */
    @Override
    void write(DataOutput output) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Cannot write ram segment");
    }

    /**
     * There is no closed state; the segment counts as open for its whole life.
     */
    @Override
    boolean isOpen() {
        return true;
    }

    @Override
    public int hashCode() {
        // Only the database is hashed. equals also requires the same session instance, so equal
        // segments still share a hash.
        return database.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // The database is matched with equals and the session by reference. Two ram segments of
        // the same database in two different sessions are therefore unequal, even though getId
        // returns the same string for both.
        if (o instanceof RamSegment) {
            RamSegment seg = (RamSegment) o;
            if (seg.database.equals(database) && seg.session == session) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public String getId() {
        // Every ram segment reports the same id; equals is what tells them apart.
        return "ram_segment";
    }

    /**
     * Refused because the segment has no files, which keeps getFiles empty.
     */
    @Override
    AbstractDataFile createFile(String path, long maxSize) {
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot add file to ram segment");
    }

    @Override
    AbstractDataFile createDefaultFile() {
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot get default file of ram segment");
    }

    @Override
    public IterableIterator<AbstractDataFile> getFiles() {
        // A ram segment has no files, so the list is always empty and free space is always 0.
        return IteratorView.empty();
    }

    @Override
    public long getFreeSpace() {
        return 0;
    }

    /**
     * delete and every forceDelete variant fail with the same INVALID_PARAMETER error.
     */
    @Override
    public void delete() {
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot delete ram segment");
    }

    @Override
    public void forceDelete() {
        // This goes through forceDelete(checkAdmin), which throws here, so a forced delete fails
        // like delete.
        forceDelete(true);
    }

    @Override
    public void forceDelete(boolean checkAdmin) {
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot delete ram segment");
    }

    /**
     * Fails whatever checkAdmin is, so no path removes a ram segment.
     */
    @Override
    public void forceDeleteButReserve(boolean checkAdmin) {
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot delete ram segment");
    }

    @Override
    public boolean isTemporary() {
        // Always temporary and non-detachable, which matches computeUsage and createUsage refusing
        // detachable cases.
        return true;
    }

    @Override
    public MinetraSegmentIf.SegmentUsage getUsage() {
        return MinetraSegmentIf.SegmentUsage.NON_DETACHABLE;
    }

    /**
     * Detach and attach are both refused, which keeps the usage fixed at NON_DETACHABLE.
     */
    @Override
    public void detach(boolean isDetachPoint) {
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot detach ram segment");
    }

    @Override
    public void attach(boolean requireDetachPoint, boolean forced,
            String binding) {
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot attach ram segment");
    }

    /**
     * Refused so that getUsage keeps returning NON_DETACHABLE.
     */
    @Override
    public void setUsage(MinetraSegmentIf.SegmentUsage usage) {
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot set usage for ram segment");
    }

    /**
     * Refused so that getState keeps returning READ_WRITE.
     */
    @Override
    public void setState(MinetraSegmentIf.SegmentState state) {
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot set state for ram segment");
    }

    /**
     * This throws even though getBindingNodes returns "primary". A caller that needs a node has to
     * use the collection form.
     */
    @Override
    public String getBindingNode() {
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot get binding node for ram segment");
    }

    @Override
    public Collection<String> getBindingNodes() {
        Collection<String> nodes = new LinkedHashSet<String>();
        // A new set is built on each call, always holding just "primary", so callers can change it
        // without touching other results.
        nodes.add("primary");
        return nodes;
    }

    @Override
    public long getLibraryPageId() {
        // Always -1, together with a null library path and library id -1.
        return -1;
    }

    /**
     * The page id is ignored, so getLibraryPageId still returns -1 afterwards.
     */
    @Override
    public void setDetachableLibraryPageId(long pageid, boolean inNewTransaction) {
    }

    /**
     * Always false, while isEmpty throws instead of answering.
     */
    @Override
    public boolean isEmptyAndLuceneIndexDeleted() {
        return false;
    }

    @Override
    public void upgradeSegmentRefIfNecessary(boolean newSession) {
    }

    @Override
    public MinetraSegmentIf.SegmentState getState() {
        return MinetraSegmentIf.SegmentState.READ_WRITE;
    }

    /**
     * changeBinding, addBinding and removeBinding do nothing, so getBindingNodes always returns
     * just "primary".
     */
    @Override
    public void changeBinding(String nodeName) {
    }

    @Override
    public void addBinding(String nodeName) {
    }

    @Override
    public void removeBinding(String nodeName) {
    }

    /**
     * Only the three detachable flags matter; inParent, notInAncestor and parentSegId are ignored.
     * For example, detachable=false and isParentDetachable=false with isParentOnDetachableSeg=true
     * throws, while all three false returns NON_DETACHABLE.
     */
    @Override
    public MinetraSegmentIf.SegmentUsage checkAndSetUsageForLibraryCreation(boolean detachable,
            boolean isParentDetachable, boolean isParentOnDetachableSeg, boolean inParent,
            boolean notInAncestor, String parentSegId) {
        // The fixed usage is returned only when neither the segment nor its parent context is
        // detachable; any detachable case is an error.
        if (!detachable && !isParentDetachable && !isParentOnDetachableSeg) {
            return getUsage();
        }
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot use temporary segment for detachable libraries");
    }

    /**
     * inSelf, hasAncestor, inAncestor and parentId are ignored. For example, detachable=false and
     * isOnDetachableSeg=false with inSelf=true returns NON_DETACHABLE, and detachable=true throws.
     */
    @Override
    public MinetraSegmentIf.SegmentUsage checkAndSetUsageForChildSegmentSetting(boolean detachable,
            boolean isOnDetachableSeg, boolean inSelf, boolean hasAncestor,
            boolean inAncestor, String parentId) {
        // Same rule as computeUsage: only the non-detachable case is allowed.
        if (!detachable && !isOnDetachableSeg) {
            return getUsage();
        }
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot use temporary segment for detachable libraries");
    }

    /**
     * Refused, so getLibraryPath stays null; setLibraryId is refused with the same message and
     * leaves getLibraryId at -1.
     */
    @Override
    public void setLibraryPath(String libraryPath) {
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot set library path for ram segment");
    }

    @Override
    public String getLibraryPath() {
        return null;
    }

    @Override
    public long getLibraryId() {
        return -1;
    }

    @Override
    public void setLibraryId(long libraryId) {
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot set library path for ram segment");
    }

    /**
     * Fails with INTERNAL_ERROR, so isUsable stays true.
     */
    @Override
    public void setUsable(boolean usable) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Should not be called on ram segment");
    }

    @Override
    public boolean isUsable() {
        return true;
    }

    /**
     * Fails with INVALID_PARAMETER, unlike isEmptyAfterCleanup, which fails with INTERNAL_ERROR.
     */
    @Override
    public boolean isEmpty() {
        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot determine whether a ram segment is empty");
    }

    /**
     * A ram segment is never reserved, which fits forceDeleteButReserve always failing.
     */
    @Override
    public boolean isReserved() {
        return false;
    }

    /**
     * From here to the end, every page-list, flush, close and move operation fails with
     * INTERNAL_ERROR, because none of them should be called for a ram segment.
     */
    @Override
    public Collection<String> getAllDetachableRootDescendants() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Should not be called on ram segment");
    }

    @Override
    public void markAdministrationPagesList(BasicPagesList dbPagesList) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Should not be called on ram segment");
    }

    @Override
    public void markFreePagesList(BasicPagesList dbPagesList) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Should not be called on ram segment");
    }

    @Override
    public boolean isEmptyAfterCleanup() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Should not be called on ram segment");
    }

    @Override
    public boolean isSegmentQueueEmpty() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Should not be called on ram segment");
    }

    @Override
    public void checkPagesByList(BasicPagesList dbPagesList) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Should not be called on ram segment");
    }

    @Override
    public boolean isPageInFreePagesList(long pageid) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Should not be called on ram segment");
    }

    @Override
    public void flushWritablePagesOnDisk() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Should not be called on ram segment");
    }

    @Override
    public void closeOnNode(String nodeName) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Should not be called on ram segment");
    }

    @Override
    public void attachForMove(boolean detachPoint) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Should not be called on ram segment");
    }

    @Override
    public void moveToDatabase(String targetDatabaseName, String newSegmentId) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Should not be called on ram segment");
    }

}
