/*
 * Evaluates an attribute step on the single item the operand gives. When that item is an element,
 * its attributes are walked in list order through getFirstAttr and getNextAttr, and only those the
 * NameTest built from qname accepts are returned. The operand is evaluated when evaluate creates
 * the iterator, not on the first nextItem call. The result type is one node when
 * QNames.isSpecific(qname) holds and any number of nodes otherwise.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.util.QNames;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.NameTest;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleOperandExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

public class AttributeExpr extends SingleOperandExpr {

    private QName qname;

    public AttributeExpr(ExprInfo ei, QName q, XQueryExpr e1) {
        super(ei, e1);
        qname = q;
    }

    @Override
    public SequenceType getSequenceType() {
        if (QNames.isSpecific(qname)) {
            return SequenceType.NODE_ONE;
        }
        return SequenceType.NODE_STAR;
    }

    @Override
    public ResultSequence evaluate(QueryContext2 ctx, boolean ordered) {
        return new AttributeIterator(ctx);
    }

    private final class AttributeIterator extends ResultSequence {
        private final boolean exactName;
        private final NameTest matcher;
        /**
         * Next attribute still to test. It is null once the list is used up, or from the start
         * when the operand item was not an element, and then nextItem returns null at once.
         */
        private DomAttr nextAttr;

        private AttributeIterator(QueryContext2 ctx) {
            super(exprInfo,ctx);
            matcher=new NameTest(qname);
            ResultSequence result = operand.evaluate(ctx, true);
            this.exactName=matcher.isExactName();
            XQueryValue value = result.getSingleItem();
            // Attributes are read only when the single operand item is an element; otherwise the
            // sequence is empty.
            if (value != null && value.getNodeType() == Node.ELEMENT_NODE) {
                nextAttr=((DomElement)value.getDomNode()).getFirstAttr();
            }
        }

        @Override
        public XQueryValue nextItem() {
            DomAttr attr;
            do {
                if ((attr = nextAttr) == null) return attr;
                // The cursor moves past attr before the name test, so a rejected attribute is
                // skipped for good and a matching one is never returned twice.
                nextAttr = attr.getNextAttr();
            } while(!matcher.matchesAttribute(attr));
            return attr;
        }

        @Override
        public int getFlags(){
            // The value returned depends only on whether the name test is an exact name, which is
            // fixed in the constructor.
            if(exactName){
                return 15;
            }else{
                return 7;
            }
        }
    }

    @Override
    public String getElementName() {
        return "path";
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
        super.visitAttributes(visitor);
        // QName.toString gives the local part alone when there is no namespace, so a name id
        // appears as @id in the plan.
        visitor.setAttribute("path", "@" + qname);
    }
}
