/*
 * Parses a space-separated schedule of six or seven positional fields (second, minute, hour, day
 * of month, month, day of week, optional year), each a single number or a wildcard, and computes a
 * later matching time from a given one. The private CronTabParser scans the text with a
 * forward-only cursor. It asks each FieldType which characters it takes and whether the number is
 * in range, and stores one FieldValue per field in the expression's map, with -1 meaning wildcard.
 * nextTime reads that map from second up to year, rolling each fixed field forward with calendar
 * arithmetic. It also records which finer wildcard fields must drop to their minimum once a
 * coarser one has moved.
 */
package com.minetra.util;

import com.google.common.collect.Maps;
import com.minetra.error.MinetraException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Parses and hosts a Crontab expression of the following form:
 * 
 * <pre>
 * expression     ::= field field field field field field [field]
 * field          ::= &quot;*&quot; | &quot;?&quot; | value
 * </pre>
 * 
 */
public final class CronTabExpression {
    /**
     * Field kinds with their inclusive ranges. Day-of-week runs 0 to 6 and is shifted by one in
     * nextTime to fit Calendar, where Sunday is 1, so 0 means Sunday.
     */
    public enum FieldType {
        SECOND("second", 0, 59, false), MINUTE("minute", 0, 59, false), HOUR("hour", 0, 23, false), DAY_OF_MONTH(
                                                                                                                 "day-of-month",
                                                                                                                 1,
                                                                                                                 31,
                                                                                                                 true), MONTH(
                                                                                                                              "month",
                                                                                                                              1,
                                                                                                                              12,
                                                                                                                              false), DAY_OF_WEEK(
                                                                                                                                                  "day-of-week",
                                                                                                                                                  0,
                                                                                                                                                  6,
                                                                                                                                                  true), YEAR(
                                                                                                                                                              "year",
                                                                                                                                                              1970,
                                                                                                                                                              2099,
                                                                                                                                                              false);

        private final String strval;
        private final int min;
        private final int max;
        /**
         * Lets '?' through the character filter; parseValue itself takes '?' for any field, so
         * this flag is what confines it to the two day fields.
         */
        private final boolean acceptQuestionMark;

        FieldType(final String strval, final int min, final int max, final boolean acceptQuestionMark) {
            this.strval = strval;
            this.min = min;
            this.max = max;
            this.acceptQuestionMark = acceptQuestionMark;
        }

        @Override
        public String toString() {
            return strval;
        }

        /**
         * Decides which characters belong to one field token; anything else, such as a comma, dash
         * or slash, ends the token, so lists, ranges and steps cannot be expressed.
         */
        private boolean isAcceptedChar(final int c) {
            return c == '*' || (acceptQuestionMark && c == '?') || (c >= '0' && c <= '9');
        }

        /**
         * Returns null instead of throwing so parseField can report the field and position. A
         * second of 60 is out of range and a digit run too long for an int fails parseInt, while
         * leading zeros are fine, so 07 gives 7. A token mixing '*' with digits, such as *5, also
         * fails parseInt and yields null.
         */
        private FieldValue parseValue(final String value) {
            int intValue;
            if ("*".equals(value) || "?".equals(value)) {// wildcard
                intValue = -1;
            } else {
                try {
                    intValue = Integer.parseInt(value);
                } catch (final NumberFormatException e) {
                    return null;
                }
                if (intValue < min || intValue > max) {
                    return null;
                }
            }

            return new FieldValue(intValue);
        }
    }

    /**
     * Holds one parsed field; -1 marks a wildcard and cannot clash with a real value because every
     * field minimum is at least 0. The private constructor leaves FieldType.parseValue as the only
     * source of values.
     */
    public static final class FieldValue {
        private final int value;

        private FieldValue(final int value) {
            this.value = value;
        }

        public boolean isWildcard() {
            return value == -1;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value == -1 ? "*" : String.valueOf(value);
        }
    }

    /**
     * Insertion-ordered, and the parser inserts in FIELD_ORDER, so toString prints fields in
     * expression order. After a successful parse every FieldType has an entry, which validate and
     * nextTime rely on when they use lookups without null checks.
     */
    private final Map<FieldType, FieldValue> map = Maps.newLinkedHashMap();

    public FieldValue getField(final FieldType field) {
        return map.get(field);
    }

    private void setField(final FieldType type, final FieldValue value) {
        map.put(type, value);
    }

    /**
     * Run by the parser only when validation is requested; nextTime handles a fixed day-of-week
     * only together with a wildcard day-of-month.
     */
    private void validate() {
        final FieldValue dayOfMonth = map.get(FieldType.DAY_OF_MONTH);
        final FieldValue dayOfWeek = map.get(FieldType.DAY_OF_WEEK);
        if (!dayOfMonth.isWildcard() && !dayOfWeek.isWildcard()) {
            throw new MinetraException(
                                     MinetraException.PARSE_ERROR,
                                     "Expressions with both day-of-month and day-of-week specified are not supported");
        }
    }

    /**
     * Moves the given time forward, at whole-second precision in the default time zone, until the
     * fixed fields fit the expression. It returns null when a fixed year has already passed or the
     * match would fall outside it. Wildcard resets gathered along the way are applied only at the
     * end.
     */
    public Date nextTime(final Date time) {
        final Calendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.setTime(time);
        // clear any milliseconds and add the next second.
        cal.set(Calendar.MILLISECOND, 0);
        // Starting one second on makes the result later than time, so feeding a returned value
        // back in moves on to the following match instead of returning it again.
        cal.add(Calendar.SECOND, 1);

        // Now, round each field up to "the next match"
        boolean resetSecond = false, resetMinute = false, resetHour = false, resetDay = false, resetMonth = false;

        final FieldValue second = map.get(FieldType.SECOND);
        if (!second.isWildcard()) {
            final int cSecond = cal.get(Calendar.SECOND);
            // Wraps into the next minute when the fixed second is already past: at :45 with second
            // 10, delta is 60 and diff 25, giving :10 of the next minute, and the add carries into
            // larger units.
            final int delta = second.getValue() < cSecond ? 60 : 0;
            final int diff = second.getValue() + delta - cSecond;
            cal.add(Calendar.SECOND, diff);
        }

        final FieldValue minute = map.get(FieldType.MINUTE);
        if (!minute.isWildcard()) {
            final int cMinute = cal.get(Calendar.MINUTE);
            final int delta = minute.getValue() < cMinute ? 60 : 0;
            final int diff = minute.getValue() + delta - cMinute;
            cal.add(Calendar.MINUTE, diff);
            // Once the minute moved forward, a wildcard second must restart at 0: for minute 30 at
            // 10:15:42 the result is 10:30:00, not 10:30:42.
            if (diff > 0) {
                resetSecond |= second.isWildcard();
            }
        }

        final FieldValue hour = map.get(FieldType.HOUR);
        if (!hour.isWildcard()) {
            final int cHour = cal.get(Calendar.HOUR_OF_DAY);
            // Same wrap over 24 hours: for hour 8 at 22:00, delta is 24 and diff 10, landing on
            // 08:00 the next day.
            final int delta = hour.getValue() < cHour ? 24 : 0;
            final int diff = hour.getValue() + delta - cHour;
            cal.add(Calendar.HOUR, diff);
            if (diff > 0) {
                resetSecond |= second.isWildcard();
                resetMinute |= minute.isWildcard();
            }
        }

        final FieldValue dayOfMonth = map.get(FieldType.DAY_OF_MONTH);
        final FieldValue dayOfWeek = map.get(FieldType.DAY_OF_WEEK);
        if (!dayOfMonth.isWildcard()) {
            final int cDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            final int cMonthDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            // If the day is already past, adding the current month's length reaches the same day
            // number next month: on 20 January with day 5, delta is 31 and diff 16, giving 5
            // February.
            final int delta = dayOfMonth.getValue() < cDayOfMonth ? cMonthDays : 0;
            final int diff = dayOfMonth.getValue() + delta - cDayOfMonth;
            cal.add(Calendar.DAY_OF_MONTH, diff);
            // The month reached may not have the day (31 in April); move on to the next month that has it.
            while (cal.get(Calendar.DAY_OF_MONTH) != dayOfMonth.getValue()) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            if (diff > 0) {
                resetSecond |= second.isWildcard();
                resetMinute |= minute.isWildcard();
                resetHour |= hour.isWildcard();
            }
        }

        final FieldValue month = map.get(FieldType.MONTH);
        boolean monthShift = false;
        if (!month.isWildcard()) {
            final int cMonth = cal.get(Calendar.MONTH);
            // Calendar months count from 0, so month 3 becomes 2; from October (9), delta is 12
            // and diff 5, reaching March of the next year.
            final int monthX = month.getValue() - 1;
            final int delta = monthX < cMonth ? 12 : 0;
            final int diff = monthX + delta - cMonth;
            cal.add(Calendar.MONTH, diff);
            if (diff > 0) {
                // Tells the day-of-week step to search from the first of the new month. The day
                // resets to 1 only when both day fields are wildcards, since a fixed day-of-month
                // was already placed and a fixed day-of-week is placed below.
                monthShift = true;
                resetSecond |= second.isWildcard();
                resetMinute |= minute.isWildcard();
                resetHour |= hour.isWildcard();
                resetDay |= dayOfMonth.isWildcard() && dayOfWeek.isWildcard();
            }
        }

        final FieldValue year = map.get(FieldType.YEAR);
        boolean yearShift = false;
        if (!year.isWildcard()) {
            final int cYear = cal.get(Calendar.YEAR);
            // A fixed year already behind the calendar can never match, so there is no next time.
            if (year.getValue() < cYear) {
                return null;
            }
            final int diff = year.getValue() - cYear;
            cal.add(Calendar.YEAR, diff);
            if (diff > 0) {
                yearShift = true;
                resetSecond |= second.isWildcard();
                resetMinute |= minute.isWildcard();
                resetHour |= hour.isWildcard();
                resetDay |= dayOfMonth.isWildcard() && dayOfWeek.isWildcard();
                // A year jump also resets a wildcard month to January, on top of the finer resets.
                resetMonth |= month.isWildcard();
            }
        }

        if (!dayOfWeek.isWildcard()) {
            assert dayOfMonth.isWildcard() : "Expressions with both day-of-month and day-of-week set are not supported";
            if (monthShift || yearShift) { // ensure dayOfMonth is 1 in the
                                           // correct month
                if (resetMonth) {
                    // With a wildcard month after a year jump the search starts from 1 January, in
                    // line with the month reset applied at the end.
                    cal.set(Calendar.MONTH, 0);
                }
                cal.set(Calendar.DAY_OF_MONTH, 1);
            }
            final int cDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            final int dayOfWeekX = dayOfWeek.getValue() + 1; // convert to
                                                             // Calendar day-of-week
            final int delta = dayOfWeekX < cDayOfWeek ? 7 : 0;
            // For Monday (1, so 2) from a Thursday (5): delta is 7 and diff 4, reaching the next
            // Monday.
            final int diff = dayOfWeekX + delta - cDayOfWeek;
            cal.add(Calendar.DAY_OF_WEEK, diff);
            if (!month.isWildcard() && cal.get(Calendar.MONTH) != month.getValue() - 1) {
                // The weekday fell past the fixed month; take the first such weekday of that month next year.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                // The weekday crossed into the month after the fixed one, so adding 11 months from
                // the 1st returns to the fixed month one year on.
                cal.add(Calendar.MONTH, 11);
                // If that pushes past a fixed year, nothing later can match.
                if (!year.isWildcard() && cal.get(Calendar.YEAR) != year.getValue()) {
                    return null;
                }
                final int nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                // Steps forward 0 to 6 days to the wanted weekday: Monday (2) from a Saturday 1st
                // (7) adds (2 - 7 + 7) % 7 = 2, giving the 3rd.
                cal.add(Calendar.DAY_OF_WEEK, (dayOfWeekX - nDayOfWeek + 7) % 7);
            }
            if (diff > 0) {
                resetSecond |= second.isWildcard();
                resetMinute |= minute.isWildcard();
                resetHour |= hour.isWildcard();
            }
        }

        // The resets run last so that lowering a finer field cannot undo a coarser move made
        // above; each lowers only a wildcard field, which matches any value.
        if (resetSecond) {
            cal.set(Calendar.SECOND, 0);
        }
        if (resetMinute) {
            cal.set(Calendar.MINUTE, 0);
        }
        if (resetHour) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
        }
        if (resetDay) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        if (resetMonth) {
            cal.set(Calendar.MONTH, 0);
        }
        return cal.getTime();
    }

    @Override
    public String toString() {
        return map.toString();
    }

    /**
     * With validate false the day-field check is skipped, so an expression fixing both days can be
     * built; syntax and range errors still throw MinetraException.
     */
    public static CronTabExpression parse(final CharSequence expression, final boolean validate) {
        final CronTabParser parser = new CronTabParser(expression);
        return parser.build(validate);
    }

    /**
     * Defaults to validating, so fixing both day fields is a parse error here.
     */
    public static CronTabExpression parse(final CharSequence expression) {
        return parse(expression, true);
    }

    /**
     * Cursor over the input: pos only moves forward, so one build call reads the text once.
     */
    private static final class CronTabParser {
        /**
         * Positions of the fields in the text; the last, year, may be left out.
         */
        private static final FieldType[] FIELD_ORDER = { FieldType.SECOND, FieldType.MINUTE, FieldType.HOUR,
                FieldType.DAY_OF_MONTH, FieldType.MONTH, FieldType.DAY_OF_WEEK, FieldType.YEAR };

        private static final int EOF = -1;
        /**
         * Only plain spaces separate fields, so a tab ends a field and then fails as an unexpected
         * character.
         */
        private static final int SEPARATOR = ' ';

        private final CharSequence input;
        private int pos;

        private CronTabParser(final CharSequence input) {
            this.input = input;
            pos = 0;
        }

        public CronTabExpression build(final boolean validate) {
            final CronTabExpression result = new CronTabExpression();
            boolean first = true;
            for (int i = 0; i < FIELD_ORDER.length; i++) {
                boolean spaces = false;
                // Leading spaces before the first field are tolerated; after that, at least one
                // space must come before each field.
                while (acceptChar(SEPARATOR)) {
                    spaces = true;
                }
                // Special case for tolerating an omitted year field to parse
                // 6 field CRON expressions as well
                if (i == FIELD_ORDER.length - 1 && peek() == EOF) {
                    // Trailing spaces after six fields also lead here, since the loop above
                    // consumed them before peeking.
                    result.setField(FieldType.YEAR, FieldType.YEAR.parseValue("*"));
                } else {
                    // A token running straight into another character, as in 1-5, fails here at
                    // the dash.
                    if (!spaces && !first) {
                        failUnexpected();
                    }
                    if (first) {
                        first = false;
                    }
                    final FieldType field = FIELD_ORDER[i];
                    final FieldValue spec = parseField(field);
                    result.setField(field, spec);
                }
            }
            // tolerate spaces at end
            while (acceptChar(SEPARATOR)) {
                // no-op
            }
            // Anything left after seven fields, such as an eighth field, is an error.
            if (peek() != EOF) {
                failUnexpected();
            }

            if (validate) {
                result.validate();
            }
            return result;
        }

        /**
         * Reads the longest run of characters the field accepts, then checks the whole token; the
         * first character is tested before the loop, so a token is never empty. The start position
         * goes into the error message.
         */
        private FieldValue parseField(final FieldType field) {
            int c = peek(); // current char
            if (c == EOF || !field.isAcceptedChar(c)) {
                failUnexpected();
            }
            final int fieldStart = pos;
            final StringBuilder buf = new StringBuilder();
            do {
                buf.appendCodePoint(c);
                c = next();
            } while (field.isAcceptedChar(c));
            final FieldValue spec = field.parseValue(buf.toString());
            if (spec == null) {
                fail("Unsupported field value of '" + field + "' (position " + fieldStart + " of '" + input + "'): "
                        + buf.toString());
            }
            return spec;
        }

        /**
         * A null input behaves as empty, so parsing null fails with an unexpected end of input.
         */
        private int peek() {
            if (input == null || pos >= input.length()) {
                return EOF;
            }
            return input.charAt(pos);
        }

        private void skip() {
            pos++;
        }

        /**
         * Consumes the character only when it matches, otherwise leaves the cursor in place.
         */
        private boolean acceptChar(final int c) {
            final boolean result = peek() == c;
            if (result) {
                skip();
            }
            return result;
        }

        /**
         * Advances first and returns the new current character, which parseField tests to decide
         * whether the token goes on.
         */
        private int next() {
            skip();
            return peek();
        }

        /**
         * Reports the zero-based index of the offending character, or the end of input.
         */
        private void failUnexpected() {
            final int c = peek();
            String message;
            if (c == EOF) {
                message = "Unexpected end of input in '" + input + '\'';
            } else {
                message = "Unexpected character (position " + pos + " of '" + input + "'): " + (char) c;
            }
            fail(message);
        }

        /**
         * Every parse failure leaves through here as a MinetraException with PARSE_ERROR, so
         * callers never get a partly built expression.
         */
        private static void fail(final String message) {
            throw new MinetraException(MinetraException.PARSE_ERROR, message);
        }
    }

}
