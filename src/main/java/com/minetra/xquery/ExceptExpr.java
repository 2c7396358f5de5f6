/*
 * Implements the node except operator: items of the left sequence whose DOM node also appears in
 * the right sequence are dropped. ExceptIterator evaluates both operands unordered and type-checks
 * each as a node sequence. It drains the whole right side into a hash set in its constructor, so
 * that cost is paid when evaluate runs. The left side is then streamed lazily, and the iterator is
 * handed to SortedResult.create with the caller's preserveOrder flag.
 */
package com.minetra.xquery;

import com.minetra.dom.DomNode;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

import java.util.HashSet;

public class ExceptExpr extends BinaryExpr
{

    public ExceptExpr(ExprInfo info, XQueryExpr firstOperand, XQueryExpr secondOperand)
    {
        super(info, firstOperand, secondOperand);
    }
    
    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean preserveOrder)
    {
        return SortedResult.create(exprInfo, context, preserveOrder, new ExceptIterator(exprInfo, context, firstOperand, secondOperand));
    }
    
    @Override
    public SequenceType getSequenceType()
    {
        return SequenceType.ITEM_STAR;
    }
    
    public static class ExceptIterator extends ResultSequence
    {
        private final ResultSequence leftItems;
        private final ResultSequence rightItems;
        /**
         * Membership follows DomNode equals and hashCode, so left items are matched to right items
         * by their DOM node.
         */
        private final HashSet<DomNode> excludedKeys;
        private final XQueryExpr leftExpr;
        private final XQueryExpr rightExpr;
        
        public ExceptIterator(ExprInfo info, QueryContext2 context, XQueryExpr leftExpr, XQueryExpr rightExpr)
        {
            super(info, context);
            this.leftExpr = leftExpr;
            this.rightExpr = rightExpr;
            leftItems = leftExpr.evaluate(context, false).checkType(info, "left hand value in except expression", SequenceType.NODE_STAR, false);
            rightItems = rightExpr.evaluate(context, false).checkType(info, "right hand value in except expression", SequenceType.NODE_STAR, false);
            excludedKeys = new HashSet<DomNode>();
            XQueryValue value;
            // The right side is consumed completely up front; an empty right operand leaves the
            // set empty, so every left item passes.
            while ((value = rightItems.nextItem()) != null)
            {
				excludedKeys.add(value.getDomNode());
            }
        }
        
        @Override
        public XQueryValue nextItem()
        {
            XQueryValue value;
            while(true)
            {
                value = leftItems.nextItem();
                if (value == null)
                {
                    // The set is released once the left side runs out.
                    excludedKeys.clear();
                    break;
                }
                // Skips left items whose node is excluded; for example, left (a, b, c) and right
                // (b) yield a, then c, then null.
                if(!excludedKeys.contains(value.getDomNode()))
                {
                    break;
                }
            }
            return(value);
        }
        @Override
        public int getFlags()
        {
            // Flags come from the left operand because the output is a subset of its items in the
            // same sequence.
            return leftItems.getFlags();
        }
    
    }

    @Override
    public String getElementName()
    {
        return "except";
    }

}
