/*
 * Wraps one kernel Segment together with the TransactionSession that obtained it, and forwards
 * nearly every call to the segment, passing the session wherever the segment needs it. Adding
 * files, deleting, detaching and attaching first check the session's rights and that the server is
 * not a replica. Deleting, detaching and attaching also refuse the segment whose id is "default".
 * The reported state comes first from the session's DetachedSegmentList registrations and only
 * then from the segment itself. Upgrading builds the segment's internal structures, optionally
 * inside a session of its own, and briefly switches a read-only segment to read-write.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.util.Collection;
import java.util.Iterator;

/**
 * LocalSegmentRef. Represents a Segment in a MinetraDatabase.
 */

public final class LocalSegmentRef extends SegmentRef {
    /**
     * A local reference wraps one Segment for exactly one TransactionSession; all checks and calls below
     * go through that session.
     */
    private final Segment segment;
    private final TransactionSession session;

    LocalSegmentRef(Segment seg, TransactionSession ses) {
        segment = seg;
        session = ses;
    }

    public Session getSession() {
        return session;
    }

    private LocalServer getServer() {
        return session.getServer();
    }

    DatabaseRef getDatabaseRef() {
        // The session resolves the reference from the page of the database that owns this segment.
        return session.getDatabaseRef(segment.getDatabase().getDatabasePage());
    }

    public Segment getSegment() {
        return segment;
    }

    void write(DataOutput output) {
        // Local references cannot be serialized, so every call throws with code 2.
        throw new MinetraException(2, "Cannot write local segment");
    }

    boolean isRamSegmentRef() {
        return false;
    }

    public int hashCode() {
        // Only the segment is hashed, which stays consistent with equals because equal references
        // share their segment; references to one segment from different sessions hash alike but
        // are unequal.
        return segment.hashCode();
    }

    public boolean equals(Object o) {
        if (o instanceof LocalSegmentRef) {
            LocalSegmentRef seg = (LocalSegmentRef) o;
            // Both fields are compared by identity, so equality needs the same segment object and
            // the same session object.
            if (seg.segment == segment && seg.session == session) {
                return true;
            }
            return false;
        }
        return false;
    }

    public String getId() {
        return segment.getId();
    }

    DatafileRef doAddFile(String path, long maxSize) {
        // All three checks run before segment.addFile, so a failing check throws before any file
        // is added.
        session.checkSuperUserOrAdministrator();
        getServer().checkNotReplica();
        session.checkInTransaction();
        DataFile datafile = segment.addFile(session, path, maxSize);
        return new LocalDatafileRef(datafile, session);
    }

    DatafileRef doGetDefaultFile() {
        return new LocalDatafileRef(segment.getDefaultFile(), session);
    }

    /**
     * The segment's file collection is read once, here. Each next() wraps the following DataFile
     * in a new LocalDatafileRef bound to this session.
     */
    public IterableIterator<LocalDatafileRef> getFiles() {
        Collection<DataFile> datafiles = segment.getFiles();
        
        final Iterator<DataFile> iterator = datafiles.iterator();
        return new AbstractIterableIterator<LocalDatafileRef>() {
            public boolean hasNext() {
                return iterator.hasNext();
            }
    
            public LocalDatafileRef next() {
                return new LocalDatafileRef(iterator.next(), session);
            }
        };
    }

    public long getFreeSpace() {
        return segment.getFreeSpace();
    }

    public int getNumberOfFiles() {
        return segment.getNumberOfFiles();
    }

    public void delete() {
        // The three delete variants differ only in the force and reserve flags. Each passes
        // isReserved() as skipDataFiles, so a reserved segment is deleted with its data files
        // skipped.
        deleteInternal(false, false, isReserved());
    }

    public void forceDelete() {
        deleteInternal(true, false, isReserved());
    }

    public void forceDeleteButReserve() {
        deleteInternal(true, true, isReserved());
    }

    private void deleteInternal(boolean force, boolean reserve, boolean skipDataFiles) {
        session.checkSuperUserOrAdministrator();
        getServer().checkNotReplica();
        // The default segment is rejected with code 105 before any external index is closed.
        if (segment.getId().equals("default")) {
            throw new MinetraException(105);
        }
        // External indexes on the segment are closed only for non-temporary segments, and always
        // before segment.delete runs.
        if (!segment.isTemporary()) {
            this.getSession().externalIndexCloseAllOnSegment(this);
        }
        segment.delete(session, force, reserve, skipDataFiles, false);
    }

    public boolean isTemporary() {
        return segment.isTemporary();
    }

    public void detach(boolean isDetachPoint) {
        session.checkSuperUserOrAdministrator();
        getServer().checkNotReplica();
        if (segment.getId().equals("default")) {
            throw new MinetraException(105,
                    "Cannot detach the default segment");
        }
        segment.detach(isDetachPoint, false);
    }

    public void attach(boolean requireDetachPoint, boolean forced, String binding) {
        // validForAttach asks the DetachedSegmentList whether the segment is registered as a
        // detach point (when one is required) or as detached. This lets attachInternal accept a
        // segment whose own stored state does not show that registration.
        attachInternal(requireDetachPoint, forced,
                requireDetachPoint ? DetachedSegmentList.isSegmentRegisteredAsDetachPoint(this.getId(), session)
                        : DetachedSegmentList.isSegmentRegisteredAsDetached(this.getId(), session),
                binding);
    }

    String attachInternal(boolean requireDetachPoint, boolean forced, boolean validForAttach, String binding) {
        session.checkSuperUserOrAdministrator();
        getServer().checkNotReplica();
        if (segment.getId().equals("default")) {
            throw new MinetraException(105,
                    "Cannot attach the default segment");
        }
        MinetraSegmentIf.SegmentState oldSegmentState = segment.getState();
        // For example, with requireDetachPoint true, a READ_WRITE segment that is not registered
        // as a detach point fails with 9111, while a DETACH_POINT segment passes.
        if (requireDetachPoint && oldSegmentState != MinetraSegmentIf.SegmentState.DETACH_POINT && !validForAttach) {
            throw new MinetraException(9111,
                    "Cannot attach a libraries from a non-detach-point segment: " + segment.getId());
        }

        // Unless forced, a segment that is unreserved, neither DETACHED nor DETACH_POINT, and not
        // registered counts as already attached. For example, an unreserved READ_WRITE segment
        // fails with 9110 when forced is false and proceeds when forced is true. Registration and
        // the switch to read-write run only after both checks pass.
        if (!forced && !segment.isReserved() && oldSegmentState != MinetraSegmentIf.SegmentState.DETACHED
                && oldSegmentState != MinetraSegmentIf.SegmentState.DETACH_POINT && !validForAttach) {
            throw new MinetraException(9110,
                    "Cannot attach an already-attached segment: " + segment.getId());
        }

        // register this segment as an attached segment
        session.registerAttachedSegment(segment, oldSegmentState == MinetraSegmentIf.SegmentState.DETACH_POINT);

        // setToReadWrite segment
        return segment.setToReadWriteDuringAttach(forced, binding);
    }

    public MinetraSegmentIf.SegmentUsage getUsage() {
        return segment.getUsage();
    }

    public void setUsage(MinetraSegmentIf.SegmentUsage usage) {
        getServer().checkNotReplica();
        segment.setUsage(usage, false);
    }

    public void setState(MinetraSegmentIf.SegmentState state) {
        getServer().checkNotReplica();
        segment.setState(state, false);
    }

    public long getDetachableLibraryPageId() {
        // Usages other than DETACHABLE_ROOT and DETACHABLE have no detachable library, so -1 is
        // returned.
        if ((getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT)
                && (getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE)) {
            return -1L;
        }
        SegmentObjectRef segmentObjRef = session.getSegmentObjectRef(this);
        if (segmentObjRef == null) {
            // With no SegmentObjectRef yet, the default is the page right after the superblock; a
            // superblock at page 10 gives 11.
            return segment.getSuperblockPageid() + 1;
        }
        return segmentObjRef.getDetachableLibrary();
    }

    public void setDetachableLibraryPageId(long pageid) {
        // Setting the page id on a non-detachable segment throws with code 2.
        if ((getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT)
                && (getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE)) {
            throw new MinetraException(2, "should not set detachable library pageid");
        }
        SegmentObjectRef segmentObjRef = session.getSegmentObjectRef(this);
        segmentObjRef.setDetachableLibrary(pageid);
    }

    public boolean isEmptyAndLuceneIndexDeleted() {
        SegmentObjectRef segmentObjRef = session.getSegmentObjectRef(this);
        // True only when no parent references remain and getDeletedLMPI() is exactly 1.
        if ((segmentObjRef.getParentRefCount() == 0) && (segmentObjRef.getDeletedLMPI() == 1)) {
            return true;
        }
        return false;
    }

    public void upgradeSegmentRefIfNecessary(boolean newSession) {
        // Nothing is done when the session already has a SegmentObjectRef for this reference.
        if (session.getSegmentObjectRef(this) == null) {
            LocalServer server = session.getServer();
            TransactionSession workingSession = session;
            // With newSession, a fresh session opens on the same database page and begins a
            // transaction. It is committed at the end; if it is still open in finally, for example
            // after an exception, it is rolled back.
            if (newSession) {
                workingSession = server.createSession();
                workingSession.setCurrentDatabaseAndUser(session.getDatabasePage(), 0, null);
                workingSession.begin();
            }
            try {
                MinetraSegmentIf.SegmentState state = getState();
                // Any other state is rejected with code 2, including DETACHED and DETACH_POINT,
                // which getState takes from the DetachedSegmentList.
                if ((state != MinetraSegmentIf.SegmentState.READ_WRITE)
                        && (state != MinetraSegmentIf.SegmentState.READ_ONLY)) {
                    throw new MinetraException(2,
                            "segment: " + getId() + " must be in READ_WRITE or READ_ONLY state");
                }
                if (state == MinetraSegmentIf.SegmentState.READ_ONLY) {
                    // A read-only segment is made writable so the structures can be written, and
                    // is set back to read-only further down.
                    this.getSegment().setToReadWrite(false);
                }
                // The reference is looked up through workingSession, so the structures are created
                // in that session's transaction.
                SegmentRef segmRef = workingSession.getSegmentRef(workingSession.getDatabase(), getId(), false);
                // keep the detachable library page id across recreating the internal structures
                MinetraSegmentIf.SegmentUsage usage = getUsage();
                // The page id is read before the structures are recreated and is written back only
                // for detachable usages.
                long pageid = segmRef.getDetachableLibraryPageId();
                workingSession.createSegmentInternalStructures(segmRef, false);
                if ((usage == MinetraSegmentIf.SegmentUsage.DETACHABLE)
                        || (usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT)) {
                    segmRef.setDetachableLibraryPageId(pageid);
                }
                // The segment counts as unbound when none of its bindings matches this server's
                // node name; the assertion allows that only on a primary that is upgrading.
                boolean notBoundToCurrentNode = !segment.getAllBindings().contains(getServer().getNodeName());
                assert !notBoundToCurrentNode || (getServer().isPrimary() && getServer().isUpgradingLI());
                // A checkpoint is taken for read-only or unbound segments, and dirty pages are
                // flushed only for unbound ones. Both happen before the segment returns to
                // read-only.
                if ((state == MinetraSegmentIf.SegmentState.READ_ONLY) || notBoundToCurrentNode) {
                    workingSession.checkpoint();
                    if (notBoundToCurrentNode) {
                        getServer().flushAllDirtyPages(false);
                    }
                }
                if (state == MinetraSegmentIf.SegmentState.READ_ONLY) {
                    this.getSegment().setToReadOnly(false);
                }
                if (newSession) {
                    workingSession.commit();
                }
            } finally {
                if (newSession && workingSession.isOpen()) {
                    workingSession.rollback();
                }
            }
        }
    }

    public MinetraSegmentIf.SegmentState getState() {
        // A detached registration is checked before a detach-point registration, and the segment's
        // own state is used only when neither applies.
        if (DetachedSegmentList.isSegmentRegisteredAsDetached(segment.getId(), session)) {
            return MinetraSegmentIf.SegmentState.DETACHED;
        } else {
            if (DetachedSegmentList.isSegmentRegisteredAsDetachPoint(segment.getId(), session)) {
                return MinetraSegmentIf.SegmentState.DETACH_POINT;
            } else {
                return segment.getState();
            }
        }
    }
    
    public String getBindingNode() {
        return segment.getFirstBinding();
    }
    
    public Collection<String> getBindingNodes() {
        return segment.getAllBindings();
    }
    
    public void changeBinding(String nodeName) {
        // The binding methods check administrator rights only, with no replica check.
        session.checkAdministrator();
        segment.changeBinding(nodeName, false);
    }

    public void calculateQueueLengthAfterBindingChange() {
        session.checkAdministrator();
        segment.calculateQueueLengthAfterBindingChange();
    }

    public void addBinding(String nodeName) {
        session.checkAdministrator();
        segment.addBinding(nodeName, false);
    }
    
    public void removeBinding(String nodeName) {
        session.checkAdministrator();
        segment.removeBinding(nodeName, false);
    }
    
    public MinetraSegmentIf.SegmentUsage checkAndSetUsageForLibraryCreation(boolean detachable,
            boolean isParentDetachable,
            boolean isParentOnDetachableSeg,
            boolean inParent,
            boolean notInAncestor,
            String parentSegId) {
        return segment.checkAndSetUsageForLibraryCreation(detachable, isParentDetachable, isParentOnDetachableSeg,
                inParent, notInAncestor, parentSegId);
    }

    public MinetraSegmentIf.SegmentUsage checkAndSetUsageForChildSegmentSetting(boolean detachable,
            boolean isOnDetachableSeg,
            boolean inSelf,
            boolean hasAncestor,
            boolean inAncestor,
            String parentId) {
        return segment.checkAndSetUsageForChildSegmentSetting(session, detachable, isOnDetachableSeg, inSelf,
                hasAncestor, inAncestor, parentId);
    }

    public void setLibraryPath(String libraryPath) {
        // Setting the library path or id also rewrites the bootstrap file.
        segment.setLibraryPathAndRewriteBootstrapFile(libraryPath, false);
    }

    public String getLibraryPath() {
        return segment.getLibraryPath();
    }

    public long getLibraryId() {
        return segment.getLibraryId();
    }

    public void setLibraryId(long libraryId) {
        segment.setLibraryIdAndRewriteBootstrapFile(libraryId, false);
    }

    public void setUsable(boolean usable) {
        segment.setUsable(usable, false);
    }

    public boolean isUsable() {
        return segment.isUsable();
    }

    public boolean isEmpty() {
        // Emptiness is judged through this reference's session.
        return segment.isEmpty(session);
    }

    public boolean isReserved() {
        return segment.isReserved();
    }

    public Collection<String> getAllDetachableRootDescendants() {
        return segment.getAllDetachableRootDescendants();
    }

    public void flushWritablePagesOnDisk() {
        segment.flushWritablePagesOnDisk();
    }

    public void reconstructEmptySegment() {
        segment.reconstructEmptySegment(session);
    }

    public boolean isSegmentQueueEmpty() {
        // Only tree-based segments have a queue; any other segment throws with code 2.
        if (segment instanceof TreeSegment) {
            return ((TreeSegment) segment).isQueueEmptyInternal();
        } else {
            throw new MinetraException(2,
                    "method should not be called for segment, which are not tree-based");
        }
    }

    public void markAdministrationPagesList(BasicPagesList dbPagesList) {
        segment.markSegmentAdministrationPagesList(dbPagesList, session);
    }

    public void markFreePagesList(BasicPagesList dbPagesList) {
        segment.markFreePagesList(dbPagesList, session);
    }

    public void checkPagesByList(BasicPagesList dbPagesList) {
        segment.checkPagesByList(dbPagesList);
    }

    @Override
    public boolean isPageInFreePagesList(long pageid) {
        return segment.isPageInFreePagesList(pageid);
    }
}
