/*
 * Wraps one shared kernel Segment together with one TransactionSession, so that segment operations
 * run with that session's permission checks, transaction and per-session detach state. Most
 * methods delegate to the kernel segment, and some pass the session along. Methods that change the
 * segment first check the caller's rights and that the server allows writes. getState lays the
 * session's detach view from SegmentDetacher over the kernel state. The reference can never be
 * written out, and it always reports itself as unmodified.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.util.Collection;
import java.util.Iterator;

/**
 * A segment reference held by a single session.
 * 
 */
public final class LocalSegment extends SegmentBase {

    /**
     * Shared kernel segment; its reference identity drives equals and hashCode.
     */
    private final Segment segment;
    /**
     * Session whose rights, transaction and detach bookkeeping apply to every operation on this
     * reference.
     */
    private final TransactionSession session;

    LocalSegment(Segment segment, TransactionSession session) {
        this.segment = segment;
        this.session = session;
    }

    @Override
    public Session getSession() {
        return session;
    }

    private FederationServer getServer() {
        return session.getServer();
    }

    @Override
    DatabaseImpl getDatabaseImpl() {
        // Resolved through this session from the segment's database page, so each session gets its
        // own database reference.
        return session.getDatabaseRef(segment.getDatabase().getDatabasePage());
    }

    @Override
    public Segment getKernelSegment() {
        return segment;
    }

    @Override
    public int hashCode() {
        // Hashes on the segment only, so references to one segment from different sessions share a
        // hash but are not equal, which keeps hashCode consistent with equals.
        return segment.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LocalSegment) {
            final LocalSegment seg = (LocalSegment) o;
            // Identity comparison: both the segment and the session must be the very same
            // instances.
            if (seg.segment == this.segment && seg.session == this.session) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public String getId() {
        return segment.getId();
    }

    @Override
    AbstractDataFile createFile(String path, long maxSize) {
        // The checks run in this order and all of them run before the file is created; the new
        // file is returned wrapped in a SegmentFileRef bound to this session.
        session.checkSuperUserOrAdministrator();
        getServer().checkWriteAllowed();
        session.checkInTransaction();
        SegmentFile file = segment.createDataFile(session, path, maxSize);
        return new SegmentFileRef(file, session);
    }

    @Override
    AbstractDataFile findDefaultFile() {
        return new SegmentFileRef(segment.getFirstDataFile(), session);
    }

    @Override
    public IterableIterator<SegmentFileRef> getFiles() {
        // The iterator is taken once, when getFiles is called, and each next() wraps the kernel
        // file in a fresh SegmentFileRef for this session.
        final Collection<SegmentFile> datafiles = segment.getDataFiles();
        final Iterator<SegmentFile> iterator = datafiles.iterator();
        return new AbstractIterableIterator<SegmentFileRef>() {

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public SegmentFileRef next() {
                return new SegmentFileRef(iterator.next(), session);
            }
        };
    }

    @Override
    public long getFreeSpace() {
        return segment.getFreeSpace();
    }

    public int getFileCount() {
        return segment.getDataFileCount();
    }

    @Override
    public void delete() {
        // Plain delete passes force=false and reserve=false; the reserved flag of the segment is
        // passed through as skipDataFiles.
        deleteSegment(false, false, isReserved());
    }

    @Override
    public void forceDelete() {
        // Same as delete but with force=true.
        deleteSegment(true, false, isReserved());
    }

    @Override
    public void releaseResources() {
        // Uses force=true and reserve=true, again with isReserved() as skipDataFiles.
        deleteSegment(true, true, isReserved());
    }

    /**
     * Shared path for the three deletion entry points; checks rights and write permission, refuses
     * the segment whose id is "default" with error 105, and closes external indexes before
     * releasing.
     */
    private void deleteSegment(boolean force, boolean reserve, boolean skipDataFiles) {
        session.checkSuperUserOrAdministrator();
        getServer().checkWriteAllowed();
        if (segment.getId().equals("default")) {
            throw new MinetraException(105);
        }
        // External indexes on the segment are closed only for non-temporary segments, and before
        // the release.
        if (!segment.isTemporary()) {
            getSession().externalIndexCloseAllOnSegment(this);
        }
        segment.releaseSegment(session, force, reserve, skipDataFiles, false);
    }

    @Override
    public boolean isTemporary() {
        return segment.isTemporary();
    }

    @Override
    public void setDeleted(boolean isDetachPoint) {
        // Detaches the kernel segment after the same checks as deletion; the default segment is
        // refused.
        session.checkSuperUserOrAdministrator();
        getServer().checkWriteAllowed();
        if (segment.getId().equals("default")) {
            throw new MinetraException(105, "Cannot detach the default segment");
        }
        segment.detach(isDetachPoint, false);
    }

    @Override
    public void setLocation(boolean requireDetachPoint, boolean forced, String binding) {
        // With requireDetachPoint, validForAttach is whether SegmentDetacher sees the id as
        // attached in this session; without it, whether the id is detached.
        boolean validForAttach = requireDetachPoint ? SegmentDetacher.isAttached(getId(), session) : SegmentDetacher.isDetachedSegment(getId(), session);
        attachSegment(requireDetachPoint, forced, validForAttach, binding);
    }

    /**
     * Attach rules: if a detach point is required, the state is not DETACH_POINT and
     * validForAttach is false, error 9111 is thrown; otherwise, unless forced or reserved, a state
     * other than DETACHED or DETACH_POINT with validForAttach false gives 9110. Example:
     * requireDetachPoint=false, forced=false, state READ_WRITE, validForAttach=false gives 9110.
     */
    String attachSegment(boolean requireDetachPoint, boolean forced, boolean validForAttach, String binding) {
        session.checkSuperUserOrAdministrator();
        getServer().checkWriteAllowed();
        if (segment.getId().equals("default")) {
            throw new MinetraException(105, "Cannot attach the default segment");
        }
        // Read from the kernel segment, not from getState(), which would overlay this session's
        // detach view.
        SegmentState oldSegmentState = segment.getState();
        if (requireDetachPoint && oldSegmentState != SegmentState.DETACH_POINT && !validForAttach) {
            throw new MinetraException(9111, "Cannot attach a libraries from a non-detach-point segment: " + segment.getId());
        }
        if (!forced && !segment.isReserved() && oldSegmentState != SegmentState.DETACHED && oldSegmentState != SegmentState.DETACH_POINT && !validForAttach) {
            throw new MinetraException(9110, "Cannot attach an already-attached segment: " + segment.getId());
        }
        // Recorded in the session before attachTo runs; the flag says whether the segment was a
        // detach point.
        session.addDetachedSegment(segment, oldSegmentState == SegmentState.DETACH_POINT);
        return segment.attachTo(forced, binding);
    }

    @Override
    public SegmentUsage getUsage() {
        return segment.getUsage();
    }

    @Override
    public void setUsage(SegmentUsage usage) {
        // Only the server write check applies here; no user-rights check is made.
        getServer().checkWriteAllowed();
        segment.setUsage(usage, false);
    }

    @Override
    public void setState(SegmentState state) {
        getServer().checkWriteAllowed();
        segment.setState(state, false);
    }

    @Override
    public long getDetachableLibraryPageId() {
        // Returns -1 for any usage other than DETACHABLE_ROOT or DETACHABLE. Otherwise, with no
        // segment object it falls back to the super page id plus one (super page 40 gives 41),
        // else it reads the object's second long.
        if (getUsage() != SegmentUsage.DETACHABLE_ROOT && getUsage() != SegmentUsage.DETACHABLE) {
            return -1;
        }
        final SegmentObject segmentObjRef = session.getSegmentObjectRef(this);
        return (segmentObjRef == null) ? (segment.getSuperPageId() + 1) : segmentObjRef.getSecondLong();
    }

    @Override
    public void setDetachableLibraryPageId(long pageid) {
        // Allowed only for the two detachable usages; any other usage throws error 2 before the
        // segment object is touched.
        if (getUsage() != SegmentUsage.DETACHABLE_ROOT && getUsage() != SegmentUsage.DETACHABLE) {
            throw new MinetraException(2, "should not set detachable library pageid");
        }
        final SegmentObject segmentObjRef = session.getSegmentObjectRef(this);
        segmentObjRef.setSecondLong(pageid);
    }

    @Override
    public boolean isDetachable() {
        // The segment object is looked up per session, so the answer depends on this session's
        // view.
        final SegmentObject segmentObjRef = session.getSegmentObjectRef(this);
        // Detachable only when a segment object exists, its first int is 0 and its second is 1.
        if (segmentObjRef != null && segmentObjRef.getFirstInt() == 0 && segmentObjRef.getSecondInt() == 1) {
            return true;
        }
        return false;
    }

    @Override
    public void setReadOnly(boolean newSession) {
        // Returns early, with nothing changed, when the session already holds a segment object for
        // this segment.
        if (session.getSegmentObjectRef(this) != null) {
            return; // segment object already exists
        }
        final FederationServer server = session.getServer();
        TransactionSession localSession = session;
        // With newSession, the work runs in a separate session bound to the same database page and
        // begun here, and that session is committed at the end.
        if (newSession) {
            localSession = server.createSession();
            localSession.setCurrentDatabaseAndUser(session.getDatabasePage(), 0, null);
            localSession.begin();
        }
        try {
            final SegmentState currentState = getState();
            // Only READ_WRITE and READ_ONLY segments qualify; any other state throws error 2
            // before anything is changed.
            if (currentState != SegmentState.READ_WRITE && currentState != SegmentState.READ_ONLY) {
                throw new MinetraException(2, "segment: " + getId() + " must be in READ_WRITE or READ_ONLY state");
            }
            if (currentState == SegmentState.READ_ONLY) {
                // A read-only segment is switched to read-write while its structures are built,
                // and is set back to read-only near the end.
                getKernelSegment().setReadWrite(false);
            }
            // Looked up in localSession so the structures are created in that session's context.
            final SegmentBase segmRef = localSession.getSegmentRef(localSession.getDatabase(), getId(), false);
            final SegmentUsage currentUsage = getUsage();
            // Captured before the internal structures exist, when the value may come from the
            // super-page fallback, and written back afterwards for detachable usages.
            final long pageid = segmRef.getDetachableLibraryPageId();
            localSession.createSegmentInternalStructures(segmRef, false);
            if (currentUsage == SegmentUsage.DETACHABLE || currentUsage == SegmentUsage.DETACHABLE_ROOT) {
                segmRef.setDetachableLibraryPageId(pageid);
            }
            final boolean notBoundToCurrentNode = !segment.getBindingNodes().contains(getServer().getNodeName());
            // A segment not bound to this node is only expected on a primary during upgrade.
            assert !notBoundToCurrentNode || getServer().isPrimary() && getServer().isInUpgrade();
            // A checkpoint is taken when the segment was read-only or is bound elsewhere; the
            // binding check runs only after that checkpoint.
            if (currentState == SegmentState.READ_ONLY || notBoundToCurrentNode) {
                localSession.checkpoint();
                if (notBoundToCurrentNode) {
                    getServer().checkSegmentBindings(false);
                }
            }
            if (currentState == SegmentState.READ_ONLY) {
                getKernelSegment().setReadOnly(false);
            }
            if (newSession) {
                localSession.commit();
            }
        } finally {
            // When commit was not reached, the separate session is still open and is rolled back
            // here; the caller's own session is never rolled back by this method.
            if (newSession && localSession.isOpen()) {
                localSession.rollback();
            }
        }
    }

    @Override
    public SegmentState getState() {
        // The detached check wins over the attached check, and both override the kernel segment's
        // stored state.
        if (SegmentDetacher.isDetachedSegment(segment.getId(), session)) {
            return SegmentState.DETACHED;
        }
        if (SegmentDetacher.isAttached(segment.getId(), session)) {
            return SegmentState.DETACH_POINT;
        }
        return segment.getState();
    }

    @Override
    public String getBindingNode() {
        return segment.getFirstBindingNode();
    }

    @Override
    public Collection<String> getBindingNodes() {
        return segment.getBindingNodes();
    }

    @Override
    public void changeBinding(String nodeName) {
        session.checkAdministrator();
        segment.bindTo(nodeName, false);
    }

    public void changeBindingToCurrentNode() {
        session.checkAdministrator();
        // Requires administrator rights and then delegates to segment.registerCleaner.
        segment.registerCleaner();
    }

    @Override
    public void addBinding(String nodeName) {
        session.checkAdministrator();
        segment.addBinding(nodeName, false);
    }

    @Override
    public void removeBinding(String nodeName) {
        session.checkAdministrator();
        segment.removeBinding(nodeName, false);
    }

    @Override
    public SegmentUsage resolveUsage(boolean detachable, boolean isParentDetachable, boolean isParentOnDetachableSeg, boolean inParent, boolean notInAncestor, String parentSegId) {
        return segment.resolveUsageForParent(detachable, isParentDetachable, isParentOnDetachableSeg, inParent, notInAncestor, parentSegId);
    }

    @Override
    public SegmentUsage resolveUsageForSession(boolean detachable, boolean isOnDetachableSeg, boolean inSelf, boolean hasAncestor, boolean inAncestor, String parentId) {
        return segment.resolveUsageForChild(session, detachable, isOnDetachableSeg, inSelf, hasAncestor, inAncestor, parentId);
    }

    @Override
    public void setLibraryPath(String libraryPath) {
        segment.updateLibraryPath(libraryPath, false);
    }

    @Override
    public String getLibraryPath() {
        return segment.getLibraryPath();
    }

    @Override
    public long getLibraryId() {
        return segment.getLibraryId();
    }

    @Override
    public void setRootPageId(long libraryId) {
        segment.updateLibraryId(libraryId, false);
    }

    @Override
    public void setTemporary(boolean usable) {
        segment.changeUsable(usable, false);
    }

    @Override
    public boolean isUsable() {
        return segment.isUsable();
    }

    @Override
    public boolean isEmpty() {
        return segment.isPageCountConsistent(session);
    }

    @Override
    public boolean isReserved() {
        return segment.isReserved();
    }

    @Override
    public Collection<String> listBindings() {
        return segment.getDescendantIds();
    }

    @Override
    public void clearBindings() {
        segment.syncServer();
    }

    public void rebuildStructures() {
        segment.initializeFiles(session);
    }

    @Override
    public boolean isOpen() {
        // Only tree-based segments support this; every other kind throws error 2.
        if (segment instanceof TreeSegment) {
            return ((TreeSegment) segment).hasNoFrontEntries();
        } else {
            throw new MinetraException(2, "method should not be called for segment, which are not tree-based");
        }
    }

    @Override
    public void addPages(BasicPagesList dbPagesList) {
        segment.collectPages(dbPagesList, session);
    }

    @Override
    public void removePages(BasicPagesList dbPagesList) {
        segment.addPagesToSession(dbPagesList, session);

    }

    @Override
    public void replacePages(BasicPagesList dbPagesList) {
        segment.addDataFilePages(dbPagesList);

    }

    @Override
    public boolean hasPage(long pageid) {
        return segment.containsPage(pageid);
    }

    @Override
    void write(DataOutput output) {
        // Local references are never serialized; together with isModified returning false, they
        // never count as dirty.
        throw new MinetraException(2, "Cannot write local segment");
    }

    @Override
    boolean isModified() {
        return false;
    }
}
