/*
 * Keeps the indexes under construction for one library as a persistent linked list whose head is
 * stored on that library. New multi-path indexes are created with a construction entry and
 * appended inside a critical section. Finished entries are promoted by moveToIndexList. Removal
 * unlinks an entry and then destroys its construction state.
 */
package com.minetra.core.index;

import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionListIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;

/**
 * This class is the list of indexes in construction.
 *
 */
public class IndexInConstructionList extends com.minetra.core.util.LinkedPersistentList<IndexInConstruction> implements MinetraIndexInConstructionListIf {

    /**
     * Every lookup, insertion and unlink goes through this library, which holds the list head.
     */
    private final com.minetra.dom.DomLibrary contextNode;

    /**
     * Create a new IndexInConstructionList
     * @param ctx - the node in which context we're working
     */
    public IndexInConstructionList(com.minetra.dom.DomLibrary ctx) {
        this.contextNode = ctx;
    }


    /**
     * Returns the first entry whose index name equals the argument, or null when none matches.
     */
    public MinetraIndexInConstructionIf getIndex(String name) {

        // Loop through the list until a matching index is found
        for (IndexTreeNode head = contextNode.getIndexInConstructionHead(); head != null; head = head.getNext()) {
            IndexInConstruction index = head.getNode();
            String indexName = index.getName();
            if (indexName.equals(name)) {
                return index;
            }
        }
        return null;
    }


    public void removeIndex(MinetraIndexInConstructionIf o) {
        final IndexInConstruction obj = (IndexInConstruction) o;
        // The entry is destroyed only if it was actually unlinked, so an entry that is not in this
        // list is left untouched.
        if (removeFromList(obj)) {
            obj.destroyIndex();
        }
    }


    /**
     * Deletes all indexes in this list
     */
    public void deleteAllIndexes() {
        // Loop through the whole list
        IndexTreeNode next;
        for (IndexTreeNode head = contextNode.getIndexInConstructionHead(); head != null; head = next) {
            // Important to get getNext() first, head could be removed when deleting child nodes and getNext() could return null.
            next = head.getNext();
            final IndexInConstruction index = head.getNode();
            // Deletes the list node before destroying the entry, so each index is torn down after
            // it leaves the list.
            head.deletePersistentObject();
            index.destroyIndex();
        }
    }


    public MinetraIndexInConstructionIf addMultiPathIndex(String name, String path,
      MinetraMultiPathIndexConfigurationIf configuration) {
        // The name must be free in both the finished index list and this list.
        IndexCollection.checkNameAvailable(name, contextNode.getIndexList(), this);

        assert configuration == null || configuration instanceof MinetraExternalIndexConfigurationIf;
        contextNode.beginCriticalSection();
        final MultiPathIndex index = MultiPathIndex.create(contextNode, name, path, (MinetraExternalIndexConfigurationIf) configuration);
        // Creating the entry locks the library and fills its docs-to-index tree before it is
        // appended to the list.
        final IndexInConstruction ic = IndexInConstruction.createIndex(contextNode, index);
        addIndexNode(ic);
        contextNode.endCriticalSection();
        return ic;
    }

    private void addIndexNode(IndexInConstruction indexShell) {
        final IndexTreeNode node = IndexTreeNode.create(contextNode);
        node.setNode(indexShell);
        addNode(node);
    }

    @Override
    protected com.minetra.core.util.LinkedListNode<IndexInConstruction> getNodeList() {
        return contextNode.getIndexInConstructionHead();
    }

    @Override
    protected void unlinkNode(com.minetra.core.util.LinkedListNode<IndexInConstruction> entry) {
        ((com.minetra.dom.AbstractNode) contextNode).setReference((IndexTreeNode) entry);
    }

    @Override
    protected void removeEntry(IndexInConstruction entry) {
        // Removing an entry also destroys its construction state and index.
        removeIndex(entry);
    }

    /**
     * @xhivemeta.text.id indexConstructionList basic
     */
    public boolean moveToIndexList(final MinetraIndexInConstructionIf indexInConstruction) {
        final IndexInConstruction index = (IndexInConstruction) indexInConstruction;
        

        // Check before and after locking that no documents remain to be indexed
        if (index.countDocumentsToIndex() != 0) {
            // Cheap early exit before taking the lock; the count is repeated under the lock
            // because documents may be recorded in between.
            return false;
        }

        contextNode.lock(1);
        if (index.countDocumentsToIndex() != 0) {
            return false;
        }

        if (!index.isReadyForIndexList()) {
            return false;
        }

        contextNode.beginCriticalSection();
        final MinetraIndex impl = index.getIndex();
        final com.minetra.core.index.IndexCollection list = contextNode.getIndexList();
        // The index joins the index list, and its reference is cleared before removeIndex, so
        // destroyIndex frees only the construction state and keeps the index itself.
        list.addIndex(impl);
        index.clearIndexReference();
        removeIndex(index);
        contextNode.endCriticalSection();
        return true;
    }
}
