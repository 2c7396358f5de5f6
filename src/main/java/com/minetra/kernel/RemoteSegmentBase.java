/*
 * Base for client-side segment handles. Every operation is forwarded to the owning RemoteSession,
 * with the handle itself passed as the key. State and detach checks mix session calls with
 * SegmentDetacher lookups by segment id, and binding changes require administrator rights first.
 * No kernel segment exists behind these handles, and they never report local modification.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collection;

abstract class RemoteSegmentBase extends AbstractSegment {
    /**
     * The only state: the session that serves every forwarded call.
     */
    private final RemoteSession session;

    RemoteSegmentBase(RemoteSession ses) {
        this.session = ses;
    }

    final RemoteSession getRemoteSession() {
        return session;
    }

    @Override
    public final Session getSession() {
        return session;
    }

    @Override
    public final Segment getKernelSegment() {
        // Always fails with error code 2, because a remote handle has no in-process kernel
        // segment.
        throw new MinetraException(2, "No segment in remote segment reference");
    }

    @Override
    final boolean isModified() {
        return false;
    }

    @Override
    final FileBase createFile(String path, long maxSize) {
        return session.addFileToSegment(this, path, maxSize);
    }

    @Override
    final FileBase findDefaultFile() {
        return session.getDefaultFileOfSegment(this);
    }

    @Override
    public final IterableIterator<FileEntry> getFiles() {
        return session.getFilesOfSegment(this);
    }

    @Override
    public final long getFreeSpace() {
        return session.getFreeSpaceOfSegment(this);
    }

    /**
     * The two flags separate the delete modes: plain delete passes (false, false), forceDelete
     * passes (true, false), and releaseResources passes (true, true).
     */
    @Override
    public final void delete() {
        session.deleteSegment(this, false, false);
    }

    @Override
    public final void forceDelete() {
        session.deleteSegment(this, true, false);
    }

    @Override
    public final void releaseResources() {
        session.deleteSegment(this, true, true);
    }

    @Override
    public final boolean isTemporary() {
        return session.isTemporarySegment(this);
    }

    @Override
    public final MinetraSegmentIf.SegmentUsage getUsage() {
        return session.getSegmentUsage(this);
    }

    @Override
    public final void setUsage(MinetraSegmentIf.SegmentUsage usage) {
        session.setSegmentUsage(this, usage);
    }

    @Override
    public final void setState(MinetraSegmentIf.SegmentState state) {
        session.setSegmentState(this, state);
    }

    @Override
    public final void setDeleted(boolean isDetachPoint) {
        session.detachSegment(this, isDetachPoint);
    }

    @Override
    public final void setLocation(boolean requireDetachPoint, boolean forced, String binding) {
        // The third argument depends on requireDetachPoint: when it is true, the session gets
        // whether SegmentDetacher sees the segment as attached; otherwise it gets whether the
        // segment is detached. Either check resolves getId() first.
        session.attachSegment(this, requireDetachPoint, forced, requireDetachPoint ? SegmentDetacher.isAttached(getId(),
                session) : SegmentDetacher.isDetachedSegment(getId(), session), binding);
    }

    @Override
    public long getDetachableLibraryPageId() {
        return session.getDetachableLibraryPageId(this);
    }

    @Override
    public void setDetachableLibraryPageId(long pageid) {
        // Only the page id is forwarded; this handle is not passed along.
        session.setDetachableLibraryPageId(pageid);
    }

    @Override
    public boolean isDetachable() {
        return session.isEmptyAndLuceneIndexDeleted(this);
    }

    @Override
    public void setReadOnly(boolean newSession) {
        session.upgradeSegmentRefIfNecessary(this, newSession);
    }

    /**
     * The order sets precedence: detached wins over attached, and attached maps to DETACH_POINT.
     * Only when neither check holds does the session's stored state apply.
     */
    @Override
    public MinetraSegmentIf.SegmentState getState() {
        if (SegmentDetacher.isDetachedSegment(getId(), session)) {
            return MinetraSegmentIf.SegmentState.DETACHED;
        }
        if (SegmentDetacher.isAttached(getId(), session)) {
            return MinetraSegmentIf.SegmentState.DETACH_POINT;
        }
        return session.getSegmentState(this);
    }

    @Override
    public String getBindingNode() {
        return session.getBindingNodeForSegment(this);
    }

    @Override
    public Collection<String> getBindingNodes() {
        // Bindings come from the session, and the same collection is then written into the
        // server's cached SegmentInfo. That keeps the cache in line with what the caller gets
        // back.
        final Collection<String> bindingNodes = session.getBindingNodes(this);
        session.getServer().withSegmentInfo(this, new RemoteServer.SegmentAction() {
            @Override
            public void accept(SegmentInfo info) {
                info.replaceBindings(bindingNodes);
            }
        });

        return bindingNodes;

    }

    @Override
    public void changeBinding(String nodeName) {
        // Changing, adding and removing bindings all check administrator rights before the session
        // applies the change.
        session.checkAdministrator();
        session.changeBindingForSegment(this, nodeName);
    }

    @Override
    public void addBinding(String nodeName) {
        session.checkAdministrator();
        session.addBindingForSegment(this, nodeName);
    }

    @Override
    public void removeBinding(String nodeName) {
        session.checkAdministrator();
        session.removeBindingForSegment(this, nodeName);
    }

    @Override
    public MinetraSegmentIf.SegmentUsage setUsageForLibraryCreation(boolean detachable, boolean isParentDetachable, boolean isParentOnDetachableSeg, boolean inParent, boolean notInAncestor, String parentSegId) {
        return session.checkAndSetUsageForLibraryCreation(this, detachable, isParentDetachable, isParentOnDetachableSeg, inParent, notInAncestor, parentSegId);
    }

    @Override
    public MinetraSegmentIf.SegmentUsage setUsageForChildSegment(boolean detachable, boolean isOnDetachableSeg, boolean inSelf, boolean hasAncestor, boolean inAncestor, String parentId) {
        return session.checkAndSetUsageForChildSegmentSetting(this, detachable, isOnDetachableSeg, inSelf, hasAncestor, inAncestor, parentId);
    }

    @Override
    public void setLibraryPath(String libraryPath) {
        session.setLibraryPath(this, libraryPath);
    }

    @Override
    public String getLibraryPath() {
        return session.getLibraryPath(this);
    }

    @Override
    public long getLibraryId() {
        return session.getLibraryId(this);
    }

    @Override
    public void setRootPageId(long libraryId) {
        // The argument goes to the session's library id setter for this segment.
        session.setLibraryId(this, libraryId);
    }

    @Override
    public void setTemporary(boolean usable) {
        // The flag is forwarded as the segment's usable state.
        session.setSegmentUsable(this, usable);
    }

    @Override
    public boolean isUsable() {
        return session.isSegmentUsable(this);
    }

    @Override
    public boolean isEmpty() {
        return session.isSegmentEmpty(this);
    }

    @Override
    public boolean isReserved() {
        return session.isSegmentReserved(this);
    }

    @Override
    public boolean isOpen() {
        // Open means the session finds no queued tree work for this database and segment id.
        return session.isTreeSegmentQueueEmpty(getDatabaseImpl(), getId());
    }

    @Override
    public Collection<String> listBindings() {
        return session.getAllDetachableRootDescendants(this);
    }

    @Override
    public void clearBindings() {
        // Writable pages of this segment are flushed to disk through the session.
        session.flushWritablePagesOnDisk(this);
    }

    /**
     * This method and the other three page-list methods below also pass this segment's database,
     * so the session can resolve the pages. Adding marks them as administration pages, removing
     * marks them free, replacing checks them against the list, and hasPage tests membership in the
     * free list.
     */
    @Override
    public void addPages(BasicPagesList dbPagesList) {
        session.markAdministrationPagesList(this, getDatabaseImpl(), dbPagesList);
    }

    @Override
    public void removePages(BasicPagesList dbPagesList) {
        session.markFreePagesList(this,getDatabaseImpl(),dbPagesList);
    }

    @Override
    public void replacePages(BasicPagesList dbPagesList) {
        session.checkPagesByList(this, getDatabaseImpl(), dbPagesList);
    }

    @Override
    public boolean hasPage(long pageid) {
        return session.isPageInFreePagesList(this, getDatabaseImpl(), pageid);
    }
}
