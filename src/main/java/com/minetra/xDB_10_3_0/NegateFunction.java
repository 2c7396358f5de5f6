/*
 * Implements unary minus. evaluate checks the argument's type code and negates the value with the
 * matching value class, so codes 303, 302 and 304 keep their double, float and decimal forms. Any
 * other code falls back to double.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class NegateFunction extends EagerBuiltinFunction {

    private static final SequenceType[] argTypes = new SequenceType[]{
            SequenceType.atomicSingleType((short) 450)
    };

    public boolean acceptsArity(int nargs) {
        return nargs == 1;
    }

    public Item evaluate(ExprInfo ei, XQueryContext xctx, Item[] args) {
        short type = args[0].getTypeCode();
        if (type == 303) {
            return new DoubleValue(-args[0].asDouble());
        }
        else if (type == 302) {
            return new FloatValue(-args[0].asFloat());
        }
        else if (type == 304) {
            return new DecimalValue(args[0].asDecimal().negate());
        }
        else if (type == 305) {
            // The negated value is rebuilt with the type that getNodeType reports, so the result
            // keeps the argument's own type code rather than a generic one.
            short actualType = args[0].getNodeType();
            return IntegerFactory.create(
                    args[0].asInteger().negate(),
                    actualType
            );
        }
        // Resort to DOUBLE
        return new DoubleValue(-args[0].asDouble());
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 450);
    }

    public SequenceType[] getArgumentTypes(int nargs) {
        return NegateFunction.argTypes;
    }
}
