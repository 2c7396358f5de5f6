/*
 * Looks up nodes by key in a named index. The lookup runs eagerly when the function is called and
 * produces a node iterator. GetNodesByKeyResult drains that iterator one node per getNext call.
 * The result is passed through FilteredResult.maybeFilterResult before it is returned.
 */
package com.minetra.xquery.functions.minetra;

import com.minetra.core.index.BaseIndex2;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomNodeIteratorIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.FilteredResult;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.functions.seq.Doc;
import com.minetra.xquery.types.XQueryValueIf;

/** 
 * Implements the minetra:get-nodes-by-key() method.
 */
public class GetNodesByKey extends DeterministicTypeCheckedFunction {

	/**
	 * Three string arguments, in order: library child name, index name, key.
	 */
	private static final SequenceType[] SIGNATURE = {
        	SequenceType.ATOMIC_318,
        	SequenceType.ATOMIC_318,
        	SequenceType.ATOMIC_318,
        };
	

    public GetNodesByKey() {
    }
	
    public boolean checkNargs(final int argc) {
        return argc == 3;
    }

    private static class GetNodesByKeyResult  extends XQueryResult {

        private final DomNodeIteratorIf iterator;

        GetNodesByKeyResult(final ExprInfo info, final XQueryContext context, final XQueryResult[] args) {
            super(info, context);
            // Each argument is read with getValue, so only one value of each is used.
            final String lcName = args[0].getValue().asString();
            final String indexName = args[1].getValue().asString();
            final String key = args[2].getValue().asString();

            // This runs in the constructor, so a failed lookup is reported when the function is
            // called, not on the first getNext.
            final DomBasicLibraryChild lc = Doc.findLibraryChild(lcName, context, info);
            final BaseIndex2 index = lc.getIndexList().getIndex(indexName);
            // A missing index is an error rather than an empty result.
            if (index == null) {
                throw new MinetraXQueryErrorException(info, null, "index \"" + indexName + "\" in minetra:get-nodes-by-key call does not exist");
            }
            iterator = index.getNodesByKey(key);
        }

        @Override
        public XQueryValueIf getNext() {
            // Nodes come out in the index iterator's order; returning null once it is exhausted
            // ends the sequence.
            if(iterator.hasNext()) {
                return iterator.next();
            } else {
                return null;
            }
        }

        @Override
        public int getProperties() { return 0; }
    }

	public SequenceType getResultType() {
		return SequenceType.NODE_STAR;
	}

    public SequenceType[] getTypes(final int argc) {
        return SIGNATURE;
    }

    protected XQueryResult callTyped(final ExprInfo info, final XQueryContext context, boolean ordered, final XQueryResult[] args) {
        final GetNodesByKeyResult result = new GetNodesByKeyResult(info, context, args);
        return FilteredResult.maybeFilterResult(result, context, info);
    }
}
