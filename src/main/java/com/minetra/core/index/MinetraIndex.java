/*
 * Wraps a pluggable storage structure (IndexBase) behind a stable index API, so that callers
 * query, update and inspect an index without knowing how it is stored. initialize picks and builds
 * the structure once from the configuration and option bits: an external index, a B-tree, a
 * compressed leaf index or a concurrent index. After that, nearly every public method fetches the
 * base through getIndexBase or getActiveIndexBase and delegates to it. Posting updates go through
 * a chain of overloads that fill in defaults and end in add or remove on the active base. The
 * nested IndexDescriptor gives each index an identity built from its settings and writes those
 * settings out as a DOM element.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedOrderByClauseIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.util.ComparableRange;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;

import java.util.Date;
import java.util.List;

/**
 * An index structure for fast retrieval of data.
 */
public abstract class MinetraIndex extends BaseIndex2 {

    /**
     * Direction of a posting change, consumed by applyPostingInRange to choose between adding and
     * removing.
     */
    public enum ChangeType {
        ADD, REMOVE;
        /**
         * Maps each value to its opposite, so ADD gives REMOVE and REMOVE gives ADD.
         */
        public ChangeType inverse() {
            return this == ADD ? REMOVE : ADD;
        }
    }

    public static final int VERSION_FLAG = 0x02;
    public static final int MAX_KEY_LENGTH = 64;

    /**
     * Create an instance representing an existing index.
     *
     * @param page page storing the data for this index instance.
     * @param slot the slot of the index instance in the page.
     */
    MinetraIndex(Page page, int slot) {
        // Only binds the page and slot; the storage structure is attached later through initialize
        // or loaded by the subclass.
        super(page, slot);
    }

    public static final MinetraIndex openIndexOfType(Page page, int slot, int type) {
        // The cast assumes the factory built a MinetraIndex subclass for this type code; any other
        // result fails with ClassCastException.
        return (MinetraIndex) createIndex(page, slot, type);
    }

    /* index base api */

    public static final MinetraIndex openIndex(Page page, int slot) {
        // Same cast rule as openIndexOfType, but the type is read from the stored index rather
        // than supplied by the caller.
        return (MinetraIndex) loadIndex(page, slot);
    }

    public int getImplementationType() {
        return getIndexBase().getImplementationType();
    }

    /**
     * loadIndexBase runs on every call, and the date restriction is applied each time. Callers
     * therefore always get a base carrying the current restriction.
     */
    public IndexBase getIndexBase() {
        // Nothing is cached here, so each call pays for the subclass's loadIndexBase; callers that
        // need several base operations can hold the returned object instead.
        IndexBase impl = loadIndexBase();
        impl.setDateRestriction(getDateRestriction());
        return impl;
    }

    void setIndexBase(IndexBase value) {
        assignIndexBase(value);
    }

    IndexBase getSerialIndexBase() {
        return loadSerialIndexBase();
    }

    public abstract IndexBase loadIndexBase();

    abstract void assignIndexBase(IndexBase value);

    abstract IndexBase loadSerialIndexBase();

    /**
     * Order matters: the context is attached before the flags are read. Conflicting options are
     * rejected before anything is created. The chosen base is registered through setIndexBase
     * before the path key list is set on it.
     */
    @Override
    final void initialize(DomLibraryChild context, SegmentBase segment,
                          MinetraExternalIndexConfigurationIf config, boolean deserialize) {
        attach(context);
        int keytype = getKeyType();
        boolean hasPosition = hasPosition();
        boolean hasTextLength = hasTextLength();
        // An external configuration decides version info by itself and overrides the subclass's
        // hasVersionInfo.
        boolean hasVersionInfo = config != null ? config.isStoreVersionInfo() : hasVersionInfo();
        int options = getOptions();

        // Version info and unique keys are mutually exclusive for every storage kind, so this
        // check runs before any structure is built.
        if (hasVersionInfo && isUnique()) {
            throw new UnsupportedOperationException(
                    "Indexes can either have version info or unique flag set");
        }

        // Skipped when loading an existing index and for LibraryIndex instances, so only freshly
        // created non-library indexes trigger preparation of a library context.
        if (!deserialize && !(this instanceof LibraryIndex)) {
            short type = context.getNodeType();
            // only library nodes need preparing here
            if (type == MinetraNodeIf.LIBRARY_NODE) {
                ((DomLibrary) context).prepareForIndexing();
            }
        }

        IndexBase index;
        // Selection order is external config first, then the CONCURRENT bit, then COMPRESSED. An
        // external or concurrent index with COMPRESSED set is rejected, so compression only
        // applies to serial non-external indexes.
        if (config != null) {
            if ((options & MinetraIndexIf.COMPRESSED) != 0) {
                throw new UnsupportedOperationException(
                        "External indexes cannot be set as COMPRESSED");
            }
            // With assertions disabled, a config of another type is passed on to
            // createExternalIndex unchecked.
            assert config instanceof MinetraMultiPathConfiguration;
            ExternalIndex externalIndex =
                    ExternalIndex.createExternalIndex(context, segment, keytype, config, this);
            externalIndex.setOwnerIndex(this);
            index = externalIndex;
        } else if ((options & MinetraIndexIf.CONCURRENT) == 0) {
            if ((options & MinetraIndexIf.COMPRESSED) == 0) {
                BTreeIndex btreeIndex = BTreeIndex.createIndexWithOptions(
                        segment, keytype, hasPosition, hasTextLength, hasVersionInfo);
                btreeIndex.setOwnerIndex(this);
                index = btreeIndex;
            } else {
                LeafIndex btreeIndex =
                        LeafIndex.create(segment, keytype, hasPosition, hasTextLength, hasVersionInfo);
                btreeIndex.setOwnerIndex(this);
                index = btreeIndex;
            }
        } else {
            if ((options & MinetraIndexIf.COMPRESSED) != 0) {
                throw new UnsupportedOperationException("Compressed concurrent indexes not yet supported");
            }
            index = ConcurrentIndex.create(context, segment, keytype, hasPosition, hasTextLength, hasVersionInfo, options);
        }
        setIndexBase(index);
        // Key type 12 gets its path key list from getPathIndexSpec. In this class resolveFactory
        // returns null, so a subclass has to override it to supply a real spec.
        if (keytype == 12) {
            PathSpec pathIndexSpec = getPathIndexSpec();
            index.setKeyTypeList(pathIndexSpec);
        }
    }

    /**
     * Default key type 0; subclasses override it to choose the key encoding passed to the storage
     * factories.
     */
    int getKeyType() {
        return 0;
    }

	/* index api */

    /**
     * Only defined for external indexes; this implementation throws
     * UnsupportedOperationException.
     *
     * @param conditions conditions in a query
     * @param orderByClauses order by clauses in a query
     * @param externalOptimizerDebug debug information for the external optimizer
     */
    public void optimizeExternally(List<ExternallyOptimizedConditionIf> conditions, List<ExternallyOptimizedOrderByClauseIf> orderByClauses, ExternalOptimizerDebugIf externalOptimizerDebug) {
        throw new UnsupportedOperationException("not an external index");
    }

    /**
     * Only defined for external indexes; this implementation throws
     * UnsupportedOperationException.
     *
     * @param conditions conditions in the query
     * @param orderByClauses order by clauses in the query
     * @param indexPaths the paths of the index values
     * @param resultsWindowSize the window size of the results that are to be returned
     * @param externalOptimizerDebug debug information for the external optimizer
     * @param needParallelism whether parallel evaluation is needed
     * @param needScore whether scores are required
     * @param orderByScore whether results are ordered by score
     */
    public ClosableIterator searchExternally(List<ExternallyOptimizableConditionIf> conditions, List<OrderByClauseIf> orderByClauses, List<List<PathStep>> indexPaths, int resultsWindowSize, ExternalOptimizerDebugIf externalOptimizerDebug, boolean needParallelism, boolean needScore, boolean orderByScore) {
        throw new UnsupportedOperationException("not an external index");
    }

    /**
     * Returns null by default; path-keyed subclasses override it to build a path node from the
     * given factory.
     */
    public <T extends PathNode<T>> T resolveFactory(PathNodeFactory<T> factory) {
        return null;
    }

    /**
     * Resolves through resolveFactory, so it is null unless a subclass supplies a spec.
     */
    public final PathSpec getPathIndexSpec() {
        return resolveFactory(PathSpec.FACTORY);
    }

    /**
     * Retrieve the number of unique keys stored in this index.
     */
    public final long countNumberOfKeys() {
        // Delegates to the base; unlike getNumberOfKeys, its name suggests a fresh count rather
        // than a stored figure, but both just forward the call.
        return getIndexBase().countNumberOfKeys();
    }

    @Override
    public final long getNumberOfKeys() {
        return getIndexBase().getNumberOfKeys();
    }

    @Override
    public final long getNumberOfNodes() {
        return getIndexBase().getNumberOfNodes();
    }

    @Override
    public final long getNumberOfIndexedNodes() {
        return getIndexBase().getNumberOfIndexedNodes();
    }

    /**
     * Returns a statistics view of this index.
     *
     * @see #updateStatistics()
     */
    public final IndexStatistics getIndexView() {
        // Builds a new statistics view on every call, wrapping this index rather than a snapshot
        // of its numbers.
        return new IndexStatistics(this);
    }

    /**
     * Indicates whether this index can be optimized externally.
     */
    public boolean isExternalOptimizable() {
        return false;
    }

    boolean hasPosition() {
        return false;
    }

    public boolean isPathKeyed() {
        return false;
    }

    boolean hasTextLength() {
        return false;
    }

    /**
     * Reads the UNIQUE_KEYS bit from the current options, so a change to the raw options is seen
     * on the next posting added.
     */
    final boolean isUnique() {
        return (getOptions() & MinetraIndexIf.UNIQUE_KEYS) != 0;
    }

    /**
     * Calls getActiveIndexBase only for its loading side effect; the returned base is discarded.
     */
    public void refreshIndexBase() {
        getActiveIndexBase();
    }

    /**
     * Serial indexes use the serial base, while concurrent ones go through getIndexBase and so
     * also get the current date restriction. Every posting update, rebuild preparation and
     * statistics update routes through this choice.
     */
    private IndexBase getActiveIndexBase() {
        if (!isConcurrent()) {
            return getSerialIndexBase();
        } else {
            return getIndexBase();
        }
    }

    /**
     * Adds a posting for the given node position to the index.
     */
    final void addPosting(CompositePostingInternal tree, long value) {
        // Defaults the text length to 0 and falls through to the range overload with no date
        // range.
        addPosting(tree, value, 0);
    }

    final void addPosting(CompositePostingInternal tree, long value, int textLength) {
        addPostingInRange(tree, value, textLength, (ComparableRange<Date>) null);
    }

    final void addPostingInRange(CompositePostingInternal tree, long value, int textLength, ComparableRange<Date> dateRange) {
        // Uniqueness comes from the index options and clustering is always off for this path. A
        // null dateRange means the posting carries no date restriction.
        getActiveIndexBase().add(tree, value, textLength, isUnique(), false /* clustered */, dateRange);
    }

    public final void removeValue(CompositePostingInternal tree, long value) {
        // Public entry for removal with text length 0 and no date range; ends in remove on the
        // active base.
        removePosting(tree, value, 0);
    }

    final void removePosting(CompositePostingInternal tree, long value, int textLength) {
        remove(tree, value, textLength, null);
    }

    final void remove(CompositePostingInternal tree, long value, int textLength, ComparableRange<Date> dateRange) {
        getActiveIndexBase().remove(tree, value, textLength, dateRange);
    }

    /**
     * Shorthand with text length 0; delegates to the public overload.
     */
    final void applyPosting(CompositePostingInternal tree, long value, ChangeType add) {
        applyPosting(tree, value, 0, add);
    }

    /**
     * Applies specified change (<tt>ChangeType</tt>) to given posting.
     * <tt>ADD</tt> means adding posting to index,
     * <tt>REMOVE</tt> means removing posting
     */
    public final void applyPosting(CompositePostingInternal tree, long value, int textLength, ChangeType change) {
        applyPostingInRange(tree, value, textLength, null, change);
    }

    /**
     * Only ADD adds. Any other value, including REMOVE and null, removes the posting with the same
     * tree, value, text length and date range.
     */
    public final void applyPostingInRange(CompositePostingInternal tree, long value, int textLength, ComparableRange<Date> dateRange, ChangeType change) {
        if (change == ChangeType.ADD)
            addPostingInRange(tree, value, textLength, dateRange);
        else
            remove(tree, value, textLength, dateRange);
    }

    abstract int getRawOptions();

    abstract void setRawOptions(int value);

    @Override
    public int getOptions() {
        // Reports the raw stored bits unchanged; subclasses can override to derive or mask
        // options.
        return getRawOptions();
    }

    @Override
    public abstract int getType();

    @Override
    public abstract String toString();

    /**
     * Find an IndexCreator to use when (re-)building the index.
     */
    final IndexCreator getCreator(IndexCache cache) {
        // Passes the unique flag and whether the NO_LOGGING bit is set, so the creator follows the
        // index options at the moment it is requested.
        return getIndexBase().getCreator(cache, isUnique(), (getOptions() & MinetraIndexIf.NO_LOGGING) != 0);
    }

    /**
     * Create an iterator over all keys in the index that lie inside the given key range.
     */
    @Override
    IndexIterator createIterator(Object start, Object end, boolean startPrefix, boolean endPrefix,
                                 boolean startExclusive, boolean endExclusive, boolean descending) {
        // Start and end bounds each carry their own prefix and exclusive flags. descending
        // reverses the iteration order; all of it is interpreted by the base.
        return getIndexBase().getKeysInRange(start, end, startPrefix, endPrefix, startExclusive, endExclusive, descending);
    }

    List<Pair<Long, Object>> getReferencesToSegment(SegmentBase segment) {
        return getIndexBase().getReferencesToSegment(segment);
    }

    /**
     * Lookup the given key in the index and return an iterator over all node positions
     * matching the given key.
     */
    @Override
    public ValueIterator lookup(Object key, int locktype) {
        return getIndexBase().lookup(key, locktype);
    }

    /**
     * Search indexes with full text search.
     */
    public final ScoredValueIterator search(FtsIndexAccess query, List<?> keys, int ftiIndex, Predicate<Object> filter, List<List<PathStep>> indexPathsValues) {
        // The same call serves every full-text lookup: indexPathsValues may be null, as the
        // deprecated overload shows, and the final argument is fixed at -1.
        return getIndexBase().fullTextSearch(query, keys, ftiIndex, filter, indexPathsValues, -1);
    }

    /**
     * @deprecated use search(...) instead
     */
    @Deprecated
    public final ScoredValueIterator fullTextSearchAll(FtsIndexAccess query, List<?> keys, int ftiIndex, Predicate<Object> filter) {
        // Equivalent to search with no index path values.
        return search(query, keys, ftiIndex, filter, null);
    }

    @Override
    public final boolean isKeySorted() {
        return true;
    }

    /**
     * Null is written as the bare word null without quotes. Any other value is wrapped in double
     * quotes as is, with no escaping; for example abc becomes "abc".
     */
    final void appendQuoted(StringBuilder sb, String value) {
        if (value == null)
            sb.append("null");
        else {
            sb.append("\"");
            sb.append(value);
            sb.append("\"");
        }
    }

    /**
     * Prepares the index for a rebuild.
     */
    @Override
    boolean needsRebuild() {
        // Has the side effect of preparing the active base for a rebuild with the current options,
        // yet always returns false.
        getActiveIndexBase().prepareForRebuild(this.getOptions());
        return false;
    }

    /**
     * collect and store statistics in the internal index structure
     */
    @Override
    public void updateStatistics() {
        getActiveIndexBase().updateStatistics();
    }

    /**
     * Retrieve the number of pages this index uses on disk.
     */
    @Override
    public final long getStoragePages() {
        return getIndexBase().getStoragePages();
    }

    @Override
    void deleteIndex() {
        // The storage structure is released before the superclass removes the index record itself.
        getIndexBase().deleteIndexBase(this);
        super.deleteIndex();
    }

    @Override
    void markIndexPagesList(BasicPagesList dbPagesList) {
        // Tags the marked pages with the index name, so reports can tie each page to this index.
        getIndexBase().markIndexBasePagesList(dbPagesList, describe());
    }

    @Override
    boolean checkIndexPagesOwner(ReportPrinter printer) {
        return getIndexBase().checkIndexBasePagesOwner(printer, describe());
    }

    /**
     * Produces text such as index name='myIndex' for page reports and owner checks.
     */
    private String describe() {
        return "index name='" + this.getName() + "'";
    }

    @Override
    public void lock(int lockType) {
        getIndexBase().lockOwner(lockType);
    }

    @Override
    public long getLockingContextId() {
        return getIndexBase().getLockingContextId();
    }

    @Override
    public MinetraSegmentIf getSegment() {
        return getIndexBase().getSegment();
    }

    @Override
    public MinetraAuthorityIf getAuthority() {
        return getIndexBase().getAuthority();
    }

    @Override
    public Date getCreated() {
        return getIndexBase().getCreated();
    }

    @Override
    public Date getLastModified() {
        return getIndexBase().getLastModified();
    }

    @Override
    public MinetraUserIf getOwner() {
        return getIndexBase().getOwner();
    }

    /**
     * Zero keys is checked first, so (0, -1) gives 0.0. Otherwise a -1 in either count gives
     * Double.MAX_VALUE. Example: 4 keys and 10 nodes give 10/4 = 2.5 nodes per key.
     */
    static double nodesPerKey(long nkeys, long nnodes) {
        if (nkeys == 0L) {
            return 0.0;
        }
        // -1 means the count is unavailable
        if (nkeys == -1L) {
            return Double.MAX_VALUE;
        }
        if (nnodes == -1L) {
            return Double.MAX_VALUE;
        }
        return ((double) nnodes) / ((double) nkeys);
    }

    public static String nameFromType(int type) {
        // Maps the supported type codes to their XML Schema names; any other code yields the text
        // "unexpected type" instead of throwing.
        switch (type) {
            case MinetraIndexIf.TYPE_STRING:
                return "xs:string";
            case MinetraIndexIf.TYPE_INT:
                return "xs:int";
            case MinetraIndexIf.TYPE_LONG:
                return "xs:long";
            case MinetraIndexIf.TYPE_FLOAT:
                return "xs:float";
            case MinetraIndexIf.TYPE_DOUBLE:
                return "xs:double";
            case MinetraIndexIf.TYPE_DATE_TIME:
                return "xs:dateTime";
            case MinetraIndexIf.TYPE_DATE:
                return "xs:date";
            case MinetraIndexIf.TYPE_TIME:
                return "xs:time";
            case MinetraIndexIf.TYPE_YEAR_MONTH_DURATION:
                return "xs:yearMonthDuration";
            case MinetraIndexIf.TYPE_DAY_TIME_DURATION:
                return "xs:dayTimeDuration";
            default:
                return "unexpected type";
        }
    }

    /**
     * Returns the ordering of the index if it is supported.
     */
    public MinetraExternalIndexIf.OrderedBy getOrdering() {
        return getIndexBase().getOrdering();
    }

    /**
     * Returns the name of the ordering of the index.
     */
    public String getOrderingName() {
        // Uses the enum's toString of whatever ordering the base reports.
        MinetraExternalIndexIf.OrderedBy orderedBy = getOrdering();
        return orderedBy.toString();
    }

    /**
     * Add subpath to index.
     * Only works with external indexes
     */
    public void addSubPathToExternalIndex(String path, MinetraSubPathIf subpath, boolean checkConsistency) {
        // Both subpath methods forward to the base; checkConsistency is passed through unchanged,
        // and whether non-external bases accept the call is up to their own code.
        getIndexBase().addSubPathToExternalIndex(path, subpath, checkConsistency);
    }

    /**
     * Remove subpath from index.
     * Only works with external indexes
     */
    public void removeSubPathFromExternalIndex(String path, boolean checkConsistency) {
        getIndexBase().removeSubPathFromExternalIndex(path, checkConsistency);
    }

    /* management api */

    /**
     * Switches the 'concurrent' flag of this index.
     */
    public void setConcurrent(boolean flag) {
        // The multi-path check is active only with assertions enabled. The option bit is stored
        // first, then the base is told, so isConcurrent and getActiveIndexBase reflect the new
        // mode right after the call.
        assert (getType() == MinetraIndexIf.MULTI_PATH_INDEX);
        int options = getRawOptions();
        if (flag) {
            options |= MinetraIndexIf.CONCURRENT;
        } else {
            options &= ~MinetraIndexIf.CONCURRENT;
        }
        setRawOptions(options);
        getIndexBase().setConcurrent(flag);
    }

    /**
     * Find out if concurrent updates can be used.
     */
    public boolean isConcurrent() {
        // Drives getActiveIndexBase, so flipping this bit changes which base every posting update
        // uses.
        return (getOptions() & MinetraIndexIf.CONCURRENT) != 0;
    }

    /* internal api */

    /**
     * Check the internal structures of this index for inconsistencies.
     *
     * @return true if the consistency check passed.
     */
    public boolean checkConsistency(ReportPrinter logFile, boolean checkIndexInOneCall, boolean basicCheck) {
        // Any Throwable, including errors, is logged with the index name and stack trace and
        // reported as a failed check instead of being propagated.
        try {
            return getIndexBase().checkIndexConsistency(getDefaultNodeTypes(), logFile, getName(), getOptions(), checkIndexInOneCall, basicCheck);
        } catch (Throwable e) {
            logFile.println("exception happened during index : '" + getName() + "' consistency check : " + e);
            logFile.printStackTrace(e);
            return false;
        }
    }

    /**
     * Add position info that cannot be resolved in the index.
     */
    public void corruptKeyNoPage() {
        // Adds a posting under the key corrupted-key whose position value is -1.
        addPosting(toPosting("corrupted-key"), -1L);
    }

    /**
     * Make a corrupt key that points to the root library of the database.
     */
    public void corruptKeyAtRoot() {
        // Encodes the root library's page id and slot into one position value and indexes it under
        // corrupted-key2.
        DomLibrary rootLib = getSession().getDatabase().getRootLibrary();
        long pageid = rootLib.getPageid();
        int slot = rootLib.getSlot();
        long ps = getPSFromPageidAndSlot(pageid, slot);
        addPosting(toPosting("corrupted-key2"), ps);
    }

    /**
     * Make a corrupt key that points to the root library's slot plus an offset.
     */
    public void corruptKeyAtOffset() {
        DomLibrary rootLib = getSession().getDatabase().getRootLibrary();
        long pageid = rootLib.getPageid();
        // Same as corruptKeyAtRoot except the slot is shifted by 19 before encoding, so the
        // posting names a slot past the root library's own.
        int slot = rootLib.getSlot() + 19;
        long ps = getPSFromPageidAndSlot(pageid, slot);
        addPosting(toPosting("corrupted-key2"), ps);
    }

    /**
     * Corrupts the next link of a leaf page.
     */
    public void corruptLeafPageNextLink(boolean checkNextLink) {
        // The structural corruption helpers delegate to the base, which decides what is altered.
        getIndexBase().corruptLeafPageNextLink(checkNextLink);
    }

    public void corruptPositionsInfo() {
        getIndexBase().corruptPositionsInfo();
    }

    /**
     * Check whether the index is marked corrupt.
     */
    @Override
    public boolean isCorrupt() {
        return getIndexBase().isCorrupt();
    }

    /**
     * Add a secondary index to this index.
     *
     * @param index the extra index.
     */
    public void addIndex(BaseIndex2 index) {
        // The extra index is handed to the base, which keeps it alongside this one.
        getIndexBase().addIndex(index);
    }

    @Override
    public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration() {
        // Plain indexes have no multi-path configuration; subclasses that have one override this.
        return null;
    }

    abstract String getTypeName();

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public ElementResolver getElementResolver() {
        // Returns a new descriptor on each call; two descriptors of the same index compare equal
        // through their characteristic vectors.
        return new IndexDescriptor(this);
    }

    /**
     * Identity of an index by its settings rather than by object or name. Equality compares type,
     * options, element and attribute names and URIs, and analyzer class. The hash uses only type
     * and options, so equal descriptors always hash alike.
     */
    static class IndexDescriptor implements ElementResolver {

        private final MinetraIndex index;

        /**
         * Filled on the first hashCode call and reused, so later changes to the index options do
         * not change the hash of this descriptor.
         */
        private Integer cachedHash;

        protected IndexDescriptor(MinetraIndex index) {
            this.index = index;
        }

        protected MinetraIndex getIndex() {
            return index;
        }

        @Override
        public int hashCode() {
            if (cachedHash == null)
                cachedHash = computeHash();
            return cachedHash;
        }

        @Override
        public boolean equals(Object o) {
            // Also rejects null, because instanceof is false for null.
            if (!(o instanceof IndexDescriptor))
                return false;

            List<Object> thisCharacteristicVector = getCharacteristicVector();
            List<Object> otherCharacteristicVector = ((IndexDescriptor) o).getCharacteristicVector();
            // List equality compares position by position and treats two nulls as equal, so unset
            // URIs or names on both sides still match.
            return thisCharacteristicVector.equals(otherCharacteristicVector);
        }

        protected List<Object> getCharacteristicVector() {
            List<Object> vector = Lists.newArrayList();
            vector.add(Integer.valueOf(index.getType()));
            vector.add(Integer.valueOf(index.getOptions()));
            vector.add(index.getElementURI());
            vector.add(index.getElementName());
            vector.add(index.getAttributeURI());
            vector.add(index.getAttributeName());
            vector.add(index.getAnalyzerClassName());
            return vector;
        }

        private int computeHash() {
            // Example: type 3 with options 5 hashes to 31*3+5 = 98.
            return 31 * index.getType() + index.getOptions();
        }

        @Override
        public MinetraElementIf toElement(MinetraDocumentIf doc) {
            // The element is named after the subclass's type name and filled by writeAttributes,
            // which subclasses can extend.
            MinetraElementIf elem = doc.createElement(index.getTypeName());
            writeAttributes(elem);
            return elem;
        }

        protected void writeAttributes(MinetraElementIf elem) {

            int options = index.getOptions();

            // The name and the four option flags are always written, each flag as the text true or
            // false. The URI, name and analyzer attributes below are written only when non-null.
            elem.setAttribute("name", index.getName());

            elem.setAttribute("concurrent", String.valueOf((options & MinetraIndexIf.CONCURRENT) != 0));
            elem.setAttribute("compressed", String.valueOf((options & MinetraIndexIf.COMPRESSED) != 0));

            elem.setAttribute("unique", String.valueOf((options & MinetraIndexIf.UNIQUE_KEYS) != 0));
            elem.setAttribute("version-info", String.valueOf((options & MinetraIndexIf.VERSION_INFO) != 0));

            if (index.getElementURI() != null)
                elem.setAttribute("elementURI", index.getElementURI());
            if (index.getElementName() != null)
                elem.setAttribute("elementName", index.getElementName());

            if (index.getAttributeURI() != null)
                elem.setAttribute("attributeURI", index.getAttributeURI());
            if (index.getAttributeName() != null)
                elem.setAttribute("attributeName", index.getAttributeName());

            if (index.getAnalyzerClassName() != null)
                elem.setAttribute("analyzer", index.getAnalyzerClassName());
        }

        /**
         * Writes the full-text option bits as true/false attributes, in the same style as
         * writeAttributes, for descriptors of text indexes to add to their element.
         */
        protected void writeTextFlags(MinetraElementIf elem) {
            int options = index.getOptions();

            elem.setAttribute("includestartendtokens", String.valueOf((options & MinetraIndexIf.FTI_INCLUDE_START_END_TOKEN_FLAGS) != 0));

            elem.setAttribute("alltext", String.valueOf((options & MinetraIndexIf.FTI_GET_ALL_TEXT) != 0));
            elem.setAttribute("supportphrases", String.valueOf((options & MinetraIndexIf.FTI_SUPPORT_PHRASES) != 0));
            elem.setAttribute("supportscoring", String.valueOf((options & MinetraIndexIf.FTI_SUPPORT_SCORING) != 0));
            elem.setAttribute("supportprefixwildcard", String.valueOf((options & MinetraIndexIf.FTI_LEADING_WILDCARD_SEARCH) != 0));

            elem.setAttribute("stopwords", String.valueOf((options & MinetraIndexIf.FTI_SA_FILTER_ENGLISH_STOP_WORDS) != 0));
            elem.setAttribute("lowercase", String.valueOf((options & MinetraIndexIf.FTI_SA_ADJUST_TO_LOWERCASE) != 0));
            elem.setAttribute("includeattributes", String.valueOf((options & MinetraIndexIf.FTI_INCLUDE_ATTRIBUTES) != 0));
        }

        @Override
        public String toString() {
            // Combines the subclass's toString with the index name, separated by a colon.
            return index.toString() + ": " + index.getName();
        }
    }
}
