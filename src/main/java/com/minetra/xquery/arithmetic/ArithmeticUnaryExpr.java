/*
 * Evaluates unary plus or minus lazily: the returned single-value result computes nothing until
 * getValue is called, and then evaluates the operand in its own context. An empty operand gives
 * null. Base type 318 is rejected with XPTY0004 for both operators. Plus converts the value to a
 * number, while minus negates it and builds a value of the same base type, chosen by comparing the
 * base type code.
 */
package com.minetra.xquery.arithmetic;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryDecimalValue;
import com.minetra.xquery.types.XQueryDoubleValue;
import com.minetra.xquery.types.XQueryFloatValue;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class ArithmeticUnaryExpr extends UnaryExpr {

    public static final int PLUS = 0;
    public static final int MINUS = 1;

    @Override
    public SequenceType getType() {
        return SequenceType.atomicSingleType((short) 450);
    }

    private int operator;

    public ArithmeticUnaryExpr(ExprInfo info, int operator, XQueryExpr operand) {
        super(info, operand);
        this.operator = operator;
    }

    @Override
    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new SimpleResult(info, context) {
            @Override
            public XQueryValueIf getValue() {
                // The operand is evaluated again on every getValue call, and only its single value
                // is used.
                XQueryValueIf v = ArithmeticUnaryExpr.this.expr.createResult(this.context, true).getValue();
                XQueryValueIf result = null;
                if (v == null) {
                    return null;
                }
                short type = v.getBaseType();
                if (v.getBaseType() == 318) {
                    throw new MinetraXQueryTypeException(null, "XPTY0004", "No unary operator is available for xs:string.");
                }
                // Plus only converts through asNumber and never changes the sign, so +5 stays 5.
                if (ArithmeticUnaryExpr.this.operator == PLUS) {
                    result = v.asNumber();
                } else if (type == 303) {
                    result =new XQueryDoubleValue(- v.asDouble());
                } else if (type == 302) {
                    result = new XQueryFloatValue(- v.asFloat());
                } else if (type == 304) {
                    result = new XQueryDecimalValue(v.asDecimal().negate());
                } else if (type == 305) {
                    // For base type 305 the value's own type from getNodeType is passed on, so the
                    // negated integer keeps that more specific type code rather than the base one.
                    short actualType = v.getNodeType();
                    result = XQueryIntegerValue.create(v.asInteger().negate(), actualType);
                } else
                    /*
                     * we've now exhausted the number types. Just in case
                     * there someday is a type that we don't know about...
                     */
                    result = new XQueryDoubleValue(-v.asDouble());
                // Any base type other than 303, 302, 304 or 305 ends up in the double branch
                // above, so it comes back as a negated double.
                return result;
            }
        };
    }

    @Override
    public String getElementName() {
        return operator == PLUS ? "unaryplus" : "unaryminus";
    }
}
