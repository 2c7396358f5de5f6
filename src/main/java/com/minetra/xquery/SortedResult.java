/*
 * Brings a node sequence to the flags its consumer asks for, using flag bits 1 and 2. create
 * checks the input's flags and then does one of three things: returns the input unchanged, sorts
 * it fully up front into a SortedResult, or wraps it in DistinctNodes, which filters out
 * duplicates as items are pulled.
 */
package com.minetra.xquery;

import com.minetra.dom.DomNode;
import com.minetra.dom.OrderComparator;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Removes the duplicate nodes from a sequence of nodes and, if ordered, puts them in document
 * order. Flag bit 1 of a sequence marks it free of duplicates, bit 2 marks it in document order.
 */
public final class SortedResult extends ResultSequence {

    private final Iterator<XQueryValue> sorted;

    private final int flags;

    private final int sizeEstimation;

    /**
     * When ordered, reads all of r and returns its nodes unique and in document order; at most one
     * node becomes a constant result. When unordered, only the duplicates are removed, as the
     * nodes are read. A sequence that already has the flags asked for is returned as it is.
     */
    public static ResultSequence create(ExprInfo info, QueryContext2 context, boolean ordered, ResultSequence r) {
        int rflags = r.getFlags();
        if (ordered) {
            // Both bits are set, so the input is already unique and in document order and nothing
            // is read.
            if ((rflags & 3) == 3) {
                return r;
            }
            // The TreeSet keeps only the first of any nodes the comparator finds equal, which is
            // what removes duplicates; example: nodes C, A, C, B come out as A, B, C.
            TreeSet<XQueryValue> nodes = new TreeSet<XQueryValue>((a, b) -> OrderComparator.compare(a.getDomNode(), b.getDomNode()));
            // The estimate is taken before r is drained, and the new result reports it unchanged.
            int estimation = r.getQueryResultSizeEstimation();
            XQueryValue value;
            while ((value = r.nextItem()) != null) {
                nodes.add(value);
            }
            if (nodes.size() <= 1) {
                return ConstantResult.create(info, context, nodes.isEmpty() ? null : nodes.first());
            }
            // The input's other flag bits are kept, and bits 1 and 2 are added.
            return new SortedResult(info, context, nodes.iterator(), rflags | 3, estimation);
        }
        if ((rflags & 1) != 0) {
            return r;
        }
        return new DistinctNodes(info, context, r);
    }

    private SortedResult(ExprInfo info, QueryContext2 context, Iterator<XQueryValue> sorted, int flags, int sizeEstimation) {
        super(info, context);
        this.sorted = sorted;
        this.flags = flags;
        this.sizeEstimation = sizeEstimation;
    }

    @Override
    public XQueryValue nextItem() {
        return sorted.hasNext() ? sorted.next() : null;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public int getQueryResultSizeEstimation() {
        return sizeEstimation;
    }

    /**
     * Yields each node the first time it is seen and skips it later.
     */
    private static final class DistinctNodes extends ResultSequence {

        private final ResultSequence input;

        /**
         * A node is identified here by its DomNode, compared by equals and hashCode.
         */
        private final Set<DomNode> seen = new HashSet<DomNode>();

        DistinctNodes(ExprInfo info, QueryContext2 context, ResultSequence input) {
            super(info, context);
            this.input = input;
        }

        @Override
        public XQueryValue nextItem() {
            XQueryValue value;
            while ((value = input.nextItem()) != null) {
                if (seen.add(value.getDomNode())) {
                    return value;
                }
            }
            // Clearing at the end drops the remembered nodes once the input is exhausted.
            seen.clear();
            return null;
        }

        @Override
        public int getFlags() {
            // Bit 1 is added because no node is returned twice; bit 2 passes through because the
            // order is unchanged.
            return input.getFlags() | 1;
        }

        @Override
        public int getQueryResultSizeEstimation() {
            return input.getQueryResultSizeEstimation();
        }
    }
}
