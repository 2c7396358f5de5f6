/*
 * Stands in as a segment that lives only in memory for one session of one database, so it has no
 * files, pages or bindings of its own. Queries return fixed answers: it is temporary, usable,
 * read-write and not detachable, has no files and no free space, and has the single binding node
 * "primary". Setters for bindings, read-only mode and the detachable page are silently ignored.
 * Calls that would need files, page lists, library paths or detach and attach state throw
 * MinetraException, with code 2 for calls that should never reach it and 100 for requests it does
 * not support.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.util.Iters;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Temporary in-memory segment. It has no files, and most file, detach and attach operations
 * are not supported.
 */
class RamSegment extends SegmentBase {
	/**
	 * Holds no files, so the operations below that need files, pages or bindings throw
	 * MinetraException.
	 */
	private final DatabaseImpl database;
	/**
	 * Identifies the owning session; equals compares it by identity, so two ram segments of the
	 * same database but of different sessions are different segments.
	 */
	private final Session session;

	RamSegment(DatabaseImpl db, Session ses) {
		database = db;
		session = ses;
	}

	@Override
    public Session getSession() {
		return session;
	}

	@Override
    DatabaseImpl getDatabaseImpl() {
		return database;
	}

	@Override
    public Segment getKernelSegment() {
		// No kernel segment stands behind a ram segment, so callers asking for one get a
		// MinetraException with code 2 rather than a null.
		throw new com.minetra.error.MinetraException(2, "No segment for ram segment");
	}

	@Override
    void write(DataOutput output) {
		throw new com.minetra.error.MinetraException(2, "Cannot write ram segment");
	}

	@Override
    boolean isModified() {
		return true;
	}

	@Override
    public int hashCode() {
		// Hashes on the database only, which agrees with equals because equal ram segments share
		// an equal database; ram segments of different sessions on one database just share a hash
		// value.
		return database.hashCode();
	}

	@Override
    public boolean equals(Object o) {
		if (o instanceof RamSegment) {
			RamSegment seg = (RamSegment)o;
			// The database is compared with equals but the session with ==, so only the very same
			// session object makes two ram segments equal.
			return seg.database.equals(database) && seg.session == session;
		}
		else {
			return false;
		}
	}

	@Override
    public String getId() {
		// Every ram segment reports the same fixed id, so the id alone cannot tell ram segments of
		// different sessions apart.
		return "ram_segment";
	}

	@Override
    AbstractDataFile createFile(String path, long maxSize) {
		throw new com.minetra.error.MinetraException(100, "Cannot add file to ram segment");
	}

	@Override
    AbstractDataFile findDefaultFile() {
		throw new com.minetra.error.MinetraException(100, "Cannot get default file of ram segment");
	}

	@Override
	public IterableIterator<AbstractDataFile> getFiles() {
		// Returns an empty iterator through a raw cast, so walking the files of a ram segment
		// yields nothing instead of throwing.
		return (IterableIterator) Iters.emptyIterator();
	}

	@Override
    public long getFreeSpace() {
		return 0;
	}

	@Override
    public void delete() {
		throw new com.minetra.error.MinetraException(100, "Cannot delete ram segment");
	}

	@Override
    public void forceDelete() {
		throw new com.minetra.error.MinetraException(100, "Cannot delete ram segment");
	}

	@Override
    public void releaseResources() {
		// Releasing resources is refused in the same way as deletion, with code 100, so a caller
		// releasing segments gets an exception here rather than a no-op.
		throw new com.minetra.error.MinetraException(100, "Cannot delete ram segment");
	}

	@Override
    public boolean isTemporary() {
		return true;
	}

	@Override
    public MinetraSegmentIf.SegmentUsage getUsage() {
		return MinetraSegmentIf.SegmentUsage.NON_DETACHABLE;
	}

	@Override
    public void setDeleted(boolean isDetachPoint) {
		throw new com.minetra.error.MinetraException(100, "Cannot detach ram segment");
	}

	@Override
    public void setLocation(boolean requireDetachPoint, boolean forced, String binding) {
		throw new com.minetra.error.MinetraException(100, "Cannot attach ram segment");
	}

	@Override
    public void setUsage(MinetraSegmentIf.SegmentUsage usage) {
		throw new com.minetra.error.MinetraException(100, "Cannot set usage for ram segment");
	}

	@Override
    public void setState(MinetraSegmentIf.SegmentState state) {
		throw new com.minetra.error.MinetraException(100, "Cannot set state for ram segment");
	}

	@Override
    public String getBindingNode() {
		throw new com.minetra.error.MinetraException(100, "Cannot get binding node for ram segment");
	}

	@Override
    public Collection<String> getBindingNodes() {
		Collection<String> nodes = new LinkedHashSet<String>();
		// Builds a fresh set holding only "primary" on each call, so a caller may change the
		// returned collection without affecting later calls.
		nodes.add("primary");
		return nodes;
	}

	@Override
    public long getDetachableLibraryPageId() {
		// Fixed at -1, and setDetachableLibraryPageId ignores its argument, so this value never
		// changes.
		return -1;
	}

	@Override
    public void setDetachableLibraryPageId(long pageid) {
		// ignore set
	}

	@Override
    public boolean isDetachable() {
		return false;
	}

	@Override
    public void setReadOnly(boolean newSession) {
		// ignore set
	}

	@Override
    public MinetraSegmentIf.SegmentState getState() {
		return MinetraSegmentIf.SegmentState.READ_WRITE;
	}

	@Override
    public void changeBinding(String nodeName) {
		// ignore set
	}

	@Override
    public void addBinding(String nodeName) {
		// ignore set
	}

	@Override
    public void removeBinding(String nodeName) {
		// ignore set
	}

	@Override
    public MinetraSegmentIf.SegmentUsage resolveAttachUsage(boolean detachableSegment, boolean isParentDetachable, boolean isParentOnDetachableSeg,
            boolean isParentIntraSegment, boolean isParentInAncestorSeg, String parentSegId) {
		// Only the first three flags are checked. For example, detachableSegment false with
		// isParentDetachable true throws, while all three false returns NON_DETACHABLE whatever
		// the remaining flags and the parent id are.
		if (detachableSegment || isParentDetachable || isParentOnDetachableSeg) {
			throw new com.minetra.error.MinetraException(100,
			        "Cannot use temporary segment for detachable libraries");
		}
		return getUsage();
	}

	@Override
    public MinetraSegmentIf.SegmentUsage resolveDetachUsage(boolean detachableLibrary, boolean isLibraryOnDetachableSeg, boolean libraryOnSelfSeg,
            boolean libraryOnSegWithAncestor, boolean libraryOnAncestorSeg, String segAncestorSegId) {
		// Only the first two flags matter here; the remaining flags and the ancestor id are
		// ignored, and otherwise the result is NON_DETACHABLE from getUsage.
		if (detachableLibrary || isLibraryOnDetachableSeg) {
			throw new com.minetra.error.MinetraException(100,
			        "Cannot use temporary segment for detachable libraries");
		}
		return getUsage();
	}

	@Override
    public void setLibraryPath(String libraryPath) {
		throw new com.minetra.error.MinetraException(100, "Cannot set library path for ram segment");
	}

	@Override
    public String getLibraryPath() {
		// No library path exists, so this returns null, and setLibraryPath throws rather than
		// storing a path.
		return null;
	}

	@Override
    public long getLibraryId() {
		return -1;
	}

	@Override
    public void setRootPageId(long libraryId) {
		throw new com.minetra.error.MinetraException(100, "Cannot set library path for ram segment");
	}

	@Override
    public void setTemporary(boolean usable) {
		throw new com.minetra.error.MinetraException(2, "Should not be called on ram segment");
	}

	@Override
    public boolean isUsable() {
		return true;
	}

	@Override
    public boolean isEmpty() {
		throw new com.minetra.error.MinetraException(100, "Cannot determine whether a ram segment is empty");
	}

	@Override
    public boolean isReserved() {
		return false;
	}

	@Override
    public Collection<String> listBindings() {
		throw new com.minetra.error.MinetraException(2, "Should not be called on ram segment");
	}

	@Override
    public void addPages(BasicPagesList dbPagesList) {
		throw new com.minetra.error.MinetraException(2, "Should not be called on ram segment");
	}

	@Override
    public void removePages(BasicPagesList dbPagesList) {
		throw new com.minetra.error.MinetraException(2, "Should not be called on ram segment");
	}

	@Override
    public boolean isOpen() {
		throw new com.minetra.error.MinetraException(2, "Should not be called on ram segment");
	}

	@Override
    public void replacePages(BasicPagesList dbPagesList) {
		throw new com.minetra.error.MinetraException(2, "Should not be called on ram segment");
	}

	@Override
    public boolean hasPage(long pageid) {
		throw new com.minetra.error.MinetraException(2, "Should not be called on ram segment");
	}

	@Override
    public void clearBindings() {
		throw new com.minetra.error.MinetraException(2, "Should not be called on ram segment");
	}
}
