/*
 * Implements a collection call that returns the URIs of the collection's documents instead of the
 * documents. evaluate passes its lazy arguments straight to a Doc function of type COLLECTION. It
 * wraps the result in CollectionIterator, which turns each returned item's DOM node into an
 * AnyUriValue holding that node's full path. Zero or one argument is accepted.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;
import com.minetra.xquery.functions.seq.Doc;

/**
 * The collection function definition.
 */
public class UriCollectionFunction extends LazyArgsFunction {
    
    @Override
    public boolean acceptsArgCount(final int argc) {
        // With 0 or 1 arguments, getArgumentTypes returns an array of matching length.
        return argc == 0 || argc == 1;
    }
    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.ANY_URI, (short) 1);
    }
    @Override
    public SequenceType[] getSignatures(final int argc) {
        if (argc == 0) {
            // With no arguments the signature is an empty array.
            return new SequenceType[0];
        }
        else {
            // The single argument is declared as a string.
            return new SequenceType[] { SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3) };
        }
    }

    @Override
    public ResultSequence evaluate(final ExprInfo info, final QueryContext2 context, final boolean ordered, final XQueryExpr[] args) {
        // Doc resolves the collection, and each document it returns is mapped to an AnyUriValue of
        // its full path.
        final Doc func = new Doc(Doc.FunctionType.COLLECTION, true);
        return new CollectionIterator(info, context, func.evaluate(info, context, ordered, args));
    }

    @Override
    public boolean isUpdating() {
        // The call only reads documents, so it is not an updating expression.
        return false;
    }  
    
    private static class CollectionIterator extends ResultSequence {

        private final ResultSequence documentsIterator;

        private boolean atEnd;

        public CollectionIterator(final ExprInfo info, final QueryContext2 context, final ResultSequence docResult) {
            super(info, context);

            // Each nextItem pulls at most one item from this result, so URIs are produced only as
            // they are read.
            documentsIterator = docResult;
        }

        @Override
        public XQueryValue nextItem() {
            // Once the documents iterator has returned null, it is not called again, and every
            // later call returns null.
            if (!atEnd) {
                final XQueryValue value = documentsIterator.nextItem();
                if (value != null) {
                    // This cast requires every item's DOM node to be an MinetraLibraryChildIf; any
                    // other node throws ClassCastException.
                    final MinetraLibraryChildIf libChild = (MinetraLibraryChildIf) value.getDomNode();
                    return new AnyUriValue(libChild.getFullPath());
                }
                else {
                    atEnd = true;
                }
            }
            return null;
        }

        @Override
        public int getFlags() {
            // The same value 0 is returned as by the other iterators here, so nothing is claimed
            // about order or distinctness of the URIs.
            return 0;
        }
    }

}
