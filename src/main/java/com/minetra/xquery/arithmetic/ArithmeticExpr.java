/*
 * Evaluates a binary arithmetic expression. Both operands are evaluated and atomized, each must
 * hold at most one item, and the operator code fixed at construction selects which arithmetic
 * method of the left value is called with the right value. An empty operand on either side gives
 * an empty result rather than an error. The single computed value is wrapped as a constant result,
 * and the same operator code selects the element name reported for the expression tree.
 */
package com.minetra.xquery.arithmetic;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

public class ArithmeticExpr extends BinaryExpr {

    /**
     * Operator codes accepted by the constructor; any other value makes both createResult and
     * getElementName throw an internal exception.
     */
    public static final int PLUS = 0;
    public static final int MINUS = 1;
    public static final int TIMES = 2;
    public static final int DIV = 3;
    public static final int IDIV = 4;
    public static final int MOD = 5;

    private final int operator;

    public ArithmeticExpr(ExprInfo info, int operator,
                          XQueryExpr leftOperand, XQueryExpr rightOperand) {
        super(info, leftOperand, rightOperand);
        this.operator = operator;
    }

    @Override
    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        // Both operand results are created before either is read, unordered because at most one
        // item is accepted from each.
        XQueryResult result1 = expr1.createResult(context, false).atomize();
        XQueryResult result2 = expr2.createResult(context, false).atomize();

        // An empty left side returns at once, so no items of the right result are ever pulled. A
        // second non-null getNext means two or more items, so (1, 2) + 3 raises XPTY0004.
        XQueryValueIf v1 = result1.getNext();
        if (v1 == null) {
            return new EmptyResult(info, context);
        }
        if (result1.getNext() != null) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Left hand operand is a sequence of length greater than one");
        }
        XQueryValueIf v2 = result2.getNext();
        if (v2 == null) {
            return new EmptyResult(info, context);
        }
        if (result2.getNext() != null) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Right hand operand is a sequence of length greater than one");
        }

        // Type promotion and per-type errors are left to the left value's method; for 7 idiv 2 the
        // call made is v1.idiv(info, v2).
        XQueryValueIf result;
        switch (operator) {
            case PLUS:
                result = v1.plus(info, v2);
                break;
            case MINUS:
                result = v1.minus(info, v2);
                break;
            case TIMES:
                result = v1.multiply(info, v2);
                break;
            case DIV:
                result = v1.div(info, v2);
                break;
            case IDIV:
                result = v1.idiv(info, v2);
                break;
            case MOD:
                result = v1.mod(info, v2);
                break;
            default:
                throw new MinetraXQueryInternalException("unexpected arithmetic operator: " + operator);
        }
        return ConstantResult.createResult(info, context, result);
    }

    @Override
    public SequenceType getType() {
        // The static type is a single atomic item of type code 450 whatever the operator or the
        // operand types.
        return SequenceType.atomicSingleType((short) 450);
    }

    @Override
    public String getElementName() {
        switch (operator) {
            case PLUS:
                return "plus";
            case MINUS:
                return "minus";
            case TIMES:
                return "times";
            case DIV:
                return "div";
            case IDIV:
                return "idiv";
            case MOD:
                return "mod";
        }
        throw new MinetraXQueryInternalException("unexpected arithmetic operator: " + operator);
    }
}
