package com.minetra.util;

import com.google.common.collect.Maps;
import com.minetra.error.MinetraException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * A representation of a cron-tab-like scheduling expression.
 *
 * <p>An expression may have up to 7 fields: second, minute, hour,
 * day of the month, month, day of week and optionally year. Each field has one
 * of the following forms:</p>
 *
 * <ul>
 *   <li>A field with a value that must be provided in a valid range (such as <code>0</code> for seconds)
 *   <li>The the <code>*</code> wildcard character, meaning "every unit" matches the field.
 *   <li>The <var>day of the month</var> field can be a <code>?</code>, to explicitly specify that
 *       the <var>day of week</var> field takes precedence for the day. Note that only one of these two fields can
 *       be specified, not both.
 * </ul>
 */
public final class CronTabExpression
{
    /**
     * Represents the type of a field in a {@linkplain CronTabExpression cron tab expression}.
     */
    public enum FieldType {
        /**
         * Ranges are inclusive. MONTH is 1-based and nextTime subtracts 1 for Calendar.MONTH.
         * DAY_OF_WEEK 0 to 6 becomes Calendar.SUNDAY to SATURDAY (1 to 7) in nextTime.
         */
        SECOND("second", 0,     59, false),
        MINUTE("minute", 0,     59, false),
        HOUR(  "hour",   0,     23, false),
        DAY_OF_MONTH( "day-of-month", 1,     31, true),
        MONTH("month",    1,     12, false),
        DAY_OF_WEEK("day-of-week", 0,      6, true),
        YEAR(  "year",   1970, 2099, false);

        private final String strval;
        private final int min;
        private final int max;
        private final boolean acceptQuestionMark;

        /**
         * Constructor
         */
        private FieldType(String strval, int min, int max, boolean acceptQuestionMark) {
            this.strval = strval;
            this.min = min;
            this.max = max;
            this.acceptQuestionMark = acceptQuestionMark;
        }

        /**
         * Returns the syntactic name of this field type, e.g. <code>day-of-month</code>.
         */
        @Override
        public String toString() {
            return strval;
        }

        /**
         * Tests whether the specified code point is a valid character in a field value of this field type.
         */
        private boolean isAllowedChar(int c) {
            // Only the two day fields accept '?'. Characters are checked one by one, so mixed
            // tokens such as '1*' pass here and are rejected later by parseValue.
            return c == '*' || (acceptQuestionMark && c == '?') || (c >= '0' && c <= '9');
        }

        /**
         * Parses the given value and returns a {@link FieldSpec} for it for this field type.
         * If the value is invalid for this field, <code>null</code> is returned.
         */
        private FieldSpec parseValue(String value) {
            int intValue;

            // '*' and '?' both become the wildcard -1. After parsing they cannot be told apart,
            // and toString prints '*' for both.
            if( "*".equals(value) || "?".equals(value)) {
                intValue = -1;
            } else {
                // Not a wildcard -> try to parse the field value
                try {
                    // Only digits reach this point, so there is no sign. Leading zeros are
                    // accepted: '05' gives 5. Out-of-range values such as 60 for seconds give
                    // null.
                    intValue = Integer.parseInt(value);
                } catch( NumberFormatException nfe) {
                    return null;
                }
                if( intValue < this.min || intValue > this.max ) {
                    return null;
                }
            }
            return new FieldSpec( intValue );
        }
    }

    /**
     * Represents the definition of a single field in a cron tab expression, which can be either a literal value or a
     * wildcard. Instances of this class are guaranteed to be in their valid ranges.
     */
    public static final class FieldSpec {
        // -1 for a wildcard
        private final int value;

        /**
         * Constructor
         */
        private FieldSpec(int value) {
            this.value = value;
        }

        /**
         * Returns <code>true</code> iff this is a wildcard value, e.g. if the field value is <code>*</code>.
         */
        public boolean isWildcard() {
            return value == -1;
        }

        /**
         * Returns the constant value of this field spec if not a {@linkplain #isWildcard() wildcard}. The return value
         * for a wildcard field spec is undefined.
         */
        public int getValue() {
            return value;
        }

        /**
         * Returns this field spec as a cron tab expression field string.
         */
        @Override
        public String toString() {
            return value == -1? "*" : String.valueOf( value );
        }
    }

    /**
     * The linked map keeps parse order, so toString lists the fields from second to year.
     */
    private final Map<FieldType, FieldSpec> map = Maps.newLinkedHashMap();

    /**
     * Associates a field specification with the given type. The previous field spec, if any, is replaced.
     *
     * @param type the field type
     * @param value the field specification
     */
    private void setField(FieldType type, FieldSpec value) {
        map.put( type, value );
    }

    /**
     * Validates the expression so that it can be used to determine the next execution time in a straightforward manner.
     */
    private void validate() {
        // Relies on parse having set both day fields. A wildcard in either one passes.
        FieldSpec dayOfMonth = map.get( FieldType.DAY_OF_MONTH );
        FieldSpec dayOfWeek = map.get( FieldType.DAY_OF_WEEK );

        if( !dayOfMonth.isWildcard() && !dayOfWeek.isWildcard()) {
            throw new MinetraException( 900 , "Expressions with both day-of-month and day-of-week specified are not supported");
        }
    }

    /**
     * Returns the next execution time for this expression, based on the specified reference time. If this expression
     * refers to a specific year that lies before the year of the reference time, <code>null</code> is returned.
     *
     * @param time a reference time value
     *
     * @return a time value represented a date value that equals the execution time in this expression, can be
     *         <code>null</code> if there is no next execution time for this expression.
     */
    public Date nextTime(Date time) {
        // Fields are resolved from second up to year. Each fixed field moves the calendar forward
        // to its next matching value. When a larger field moves, the smaller wildcard fields are
        // flagged and reset to their minimum at the end.
        Calendar cal = new java.util.GregorianCalendar( TimeZone.getDefault() );
        cal.setTime( time );
        // Dropping milliseconds and adding one second makes the result strictly later than time.
        // time itself is never returned.
        cal.set( Calendar.MILLISECOND, 0 );
        cal.add( Calendar.SECOND, 1 );

        boolean resetSecond = false;
        boolean resetMinute = false;
        boolean resetHour = false;
        boolean resetDay = false;
        boolean resetMonth = false;

        // SECOND
        FieldSpec second = map.get( FieldType.SECOND );

        if( !second.isWildcard()) {
            int cSecond = cal.get( Calendar.SECOND );
            // Example: target 10 with current 45 gives delta 60 and diff 25, landing on second 10
            // of the next minute. add carries into the minute.
            int delta = second.getValue() < cSecond? 60 : 0;
            int diff = second.getValue() + delta - cSecond;

            cal.add( Calendar.SECOND, diff );
        }

        // MINUTE
        FieldSpec minute = map.get( FieldType.MINUTE );

        if( !minute.isWildcard()) {
            int cMinute = cal.get( Calendar.MINUTE );
            int delta = minute.getValue() < cMinute? 60 : 0;
            int diff = minute.getValue() + delta - cMinute;

            cal.add( Calendar.MINUTE, diff );
            // Only wildcard seconds need resetting, because a fixed second already matches.
            if( diff > 0 ) {
                resetSecond |= second.isWildcard();
            }
        }

        // HOUR
        FieldSpec hour = map.get( FieldType.HOUR );

        if( !hour.isWildcard()) {
            int cHour = cal.get( Calendar.HOUR_OF_DAY );
            int delta = hour.getValue() < cHour? 24 : 0;
            int diff = hour.getValue() + delta - cHour;

            // Adding HOUR moves by whole hours, the same as HOUR_OF_DAY would.
            cal.add( Calendar.HOUR, diff );
            if( diff > 0 ) {
                resetSecond |= second.isWildcard();
                resetMinute |= minute.isWildcard();
            }
        }

        FieldSpec dayOfMonth = map.get( FieldType.DAY_OF_MONTH );
        FieldSpec dayOfWeek = map.get( FieldType.DAY_OF_WEEK );

		if (!dayOfMonth.isWildcard()) {
            int cDayOfMonth = cal.get( Calendar.DAY_OF_MONTH );
            // Delta is the length of the current month. Example: target 5 on 20 January (31 days)
            // gives diff 5+31-20 = 16, which lands on 5 February.
            int cMonthDays = cal.getActualMaximum( Calendar.DAY_OF_MONTH );
            int delta = dayOfMonth.getValue() < cDayOfMonth? cMonthDays : 0;
            int diff = dayOfMonth.getValue() + delta - cDayOfMonth;

			cal.add(Calendar.DAY_OF_MONTH, diff);
            while( cal.get( Calendar.DAY_OF_MONTH ) != dayOfMonth.getValue() ) {
                // the target day does not exist in the month reached, move on to the next month that has it
                cal.add( Calendar.DAY_OF_MONTH, 1 );
            }
            if( diff > 0 ) {
                resetSecond |= second.isWildcard();
                resetMinute |= minute.isWildcard();
                resetHour |= hour.isWildcard();
            }
		}

        //MONTH
        FieldSpec month = map.get( FieldType.MONTH );
        boolean monthShift = false;
        if( !month.isWildcard()) {
            int cMonth = cal.get( Calendar.MONTH );
            // Converts to the 0-based Calendar month, so month 3 becomes 2.
            int monthX = month.getValue() - 1;
            int delta = monthX < cMonth? 12 : 0;
            int diff = monthX + delta - cMonth;

            cal.add( Calendar.MONTH, diff );
            if( diff > 0 ) {
                monthShift = true;
                resetSecond |= second.isWildcard();
                resetMinute |= minute.isWildcard();
                resetHour |= hour.isWildcard();
                // The day resets to the 1st only when neither day field is fixed. A fixed
                // day-of-month keeps its value, and a fixed day-of-week is realigned below.
                resetDay |= dayOfMonth.isWildcard() && dayOfWeek.isWildcard();
            }
        }

        //YEAR
        FieldSpec year = map.get( FieldType.YEAR );
        boolean yearShift = false;
        if( !year.isWildcard()) {
            int cYear = cal.get( Calendar.YEAR );

            // A past year returns null immediately. Years never wrap.
            if( year.getValue() < cYear ) {
                //the specified year has already passed
                return null;
            }
            // diff is never negative here, because a past year has already returned.
            int diff = year.getValue() - cYear;
            cal.add( Calendar.YEAR, diff );
            if( diff > 0 ) {
                yearShift = true;
                resetSecond |= second.isWildcard();
                resetMinute |= minute.isWildcard();
                resetHour |= hour.isWildcard();
                resetDay |= dayOfMonth.isWildcard() && dayOfWeek.isWildcard();
                resetMonth |= month.isWildcard();
            }
        }

		// use day of week only if day of month is a wildcard
		if (!dayOfWeek.isWildcard()) {
			// Only guaranteed when parse ran with validation. Otherwise this relies on assertions
			// being enabled.
			assert dayOfMonth.isWildcard() : "Expressions with both day-of-month and day-of-week set are not supported";

			// Starting from the 1st makes the search below find the first matching weekday of the
			// new month.
			if(monthShift || yearShift) {
				// all shifts in this step happen to day of week, change the calendar
				// there to line up with what we know the date of the next schedule
				// will be
				if( resetMonth ) {
					cal.set(Calendar.MONTH, 0);
				}
				cal.set(Calendar.DAY_OF_MONTH, 1);
			}

            int cDayOfWeek = cal.get( Calendar.DAY_OF_WEEK );
            // Example: target 1 (Monday, Calendar 2) on a Friday (Calendar 6) gives delta 7 and
            // diff 2+7-6 = 3.
            int dayOfWeekX = dayOfWeek.getValue() + 1;
            int delta = dayOfWeekX < cDayOfWeek? 7 : 0;
            int diff = dayOfWeekX + delta - cDayOfWeek;

            cal.add( Calendar.DAY_OF_WEEK, diff );
            if( !month.isWildcard() && cal.get( Calendar.MONTH ) != month.getValue() - 1 ) {
                // the weekday fell past the fixed month; use the first such weekday of that month next year
                cal.set( Calendar.DAY_OF_MONTH, 1 );
                cal.add( Calendar.MONTH, 11 );
                if( !year.isWildcard() && cal.get( Calendar.YEAR ) != year.getValue() ) {
                    return null;
                }
                int nDayOfWeek = cal.get( Calendar.DAY_OF_WEEK );
                cal.add( Calendar.DAY_OF_WEEK, ( dayOfWeekX - nDayOfWeek + 7 ) % 7 );
            }

            if( diff > 0 ) {
                resetSecond |= second.isWildcard();
                resetMinute |= minute.isWildcard();
                resetHour |= hour.isWildcard();
			}
		}

        //up the hierarchy to make sure we have a match
        if( resetSecond ) {
            cal.set( Calendar.SECOND, 0 );
        }
        if( resetMinute ) {
            cal.set( Calendar.MINUTE, 0 );
        }
        if( resetHour ) {
            cal.set( Calendar.HOUR_OF_DAY, 0 );
        }
        if( resetDay ) {
            cal.set( Calendar.DAY_OF_MONTH, 1 );
        }
        if( resetMonth ) {
            // Calendar months are 0-based, so 0 is January.
            cal.set(Calendar.MONTH, 0);
        }
         //no need to update year, we are looking for the next nth year

        return cal.getTime();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints the map, such as {second=0, minute=*, ...}. This is not cron syntax and parse
        // does not accept it.
        return map.toString();
    }

    /**
     * Parses the given input string as a cron tab expression, with optional validation.
     *
     * @param expression the cron tab expression
     * @param validate <code>true</code> if the expression should be validated, <code>false</code> otherwise
     *
     * @return an instance of <code>CronTabExpression</code> based on the specified text, never <code>null</code>
     */
    public static CronTabExpression parse(CharSequence expression, boolean validate) {
        // The parser holds position state, so each call gets a fresh parser.
        ExpressionParser parser = new ExpressionParser( expression );

        return parser.parse( validate );
    }

    /**
     * Parses and validates the given input string as a cron tab expression.
     *
     * @param expression the cron tab expression
     * @return an instance of <code>CronTabExpression</code> representing the specified text, never <code>null</code>
     */
    public static CronTabExpression parse(CharSequence expression) {
        return parse( expression, true );
    }

    /**
     * A pseudo-parser for cron tab expressions.
     *
     * The BNF for the syntax is:
     *
     * <pre>
     * Expression ::= SecondField S MinuteField S HourField S ...
     * ...
     * YearField := "*" | Int
     * S ::= 1*SPACE
     * </pre>
     */
    private static final class ExpressionParser {
        // the string that is being parsed
        private final CharSequence input;

        // the start position of the token that is currently being processed
        private int pos;

        // the order in which cron tab fields are parsed
        private static final FieldType[] FIELD_ORDER = {
            FieldType.SECOND,
            FieldType.MINUTE,
            FieldType.HOUR,
            FieldType.DAY_OF_MONTH,
            FieldType.MONTH,
            FieldType.DAY_OF_WEEK,
            FieldType.YEAR
        };

        /**
         * Constructor.
         */
        private ExpressionParser(CharSequence input) {
            // A null input is read as empty by peek, so parsing fails with an unexpected end of
            // input.
            this.input = input;
            this.pos = 0;
        }

        /**
         * Parses the input string.
         *
         * @param validate <code>true</code> if the validity of the expression must be checked, <code>false</code> otherwise
         */
        public CronTabExpression parse(boolean validate) {
            CronTabExpression result = new CronTabExpression();
            // whether no field has been parsed yet
            boolean first = true;

            // parse all fields; the year field may be omitted
            for( int i = 0; i < FIELD_ORDER.length; i++ ) {
                boolean spaces = false;

                // skip leading whitespace
                while( accept( ' ') ) {
                    spaces = true;
                }
                // Year may be omitted only when input ends after six fields. Trailing spaces have
                // already been skipped at this point.
                if( i == FIELD_ORDER.length - 1 && peek() == -1 )
                /* end of input -> year is wildcard */{
                    result.setField( FieldType.YEAR, FieldType.YEAR.parseValue("*") );
                } else {
                    // Every field after the first needs at least one preceding space. Only ' '
                    // counts, so a tab fails as an unexpected character.
                    if( !spaces && !first ) {
                        unexpectedInput();
                    }
                    if( first ) {
                        first = false;
                    }

                    FieldType field = FIELD_ORDER[i];
                    FieldSpec spec = parseField( field );

                    result.setField( field, spec );
                }
            }

            // skip trailing whitespace
            while( accept( ' ') ) {
            }

            // Anything after the last field, such as an eighth field, is rejected.
            if( peek() != -1 ) {
                unexpectedInput();
            }
            // Without validation both day fields may be fixed, and nextTime then checks this only
            // by assert.
            if( validate ) {
                result.validate();
            }

            return result;
        }

        /**
         * Parse a cron tab field starting at the current position of this parser. Any characters preceding the field
         * value must have been read before.
         *
         * @param field the field to parse
         * @return a {@link FieldSpec} object representing the field read.
         */
        private FieldSpec parseField(FieldType field) {
            int c;
            int fieldStart;
            // build the number of the field
            StringBuilder buf = new StringBuilder();

            c = peek();
            // Rejects end of input or a foreign character before the do-while would append it as
            // the token's first character.
            if( c == -1 || !field.isAllowedChar( c ) ) {
                unexpectedInput();
            }

            // 0-based offset, used only in the error message.
            fieldStart = pos;

            // read all digit values
            do {
                buf.appendCodePoint( c );
                c = next();
            } while( field.isAllowedChar( c ) );

            // The token is the longest run of allowed characters, so '**' or '1?' reach parseValue
            // and fail there.
            FieldSpec spec = field.parseValue( buf.toString() );

            if( spec == null ) {
                fail( "Unsupported field value of '" + field + "' (position " + fieldStart + " of '" + input + "'): " + buf.toString() );
            }
            return spec;
        }

        /**
         * Returns the first character after what has been parsed so far, but does not advance the current parse
         * position.
         *
         * @return the first character after what has been parsed so far, or <code>-1</code> if there is no such character
         */
        private int peek() {
            // A char widened to int is never negative, so -1 cannot collide with real input.
            if( input != null && pos < input.length()) {
                return input.charAt( pos );
            } else {
                return -1;
            }
        }

        /**
         * Advances the current parse position by one.
         */
        private void skip() {
            pos++;
        }

        /**
         * Advances the current parse position by one if the given character matches the character at the current parse
         * position.
         *
         * @param c the character to match
         *
         * @return <code>true</code> if the character has matched, <code>false</code> otherwise
         */
        private boolean accept(int c) {
            boolean result = peek() == c;
            if( result ) {
                skip();
            }

            return result;
        }

        /**
         * Advances the current parse position and returns the next character that is returned by {@link #peek()}.
         *
         * @return the next character, see {@link #peek()} for details.
         */
        private int next() {
            skip();
            return peek();
        }

        /**
         * Throws an <code>MinetraException</code> with an informative message including the current parse
         * position to indicate that this parser has been confronted with unexpected input.
         */
        private void unexpectedInput() {
            int c = peek();
            String message;

            if( c == -1 ) {
                message = "Unexpected end of input in '" + input + '\'';
            } else {
                // pos is 0-based and points at the offending character.
                message = "Unexpected character (position " + pos + " of '" + input + "'): " + (char) c;
            }
            fail( message );
        }

        /**
         * Throws an <code>MinetraException</code> with the specified message.
         */
        private static void fail(String message) {
            // Uses the same code 900 as validation errors.
            throw new MinetraException( 900 , message );
        }
    }
}
