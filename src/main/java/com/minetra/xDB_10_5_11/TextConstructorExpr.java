/*
 * Builds the computed text constructor's single text node from its content expression. The
 * iterator yields at most one item, made by toText in the context's creation document. toText is
 * public and static, so it can be used without an expression instance.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleOperandExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

import org.w3c.dom.Node;

/**
 * Computed text constructor: the atomized content, its items joined by single spaces, becomes one
 * text node. An empty content gives no node.
 */
public class TextConstructorExpr extends SingleOperandExpr {

	public TextConstructorExpr(ExprInfo exprInfo, XQueryExpr content) {
		super(exprInfo, content);
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		return new TextIterator(context);
	}

	private final class TextIterator extends OnceIterator {

		private TextIterator(QueryContext2 context) {
			super(TextConstructorExpr.this.exprInfo, context);
		}

		@Override
		public XQueryValue getSingleItem() {
			// The content is evaluated afresh each time an item is requested. toText does the
			// atomizing.
			return toText(context.getCreationDocument(), operand.evaluate(context, true));
		}

		@Override
		public boolean isAtomizing() {
			return true;
		}
	}

	/**
	 * The text node made from a content sequence in the given document: the atomized items joined
	 * by single spaces. Null when the content is empty.
	 */
	public static DomNode toText(DomDocument document, ResultSequence contents) {
		ResultSequence result = contents.atomize();
		XQueryValue value = result.nextItem();
		// Only a missing first item returns null. A single empty-string item still produces a text
		// node with empty data.
		if (value == null) {
			return null;
		}
		// The first item starts the builder, so separators go only between items: the items 1, 2
		// and 3 give "1 2 3".
		StringBuilder s = new StringBuilder(value.asString());
		while ((value = result.nextItem()) != null) {
			s.append(' ').append(value.asString());
		}
		return document.createTextNode(s.toString());
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.nodeType(Node.TEXT_NODE, (short) 3);
	}

	@Override
	public String getElementName() {
		return "text-constructor";
	}
}
