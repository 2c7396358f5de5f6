package com.minetra.xquery;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.context.XQueryContext;

/**
 * XQuery expression for root node expression ('/' & '//' paths within XPaths).
 */
public class RootsExpr extends XQueryExpr {

	public RootsExpr(ExprInfo info) {
		super(info);
	}

	@Override
	public XQueryResult createResult(XQueryContext context, boolean ordered) {
		// according to spec this node has to be a document, but we support libraries, and even document-fragments if possible
		DomBasicLibraryChild contextNode = context.getUserContext(false);
		
		// A path starting at the root has nothing to take the root of without a context item.
		if (contextNode == null) {
			throw new MinetraXQueryErrorException(info, "XPDY0002", "Context item undefined");
		}

		// The context node may be a library and not only a document. RootsResult walks down from
		// it to the documents.
		return new RootsResult(info, context, ordered, contextNode);
	}

	@Override
	public SequenceType getType() {
		return SequenceType.NODE_STAR;
	}

	@Override
	public String getElementName() {
		return "root";
	}
}
