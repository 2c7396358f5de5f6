/*
 * Builds the text and byte forms of field values and the Lucene queries that match them.
 * formatValue turns a value into query text by type code, and encodeValue turns a value into
 * stored bytes. rangeQuery splits a date-time range into a disjunction of clauses. Calls pass from
 * rangeQuery into yearRangeQuery, monthRangeQuery or dayRangeQuery, and those call rangeQuery
 * again on each partial end range, so every step narrows the span until it fits inside one day and
 * becomes a plain TermRangeQuery.
 */
package com.minetra.lucene.executor;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.xDB_10_5_11.DateTime;
import com.minetra.xDB_10_5_11.DateValue;
import com.minetra.xDB_10_5_11.SortableCodec;

import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;

/** This class is used for fulltext queries;                                */
/** it deals with formatting of field values for queries,                   */
/** creating query objects, and encoding field values for indexing.         */
public final class FulltextQueryHelper
{
    /**
     * Bounds that rangeQuery puts in place of a null low or upper value, so an open-ended range
     * can still be split by year.
     */
    private static String MIN_DATE_TIME = "1900-01-01T00:00:00";
    private static String MAX_DATE_TIME = "9999-01-01T00:00:00";
    private static String START_OF_DAY = "00:00:00";
    private static String END_OF_DAY = "23:59:59";

    /**
     * Holds only static helpers, so no instance is ever created.
     */
    private FulltextQueryHelper()
    {
        
    }

    /**
     * Turns a value into query text for the given type code. Blank values give an empty string,
     * and unknown codes throw MinetraException code 2.
     */
    public static String formatValue(Object value, int type, boolean needNormalization)
    {
        // A value whose text form is empty or all whitespace gives "" for every type code, before
        // the code is checked.
        if (isBlank(value)) {
            return "";
        }
        
        // Codes 256 to 1024 pass the value's text through the matching SortableCodec text encoder,
        // and code 0 and codes 1792, 3328, 3584 and 3840 return the text unchanged.
        switch (type) {
            case 0:
                return String.valueOf(value);
            case 256:
                return SortableCodec.encodeIntText(String.valueOf(value));
            case 512:
                return SortableCodec.encodeLongText(String.valueOf(value));
            case 768:
                return SortableCodec.encodeFloatText(String.valueOf(value));
            case 1024:
                return SortableCodec.encodeDoubleText(String.valueOf(value));
            case 1280:
                // With normalization, only the first 19 characters are kept, the length of a
                // "yyyy-MM-ddTHH:mm:ss" value such as "2021-03-05T10:00:00", which is the layout
                // that the range helpers cut by position.
                return needNormalization ? new DateTime(String.valueOf(value)).normalize().toDateTimeValue().toString().substring(0, 19) : 
                                           new DateTime(String.valueOf(value)).toDateTimeValue().toString();
            case 1536:
                return needNormalization ? new DateValue(String.valueOf(value)).normalize().toDateTimeValue().toString().substring(0, 19) : 
                                           new DateValue(String.valueOf(value)).toDateTimeValue().toString();
            case 1792:
            case 3328:
            case 3584:
            case 3840:
                return String.valueOf(value);
            default:
                // The exception carries MinetraException.INTERNAL_ERROR, and the same code and
                // message are used in encodeValue.
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Unexpected type code: '" + type + "'. Type codes have changed from MinetraXQueryValueIf.* to MinetraIndexIf.TYPE_*");
        }
    }
    
    private static boolean isBlank(Object value)
    {
        // The scan stops at the first non-whitespace character, so i equals len only when there is
        // none, which includes the empty string.
        String str = String.valueOf(value);
        int len = str.length();
        int i;
        for (i = 0;  i < len;  i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                break;
            }
        }
        if (i == len) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Creates a range query based on the dimension among the values.
     * 
     * When the values differ by less than a day, a single TermRangeQuery is returned.
     * Otherwise a disjunction is returned of the partial range at the low end,
     * a range over the whole years, months or days in between (only when there are any)
     * and the partial range at the upper end.
     *                       
     * The field name of the range in between ends on _x where x is the character corresponding to the type of 'dimension':
     *                         y - year
     *                         m - month
     *                         d - day                       
     */
    public static Query rangeQuery(String fieldName, String lowValue, String upperValue, boolean lowInclude, boolean upperInclude)
    {         
        // The range helpers below read year, month and day by fixed positions 0-4, 5-7 and 8-10,
        // so both values must use the "yyyy-MM-ddTHH:mm:ss" layout.
        String newLowValue = lowValue;
        String newUpperValue = upperValue;
        if (lowValue == null) {
            newLowValue = MIN_DATE_TIME;
        }
        if (newUpperValue == null) {
            newUpperValue = MAX_DATE_TIME;
        }
         
        // Each recursive call narrows the span. For 2019-05-10T08:00:00 to 2022-03-04T12:00:00,
        // the YEAR split sends its low end to a MONTH split and its upper end to another split,
        // until every piece lies within one day.
        if (determineDimension(newLowValue, newUpperValue) == Dimension.YEAR) {
            return yearRangeQuery(fieldName, newLowValue, newUpperValue, lowInclude, upperInclude);
        }
        else if (determineDimension(newLowValue, newUpperValue) == Dimension.MONTH) {
            return monthRangeQuery(fieldName, newLowValue, newUpperValue, lowInclude, upperInclude);
        }
        else if (determineDimension(newLowValue, newUpperValue) == Dimension.DAY) {
            return dayRangeQuery(fieldName, newLowValue, newUpperValue, lowInclude, upperInclude);
        }
        else {
            // Both ends fall on the same day, so a string range on the base field is enough
            // because the fixed-width text sorts in time order.
            return TermRangeQuery.newStringRange(fieldName, newLowValue, newUpperValue, lowInclude, upperInclude);
        }                           
    }
    
    private static Query dayRangeQuery(String fieldName, String newLowDate, String newUpperDate, boolean lowInclude, boolean upperInclude)
    {
        // Every clause is SHOULD, so a document matches when its value falls in any one of the
        // adjacent spans.
        BooleanQuery bQuery = new BooleanQuery();        
        int lDay = Integer.valueOf(newLowDate.substring(8, 10));
        int uDay = Integer.valueOf(newUpperDate.substring(8, 10));

        String determinedValue;
        if (lDay < 9) {
            // When lDay is 8, this gives "-09". From day 9 on, lDay+1 already has two digits, as
            // in "-10".
            determinedValue = newLowDate.substring(0, 7) + "-0" + String.valueOf(lDay+1); // low date plus a day
        }
        else {
            determinedValue = newLowDate.substring(0, 7) + "-" + String.valueOf(lDay+1); // low date plus a day
        }
            
        String lYearMonthDay = newLowDate.substring(0, 10);          
        String uYearMonthDay = newUpperDate.substring(0, 10);
                    
        // The low part runs from the low value to 23:59:59 of the same day and is included at that
        // end. For 2021-03-05T10:00:00 this is 10:00:00 to 23:59:59, which is a LESS_THAN_DAY
        // range.
        bQuery.add(rangeQuery(fieldName, newLowDate, lYearMonthDay + "T" + END_OF_DAY, lowInclude, true), BooleanClause.Occur.SHOULD);
                                                                  
        // For days 5 to 9, 9 > 6, so the "_d" field covers "2021-03-06" up to but not including
        // "2021-03-09", and the upper part starts at 2021-03-09T00:00:00.
        if (uDay > lDay+1) {
            bQuery.add(TermRangeQuery.newStringRange(fieldName + "_d", determinedValue, newUpperDate.substring(0, 10), true, false), BooleanClause.Occur.SHOULD);
            bQuery.add(rangeQuery(fieldName, uYearMonthDay + "T" + START_OF_DAY, newUpperDate, true, upperInclude), BooleanClause.Occur.SHOULD);
        }               
        else {                
            // When the upper day directly follows the low day, for example days 5 and 6, there are
            // no whole days in between, and the second part starts at 00:00:00 of the next day.
            bQuery.add(rangeQuery(fieldName, determinedValue + "T" + START_OF_DAY, newUpperDate, true, upperInclude), BooleanClause.Occur.SHOULD);
        }
        
        return bQuery;
    }
    
    private static Query monthRangeQuery(String fieldName, String newLowDate, String newUpperDate, boolean lowInclude, boolean upperInclude)
    {    
        BooleanQuery bQuery = new BooleanQuery();
        // The low year is needed only so that daysInMonth can tell whether February has 28 or 29
        // days.
        int lMonth = Integer.valueOf(newLowDate.substring(5, 7));
        int uMonth = Integer.valueOf(newUpperDate.substring(5, 7));
        int lowYear = Integer.valueOf(newLowDate.substring(0, 4));
        String determinedValue;
        if (lMonth < 9) {
            determinedValue = newLowDate.substring(0, 4) + "-0" + String.valueOf(lMonth+1); // low date plus a month
        }
        else {
            determinedValue = newLowDate.substring(0, 4) + "-" + String.valueOf(lMonth+1); // low date plus a month
        }
                 
        String lYearMonth = newLowDate.substring(0, 7);  
        String uYearMonth = newUpperDate.substring(0, 7);
            
        if (uMonth > lMonth+1) {
            // The low part ends on the last day of the low month. For a low value of 2021-03-15,
            // daysInMonth(2021, 3) gives 31, so it ends at "2021-03-31T23:59:59".
            bQuery.add(rangeQuery(fieldName, newLowDate, lYearMonth + "-" + daysInMonth(lowYear, lMonth) + "T" + END_OF_DAY, lowInclude, true), BooleanClause.Occur.SHOULD);
            // For months 3 to 7, the "_m" field covers "2021-04" up to but not including
            // "2021-07", and the upper part starts at 2021-07-01T00:00:00.
            bQuery.add(TermRangeQuery.newStringRange(fieldName + "_m", determinedValue, uYearMonth, true, false), BooleanClause.Occur.SHOULD);
            bQuery.add(rangeQuery(fieldName, uYearMonth + "-01" + "T" + START_OF_DAY, newUpperDate, true, upperInclude), BooleanClause.Occur.SHOULD);
        }               
        else {                                    
            bQuery.add(rangeQuery(fieldName, newLowDate, lYearMonth + "-" + daysInMonth(lowYear, lMonth) + "T" + END_OF_DAY, lowInclude, true), BooleanClause.Occur.SHOULD);                    
            // For adjacent months, for example 3 and 4, the upper part starts at the first day of
            // the next month, "2021-04-01T00:00:00".
            bQuery.add(rangeQuery(fieldName, determinedValue + "-01" + "T" + START_OF_DAY, newUpperDate, true, upperInclude), BooleanClause.Occur.SHOULD);
        }
        
        return bQuery;
    }
    
    private static Query yearRangeQuery(String fieldName, String newLowDate, String newUpperDate, boolean lowInclude, boolean upperInclude)
    {
        BooleanQuery bQuery = new BooleanQuery();
        int lowYear = Integer.valueOf(newLowDate.substring(0, 4));
        int upperYear = Integer.valueOf(newUpperDate.substring(0, 4));
                    
        // dDate closes the low year at 31 December 23:59:59, and dPlusOneDate opens the next year
        // at 1 January 00:00:00.
        String dDate = String.valueOf(lowYear) + "-" + "12-31" + "T" + END_OF_DAY;
        String dPlusOneDate = String.valueOf(lowYear+1) + "-" + "01-01" + "T" + START_OF_DAY; // adding one year
                        
        bQuery.add(rangeQuery(fieldName, newLowDate, dDate, lowInclude, true), BooleanClause.Occur.SHOULD);                                      
            
        if (upperYear > lowYear+1) {
            // For years 2019 to 2022, the "_y" field covers "2020" up to but not including "2022",
            // so only the years 2020 and 2021 match it.
            bQuery.add(TermRangeQuery.newStringRange(fieldName + "_y", String.valueOf(lowYear+1), newUpperDate.substring(0, 4), true, false), BooleanClause.Occur.SHOULD);
            bQuery.add(rangeQuery(fieldName, newUpperDate.substring(0, 4) + "-01-01" + "T" + START_OF_DAY, newUpperDate, true, upperInclude), BooleanClause.Occur.SHOULD);
        }                   
        else {                
            bQuery.add(rangeQuery(fieldName, dPlusOneDate, newUpperDate, true, upperInclude), BooleanClause.Occur.SHOULD);
        }
                                
        return bQuery;
    }
    
    public static enum Dimension
    {
        YEAR,
        MONTH,
        DAY,
        LESS_THAN_DAY
    }
    
    /**
     * Returns the largest unit at which the second value is greater, checking year, then month,
     * then day. For "2021-03-05..." and "2021-04-01..." the years are equal and 4 > 3, so the
     * result is MONTH.
     */
    public static Dimension determineDimension(String text, String text2)
    {         
        // Both strings need at least 10 characters of digits in the date positions. Otherwise
        // parseInt or substring throws.
        if (Integer.parseInt(text2.substring(0, 4)) > Integer.parseInt(text.substring(0, 4))) {
            return Dimension.YEAR;
        }
        if (Integer.parseInt(text2.substring(5, 7)) > Integer.parseInt(text.substring(5, 7))) {
            return Dimension.MONTH;
        }
        if (Integer.parseInt(text2.substring(8, 10)) > Integer.parseInt(text.substring(8, 10))) {
            return Dimension.DAY;
        }
        return Dimension.LESS_THAN_DAY;
    }
    
    private static int daysInMonth(int year, int month)
    {
        // The default of 30 days holds for April, June, September and November. February and the
        // 31-day months are overridden below.
        int days = 30;
        GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
            
        if (month == 2) {
            // Only the isLeapYear rule of the calendar is used, so daysInMonth(2024, 2) gives 29
            // and daysInMonth(2023, 2) gives 28.
            days = cal.isLeapYear(year) ? 29 : 28;
        }                   
        if((month == 1) || (month == 3) || (month == 5) || (month == 7) || (month == 8) || (month == 10) || (month == 12)) {
            days = 31;
        }
        
        return days;    
    }
    
    public static byte[] encodeValue(Object value, int type)
    {
        // The value is cast to the class that each type code expects, so a value of another class
        // throws ClassCastException.
        switch (type) {
            case MinetraIndexIf.TYPE_STRING:
                // A null or empty string gives an empty array instead of being encoded.
                if (value == null || ((String)value).length() == 0)
                    return new byte[0];
                try {
                    return ((String)value).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new MinetraException(MinetraException.INVALID_INPUT_ERROR, value + " has illegal characters");
                }
            case MinetraIndexIf.TYPE_INT:
                Integer i = (Integer)value;
                return SortableCodec.encodeInt(i);
            case MinetraIndexIf.TYPE_LONG:
                return SortableCodec.longToBytes((Long) value);
            case MinetraIndexIf.TYPE_FLOAT:
                return SortableCodec.encodeFloat((Float) value);
            case MinetraIndexIf.TYPE_DOUBLE:
                return SortableCodec.doubleToBytes((Double) value);
            case MinetraIndexIf.TYPE_DATE_TIME:
                // Date-time and date values are stored as their getTime() long, written with the
                // same longToBytes encoding as long values.
                long dateTimeAsLong = new DateTime(String.valueOf(value)).getTime();
                return SortableCodec.longToBytes(dateTimeAsLong);
            case MinetraIndexIf.TYPE_DATE:
                long dateAsLong     = new DateValue(String.valueOf(value)).getTime();
                return SortableCodec.longToBytes(dateAsLong);
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Unexpected type code: '" + type + "'. Type codes have changed from MinetraXQueryValueIf.* to MinetraIndexIf.TYPE_*");
        }
    }
}
