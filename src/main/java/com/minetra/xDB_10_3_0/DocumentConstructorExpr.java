/*
 * Builds a new temporary document node and fills it from the single operand. While the operand is
 * evaluated, the new document is installed as the static context's creation document, so nodes
 * built by the content are created in it. ContentNormalizer then turns that content into the
 * finished document, and the previous creation document is restored afterwards.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomDocument;
import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.ContentNormalizer;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class DocumentConstructorExpr extends UnaryExpr {
    public DocumentConstructorExpr(ExprInfo info, XQueryExpr e1) {
        super(info, e1);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new DocumentConstructorIterator(context);
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.nodeType((short) 9, (short) 0);
    }

    private class DocumentConstructorIterator extends BaseIterator {
        public DocumentConstructorIterator(XQueryContext context) {
            super(exprInfo, context);
        }

        @Override
        public com.minetra.xDB_10_3_0.Item computeItem() {
            // Each computed item gets a fresh temporary document from the session, so separate
            // evaluations never share a document.
            DomDocument doc = getSession().createTemporaryDocument();
            // give the document the base URI of the context, if any
            if (context.getBaseURI() != null) {
                doc.setDocumentURI(context.getBaseURI());
            }
            // The current creation document is saved so the finally block can restore it even when
            // evaluation or normalization throws. Without the restore, later constructors would
            // keep building into this document.
            DomDocument backup = context.getStaticContext().getCreationDocument();
            try {
                // the new document is the creation document while its content is evaluated
                context.getStaticContext().setCreationDocument(doc);
                ResultSequence inner = operand.evaluate(context, true);
                ContentNormalizer normalizer = new ContentNormalizer(exprInfo, inner, doc, true, true, context.getPreserveTypes());
                return normalizer.normalizeDocument();
            } finally {
                context.getStaticContext().setCreationDocument(backup);
            }
        }
    }

    @Override
    public String getElementName() {
        return "document-constructor";
    }
}
