/*
 * Filters a node sequence so that each node appears once and no kept node contains another kept
 * node. invoke pulls the items of its single argument one by one, rejects non-nodes, and passes
 * each node to addDistinctNode, which updates a running list. The outermost flag decides whether
 * an ancestor or its descendant survives. The finished list is wrapped in NodeListSequence and
 * handed to SortedResult.create with the caller's ordered flag.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.dom.DomNode;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SortedResult;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the distinct nodes of a sequence; of nested nodes only the
 * outermost or only the innermost ones are kept.
 */
public class DistinctNodesFunction extends ArgumentCheckedFunction {
    /**
     * Fixed per instance; true keeps the ancestor of a nested pair, false keeps the descendant.
     */
    private final boolean outermost;

    /**
     * Constructor
     * @param outermost keep the outermost nodes instead of the innermost ones?
     */
    public DistinctNodesFunction(boolean outermost) {
        this.outermost = outermost;
    }

    private static final SequenceType[] ARGUMENT_TYPES = new SequenceType[] {
            SequenceType.NODE_STAR };

    @Override
    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.NODE_STAR;
    }

    @Override
    protected ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered, ResultSequence[] args) {
        // A linked list, because addDistinctNode removes entries through its iterator in the
        // middle of a scan.
        List<XQueryValue> nodelist = new LinkedList<XQueryValue>();
        ResultSequence result = args[0];
        XQueryValue value = result.nextItem();

        while (value != null) {
            // Any non-node item aborts the whole call with XPTY0004, and the nodes already
            // collected are discarded.
            if (!value.isNode()) {
                throw new MinetraXQueryErrorException(info, "XPTY0004", "Illegal type in parameter 0: " + value.toString());
            }

            addDistinctNode(nodelist, value);
            value = result.nextItem();
        }

        return SortedResult.create(info, context, ordered, new NodeListSequence(info, context, nodelist));
    }

    /**
     * Scans the kept nodes in insertion order and drops duplicates. Example in outermost mode: the
     * input is b, then its parent a. b is kept first; then a has children and b has ancestor a, so
     * b is removed and a is added, giving [a].
     */
    private void addDistinctNode(List<XQueryValue> result, XQueryValue value) {
        DomNode node = value.getDomNode();
        Iterator<XQueryValue> it = result.iterator();
        boolean nodeHasChildren = node.hasChildNodes();

        while (it.hasNext()) {
            DomNode currentNode = it.next().getDomNode();

            if (currentNode.equals(node)) {
                return;
            } else if (nodeHasChildren && currentNode.hasAncestor(node)) {
                if (outermost) {
                    it.remove();
                } else {
                    return;
                }
            } else if (currentNode.hasChildNodes() && node.hasAncestor(currentNode)) {
                if (outermost) {
                    return;
                } else {
                    it.remove();
                    // In innermost mode the list never holds two nested nodes, so at most one
                    // ancestor of the new node can be present and the scan can stop here.
                    break;
                }
            }
        }

        result.add(node);
    }

    /**
     * Hands out the collected list once; after the first null it keeps returning null, and it
     * reports no flags.
     */
    private static class NodeListSequence extends ResultSequence {
        private Iterator<XQueryValue> nodeIterator;

        public NodeListSequence(ExprInfo info, QueryContext2 context, List<XQueryValue> resultValues) {
            super(info, context);
            nodeIterator = resultValues.iterator();
        }

        @Override
        public XQueryValue nextItem() {
            if (nodeIterator == null || !nodeIterator.hasNext()) {
                nodeIterator = null;
                return null;
            }

            return nodeIterator.next();
        }

        @Override
        public int getFlags() {
            return 0;
        }
    }

    @Override
    public SequenceType[] getSignatures(int argc) { return ARGUMENT_TYPES; }
}
