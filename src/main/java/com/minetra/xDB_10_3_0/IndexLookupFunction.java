/*
 * Returns the nodes an index holds for a key, given three string arguments. evaluateWithSequences
 * builds an IndexNodesIterator, whose constructor resolves the first argument to a library child
 * through DocFunction.resolvePath. It then finds the index named by the second argument on that
 * child and fetches the nodes under the third argument's key. nextItem streams the resulting
 * ValueIterator, and the whole sequence is passed through FilterWrapper before it is returned.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.index.AbstractIndex;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.ValueIterator;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.FilterWrapper;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class IndexLookupFunction extends AbstractSimpleFunction {
    private static final SequenceType[] ARG_TYPES = {SequenceType.ATOMIC_VALUE, SequenceType.ATOMIC_VALUE,
            SequenceType.ATOMIC_VALUE};

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 3;
    }

    private static class IndexNodesIterator extends ResultSequence {

        private final ValueIterator nodes;

        IndexNodesIterator(ExprInfo info, XQueryContext context,
                ResultSequence[] args) {
            super(info, context);
            // Each argument contributes only its first item, as a string. All the lookup work
            // happens when the sequence is built, so a bad name fails at evaluation rather than on
            // the first read.
            String lcName = args[0].getFirstItem().asString();
            String indexName = args[1].getFirstItem().asString();
            String key = args[2].getFirstItem().asString();
            DomBasicLibraryChild doc = DocFunction.resolvePath(lcName, context, info);
            AbstractIndex index = doc.getIndexList().getIndex(indexName);
            // An unknown index name is reported as an error rather than yielding an empty
            // sequence.
            if (index == null) {
                throw new MinetraXQueryErrorException(info, null, "index \"" + indexName + "\" in minetra:get-nodes-by-key call does not exist");
            }
            nodes = index.getNodesByKey(key);
        }

        @Override
        public Item nextItem() {
            // Returns null once the index's iterator is exhausted, which ends the sequence.
            if (nodes.hasNext()) {
                return nodes.next();
            }
            return null;
        }

        @Override
        public int getProperties() {
            return 0;
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.NODE_STAR;
    }

    @Override
    protected ResultSequence evaluateWithSequences(ExprInfo info,
            XQueryContext context, boolean ordered, ResultSequence[] args) {
        IndexNodesIterator result = new IndexNodesIterator(info, context, args);
        return FilterWrapper.wrap(result, context, info);
    }

    @Override
    public SequenceType[] getArgumentTypes(int nargs) {
        return ARG_TYPES;
    }
}
