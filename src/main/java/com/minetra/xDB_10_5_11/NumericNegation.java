/*
 * Negates a single numeric value and keeps its numeric type. Double, float and decimal values are
 * rebuilt from the negated value, and integers are recreated with the argument's own type code.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class NumericNegation extends EagerArgsFunction {

    private static final SequenceType[] ARG_TYPES = {SequenceType.atomicSingleType(XQueryValueIf.NUMERIC)};

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // The branch is chosen by the data model type. A type that matches none of the four checks
        // falls through to negation as a double.
        short type = args[0].getDataModelType();
        if (type == MinetraXQueryValueIf.DOUBLE) {
            return new DoubleValue(-args[0].asDouble());
        } else if (type == MinetraXQueryValueIf.FLOAT) {
            return new FloatValue(-args[0].asFloat());
        } else if (type == MinetraXQueryValueIf.DECIMAL) {
            return new DecimalValue(args[0].asDecimal().negate());
        } else if (type == MinetraXQueryValueIf.INTEGER) {
            short actualType = args[0].getNodeType();
            // The integer result uses the argument's getNodeType code rather than plain INTEGER,
            // so its specific type survives negation; for example, 5 becomes -5 with the same
            // code.
            return IntegerValue.create(args[0].asInteger().negate(), actualType);
        } else
            return new DoubleValue(-args[0].asDouble());
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(XQueryValueIf.NUMERIC);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARG_TYPES;
    }


}
