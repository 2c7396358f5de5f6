/*
 * Represents an xs:gYear value that holds only a year and time-zone data, on top of the shared
 * Gregorian and date-time base. It prints as the year followed by the time zone, and it normalizes
 * by borrowing the inherited date normalization with placeholder month and day values.
 */
package com.minetra.xquery.datetime;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import org.w3c.dom.TypeInfo;

public class XQueryGYearValue extends XQueryGregorianValue {

    public XQueryGYearValue(int year, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ)
    {
        this.year = year;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    public XQueryGYearValue(String s)
    {
        this(null, s, null);
    }

    public XQueryGYearValue(TypeInfo schemaTypeInfo, String s, ExprInfo info)
    {
        super(schemaTypeInfo);
        DateParser dp = parse(341, s, info);
        // The parser returns the year's magnitude and a separate sign flag, so the flag flips the
        // year here.
        year = (dp.negate ? -1 : 1) * dp.year;
        timeZoneSpecified = dp.timeZoneSpecified;
        timeZoneOffset = dp.timeZoneOffset;
    }

    @Override
    public short getNodeType()
    {
        return MinetraXQueryValueIf.G_YEAR;
    }

    @Override
    public short getBaseType()
    {
        // Reports the same code as getNodeType, so gYear acts as its own base type.
        return MinetraXQueryValueIf.G_YEAR;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(30);
        result.append(getYearString(year)).append(getTimeZone());
        return result.toString();
    }

    @Override
    public XQueryGYearValue asGYear()
    {
        return this;
    }

    @Override
    public XQueryAbstractDateTimeValue copy()
    {
        return new XQueryGYearValue(year, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public String getXQueryTypeName()
    {
        return "xs:gYear";
    }

    @Override
    public XQueryGYearValue normalize()
    {
        // Temporarily use a valid month and day so the inherited normalization works
        month = 1;
        day = 1;
        super.normalize();
        // Restores month and day to 0 afterwards, so the normalized value still carries only a
        // year and time zone.
        month = 0;
        day = 0;
        return this;
    }
}
