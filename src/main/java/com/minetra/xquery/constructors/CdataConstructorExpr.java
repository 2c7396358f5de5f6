/*
 * Creates a CDATA section node holding the fixed text given at construction, in the document the
 * context currently designates for new nodes.
 */
package com.minetra.xquery.constructors;

import com.minetra.dom.DomCDATASection;
import com.minetra.dom.DomDocument;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

public class CdataConstructorExpr extends XQueryExpr {

    /**
     * Raw text of the section, fixed when the expression is built; evaluation does not compute
     * anything further from it.
     */
    private final String contents;

    public CdataConstructorExpr(ExprInfo info, String contents) {
        super(info);
        this.contents = contents;
    }

    public SequenceType getType() {
        return SequenceType.nodeType((short) 3, (short) 0);
    }

    public XQueryResult createResult(final XQueryContext context, boolean streamable) {
        return new CdataConstructorResult(context);
    }

    /**
     * Each getValue call asks the creation document for a new section, so separate evaluations do
     * not share a node.
     */
    private final class CdataConstructorResult extends SimpleResult {
        
        /**
         * Constructs a new <code>XQueryResult</code>
         * 
         * @param context the XQuery context for the result
         */
        private CdataConstructorResult(XQueryContext context) {
            super(CdataConstructorExpr.this.info, context);
        }
        
        public XQueryValueIf getValue() {
            DomDocument document = context.getCreationDocument();
            // Empty text yields null, so the result produces no node rather than an empty CDATA
            // section. Any other text becomes exactly one section.
            if(contents.length() == 0) {
                return null;
            } else {
                DomCDATASection cdata = document.createCDATASection(contents);
                return cdata;
            }
        }
        
        public boolean lastValueWasUnassigned() {
            return true;
        }
    }
    
    public String getElementName() {
        return "cdata-constructor";
    }
}
