/*
 * Evaluates an XQuery binary arithmetic expression. Both operands are evaluated and atomized, and
 * each must hold at most one item. The operator code then picks the matching operation on the left
 * value, with the right value as argument. An empty operand on either side gives the empty
 * sequence, two or more items raise XPTY0004, and the single result is wrapped as a constant
 * result sequence. getElementName maps the same codes to operator names.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Binary arithmetic. The operator code is one of the constants below and selects the AtomicValue
 * operation.
 */
public class ArithmeticOpExpr extends BinaryExpr {
    /** Operator: plus */
    public final static int PLUS = 0;

    /** Operator: minus */
    public final static int MINUS = 1;

    /** Operator: times */
    public final static int TIMES = 2;

    /** Operator: div */
    public final static int DIV = 3;

    /** Operator: idiv */
    public final static int IDIV = 4;

    /**
     * Operator: mod
     */
    public final static int MOD = 5;

    /**
     * Fixed at construction and not checked there; a code outside 0 to 5 fails only when evaluate
     * or getElementName runs.
     */
    private final int operator;

    public ArithmeticOpExpr(ExprInfo exprInfo, int operator, XQueryExpr operand0, XQueryExpr operand1) {
        super(exprInfo, operand0, operand1);
        this.operator = operator;
    }

    @Override
    public ResultSequence evaluate(final QueryContext2 context, boolean ordered) {
        // Both operands are evaluated up front with ordered false, since only their single items
        // are needed.
        ResultSequence operand0 = firstOperand.evaluate(context, false).atomize();
        ResultSequence operand1 = secondOperand.evaluate(context, false).atomize();
        XQueryValue arg0 = operand0.nextItem();
        // An empty left operand yields the empty sequence before the right operand is inspected.
        // For example, () + (1, 2) gives () without an error.
        if (arg0 == null) {
            return new EmptyResult(exprInfo, context);
        } else if (operand0.nextItem() != null) {
            throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "Left hand operand is a sequence of length greater than one");
        }
        XQueryValue arg1 = operand1.nextItem();
        // Reached only with a single left item, so 1 + () gives () while 1 + (2, 3) raises the
        // right hand error.
        if (arg1 == null) {
            return new EmptyResult(exprInfo, context);
        } else if (operand1.nextItem() != null) {
            throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "Right hand operand is a sequence of length greater than one");
        }
        final XQueryValue result;
        // These codes must stay in step with the switch in getElementName.
        switch (operator) {
            case PLUS:
                result = arg0.add(exprInfo, arg1);
                break;
            case MINUS:
                result = arg0.subtract(exprInfo, arg1);
                break;
            case TIMES:
                result = arg0.multiply(exprInfo, arg1);
                break;
            case DIV:
                result = arg0.divide(exprInfo, arg1);
                break;
            case IDIV:
                // The left value carries out every operation, so its class decides how mixed types
                // combine.
                result = arg0.integerDivide(exprInfo, arg1);
                break;
            case MOD:
                result = arg0.modulo(exprInfo, arg1);
                break;
            default:
                throw new MinetraXQueryInternalException("unexpected arithmetic operator: " + operator);
        }
        return ConstantResult.create(exprInfo, context, result);
    }

    @Override
    public SequenceType getSequenceType() {
        // The static type is a single numeric atomic, whatever the operator.
        return SequenceType.atomicSingleType(XQueryValueIf.NUMERIC);
    }


    @Override
    public String getElementName() {
        // Gives the name used for this expression, for example times for code 2.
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
            default:
                throw new MinetraXQueryInternalException("unexpected arithmetic operator: " + operator);
        }
    }
}
