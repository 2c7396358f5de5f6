/*
 * Filters a node sequence so each node appears once, keyed by the long page-and-slot value of its
 * DOM node. First occurrences pass through in input order, and later repeats are skipped.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

public class DistinctNodeSequence extends ResultSequence {
    private final LongOpenHashSet seenKeys = new LongOpenHashSet();
    private final ResultSequence input;

    public DistinctNodeSequence(ExprInfo info, QueryContext2 qc, ResultSequence result) {
        super(info, qc);
        this.input = result;
    }

    @Override
    public XQueryValue nextItem() {
        XQueryValue item;
        boolean added;
        do {
            // At end of input the key set is cleared, freeing its memory and leaving it empty for
            // any later pass.
            if ((item = input.nextItem()) == null) {
                seenKeys.clear();
                return null;
            }
            // add returns false for a key already seen, so the loop keeps pulling items until it
            // finds a new node or reaches end of input.
            added = seenKeys.add(item.getDomNode().getPageAndSlot());
        }
        while (!added);

        return item;
    }

    @Override
    public int getFlags() {
        return input.getFlags() | 1;
    }

    @Override
    public int getQueryResultSizeEstimation() {
        return input.getQueryResultSizeEstimation();
    }

    @Override
    public boolean usesIndexKeys() {
        return input.usesIndexKeys();
    }

    @Override
    public XQueryValue getAtomizedItem() {
        return input.getAtomizedItem();
    }
}
