/*
 * Gives segment operations for a segment held on the remote side. Almost every method forwards to
 * the session this reference was built with, passing the reference itself so the session can
 * identify the segment. Subclasses supply getId and getDatabaseRef, which several of these calls
 * use. Detached and detach-point status is worked out locally by SegmentDetacher from the segment
 * id and the session, both when reading the state and when attaching. A remote reference has no
 * local Segment and always reports itself as not open.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collection;

/**
 * Abstract base class representation of a segment belonging to a MinetraDatabase.
 *
 */
abstract class RemoteSegment extends SegmentBase {
    /**
     * The one session behind both getSession and getRemoteSession, fixed for the life of the
     * reference.
     */
    private final RemoteSession session;

    RemoteSegment(final RemoteSession ses) {
        session = ses;
    }

    final RemoteSession getRemoteSession() {
        return session;
    }

    public final Session getSession() {
        return session;
    }

    public final Segment getSegment() {
        // Always throws. Callers holding a remote reference must use the session-backed methods
        // instead.
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "No segment in remote segment reference");
    }

    final boolean isOpen() {
        return false;
    }

    final AbstractDataFile createFile(final String path, final long maxSize) {
        return session.addFileToSegment(this, path, maxSize);
    }

    final AbstractDataFile createDefaultFile() {
        return session.getDefaultFileOfSegment(this);
    }

    public final IterableIterator<RemoteSegmentFile> getFiles() {
        return session.getFilesOfSegment(this);
    }

    public final long getFreeSpace() {
        return session.getFreeSpaceOfSegment(this);
    }

    public final void delete() {
        // The three flags passed to deleteSegment differ per method: delete passes (false, false,
        // true), forceDelete(checkAdmin) passes (true, false, checkAdmin), and
        // forceDeleteButReserve passes (true, true, checkAdmin).
        session.deleteSegment(this, false, false, true /* always check allowed */);
    }

    public final void forceDelete() {
        // Same as forceDelete(checkAdmin) with the permission check switched on.
        forceDelete(true);
    }

    public final void forceDelete(final boolean checkAdmin) {
        session.deleteSegment(this, true, false, checkAdmin);
    }

    public final void forceDeleteButReserve(final boolean checkAdmin) {
        session.deleteSegment(this, true, true, checkAdmin);
    }

    public final boolean isTemporary() {
        return session.isTemporarySegment(this);
    }

    /**
     * @returns the MinetraSegmentIf.SegmentUsage of this segment.
     */
    public final MinetraSegmentIf.SegmentUsage getUsage() {
        return session.getSegmentUsage(this);
    }

    /**
     * Set the MinetraSegmentIf usage for this segment.
     * @param usage the new MinetraSegmentIf usage flag.
     */
    public final void setUsage(final MinetraSegmentIf.SegmentUsage usage) {
        session.setSegmentUsage(this, usage);
    }

    public final void setState(final MinetraSegmentIf.SegmentState state) {
        // getState consults SegmentDetacher before the session. A state set here is therefore
        // reported only while the segment is neither detached nor a detach point.
        session.setSegmentState(this, state);
    }

    public final void detach(final boolean isDetachPoint) {
        session.detachSegment(this, isDetachPoint);
    }

    public final void attach(final boolean requireDetachPoint, final boolean forced, final String binding) {
        // The local detacher state is computed from the id and sent along. This is detach-point
        // status when requireDetachPoint is set, detached status otherwise.
        session.attachSegment(this, requireDetachPoint, forced, requireDetachPoint ? SegmentDetacher.isSegmentDetachPoint(this.getId(),
                session) : SegmentDetacher.isSegmentDetached(this.getId(), session), binding);
    }

    public long getLibraryPageId() {
        return session.getDetachableLibraryPageId(this);
    }

    public void setDetachableLibraryPageId(final long pageid, final boolean inNewTransaction) {
        session.setDetachableLibraryPageId(pageid, inNewTransaction);
    }

    public boolean isEmptyAndLuceneIndexDeleted() {
        return session.isEmptyAndLuceneIndexDeleted(this);
    }

    public void upgradeSegmentRefIfNecessary(final boolean newSession) {
        session.upgradeSegmentRefIfNecessary(this, newSession);
    }

    public MinetraSegmentIf.SegmentState getState() {
        // the detached and detach point states are determined locally
        if (SegmentDetacher.isSegmentDetached(this.getId(), session)) {
            return MinetraSegmentIf.SegmentState.DETACHED;
        }
        if (SegmentDetacher.isSegmentDetachPoint(this.getId(), session)) {
            return MinetraSegmentIf.SegmentState.DETACH_POINT;
        }
        return session.getSegmentState(this);
    }

    public String getBindingNode() {
        return session.getBindingNodeForSegment(this);
    }

    public Collection<String> getBindingNodes() {
        // The bindings fetched from the session are also stored into the server's SegmentInfo for
        // this segment through accessSegment, so that record matches the returned collection.
        final Collection<String> bindingNodes = session.getBindingNodes(this);
        session.getServer().accessSegment(this, new Server2.SegmentAction() {
            public void apply(final SegmentInfo info) {
                info.setBindings(bindingNodes);
            }
        });
        return bindingNodes;
    }

    public void changeBinding(final String nodeName) {
        // changeBinding, addBinding and removeBinding each check administrator rights before the
        // session is asked to change anything.
        session.checkAdministrator();
        session.changeBindingForSegment(this, nodeName);
    }

    public void addBinding(final String nodeName) {
        session.checkAdministrator();
        session.addBindingForSegment(this, nodeName);
    }

    public void removeBinding(final String nodeName) {
        session.checkAdministrator();
        session.removeBindingForSegment(this, nodeName);
    }

    public MinetraSegmentIf.SegmentUsage checkAndSetUsageForLibraryCreation(final boolean detachable, final boolean isParentDetachable,
            final boolean isParentOnDetachableSeg, final boolean inParent, final boolean notInAncestor, final String parentSegId) {
        // The flags and parent id reach the session unchanged. The session performs both the check
        // and the setting, and its returned usage is passed back as is.
        return session.checkAndSetUsageForLibraryCreation(this, detachable, isParentDetachable, isParentOnDetachableSeg, inParent,
                notInAncestor, parentSegId);
    }

    public MinetraSegmentIf.SegmentUsage checkAndSetUsageForChildSegmentSetting(final boolean detachable, final boolean isOnDetachableSeg, final boolean inSelf,
            final boolean hasAncestor, final boolean inAncestor, final String parentId) {
        return session.checkAndSetUsageForChildSegmentSetting(this, detachable, isOnDetachableSeg, inSelf, hasAncestor, inAncestor,
                parentId);
    }

    public void setLibraryPath(final String libraryPath) {
        session.setLibraryPath(this, libraryPath);
    }

    public String getLibraryPath() {
        return session.getLibraryPath(this);
    }

    public long getLibraryId() {
        return session.getLibraryId(this);
    }

    public void setLibraryId(final long libraryId) {
        session.setLibraryId(this, libraryId);
    }

    public void setUsable(final boolean usable) {
        session.setSegmentUsable(this, usable);
    }

    public boolean isUsable() {
        return session.isSegmentUsable(this);

    }

    public boolean isEmpty() {
        // isEmpty and isEmptyAfterCleanup differ only in the flag given to isSegmentEmpty: false
        // here and true in isEmptyAfterCleanup.
        return session.isSegmentEmpty(this, false);
    }

    public boolean isEmptyAfterCleanup() {
        return session.isSegmentEmpty(this, true);
    }

    public boolean isReserved() {
        return session.isSegmentReserved(this);
    }

    public boolean isSegmentQueueEmpty() {
        // Unlike most methods here, this passes the resolved database and the id rather than this
        // reference.
        return session.isTreeSegmentQueueEmpty(getDatabaseRef(), getId());
    }

    public Collection<String> getAllDetachableRootDescendants() {
        return session.getAllDetachableRootDescendants(this);
    }

    public void flushWritablePagesOnDisk() {
        session.flushWritablePagesOnDisk(this);
    }

    public void closeOnNode(final String nodeName) {
        session.closeSegment(this, nodeName);
    }

    public void attachForMove(final boolean detachPoint) {
        session.attachSegmentForMove(this, detachPoint);
    }

    public void moveToDatabase(final String targetDatabaseName, final String newSegmentId) {
        session.moveSegment(this, targetDatabaseName, newSegmentId);
    }

    public void markAdministrationPagesList(final BasicPagesList dbPagesList) {
        // This method, the other two page-list methods and isPageInFreePagesList pass both this
        // reference and its database. For a page-id reference, each getDatabaseRef call is itself
        // a session call.
        session.markAdministrationPagesList(this, getDatabaseRef(), dbPagesList);
    }

    public void markFreePagesList(final BasicPagesList dbPagesList) {
        session.markFreePagesList(this, getDatabaseRef(), dbPagesList);
    }

    public void checkPagesByList(final BasicPagesList dbPagesList) {
        session.checkPagesByList(this, getDatabaseRef(), dbPagesList);
    }

    public boolean isPageInFreePagesList(final long pageid) {
        return session.isPageInFreePagesList(this, getDatabaseRef(), pageid);
    }

}
