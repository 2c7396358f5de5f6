/*
 * Evaluates unary plus and minus on one atomized operand. The work happens in an anonymous
 * OnceIterator, only when the item is asked for. The value's type code picks a branch that builds
 * a result of the matching numeric class, negated for MINUS. Strings and non-numeric types raise
 * XPTY0004.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleOperandExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Unary plus or minus, evaluated lazily when the item is requested.
 */
public class UnaryOpExpr extends SingleOperandExpr {
    /** mode PLUS */
    public final static int PLUS = 0;

    /** mode MINUS */
    public final static int MINUS = 1;
    /**
     * Holds PLUS or MINUS. In evaluation only MINUS changes the value, and any other value acts as
     * plus.
     */
    private final int operator;

    @Override
    public SequenceType getSequenceType() {
        // The static type is always a single numeric atomic, whichever branch runs at evaluation.
        return SequenceType.atomicSingleType(XQueryValueIf.NUMERIC);
    }

    public UnaryOpExpr(ExprInfo exprInfo, int operator, XQueryExpr operand0) {
        super(exprInfo, operand0);
        this.operator = operator;
    }

    @Override
    public ResultSequence evaluate(final QueryContext2 context, boolean ordered) {
        return new OnceIterator(exprInfo, context) {
            @Override
            public XQueryValue getSingleItem() {
                // getSingleItem on the atomized operand gives its one value, or null when the
                // operand is empty.
                final XQueryValue arg = UnaryOpExpr.this.operand.evaluate(context, true).atomize().getSingleItem();
                // An empty operand gives an empty result.
                if (arg == null) {
                    return null;
                }
                final short type = arg.getTypeCode();
                // Strings are refused before any numeric branch is tried.
                if (arg.getTypeCode() == MinetraXQueryValueIf.STRING) {
                    throw new MinetraXQueryTypeException(null, "XPTY0004", "No unary operator is available for xs:string.");
                }
                final XQueryValue result;

                // Each supported type code keeps its own result class. Plus rewraps the value
                // unchanged.
                if (type == MinetraXQueryValueIf.DOUBLE || type == MinetraXQueryValueIf.UNTYPED_ATOMIC) {
                    // An untypedAtomic operand is read through asDouble, and the result is a
                    // DoubleValue.
                    result = new DoubleValue(operator == MINUS ? -arg.asDouble() : arg.asDouble());
                } else if (type == MinetraXQueryValueIf.FLOAT) {
                    result = new FloatValue(operator == MINUS ? -arg.asFloat() : arg.asFloat());
                } else if (type == MinetraXQueryValueIf.DECIMAL) {
                    // Decimal negation uses negate on the value from asDecimal. Plus returns a new
                    // DecimalValue holding the same number.
                    result = new DecimalValue(operator == MINUS ? arg.asDecimal().negate() : arg.asDecimal());
                } else if (type == MinetraXQueryValueIf.INTEGER) {
                    // Integers keep the operand's exact subtype code, so negation does not widen
                    // them.
                    short actualType = arg.getNodeType();
                    // IntegerValue.create receives the operand's node type as the subtype code.
                    // For example, minus on 5 gives -5 with the operand's subtype.
                    result = IntegerValue.create(operator == MINUS ? arg.asInteger().negate() : arg.asInteger(), actualType);
                } else {
                    // Any type code not listed above ends here, even when it is numeric in some
                    // other sense.
                    throw new MinetraXQueryTypeException(null, "XPTY0004", "Unary operator not supported for type " + arg.getXQueryTypeName());
                }
                return result;
            }
        };
    }


    @Override
    public String getElementName() {
        // The plan name is "unaryplus" only for PLUS, and every other operator value is named
        // "unaryminus".
        return operator == PLUS ? "unaryplus" : "unaryminus";
    }
}
