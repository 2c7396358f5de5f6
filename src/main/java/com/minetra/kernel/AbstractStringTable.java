package com.minetra.kernel;

import com.minetra.core.StoredObject;
import com.minetra.core.util.BasicPagesList;
import com.minetra.util.ReportPrinter;

import java.util.List;

/**
 * Abstract string table interface to other string tables.
 */
public abstract class AbstractStringTable {

    /**
     * Lookup the identification number associated with a specific key.
     * @param key <b>String</b> key to lookup
     * @param create add the key to the table when not yet present
     * @return <b>int</b> the id number associated with the key
     */
    abstract public int lookupId(String key, boolean create);

    /**
     * Lookup the string associated with a specific identifier.
     * @param id <b>int</b> id to lookup
     * @return <b>String</b> string associated with the given identifier
     */
    abstract public String get(int id);

    /**
     * Clear the entries of this table.
     */
    abstract public void clearEntries();

    /**
     * How many elements are in this table?
     * @return <b>int</b> size of table
     */
    abstract public int getSize();

    /**
     * Get number of table entries.
     * @return number of entries
     */
    abstract public int getNumEntries();

    /**
     * Register all pages of this table for the given minetra object in the database
     * set.
     * @param dbPagesList database set
     * @param ownerName <b>String</b> owner name
     * @param session session
     */
    public void registerPages(BasicPagesList dbPagesList, String ownerName, Session session) {
        // Every page in getPageList is registered under the same owner name.
        List<Long> pages = getPageList();

        for (Long pageid : pages) {
            // Each page id is passed on one at a time with the same list, owner name and session.
            StoredObject.checkAndSetDbPagesList(dbPagesList, pageid, ownerName, session);
        }
    }

    /**
     * Return list of pages
     * @return the <b>List&lt;Long&gt;</b> page ids
     */
    abstract public List<Long> getPageList();

    /**
     * Return a list of all minetra primitive types in this stringtable
     * @return all minetra primitive types in this stringtable
     */
    abstract public List<Integer> getKeyTypes();

    /**
     * Check whether this table contains an entry.
     * @param pageWriter writer for check results
     * @param name entry to check
     * @return true if table contains the entry; otherwise false
     */
    abstract public boolean containsEntry(ReportPrinter pageWriter, String name);
}
