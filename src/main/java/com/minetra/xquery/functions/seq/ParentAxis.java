/*
 * Finds elements by ID token, as IdLookup does, through ParentAxisSequence, a subclass of
 * IdLookup.IdIterator. Its constructor picks the document, and its nextItem splits the strings
 * into tokens and calls findById. invoke returns that iterator directly, ignoring evalLastToo and
 * leaving out the SortedResult wrapping that IdLookup applies.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

public class ParentAxis extends ArgumentCheckedFunction {

    /**
     * Same shape as IdLookup's arguments: the ID strings, then an optional document node.
     */
    private final static SequenceType[] ARG_TYPES = {
        SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 1),
        SequenceType.DOCUMENT_NODE_ONE
    };

    @Override
    public boolean acceptsArgCount(int n) {
        return n == 2 || n == 1;
    }


    @Override
    public SequenceType getResultType() {
        return SequenceType.NODE_STAR;
    }


    @Override
    public SequenceType[] getSignatures(int argCount) {
        return ARG_TYPES;
    }

// ACTION INNER CLASS

    @Override
    protected ResultSequence invoke(final ExprInfo info, final QueryContext2 qc, boolean evalLastToo, final ResultSequence[] args) {
        return new ParentAxisSequence(info, qc, args);
    }

    /**
     * Reuses IdIterator's ID lookup. Through the mapElement hook, matches found via ID-typed child
     * elements are replaced by their parent.
     */
    private static class ParentAxisSequence extends IdLookup.IdIterator {
        ParentAxisSequence(ExprInfo info, QueryContext2 qc, final ResultSequence[] args) {
            super(info, qc, args);
        }

        @Override
        protected MinetraElementIf mapElement(MinetraElementIf elem) {
            // Only matches found through ID-typed child elements reach this hook, so matches from
            // the index or from ID attributes still return the matched element itself.
            return (com.minetra.dom.interfaces.MinetraElementIf) elem.getParentNode();
        }
    }
}
