/*
 * Base for segment references whose segment is reached through a RemoteSession. Almost every
 * operation forwards to a session method with this reference as an argument, so results and errors
 * come from the session. The detached-segment registry is checked before the session in getState
 * and attach. Binding changes check administrator rights before they are forwarded.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collection;

abstract class RemoteSegmentRef extends SegmentRef
{
  /**
   * Set once at construction; returned both as RemoteSession and as the plain Session type.
   */
  private final RemoteSession session;

  RemoteSegmentRef(RemoteSession ses)
  {
    session = ses;
  }

  final RemoteSession getRemoteSession() 
  {
    return session;
  }
  
  public final Session getSession()
  {
    return session;
  }
  
  /**
   * A remote reference has no local Segment object, so this always throws MinetraException code 2;
   * use the forwarding methods instead.
   */
  public final Segment getSegment()
  {
    throw new MinetraException(2, "No segment in remote segment reference");
  }
  
  final boolean isRamSegmentRef()
  {
    return false;
  }

  final DatafileRef doAddFile(String name, long size)
  {
    return session.addFileToSegment(this, name, size);
  }

  final DatafileRef doGetDefaultFile()
  {
    return session.getDefaultFileOfSegment(this);
  }

  public final IterableIterator<RemoteDatafileRef> getFiles()
  {
    return session.getFilesOfSegment(this);
  }

  public final long getFreeSpace()
  {
    return session.getFreeSpaceOfSegment(this);
  }
  
  public final void delete() 
  {
    // The two flags tell the delete variants apart: delete passes false,false, forceDelete
    // true,false and forceDeleteButReserve true,true.
    session.deleteSegment(this, false, false);
  }
  
  public final void forceDelete()
  {
    session.deleteSegment(this, true, false);
  }
  
  public final void forceDeleteButReserve()
  {
    session.deleteSegment(this, true, true);
  }
  
  public final boolean isTemporary()
  {
    return session.isTemporarySegment(this);
  }
  
  public final MinetraSegmentIf.SegmentUsage getUsage()
  {
    return session.getSegmentUsage(this);
  }
  
  public final void setUsage(MinetraSegmentIf.SegmentUsage usage)
  {
    session.setSegmentUsage(this, usage);
  }

  public final void setState(MinetraSegmentIf.SegmentState value)
  {
    session.setSegmentState(this, value);
  }
  
  public final void detach(boolean forced)
  {
    session.detachSegment(this, forced);
  }
  
  public final void attach(boolean detachSegment, boolean forced, String treeName)
  {
    // The registry test depends on detachSegment: when true the segment is checked as a detach
    // point, otherwise as detached, and the result goes to the session as the fourth argument.
    session.attachSegment(this, detachSegment, forced, detachSegment ? DetachedSegmentList.isSegmentRegisteredAsDetachPoint(getId(), session) : DetachedSegmentList.isSegmentRegisteredAsDetached(getId(), session), treeName);
  }
  
  public long getDetachableLibraryPageId()
  {
    return session.getDetachableLibraryPageId(this);
  }
  
  public void setDetachableLibraryPageId(long pageid)
  {
    // Only the page id is passed, not this reference.
    session.setDetachableLibraryPageId(pageid);
  }
  
  public boolean isEmptyAndLuceneIndexDeleted()
  {
    return session.isEmptyAndLuceneIndexDeleted(this);
  }

  public void upgradeSegmentRefIfNecessary(boolean retrieveUsage)
  {
    session.upgradeSegmentRefIfNecessary(this, retrieveUsage);
  }
  
  public MinetraSegmentIf.SegmentState getState()
  {
    // Order matters: a segment listed both as detached and as a detach point reports DETACHED, and
    // the session is asked only when it is in neither list.
    if (DetachedSegmentList.isSegmentRegisteredAsDetached(getId(), session)) {
      return MinetraSegmentIf.SegmentState.DETACHED;
    }
    else if (DetachedSegmentList.isSegmentRegisteredAsDetachPoint(getId(), session)) {
      return MinetraSegmentIf.SegmentState.DETACH_POINT;
    }
    else {
      return session.getSegmentState(this);
    }
  }
  
  public String getBindingNode()
  {
    return session.getBindingNodeForSegment(this);
  }

  public Collection<String> getBindingNodes()
  {
    final Collection<String> bindingNodes = session.getBindingNodes(this);
    // The server's cached access info for this segment is refreshed with the same binding list on
    // every call; the list is returned as fetched.
    session.getServer().updateCachedAccessInfo(this, new RemoteServer.UpdateAction() {
      public void update(SegmentAccessInfo info)
      {
        info.refreshBindings(bindingNodes);
      }      
    });
    return bindingNodes;
  }
  
  public void changeBinding(String nodeName)
  {
    // The administrator check runs first, so a check that throws stops the change from being sent.
    session.checkAdministrator();
    session.changeBindingForSegment(this, nodeName);
  }

  public void addBinding(String nodeName)
  {
    session.checkAdministrator();
    session.addBindingForSegment(this, nodeName);
  }
  
  public void removeBinding(String nodeName)
  {
    session.checkAdministrator();
    session.removeBindingForSegment(this, nodeName);
  }

  public MinetraSegmentIf.SegmentUsage checkAndSetUsageForLibraryCreation(boolean parent, boolean parentTree, boolean parentTreeRoot, boolean chain, boolean mixedUsage, String otherTree)
  {
    return session.checkAndSetUsageForLibraryCreation(this, parent, parentTree, parentTreeRoot, chain, mixedUsage, otherTree);
  }
  
  public MinetraSegmentIf.SegmentUsage checkAndSetUsageForChildSegmentSetting(boolean parent, boolean parentTree, boolean parentTreeRoot, boolean chain, boolean mixedUsage, String otherTree)
  {
    return session.checkAndSetUsageForChildSegmentSetting(this, parent, parentTree, parentTreeRoot, chain, mixedUsage, otherTree);
  }
  
  public void setLibraryPath(String libraryPath)
  {
    session.setLibraryPath(this, libraryPath);
  }
  
  public String getLibraryPath()
  {
    return session.getLibraryPath(this);
  }
  
  public long getLibraryId()
  {
    return session.getLibraryId(this);
  }

  public void setLibraryId(long id)
  {
    session.setLibraryId(this, id);
  }
  
  public void setUsable(boolean newValue)
  {
    session.setSegmentUsable(this, newValue);
  }
  
  public boolean isUsable()
  {
    return session.isSegmentUsable(this);
  }
  
  public boolean isEmpty()
  {
    return session.isSegmentEmpty(this);
  }
  
  public boolean isReserved()
  {
    return session.isSegmentReserved(this);
  }
  
  public boolean isSegmentQueueEmpty()
  {
    // The queue is looked up by database reference and segment id rather than by this reference.
    return session.isTreeSegmentQueueEmpty(getDatabaseRef(), getId());
  }
  
  public Collection<String> getAllDetachableRootDescendants()
  {
    return session.getAllDetachableRootDescendants(this);
  }
  
  public void flushWritablePagesOnDisk()
  {
    session.flushWritablePagesOnDisk(this);
  }
  
  public void markAdministrationPagesList(BasicPagesList dbPagesList)
  {
    // These page-list operations pass the database reference along with this reference.
    session.markAdministrationPagesList(this, getDatabaseRef(), dbPagesList);
  }

  public void markFreePagesList(BasicPagesList dbPagesList)
  {
    session.markFreePagesList(this, getDatabaseRef(), dbPagesList);
  }
  
  public void checkPagesByList(BasicPagesList dbPagesList)
  {
    session.checkPagesByList(this, getDatabaseRef(), dbPagesList);
  }
  
  public boolean isPageInFreePagesList(long pageid)
  {
    return session.isPageInFreePagesList(this, getDatabaseRef(), pageid);
  }
}
