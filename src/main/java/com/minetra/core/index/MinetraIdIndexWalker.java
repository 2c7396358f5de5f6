/*
 * Walks the nodes that carry a given ID key within a root subtree, using the per-node index of
 * type indexType wherever one exists. It first climbs from the root through its ancestors to the
 * nearest node holding such an index. It returns that index's matches that lie inside the root, at
 * most one per document after the first, and ends the walk if there are none. When no ancestor has
 * an index, a document root is searched with searchElementById and the subtree is then scanned in
 * document order, using each descendant's index or ID search. The fields keep the walk's position
 * between calls, so nextNode must be called in sequence and firstNode restarts it.
 */
package com.minetra.core.index;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.dom.NodeCursor;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

import org.w3c.dom.Document;

public class MinetraIdIndexWalker implements MinetraTreeWalkerIf
{
    String key;
    DomLibraryChild rootNode;
    int indexType;
    /**
     * Last node returned, or null before the first match; later upward matches must come from a
     * different document than this one.
     */
    DomNode currentElement;
    /**
     * Node where the index search currently stands: an ancestor while climbing, a descendant while
     * scanning down.
     */
    DomLibraryChild currentNode;
    /**
     * Iterator over one index's matches for key; while non-null it also tells getNextNode to skip
     * the subtree it came from.
     */
    NodeCursor currentIter;
    /**
     * True while the ancestor phase runs; ready marks the walk as finished so nextNode keeps
     * returning null.
     */
    private boolean upwards = true;
    private boolean ready;

    public MinetraIdIndexWalker(DomNode root, String key, int indexType)
    {
        this.rootNode = (DomLibraryChild)root;
        this.key = key;
        this.indexType = indexType;
        init();
    }

    public DomNode getRoot()
    {
        return rootNode;
    }

    private void init()
    {
        upwards = true;
        ready = false;
        currentElement = null;
        currentNode = rootNode;
        currentIter = null;
    }

    public DomNode nextNode()
    {
        if (ready)
            return null;

        if (currentIter != null)
        {
            if (upwards)
            {
                currentElement = getNextNodeFromIndexUpwards();
                if (currentElement == null)
                {
                    ready = true;
                }
                return currentElement;
            }
            else if (currentIter.hasNext())
            {
                // Downward phase: matches from the current descendant's index are returned
                // unfiltered until it runs dry, after which the scan continues.
                currentElement = currentIter.next();
                return currentElement;
            }
        }

        // no match yet... search upwards
        if (currentElement == null && upwards)
        {
            DomNode n = searchNextNodeUpwards();
            if (n != null)
            {
                currentElement = n;
                return currentElement;
            }

            if (ready)
                return null;

            // After a failed climb currentNode has been reset to rootNode, so this tests the root
            // itself.
            if (currentNode instanceof DomDocument)
            {
                // the document was found as a result of searching upwards so we need to look for
                // an element with the given ID

                DomElement e = ((DomDocument)currentNode).searchElementById(key);
                if (e != null)
                {
                    currentElement = e;
                    ready = true;
                    return currentElement;
                }
            }

            upwards = false; // done searching upwards
        }

        // no match yet... repeat with downwards-search algorithm
        if (!upwards)
        {
            DomNode n = searchNextNodeDownwards();
            if (n != null)
            {
                currentElement = n;
                return currentElement;
            }

            ready = true;
        }

        return null;
    }

    public DomNode previousNode()
    {
        return null;
    }

    /**
     * Runs the walk to its end and returns the last node produced, leaving the walker finished;
     * firstNode is needed to walk again.
     */
    public DomNode lastNode()
    {
        DomNode result = currentNode();
        while (nextNode() != null)
        {
            result = currentNode();
        }
        return result;
    }

    public DomNode firstNode()
    {
        init();
        return nextNode();
    }

    public DomNode currentNode()
    {
        return currentElement;
    }

    private DomNode searchNextNodeUpwards()
    {
        while (currentNode != null)
        {
            BaseIndex2 index = getIndex();
            if (index != null)
            {
                currentIter = index.nodesFor(key);
                if (currentIter != null)
                {
                    currentElement = getNextNodeFromIndexUpwards();
                    if (currentElement != null)
                        return currentElement;
                }

                // The nearest index decides alone: if it holds no match inside the root, the walk
                // stops without scanning down.
                ready = true;
                return null;
            }
            currentNode = currentNode.getParentNodeInternal();
        }

        currentNode = rootNode;
        return null;
    }

    private DomNode searchNextNodeDownwards()
    {
        DomNode nextNode = null;
        while ( (nextNode = getNextNode(currentNode)) != null)
        {
            if (nextNode instanceof DomLibraryChild)
            {
                currentNode = (DomLibraryChild)nextNode;
                BaseIndex2 index = getIndex();
                if (index != null)
                {
                    currentIter = index.nodesFor(key);
                    if (currentIter != null)
                    {
                        if (currentIter.hasNext())
                            return currentIter.next();
                    }
                }
                else
                {
                    if (nextNode instanceof DomDocument)
                    {
                        DomElement e = ((DomDocument)nextNode).searchElementById(key);
                        if (e != null)
                            return e;
                    }
                }
            }
        }
        return null;
    }

    private DomNode getNextNode(DomNode node)
    {
        // Below a document, or below a node whose index returned an iterator, the descendants are
        // skipped; clearing currentIter here makes the next node start without one.
        if (node instanceof DomDocument || currentIter != null)
        {
            currentIter = null;
            return node.getNextNodeInDocOrderSkipDescendants(rootNode);
        }
        else
        {
            return node.getNextNodeInDocOrder(rootNode);
        }
    }

    private DomNode getNextNodeFromIndexUpwards()
    {
        boolean firstElement = currentElement == null;
        Document previousDoc = !firstElement ? currentElement.getOwnerDocument() : null;

        while (currentIter.hasNext())
        {
            DomNode node = currentIter.next();
            // The node is a match if it is inside the tree of interest. After the first match, nodes from the
            // same document as the previous match are skipped.
            if (node.hasAncestor(rootNode) && (firstElement || node.getOwnerDocument() != previousDoc))
                return node;
        }
        return null;
    }

    /**
     * Null when the node has no index list or its list lacks an index of indexType.
     */
    private BaseIndex2 getIndex()
    {
        MinetraIndexList il = currentNode.getIndexListInternal();
        if (il != null)
            return il.getIndex(indexType);
        else
            return null;
    }

}
