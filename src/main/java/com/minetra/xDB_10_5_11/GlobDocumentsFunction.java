/*
 * Resolves a slash-separated library path to document roots. invoke picks a start node: the
 * database root for an absolute path, or the user context for a relative one. It splits the path
 * into steps and returns a lazy DocPathIterator. The iterator walks the LibraryPath matches from
 * that start node and streams each match's versioned roots, so nothing is read until items are
 * requested.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.util.LibraryPath;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.VersionedRootsIterator;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

import org.w3c.dom.Node;

/**
 * minetra:doc(uri)
 */
public class GlobDocumentsFunction extends ArgumentCheckedFunction {

	private static final SequenceType[] argTypes = {SequenceType.ATOMIC_318};

	@Override
	public SequenceType[] getSignatures(int argc) {
		return argTypes;
	}

	@Override
	public boolean acceptsArgCount(int argc) {
		return argc == 1;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.nodeType(Node.DOCUMENT_NODE, (short)1);
	}

	@Override
	protected ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered, ResultSequence[] args) {
		// Only the first item of the argument is used as the path.
		String path = ( args[0].nextItem() ).asString();
		DomBasicLibraryChild top;
		// A relative path starts from the user context. A document node, or a node of type 203, is
		// replaced by its getDocument(). Having no user context raises FODC0002.
		if (!path.startsWith("/")) {
			top = context.getUserContext(true);
			if (top != null) {
				short nodeType = top.getNodeType();
				if (nodeType == Node.DOCUMENT_NODE || nodeType == MinetraNodeIf.BLOB_NODE) {
					// The node is replaced by its owning library, so the path steps are resolved
					// from that library.
					top = top.getOwnerLibrary();
				}
			}
			// Also reached when the owning library is null. For the path "a/b", the message reads
			// doc("a/b") does not exist.
			if(top == null) {
				throw new MinetraXQueryErrorException(info, "FODC0002", 
					"doc(\"" + path + "\") does not exist");
			}
		} else {
			// An absolute path starts from the database root node.
			top = context.getSession().getDatabase().getRoot();
		}
		String[] pathSteps = splitPath( path );
		return new DocPathIterator( info, context, top, pathSteps );
	}

	/**
	 * "/a/b" splits to ["", "a", "b"], and the leading empty step is dropped, giving ["a", "b"].
	 * "a/b/" also gives ["a", "b"] because split with limit 0 drops trailing empty strings. "/"
	 * gives no steps, and "a//b" keeps the empty middle step.
	 */
	private String[] splitPath( String path ) {
		String[] pathSteps = path.split( "/", 0 );
		// The length check matters for "/", which splits to an empty array. The empty string
		// splits to one empty step, which is dropped, so it also gives no steps.
		if( pathSteps.length > 0 && "".equals( pathSteps[0] ) ) {
			String[] adjustedSteps = new String[pathSteps.length - 1];
			System.arraycopy( pathSteps, 1, adjustedSteps, 0, adjustedSteps.length );
			pathSteps = adjustedSteps;
		}
		return pathSteps;
	}

	/**
	 * For each library child the walker yields, streams that child's versioned roots before moving
	 * on to the next child.
	 */
	final static class DocPathIterator extends ResultSequence {

		private final LibraryPath walker;
		/**
		 * Null means the next walker match must be opened before anything can be returned.
		 */
		private VersionedRootsIterator currentStep;

		private DocPathIterator( ExprInfo info, QueryContext2 context, DomBasicLibraryChild top, String[] steps ) {
			super( info, context );
			this.walker = new LibraryPath( top, steps );
		}

		@Override
		public int getFlags() {
			return 0;
		}

		@Override
		public XQueryValue nextItem() {
			// Keeps looping past matches that have no roots, until the walker runs out.
			while( currentStep != null || walker.hasNext() ) {
				if( currentStep == null ) {
					// Both casts assume the walker yields library children.
					MinetraLibraryChildIf current = (MinetraLibraryChildIf)walker.next();
					currentStep = new VersionedRootsIterator( getExprInfo(), context, false, false, (DomBasicLibraryChild) current );
				}
				XQueryValue value = currentStep.nextItem();
				if( value != null ) {
					return value;
				}
				// Clearing the exhausted iterator makes the next turn of the loop open the next
				// match.
				currentStep = null;
			}
			// Returning null ends the sequence; later calls also return null once the walker is
			// exhausted.
			return null;
		}
	}

}
