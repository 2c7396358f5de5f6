/*
 * Compares pairs of DOM nodes, old against new, and reports the differences to a DiffHandler.
 * diffNodes calls the handler's initialize, runs a recursive child-by-child comparison for each
 * pair guided by LcsCalculator, reports the collected removals and insertions, and ends with
 * finished. The public entry points differ only in the handler: an XupdateDiffHandler yields an
 * UpdateQuery, a ChangeTracker tells whether anything changed, and a VersionDiffHandler records
 * changes for a new version.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Determines changes between nodes.
 *
 */
public class TreeDiffer {

    /**
     * Effort limit passed to LcsCalculator for the children of non-document nodes; document nodes
     * get no limit.
     */
    private static final int LCS_LIMIT = 10;

    private final DomDocument oldDocument;
    private final NodeComparer nodeComparer = new NodeComparer();

    /**
     * @param oldDocument The original document
     */
    public TreeDiffer(DomDocument oldDocument) {
        this.oldDocument = oldDocument;
    }

    /**
     * The two lists are cleared for each pair, so results never carry over between pairs; an empty
     * map only triggers initialize and finished.
     */
    private void diffNodes( DiffHandler diffHandler, Map<? extends DomNode, ? extends DomNode> nodes ) {
        diffHandler.initialize();

        ArrayList<DomNode> unmatchedSourceNodes = new ArrayList<DomNode>();
        ArrayList<DomNode> unmatchedTargetNodes = new ArrayList<DomNode>();

        for (Map.Entry<? extends DomNode, ? extends DomNode> entry : nodes.entrySet()) {
            final DomNode sourceNode = entry.getKey();
            final DomNode targetNode = entry.getValue();

            unmatchedSourceNodes.clear();
            unmatchedTargetNodes.clear();
            diffNode(sourceNode, targetNode, unmatchedSourceNodes, unmatchedTargetNodes, diffHandler );
            // The old node's previous sibling and parent are read after diffing but before any
            // callback, so every insertion for this pair gets an anchor taken before the handler
            // sees any removal.
            final DomNode sourcePrev = sourceNode.previousSiblingNode();
            final DomNode sourceParent = sourceNode.getParentNode();
            // Removals are reported from the last collected to the first, insertions in collection
            // order.
            for (int i = unmatchedSourceNodes.size() - 1; i >= 0; i--) {
                diffHandler.onSourceNodeRemoved(unmatchedSourceNodes.get(i));
            }
            for (int i = 0; i < unmatchedTargetNodes.size(); i++) {
                diffHandler.onTargetNodeInserted(unmatchedTargetNodes.get(i), sourceNode, sourcePrev, sourceParent, targetNode );
            }
        }
        diffHandler.finished();
    }

    public UpdateQuery buildQuery( DomDocument newDocument ) {
        // Diffs the whole old document against the new one as a single pair.
        final Map<? extends DomNode, ? extends DomNode> nodes = Collections.singletonMap( oldDocument, newDocument );
        return buildXupdateQuery(nodes);
    }

    public boolean hasChanges( DomDocument newDocument ) {
        final Map<? extends DomNode, ? extends DomNode> nodes = Collections.singletonMap( oldDocument, newDocument );
        final ChangeTracker diffHandler = new ChangeTracker();
        diffNodes( diffHandler, nodes );
        return diffHandler.isModified();
    }

    /**
     * @param newDocument the document in the new version
     * @param newVersion the document in the copied version from the Version dom
     */
    public void recordChanges( DomDocument newDocument, SlotRef newVersion ) {
        final Map<? extends DomNode, ? extends DomNode> nodes = Collections.singletonMap(oldDocument,newDocument);
        diffNodes( new VersionDiffHandler( oldDocument, newVersion), nodes );
    }

    /**
     * @param newVersion the document in the copied version from the Version dom
     */
    public void recordChangesFor( Map<? extends DomNode, ? extends DomNode> nodes, SlotRef newVersion ) {
        // Unlike recordChanges, the caller chooses the pairs, which may be any nodes rather than
        // the whole documents.
        diffNodes( new VersionDiffHandler( oldDocument, newVersion ), nodes );
    }

    /**
     * Each call uses a fresh XupdateDiffHandler bound to oldDocument, so queries from separate
     * calls share no state.
     */
    UpdateQuery buildXupdateQuery( Map<? extends DomNode,? extends DomNode> nodes ) {
        XupdateDiffHandler xupdateDiffHandler = new XupdateDiffHandler(oldDocument);
        diffNodes( xupdateDiffHandler, nodes );
        return xupdateDiffHandler.getQuery();
    }

    private void diffNode(DomNode sourceNode, DomNode targetNode,
            ArrayList<DomNode> unmatchedSourceNodes, ArrayList<DomNode> unmatchedTargetNodes,
            DiffHandler handler) {

        // Nodes that fail the comparer are reported whole: the old one as removed, the new one as
        // inserted.
        if (!nodeComparer.matches(sourceNode, targetNode) )
        {
            unmatchedSourceNodes.add(sourceNode);
            unmatchedTargetNodes.add(targetNode);
        }
        else
        {
            ArrayList<DomNode> sourceLCSList = new ArrayList<DomNode>();
            ArrayList<DomNode> targetLCSList = new ArrayList<DomNode>();
            ArrayList<DomNode> sourceChildren = childList(sourceNode);
            ArrayList<DomNode> targetChildren = childList(targetNode);

            // Determine the LCS of the source children and the target children,
            // limited in effort except for documents
            int lcsLimit = (sourceNode.getNodeType() == Node.DOCUMENT_NODE ? Integer.MAX_VALUE : LCS_LIMIT);
            // Fills the two lists from the child lists; when compute returns false, the pair goes
            // to the else branch and is reported as one whole removal and insertion instead of
            // child by child.
            if(LcsCalculator.compute(sourceChildren, targetChildren, sourceLCSList, targetLCSList, nodeComparer, lcsLimit))
            {
                DomNode sourceNodeIterator = sourceNode.getFirstChild();
                DomNode targetNodeIterator = targetNode.getFirstChild();
                // Walks both child lists in step; membership in sourceLCSList and targetLCSList
                // decides whether a child is passed over, recorded as inserted or removed, or
                // compared recursively.
                while(sourceNodeIterator != null || targetNodeIterator != null)
                {
                    final boolean sourceNodeChange = sourceLCSList.contains(sourceNodeIterator);
                    final boolean targetNodeChange = targetLCSList.contains(targetNodeIterator);
               
                    if(!sourceNodeChange && !targetNodeChange) 
                    {
                        // we have a match...
                        sourceNodeIterator = sourceNodeIterator.getNextSibling();
                        targetNodeIterator = targetNodeIterator.getNextSibling();
                        continue;
                    }
               
                    if(!sourceNodeChange && targetNodeChange) 
                    {
                        // We have a node that is inserted only in the new document
                        unmatchedTargetNodes.add(targetNodeIterator);
                        targetNodeIterator = targetNodeIterator.getNextSibling();
                        continue;
                    }
               
                    if(sourceNodeChange && !targetNodeChange) 
                    {
                        // We have a node that is only in the old document. It has to be deleted
                        unmatchedSourceNodes.add(sourceNodeIterator);
                        sourceNodeIterator = sourceNodeIterator.getNextSibling();
                        continue;
                    }

                    // If we reach this point then sourceNodeChange == targetNodeChange == true.
                    // This means that we have to recursively check the changed children.
                    diffNode(sourceNodeIterator, targetNodeIterator, unmatchedSourceNodes, unmatchedTargetNodes, handler );
                    sourceNodeIterator = sourceNodeIterator.getNextSibling();
                    targetNodeIterator = targetNodeIterator.getNextSibling();
               }
           }
           else
           {
               unmatchedSourceNodes.add(sourceNode);
               unmatchedTargetNodes.add(targetNode);
           }
        }
    }

    /**
     * Collects the children in document order into a new list, which is empty for a node without
     * children.
     */
    private ArrayList<DomNode> childList(DomNode node) {
        ArrayList<DomNode> list = new ArrayList<DomNode>();
        DomNode pointer = node.getFirstChild();
        while (pointer != null) {
            list.add(pointer);
            pointer = pointer.getNextSibling();
        }
        return list;
    }
}
