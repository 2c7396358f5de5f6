/*
 * Holds an xs:gYearMonth value, a signed year and a month with time zone data, in inherited
 * fields. The parsing constructor applies the sign the parser reports on its own, and toString
 * joins the year text, a dash, the month and the zone text.
 */
package com.minetra.xquery.datetime;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import org.w3c.dom.TypeInfo;

public class XQueryGYearMonthValue extends XQueryGregorianValue {

    /**
     * The year is stored exactly as given, sign included. Only the no-argument superclass
     * constructor runs, so schema type info stays unset.
     */
    public XQueryGYearMonthValue(int year, int month, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ)
    {
        this.year = year;
        this.month = month;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    public XQueryGYearMonthValue(String s)
    {
        this(null, s, null);
    }

    public XQueryGYearMonthValue(TypeInfo schemaTypeInfo, String s, ExprInfo info)
    {
        super(schemaTypeInfo);
        // The parser is given the same code this class reports from getNodeType. The year comes
        // back unsigned, with the sign held in dp.negate.
        DateParser dp = parse(340, s, info);
        // A negative year such as "-0044" is stored here as -44.
        year = (dp.negate ? -1 : 1) * dp.year;
        // Month and zone fields are copied unchanged, and only the year needs its sign applied.
        month = dp.month;
        timeZoneSpecified = dp.timeZoneSpecified;
        timeZoneOffset = dp.timeZoneOffset;
    }

    @Override
    public short getNodeType()
    {
        return MinetraXQueryValueIf.G_YEAR_MONTH;
    }

    @Override
    public short getBaseType()
    {
        return MinetraXQueryValueIf.G_YEAR_MONTH;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(30);
        // The year goes through getYearString and the month through getString, so a negative year
        // such as -44 reaches the formatter with its sign.
        result.append(getYearString(year)).append('-').append(getString(month)).append(getTimeZone());
        return result.toString();
    }

    @Override
    public XQueryGYearMonthValue asGYearMonth()
    {
        return this;
    }

    @Override
    public XQueryAbstractDateTimeValue copy()
    {
        // Year, month and all zone fields go to a new instance, so changes to the copy leave this
        // value alone.
        return new XQueryGYearMonthValue(year, month, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public String getXQueryTypeName()
    {
        return "xs:gYearMonth";
    }
}
