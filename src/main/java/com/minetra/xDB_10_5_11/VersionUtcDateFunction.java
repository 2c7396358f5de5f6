/*
 * Returns a version's date as a UTC DateTime: the inherited evaluate checks the node argument and
 * calls versionValue, which builds a UTC Calendar from version.getDate.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Calendar;
import java.util.TimeZone;

public class VersionUtcDateFunction extends VersionContextFunction {

    @Override
    public SequenceType[] getSignatures(int argc) {
        return argTypes;
    }

    protected DateTime toUtcCalendar(MinetraVersionIf version) {
        // The UTC zone is used instead of the default, so the calendar's fields do not depend on
        // the server's time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(version.getDate());
        return new DateTime(calendar);
    }

    @Override
    protected XQueryValue versionValue(MinetraVersionIf version) {
        return toUtcCalendar(version);
    }

    private static final SequenceType[] argTypes = {
            SequenceType.nodeType(XQueryValueIf.NODE, (short) 0)
    };

    public VersionUtcDateFunction() {
    }
}
