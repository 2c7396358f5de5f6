/*
 * Applies unary plus or minus to the first item of its operand. Each produceNext call evaluates
 * the operand again and takes its first item, and an empty operand yields null. Minus builds a new
 * value by primitive type code, while plus delegates to the item.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class UnaryExpr extends com.minetra.xquery.UnaryExpr
{
    @Override
    public SequenceType getStaticType()
    {
        // Reports the fixed atomic single type code 450 whatever the operand type.
        return SequenceType.atomicSingleType((short) 450);
    }

    private int operator;    // 0: unary plus, otherwise unary minus

    public UnaryExpr(ExprInfo info, int operator, XQueryExpr operand)
    {
        super(info, operand);
        this.operator = operator;
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered)
    {
        return new BaseIterator(this.exprInfo, context)
        {
            @Override
            public Item produceNext()
            {
                // Only the first produced item is used; any further operand items are ignored.
                Item v = UnaryExpr.this.operand.evaluate(dynamicContext, true).produceNext();
                Item result = null;
                if (v == null) {
                    return null;
                }

                short type = v.getPrimitiveType();
                // The string check comes before the operator test, so unary plus on a string also
                // raises XPTY0004.
                if (v.getPrimitiveType() == 318) {
                    throw new MinetraXQueryTypeException(null, "XPTY0004", "No unary operator is available for xs:string.");
                }
                // Plus keeps the value and defers to the item's own unaryPlus.
                if (UnaryExpr.this.operator == 0) {
                    result = v.unaryPlus();
                }
                else if (type == 303) {
                    result = new DoubleValue(-v.asDouble());
                }
                else if (type == 302) {
                    result = new FloatValue(-v.asFloat());
                }
                else if (type == 304) {
                    result = new DecimalValue(v.asDecimal().negate());
                }
                else if (type == 305) {
                    short actualType = v.getNodeType();
                    // Integer negation passes the item's node type code to IntegerValue.create
                    // along with the negated value.
                    result = IntegerValue.create(v.asInteger().negate(), actualType);
                }
                else {
                    // Any other primitive type falls back to negating the double value.
                    result = new DoubleValue(-v.asDouble());
                }
                return result;
            }
        };
    }

    @Override
    public String getElementName()
    {
        return operator == 0 ? "unaryplus" : "unaryminus";
    }
}
