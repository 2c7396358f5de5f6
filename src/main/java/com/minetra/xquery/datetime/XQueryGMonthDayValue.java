/*
 * Holds an xs:gMonthDay value, a month and a day with time zone data and no year, in inherited
 * fields. It is built from explicit fields or parsed from text and written back by toString. copy
 * gives a new instance, while asGMonthDay gives this same one.
 */
package com.minetra.xquery.datetime;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import org.w3c.dom.TypeInfo;

public class XQueryGMonthDayValue extends XQueryGregorianValue {

    /**
     * The implicit call to the no-argument superclass constructor runs here, so no schema type
     * info is attached to a value built from fields.
     */
    public XQueryGMonthDayValue(int month, int day, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ)
    {
        this.month = month;
        this.day = day;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    public XQueryGMonthDayValue(String s)
    {
        this(null, s, null);
    }

    public XQueryGMonthDayValue(TypeInfo schemaTypeInfo, String s, ExprInfo info)
    {
        super(schemaTypeInfo);
        // The parser is given the same code this class reports from getNodeType, so it reads a
        // month and day only.
        DateParser dp = parse(342, s, info);
        // Month and day are taken just as the parser returned them, and this class does no range
        // check of its own.
        month = dp.month;
        day = dp.day;
        timeZoneSpecified = dp.timeZoneSpecified;
        timeZoneOffset = dp.timeZoneOffset;
    }

    @Override
    public short getNodeType()
    {
        return MinetraXQueryValueIf.G_MONTH_DAY;
    }

    @Override
    public short getBaseType()
    {
        return MinetraXQueryValueIf.G_MONTH_DAY;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(30);
        // The leading "--" stands for the absent year. The month and day follow, separated by '-'.
        result.append("--").append(getString(month)).append('-').append(getString(day)).append(getTimeZone());
        return result.toString();
    }

    @Override
    public XQueryGMonthDayValue asGMonthDay()
    {
        // Returns this, not a copy, so a caller that changes the result changes this value too.
        return this;
    }

    @Override
    public XQueryAbstractDateTimeValue copy()
    {
        return new XQueryGMonthDayValue(month, day, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public String getXQueryTypeName()
    {
        return "xs:gMonthDay";
    }
}
