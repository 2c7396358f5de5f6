package com.minetra.core.util;

import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Session;

/**
 * Integrity checker and debugging code to check if content stored in pages, that are not free nor administrative
 */
public class DbPagesList extends BasicPagesList
{
  private static final long serialVersionUID = 566911881970468062L;
  private long dbpage;

  public DbPagesList(DatabaseImpl db)
  {
    // Only the page number is kept. The database is looked up through the session on each
    // free-list check.
    dbpage = db.getDatabasePage();
  }

  boolean isInFreeList(long pageid, Session sess)
  {
    return sess.getDatabaseRef(dbpage).containsPage(pageid);
  }
}
