/*
 * Produces a CDATA section holding fixed text, created lazily in the query context's creation
 * document when the single-item iterator is read; its static type is reported as a text node.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomDocument;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

import org.w3c.dom.Node;

public class CdataConstructor extends XQueryExpr {

	private final String text;

	public CdataConstructor(ExprInfo exprInfo, String text) {
		super(exprInfo);
		this.text = text;
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.nodeType(Node.TEXT_NODE, (short) 0);
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		return new CdataIterator(context);
	}

	private final class CdataIterator extends OnceIterator {
		private CdataIterator(QueryContext2 context) {
			super(CdataConstructor.this.exprInfo, context);
		}

		@Override
		public XQueryValue getSingleItem() {
			DomDocument document = context.getCreationDocument();
			// Empty text returns null instead of a node, and the check runs before any node is
			// created.
			if (text.length() == 0) {
				return null;
			}
			return document.createCDATASection(text);
		}

		@Override
		public boolean isAtomizing() {
			return true;
		}
	}

	// visitor methods
	@Override
	public String getElementName() {
		return "cdata-constructor";
	}
}
