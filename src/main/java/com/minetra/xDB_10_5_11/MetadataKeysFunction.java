/*
 * Implements a function that returns the distinct metadata keys of the documents given as its
 * argument. The argument sequence is wrapped by BufferedSequenceExpr.wrapIfNeeded and read lazily
 * by MetadataKeysIterator. For each document, the iterator walks the key set of the document's
 * metadata and skips keys it has already returned. Blob nodes are skipped unless the return-blobs
 * setting is true.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.BufferedSequenceExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;
import com.minetra.xquery.parser.Settings;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This function delivers the keys of the metadata of a document
 * Signature:
 * <pre><code>
 *  (: minetra:metadata-keys($document-node:document()) :) as xs:string*
 * </code></pre>
 */
public class MetadataKeysFunction extends ArgumentCheckedFunction {

	@Override
	public boolean acceptsArgCount( int argc ) {
		return argc == 1;
	}

	@Override
	public SequenceType getResultType() {
		// The result is a string type with occurrence code 1.
		return SequenceType.atomicType( MinetraXQueryValueIf.STRING, (short)1 );
	}

	@Override
	public SequenceType[] getSignatures( int argc ) {
		return new SequenceType[] { SequenceType.nodeType( Node.DOCUMENT_NODE, (short)1 ) };
	}

	@Override
	public boolean isSideEffecting() {return false;}

	@Override
	protected ResultSequence invoke( ExprInfo info,
	                                 QueryContext2 context,
	                                 boolean ordered,
	                                 ResultSequence[] args ) {
		return new MetadataKeysIterator( info, context, BufferedSequenceExpr.wrapIfNeeded(args[0], context, info) );
	}

	private class MetadataKeysIterator extends ResultSequence {

		private final ResultSequence docSource;
		/**
		 * Shared across all documents of one call, so deduplication spans the whole sequence. The
		 * lookup in the list is linear, so the cost grows with the number of distinct keys.
		 */
		private final ArrayList<String> seenValues = Lists.newArrayList();
		private Iterator<String> keyIterator;
		private final boolean returnBlobs;

		public MetadataKeysIterator( ExprInfo info, QueryContext2 context, ResultSequence docResult ) {
			super( info, context );
			this.docSource = docResult;
			// A missing setting means blobs are skipped.
			String retBlobs = info.getSettings().getString( null, Settings.Type.RETURN_BLOBS );
			this.returnBlobs = retBlobs == null ? false : TypeConverter.parseBoolean( retBlobs );
		}

		@Override
		public XQueryValue nextItem() {
			// Alternates between draining the current key iterator and moving to the next document
			// with keys, until a new key is found or the documents run out.
			for( ; ; ) {
				if( keyIterator != null && keyIterator.hasNext() ) {
					String value = keyIterator.next();
					// Keys are returned in first-seen order. If one document has keys a and b and
					// the next has b and c, the output is a, b, c.
					if( !seenValues.contains( value ) ) {
						seenValues.add( value );
					} else {
						value = null;
					}
					if( value != null ) {
						return new StringValue( value );
					}
					// A duplicate key is dropped, and the loop tries the next key.
					continue;
				}
				for( ; ; ) {
					XQueryValue v = docSource.nextItem();
					if( v == null ) {
						// The end of the document sequence ends the key sequence, even if the last
						// key iterator was empty.
						return null;
					}
					// A blob node is passed over when returnBlobs is false, and the next document
					// is fetched.
					if( v.getNodeType() != MinetraNodeIf.BLOB_NODE || returnBlobs ) {
						// A node that is itself a library child supplies its own metadata. Any
						// other node uses its owner document.
						MinetraLibraryChildIf libChild = v.getDomNode() instanceof MinetraLibraryChildIf ?
						                               ( MinetraLibraryChildIf )v.getDomNode() : v.getDomNode().getOwnerDocument();
						// Keys come out in the iteration order of the metadata map's key set. The
						// break goes back to the outer loop, which starts draining them.
						keyIterator = libChild.getMetadata().keySet().iterator();
						break;
					}
				}
			}
		}

		@Override
		public int getFlags() {return 0;}
	}
}
