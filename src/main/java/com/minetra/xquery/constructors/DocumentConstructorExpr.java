/*
 * Evaluates a document constructor by building the enclosed expression's output into a fresh
 * temporary document obtained from the session. While the inner expression runs, the static
 * context's creation document points at that new document, so nested constructors create their
 * nodes there. The SequenceNormalizer then turns the inner result into the document node that is
 * returned.
 */
package com.minetra.xquery.constructors;

import com.minetra.dom.DomDocument;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceNormalizer;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

public class DocumentConstructorExpr extends UnaryExpr {

    public DocumentConstructorExpr(ExprInfo info, XQueryExpr e1) {
        super(info, e1);
    }

    public XQueryResult createResult(final XQueryContext context, boolean streamable) {
        return new DocumentConstructorResult(context);
    }

    public SequenceType getType() {
        return SequenceType.nodeType((short) 9, (short) 0);
    }

    private class DocumentConstructorResult extends SimpleResult {

        public DocumentConstructorResult(XQueryContext context) {
            super(DocumentConstructorExpr.this.info, context);
        }

        public XQueryValueIf getValue() {
            // make a new temporary document
            DomDocument doc = getSession().createTemporaryDocument();

            // The document URI is set only when the context has a base URI; otherwise it stays as
            // the session created it.
            if(context.getBaseURI() != null) {
                 doc.setDocumentURI(context.getBaseURI());
            }

            // Change the creationDocument in the context
            DomDocument backup = context.getStaticContext().getCreationDocument();
            // The new document stays active until asDocument returns, because items of the inner
            // result may be produced while the normalizer pulls them. The finally block restores
            // the previous creation document even when evaluation throws, so later constructors do
            // not keep writing into this one.
            try {
                context.getStaticContext().setCreationDocument(doc);
                // get the result
                XQueryResult inner = DocumentConstructorExpr.this.expr.createResult(context, true);
                // create a normalizer and normalize
                SequenceNormalizer normalizer = new SequenceNormalizer(DocumentConstructorExpr.this.info, inner, doc, true, true, context.getPreserveTypes());
                return normalizer.asDocument();
            } finally {
                context.getStaticContext().setCreationDocument(backup);
            }
        }
    }

    public String getElementName() {
        return "document-constructor";
    }
}
