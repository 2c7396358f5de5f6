/*
 * Holds an xs:gDay value, a day of the month plus time zone data, in fields inherited from the
 * date-time base classes, with year and month left unset. A value is built from explicit fields or
 * parsed from text, and toString rebuilds the text form.
 */
package com.minetra.xquery.datetime;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import org.w3c.dom.TypeInfo;

public class XQueryGDayValue extends XQueryGregorianValue {

    /**
     * No superclass constructor is named, so Java runs the no-argument one and a value built from
     * fields has no schema type info.
     */
    public XQueryGDayValue(int day, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ)
    {
        this.day = day;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    public XQueryGDayValue(String s)
    {
        this(null, s, null);
    }

    public XQueryGDayValue(TypeInfo schemaTypeInfo, String s, ExprInfo info)
    {
        super(schemaTypeInfo);
        // The parser is given the same code this class reports from getNodeType, so it accepts the
        // day-only form.
        DateParser dp = parse(343, s, info);
        day = dp.day;
        timeZoneSpecified = dp.timeZoneSpecified;
        timeZoneOffset = dp.timeZoneOffset;
    }

    @Override
    public short getNodeType()
    {
        return MinetraXQueryValueIf.G_DAY;
    }

    @Override
    public short getBaseType()
    {
        return MinetraXQueryValueIf.G_DAY;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(30);
        // The leading "---" stands for the absent year and month.
        result.append("---").append(getString(day)).append(getTimeZone());
        return result.toString();
    }

    /**
     * Returns this instance rather than a copy, so changes made through the result also change
     * this value.
     */
    @Override
    public XQueryGDayValue asGDay()
    {
        return this;
    }

    /**
     * The new instance gets all four fields, including timeZoneZ, so later changes to either value
     * leave the other alone.
     */
    @Override
    public XQueryAbstractDateTimeValue copy()
    {
        return new XQueryGDayValue(day, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public String getXQueryTypeName()
    {
        return "xs:gDay";
    }
}
