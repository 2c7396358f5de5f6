package com.minetra.core.util;

import com.minetra.core.StoredObject;
import com.minetra.dom.DomLibrary;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

/**
 * Integrity checker and debugging code to check if content stored in pages, that are not free nor administrative
 */
public class LibraryPagesList extends BasicPagesList
{
  private static final long serialVersionUID = 3004739964134812172L;
  private long pageSlot;

  public LibraryPagesList(DomLibrary lib)
  {
    // Keeps the packed page-and-slot value, not the library. A DomLibrary is rebuilt from the
    // session on every free-list check.
    pageSlot = lib.getPageAndSlot();
  }

  boolean isInFreeList(long pageid, Session sess)
  {
    Page page = StoredObject.getPageFromPS(sess, pageSlot);
    int slot = StoredObject.getSlotFromPS(pageSlot);
    DomLibrary library = new DomLibrary(page, slot);
    return library.isPageInFreePagesList(pageid);
  }
}
