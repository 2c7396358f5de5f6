/*
 * Defers a key lookup in a concurrent index. The constructor captures the root page, key bytes,
 * textlenght flag, lock type, lockData flag and date range. execute passes them in that order to
 * requestConcurrentIndexLookup and returns the TextValueIterator it yields.
 */
package com.minetra.kernel;

import com.minetra.core.index.TextValueIterator;
import com.minetra.util.ComparableRange;

import java.io.IOException;

class RemoteSession$39
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long rootpage;
  private final byte[] key;
  private final boolean textlenght;
  /**
   * lockType is an int code passed through with no check on its value.
   */
  private final int lockType;
  private final boolean lockData;
  private final ComparableRange dateRange;
  
  RemoteSession$39(RemoteSession session, long rootpage, byte[] key, boolean textlenght, int lockType, boolean lockData, ComparableRange dateRange)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
    // The key array is shared, not copied, so later writes to it by the caller change the lookup.
    this.key = key;
    this.textlenght = textlenght;
    this.lockType = lockType;
    this.lockData = lockData;
    this.dateRange = dateRange;
  }
  
  TextValueIterator lookupConcurrentIndex()
    throws IOException
  {
    return this.session.requestConcurrentIndexLookup(this.rootpage, this.key, this.textlenght, this.lockType, this.lockData, this.dateRange);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return lookupConcurrentIndex();
  }
}
