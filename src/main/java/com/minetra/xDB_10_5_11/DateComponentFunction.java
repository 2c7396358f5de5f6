package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.functions.EagerArgsFunction;

/**
 * Base for functions that return one integer component of a date, time or duration value.
 */
public abstract class DateComponentFunction extends EagerArgsFunction {

    /**
     * Subclasses inherit this result type and define only their argument types and evaluation.
     */
    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.INTEGER, (short) 3);
    }

}
