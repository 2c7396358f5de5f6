/*
 * Defines the abstract shape of a segment and holds no state of its own, so every result comes
 * from a subclass. Three interface methods, getDatabase, addFile and getDefaultFile, are final
 * here and pass straight to the package-private hooks getDatabaseRef, createFile and
 * createDefaultFile. Everything else is left abstract for the implementation, from lifecycle and
 * binding changes to page-list bookkeeping, deletion and moving.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

/**
 * Base class of segments.
 */
public abstract class SegmentBase implements MinetraSegmentIf 
{
	
	/**
	 * Redeclared with the narrower Session return type, so callers such as
	 * SlotObject.createOwnerSlot can ask that session for a free page without a cast.
	 */
	@Override
	public abstract Session getSession();

	/**
	 * Package-private, so only classes in this package can implement it or call it directly;
	 * outside code reaches it through getDatabase.
	 */
	abstract DatabaseImpl getDatabaseRef();

	public abstract Segment getSegment();
	abstract void write(DataOutput output) throws IOException;
	abstract boolean isOpen();
	
	/**
	 * These final overrides send the public interface methods to package-private abstract hooks.
	 * Subclasses implement the hooks, not the interface methods.
	 */
	@Override
	public final DatabaseImpl getDatabase()
	{
		return getDatabaseRef();
	}
	
	/**
	 * Receives name and size from addFile unchanged, and its AbstractDataFile result is handed
	 * back to the caller as a MinetraFileIf.
	 */
	abstract AbstractDataFile createFile(String name, long size);

	@Override
	public final MinetraFileIf addFile(String name, long size)
	{
	  // Delegates to createFile with the same name and size.
	  return createFile(name,size);
	}
	
	abstract AbstractDataFile createDefaultFile();
	
	@Override
	public final MinetraFileIf getDefaultFile()
	{
	  // Calls createDefaultFile on every call; nothing is cached here.
	  return createDefaultFile();
	}
	
	/**
	 * Narrows the element type to AbstractDataFile, so code in this package can iterate the files
	 * without casting.
	 */
	@Override
    public abstract IterableIterator<? extends AbstractDataFile> getFiles();

	abstract public long getLibraryPageId();
  
	abstract public boolean isEmptyAndLuceneIndexDeleted();

	abstract public void setDetachableLibraryPageId(long pageid, boolean inNewTransaction);

	abstract public void upgradeSegmentRefIfNecessary(boolean newSession);
	abstract public void detach(boolean isDetachPoint);
	abstract public void attach(boolean requireDetachPoint, boolean forced, String binding);
	abstract public void setState(MinetraSegmentIf.SegmentState newState);	
	abstract public void setUsage(MinetraSegmentIf.SegmentUsage usage);
	abstract public void changeBinding(String newBinding);
	abstract public void addBinding(String binding);
	abstract public void removeBinding(String binding);
	
	abstract   public MinetraSegmentIf.SegmentUsage checkAndSetUsageForLibraryCreation(boolean detachable, boolean isParentDetachable,
			  boolean isParentOnDetachableSeg, boolean inParent, boolean notInAncestor, String parentSegId);
	
	abstract public MinetraSegmentIf.SegmentUsage checkAndSetUsageForChildSegmentSetting(boolean detachable, boolean isOnDetachableSeg, boolean inSelf, boolean hasAncestor, boolean inAncestor, String parentId);

	abstract public void setLibraryPath(String libraryPath);
	
	abstract public void setLibraryId(long libraryId);
	abstract public void markAdministrationPagesList(BasicPagesList pages);
	abstract public void markFreePagesList(BasicPagesList pages);
	abstract public void checkPagesByList(BasicPagesList pages);
	abstract public boolean isPageInFreePagesList(long pagenr);
	
	abstract public boolean isEmptyAfterCleanup();
	abstract public boolean isSegmentQueueEmpty();
	
	abstract public void setUsable(boolean b);
	abstract public Collection<String> getAllDetachableRootDescendants();
	abstract public void flushWritablePagesOnDisk();
	
	/**
	 * Both deletion variants are package-private, unlike the public lifecycle methods around them,
	 * so only code in this package can force a delete.
	 */
	abstract void forceDelete(boolean checkAdmin);
	abstract void forceDeleteButReserve(boolean checkAdmin);
	
	abstract public void closeOnNode(String nodeName);
	abstract public void attachForMove(boolean detachPoint);
	
	abstract public void moveToDatabase(String targetDatabaseName, String newSegmentId);
}
