/*
 * Declares a table between strings and int indexes, kept on pages whose ids getPageIds lists.
 * addPagesToList records each of those pages under one owner name through
 * StoredObject.checkAndSetDbPagesList.
 */
package com.minetra.kernel;

import com.minetra.core.StoredObject;
import com.minetra.core.util.BasicPagesList;
import com.minetra.util.ReportPrinter;

import java.util.List;

public abstract class NameTable {
    static final int UNDEFINED = -2;

    public abstract int lookup(String value, boolean add);

    public abstract String get(int index);

    public abstract void releaseAllPages();

    public abstract int getStoragePages();

    public abstract int getNumEntries();

    public void addPagesToList(final BasicPagesList dbPagesList, final String ownerName, final Session session) {
        final List<Long> pages=getPageIds();
        for(Long pageid: pages) {
            StoredObject.checkAndSetDbPagesList(dbPagesList, pageid, ownerName, session);
        }
    }

    public abstract List<Long> getPageIds();

    public abstract List<Integer> getMappingIds();

    public abstract boolean checkPagesOwner(ReportPrinter pw, String ownerName);
}
