/*
 * Provides one configurable binary arithmetic function. The constructor fixes an operator code and
 * an atomic type, and that type serves as the type of both arguments and as the declared result
 * type. evaluate switches on the operator and calls the matching method on the first value,
 * passing the second value and the expression info.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class NumericArithmetic extends EagerArgsFunction {

    /**
     * Operator codes for the constructor. evaluate maps each code to exactly one method, and any
     * other value fails only when evaluate runs, because the constructor does not check it.
     */
    public static final short ADD = 0;
    public static final short SUBTRACT = 1;
    public static final short MULTIPLY = 2;
    public static final short DIVIDE = 3;
    public static final short IDIV = 4;
    public static final short MODULO = 5;

    private short operator;
    private final short type;
    private SequenceType[] signature;

    public NumericArithmetic(short op, short type) {
        this.operator = op;
        this.type = type;
        // The signature is built once per instance, so every call is checked against two single
        // values of the configured type.
        this.signature = new SequenceType[]{SequenceType.atomicSingleType(type), SequenceType.atomicSingleType(type)};
    }

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        XQueryValue value1 = args[0];
        XQueryValue value2 = args[1];
        switch (this.operator) {
            // add two xs:anyatomicType values
            case ADD:
                return value1.add(info, value2);

            // subtract two xs:anyatomicType values
            case SUBTRACT:
                return value1.subtract(info, value2);

            // multiply two xs:anyatomicType values
            case MULTIPLY:
                return value1.multiply(info, value2);

            // divide two xs:anyatomicType values
            case DIVIDE:
                return value1.divide(info, value2);

            // calculate integer division for two xs:anyatomicType values
            case IDIV:
                return value1.integerDivide(info, value2);

            // calculate the modulus for two xs:anyatomicType values
            case MODULO:
                return value1.modulo(info, value2);

            default:
                // Reached only when the constructor received a code outside ADD..MODULO. The check
                // happens on each evaluation, not at construction.
                throw new MinetraXQueryInternalException(info, "Unexpected numeric arithmetic operator " + this.operator);
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(this.type);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return this.signature;
    }

}
