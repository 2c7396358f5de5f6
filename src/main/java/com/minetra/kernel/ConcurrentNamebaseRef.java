/*
 * Defines the contract for a namebase that maps qualified names to int ids and back, and keeps its
 * entries on storage pages. Subclasses supply lookups, counts and the page list.
 * markNamebasePagesList records each of those pages against an owner in a BasicPagesList.
 */
package com.minetra.kernel;

import com.minetra.core.StoredObject;
import com.minetra.core.util.BasicPagesList;
import com.minetra.util.ReportPrinter;

import java.util.List;

abstract public class ConcurrentNamebaseRef {

    static final int UNDEFINED = -2;

    abstract public int getOrMaybeSet(String qname, boolean maybeSet);

    abstract public String get(int id);

    abstract public void releaseAllPages();

    abstract public int getStoragePages();

    abstract public int getNumEntries();

    public void markNamebasePagesList(BasicPagesList dbPagesList, String ownerName, Session session) {
        List<Long> pages = getNamebasePagesList();
        // Each page returned by getNamebasePagesList is checked and set individually, once per
        // list entry.
        for (Long pageid : pages) {
            StoredObject.checkAndSetDbPagesList(dbPagesList, pageid, ownerName, session);
        }
    }

    abstract public List<Long> getNamebasePagesList();

    abstract public List<Integer> getMappingIds();

    abstract public boolean checkNamebaseOwnerPagesOwner(ReportPrinter writer, String ownerName);

}
