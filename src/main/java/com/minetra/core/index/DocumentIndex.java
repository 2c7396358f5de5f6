/*
 * Maintains a document index over three B-trees made by initIndex. The first maps key strings to
 * node page-and-slot numbers, the second maps each document to its last-modified time, and the
 * third maps a document-and-key pair to nodes. indexDocument loads a node filter class by name,
 * walks the document and adds every non-empty key the filter returns to the first and third trees;
 * removeDocument reads the third tree to undo those entries. Lookups, locking, ownership and dates
 * all go through the first tree.
 */
package com.minetra.core.index;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexNodeFilterIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_3_0.NodeTreeWalker;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

final class DocumentIndex extends IndexDefinition implements MinetraCCIndexIf { 

    DocumentIndex(Page page, int slot) {
        super(page, slot);
    }

    public static DocumentIndex create(SegmentBackedNode context, String nodeFilterClassName, String name) {
        // Stores the node filter class name with the definition; createNodeFilter reads it back on
        // each indexing call.
        DocumentIndex index = create(context, 7, name, nodeFilterClassName);
        index.attach(context, null);
        return index;
    }

    private BTreeIndex createSubIndex(SegmentBase segment, int keytype) {
        BTreeIndex index = BTreeIndex.create(segment, keytype);
        // Links each sub-tree back to this definition.
        index.setIndex(this);
        return index;
    }

    @Override
    void initIndex(SegmentBackedNode context, SegmentBase segment, MinetraExternalIndexConfigurationIf plugin) {
        assert plugin == null;
        // The order of the three calls fixes which tree is first, second and third, roles that
        // every other method relies on.
        detach(context);
        setFirstRef(createSubIndex(segment, 0));
        setSecondRef(createSubIndex(segment, 5));
        setThirdRef(createSubIndex(segment, 6));
    }

    @Override
    public int getOptions() {
        return 0;
    }

    @Override
    public DomNode findNode(long ps, int lockType) {
        return DomNode.createNodeByCPS(getSession(), ps, lockType);
    }

    @Override
    public IndexIterator lookupRange(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending) {
        // Range and single-key lookups search only the key-to-node tree.
        return getFirstRef().getKeysInRange(start, end, startPrefix, endPrefix, startExclusive, endExclusive, descending);
    }

    @Override
    public IndexCursor2 lookup(Object key, int lockType) {
        return getFirstRef().lookup(key, lockType);
    }

    @Override
    public boolean indexDocument(Document document) {
        return indexDocument(document, null);
    }

    /**
     * Composite key of the third tree. removeDocument relies on all entries for one document being
     * contiguous and reachable by starting a range at that document with an empty string.
     */
    static class DocumentKey {
        DomDocument document;
        String string;
    }

    private MinetraIndexNodeFilterIf createNodeFilter(ClassLoader cl) {
        String nodeFilterClassName = getNodeFilterClassName();
        try {
            Class<?> filterClass;
            // Without a class loader the session resolves the class; otherwise it is loaded and
            // initialised through the given loader. The class needs an accessible no-argument
            // constructor, and each reflection failure is rethrown as a MinetraException with its
            // own code, the missing-class case also carrying the class name.
            if (cl == null) {
                filterClass = getSession().classForName(nodeFilterClassName);
            } else {
                filterClass = Class.forName(nodeFilterClassName, true, cl);
            }
            return (MinetraIndexNodeFilterIf) filterClass.newInstance();
        } catch (ClassNotFoundException e) {
            throw new MinetraException(1201, e, nodeFilterClassName);
        } catch (InstantiationException e) {
            throw new MinetraException(1202, e);
        } catch (IllegalAccessException e) {
            throw new MinetraException(1203, e);
        }
    }

    private NodeTreeWalker createTreeWalker(DomDocument document, MinetraIndexNodeFilterIf filter) {
        return new NodeTreeWalker(document, -1L, filter, false) {
            private boolean rootVisited;

            @Override
            public DomNode nextNode() {
                // Yields the document node itself first, and only when the filter returns 1 for
                // it; every later node comes from the base walker.
                if (!rootVisited) {
                    rootVisited = true;
                    if (filter.acceptNode(document) == 1) {
                        return document;
                    }
                }
                return super.nextNode();
            }
        };
    }

    @Override
    public synchronized boolean indexDocument(Document document, ClassLoader cl) {
        BTreeIndex keyNodeMap = getFirstRef();
        BTreeIndex documentTimeMap = getSecondRef();
        BTreeIndex documentKeyMap = getThirdRef();
        DomDocument doc = (DomDocument) document;

        // A stored time equal to the document's last-modified time means it is already indexed, so
        // nothing changes and false is returned. Any other stored time causes the old entries to
        // be removed before reindexing.
        IndexCursor2 indexedDate = documentTimeMap.lookup(doc, 0);
        long modifiedDate = doc.getLastModified().getTime();

        if (indexedDate != null && indexedDate.hasNextValue2()) {
            if (modifiedDate == indexedDate.nextValue2()) {
                return false;
            }
            removeDocument(document);
        }
        MinetraIndexNodeFilterIf filter = createNodeFilter(cl);
        // The time entry is added as unique, one per document.
        documentTimeMap.add(createPosting(doc), modifiedDate, 0, true, false);
        DocumentKey ds = new DocumentKey();
        ds.document = doc;
        NodeTreeWalker treeWalker = createTreeWalker(doc, filter);
        for (DomNode node; (node = treeWalker.nextNode()) != null; ) {
            List<String> keys = filter.getKeys(node);
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    String keyString = keys.get(i);
                    // Null and empty keys are skipped. Each other key adds one posting to the
                    // document-key tree and one to the key-node tree, both pointing at the node; a
                    // node returning "a" and "" gets only the two postings for "a".
                    if (keyString != null && !"".equals(keyString)) {
                        ds.string = keyString;
                        documentKeyMap.add(createPosting(ds), node.getPageAndSlot(), 0, false, false);
                        keyNodeMap.add(createPosting(keyString), node.getPageAndSlot(), 0, false, false);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public synchronized void removeDocument(Document document) {
        BTreeIndex keyNodeMap = getFirstRef();
        BTreeIndex documentTimeMap = getSecondRef();
        BTreeIndex documentKeyMap = getThirdRef();
        DomDocument doc = (DomDocument) document;

        DocumentKey emptystring = new DocumentKey();
        emptystring.document = doc;
        emptystring.string = "";
        // Scans the document-key tree from this document's first entry and stops at the first
        // entry of another document.
        IndexIterator keys = documentKeyMap.getKeysInRange(emptystring, null, false, false, false, false, false);
        while (keys.hasNext()) {
            DocumentKey ds = (DocumentKey) keys.next();
            if (!ds.document.equals(doc)) {
                break;
            }
            IndexCursor2 nodes = keys.currentNode();
            // Each node stored under the pair is removed from the key-node tree under the same key
            // string.
            while (nodes.hasNextValue2()) {
                long node = nodes.nextValue2();
                keyNodeMap.remove(createPosting(ds.string), node, 0);
            }
        }
        // Once the scan is done, the document's pairs and its time entry are dropped, so the next
        // indexDocument call indexes it in full.
        documentKeyMap.removeKeysWithPrefix(emptystring);
        documentTimeMap.removeKey(doc);
    }

    @Override
    public void updateStatistics() {
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isKeySorted() {
        return true;
    }

    @Override
    boolean isOrdered() {
        // Prepares all three trees for a rebuild with options 0 and reports the index as not
        // ordered.
        int options = getOptions();
        getFirstRef().prepareForRebuild(options);
        getSecondRef().prepareForRebuild(options);
        getThirdRef().prepareForRebuild(options);
        return false;
    }

    @Override
    public long getStoragePages() {
        // Storage is the sum over the three trees.
        return getFirstRef().getStoragePages() + getSecondRef().getStoragePages() + getThirdRef().getStoragePages();
    }

    @Override
    void delete() {
        // Sub-trees are deleted before the definition's own persistent object.
        getFirstRef().deleteIndexBase(this);
        getSecondRef().deleteIndexBase(this);
        getThirdRef().deleteIndexBase(this);
        deletePersistentObject();
    }

    @Override
    void collectPages(BasicPagesList dbPagesList) {
        String ownerName = getOwnerName();
        getFirstRef().markIndexBasePagesList(dbPagesList, ownerName);
        getSecondRef().markIndexBasePagesList(dbPagesList, ownerName);
        getThirdRef().markIndexBasePagesList(dbPagesList, ownerName);
    }

    @Override
    boolean accept(ReportPrinter pw) {
        String ownerName = getOwnerName();

        boolean result;
        // All three checks run even after one fails; the result is true only if every tree passes.
        result = getFirstRef().checkIndexBasePagesOwner(pw, ownerName);
        result = getSecondRef().checkIndexBasePagesOwner(pw, ownerName) ? result : false;
        result = getThirdRef().checkIndexBasePagesOwner(pw, ownerName) ? result : false;

        return result;
    }

    private String getOwnerName() {
        return "index name='" + getName() + "'";
    }

    @Override
    long getNumberOfIndexedNodes() {
        return -1L;
    }

    @Override
    public boolean isCorrupt() {
        return false;
    }

    @Override
    public boolean isUnique() {
        return false;
    }

    @Override
    public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration() {
        return null;
    }

    @Override
    public void lock(int mode) {
        // Locking, context id, segment, authority, dates and owner all come from the key-node
        // tree.
        getFirstRef().lockOwner(mode);
    }

    @Override
    public long getLockingContextId() {
        return getFirstRef().getLockingContextId();
    }

    @Override
    public MinetraSegmentIf getSegment() {
        return getFirstRef().getSegment();
    }

    @Override
    public MinetraAuthorityIf getAuthority() {
        return getFirstRef();
    }

    @Override
    public Date getCreated() {
        return getFirstRef().getCreated();
    }

    @Override
    public Date getLastModified() {
        return getFirstRef().getLastModified();
    }

    @Override
    public MinetraUserIf getOwner() {
        return getFirstRef().getOwner();
    }


    @Override
    public ElementProvider getElementProvider() {
        // Document indexes have no element provider; asking for one always throws.
        throw new UnsupportedOperationException();
    }
}
