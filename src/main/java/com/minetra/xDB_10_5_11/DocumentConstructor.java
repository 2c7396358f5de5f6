/*
 * Builds a new document node. Each evaluation creates a temporary document in the session and
 * makes it the creation document while the content expression runs, so nested constructors build
 * into it. ContentBuilder then assembles the result from the content.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomDocument;
import com.minetra.xquery.ContentBuilder;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleOperandExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

import org.w3c.dom.Node;

/**
 * Constructor for document nodes.
 */
public class DocumentConstructor extends SingleOperandExpr {

	/**
	 * Constructor.
	 *
	 * @param exprInfo
	 *            the exprInfo object
	 * @param content
	 *            expression for contents.
	 */
	public DocumentConstructor(ExprInfo exprInfo, XQueryExpr content) {
		super(exprInfo, content);
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		return new DocumentIterator(context);
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.nodeType(Node.DOCUMENT_NODE, (short) 0);
	}

	private class DocumentIterator extends OnceIterator {

		public DocumentIterator(QueryContext2 context) {
			super(DocumentConstructor.this.exprInfo, context);
		}

		@Override
		public XQueryValue getSingleItem() {
			DomDocument doc = getSession().createTemporaryDocument();
			// The document URI is set only when the context has a base URI.
			if (context.getBaseURI() != null) {
				doc.setDocumentURI(context.getBaseURI());
			}
			// The previous creation document is saved so the finally block restores it even if
			// evaluation or building throws; otherwise later constructors would keep writing into
			// this document.
			DomDocument backup = context.getStaticContext().getCreationDocument();
			try {
				context.getStaticContext().setCreationDocument(doc);
				ResultSequence inner = operand.evaluate(context, true);
				ContentBuilder normalizer = new ContentBuilder(exprInfo, context, inner, doc, true, true, context.getPreserveTypes());
				return normalizer.buildResult();
			} finally {
				context.getStaticContext().setCreationDocument(backup);
			}
		}
	}

	// visitor methods

	@Override
	public String getElementName() {
		return "document-constructor";
	}
}
