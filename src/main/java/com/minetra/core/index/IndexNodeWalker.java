package com.minetra.core.index;

import com.minetra.dom.DomDocument;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

import org.w3c.dom.Document;

/**
 * Traverser over a tree, using an index to avoid traversal of subtrees not containing any
 * nodes with a particular key
 */
public class IndexNodeWalker implements MinetraTreeWalkerIf {

    /**
     * rootNode must be an IndexOwnerNode. Any other node fails this cast with a
     * ClassCastException.
     */
    public IndexNodeWalker(com.minetra.dom.AbstractNode rootNode, String key, int indexType) {
        root = (com.minetra.dom.IndexOwnerNode) rootNode;
        this.key = key;
        this.indexType = indexType;
        init();
    }

    public com.minetra.dom.AbstractNode getRoot() {
        return root;
    }

    /**
     * Restarts the walk from the root in the ancestor pass, dropping any earlier index iterator.
     */
    private void init() {
        inDocumentPass = true;
        finished = false;
        currentNode = null;
        walkNode = root;
        keyNodes = null;
    }

    public com.minetra.dom.AbstractNode nextNode() {
        if (finished) {
            // Result already returned.
            return null;
        }

        // keyNodes is non-null once an index has been consulted and may still hold matches for the
        // key.
        if (keyNodes != null) {
            if (inDocumentPass) {
                // While the ancestor pass is active, only the key nodes of the indexed
                // ancestor are returned; the nodes below it are not scanned.
                currentNode = nextKeyedNode();
                if (currentNode == null) {
                    // No more matching nodes found.
                    finished = true;
                }
                return currentNode;
            } else {
                // In the descending pass the index belongs to a node below the root, so its
                // remaining nodes are returned without the root or document filter.
                if (keyNodes.hasNext()) {
                    currentNode = keyNodes.next();
                    return currentNode;
                }
            }
        }


        // Reached only before any index has been consulted since init, with nothing returned yet.
        if (currentNode == null && inDocumentPass) {
            // Seek an containing indexed node with the right key
            com.minetra.dom.AbstractNode nextNode = seekIndexedAncestor();
            if (nextNode != null) {
                currentNode = nextNode;
                return currentNode;
            }
            if (finished) {
                return null;
            }

            // Let the document look up an element for the key
            if (walkNode instanceof DomDocument) {
                com.minetra.dom.AbstractElement fulltextRoot = ((DomDocument) walkNode).getElementForKey(key);
                if (fulltextRoot != null) {
                    currentNode = fulltextRoot;
                    // A document's element lookup gives a single result, so the walk ends after
                    // it.
                    finished = true;
                    return currentNode;
                }
            }

            // No indexed ancestor and no document element, so switch to walking the nodes below
            // the root.
            inDocumentPass = false;
        }

        if (!inDocumentPass) {
            com.minetra.dom.AbstractNode nextNode = nextInDocument();
            if (nextNode != null) {
                currentNode = nextNode;
                return currentNode;
            }
            finished = true;
        }
        return null;
    }

    public com.minetra.dom.AbstractNode previousNode() {
        // Previous node traversal not supported
        return null;
    }

    /**
     * Drains the walker and leaves it finished. Returns the last node produced, or the node that
     * was current on entry if nothing followed.
     */
    public com.minetra.dom.AbstractNode lastNode() {
        com.minetra.dom.AbstractNode lastElement = currentNode();

        while (nextNode() != null) {
            lastElement = currentNode();
        }
        return lastElement;
    }

    /**
     * Starts over from the root, so an earlier walk does not affect the result.
     */
    public com.minetra.dom.AbstractNode firstNode() {
        init();
        return nextNode();
    }

    public com.minetra.dom.AbstractNode currentNode() {
        return currentNode;
    }

    /**
     * Walks up from the walk node to the nearest node having an index of the requested type.
     * If such an index exists, a keyNodes iterator is created for the key and the first
     * of its nodes that lives below the root is returned.
     * If no indexed ancestor exists, the walk node is reset to the root.
     */
    private com.minetra.dom.AbstractNode seekIndexedAncestor() {
        // Seek indexed ancestors.
        while (walkNode != null) {
            AbstractIndex currentIndex = currentIndex();
            if (currentIndex != null) {
                keyNodes = currentIndex.getNodesByKey(key);
                // Fetch nodes that live below the root.
                if (keyNodes != null) {
                    currentNode = nextKeyedNode();
                    if (currentNode != null) {
                        return currentNode;
                    }
                }
                // The nearest index of the requested type decides the result. Higher ancestors are
                // not asked.
                finished = true;
                return null;
            }
            // No index of the type here, so try the next owning ancestor.
            walkNode = walkNode.getParentOwner();
        }
        // No indexed ancestor exists,
        // but nodes below the root may have an index:
        walkNode = root;
        return null;
    }

    /**
     * Traverses through the nodes below the root, looking for nodes having an index
     * of the requested type. When such a node is encountered, its index is asked
     * to list the nodes with the key, and the first one is returned.
     * Documents without such an index are asked for an element with the key.
     */
    private com.minetra.dom.AbstractNode nextInDocument() {
        com.minetra.dom.AbstractNode nextNode = null;
        while ((nextNode = advanceNode(walkNode)) != null) {
            // Only IndexOwnerNodes can carry an index. Other nodes are passed over.
            if (nextNode instanceof com.minetra.dom.IndexOwnerNode) {
                walkNode = (com.minetra.dom.IndexOwnerNode) nextNode;
                AbstractIndex currentIndex = currentIndex();
                if (currentIndex != null) {
                    keyNodes = currentIndex.getNodesByKey(key);
                    // A non-null but empty list still makes the next advanceNode skip this
                    // subtree, because its index already covered it.
                    if (keyNodes != null && keyNodes.hasNext()) {
                        return keyNodes.next();
                    }
                } else if (nextNode instanceof DomDocument) {
                    DomDocument doc = (DomDocument) nextNode;
                    com.minetra.dom.AbstractElement fulltextRoot = doc.getElementForKey(key);
                    if (fulltextRoot != null) {
                        return fulltextRoot;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Move to next node after 'node' in document order below the root. Documents and nodes
     * whose index was consulted are not entered.
     * @param node node where to move away from
     * @return next node after 'node', or null if 'node' is last in the tree below the root node.
     */
    private com.minetra.dom.AbstractNode advanceNode(com.minetra.dom.AbstractNode node) {
        // A non-null keyNodes means the index of 'node' was consulted and covers its subtree. A
        // document was answered by getElementForKey. Clearing keyNodes keeps later moves from
        // skipping.
        if (node instanceof DomDocument || keyNodes != null) {
            // Move to following node if we are searching node level or node is document.
            keyNodes = null;
            return node.nextAfterSubtree(root);
        }
        return node.nextInTree(root);
    }

    /**
     * look in 'keyNodes' for nodes that are descendants of this.root and, once a node was
     * returned, not in the same document as this.currentNode. Other nodes are skipped.
     * @return matching node or null if no more found.
     */
    private com.minetra.dom.AbstractNode nextKeyedNode() {
        // With nothing returned yet, the first key node below the root is taken without the
        // document check.
        boolean firstElement = (currentNode == null);
        Document currentDoc = !firstElement ? currentNode.getContainingDocument() : null;
        // Only consecutive nodes are compared. For example, key nodes in documents A, A, B yield
        // the first A, skip the second and yield B.
        while (keyNodes.hasNext()) {
            com.minetra.dom.AbstractNode keyNode = keyNodes.next();
            // Nodes in the document of the node returned last are skipped, so that
            // we check for differences in the owner document.
            if (keyNode.hasAncestor(root) && (firstElement || keyNode.getContainingDocument() != currentDoc)) {
                return keyNode;
            }
        }
        return null;
    }

    /**
     * @return find index with right type at walknode, null if none exists.
     */
    private AbstractIndex currentIndex() {
        // A node without an index list has no index of any type.
        IndexCollection indexList = walkNode.openIndexList();
        if (indexList != null) {
            return indexList.getIndexByType(indexType);
        }
        return null;
    }

    /**
     * true while indexed ancestors are searched, false once the nodes below the root are walked
     */
    private boolean inDocumentPass = true;
    /**
     * setting to true means traverser is at the end of a result list
     */
    private boolean finished;
    /**
     * root of tree to traverse
     */
    com.minetra.dom.IndexOwnerNode root;
    /**
     * key being looked for
     */
    String key;
    /**
     * type of the index to use
     */
    int indexType;
    /**
     * node last returned by nextNode()
     */
    com.minetra.dom.AbstractNode currentNode;
    /**
     * node at which the index is currently searched for keys
     */
    com.minetra.dom.IndexOwnerNode walkNode;
    /**
     * Node list holding nodes with matching key (from current index)
     */
    com.minetra.dom.NodeIterator keyNodes;
}
