/*
 * Returns the year of a dateTime argument as an integer item, with the shared date handling coming
 * from DatePartFunction.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class YearFromDateTimeFunction extends DatePartFunction {

    private static final SequenceType[] argumentTypes = {SequenceType.atomicType((short) 336, (short) 3)};

    @Override
    public boolean isValidArity(int numArgs) {
        return numArgs == 1;
    }

    @Override
    public Item evaluate(ExprInfo exprInfo, XQueryContext ctx, Item[] args) {
        XsDateTime xsd = args[0].asDateTime();
        // The year is read from the XsDateTime and wrapped with IntegerValue.fromInt.
        return IntegerValue.fromInt(xsd.getYear());
    }

    @Override
    public SequenceType[] getArgumentTypes(int arity) {
        return YearFromDateTimeFunction.argumentTypes;
    }
}
