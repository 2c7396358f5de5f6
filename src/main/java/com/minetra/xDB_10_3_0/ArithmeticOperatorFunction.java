/*
 * Applies one binary arithmetic operator to two evaluated arguments. The constructor fixes an
 * operator code and an atomic type code, and evaluate dispatches to the matching Item arithmetic
 * method. The same type code describes both arguments and the result.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class ArithmeticOperatorFunction extends EagerBuiltinFunction {

    private short operator;
    private final short type;
    private SequenceType[] signature;

    public ArithmeticOperatorFunction(short operator, short type) {
        this.operator = operator;
        this.type = type;
        // The signature is built once per instance, so getArgumentTypes returns this same array
        // for any arity asked.
        this.signature = new SequenceType[]{
                SequenceType.atomicSingleType(type),
                SequenceType.atomicSingleType(type)
        };
    }

    public boolean acceptsArity(int nargs) {
        return nargs == 2;
    }

    public Item evaluate(ExprInfo ei, XQueryContext xctx, Item[] args) {
        Item left = args[0];
        Item right = args[1];

        // Codes 0 to 5 select add, subtract, multiply, divide, integer divide and modulo. Any
        // other code passed to the constructor raises an internal error here, only when a call is
        // evaluated.
        switch (operator) {
            case 0:
                return left.add(ei, right);
            case 1:
                return left.subtract(ei, right);
            case 2:
                return left.multiply(ei, right);
            case 3:
                return left.divide(ei, right);
            case 4:
                return left.integerDivide(ei, right);
            case 5:
                return left.modulo(ei, right);
            default:
                throw new MinetraXQueryInternalException(ei, "Unexpected numeric arithmetic operator " + operator);
        }
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(type);
    }

    public SequenceType[] getArgumentTypes(int nargs) {
        return signature;
    }
}
