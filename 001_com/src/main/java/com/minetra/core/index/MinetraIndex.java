/*
 * Abstract index node that fronts an IndexBase. attach builds a concurrent, B-tree, compressed
 * B-tree or external base from the option bits and the plugin, then hands it to the subclass
 * through setIndex. Lookups, statistics, locking and metadata then delegate to getIndexBase.
 * Writes (insert, remove, statistics update) go through selectIndexBase, which picks the rebuild
 * base for normal indexes and the live base for concurrent ones. Subclasses supply the options
 * value, type, type name, key type, flags and an IndexSpec through createFrom. The nested
 * IndexDescriptor turns an index into a DOM element and compares indexes by their defining
 * properties.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.core.index.fts.TokenSource2;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedOrderByClauseIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.util.Date;
import java.util.List;

/**
 * Base class for indexes that are backed by an {@link IndexBase}.
 */
public abstract class MinetraIndex extends AbstractIndex {

    /**
     * Enumeration for the type of change in the index.
     */
    public static enum ChangeType {
        /**
         * applyPosting inserts only for ADD; any other value, including null, makes it remove.
         */
        ADD, REMOVE
    }

    /** Constructor. */
    MinetraIndex(Page page, int slot) {
        // Binds the index node to its page and slot storage location through the superclass.
        super(page, slot);
    }

    /**
     * Special type-specific loading function
     */
    public static final MinetraIndex loadTyped(Page page, int slot, int type) {
        // This throws ClassCastException if the created index is not an MinetraIndex.
        MinetraIndex index = (MinetraIndex) MinetraIndex.create(page, slot, type);
        return index;
    }
    
    /**
     * Special type-specific loading function
     */
    public static final MinetraIndex load2(Page page, int slot) {
        // Loads without a type code and casts the result, failing with ClassCastException when the
        // stored index is not a MinetraIndex.
        MinetraIndex index = (MinetraIndex) MinetraIndex.load(page, slot);
        return index;
    }
    


    /**
     * Reports the implementation type of the attached base, which reflects the kind of base attach
     * built rather than this node's own type.
     */
    public int getImplementationType() {
        return getIndexBase().getImplementationType();
    }

    /**
     * Live base used for lookups, statistics and metadata, and for writes when the concurrent
     * option is set.
     */
    public abstract IndexBase getIndexBase();

    
    // ************************************************************************************************************ //
    // **************************************** Implementation of AbstractIndex interface ***************************** //

    /**
     * Creates the index base for this <code>Index</code> in the given segment and attaches it.
     */
    @Override
    final void attach(final SegmentBackedNode context, SegmentBase segment, MinetraExternalIndexConfigurationIf plugin) {
        // Detaching first means a repeated attach starts from no base before a new one is created
        // below.
        detach(context);

        // Subclass hooks decide the base layout: the key type, whether entries carry a token
        // position or a text length, and the option bits tested below.
        int keytype = getKeyType();
        boolean hasPosition = hasPosition();
        boolean hasTextLength = hasTextLength();
        int options = getOptions();
        IndexBase index;

        // Only non-library contexts of node type 201 get prepareForIndexing, and the cast assumes
        // such a node is a DomLibrary.
        if (!(this instanceof LibraryIndex)) {
            short type = context.getNodeType();
            if (type == 201) {
                ((DomLibrary) context).prepareForIndexing();
            }
        }

        // Bit 0x10 selects a concurrent base. It cannot be combined with an external plugin or
        // with the compressed bit 0x20, and both combinations throw before anything is created.
        if ((options & 0x10) != 0) {
            // concurrent index
            if (plugin != null) {
                throw new UnsupportedOperationException("External concurrent indexes are not supported");
            }

            if ((options & 0x20) != 0) {
                throw new UnsupportedOperationException("Compressed concurrent indexes not yet supported");
            }
            index = ConcurrentIndex.create(
                    context,
                    segment,
                    keytype,
                    hasPosition,
                    hasTextLength,
                    options
            );
        } else {
            // Without a plugin, bit 0x20 chooses a compressed B-tree over a plain one, and either
            // is given this node as owner.
            if (plugin == null) {
                if ((options & 0x20) == 0) {
                    BTreeIndex btreeIndex = BTreeIndex.create(segment, keytype, hasPosition, hasTextLength);
                    btreeIndex.setOwner(this);
                    index = btreeIndex;
                } else {
                    CompressedBTreeIndex btreeIndex = CompressedBTreeIndex.create(segment, keytype, hasPosition, hasTextLength);
                    btreeIndex.setOwner(this);
                    index = btreeIndex;
                }
            } else {
                /* The compressed option isn't valid for external indexes */
                if ((options & 0x20) != 0) {
                    throw new UnsupportedOperationException("External indexes cannot be set as COMPRESSED");
                }

                // External bases reject the compressed bit. They receive this node both as a
                // creation argument and as owner.
                assert plugin instanceof MinetraMultiPathConfiguration;
                ExternalIndex externalIndex = ExternalIndex.createIndex(context, segment, keytype, plugin, this);
                externalIndex.setOwner(this);
                index = externalIndex;
            }
        }

        // The subclass decides where the new base is kept.
        setIndex(index);

        // Only key type 12 gets a key type list, taken from the path index spec. getPathIndexSpec
        // yields null unless createFrom is overridden.
        if (keytype == 12) {
            PathIndexSpec pathIndexSpec = getPathIndexSpec();
            index.setKeyTypeList(pathIndexSpec);
        }
    }



    abstract void setIndex(IndexBase index);
    
    /**
     * Base that normal, non-concurrent indexes write to, as chosen by selectIndexBase.
     */
    abstract IndexBase getIndexBaseForRebuild();

    /**
     * Default key type 0; attach passes it to the base and compares it with 12 to decide on a path
     * spec.
     */
    int getKeyType() {
        return 0;
    }

    // ************************************************************************************************************ //
    // ************************************************** Optimization ******************************************** //
    // ************************************************************************************************************ //

    public void optimizeExternally(final List<ExternallyOptimizedConditionIf> conditions, 
                                   final List<ExternallyOptimizedOrderByClauseIf> orderByClauses, 
                                   ExternalOptimizerDebugIf optimizerDebug) {
        // Always throws at this level; only an override can optimize conditions externally.
        throw new UnsupportedOperationException("not an external index");
    }

    public FullTextResults externalSearch(final List<ExternallyOptimizableConditionIf> conditions,
                                          List<OrderByClauseIf> clauses, 
                                          List<List<PathStep>> indexPathsValues,
                                          int resultsWindowSize, 
                                          ExternalOptimizerDebugIf debug, 
                                          boolean needParallelism, 
                                          boolean orderByScore) {
        
        // Likewise throws unless a subclass overrides it.
        throw new UnsupportedOperationException("not an external index");
    }

    // ************************************************************************************************************ //
    // ************************************************** IndexSpec *********************************************** //
    // ************************************************************************************************************ //
    
    /**
     * Returns the <code>IndexSpec</code> for this <code>Index</code>.
     */
    public <T extends IndexSpec<T>> T createFrom(IndexSpecFactory<T> factory) {
        // This version produces no spec, so getPathIndexSpec and the key type 12 branch of attach
        // depend on an override.
        return null;
    }
    
    /**
     * Returns the <code>PathIndexSpec</code> for this path <code>Index</code>.
     */
    public final PathIndexSpec getPathIndexSpec() {
        return createFrom(PathIndexSpec.FACTORY);
    }



    // ************************************************************************************************************ //
    // ************************************************** Statistics  ********************************************* //
    // ************************************************************************************************************ //

    /**
     * Returns the number of keys in the index as counted by the index base.
     */
    public final long countNumberOfKeys() {
        // Asks the base to count, unlike getNumberOfKeys, which may report -1 when statistics are
        // missing.
        return getIndexBase().countNumberOfKeys();
    }

    /**
     * Returns the total number of keys in the index, or '-1' if the statistics are not available.
     */
    public final long getNumberOfKeys() {
        return getIndexBase().getNumberOfKeys();
    }

    /**
     * Returns the count of nodes referenced from this index.
     * @return the count of nodes or '-1' if the statistics are not available.
     */
    public final long getNumberOfNodes() {
        return getIndexBase().getNumberOfNodes();
    }

    /**
     * Returns the number of indexed nodes for this index.
     */
    @Override
    public final long getNumberOfIndexedNodes() {
        return getIndexBase().getNumberOfIndexedNodes();
    }

    /**
     * Returns a new, empty statistics object.
     */
    public final IndexStatistics newStatistics() {
        return new IndexStatistics();
    }

    /**
     * Fills the given statistics with the number of keys, number of nodes and nodes-per-key ratio, unless it already
     * has statistics.
     */
    public final void populateStatistics(IndexStatistics is) {
        // An already populated object is left untouched, so repeated calls cannot overwrite it.
        if (is.hasStatistics()) {
            return;
        }

        // Prefers the indexed-node count and falls back to the referenced-node count when that is
        // -1; the fallback itself may still be -1.
        long numNodes = getNumberOfIndexedNodes();
        if (numNodes == -1) {
            numNodes = getNumberOfNodes();
        }

        is.setNumberOfKeys(getNumberOfKeys());
        is.setNumberOfNodes(numNodes);
        // The ratio comes from getAverageNodesPerKey, which turns missing statistics into
        // Double.MAX_VALUE.
        is.setNodesPerKeyRatio(getAverageNodesPerKey());
    }

    public boolean isExternallyOptimized() {
        return false;
    }


    // ************************************************************************************************************ //
    // ************************************************* Flags  *************************************************** //
    // ************************************************************************************************************ //

    boolean hasPosition() {
        return false;
    }

    public boolean isFullTextIndex() {
        return false;
    }

    boolean hasTextLength() {
        return false;
    }

    /**
     * @return true if the unique option is set.
     */
    final boolean isUniqueOption() {
        // Bit 4 of the options. It is also written as the unique attribute by IndexDescriptor and
        // passed to the base's add and getCreator.
        return (getOptions() & 4) != 0;
    }


    // ************************************************************************************************************ //
    // ************************************************* Inserting  *********************************************** //
    // ************************************************************************************************************ //

    private IndexBase selectIndexBase() {
        // Normal indexes write into the rebuild base and concurrent ones (bit 0x10) into the live
        // base. Inserts, removals, statistics updates and isOrdered all route through here.
        if ((getOptions() & 0x10) == 0) {
            // normal index
            return getIndexBaseForRebuild();
        } else {
            // concurrent index
            return getIndexBase();
        }
    }
    

    final void insertPosting(final CompositePostingInternal tree, final long value) {
        // Entries added this way carry a text length of 0.
        insertPosting(tree, value, 0);
    }

    final void insertPosting(final CompositePostingInternal tree, final long value, final int textLength) {
        // Passes the unique option, and false as the last flag, to the selected base's add.
        selectIndexBase().add(tree, value, textLength, isUniqueOption(), false);
    }

    /**
     * Delete the given node with the given key from the index.
     *
     * @param tree   The key value.
     * @param value The node to delete.
     */
    public final void removePosting(final CompositePostingInternal tree, final long value) {
        // Removal without a text length uses 0, matching the two-argument insertPosting.
        remove(tree, value, 0);
    }

    /**
     * Delete the given node with the given key from the index.
     *
     * @param tree   The key value.
     * @param value The node to delete.
     */
    final void remove(final CompositePostingInternal tree, final long value, final int textLength) {
        selectIndexBase().remove(tree, value, textLength);
    }




    final void applyPosting(final CompositePostingInternal tree, final long value, final ChangeType add) {
        applyPosting(tree, value, 0, add);
    }

    public final void applyPosting(final CompositePostingInternal tree, final long value, final int textLength, final ChangeType add) {
        if (add == ChangeType.ADD) {
            insertPosting(tree, value, textLength);
        } else {
            remove(tree, value, textLength);
        }
    }

    // ************************************************************************************************************ //
    // ************************************************** Search  ************************************************* //
    // ************************************************************************************************************ //

    abstract int getOptionsValue();

    @Override
    public int getOptions() {
        // Options come from the subclass's stored value, so every bit test in this class reads the
        // same number.
        return getOptionsValue();
    }

    @Override
    public abstract int getType();
    
    @Override
    public abstract String toString();

    final IndexBuilder createBuilder(final MemoryBudgetCache cache) {
        // The builder gets the unique flag and whether option bit 8 is set.
        return getIndexBase().getCreator(cache, isUniqueOption(), (getOptions() & 8) != 0);
    }

    @Override
    IndexIterator lookupRange(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending) {
        // Bounds, prefix flags, exclusivity and direction are forwarded unchanged to the base.
        return getIndexBase().getKeysInRange(start, end, startPrefix, endPrefix, startExclusive, endExclusive, descending);
    }

    List<Pair<Long, Object>> getReferencesToSegment(SegmentBase segment) {
        return getIndexBase().getReferencesToSegment(segment);
    }

    /**
     * Looks up the given key in the index base.
     */
    @Override
    public IndexCursor2 lookup(Object key, int lockType) {
        return getIndexBase().lookup(key, lockType);
    }

    /**
     * Runs a full text query against the index base.
     */
    public final FullTextResults fullTextSearch(TokenSource2 query, List<?> fixedKeys, int ftiIndex, Predicate<Object> filter,
            List<List<PathStep>> indexPathsValues) {
        // Always passes -1 as the final base argument.
        return getIndexBase().fullTextSearch(query, fixedKeys, ftiIndex, filter, indexPathsValues, -1);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isKeySorted() {
        return true;
    }

    // ************************************************************************************************************ //
    // *********************************************** Auxiliary  ************************************************* //
    // ************************************************************************************************************ //

    final void appendQuoted(StringBuilder sb, String str) {
        // Null is written bare so it stays distinct from a quoted string; for example abc is
        // appended as "abc".
        if (str == null) {
            sb.append("null");
        } else {
            sb.append("\"");
            sb.append(str);
            sb.append("\"");
        }
    }

    @Override
    boolean isOrdered() {

        // As a side effect, this prepares the selected base for rebuild with the current options;
        // the answer is always false.
        IndexBase ib = selectIndexBase();
        ib.prepareForRebuild(getOptions());

        return false;
    }

    // ************************************************************************************************************ //
    // ************************************** Required for rebuilding  ******************************************** //
    // ************************************************************************************************************ //

    @Override
    public void updateStatistics() {
        // Updates the same base that writes go to, so a normal index refreshes its rebuild base.
        selectIndexBase().updateStatistics();
    }

    @Override
    public final long getStoragePages() {
        return getIndexBase().getStoragePages();
    }

    @Override
    void delete() {
        // Releases the base's storage for this owner before the superclass deletes the node
        // itself.
        getIndexBase().deleteIndexBase(this);
        super.delete();
    }

    @Override
    void collectPages(BasicPagesList dbPagesList) {
        // Pages are tagged with an owner description such as index name='idx1', so page reports
        // can attribute them.
        getIndexBase().markIndexBasePagesList(dbPagesList, getPagesOwnerDescription());
    }

    @Override
    boolean accept(ReportPrinter pw) {
        // Checks page ownership against the same description that collectPages uses to mark them.
        return getIndexBase().checkIndexBasePagesOwner(pw, getPagesOwnerDescription());
    }

    private String getPagesOwnerDescription() {
        return "index name='" + getName() + "'";
    }

    @Override
    public void lock(int mode) {
        getIndexBase().lockOwner(mode);
    }

    @Override
    public long getLockingContextId() {
        return getIndexBase().getLockingContextId();
    }

    @Override
    public MinetraSegmentIf getSegment() {
        // Segment, authority, dates and owner all come from the base, not from this node.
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
     * Zero keys yields 0, and missing statistics (-1 for keys or nodes) yield Double.MAX_VALUE.
     * Otherwise, for example, 50 nodes over 10 keys gives 5.0.
     */
    public double getAverageNodesPerKey() {
        long nkeys = getNumberOfKeys();
        if (nkeys == 0) {
            return 0;
        }
        if (nkeys == -1) {
            return Double.MAX_VALUE;
        }

        long nnodes = getNumberOfNodes();
        if (nnodes == -1) {
            return Double.MAX_VALUE;
        }

        return (double) nnodes / (double) nkeys;
    }

    public static String nameFromType(int type) {
        // Maps a type code to its XML Schema name; for example 256 gives xs:int. Codes not listed
        // return unexpected type rather than throwing.
        switch (type) {
            case 0:
                return "xs:string";
            case 256:
                return "xs:int";
            case 512:
                return "xs:long";
            case 768:
                return "xs:float";
            case 1024:
                return "xs:double";
            case 1280:
                return "xs:dateTime";
            case 1536:
                return "xs:date";
            case 1792:
                return "xs:time";
            case 3328:
                return "xs:yearMonthDuration";
            case 3584:
                return "xs:dayTimeDuration";
            default:
                return "unexpected type";
        }
    }


    public MinetraExternalIndexIf.OrderedBy getOrdering() {
        return getIndexBase().getOrdering();
    }
    
    public String getOrderingName() {
        MinetraExternalIndexIf.OrderedBy orderedBy = getOrdering();
        // The name is the toString of the ordering value reported by the base.
        return orderedBy.toString();
    }


    public boolean checkConsistency(ReportPrinter pw, boolean checkIndexInOneCall, boolean basicCheck) {
        boolean result = true;
        
        // Any Throwable from the base check, errors included, is printed with its stack trace and
        // turned into a false result.
        try {
            result = getIndexBase().checkIndexConsistency(getDefaultTypes(), pw, getName(), getOptions(), checkIndexInOneCall, basicCheck);
        } catch(Throwable t) {
            pw.println("exception happened during index : '" + getName() + "' consistency check : " + t);
            pw.printStackTrace(t);
            
            result = false;
        }

        return result;
    }
    
    
    
    
    /**
     * Inserts a posting keyed corrupted-key whose value is -1, through the same write path as real
     * entries.
     */
    public void corruptKey() {
        CompositePostingInternal key = createPosting("corrupted-key");
        insertPosting(key, -1L);
    }
    
    public void corruptKey2() {
        // get 'library' root node
        DomLibrary rootLib = getSession().getDatabase().getRoot();

        long pageid = rootLib.getPageid();
        int slot = rootLib.getSlot();
        
        // The value is derived from the root library node's page id and slot, so the entry refers
        // to that node under the key corrupted-key2.
        long ps = getPSFromPageidAndSlot(pageid, slot);
        
        CompositePostingInternal key = createPosting("corrupted-key2");
        insertPosting(key, ps);
    }
    
    public void corruptKeyOffset() {
        // get 'library' root node
        DomLibrary rootLib = getSession().getDatabase().getRoot();

        long pageid = rootLib.getPageid();
        // The slot is offset by 19 from the root library node's slot, so the value refers to a
        // different slot on the same page.
        int slot = rootLib.getSlot() + 19;

        long ps = getPSFromPageidAndSlot(pageid, slot);
        
        CompositePostingInternal key = createPosting("corrupted-key2");
        insertPosting(key, ps);
    }
    
    public void corruptLeafPageNextLink(boolean checkNextLink) {
        getIndexBase().corruptLeafPageNextLink(checkNextLink);
    }
    
    public void corruptPositionsInfo() {
        getIndexBase().corruptPositionsInfo();
    }
    
    
    @Override
    public boolean isCorrupt() {
        return getIndexBase().isCorrupt();
    }


    public void addIndex(AbstractIndex indexBase) {
        getIndexBase().addIndex(indexBase);
    }

    @Override
    public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration() {
        // No multi-path configuration at this level, so this returns null.
        return null;
    }

    /**
     * Element provider describing an index. Equality compares type, options, element and attribute
     * names and URIs and analyzer class. The hash uses only type and options, so equal descriptors
     * always hash alike.
     */
    static class IndexDescriptor implements ElementProvider {
        private final MinetraIndex index;
        private Integer cachedHash;
        
        protected IndexDescriptor(MinetraIndex index) {
            this.index = index;
        }
        
        protected MinetraIndex getIndex() {
            return index;
        }
        
        @Override
        public int hashCode() {
            // The hash is computed once and cached; for example type 3 with options 4 gives 31 * 3
            // + 4 = 97.
            if (cachedHash == null) {
                cachedHash = computeHash();
            }
            return cachedHash;
        }

        @Override
        public boolean equals(Object o) {
            // The instanceof test also rejects null.
            if (! (o instanceof IndexDescriptor)) {
                return false;
            }
            IndexDescriptor other = (IndexDescriptor)o;
            List<Object> thisCharacteristicVector = getCharacteristicVector();
            List<Object> otherCharacteristicVector = other.getCharacteristicVector();
            return thisCharacteristicVector.equals(otherCharacteristicVector);
        }

        /**
         * Order matters because equals compares these lists element by element; null names compare
         * equal to null.
         */
        protected List<Object> getCharacteristicVector() {
            List<Object> vector = Lists.newArrayList();
            vector.add(index.getType());
            vector.add(index.getOptions());
            vector.add(index.getElementURI());
            vector.add(index.getElementName());
            vector.add(index.getAttributeURI());
            vector.add(index.getAttributeName());
            vector.add(index.getAnalyzerClassName());
            return vector;
        }
        
        private int computeHash() {
            int hash = 31 * index.getType() + index.getOptions();
            return hash;
        }
        
        @Override
        public MinetraElementIf elementFor(MinetraDocumentIf doc) {
            // The element is named after the subclass's type name, and writeAttributes then fills
            // it in.
            MinetraElementIf elem = doc.createElement(index.getTypeName());
            writeAttributes(elem);
            return elem;
        }

        protected void writeAttributes(MinetraElementIf elem) {
            int options = index.getOptions();
            
            elem.setAttribute("name", index.getName());
            // Option bits 0x10, 0x20 and 4 are always written as true or false strings. The names,
            // URIs and analyzer are written only when non-null.
            elem.setAttribute("concurrent", String.valueOf((options & 0x10) != 0));
            elem.setAttribute("compressed", String.valueOf((options & 0x20) != 0));
            elem.setAttribute("unique", String.valueOf((options & 4) != 0));

            if (index.getElementURI() != null) {
                elem.setAttribute("elementURI", index.getElementURI());
            }
            if (index.getElementName() != null) {
                elem.setAttribute("elementName", index.getElementName());
            }
            if (index.getAttributeURI() != null) {
                elem.setAttribute("attributeURI", index.getAttributeURI());
            }
            if (index.getAttributeName() != null) {
                elem.setAttribute("attributeName", index.getAttributeName());
            }
            if (index.getAnalyzerClassName() != null) {
                elem.setAttribute("analyzer", index.getAnalyzerClassName());
            }
        }

        protected void writeFlags(MinetraElementIf elem) {
            int options = index.getOptions();

            // Each full-text option bit becomes a true or false attribute, so every one of these
            // attributes appears whether or not its bit is set.
            elem.setAttribute("includestartendtokens", String.valueOf((options & 0x10000000) != 0));
            elem.setAttribute("alltext", String.valueOf((options & 0x100000) != 0));
            elem.setAttribute("supportphrases", String.valueOf((options & 0x400000) != 0));
            elem.setAttribute("supportscoring", String.valueOf((options & 0x2000000) != 0));
            elem.setAttribute("supportprefixwildcard", String.valueOf((options & 0x1000000) != 0));
            elem.setAttribute("stopwords", String.valueOf((options & 0x40000000) != 0));
            elem.setAttribute("lowercase", String.valueOf((options & 0x20000000) != 0));
            elem.setAttribute("includeattributes", String.valueOf((options & 0x200000) != 0));
        }

        @Override
        public String toString() {
            return index.toString() + ": " + index.getName();
        }
    }

    @Override
    public boolean isUnique() {
        return true;
    }


    @Override
    public ElementProvider getElementProvider() {
        // A new descriptor is made per call. Because equality is by content, separate descriptors
        // of the same index compare equal.
        return new IndexDescriptor(this);
    }

    /**
     * Element name used by IndexDescriptor.elementFor.
     */
    abstract String getTypeName();
}
