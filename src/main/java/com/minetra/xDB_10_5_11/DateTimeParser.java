/*
 * Parses date, time, partial-date and duration strings into plain int and boolean fields, throwing
 * a FORG0001 type error on any input it rejects. create builds a DateTokenLexer over the string,
 * wraps it in a token stream and returns a parser with its error context filled in. The caller
 * then invokes one entry rule, such as parseDate, parseDateTime or parseDuration, and reads
 * negative, year, month, day, hour, minute, second, nanos, hasTimeZone and timeZoneMinutes
 * afterwards. Entry rules descend into shared component rules that each store into those fields,
 * which are never cleared, so values from an earlier parse on the same instance remain. Range
 * checks run only after an entry rule turns validating on; the duration rules reuse the same
 * component rules without them.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.parser.MismatchedTokenFactory;

import java.math.BigDecimal;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.BitSet;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * Extends the ANTLR 3 runtime Parser, so input, state, match and pushFollow come from the base
 * class. The token types it compares come from DateTokenLexer and must agree with the int
 * constants below.
 */
public class DateTimeParser extends Parser
{
    /**
     * Indexed by token type, so entry 4 is NUMBER and entries 5 to 16 are the single-character
     * tokens, in the same order as the constants that follow; getTokenNames hands this array to
     * the runtime.
     */
    public static final String[] tokenNames = new String[]
    { "<invalid>", "<EOR>", "<DOWN>", "<UP>", "NUMBER", "'+'", "'-'", "'.'", "':'", "'D'", "'H'", "'M'", "'P'",
            "'S'", "'T'", "'Y'", "'Z'" };
    public static final int EOF = -1;
    /**
     * '+' is 5 and '-' is 6, adjacent on purpose here: the entry rules detect a zone sign with one
     * range test, LA >= plusToken && LA <= minusToken.
     */
    public static final int plusToken = 5;
    public static final int minusToken = 6;
    public static final int dotToken = 7;
    public static final int colonToken = 8;
    public static final int dayToken = 9;
    public static final int hourToken = 10;
    /**
     * 'M' always arrives as minuteToken, so the duration rules also match it as the month marker;
     * they tell the two apart by position, since months are read before 'T' and minutes only
     * inside parseTimeDuration.
     */
    public static final int minuteToken = 11;
    public static final int periodToken = 12;
    public static final int secondToken = 13;
    public static final int timeToken = 14;
    public static final int yearToken = 15;
    public static final int zuluToken = 16;
    public static final int NUMBER = 4;

    private boolean validating; // enables the range checks on parsed values; the duration rules leave it off
    /**
     * Named in every error message; only create sets it.
     */
    String typeName;
    /**
     * The whole input text, quoted in error messages and used to bound the column that error
     * reports.
     */
    private String source;
    /**
     * Passed to the lexer and to every thrown MinetraXQueryTypeException.
     */
    private ExprInfo exprInfo;
    /**
     * Kept so error can ask for the current column.
     */
    private DateTokenLexer lexer;

    /**
     * Set by a leading '-' in an entry rule; a zone's '-' never reaches it, because parseTimeZone
     * writes a local of the same name.
     */
    boolean negative;
    /**
     * Magnitude of the year, without its sign. Rules that parse no year leave it 0, which
     * daysInMonth treats as allowing February 29.
     */
    int year;
    /**
     * 0 when no month was parsed, which daysInMonth answers with 31.
     */
    int month;
    int day;
    int hour;
    int minute;
    int second;
    /**
     * Fraction of the second in nanoseconds; it stays 0 on a fresh parser when the seconds have no
     * fraction.
     */
    int nanos;
    /**
     * True after either 'Z' or a numeric offset.
     */
    boolean hasTimeZone;
    /**
     * Signed zone offset in minutes, e.g. -05:30 gives -330. It stays 0 for 'Z', where only
     * hasTimeZone tells it apart from having no zone.
     */
    int timeZoneMinutes;

    public Parser[] getDelegates()
    {
        return new Parser[]
        {};
    }

    /**
     * The public constructors leave typeName, source, exprInfo and lexer unset; create fills them
     * in, and error reads the lexer and source.
     */
    public DateTimeParser(TokenStream input)
    {
        this(input, new RecognizerSharedState());
    }

    public DateTimeParser(TokenStream input, RecognizerSharedState state)
    {
        super(input, state);
    }

    @Override
    public String[] getTokenNames()
    {
        return DateTimeParser.tokenNames;
    }

    @Override
    public String getGrammarFileName()
    {
        return "com/minetra/xquery/datetime/Date.g";
    }

    /**
     * Builds the lexer, token stream and parser for one input string and links them both ways;
     * nothing is parsed yet, so the caller must still pick an entry rule. The lexer receives
     * exprInfo and a reference back to the parser, and the parser receives the type name, source
     * and lexer that error uses to build its message.
     */
    public static DateTimeParser create(ExprInfo exprInfo, String in, String typeName)
    {
        DateTokenLexer lexer = new DateTokenLexer(new ANTLRStringStream(in));
        lexer.exprInfo = exprInfo;
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        DateTimeParser parser = new DateTimeParser(tokens);
        lexer.errorContext = parser;
        parser.typeName = typeName;
        parser.exprInfo = exprInfo;
        parser.source = in;
        parser.lexer = lexer;
        return parser;
    }

    /**
     * Integer.parseInt throws NumberFormatException, not a type error, for digit strings outside
     * int range.
     */
    private int parseInteger(String s)
    {
        return Integer.parseInt(s);
    }

    /**
     * Builds the message from typeName, the given text and the quoted source. It appends the
     * lexer's current column only when that column is neither 0 nor at or past the end of source;
     * the column can lie past the token being checked, because the token stream reads ahead. It
     * always throws, so each check in the rules stops the parse at its first failure and needs no
     * else branch.
     */
    private void error(String message)
    {
        String msg = "Error in " + typeName + ": " + message + " (value is: '" + source + "')";
        int col = lexer.getCharPositionInLine();
        if (col != 0 && col < source.length())
            msg += " at " + col;
        throw new MinetraXQueryTypeException(exprInfo, "FORG0001", msg);
    }

    /**
     * Gregorian rule: 1900 is not a leap year (divisible by 100 but not by 400), while 2000 and
     * 2024 are.
     */
    private static boolean isLeapYear(int year)
    {
        return ((year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0)));
    }

    /**
     * Upper bound used by parseDay and by the 24:00 rollover in timePart. Month 0, as for a bare
     * day, yields 31. Year 0, as for a month-day, gives February 29 days, so --02-29 is accepted
     * while 2023-02-29 is rejected.
     */
    public static int daysInMonth(int year, int month)
    {
        if (month == 0)
            return 31;
        switch (month)
        {
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                return year == 0 || isLeapYear(year) ? 29 : 28;
            default:
                return 31;
        }
    }

    // mismatched tokens are reported as errors, no recovery is attempted
    @Override
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException
    {
        throw MismatchedTokenFactory.createMismatchedToken(this, input, ttype, follow);
    }

    /**
     * Entry rule for a date, 'T', a time and an optional zone, anchored at EOF. The date part is
     * parsed first, so year and month are stored before parseDay checks the day and before
     * timePart rolls 24:00 into the next day.
     */
    public final void parseDateTime() throws RecognitionException
    {
        // Turns on the range and length checks in every component rule called below; no rule in
        // this class turns them off again.
        validating = true;
        try
        {
            {
                // One token of lookahead picks the optional leading '-'; alt1 stays 2, skipping
                // the sign, for anything else, so a leading '+' reaches datePart and fails there
                // as a mismatched token.
                int alt1 = 2;
                int LA1_0 = input.LA(1);
                if (LA1_0 == minusToken)
                {
                    alt1 = 1;
                }
                switch (alt1)
                {
                    case 1:
                    {
                        match(input, minusToken, optionalSignOfDateTime);
                        negative = true;
                    }
                        break;

                }
                // Each pushFollow is paired with the decrement of state._fsp after the sub-rule
                // returns; dropping either half leaves the follow stack unbalanced for every later
                // match.
                pushFollow(followDatePartOfDateTime);
                datePart();
                state._fsp--;
                match(input, timeToken, timeSeparatorOfDateTime);
                pushFollow(followTimePartOfDateTime);
                timePart();
                state._fsp--;
                int alt2 = 2;
                int LA2_0 = input.LA(1);
                // '+', '-' or 'Z' after the time means a zone follows; any other token leaves
                // hasTimeZone false and goes straight to the EOF match.
                if ((LA2_0 >= plusToken && LA2_0 <= minusToken) || LA2_0 == zuluToken)
                {
                    alt2 = 1;
                }
                switch (alt2)
                {
                    case 1:
                    {
                        pushFollow(followZoneOfDateTime);
                        parseTimeZone();
                        state._fsp--;
                    }
                        break;

                }
                // Requiring EOF rejects trailing input, such as a second zone or extra digits.
                match(input, EOF, endOfDateTime);
            }

        }
        catch (RecognitionException re)
        {
            // Rethrows unchanged: no rule in this parser reports an error and then continues.
            throw re;
        }
        return;
    }

    /**
     * Same shape as parseDateTime without the 'T' and time. For example, -0044-03-15Z sets
     * negative, year 44, month 3, day 15 and hasTimeZone.
     */
    public final void parseDate() throws RecognitionException
    {
        validating = true;
        try
        {
            {
                int alt3 = 2;
                int LA3_0 = input.LA(1);
                if (LA3_0 == minusToken)
                {
                    alt3 = 1;
                }
                switch (alt3)
                {
                    case 1:
                    {
                        match(input, minusToken, optionalSignOfDate);
                        negative = true;
                    }
                        break;

                }
                pushFollow(followDatePartOfDate);
                datePart();
                state._fsp--;
                int alt4 = 2;
                int LA4_0 = input.LA(1);
                // A '-' after the day can only start a zone offset here, as in 2024-05-01-05:00,
                // which gives timeZoneMinutes -300.
                if ((LA4_0 >= plusToken && LA4_0 <= minusToken) || LA4_0 == zuluToken)
                {
                    alt4 = 1;
                }
                switch (alt4)
                {
                    case 1:
                    {
                        pushFollow(followZoneOfDate);
                        parseTimeZone();
                        state._fsp--;
                    }
                        break;

                }
                match(input, EOF, endOfDate);
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Shared by parseDate and parseDateTime. The order year, month, day matters because parseDay
     * checks against daysInMonth(year, month) and needs both already stored: 2023-02-29 fails with
     * day value outside of 1..28, while 2024-02-29 passes.
     */
    public final void datePart() throws RecognitionException
    {
        try
        {
            {

                pushFollow(followYearOfDatePart);
                parseYear();
                state._fsp--;
                match(input, minusToken, dashAfterYearOfDatePart);
                pushFollow(followMonthOfDatePart);
                parseMonth();
                state._fsp--;
                match(input, minusToken, dashAfterMonthOfDatePart);
                pushFollow(followDayOfDatePart);
                parseDay();
                state._fsp--;
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Entry rule for a bare time with an optional zone. Year, month and day are never parsed, so
     * for 24:00:00 the rollover in timePart still runs and leaves day at 1, since daysInMonth(0,
     * 0) is 31.
     */
    public final void parseTime() throws RecognitionException
    {
        validating = true;
        try
        {
            {
                pushFollow(followTimePartOfTime);
                timePart();
                state._fsp--;
                int alt5 = 2;
                int LA5_0 = input.LA(1);
                if ((LA5_0 >= plusToken && LA5_0 <= minusToken) || LA5_0 == zuluToken)
                {
                    alt5 = 1;
                }
                switch (alt5)
                {
                    case 1:
                    {
                        pushFollow(followZoneOfTime);
                        parseTimeZone();
                        state._fsp--;
                    }
                        break;

                }
                match(input, EOF, endOfTime);
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Parses hh:mm:ss with an optional fraction. The 24:00 check comes after parseSecond because
     * it needs minute, second and nanos already stored.
     */
    public final void timePart() throws RecognitionException
    {
        try
        {
            {

                pushFollow(followHourOfTimePart);
                parseHour();
                state._fsp--;
                match(input, colonToken, colonAfterHourOfTimePart);
                pushFollow(followMinuteOfTimePart);
                parseMinute();
                state._fsp--;
                match(input, colonToken, colonAfterMinuteOfTimePart);
                pushFollow(followSecondOfTimePart);
                parseSecond();
                state._fsp--;
                if (validating)
                {
                    // parseHour lets 24 through so it can be normalized here: it is legal only
                    // with every other time field 0, and it then becomes hour 0 of the following
                    // day.
                    if (hour == 24)
                    {
                        if (minute != 0 || second != 0 || nanos != 0)
                        {
                            error("hour can only be 24 if minute and seconds are 0");
                        }
                        hour = 0;
                        // wrap to the next day
                        day++;
                        // Rollover trace: 1999-12-31T24:00:00 makes day 32, which exceeds 31, so
                        // day becomes 1 and month 13; that exceeds 12, so month becomes 1 and year
                        // 2000.
                        if (day > daysInMonth(year, month))
                        {
                            day = 1;
                            month++;
                            if (month > 12)
                            {
                                month = 1;
                                year++;
                            }
                        }
                    }
                }
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Year and month with an optional sign and zone, e.g. 2024-05+02:00. There is no day, so day
     * stays 0, and the only range checks are those on the year and on the month's 1..12.
     */
    public final void parseGYearMonth() throws RecognitionException
    {
        validating = true;
        try
        {
            {
                int alt6 = 2;
                int LA6_0 = input.LA(1);
                if (LA6_0 == minusToken)
                {
                    alt6 = 1;
                }
                switch (alt6)
                {
                    case 1:
                    {
                        match(input, minusToken, optionalSignOfGYearMonth);
                        negative = true;
                    }
                        break;

                }
                pushFollow(followYearOfGYearMonth);
                parseYear();
                state._fsp--;
                match(input, minusToken, dashAfterYearOfGYearMonth);
                pushFollow(followMonthOfGYearMonth);
                parseMonth();
                state._fsp--;
                int alt7 = 2;
                int LA7_0 = input.LA(1);
                if ((LA7_0 >= plusToken && LA7_0 <= minusToken) || LA7_0 == zuluToken)
                {
                    alt7 = 1;
                }
                switch (alt7)
                {
                    case 1:
                    {
                        pushFollow(followZoneOfGYearMonth);
                        parseTimeZone();
                        state._fsp--;
                    }
                        break;

                }
                match(input, EOF, endOfGYearMonth);
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Year alone with an optional sign and zone. The year token is followed directly by the zone
     * test, so 2024-05:00 reads as year 2024 with offset -300.
     */
    public final void parseGYear() throws RecognitionException
    {
        validating = true;
        try
        {
            {
                int alt8 = 2;
                int LA8_0 = input.LA(1);
                if (LA8_0 == minusToken)
                {
                    alt8 = 1;
                }
                switch (alt8)
                {
                    case 1:
                    {
                        match(input, minusToken, optionalSignOfGYear);
                        negative = true;
                    }
                        break;

                }
                pushFollow(followYearOfGYear);
                parseYear();
                state._fsp--;
                int alt9 = 2;
                int LA9_0 = input.LA(1);
                if ((LA9_0 >= plusToken && LA9_0 <= minusToken) || LA9_0 == zuluToken)
                {
                    alt9 = 1;
                }
                switch (alt9)
                {
                    case 1:
                    {
                        pushFollow(followZoneOfGYear);
                        parseTimeZone();
                        state._fsp--;
                    }
                        break;

                }
                match(input, EOF, endOfGYear);
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Expects two '-' tokens before the month, as in --MM-DD. No year is parsed, so year is 0 and
     * February allows 29 days: --02-29 passes, and --02-30 fails with 1..29.
     */
    public final void parseGMonthDay() throws RecognitionException
    {
        validating = true;
        try
        {
            {
                match(input, minusToken, dashDashOfGMonthDay);
                match(input, minusToken, dashAfterDashDashOfGMonthDay);
                pushFollow(followMonthOfGMonthDay);
                parseMonth();
                state._fsp--;
                match(input, minusToken, dashAfterMonthOfGMonthDay);
                pushFollow(followDayOfGMonthDay);
                parseDay();
                state._fsp--;
                int alt10 = 2;
                int LA10_0 = input.LA(1);
                if ((LA10_0 >= plusToken && LA10_0 <= minusToken) || LA10_0 == zuluToken)
                {
                    alt10 = 1;
                }
                switch (alt10)
                {
                    case 1:
                    {
                        pushFollow(followZoneOfGMonthDay);
                        parseTimeZone();
                        state._fsp--;
                    }
                        break;

                }
                match(input, EOF, endOfGMonthDay);
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * --MM with an optional zone. For example, --05-05:00 stores month 5 and a -300 minute offset.
     */
    public final void parseGMonth() throws RecognitionException
    {
        validating = true;
        try
        {
            {
                match(input, minusToken, dashDashOfGMonth);
                match(input, minusToken, dashAfterDashDashOfGMonth);
                pushFollow(followMonthOfGMonth);
                parseMonth();
                state._fsp--;
                int alt11 = 2;
                int LA11_0 = input.LA(1);
                if ((LA11_0 >= plusToken && LA11_0 <= minusToken) || LA11_0 == zuluToken)
                {
                    alt11 = 1;
                }
                switch (alt11)
                {
                    case 1:
                    {
                        pushFollow(followZoneOfGMonth);
                        parseTimeZone();
                        state._fsp--;
                    }
                        break;

                }
                match(input, EOF, endOfGMonth);
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Three '-' tokens and then the day, as in ---DD. With month still 0, parseDay checks against
     * 31, so ---31 passes and ---32 fails.
     */
    public final void parseGDay() throws RecognitionException
    {
        validating = true;
        try
        {
            {
                match(input, minusToken, dashDashDashOfGDay);
                match(input, minusToken, dashAfterDashDashDashOfGDay);
                match(input, minusToken, dashAfterDashDashDashDayOfGDay);
                pushFollow(followDayOfGDay);
                parseDay();
                state._fsp--;
                int alt12 = 2;
                int LA12_0 = input.LA(1);
                if ((LA12_0 >= plusToken && LA12_0 <= minusToken) || LA12_0 == zuluToken)
                {
                    alt12 = 1;
                }
                switch (alt12)
                {
                    case 1:
                    {
                        pushFollow(followZoneOfGDay);
                        parseTimeZone();
                        state._fsp--;
                    }
                        break;

                }
                match(input, EOF, endOfGDay);
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Matches one NUMBER and stores its value before checking it, so year is set even when a check
     * throws. With validating on, fewer than four digits fails (999), more than four fails unless
     * the value is at least 10000 (02024 fails, 12345 passes), and 0000 fails as year 0. Duration
     * rules call it with validating off, so P5Y yields year 5 with none of these checks.
     */
    public final void parseYear() throws RecognitionException
    {
        try
        {
            {
                Token y = null;

                y = (Token) match(input, NUMBER, endOfYearNumber);
                year = parseInteger(y != null ? y.getText() : null);
                if (validating)
                {
                    if ((y != null ? y.getText() : null).length() < 4)
                    {
                        error("year needs to have four digits");
                    }
                    else if (year < 10000 && (y != null ? y.getText() : null).length() > 4)
                    {
                        error("more than four digits for year are only allowed if necessary (|year| >= 10000)");
                    }
                    if (year == 0)
                    {
                        error("the year 0 is prohibited");
                    }
                }
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Reads two digits through parseTwoDigits, which enforces the length only when validating,
     * then checks 1..12. In a duration neither check runs, so P15M stores month 15.
     */
    public final void parseMonth() throws RecognitionException
    {
        try
        {
            {
                int twoDigits1 = 0;

                pushFollow(endOfMonthNumber);
                twoDigits1 = parseTwoDigits();
                state._fsp--;
                month = twoDigits1;
                if (validating)
                {
                    if (month < 1 || month > 12)
                    {
                        error("month value outside of 1..12)");
                    }
                }
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Bounds the day by daysInMonth of the year and month already stored, so callers must parse
     * those first. Durations skip the check and can store any day count; for example, P400D gives
     * 400.
     */
    public final void parseDay() throws RecognitionException
    {
        try
        {
            {
                int twoDigits2 = 0;

                pushFollow(endOfDayNumber);
                twoDigits2 = parseTwoDigits();
                state._fsp--;
                day = twoDigits2;
                if (validating)
                {
                    int allowed = daysInMonth(year, month);
                    if (day < 1 || day > allowed)
                    {
                        error("day value outside of 1.." + allowed);
                    }
                }
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Accepts 24 so timePart can apply its 24:00:00 rule; 25 and above fail. The hour rule in
     * durations skips the check, so PT30H stores 30.
     */
    public final void parseHour() throws RecognitionException
    {
        try
        {
            {
                int twoDigits3 = 0;

                pushFollow(endOfHourNumber);
                twoDigits3 = parseTwoDigits();
                state._fsp--;
                hour = twoDigits3;
                if (validating)
                {
                    if (hour > 24)
                    {
                        error("hour value greater than 24");
                    }
                }
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Allows 0..59 when validating; the minutes in a duration reuse this rule unchecked, so PT90M
     * stores 90.
     */
    public final void parseMinute() throws RecognitionException
    {
        try
        {
            {
                int twoDigits4 = 0;

                pushFollow(endOfMinuteNumber);
                twoDigits4 = parseTwoDigits();
                state._fsp--;
                minute = twoDigits4;
                if (validating)
                {
                    if (minute > 59)
                    {
                        error("minute value greater than 59");
                    }
                }
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * The optional '.' and its digits are matched before the 0..59 check, so a second of 60 is
     * reported only after the fraction is consumed. The fraction is scaled to nanoseconds through
     * BigDecimal and truncated by longValue: .5 gives 500000000, and .1234567891 gives 123456789.
     * Without a fraction, nanos is not written.
     */
    public final void parseSecond() throws RecognitionException
    {
        Token fractionDigits = null;

        try
        {
            {
                int twoDigits5 = 0;

                pushFollow(followSecondNumber);
                twoDigits5 = parseTwoDigits();
                state._fsp--;
                // optional fraction: '.' NUMBER
                int alt13 = 2;
                int LA13_0 = input.LA(1);
                if (LA13_0 == dotToken)
                {
                    alt13 = 1;
                }
                switch (alt13)
                {
                    case 1:
                    {
                        match(input, dotToken, fractionDotOfSecond);
                        fractionDigits = (Token) match(input, NUMBER, fractionDigitsOfSecond);
                    }
                        break;

                }
                second = twoDigits5;
                if (validating)
                {
                    if (second > 59)
                    {
                        error("second value greater than 59");
                    }
                }
                if (fractionDigits != null)
                {
                    // Prefixing '.' makes BigDecimal read the digits as a value below 1. That
                    // keeps the scaled result under 1000000000, which fits in the int cast.
                    BigDecimal bd = new BigDecimal("." + fractionDigits.getText());
                    nanos = (int) bd.multiply(BigDecimal.valueOf(1000000000L)).longValue();
                }
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Handles 'Z' or a signed hh:mm offset. The locals negative, hour and minute shadow the fields
     * of the same names, so the zone's sign and digits never overwrite the value's own sign, hour
     * or minute.
     */
    public final void parseTimeZone() throws RecognitionException
    {
        boolean negative = false;
        int hour = 0;
        int minute = 0;

        try
        {
            {
                int alt15 = 2;
                int LA15_0 = input.LA(1);
                if (LA15_0 == zuluToken)
                {
                    alt15 = 1;
                }
                else if ((LA15_0 >= plusToken && LA15_0 <= minusToken))
                {
                    alt15 = 2;
                }
                else
                {
                    // Reached only if the next token is not 'Z', '+' or '-'; each entry rule that
                    // calls this method checks that set first.
                    NoViableAltException nvae = new NoViableAltException("", 15, 0, input);
                    throw nvae;
                }
                switch (alt15)
                {
                    case 1:
                    {
                        match(input, zuluToken, endOfZoneZulu);
                        hasTimeZone = true;
                    }
                        break;
                    case 2:
                    {
                        int alt14 = 2;
                        int LA14_0 = input.LA(1);
                        if (LA14_0 == minusToken)
                        {
                            alt14 = 1;
                        }
                        else if (LA14_0 == plusToken)
                        {
                            alt14 = 2;
                        }
                        else
                        {
                            NoViableAltException nvae = new NoViableAltException("", 14, 0, input);
                            throw nvae;
                        }
                        switch (alt14)
                        {
                            case 1:
                            {
                                match(input, minusToken, minusSignOfZone);
                                negative = true;
                            }
                                break;
                            case 2:
                            {
                                match(input, plusToken, plusSignOfZone);
                            }
                                break;

                        }
                        pushFollow(followHourOfZone);
                        hour = parseTwoDigits();
                        state._fsp--;
                        match(input, colonToken, colonOfZone);
                        pushFollow(followMinuteOfZone);
                        minute = parseTwoDigits();
                        state._fsp--;
                        hasTimeZone = true;
                        int tzHour = hour;
                        int tzMinute = minute;
                        // These checks run whether or not validating is on. The minute part must
                        // be at most 59, and the whole offset at most 14 hours either way; the
                        // hour part has no check of its own. Example: -05:30 gives -(30 + 5*60) =
                        // -330; +14:00 gives 840 and passes; +14:01 gives 841 and fails; +13:75
                        // fails on the minute check.
                        if (tzMinute > 59)
                        {
                            error("time zone minute component is outside of 0..59");
                        }
                        // offset in minutes
                        timeZoneMinutes = (negative ? -1 : 1) * (tzMinute + (tzHour * 60));
                        if (timeZoneMinutes > 60 * 14 || timeZoneMinutes < -60 * 14)
                        {
                            error("time zone outside of -14..+14");
                        }
                    }
                        break;

                }
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Returns the value of one NUMBER token. The exactly-two-digits rule applies only when
     * validating: 7 fails in a date with expected a two digit number but found 7, while 123 in a
     * duration is accepted as 123.
     */
    public final int parseTwoDigits() throws RecognitionException
    {
        int result = 0;

        Token n = null;

        try
        {
            {

                n = (Token) match(input, NUMBER, endOfTwoDigits);
                if (validating)
                {
                    if ((n != null ? n.getText() : null).length() != 2)
                    {
                        error("expected a two digit number but found " + (n != null ? n.getText() : null));
                    }
                }
                result = parseInteger(n != null ? n.getText() : null);
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return result;
    }

    /**
     * Entry rule for an optional '-', then 'P', optional year, month and day parts, and an
     * optional time section. It leaves validating unchanged, so on a fresh parser the components
     * are parsed without range or length checks. P1Y2M3DT4H5M6.7S stores year 1, month 2, day 3,
     * hour 4, minute 5, second 6 and nanos 700000000.
     */
    public final void parseDuration() throws RecognitionException
    {
        boolean hadOne = false;
        try
        {
            {
                int alt16 = 2;
                int LA16_0 = input.LA(1);
                if (LA16_0 == minusToken)
                {
                    alt16 = 1;
                }
                switch (alt16)
                {
                    case 1:
                    {
                        match(input, minusToken, periodOfDuration);
                        negative = true;
                    }
                        break;

                }
                match(input, periodToken, followPeriodOfDuration);
                // A NUMBER counts as years only when the next token is 'Y'; otherwise the month
                // and day tests get their turn, so P3D skips this branch and the next one.
                int alt17 = 2;
                int LA17_0 = input.LA(1);
                if (LA17_0 == NUMBER)
                {
                    int LA17_1 = input.LA(2);
                    if (LA17_1 == yearToken)
                    {
                        alt17 = 1;
                    }
                }
                switch (alt17)
                {
                    case 1:
                    {
                        pushFollow(followYearOfDuration);
                        parseYear();
                        state._fsp--;
                        match(input, yearToken, yearMarkerOfDuration);
                        hadOne = true;
                    }
                        break;

                }
                int alt18 = 2;
                int LA18_0 = input.LA(1);
                // Months need a NUMBER followed by 'M'; before 'T', an 'M' can only mean months,
                // because minutes are read inside parseTimeDuration.
                if (LA18_0 == NUMBER)
                {
                    int LA18_1 = input.LA(2);
                    if (LA18_1 == minuteToken)
                    {
                        alt18 = 1;
                    }
                }
                switch (alt18)
                {
                    case 1:
                    {
                        pushFollow(followMonthOfDuration);
                        parseMonth();
                        state._fsp--;
                        match(input, minuteToken, monthMarkerOfDuration);
                        hadOne = true;
                    }
                        break;

                }
                int alt19 = 2;
                int LA19_0 = input.LA(1);
                // By now any NUMBER is committed to days on one token of lookahead and must be
                // followed by 'D', so P5H fails as a mismatched token.
                if (LA19_0 == NUMBER)
                {
                    alt19 = 1;
                }
                switch (alt19)
                {
                    case 1:
                    {
                        pushFollow(followDayOfDuration);
                        parseDay();
                        state._fsp--;
                        match(input, dayToken, dayMarkerOfDuration);
                        hadOne = true;
                    }
                        break;

                }
                int alt20 = 2;
                int LA20_0 = input.LA(1);
                // A 'T' hands over to parseTimeDuration, which consumes the 'T' itself.
                if (LA20_0 == timeToken)
                {
                    alt20 = 1;
                }
                switch (alt20)
                {
                    case 1:
                    {
                        pushFollow(followTimeOfDuration);
                        parseTimeDuration();
                        state._fsp--;
                        hadOne = true;
                    }
                        break;

                }
                match(input, EOF, endOfDuration);
                // EOF is matched first, so input with a stray trailing token fails as a token
                // mismatch before this count is looked at; a bare P passes EOF and then fails
                // here.
                if (!hadOne)
                    error("any duration must contain at least one element");
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Years and months only. Unlike parseDuration, any NUMBER after the optional year is committed
     * to months and must be followed by 'M'. So P2D fails as a mismatched token rather than
     * reaching a day rule, and a 'T' fails at the EOF match.
     */
    public final void parseYearMonthDuration() throws RecognitionException
    {
        boolean hadOne = false;
        try
        {
            {
                int alt21 = 2;
                int LA21_0 = input.LA(1);
                if (LA21_0 == minusToken)
                {
                    alt21 = 1;
                }
                switch (alt21)
                {
                    case 1:
                    {
                        match(input, minusToken, periodOfYearMonthDuration);
                        negative = true;
                    }
                        break;

                }
                match(input, periodToken, followPeriodOfYearMonthDuration);
                int alt22 = 2;
                int LA22_0 = input.LA(1);
                if (LA22_0 == NUMBER)
                {
                    int LA22_1 = input.LA(2);
                    if (LA22_1 == yearToken)
                    {
                        alt22 = 1;
                    }
                }
                switch (alt22)
                {
                    case 1:
                    {
                        pushFollow(followYearOfYearMonthDuration);
                        parseYear();
                        state._fsp--;
                        match(input, yearToken, yearMarkerOfYearMonthDuration);
                        hadOne = true;
                    }
                        break;

                }
                int alt23 = 2;
                int LA23_0 = input.LA(1);
                if (LA23_0 == NUMBER)
                {
                    alt23 = 1;
                }
                switch (alt23)
                {
                    case 1:
                    {
                        pushFollow(followMonthOfYearMonthDuration);
                        parseMonth();
                        state._fsp--;
                        match(input, minuteToken, monthMarkerOfYearMonthDuration);
                        hadOne = true;
                    }
                        break;

                }
                match(input, EOF, endOfYearMonthDuration);
                if (!hadOne)
                    error("any duration must contain at least one element");
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Days and a time section only. Any NUMBER right after 'P' is taken as days and must be
     * followed by 'D', so P1Y fails, while P1DT2H stores day 1 and hour 2.
     */
    public final void parseDayTimeDuration() throws RecognitionException
    {
        boolean hadOne = false;
        try
        {
            {
                int alt24 = 2;
                int LA24_0 = input.LA(1);
                if (LA24_0 == minusToken)
                {
                    alt24 = 1;
                }
                switch (alt24)
                {
                    case 1:
                    {
                        match(input, minusToken, periodOfDayTimeDuration);
                        negative = true;
                    }
                        break;

                }
                match(input, periodToken, followPeriodOfDayTimeDuration);
                int alt25 = 2;
                int LA25_0 = input.LA(1);
                if (LA25_0 == NUMBER)
                {
                    alt25 = 1;
                }
                switch (alt25)
                {
                    case 1:
                    {
                        pushFollow(followDayOfDayTimeDuration);
                        parseDay();
                        state._fsp--;
                        match(input, dayToken, dayMarkerOfDayTimeDuration);
                        hadOne = true;
                    }
                        break;

                }
                int alt26 = 2;
                int LA26_0 = input.LA(1);
                if (LA26_0 == timeToken)
                {
                    alt26 = 1;
                }
                switch (alt26)
                {
                    case 1:
                    {
                        pushFollow(followTimeOfDayTimeDuration);
                        parseTimeDuration();
                        state._fsp--;
                        hadOne = true;
                    }
                        break;

                }
                match(input, EOF, endOfDayTimeDuration);
                if (!hadOne)
                    error("any duration must contain at least one element");
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * After 'T', hours need NUMBER then 'H' and minutes NUMBER then 'M'; any NUMBER left is
     * seconds and must end in 'S', with an optional fraction through parseSecond. Order is fixed:
     * in PT5M3H, after the minutes the 3 is taken as seconds and 'H' does not match 'S'. A 'T'
     * with no component fails with its own message, separate from the caller's count.
     */
    public final void parseTimeDuration() throws RecognitionException
    {
        boolean hadOne = false;
        try
        {
            {

                match(input, timeToken, timeMarkerOfTimeDuration);
                int alt27 = 2;
                int LA27_0 = input.LA(1);
                if (LA27_0 == NUMBER)
                {
                    int LA27_1 = input.LA(2);
                    if (LA27_1 == hourToken)
                    {
                        alt27 = 1;
                    }
                }
                switch (alt27)
                {
                    case 1:
                    {
                        pushFollow(followHourOfTimeDuration);
                        parseHour();
                        state._fsp--;
                        match(input, hourToken, hourMarkerOfTimeDuration);
                        hadOne = true;
                    }
                        break;

                }
                int alt28 = 2;
                int LA28_0 = input.LA(1);
                if (LA28_0 == NUMBER)
                {
                    int LA28_1 = input.LA(2);
                    if (LA28_1 == minuteToken)
                    {
                        alt28 = 1;
                    }
                }
                switch (alt28)
                {
                    case 1:
                    {
                        pushFollow(followMinuteOfTimeDuration);
                        parseMinute();
                        state._fsp--;
                        match(input, minuteToken, minuteMarkerOfTimeDuration);
                        hadOne = true;
                    }
                        break;

                }
                int alt29 = 2;
                int LA29_0 = input.LA(1);
                if (LA29_0 == NUMBER)
                {
                    alt29 = 1;
                }
                switch (alt29)
                {
                    case 1:
                    {
                        pushFollow(followSecondOfTimeDuration);
                        parseSecond();
                        state._fsp--;
                        // The seconds check in parseSecond is off here, so PT90S stores 90.
                        match(input, secondToken, endOfTimeDuration);
                        hadOne = true;
                    }
                        break;

                }
                if (!hadOne)
                    error("if T is specified in a duration, at least one time component is required");
            }

        }
        catch (RecognitionException re)
        {
            throw re;
        }
        return;
    }

    /**
     * Follow sets handed to match and pushFollow, one per match site in the rules above. On a
     * mismatch, match passes its set to recoverFromMismatchedToken, which here gives it to
     * MismatchedTokenFactory with the expected type. The sets must stay in step with the token
     * type constants.
     */
    public static final BitSet optionalSignOfDateTime = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followDatePartOfDateTime = new BitSet(new long[]
    { 0x0000000000004000L });
    public static final BitSet timeSeparatorOfDateTime = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followTimePartOfDateTime = new BitSet(new long[]
    { 0x0000000000010060L });
    public static final BitSet followZoneOfDateTime = new BitSet(new long[]
    { 0x0000000000000000L });
    public static final BitSet endOfDateTime = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet optionalSignOfDate = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followDatePartOfDate = new BitSet(new long[]
    { 0x0000000000010060L });
    public static final BitSet followZoneOfDate = new BitSet(new long[]
    { 0x0000000000000000L });
    public static final BitSet endOfDate = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet followYearOfDatePart = new BitSet(new long[]
    { 0x0000000000000040L });
    public static final BitSet dashAfterYearOfDatePart = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followMonthOfDatePart = new BitSet(new long[]
    { 0x0000000000000040L });
    public static final BitSet dashAfterMonthOfDatePart = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followDayOfDatePart = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet followTimePartOfTime = new BitSet(new long[]
    { 0x0000000000010060L });
    public static final BitSet followZoneOfTime = new BitSet(new long[]
    { 0x0000000000000000L });
    public static final BitSet endOfTime = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet followHourOfTimePart = new BitSet(new long[]
    { 0x0000000000000100L });
    public static final BitSet colonAfterHourOfTimePart = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followMinuteOfTimePart = new BitSet(new long[]
    { 0x0000000000000100L });
    public static final BitSet colonAfterMinuteOfTimePart = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followSecondOfTimePart = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet optionalSignOfGYearMonth = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followYearOfGYearMonth = new BitSet(new long[]
    { 0x0000000000000040L });
    public static final BitSet dashAfterYearOfGYearMonth = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followMonthOfGYearMonth = new BitSet(new long[]
    { 0x0000000000010060L });
    public static final BitSet followZoneOfGYearMonth = new BitSet(new long[]
    { 0x0000000000000000L });
    public static final BitSet endOfGYearMonth = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet optionalSignOfGYear = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followYearOfGYear = new BitSet(new long[]
    { 0x0000000000010060L });
    public static final BitSet followZoneOfGYear = new BitSet(new long[]
    { 0x0000000000000000L });
    public static final BitSet endOfGYear = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet dashDashOfGMonthDay = new BitSet(new long[]
    { 0x0000000000000040L });
    public static final BitSet dashAfterDashDashOfGMonthDay = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followMonthOfGMonthDay = new BitSet(new long[]
    { 0x0000000000000040L });
    public static final BitSet dashAfterMonthOfGMonthDay = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followDayOfGMonthDay = new BitSet(new long[]
    { 0x0000000000010060L });
    public static final BitSet followZoneOfGMonthDay = new BitSet(new long[]
    { 0x0000000000000000L });
    public static final BitSet endOfGMonthDay = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet dashDashOfGMonth = new BitSet(new long[]
    { 0x0000000000000040L });
    public static final BitSet dashAfterDashDashOfGMonth = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followMonthOfGMonth = new BitSet(new long[]
    { 0x0000000000010060L });
    public static final BitSet followZoneOfGMonth = new BitSet(new long[]
    { 0x0000000000000000L });
    public static final BitSet endOfGMonth = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet dashDashDashOfGDay = new BitSet(new long[]
    { 0x0000000000000040L });
    public static final BitSet dashAfterDashDashDashOfGDay = new BitSet(new long[]
    { 0x0000000000000040L });
    public static final BitSet dashAfterDashDashDashDayOfGDay = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followDayOfGDay = new BitSet(new long[]
    { 0x0000000000010060L });
    public static final BitSet followZoneOfGDay = new BitSet(new long[]
    { 0x0000000000000000L });
    public static final BitSet endOfGDay = new BitSet(new long[]
    { 0x0000000000000002L });
    /**
     * Sets used inside the component rules or pushed by their callers. The number rules end their
     * input here, so what follows a component is decided by the calling rule's own match.
     */
    public static final BitSet endOfYearNumber = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet endOfMonthNumber = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet endOfDayNumber = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet endOfHourNumber = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet endOfMinuteNumber = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet followSecondNumber = new BitSet(new long[]
    { 0x0000000000000082L });
    public static final BitSet fractionDotOfSecond = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet fractionDigitsOfSecond = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet endOfZoneZulu = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet minusSignOfZone = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet plusSignOfZone = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followHourOfZone = new BitSet(new long[]
    { 0x0000000000000100L });
    public static final BitSet colonOfZone = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followMinuteOfZone = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet endOfTwoDigits = new BitSet(new long[]
    { 0x0000000000000002L });
    /**
     * Sets for the four duration rules, each named after the rule and marker where it is used.
     */
    public static final BitSet periodOfDuration = new BitSet(new long[]
    { 0x0000000000001000L });
    public static final BitSet followPeriodOfDuration = new BitSet(new long[]
    { 0x0000000000004010L });
    public static final BitSet followYearOfDuration = new BitSet(new long[]
    { 0x0000000000008000L });
    public static final BitSet yearMarkerOfDuration = new BitSet(new long[]
    { 0x0000000000004010L });
    public static final BitSet followMonthOfDuration = new BitSet(new long[]
    { 0x0000000000000800L });
    public static final BitSet monthMarkerOfDuration = new BitSet(new long[]
    { 0x0000000000004010L });
    public static final BitSet followDayOfDuration = new BitSet(new long[]
    { 0x0000000000000200L });
    public static final BitSet dayMarkerOfDuration = new BitSet(new long[]
    { 0x0000000000004000L });
    public static final BitSet followTimeOfDuration = new BitSet(new long[]
    { 0x0000000000000000L });
    public static final BitSet endOfDuration = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet periodOfYearMonthDuration = new BitSet(new long[]
    { 0x0000000000001000L });
    public static final BitSet followPeriodOfYearMonthDuration = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followYearOfYearMonthDuration = new BitSet(new long[]
    { 0x0000000000008000L });
    public static final BitSet yearMarkerOfYearMonthDuration = new BitSet(new long[]
    { 0x0000000000000010L });
    public static final BitSet followMonthOfYearMonthDuration = new BitSet(new long[]
    { 0x0000000000000800L });
    public static final BitSet monthMarkerOfYearMonthDuration = new BitSet(new long[]
    { 0x0000000000000000L });
    public static final BitSet endOfYearMonthDuration = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet periodOfDayTimeDuration = new BitSet(new long[]
    { 0x0000000000001000L });
    public static final BitSet followPeriodOfDayTimeDuration = new BitSet(new long[]
    { 0x0000000000004010L });
    public static final BitSet followDayOfDayTimeDuration = new BitSet(new long[]
    { 0x0000000000000200L });
    public static final BitSet dayMarkerOfDayTimeDuration = new BitSet(new long[]
    { 0x0000000000004000L });
    public static final BitSet followTimeOfDayTimeDuration = new BitSet(new long[]
    { 0x0000000000000000L });
    public static final BitSet endOfDayTimeDuration = new BitSet(new long[]
    { 0x0000000000000002L });
    public static final BitSet timeMarkerOfTimeDuration = new BitSet(new long[]
    { 0x0000000000000012L });
    public static final BitSet followHourOfTimeDuration = new BitSet(new long[]
    { 0x0000000000000400L });
    public static final BitSet hourMarkerOfTimeDuration = new BitSet(new long[]
    { 0x0000000000000012L });
    public static final BitSet followMinuteOfTimeDuration = new BitSet(new long[]
    { 0x0000000000000800L });
    public static final BitSet minuteMarkerOfTimeDuration = new BitSet(new long[]
    { 0x0000000000000012L });
    public static final BitSet followSecondOfTimeDuration = new BitSet(new long[]
    { 0x0000000000002000L });
    public static final BitSet endOfTimeDuration = new BitSet(new long[]
    { 0x0000000000000002L });

}
