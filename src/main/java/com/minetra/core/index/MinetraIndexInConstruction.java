/*
 * Persistent record for an index while it is being built. It stores the index, the root page of a
 * nodes-to-index tree in its second long value, and the root page of a backlog tree in its long
 * value. It reaches its IndexChangeLog through the session by its own page-slot. createForIndex
 * creates both trees, locks the owning library and seeds the nodes-to-index tree with one key per
 * document in its subtree, or per library child for metadata indexes. indexNext then drains
 * batches from the change log and adds each node to the index, while recordChange logs later ADD
 * and REMOVE edits. Static helpers build and decode the 18-byte keys, and getIndexObject gives a
 * read-only view of the index.
 */
package com.minetra.core.index;

import com.google.common.collect.ImmutableList;
import com.minetra.core.index.external.ReadOnlyMultiPathConfig;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.kernel.AbstractIndex;
import com.minetra.kernel.IndexChangeLog;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.util.Pair;
import com.minetra.dom.metadata.MetadataEntry;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Node;

public final class MinetraIndexInConstruction extends IndexNodeBase implements MinetraIndexInConstructionIf {
    /**
     * Key size of the nodes to index tree.
     */
    public static final int SEARCH_KEY_PAGE_OFFSET = 9;

    /**
     * Offset of the second long within a node or change key.
     */
    public static final int SEARCH_KEY_LSN_OFFSET = 9;

    /**
     * Number of documents yet to index for this index.
     */
    private Long numberOfDocumentsToIndex;

    /**
     * Creates an {@link MinetraIndexInConstruction} for an existing persisted index in construction
     */
    protected MinetraIndexInConstruction(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Creates an {@link MinetraIndexInConstruction} for an existing persisted index in construction
     */
    public static MinetraIndexInConstruction createInConstruction(Page page, int slot) {
        return new MinetraIndexInConstruction(page, slot);
    }


    public static MinetraIndexInConstruction createForIndex(DomLibrary owner, MinetraIndex index) {
        assert index != null;
        MinetraIndexInConstruction iic = createForOwner(owner);

        // Both root pages are stored before addSubtreeToIndex runs, because getNodesToIndexTree
        // reopens the tree from the second long value. The owner is locked before its subtree is
        // walked.
        iic.setIntValue(SEARCH_KEY_PAGE_OFFSET);
        iic.setIndex(index);
        long nodesToIndexRootPage = owner.getSession().createConcurrentIndex(owner.getSegmentRef(), SEARCH_KEY_PAGE_OFFSET, 16, false);
        iic.setSecondLongValue(nodesToIndexRootPage);
        long backLogRootPage = owner.getSession().createConcurrentIndex(owner.getSegmentRef(), SEARCH_KEY_PAGE_OFFSET, 16, false);
        iic.setLongValue(backLogRootPage);

        owner.lock(1);
        addSubtreeToIndex(iic.getNodesToIndexTree(), owner, isMetadataIndex(index));

        return iic;
    }

    /**
     * The walk is depth-first, with every child of a container visited before the container itself
     * gets a key. Catalogs are not descended into. A metadata index gets a key for every visited
     * child, libraries included, while other indexes get keys only for documents. Each key pairs
     * the node's page-slot with a fresh LSN and its node type.
     */
    private static void addSubtreeToIndex(AbstractIndex nodesToIndex, DomBasicLibraryChild libChild, boolean metadataIndex) {
        if (isContainerNode(libChild)) {
            for (DomBasicLibraryChild child : ((DomLibrary) libChild).getChildren()) addSubtreeToIndex(nodesToIndex, child, metadataIndex);
        }
        if (libChild instanceof DomDocument || metadataIndex) {
            long nextLSN = getNextLsn(libChild.getSession());//create a unique id out of LSN and node page/slot
            byte[] key = createNodeKey(libChild.getPageAndSlot(), nextLSN, (byte) libChild.getNodeType());
            nodesToIndex.putKeyBytes(key, SEARCH_KEY_PAGE_OFFSET);
        }
    }

    private static long getNextLsn(Session session) {
        // Each call draws the next LSN for this server's node name.
        return session.getNextLSN(session.getServer().getNodeName());
    }

    public static boolean isContainerNode(DomNode node) {
        return node instanceof DomLibrary && !(node instanceof com.minetra.dom.DomCatalog);
    }

    public static boolean isMetadataIndex(MinetraIndexIf index) {
        int type = index.getType();
        return type == MinetraIndexIf.METADATA_VALUE_INDEX || type == MinetraIndexIf.METADATA_FULL_TEXT_INDEX;
    }

    @Override
    public String getName() {
        return getIndex().getName();
    }

    @Override
    public void updateStatistics() {
        // The pending count is the nodes still to index plus the backlog entries, both counted by
        // the change log.
        numberOfDocumentsToIndex = countNodesToIndex() + countBacklog();
    }

    /**
     * Before the first full count the delta is dropped and a full recount is taken instead.
     * Afterwards the delta is added and the result clamped at zero, so 0 with delta -1 stays 0.
     */
    private void adjustPendingCount(long delta) {
        if (numberOfDocumentsToIndex == null) {
            updateStatistics();
        } else {
            numberOfDocumentsToIndex = numberOfDocumentsToIndex + delta;
            if (numberOfDocumentsToIndex < 0) numberOfDocumentsToIndex = 0l;
        }
    }

    @Override
    public long getNumberOfDocumentsToIndex() {
        // Computed lazily on first request.
        if (numberOfDocumentsToIndex == null)
            updateStatistics();
        return numberOfDocumentsToIndex;
    }

    /**
     * Indexes the 'n' next nodes.
     */
    @Override
    public void indexNext(int n) {
        MinetraIndex indexImpl = getIndex();
        assert indexImpl.getType() != MinetraIndexIf.LIBRARY_ID_INDEX && indexImpl.getType() != MinetraIndexIf.LIBRARY_NAME_INDEX;
        IndexChangeLog iicRef = getIndexInConstructionStore();
        // pendingChanges(n) returns a list whose first entry carries a count and whose other
        // entries are (page-slot, node type) pairs. The assert needs at least the count entry.
        List<Pair<Long, Byte>> nodesToIndex = iicRef.pendingChanges(n);
        assert nodesToIndex != null && !nodesToIndex.isEmpty();
        // the first entry holds the number of nodes still to index
        long nodesToIndexDelta = nodesToIndex.get(0).first;
        // A positive count replaces the cached total, and zero keeps the cached value.
        if (nodesToIndexDelta > 0l)
            numberOfDocumentsToIndex = nodesToIndexDelta;
        // process rest of list and perform index action
        for (int i = 1; i < nodesToIndex.size(); i++) {
            Pair<Long, Byte> nodeRecord = nodesToIndex.get(i);
            long pageSlot = nodeRecord.first;
            byte nodeType = nodeRecord.second;
            DomNode node;

            // Attribute nodes are rebuilt with createAttrByCPS and all other types with
            // createNodeByCPS.
            if (nodeType == Node.ATTRIBUTE_NODE) {
                node = DomNode.createAttrByCPS(getSession(), pageSlot);
            } else {
                node = DomNode.createNodeByCPS(getSession(), pageSlot, 0);
            }
            assert node != null;
            DomLibraryChild owner = node.getOwnerDomDocument();
            List<ElementIndexModifier> elementModifiers = ImmutableList.of();
            List<IndexChange> metadataModifiers = ImmutableList.of();
            // Only one of the two modifier lists is filled, depending on the index kind, and the
            // other stays empty. The casts need a MetadataIndex or an ElementIndexBase
            // respectively.
            if (isMetadataIndex(indexImpl)) {
                metadataModifiers = ImmutableList.of(((MetadataIndex) indexImpl).createChangeHandler(MinetraIndex.ChangeType.ADD));
            } else {
                elementModifiers = ImmutableList
                        .of(((ElementIndexBase) indexImpl).createModifier(node, MinetraIndex.ChangeType.ADD));
            }
            IndexUpdater.applyModifiers(owner, node, elementModifiers, metadataModifiers, MinetraIndex.ChangeType.ADD);
            // Each processed node lowers the cached count by one.
            adjustPendingCount(-1l);
        }
    }

    /**
     * Both element variants build an in-construction modifier bound to this record. This one
     * passes no metadata entry.
     */
    ElementIndexModifier getElementModifier(DomNode top, MinetraIndex.ChangeType change) {
        MinetraIndex index = getIndex();
        assert index instanceof ElementIndexBase;
        return ((ElementIndexBase) index).createModifierInConstruction(top, change, null, this);
    }

    ElementIndexModifier getElementModifierForEntry(DomNode top, MinetraIndex.ChangeType change, MetadataEntry entry) {
        MinetraIndex index = getIndex();
        assert index instanceof ElementIndexBase;
        return ((ElementIndexBase) index).createModifierInConstruction(top, change, entry, this);
    }

    /**
     * The metadata counterpart, handing this record to the change handler.
     */
    IndexChange getMetadataModifier(MinetraIndex.ChangeType change) {
        MinetraIndex index = getIndex();
        assert index instanceof MetadataIndex;
        return ((MetadataIndex) index).createChangeHandler(change, this);
    }

    /**
     * Only ADD and REMOVE can be recorded. Any other change type throws MinetraException with code
     * 2.
     */
    void recordChange(DomNode node, MinetraIndex.ChangeType change) {
        // Logs the node's page-slot, the mapped change and the node type byte to this index's
        // change log.
        IndexChangeLog iicRef = getIndexInConstructionStore();
        InConstructionChange iicChange = toInConstructionChange(change);
        iicRef.applyChange(node.getPageAndSlot(), iicChange, (byte) node.getNodeType());
    }

    /**
     * REMOVE_FROM_INDEX is never produced here. ADD maps to adding to the nodes-to-index set and
     * REMOVE to removing from it.
     */
    private static InConstructionChange toInConstructionChange(MinetraIndex.ChangeType change) {
        switch (change) {
            case ADD:
                return InConstructionChange.ADD_TO_NODES_TO_INDEX;
            case REMOVE:
                return InConstructionChange.REMOVE_FROM_NODES_TO_INDEX;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unsupported change type value: " + change);
        }
    }

    public long countBacklog() {
        // Counts backlog entries through the change log, passing true where hasNoRemainingChanges
        // passes false to the same call.
        IndexChangeLog iicRef = getIndexInConstructionStore();
        return iicRef.getBackLogCount(true);
    }

    /**
     * Checks whether the backlog is empty.
     */
    public boolean hasNoRemainingChanges() {
        IndexChangeLog iicRef = getIndexInConstructionStore();
        return iicRef.getBackLogCount(false) == 0l;

    }

    /**
     * The number of nodes still to index, from the change log.
     */
    public long countNodesToIndex() {
        IndexChangeLog iicRef = getIndexInConstructionStore();
        return iicRef.getNodesToIndexCount();
    }

    public boolean hasNoPendingNodes() {
        return countNodesToIndex() == 0l;
    }

    /**
     * Equals SEARCH_KEY_PAGE_OFFSET, the key size both trees were created with.
     */
    public static int getNodeKeyLength() {
        return 9;
    }

    void clearIndex() {
        //explicit removal of references
        setIndex(null);
    }

    /**
     * Teardown runs in order. The change log is released, then the index is deleted if one is
     * still attached. Next, every page of both trees is freed while this record's root pointers
     * can still be read. Only then is the record itself deleted.
     */
    void deleteInConstruction() {
        IndexChangeLog iicRef = getIndexInConstructionStore();
        iicRef.release();
        MinetraIndex impl = getIndex();
        if (impl != null) impl.deleteIndex();
        releasePages(getNodesToIndexTree());
        releasePages(getBacklogTree());
        super.deletePersistentObject();
    }

    /** Releases every page of the given tree. */
    private void releasePages(AbstractIndex tree) {
        for (Long pageid : tree.getPageIds()) {
            getSession().releasePage(pageid);
        }
    }

    public AbstractIndex getNodesToIndexTree() {
        // Each call reopens the tree from the root page stored in this record.
        return getSession().getConcurrentIndex(getSecondLongValue(), false);
    }

    public AbstractIndex getBacklogTree() {
        return getSession().getConcurrentIndex(getLongValue(), false);
    }

    public IndexChangeLog getIndexInConstructionStore() {
        // The change log is looked up by this record's own page-slot.
        return getSession().getIndexInConstruction(getPageAndSlot());
    }

    /**
     * Creates a seach key for searching all keys on one page.
     *
     * @param pageSlot page-slot of the page to search
     *
     * @return a search key to find whether the page is in the nodes to index tree
     */
    public static byte[] createPageSearchKey(long pageSlot) {
        return IndexBase.createSearchKey(pageSlot, pageSlot);
    }

    /**
     * Creates a key to distinctively identify changes on nodes in the update log.
     * The given lsn of the change will be used as the sequential identifier.
     *
     * @param pageSlot    page-slot of the stored node
     * @param lsn         sequential identifier of the update being recorded
     * @param nodeType    the type of stored node
     *
     */
    public static byte[] createNodeKey(long pageSlot, long lsn, byte nodeType) {
        // The layout is the packed page-slot from offset 0, the LSN as a long at 9 and the encoded
        // node type at 17, so the page-slot leads the key.
        byte[] searchKey = new byte[SEARCH_KEY_LSN_OFFSET + 9];
        IndexBase.packKeyOfObject(searchKey, 0, pageSlot, 2);
        Page.writeLong(searchKey, SEARCH_KEY_LSN_OFFSET, lsn);
        Page.writeByte(searchKey, SEARCH_KEY_LSN_OFFSET + 8, encodeNodeType(nodeType));
        return searchKey;
    }

    /**
     * Creates a key to slot in IndexChangeLog
     *
     * @param key a key extracted from the log that has value of a slot location
     *
     */
    public static byte[] createSlotSearchKey(long key) {
        byte[] searchKey = new byte[8];
        // Holds only the packed value in 8 bytes, with no LSN or type part.
        IndexBase.packKeyOfObject(searchKey, 0, key, 2);
        return searchKey;
    }

    /**
     * Same 18-byte shape as createNodeKey, but with the LSN first and the page-slot second. Its
     * last byte carries both the change and the node type.
     */
    public static byte[] createChangeKey(long lsn, long pageAndSlot, InConstructionChange change, byte nodeType) {
        byte[] searchKey = new byte[SEARCH_KEY_LSN_OFFSET + 9];
        byte encodedChangeAndType = encodeChangeAndType(change, nodeType);
        IndexBase.packKeyOfObject(searchKey, 0, lsn, 2);
        Page.writeLong(searchKey, SEARCH_KEY_LSN_OFFSET, pageAndSlot);
        Page.writeByte(searchKey, SEARCH_KEY_LSN_OFFSET + 8, encodedChangeAndType);
        return searchKey;
    }

    public static byte encodeChangeAndType(InConstructionChange change, byte nodeType) {
        // Node types from -32 to 31 are kept and any other value becomes 1. The type is shifted
        // left two bits and the change code fills the low two. An attribute (type 2) with ADD (3)
        // gives 2<<2|3 = 11 before encodeTextLength.
        byte keyNodeType = (byte) (nodeType >> 5);//get first 3 bits
        if (keyNodeType > 0 || keyNodeType < -1)
            keyNodeType = 1;
        else
            keyNodeType = nodeType;
        int encodedValue = (keyNodeType << 2) | change.byteValue();
        return (byte) IndexBase.encodeTextLength(encodedValue);
    }

    public static byte encodeNodeType(byte nodeType) {
        // Same type filtering as encodeChangeAndType, without change bits.
        byte keyNodeType = (byte) (nodeType >> 5);//get first 3 bits
        if (keyNodeType > 0 || keyNodeType < -1)
            keyNodeType = 1;
        else
            keyNodeType = nodeType;
        return (byte) IndexBase.encodeTextLength(keyNodeType);
    }

    public static byte decodeNodeType(int i) {
        // Reads bits 2 to 7 of the packed value, so 11 gives type 2.
        return (byte) ((i >> 2 ) & 63);
    }

    public static InConstructionChange decodeChange(int i) {
        // Reads the low two bits, so 11 gives code 3, ADD_TO_NODES_TO_INDEX. A value of 0 makes
        // fromCode throw.
        return InConstructionChange.fromCode(i & 3);
    }

    @Override
    public MinetraIndexIf getIndexObject() {
        // The view captures the index held at call time and forwards the descriptive getters to
        // it. It always reports keys as sorted and wraps the multi-path configuration read-only.
        // Every query, mutation, lock and session method throws UnsupportedOperationException.
        final MinetraIndex index = getIndex();
        return new MinetraIndexIf() {

            @Override
            public Date getCreated() {
                return index.getCreated();
            }

            @Override
            public String getDescription() {
                return index.getDescription();
            }

            @Override
            public Date getLastModified() {
                return index.getLastModified();
            }

            @Override
            public String getName() {
                return index.getName();
            }

            @Override
            public int getType() {
                return index.getType();
            }

            @Override
            public int getOptions() {
                return index.getOptions();
            }

            @Override
            public boolean isKeySorted() {
                return true;
            }

            @Override
            public String getElementURI() {
                return index.getElementURI();
            }

            @Override
            public String getElementName() {
                return index.getElementName();
            }

            @Override
            public String getAttributeURI() {
                return index.getAttributeURI();
            }

            @Override
            public String getAttributeName() {
                return index.getAttributeName();
            }

            @Override
            public String[] getSelectedElementIndexNames() {
                return index.getSelectedElementIndexNames();
            }

            @Override
            public String getMetadataKeyName() {
                return index.getMetadataKeyName();
            }

            @Override
            public String getAnalyzerClassName() {
                return index.getAnalyzerClassName();
            }

            @Override
            public String getPathIndexPath() {
                return index.getPathIndexPath();
            }

            @Override
            public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration() {
                return new ReadOnlyMultiPathConfig(index.getMultiPathIndexConfiguration());
            }

            @Override
            public long getStoragePages() {
                return index.getStoragePages();
            }

            @Override
            public boolean isCorrupt() {
                return index.isCorrupt();
            }

            @Override
            public boolean hasVersionInfo() {
                return index.hasVersionInfo();
            }

            @Override
            public void rebuildIndex() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void updateStatistics() {
                throw new UnsupportedOperationException();
            }

            @Override
            public MinetraAuthorityIf getAuthority() {
                throw new UnsupportedOperationException();
            }

            @Override
            public MinetraIndexKeyIteratorIf getKeys() {
                throw new UnsupportedOperationException();
            }

            @Override
            public MinetraIndexKeyIteratorIf getKeysFrom(Object key) {
                throw new UnsupportedOperationException();
            }

            @Override
            public MinetraIndexKeyIteratorIf getKeysDescending() {
                throw new UnsupportedOperationException();
            }

            @Override
            public MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key) {
                throw new UnsupportedOperationException();
            }

            @Override
            public MinetraNodeIteratorIf getNodesByKey(Object key) {
                throw new UnsupportedOperationException();
            }

            @Override
            public MinetraNodeIteratorIf getNodesByKey(Object key, int lockType) {
                throw new UnsupportedOperationException();
            }

            @Override
            public MinetraNodeIf getNodeByKey(Object key) {
                throw new UnsupportedOperationException();
            }

            @Override
            public MinetraNodeIf getNodeByKey(Object key, int lockType) {
                throw new UnsupportedOperationException();
            }

            @Override
            public MinetraUserIf getOwner() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setDescription(String description) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setName(String name) {
                throw new UnsupportedOperationException();
            }

            @Override
            public MinetraSessionIf getSession() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void lock(int mode) {
                throw new UnsupportedOperationException();
            }

            @Override
            public long getLockingContextId() {
                throw new UnsupportedOperationException();
            }

            @Override
            public MinetraSegmentIf getSegment() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setDateRestriction(Date dateStart, Date dateEnd) {
                throw new UnsupportedOperationException();
            }
        };
    }

    public enum InConstructionChange {

        /**
         * The codes fit in two bits, so encodeChangeAndType can share one byte between them and
         * the node type.
         */
        ADD_TO_NODES_TO_INDEX(3), REMOVE_FROM_NODES_TO_INDEX(2), REMOVE_FROM_INDEX(1);

        private final int code;

        InConstructionChange(int value) {
            code = value;
        }

        public int intValue() {
            return code;
        }

        public byte byteValue() {
            return (byte) code;
        }

        /**
         * Inverse of intValue. Any other code, including 0, throws.
         */
        public static InConstructionChange fromCode(int code) {
            switch (code) {
                case 1:
                    return REMOVE_FROM_INDEX;
                case 2:
                    return REMOVE_FROM_NODES_TO_INDEX;
                case 3:
                    return ADD_TO_NODES_TO_INDEX;
                default:
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unsupported change type value: " + code);
            }
        }
    }


}
