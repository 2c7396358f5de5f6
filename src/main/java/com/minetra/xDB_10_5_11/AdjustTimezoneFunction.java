/*
 * Implements a timezone adjustment function for one atomic type chosen at construction, taking the
 * value and optionally a timezone as a dayTimeDuration. With one argument the implicit timezone
 * from the settings is used instead. The timezone is range-checked before
 * TypeConverter.adjustTimeZone produces the result.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class AdjustTimezoneFunction extends EagerArgsFunction {
    /**
     * The type code is used both as the result type and as the first argument's type in
     * getSignatures, so one class can be registered for different value types.
     */
    private final short type;

    public AdjustTimezoneFunction(short type) {
        this.type = type;
    }

    /**
     * Returning false lets empty arguments reach evaluate, which treats a null args[0] as an empty
     * result and passes a null args[1] on as a null timezone.
     */
    @Override
    public boolean shortCircuitsOnEmpty() {
        return false;
    }

    @Override
    public boolean acceptsArgCount(int nArgs) {
        return nArgs == 1 || nArgs == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(type);
    }

    @Override
    public XQueryValue evaluate(ExprInfo exprInfo, QueryContext2 context, XQueryValue[] args) {
        XQueryValue srcValue = args[0];
        if (srcValue == null) {
            return null;
        }

        DayTimeDuration timeZoneValue;

        // With only one argument, the implicit timezone string from the settings for this context
        // is parsed into a DayTimeDuration.
        if (args.length == 1) {
            // get the implicit timezone, make it a dtd
            String implicitTimeZone = exprInfo.getSettings().getImplicitTimeZone(context);
            timeZoneValue = new DayTimeDuration(implicitTimeZone);
        } else {
            timeZoneValue = args[1] != null ? args[1].toDayTimeDuration() : null;
        }

        if (timeZoneValue != null) {
            // Rejects any day part, more than 14 hours, or exactly 14 hours with any minutes,
            // seconds or nanoseconds; for example 14:00 passes, while 14:01, -15:00 and one day
            // all throw FODT0003.
            if (Math.abs(timeZoneValue.getDay()) > 0
                    || Math.abs(timeZoneValue.getHour()) > 14
                    || (
                    Math.abs(timeZoneValue.getHour()) == 14
                            && (Math.abs(timeZoneValue.getMinute()) > 0 || Math.abs(timeZoneValue.getSecond()) > 0 || Math.abs(timeZoneValue.getNanoSecond()) > 0)
            )
            ) {
                throw new MinetraXQueryErrorException(exprInfo,
                        "FODT0003",
                        "function adjust-datetime-to-timezone: invalid timezone value, must be within the range -14:00 to +14:00");
            }
        }

        return TypeConverter.adjustTimeZone(srcValue, timeZoneValue);
    }

    @Override
    public SequenceType[] getSignatures(int nArgs) {
        // A new array is built on each call; both slots use the same occurrence code, and the
        // first slot follows the configured type.
        return new SequenceType[]{
                SequenceType.atomicType(type, (short) 3),
                SequenceType.atomicType(MinetraXQueryValueIf.DAY_TIME_DURATION, (short) 3)
        };
    }
}
