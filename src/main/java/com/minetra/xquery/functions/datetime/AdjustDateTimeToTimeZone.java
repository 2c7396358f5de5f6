/*
 * Changes the timezone of a date, time or date-time value, the kind being fixed by the
 * constructor's type code, which also sets the result type and first parameter type. The target
 * zone is checked against the -14:00 to +14:00 range; then the value gains that zone without
 * shifting, loses its zone, is shifted to the zone, or is returned unchanged.
 */
package com.minetra.xquery.functions.datetime;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryAbstractDateTimeValue;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class AdjustDateTimeToTimeZone extends SimpleFunction {

  public AdjustDateTimeToTimeZone(short type) {
    this.type = type;
  }

  public boolean checkNargs(int nargs) {
    return nargs == 1 || nargs == 2;
  }

  public SequenceType getResultType() {
    return SequenceType.atomicSingleType(type);
  }

  public XQueryValueIf call(ExprInfo ei, XQueryContext ctx, XQueryValueIf[] params) {
    XQueryValueIf param = params[0];
    if (param == null) {
      return null;
    }

    XQueryDayTimeDurationValue duration = null;
    // One argument means the implicit timezone; an empty second argument leaves duration null,
    // which later strips the zone.
    if (params.length == 1) {
      String implTimezone = ei.getSettings().lookupImplicitTimezone(ctx);
      duration = new XQueryDayTimeDurationValue(implTimezone);
    } else if (params[1] != null) {
      duration = params[1].asDayTimeDuration();
    }

    // Error on invalid timezone values.
    if (duration != null && (Math.abs(duration.getDay()) > 0
        || Math.abs(duration.getHour()) > 14
        || Math.abs(duration.getHour()) == 14
            && (Math.abs(duration.getMinute()) > 0
            || Math.abs(duration.getSecond()) > 0
            || Math.abs(duration.getNanoSecond()) > 0))) {
      // Accepted offsets are -14:00 to +14:00 with no day part: PT14H passes, while PT14H1M, PT15H
      // or P1D fail.
      throw new MinetraXQueryErrorException(ei, "FODT0003",
          "function adjust-datetime-to-timezone: invalid timezone value, must be within "
              + "the range -14:00 to +14:00");
    }

    XQueryAbstractDateTimeValue dt = null;
    if (type == 337) {
      dt = param.asDateTime();
    } else if (type == 339) {
      dt = param.asDate();
    } else {
      dt = param.asTime();
    }

    if (duration == null && !dt.getTimeZoneSpecified()) {
      return dt;
    }

    // The value has no zone: the target offset is attached without moving the clock fields;
    // duration is non-null here because the previous check returned otherwise.
    if (!dt.getTimeZoneSpecified()) {
      dt = dt.copy();
      dt.setTimeZoneSpecified(true);
      dt.setTimeZoneOffset(duration.getHour() * 60 + duration.getMinute());
    } else if (duration == null) {
      dt = dt.copy();
      dt.setTimeZoneSpecified(false);
      dt.setTimeZoneOffset(0);
    } else {
      // Shift by the gap between target and current offsets: 10:00 at +60 moved to -300 gives -360
      // minutes, passed to epoch as -21600, giving 04:00 at -05:00.
      int minutes = (duration.getHour() * 60 + duration.getMinute()) - dt.getTimeZoneOffset();
      dt = dt.copy();
      dt.addDuration(XQueryDayTimeDurationValue.epoch(minutes * 60, 0));
      dt.setTimeZoneSpecified(true);
      dt.setTimeZoneOffset(duration.getHour() * 60 + duration.getMinute());
    }

    return dt;
  }

  public SequenceType[] getTypes(int nargs) {
    return new SequenceType[]{
        SequenceType.atomicType(type, (short) 3),
        SequenceType.atomicType((short) 346, (short) 3)
    };
  }

  /**
   * Returns false, so empty arguments still reach call, which checks params[0] and params[1] for
   * null itself.
   */
  public boolean returnsEmptySequenceOnEmptySequenceArgument() {
    return false;
  }

  private final short type;
}
