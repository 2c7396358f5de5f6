/*
 * Turns a fixed string, supplied when the expression is built, into a CDATA section node. Each
 * time the lazy iterator is asked for its item, it creates at most one such node in the context's
 * creation document.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomCdataSection;
import com.minetra.dom.DomDocument;
import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

// @todo Not fully W3C compliant implementation: 1) we do not enforce the fact that you're not allowed to have ']]>' in the CDATA content
public class CdataConstructorExpr extends XQueryExpr {
    /**
     * Content fixed at construction; nothing is evaluated at query time to produce it.
     */
    private final String text;

    public CdataConstructorExpr(ExprInfo info, String c) {
        super(info);
        text = c;
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.nodeType((short) 3, (short) 0);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new CdataConstructorIterator(context);
    }

    private final class CdataConstructorIterator extends BaseIterator {
        private CdataConstructorIterator(XQueryContext context) {
            super(exprInfo, context);
        }

        @Override
        public com.minetra.xDB_10_3_0.Item computeItem() {
            DomDocument document = context.getCreationDocument();

            // An empty text yields no node at all, so the constructor produces an empty sequence
            // rather than an empty CDATA section.
            if (text.length() == 0) {
                return null;
            }
            DomCdataSection cdata = document.createCDATASection(text);
            return cdata;
        }

        @Override
        public boolean hasAtMostOneItem() {
            return true;
        }
    }

    @Override
    public String getElementName() {
        return "cdata-constructor";
    }
}
