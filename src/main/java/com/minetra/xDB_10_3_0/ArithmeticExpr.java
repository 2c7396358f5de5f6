/*
 * Evaluates a binary arithmetic expression over two operands. Each operand is evaluated and
 * iterated, and an empty operand yields an empty sequence. An operand holding more than one item
 * raises XPTY0004. Otherwise the two single items are combined by the Item method that the
 * operator code selects. The same code also drives getElementName, so both switches must keep the
 * same numbering.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.EmptySequenceExpr2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class ArithmeticExpr extends BinaryExpr
{
    /**
     * Fixed at construction; any value outside 0-5 is only caught when evaluate or getElementName
     * runs, as an internal exception.
     */
    private final int operator;    // 0-5: plus, minus, times, div, idiv or mod.

    public ArithmeticExpr(ExprInfo information, int operator, XQueryExpr split, XQueryExpr right)
    {
        super(information, split, right);
        this.operator = operator;
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered)
    {
        // Both operand sequences are created before either is inspected, so the right operand is
        // evaluated even when the left turns out empty.
        ResultSequence result1 = first.evaluate(context, false).iterate();
        ResultSequence result2 = second.evaluate(context, false).iterate();

        Item v1 = result1.nextItem();

        // An empty left operand ends evaluation with an empty sequence, and no item is pulled from
        // the right.
        if (v1 == null) {
            return new EmptySequenceExpr2(this.exprInfo, context);
        }
        // Pulling a second item detects a sequence longer than one, so the left operand (1, 2)
        // fails here even though its first item is fine.
        if (result1.nextItem() != null) {
            throw new MinetraXQueryErrorException(this.exprInfo, "XPTY0004", "Left hand operand is a sequence of length greater than one");
        }
        // The right operand gets the same checks, and only after the left has passed them.
        Item v2 = result2.nextItem();
        if (v2 == null) {
            return new EmptySequenceExpr2(this.exprInfo, context);
        }
        if (result2.nextItem() != null) {
            throw new MinetraXQueryErrorException(this.exprInfo, "XPTY0004", "Right hand operand is a sequence of length greater than one");
        }
        Item result;
        // The operator code picks the Item method, and type promotion and errors such as division
        // by zero are left to that method.
        switch (operator) {
            case 0:
                result = v1.add(this.exprInfo, v2);
                break;
            case 1:
                result = v1.subtract(this.exprInfo, v2);
                break;
            case 2:
                result = v1.multiply(this.exprInfo, v2);
                break;
            case 3:
                result = v1.divide(this.exprInfo, v2);
                break;
            case 4:
                result = v1.integerDivide(this.exprInfo, v2);
                break;
            case 5:
                result = v1.modulo(this.exprInfo, v2);
                break;
            default :
                throw new MinetraXQueryInternalException("unexpected arithmetic operator: " + operator);
        }
        // The single computed item is wrapped as a one-item constant result.
        return ConstantResult.ofValue(exprInfo, context, result);
    }

    @Override
    public SequenceType getStaticType()
    {
        // Reports the same atomic single type code 450 for every operator, independent of the
        // operand types.
        return SequenceType.atomicSingleType((short) 450);
    }

    @Override
    public String getElementName()
    {
        switch (operator) {
            case 0:
                return "plus";
            case 1:
                return "minus";
            case 2:
                return "times";
            case 3:
                return "div";
            case 4:
                return "idiv";
            case 5:
                return "mod";
            default :
                throw new MinetraXQueryInternalException("unexpected arithmetic operator: " + operator);
        }
    }
}
