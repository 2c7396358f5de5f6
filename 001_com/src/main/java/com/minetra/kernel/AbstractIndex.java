package com.minetra.kernel;

import com.google.common.base.Predicate;
import com.minetra.core.StoredObject;
import com.minetra.core.index.IndexCursor2;
import com.minetra.core.index.IndexResults;
import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.fts.TokenSource2;
import com.minetra.core.util.BasicPagesList;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.util.List;
import java.util.Set;

/**
 * Base class of kernel index implementations.
 */
abstract public class AbstractIndex {

    /**
     * Insert a new key into this index.
     * @param key <b>byte[]</b> Key to insert
     */
    abstract public void insertKey(byte[] key);

    /**
     * Add the entries of the index whose root is the given page to this index.
     * @param pageid <b>long</b> root page of the index to add
     */
    abstract public void removePage(long pageid);

    /**
     * Remove this key from this index.
     * @param key <b>byte[]</b> Key value in binary format
     * @return true if the key was removed from this index; otherwise false
     */
    abstract public boolean containsKey(byte[] key);

    /**
     * Count the number of keys in this index.
     * @return number of keys in this index
     */
    abstract public long countNumberOfKeys();

    /**
     * Returns an enumeration over subsequent keys.
     * @param start <b>byte[]</b> first key to start reading keys from
     * @param end <b>byte[]</b> last key to read keys to
     * @param startPrefix whether the start key is a prefix
     * @param endPrefix whether the end key is a prefix
     * @param startExclusive whether the start key itself is excluded
     * @param endExclusive whether the end key itself is excluded
     * @param descending true if indexed values are in descending order; otherwise false (ascending)
     * @return the key iterator
     */
    abstract public ConcurrentKeyIterator getKeyIterator(
            byte[] start,
            byte[] end,
            boolean startPrefix,
            boolean endPrefix,
            boolean startExclusive,
            boolean endExclusive,
            boolean descending);

    /**
     * Called by a key iterator when it needs its next key.
     * @param iterator <b>ConcurrentKeyIterator</b> iterator
     */
    abstract void releaseIterator(ConcurrentKeyIterator iterator);

    /**
     * Lookup an exact match for all equal keys.
     * @param key <b>byte[]</b> value to look for
     * @param lockType <b>int</b> kind of locking to perform
     * @return an iterator over the results
     */
    abstract public IndexCursor2 lookupValues(byte[] key, boolean dummy);

    /**
     * Get a cursor over the values for the given key.
     * @param key <b>byte[]</b> value to look for
     * @param full flag passed to the implementation
     * @param lockType kind of locking to perform
     * @return an iterator over the results
     */
    abstract public IndexResults getCursor(byte[] key, boolean full, int lockType);

    /**
     * Perform a full text search and return the found results.
     * @param indexedFieldTypes types of the indexed fields
     * @param tokenizer token source
     * @param seeds  a (possibly zero-element) list of seed prefixes
     * @param options  search options
     * @param filter  result filter
     * @param maxResults  max required number of scored results
     * @return  the results found
     */
    abstract public FullTextResults searchFullText(
            List<Integer> indexedFieldTypes,
            TokenSource2 tokenizer,
            List<?> seeds,
            int options,
            Predicate<Object> filter,
            long maxResults);

    /**
     * Wait until a value starting from the given position has been indexed.
     * @param posStart First node to check in the document
     * @param minetraPosition <b>long</b> position to wait for.
     * @return <b>long<b> node position of start of value.
     */
    abstract public long waitForFirstNode(int posStart, long minetraPosition);

    /**
     * Get the page numbers of this index.
     * @return page numbers
     */
    abstract public long[] getPageIds();

    /**
     * Get the number of pages that are used to store this index.
     * @return number of used pages
     */
    abstract public long getStoragePages();

    /**
     * Clear all cached info in this index.
     */
    abstract public void clearCache();

    /**
     * Get the id of the next value that will be indexed, and increase it for the
     * next indexed value.
     * @return id of the next indexed value
     */
    abstract public long getNextId();

    /**
     * Get the id of the next value that will be indexed.
     * @return id of next indexed value
     */
    abstract public long peekNextId();

    /**
     * Set the next id of indexed values.
     * @param nextid id of the next indexed value
     */
    abstract public void pokeNextId(long nextid);

    /**
     * Register all pages of this index for the given minetra object in the database
     * set.
     * @param dbPagesList database set
     * @param ownerName <b>String</b> owner name
     * @param session session
     */
    public void registerPages(BasicPagesList dbPagesList, String ownerName, Session session) {
        // Every page of the index is registered under the same owner name.
        List<Long> pages = getPageList();

        for (Long pageid : pages) {
            StoredObject.checkAndSetDbPagesList(dbPagesList, pageid, ownerName, session);
        }
    }

    /**
     * Return a full list of pageids
     * @return the <b>List&lt;Long&gt;</b> list of page id's
     */
    abstract public List<Long> getPageList();

    /**
     * Check if this index contains the given node.
     * @param pageWriter writer to write message to
     * @param node node to look for
     * @return <b>boolean</b> if node found or not.
     */
    abstract public boolean containsNode(ReportPrinter pageWriter, String node);

    /**
     * Get session.
     * @return session
     */
    abstract Session getSession();

    /**
     * Check (the integrity of) the index by walking of the index structure.
     * @param acceptedNodeTypes the only types of nodes that are checked
     * @param pageWriter the writer to write index info to
     * @param indexName index name
     * @param indexOptions current index options
     * @param checkIndexNodeidValuesInOneCall check values in one call
     * @param checkIndexValues true if values will be matched to targets
     * @return true if the index passed the integrity check
     */
    public boolean checkIndexConsistency(Set<Integer> acceptedNodeTypes, ReportPrinter pageWriter, String indexName, int indexOptions, boolean checkIndexNodeidValuesInOneCall, boolean checkIndexValues) {
        // When checkIndexNodeidValuesInOneCall is true, the node-id list in the result is not used
        // here.
        Pair<Boolean, List<Long>> ret = checkIndexNodes(acceptedNodeTypes, pageWriter, indexName,
                indexOptions, checkIndexNodeidValuesInOneCall);
        boolean result = ret.first.booleanValue();

        // The values of each collected node id are checked separately, only when values were not
        // already checked in the node walk and value checking is requested.
        if (!checkIndexNodeidValuesInOneCall && checkIndexValues) {
            // iterates over all the destinations to check the index values
            List<Long> nodeids = ret.second;
            for (Long nodeid : nodeids) {
                // One failing node makes the result false and it never becomes true again. The
                // loop still visits every node so that all inconsistencies are written.
                result = !StoredObject.checkIndexValueConsistency(getSession(), nodeid.longValue(), pageWriter, acceptedNodeTypes, indexName, indexOptions)
                        ? false : result;
            }
            return result;
        }
        return result;
    }


    /**
     * Check (the integrity) of the index nodes by walking of the index structure.
     * @param acceptedNodeTypes the only types of nodes that are checked
     * @param pageWriter the writer to write index info to
     * @param indexName index name
     * @param indexOptions current index options
     * @param checkIndexNodeidValuesInOneCall check values in one call
     * @return <b>Pair</b> the boolean indicates if the check was ok, and a List of node ids
     *         extracted from the index, to check the related target nodes.
     */
    abstract public Pair<Boolean, List<Long>> checkIndexNodes(Set<Integer> acceptedNodeTypes, ReportPrinter pageWriter, String indexName, int indexOptions, boolean checkIndexNodeidValuesInOneCall);

    /**
     * Corrupt the next link of a leaf page.
     * @param isForward corrupt forward or backward link
     */
    abstract public void corruptLeafPageNextLink(boolean isForward);
}
