/*
 * Collects, per session, pairs of old and new segment path or id, recorded through recordChange
 * into one shared instance. The whole list goes to the session's library-path change when the
 * session's locks are downgraded or the session is released.
 */
package com.minetra.kernel;

import com.minetra.util.Pair;

import java.util.LinkedList;
import java.util.List;

public class SegmentChangeLog extends SessionLocal<List<Pair<String, String>>>
{
 
  private static final SegmentChangeLog INSTANCE = new SegmentChangeLog();
  
  /**
   * Creates the session's list on its first change; the method is synchronized so that two
   * concurrent adds cannot both create a list.
   */
  synchronized void addChange(String oldPathOrSegmentId, String newPathOrRootSegmentId, Session session) {
    List<Pair<String, String>> changeList = get(session);
    if (changeList == null) {
      changeList = new LinkedList<>();
      set(session, changeList);
    }
    changeList.add(new Pair<String, String>(oldPathOrSegmentId, newPathOrRootSegmentId));
  }

  public static void recordChange(String oldPathOrSegmentId, String newPathOrRootSegmentId, Session session) {
    INSTANCE.addChange(oldPathOrSegmentId, newPathOrRootSegmentId, session);
  }

  private void flushChanges(Session session) {
    final List<Pair<String, String>> changeList = get(session);
    if (changeList != null && !changeList.isEmpty()){
      final DatabaseImpl dbRef = session.getDatabase();
      session.libraryChangeSegmentsLibraryPath(dbRef, changeList);
    }
  }
  
  /**
   * On a downgrade the list is flushed and then cleared for this session, whereas onRelease only
   * flushes.
   */
  @Override
  protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
    flushChanges(session);
    clear(session);
  }

  @Override
  protected void onRelease(Session session) {
    flushChanges(session);
  }
  
}
