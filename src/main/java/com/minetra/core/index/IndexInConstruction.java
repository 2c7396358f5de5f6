/*
 * Tracks an index that is still being built, as a persistent entry whose two values hold the root
 * pages of two concurrent b-trees: a docs-to-index tree filled once at creation with a key for
 * every document under the start library, and a backlog tree. indexNext draws batches of document
 * page-slots from a page allocator bound to this entry's page and slot, and feeds each document's
 * element changes to the multi-path index. Changes seen during construction reach the allocator
 * through recordChange and applyChange. The entry is ready to move when the backlog tree has no
 * counted entries, and destroyIndex releases it.
 */
package com.minetra.core.index;

import com.google.common.collect.ImmutableList;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;

import java.util.Date;
import java.util.List;

/**
 * View of an index being built.
 *
 * Documents that still have to be indexed are kept in a "docs-to-index" tree, changes recorded during construction
 * are kept in a "backlog" tree. The index can be moved to the index list when both trees are empty.
 *
 * @xhivemeta.text.id indexConstruction basic
 */
public final class IndexInConstruction extends AbstractIndexEntry implements MinetraIndexInConstructionIf {
    /**
     * Cached count of documents still to index; null means not yet read, and reads through
     * getNumberOfDocumentsToIndex then refresh it from the docs-to-index tree.
     */
    private Long cachedDocumentsToIndex;

    protected IndexInConstruction(com.minetra.kernel.Page page, int slot) {
        super(page, slot);
    }

    //
    // Factory methods.
    //

    public static IndexInConstruction fromPageSlot(com.minetra.kernel.Page page, int slot) {
        return new IndexInConstruction(page, slot);
    }

    /**
     * Wraps a fresh entry for the same page and slot, so the view reads the trees through that
     * entry's session.
     */
    public static ConstructionView viewFromPageSlot(com.minetra.kernel.Page page, int slot) {
        return new ConstructionView(fromPageSlot(page, slot));
    }

    /**
     * @param node a node which is the start node for index creation
     */
    public static IndexInConstruction createIndex(com.minetra.dom.DomLibrary node, MinetraIndex index) {
        assert index != null;
        // The new entry takes the multi-path index first, then gets its two tree roots before any
        // document keys are inserted.
        final IndexInConstruction shell = AbstractIndexEntry.createRoot(node);
        shell.setIndex(index);

        //Create the 2 trees for the index construction.
        final long docsToIndexRootPage = node.getSession().createConcurrentIndex(
          node.getSegmentRefObject(), 8, 16, false);
        // The docs-to-index root goes in the second value and the backlog root in the first value;
        // getDocsToIndexTree, getBacklogTree and ConstructionView.getRootPage all read them back
        // from these slots.
        shell.setSecondValue(docsToIndexRootPage);
        final long backLogRootPage = node.getSession().createConcurrentIndex(
          node.getSegmentRefObject(), 9, 16, false);
        shell.setValue(backLogRootPage);

        //Lock the node so that no-one else is making modifications
        node.lock(1);

        //Add all documents to the docs-to-index tree.
        //Get all the libraries
        addDocumentKeys(shell.getDocsToIndexTree(), node);
        return shell;
    }

    /**
     * Walks the library tree depth first: each document inserts one key and stops the descent,
     * non-catalog libraries recurse into their children, and every other child, catalogs included,
     * is skipped with its whole subtree.
     */
    private static void addDocumentKeys(final com.minetra.kernel.AbstractIndex docsToIndexRef,
            final com.minetra.dom.DomBasicLibraryChild libChild) {
        if (libChild instanceof DomDocument) {
            final byte[] key = searchKeyOf(libChild);
            docsToIndexRef.insertKey(key);
        } else if (isContainer(libChild)) {
            for (final com.minetra.dom.DomBasicLibraryChild child : ((com.minetra.dom.DomLibrary) libChild).getLibraryChildren()) {
                addDocumentKeys(docsToIndexRef, child);
            }
        }
    }

    /**
     * Uses the node's page-slot as both halves of the search key, the same form
     * ConstructionView.searchKeyFor builds from a bare page-slot.
     */
    private static byte[] searchKeyOf(final com.minetra.dom.DomBasicLibraryChild child) {
        return IndexBase.createSearchKey(child.getPageAndSlot(), child.getPageAndSlot());
    }

    /**
     * A catalog is a library but is excluded, so documents beneath a catalog never enter the
     * docs-to-index tree.
     */
    private static boolean isContainer(final com.minetra.dom.DomBasicLibraryChild child) {
       return child instanceof com.minetra.dom.DomLibrary && !(child instanceof com.minetra.dom.DomCatalog);
    }

    //
    // MinetraIndexInConstructionIf API.
    //

    /**
     * @return the index name of the index that is being built
     *         <p/>
     *
     * @xhivemeta.property indexConstruction.indexName false basic
     */
    public String getName() {
        return getIndex().getName();
    }

    /**
     * Flushes the construction handle before reading the tree, so the cached count is taken after
     * pending allocator state is written.
     */
    public void updateStatistics() {
        refreshConstructionStats();
        refreshStatistics();
    }

    /**
     * Takes the first element of the docs-to-index tree's page-id array as the new cached count.
     */
    private void refreshStatistics() {
        final long[] statistics = getDocsToIndexTree().getPageIds();
        cachedDocumentsToIndex = statistics[0];
    }

    /**
     * With no cached value the delta is dropped and the count is reread from the tree; otherwise
     * the delta is added and the result is clamped at zero, e.g. cached 3 and delta -5 gives 0.
     */
    private void adjustDocumentCount(long delta) {
        if (cachedDocumentsToIndex == null) {
            refreshStatistics();
        } else {
            cachedDocumentsToIndex += delta;
            if (cachedDocumentsToIndex < 0) {
                cachedDocumentsToIndex = 0L;
            }
        }
    }

    /**
     * @return the number of root nodes of all documents that have not been considered for index construction yet.
     *         <p/>
     *
     * @xhivemeta.property indexConstruction.numberOfEntries false basic
     */
    public long getNumberOfDocumentsToIndex() {
        // The first call after construction or load fills the cache; later calls return it without
        // touching the tree.
        if (cachedDocumentsToIndex == null) {
            updateStatistics();
        }
        return cachedDocumentsToIndex;
    }

    /**
     * Get a read-only MinetraIndexIf view of the index being built
     * @return an MinetraIndexIf object
     */
    public MinetraIndexIf getIndexObject() {
    	final MinetraIndex index = getIndex();
        // Delegates the descriptive getters to the index being built, while every mutating, lookup
        // and session method throws UnsupportedOperationException.
        MinetraIndexIf indexObject = new MinetraIndexIf() {

            public Date getCreated() {
                return index.getCreated();
            }

            public String getDescription() {
                return index.getDescription();
            }

            public Date getLastModified() {
                return index.getLastModified();
            }

            public String getName() {
                return index.getName();
            }

            public int getType() {
                return index.getType();
            }

            public int getOptions() {
                return index.getOptions();
            }

            // Reports sorted keys unconditionally, without asking the underlying index.
            public boolean isKeySorted() {
                return true;
            }

            public String getElementURI() {
                return index.getElementURI();
            }

            public String getElementName() {
                return index.getElementName();
            }

            public String getAttributeURI() {
                return index.getAttributeURI();
            }

            public String getAttributeName() {
                return index.getAttributeName();
            }

            public String[] getSelectedElementIndexNames() {
                return index.getSelectedElementIndexNames();
            }

            public String getMetadataKeyName() {
                return index.getMetadataKeyName();
            }

            public String getAnalyzerClassName() {
                return index.getAnalyzerClassName();
            }

            public String getPathIndexPath() {
                return index.getPathIndexPath();
            }

            public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration() {
                // Each call wraps the live configuration in a new ImmutableMultiPathConfig, so
                // callers of this view cannot change it through the returned object.
                return new com.minetra.core.index.external.ImmutableMultiPathConfig(index.getMultiPathIndexConfiguration());
            }

            public long getStoragePages() {
                return index.getStoragePages();
            }

            public boolean isCorrupt() {
                return index.isCorrupt();
            }

            //The remaining methods are not implemented!!
            public void rebuildIndex() {
                throw new UnsupportedOperationException();
            }

            public void updateStatistics() {
                throw new UnsupportedOperationException();
            }

            public MinetraAuthorityIf getAuthority() {
                throw new UnsupportedOperationException();
            }

            public MinetraIndexKeyIteratorIf getKeys() {
                throw new UnsupportedOperationException();
            }

            public MinetraIndexKeyIteratorIf getKeysFrom(Object key) {
                throw new UnsupportedOperationException();
            }

            public MinetraIndexKeyIteratorIf getKeysDescending() {
                throw new UnsupportedOperationException();
            }

            public MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key) {
                throw new UnsupportedOperationException();
            }

            public MinetraNodeIteratorIf getNodesByKey(Object key) {
                throw new UnsupportedOperationException();
            }

            public MinetraNodeIf getNodeByKey(Object key) {
                throw new UnsupportedOperationException();
            }

            public MinetraUserIf getOwner() {
                throw new UnsupportedOperationException();
            }

            public void setDescription(String description) {
                throw new UnsupportedOperationException();

            }

            public void setName(String name) {
                throw new UnsupportedOperationException();
            }

            public MinetraSessionIf getSession() {
                throw new UnsupportedOperationException();
            }

            public void lock(int mode) {
                throw new UnsupportedOperationException();
            }

            public long getLockingContextId() {
                throw new UnsupportedOperationException();
            }

            public MinetraSegmentIf getSegment() {
                throw new UnsupportedOperationException();
            }

        };
        return indexObject;
    }

    /**
     * Indexes the next batch of documents taken from the "docs-to-index" tree.
     *
     * @param nDocuments the number of documents to take from the "docs-to-index" tree
     */

    public void indexNext(int nDocuments) {
    	// The cast holds only for multi-path indexes, and the assert checks that when assertions
    	// are enabled.
    	final MinetraIndex indexImpl = getIndex();
        assert indexImpl instanceof MultiPathIndex;
        MultiPathIndex mpIndex = (MultiPathIndex) indexImpl;

        //Get all the document root nodes to index
        final com.minetra.kernel.PageAllocator ref = getConstructionHandle();
        // Element 0 of the returned array is a count adjustment, and elements 1 onward are
        // page-slots of document nodes to index.
        final long[] docs = ref.allocatePages(nDocuments);
        assert docs != null && docs.length > 0;
        // Applies the allocator's adjustment first; each processed document then takes one more
        // off the count, e.g. 3 page-slots with an adjustment of 0 lower the cached count by 3.
        final long docsToAddDelta = docs[0];
        adjustDocumentCount(docsToAddDelta);

        //For each node to index, collect its changes for the index
        for (int i = 1; i < docs.length; i++) {
            final long pageSlot = docs[i];
            // The page-slot is turned back into a live node; a node whose owner is not a library
            // aborts the whole batch with error code 2.
            final com.minetra.dom.DomBasicLibraryChild node = (com.minetra.dom.DomBasicLibraryChild) com.minetra.dom.DomNode.createNodeByCPS(getSession(), pageSlot, 0);
            final com.minetra.dom.DomNode owner = node.getOwnerNode();
            if (!(owner instanceof com.minetra.dom.DomLibrary)) {
                throw new MinetraException(2, "Only documents should be in the docs-to-index b-tree");
            }
            final com.minetra.dom.DomLibrary library = (com.minetra.dom.DomLibrary) owner;

            // A single top modifier, created for an ADD, collects every element change under the
            // document.
            List<ElementIndexModifier> modifiers = ImmutableList.<ElementIndexModifier>of(
              mpIndex.createTopModifier(node, MinetraIndex.ChangeType.ADD));
            LibraryIndexUpdater.collectElementChanges(library, node, modifiers, MinetraIndex.ChangeType.ADD);
            adjustDocumentCount(-1);
        }
    }

    //
    // Methods called by the actual algorithm.
    //

    ElementIndexModifier createModifier(com.minetra.dom.DomNode top, MinetraIndex.ChangeType change) {
        // Gives the multi-path index a modifier bound to this entry, so the changes it sees are
        // sent back here instead of being applied to the index directly.
        MultiPathIndex multiPath = (MultiPathIndex) getIndex();
        final InConstructionMultiPathModifier m = new InConstructionMultiPathModifier(this);
        return multiPath.createConstructionModifier(top, change, m);
    }

    /**
     * Record that some change was done to the XMLTree focused on an individual part of the library tree.
     * @param libChild an individual part of the DOM tree that is in the local library table
     * @param change the change to notify
     */
    void recordChange(final com.minetra.dom.DomBasicLibraryChild libChild, final MinetraIndex.ChangeType change) {
        // Only ADD and REMOVE map to a construction change; any other change type throws before
        // the allocator is touched.
        applyChange(libChild.getPageAndSlot(), toConstructionChange(change));
    }
    
    void applyChange(final long pageSlot, final InConstructionMultiPathModifier.ConstructionChange change) {
        final com.minetra.kernel.PageAllocator indexInConstruction = getConstructionHandle();
        // The change's int value is passed with the page-slot to the allocator bound to this
        // entry.
        indexInConstruction.markFree(pageSlot, change.intValue());
    }

    private static InConstructionMultiPathModifier.ConstructionChange toConstructionChange(final MinetraIndex.ChangeType c) {
        switch (c) {
        case ADD:
            return InConstructionMultiPathModifier.ConstructionChange.ADD_DOC_TO_INDEX;
        case REMOVE:
            return InConstructionMultiPathModifier.ConstructionChange.REMOVE_DOC_TO_INDEX;
        default:
            throw new MinetraException(2, "should never be reached");
        }
    }

    boolean isReadyForIndexList() {
        // Only the backlog tree is checked here; moveToIndexList checks the docs-to-index tree on
        // its own first.
        return countEntries(getBacklogTree()) == 0;
    }

    void clearIndexReference() {
        // Dropping the reference keeps destroyIndex from deleting an index that has already been
        // handed to the index list.
        setIndex(null);
    }

    void destroyIndex() {
        // Releases the allocator first, deletes the index only if it is still referenced, then
        // clears both tree caches before the entry's persistent object is deleted.
        final com.minetra.kernel.PageAllocator ref = getConstructionHandle();
        ref.release();
        final MinetraIndex impl = getIndex();
        if (impl != null) {
            impl.delete();
        }
        getDocsToIndexTree().clearCache();
        getBacklogTree().clearCache();
        super.deletePersistentObject();
    }

    /**
     * Get the number of documents that still need to be processed during index construction.
     * @return The number of documents
     */
    long countDocumentsToIndex() {
        // Flushes before counting, so the count reflects the tree after that flush rather than
        // only the cached statistics.
        refreshConstructionStats();
        return countEntries(getDocsToIndexTree());
    }

    private long countEntries(com.minetra.kernel.AbstractIndex index) {
        // Scans the whole tree and counts only keys whose cursor has a second value, so keys
        // without one are not included.
        final com.minetra.kernel.ConcurrentKeyIterator keys = index.getKeyIterator(null, null, true, true, false, false, false);
        long count = 0;
        while (keys.hasNext()) {
            keys.next();
            final IndexCursor2 val = keys.currentNode();
            if (val.hasNextValue2()) {
                count++;
            }
        }
        return count;
    }

    private void refreshConstructionStats() {
        final com.minetra.kernel.PageAllocator ref = getConstructionHandle();
        ref.flush();
    }

    private com.minetra.kernel.AbstractIndex getDocsToIndexTree() {
        return getSession().getConcurrentIndex(getSecondValue(), false);
    }

    private com.minetra.kernel.AbstractIndex getBacklogTree() {
        return getSession().getConcurrentIndex(getValue(), false);
    }

    /**
     * Looks up the allocator by this entry's page-slot each time, so every caller shares the
     * session's handle for this entry.
     */
    private com.minetra.kernel.PageAllocator getConstructionHandle() {
        return getSession().getIndexInConstruction(getPageAndSlot());
    }

    /**
     * Lets other code reach the two trees and the index without exposing the entry's own mutating
     * methods.
     */
    public static final class ConstructionView {
        private final IndexInConstruction indexInConstruction;

        private ConstructionView(IndexInConstruction shell) {
            indexInConstruction = shell;
        }

        public com.minetra.kernel.AbstractIndex getBacklogTree() {
            return indexInConstruction.getBacklogTree();
        }

        public com.minetra.kernel.AbstractIndex getDocsToIndexTree() {
            return indexInConstruction.getDocsToIndexTree();
        }

        public MinetraIndex getIndex() {
            return indexInConstruction.getIndex();
        }

        /**
         * Returns the docs-to-index tree root, which is held in the second value.
         */
        public long getRootPage() {
            return indexInConstruction.getSecondValue();
        }

        public static byte[] searchKeyFor(long pageSlot) {
            return IndexBase.createSearchKey(pageSlot, pageSlot);
        }

        /**
         * Encodes the change's int value with the same text-length encoding IndexBase uses.
         */
        public static int encodeChange(InConstructionMultiPathModifier.ConstructionChange c) {
            return IndexBase.encodeTextLength(c.intValue());
        }
    }
}
