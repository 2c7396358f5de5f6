/*
 * Implements a function that looks up nodes by key in a named index of a library resolved from a
 * path. The three string arguments are read in the IndexKeyLookupIterator constructor, which
 * resolves the library, finds the index and obtains a node cursor for the key. nextItem then
 * drains that cursor, and invoke passes the iterator through BufferedSequenceExpr.wrapIfNeeded
 * before returning it.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.index.BaseIndex2;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.NodeCursor;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.BufferedSequenceExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;
import com.minetra.xquery.functions.seq.Doc;

/**
 * Function lookup nodes using an index
 * <br>
 * Signature:
 * <pre><code>
 * minetra:get-nodes-by-key($library as xs:string, $indexName as xs:string, $key as xs:string) as node()*
 * </code></pre>
 */
public class IndexKeyLookupFunction extends ArgumentCheckedFunction {
	
	/**
	 * All three arguments use the same atomic type: the library path, the index name and the key.
	 */
	private static final SequenceType[] argTypes = { 
		SequenceType.ATOMIC_318,
		SequenceType.ATOMIC_318,
		SequenceType.ATOMIC_318,
	};

	@Override
	public boolean acceptsArgCount( int argc ) {
		 return argc == 3;
	}
	
	private static class IndexKeyLookupIterator extends ResultSequence {
		private final NodeCursor nodes;
		
		IndexKeyLookupIterator( ExprInfo info, QueryContext2 context, ResultSequence[] args) {
			super( info, context );
			String lcName = args[0].getSingleItem().asString();
			String indexName = args[1].getSingleItem().asString();
			String key = args[2].getSingleItem().asString();
			// The first argument is resolved as a path through Doc.resolvePath, and the index is
			// looked up by name in that library's index list.
			DomBasicLibraryChild libNode = Doc.resolvePath( lcName, context, info );
			BaseIndex2 index = libNode.getIndexList().getIndex( indexName );
			// An unknown index name fails with an error that names the index, instead of yielding
			// an empty sequence.
			if( index == null ) {
				throw new MinetraXQueryErrorException( info, null, "index \"" + indexName + "\" in minetra:get-nodes-by-key call does not exist" );
			}
			// The cursor is obtained once per call, so each evaluation of the function sees the
			// index as it is at that moment.
			nodes = index.nodesFor( key );
		}

		@Override
		public XQueryValue nextItem() {
			// Returns null once the cursor is exhausted, which ends the sequence.
			if( nodes.hasNext() ) {
				return nodes.next();
			}
			return null;
		}

		@Override
		public int getFlags() {
			return 0;
		}
		
	}
	
	@Override
	public SequenceType getResultType() {
		return SequenceType.NODE_STAR;
	}

	@Override
	protected ResultSequence invoke( ExprInfo info, QueryContext2 context, boolean ordered, ResultSequence[] args ) {
		
		IndexKeyLookupIterator result = new IndexKeyLookupIterator(info, context, args);
				
		return BufferedSequenceExpr.wrapIfNeeded( result, context, info );
	}

	@Override
	public SequenceType[] getSignatures(int argc) {
		return argTypes;
	}
	
	

}
