/*
 * Supplies one shared result type to the extraction functions that extend it, so subclasses need
 * only give arity, signature and call.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.SequenceType;
import com.minetra.xquery.functions.SimpleFunction;

public abstract class DatetimeExtractionFunction extends SimpleFunction {
    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 305, (short) 3);
    }
}
