package com.minetra.xDB_10_5_13;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ContextualExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleOperandExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ExprContext;

/**
 * Unary plus or minus, evaluated lazily when the item is requested.
 */
public class UnaryExpr extends SingleOperandExpr {
    /** mode PLUS */
    public final static int PLUS = 0;

    /** mode MINUS */
    public final static int MINUS = 1;
    private final int operator;

    @Override
    public SequenceType getStaticType() {
        return SequenceType.atomicSingleType((short) 450);
    }

    public UnaryExpr(ExprInfo exprInfo, int operator, XQueryExpr operand0) {
        super(exprInfo, operand0);
        this.operator = operator;
    }

    @Override
    public ResultSequence evaluate(final ExprContext context, boolean ordered) {
        return new ContextualExpr(exprInfo, context) {
            @Override
            public AtomicValue getItem() {
                final AtomicValue arg = UnaryExpr.this.operandExpr.evaluate(dynamicContext, true).atomize().getItem();
                // An empty operand gives an empty result.
                if (arg == null) {
                    return null;
                }
                final short type = arg.getTypeCode();
                if (arg.getTypeCode() == 318) {
                    throw new MinetraXQueryTypeException(null, "XPTY0004", "No unary operator is available for xs:string.");
                }
                final AtomicValue result;

                // Each supported type code keeps its own result class. Plus rewraps the value
                // unchanged.
                if (type == 303 || type == 347) {
                    result = new XsDouble(operator == MINUS ? -arg.asDouble() : arg.asDouble());
                } else if (type == 302) {
                    result = new XQueryFloat(operator == MINUS ? -arg.asFloat() : arg.asFloat());
                } else if (type == 304) {
                    result = new XsDecimal(operator == MINUS ? arg.asDecimal().negate() : arg.asDecimal());
                } else if (type == 305) {
                    // Integers keep the operand's exact subtype code, so negation does not widen
                    // them.
                    short actualType = arg.getNodeType();
                    result = XsInteger.create(operator == MINUS ? arg.asInteger().negate() : arg.asInteger(), actualType);
                } else {
                    throw new MinetraXQueryTypeException(null, "XPTY0004", "Unary operator not supported for type " + arg.getXQueryTypeName());
                }
                return result;
            }
        };
    }


    @Override
    public String getElementName() {
        return operator == PLUS ? "unaryplus" : "unaryminus";
    }
}
