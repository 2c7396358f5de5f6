/*
 * Binds one Segment to one TransactionSession and carries out segment operations on that session's
 * behalf, mostly by delegating to the Segment with the session's context string. Mutating
 * operations usually check the caller's rights and that the server is not a replica, and detach,
 * attach and delete refuse the segment with id "default". getState lets the session's detach
 * registrations (looked up through SegmentDetacher) override the stored state, and attach uses the
 * same registrations to decide whether attaching is allowed. For detachable segments, the library
 * page id lives in the second long of a per-session LuceneIndexListSegment object, which is
 * created when first needed.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.util.BaseIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class LocalSegment extends SegmentBase
{
	private final Segment segment;
	private final TransactionSession session;	
	
	/**
	 * context taken from the session, passed on to the segment operations
	 */
	private final String context;
	
	LocalSegment(final Segment segment, final TransactionSession session)
	{
		super();
		this.segment = segment;
		this.session = session;
		// The context is read once here, so every later call uses the context the session had when
		// this reference was built.
		this.context = session.getContext();
	}

	@Override
	public Session getSession()
	{
		return session;
	}
	
	private LocalServer getServer()
	{
		return session.getServer();
	}
	
	@Override
	DatabaseImpl getDatabaseRef()
	{
		return session.getDatabaseRef(segment.getDatabase().getDatabasePage());
	}
	
	@Override
	public Segment getSegment()
	{
		return segment;
	}
	
	@Override
	void write(DataOutput out) 
	{
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Cannot write local segment");		
	}

	@Override
	boolean isOpen()
	{
		return false;
	}

	/**
	 * hashCode uses only the segment, while equals also demands the very same session object.
	 * References to one segment from two sessions therefore hash alike but are unequal, which
	 * still keeps the hashCode/equals contract.
	 */
	@Override
	public int hashCode()
	{
		return segment.hashCode();
	}

	@Override
	public boolean equals(Object anObject)
	{
		if (anObject instanceof LocalSegment) {
			LocalSegment seg = (LocalSegment) anObject;
			if (seg.segment == segment && seg.session == session) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getId()
	{
	    return segment.getId();
	}

	/**
	 * The checks run in this order: rights, not a replica, inside a transaction. Only then is a
	 * data file appended, and the returned reference is tied to this session.
	 */
	@Override
	AbstractDataFile createFile(String path, long maxSize) 
	{
		session.checkSuperUserOrAdministrator();
		getServer().checkNotReplica();
		session.checkInTransaction();
	    DataFile datafile = segment.appendDataFile(session, path, maxSize);
	    return new LocalDatafileRef( datafile, session);
	}

	@Override
	AbstractDataFile createDefaultFile()
	{
		return new LocalDatafileRef (segment.getFirstDataFile(), session);
	}

	/**
	 * Lazily wraps the iterator of the segment's data-file collection and builds a new
	 * LocalDatafileRef for this session on every next call.
	 */
	@Override
	@SuppressWarnings("boxing")
	public IterableIterator<LocalDatafileRef> getFiles()
	{
		final Collection<DataFile> datafiles = segment.getDataFiles();
		final Iterator<DataFile> iterator = datafiles.iterator();
		return new BaseIterator<LocalDatafileRef>() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public LocalDatafileRef next() {
				return new LocalDatafileRef(iterator.next(), session);
			}
		};
	}
	
	@Override
	public long getFreeSpace()
	{
		return segment.getSizeBytes(context);
	}

	public int getDataFileCount()
	{
		return segment.getDataFileCount();
	}
	
	@Override
	public void delete()
	{
		// delete, both forceDelete methods and forceDeleteButReserve all go through deleteSegment.
		// delete is the only unforced variant and always checks admin rights.
		deleteSegment(false, false, isReserved(), true);
	}

	/**
	 * The no-argument form always checks admin rights.
	 */
	@Override
	public void forceDelete()
	{
		forceDelete(true);
	}
	
	@Override
	public void forceDelete(boolean checkAdmin)
	{
		deleteSegment(true, false, isReserved(), checkAdmin);
	}

	@Override
	public void forceDeleteButReserve(boolean checkAdmin)
	{
		deleteSegment(true, true, isReserved(), checkAdmin);
	}
	
	/**
	 * Every caller passes isReserved() as skipDataFiles, so deleting a reserved segment skips its
	 * data files. For example, forceDeleteButReserve(false) on a reserved segment becomes
	 * deleteSegment(true, true, true, false): no rights check, a forced flush that keeps the
	 * reservation, and data files skipped. External indexes are closed only for segments that are
	 * not temporary, and this happens before the flush.
	 */
	private void deleteSegment(boolean force, boolean reserve, boolean skipDataFiles, boolean checkAdmin)
	{
		if (checkAdmin) {
			session.checkSuperUserOrAdministrator();
		}
		getServer().checkNotReplica();
		if (segment.getId().equals("default")) {
			throw new MinetraException(MinetraException.INVALID_USE);
		}
		if (!segment.isTemporary()) {
			getSession().externalIndexCloseAllOnSegment(this);
		}
		segment.flushSegment(session, force, reserve, skipDataFiles, 0L, true);
	}

	@Override
	public boolean isTemporary()
	{
		return segment.isTemporary();
	}
	
	/**
	 * Uses the same guards as attach, then applies the detach state, marking a detach point when
	 * isDetachPoint is true.
	 */
	@Override
	public void detach(boolean isDetachPoint)
	{
		session.checkSuperUserOrAdministrator();
		getServer().checkNotReplica();
		if (segment.getId().equals("default")) {
			throw new MinetraException(MinetraException.INVALID_USE, "Cannot detach the default segment");
		}
		segment.applyDetachState(isDetachPoint, 0L, context);
	}

	@Override
	public void attach(boolean requireDetachPoint, boolean forced, String binding) 
	{
		// With requireDetachPoint this checks the session's detach-point registration, otherwise
		// its detached registration.
		boolean inDetachableTree
			= requireDetachPoint 
				? SegmentDetacher.isSegmentDetachPoint(this.getId(), session)
				: SegmentDetacher.isSegmentDetached(this.getId(), session);
		// The string returned by attachSegment is dropped here.
		attachSegment(requireDetachPoint, forced, inDetachableTree, binding);
	}

	/**
	 * A true validForAttach bypasses both precondition checks. For example, with
	 * requireDetachPoint true, a stored state of DETACHED and no registration, it throws
	 * SEGMENT_NOT_DETACH_POINT. With requireDetachPoint false, not forced, not reserved, a stored
	 * state of READ_WRITE and no registration, it throws SEGMENT_NOT_DETACHED.
	 */
	String attachSegment(boolean requireDetachPoint, boolean forced, boolean validForAttach, String binding)
	{
		session.checkSuperUserOrAdministrator();
		getServer().checkNotReplica();
		if (segment.getId().equals("default")) {
			throw new MinetraException(MinetraException.INVALID_USE, "Cannot attach the default segment");
		}

		// Reads the stored state straight from the Segment, not from getState(), so session
		// registrations count only through validForAttach.
		final SegmentState oldSegmentState = segment.getState();

		// check preconditions
		if (requireDetachPoint) {
			if (oldSegmentState != SegmentState.DETACH_POINT && !validForAttach) {
				throw new MinetraException(MinetraException.SEGMENT_NOT_DETACH_POINT,
						"Cannot attach a libraries from a non-detach-point segment: " + segment.getId());
			}
		}

		if (!forced
			&& !segment.isReserved()
			&& oldSegmentState != SegmentState.DETACHED
			&& oldSegmentState != SegmentState.DETACH_POINT
			&& !validForAttach)
		{
			throw new MinetraException(MinetraException.SEGMENT_NOT_DETACHED,
					"Cannot attach an already-attached segment: " + segment.getId());
		}
		// The change is registered with the session before segment.attach runs, together with
		// whether the segment was stored as a detach point.
		session.registerDetachStateChange(segment, oldSegmentState == SegmentState.DETACH_POINT);
		return segment.attach(forced, binding, context);
	}

	@Override
	public SegmentUsage getUsage()
	{
    	return segment.getUsage();
    }

	@Override
	public void setUsage(SegmentUsage usage)
	{
		getServer().checkNotReplica();
		segment.setUsage(usage, 0L);
	}
	
	@Override
	public void setState(SegmentState state)
	{
		getServer().checkNotReplica();
		segment.setState(state, 0L, context);
	}
	
	/**
	 * Only DETACHABLE_ROOT and DETACHABLE segments have a library page id, and every other usage
	 * returns -1. If the session has no segment object yet, the fallback is the super page id plus
	 * one, so a super page id of 40 gives 41. Otherwise the object's second long is returned.
	 */
	@Override
	@SuppressWarnings("boxing")
	public long getLibraryPageId() 
	{
		
		if (getUsage() == SegmentUsage.DETACHABLE_ROOT || getUsage() == SegmentUsage.DETACHABLE) {
			LuceneIndexListSegment segmentObjRef = session.getSegmentObjRef(this);
			if (segmentObjRef == null) {
				return segment.getSuperPageId() + 1L;
			}
			return segmentObjRef.getSecondLong();
		} else {
			return -1L;
		}
	}

	/**
	 * When the session's list id for this segment is 0, the internal structures are created first.
	 * The segment object fetched next is then expected to exist, so that its second long can hold
	 * pageid.
	 */
	@Override
	public void setDetachableLibraryPageId(long pageid, boolean inNewTransaction) 
	{
		if (getUsage() != SegmentUsage.DETACHABLE_ROOT && getUsage() != SegmentUsage.DETACHABLE) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR,
					"should not set detachable library pageid");
		}
		if (getSession().getSegmentLIListId(this) == 0L) {
			getSession().createSegmentInternalStructures(this, false, inNewTransaction);
		}
		LuceneIndexListSegment segmentObjRef = session.getSegmentObjRef(this);
		segmentObjRef.setSecondLong(pageid);
	}

	@Override
	public boolean isEmptyAndLuceneIndexDeleted()
	{
		// It is true only when the segment has a segment object whose getInt is 0 and
		// getSecondInt is 1.
		LuceneIndexListSegment segmentObjRef = session.getSegmentObjRef(this);
		if (segmentObjRef != null && segmentObjRef.getInt() == 0 && segmentObjRef.getSecondInt() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing once the session already has a segment object. With newSession, the work runs
	 * in a fresh session on the same database page, which is committed at the end. The finally
	 * block rolls that fresh session back if it is still open, which happens when a step threw
	 * before the commit.
	 */
	@Override
	public void upgradeSegmentRefIfNecessary(boolean newSession)
	{
		if (session.getSegmentObjRef(this) == null) {
			LocalServer server = session.getServer();
			TransactionSession workingSession = session;
			if (newSession) {
				workingSession = server.createSession();
				workingSession.setPrimaryDatabaseAndUser(session.getDatabasePage(), 0, null, true, false);
				workingSession.begin();
			}
			try {
				// getState() includes session registrations, so a segment this session registered
				// as detached or as a detach point fails here.
				SegmentState state = getState();
				if (state != SegmentState.READ_WRITE && state != SegmentState.READ_ONLY) {
					throw new MinetraException(MinetraException.INTERNAL_ERROR, "segment: "+getId()+" must be in READ_WRITE or READ_ONLY state");
				}
				// A READ_ONLY segment is switched to read-write only while the structures are
				// built, and it is set back to read-only further down.
				if(state == SegmentState.READ_ONLY){
					getSegment().setReadWrite(0L, context);
				}
				SegmentBase segmRef = workingSession.getSegmentRef(workingSession.getDatabase(), getId(), false);
				SegmentUsage usage = getUsage();
				// The library page id is read before the structures are created, because
				// afterwards getLibraryPageId would read the new object instead of the super-page
				// fallback.
				long libraryPageId = segmRef.getLibraryPageId();
				workingSession.createSegmentInternalStructures(segmRef, false, true);
				if (usage == SegmentUsage.DETACHABLE || usage == SegmentUsage.DETACHABLE_ROOT) {
					segmRef.setDetachableLibraryPageId(libraryPageId, true);
				}
				boolean bindsToOurServer = true;
				if (!segment.getBindingNodes().contains(getServer().getNodeName())) {
					bindsToOurServer = false;
					assert (getServer().isPrimary() && getServer().isUpgrading());
				}
				// A checkpoint is taken when the segment was read-only or is not bound to this
				// node. The bootstrap is saved only in the second case.
				if (state == SegmentState.READ_ONLY || !bindsToOurServer) {
					workingSession.checkpoint();
					if (!bindsToOurServer) {
						getServer().saveBootstrap(false, (Set) null);
					}
				}
				if(state == SegmentState.READ_ONLY){
					getSegment().setReadOnly(0L, context);
				}
				if (newSession) {
					workingSession.commit();
				}
			} finally  {
				if (newSession && workingSession.isOpen()) {
					workingSession.rollback();
				}
			}
		}
	}
	
	@Override
	public SegmentState getState()
	{
		// Session-level detach registrations override the stored state. The detached check comes
		// first, so a segment registered both ways reports DETACHED.
		if (SegmentDetacher.isSegmentDetached(segment.getId(), session)) {
			return SegmentState.DETACHED;
		} else if (SegmentDetacher.isSegmentDetachPoint(segment.getId(), session)) {
			return SegmentState.DETACH_POINT;
		} else {
			return segment.getState();
		}
    }

	@Override
	public String getBindingNode()
	{
		return segment.getFirstBindingNode();
	}
	
	@Override
	public Collection<String> getBindingNodes()
	{
		return segment.getBindingNodes();
	}
	
	/**
	 * The binding changes require administrator rights only and skip the replica check that other
	 * mutating calls make.
	 */
	@Override
	public void changeBinding(String nodeName)
	{
		session.checkAdministrator();
		segment.bindToNode(nodeName, 0L, context);
	}

	public void prepareTreeSegment()
	{
		session.checkAdministrator();
		segment.activateTreeSegment(context);
	}
	
	@Override
	public void addBinding(String nodeName)
	{
		session.checkAdministrator();
		segment.bindNodeReadOnly(nodeName, 0L, context);
	}
	
	@Override
	public void removeBinding(String nodeName)
	{
		session.checkAdministrator();
		segment.removeBindingNode(nodeName, 0L);
	}

	@Override
	public SegmentUsage checkAndSetUsageForLibraryCreation(boolean detachable, boolean isParentDetachable, boolean isParentOnDetachableSeg,
									 boolean inParent, boolean notInAncestor, String parentSegId) {
		return segment.chooseChildUsage(detachable, isParentDetachable, isParentOnDetachableSeg, inParent, notInAncestor, parentSegId);
	}

	@Override
	public SegmentUsage checkAndSetUsageForChildSegmentSetting(boolean detachable, boolean isOnDetachableSeg,
									boolean inSelf, boolean hasAncestor,
									boolean inAncestor, String parentId) {
		return segment.chooseChildUsageInSession(session, detachable, isOnDetachableSeg, inSelf, hasAncestor, inAncestor, parentId);
	}

	@Override
	public void setLibraryPath(String libraryPath)
	{
		segment.logLibraryPath(libraryPath, 0L, context);
	}

	@Override
	public String getLibraryPath()
	{
		return segment.getLibraryPath();
	}
	
	@Override
	public long getLibraryId()
	{
		return segment.getLibraryId();
	}

	@Override
	public void setLibraryId(long libraryId)
	{
		segment.logLibraryId(libraryId, 0L, context);
	}
	
	@Override
	public void setUsable(boolean usable)
	{
		segment.setUsable(usable, 0L, true, context);
	}

	@Override
	public boolean isUsable()
	{
		return segment.isUsable();
	}

	@Override
	public boolean isEmpty()
	{
		return segment.isPageCountConsistent(session);
	}

	@Override
	public boolean isReserved()
	{
		return segment.isReserved();
	}

	@Override
	public Collection<String> getAllDetachableRootDescendants() 
	{
		return segment.getDescendantIds();
	}

	@Override
	public void flushWritablePagesOnDisk()
	{
		segment.syncServer();
	}

	public void trimPages(boolean keepSecondPage)
	{
		segment.resetAllSuperPages(session, keepSecondPage);
	}
	
	/**
	 * Returns at once if isEmpty() is already true. Otherwise it waits for the session's segment
	 * cleaner and checks exactly once more.
	 */
	@Override
	public boolean isEmptyAfterCleanup()
	{
		if (isEmpty()) {
			return true;
		}
		session.waitForSegmentCleaner();
		return isEmpty();
	}
	
	@Override
	public void closeOnNode(String nodeName)
	{
		if (!getServer().getNodeName().equals(nodeName)) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Current node ("+getServer().getNodeName()+") is not the specified target node ("+nodeName+")");
		}
		Segment segment = getSegment();
		// Version 1 segments are treated as TreeSegment here. Afterwards the buffered pages of
		// every data file are discarded and each file is closed.
		if (segment.getVersion() == 1) {
			((TreeSegment)segment).setCleaningAllowed(false);
		}
		// Each file's pages are discarded from the buffer pool before the file itself is closed.
		for (DataFile file : getSegment().getDataFiles()) {
            getServer().getBufferPool().discardFilePages(file.getFileId()); 
            getServer().closeDataFile(file);
        }
	}

	/**
	 * Registers the relocation with the session before switching to READ_WRITE. moveToDatabase
	 * asserts that this registration exists, so this call must come first.
	 */
	@Override
	public void attachForMove(boolean detachPoint)
	{
		session.registerRelocatedSegment(segment, detachPoint);
		setState(SegmentState.READ_WRITE);
	}
	
    @Override
    public void moveToDatabase(String targetDatabaseName, String newSegmentId) 
    {
        assert session.isRelocatedSegment(segment);
        segment.moveToDatabase(targetDatabaseName, newSegmentId, 0L);
    }

    /**
     * Only tree-based segments have a queue, and any other segment type throws INTERNAL_ERROR.
     */
    @Override
    public boolean isSegmentQueueEmpty()
    {
    	if (segment instanceof TreeSegment) {
    		return ((TreeSegment)segment).isQueueHeadEmpty(context);
    	}
    	throw new MinetraException(MinetraException.INTERNAL_ERROR, "method should not be called for segment, which are not tree-based");
    }
    
    @Override
    public void markAdministrationPagesList(BasicPagesList dbPagesList) {
		segment.collectPages(dbPagesList, session);		
	}

	@Override
	public void markFreePagesList(BasicPagesList dbPagesList)
	{
		// The page list is filled through the segment using this reference's session, passed as a
		// plain Session.
		segment.addPagesToSession(dbPagesList, (Session) session);
	}
	
	@Override
	public void checkPagesByList(BasicPagesList dbPagesList)
	{
		segment.collectDataFilePages(dbPagesList, context);
	}

	@Override
	public boolean isPageInFreePagesList(long pageid)
	{
		return segment.ownsPage(pageid, context);
	}
}
