/*
 * Parses one date, time, calendar-fragment or duration string in its XQuery lexical form and
 * leaves the parts in package-visible fields for the caller to read. getDateParser links a
 * DateLexer over the input to a new parser. The caller then runs one entry rule (dateTime, date,
 * time, gYearMonth, gYear, gMonthDay, gMonth, gDay, duration, yearMonthDuration or
 * dayTimeDuration), which calls shared sub-rules such as year, twoDigits, seconds and timeZone.
 * Those sub-rules write straight into the shared fields and, while isDate is set, check ranges and
 * digit counts, raising any violation through error as a FORG0001 exception. Fields are never
 * reset, so one instance serves a single parse.
 */
package com.minetra.xquery.datetime;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.parser.ANTLRUtil;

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
 * Recursive-descent parser whose rule methods take tokens from the lexer's stream in a fixed
 * order. Every rule except twoDigits returns nothing, so results pass between rules and out to the
 * caller only through the instance fields below.
 */
public class DateParser extends Parser {
    /**
     * This array is indexed by token type: NUMBER is 4, and the literals '+' through 'Z' are 5 to
     * 16. The rules test lookahead against these numbers through DateLexer's names, such as MINUS
     * for '-', TIME for 'T' and ZULU for 'Z'; only the month 'M' (MINUTE, 11) is still written as
     * a number. Renumbering the tokens therefore also means updating the FOLLOW sets.
     */
    public static final String[] tokenNames = new String[] { "<invalid>", "<EOR>", "<DOWN>", "<UP>", "NUMBER", "'+'", "'-'", "'.'", "':'", "'D'", "'H'", "'M'", "'P'", "'S'", "'T'", "'Y'", "'Z'" };
    /**
     * End-of-input token type. Each entry rule matches it last, so any token left over after a
     * complete value makes the parse fail.
     */
    public static final int EOF = -1;
    /**
     * Literal token types, each equal to its index in tokenNames; T__5 is '+' and T__16 is 'Z'.
     */
    public static final int T__5 = 5;
    public static final int T__6 = 6;
    public static final int T__7 = 7;
    public static final int T__8 = 8;
    public static final int T__9 = 9;
    public static final int T__10 = 10;
    public static final int T__11 = 11;
    public static final int T__12 = 12;
    public static final int T__13 = 13;
    public static final int T__14 = 14;
    public static final int T__15 = 15;
    public static final int T__16 = 16;
    /**
     * Type of the numeric token that year, twoDigits and the seconds fraction match and then parse
     * from its text.
     */
    public static final int NUMBER = 4;

    /**
     * Set when an entry rule consumes a leading '-'. The numeric fields hold no sign, so a
     * negative year or duration can only be rebuilt by combining them with this flag. A '-' inside
     * a time zone sets timeZone's local negative instead and leaves this flag alone.
     */
    boolean negate;

    /**
     * Value of the last year token as written in the input. For dateTime it can also be raised by
     * one when 24:00:00 rolls over into a new year.
     */
    int year;

    /**
     * Month from twoDigits, limited to 1..12 while isDate is set. In the duration rules it holds
     * the month count and, on a fresh parser, is not range-checked. The 24:00:00 rollover can also
     * increment it.
     */
    int month;

    /**
     * Day from twoDigits, checked against daysInMonth(year, month), so year and month must already
     * be parsed. The order of every rule that reads a day guarantees this. The 24:00:00 rollover
     * in timePart increments it.
     */
    int day;

    /**
     * Hour from twoDigits, 0..24 while isDate is set. timePart turns a valid 24 into 0.
     */
    int hour;

    /**
     * Minute from twoDigits, 0..59 while isDate is set.
     */
    int minute;

    /**
     * Whole seconds from twoDigits, 0..59 while isDate is set. Any fraction goes into nanoSecond.
     */
    int second;

    /**
     * Fractional seconds scaled to nanoseconds. When no fraction is written it is left unchanged,
     * which is 0 on a fresh parser.
     */
    int nanoSecond;

    /**
     * True once timeZone has read either 'Z' or a numeric offset; false means the value carries no
     * zone.
     */
    boolean timeZoneSpecified;

    /**
     * Signed zone offset in minutes, kept within -840..840 by timeZone. It stays 0 for 'Z' or when
     * no zone is given.
     */
    int timeZoneOffset;

    /**
     * Switches on the validation in year, month, day, hour, minute, seconds, twoDigits and the
     * 24:00 handling in timePart. Each date or time entry rule sets it before reading anything.
     * The three duration rules never touch it, so on a fresh parser their numbers are read without
     * digit-count or range checks.
     */
    private boolean isDate;

    /**
     * ANTLR uses these names to print tokens in its recognition messages.
     */
    @Override
    public String[] getTokenNames() {
        return DateParser.tokenNames;
    }

    @Override
    public String getGrammarFileName() {
        return "com/minetra/xquery/datetime/Date.g";
    }

    /**
     * Creates a parser with fresh recognizer state. getDateParser uses this form and afterwards
     * fills the fields the constructor leaves null.
     */
    public DateParser(TokenStream input) {
        this(input, new RecognizerSharedState());
    }

    /**
     * Lets a caller supply the RecognizerSharedState that holds the follow-set stack the rules
     * push to and pop from.
     */
    public DateParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
    }

    /**
     * Expression context handed to every FORG0001 exception that error throws.
     */
    private ExprInfo info;

    /**
     * Kept so error can ask the lexer for its current position in the line.
     */
    private DateLexer lexer;

    /**
     * Type label placed at the front of every error message, as in "Error in <typeName>: ...".
     */
    String typeName;

    /**
     * The original input text, quoted in error messages and used to decide whether a position is
     * worth reporting.
     */
    private String indate;

    /**
     * Builds the lexer–parser pair over indate and cross-links them. The lexer gets the context
     * and the parser; the parser gets the context, the input, the type label and the lexer. error
     * reads lexer and indate, and only this method sets them, so parsers meant to report semantic
     * errors should come from here.
     */
    public static DateParser getDateParser(ExprInfo info, String indate, String typeName) {
        final ANTLRStringStream input = new ANTLRStringStream(indate);
        final DateLexer lexer = new DateLexer(input);
        lexer.info = info;

        // The token stream pulls its tokens from this lexer as the rules ask for lookahead.
        final CommonTokenStream ts = new CommonTokenStream(lexer);
        final DateParser dp = new DateParser(ts);
        lexer.dp = dp;
        dp.typeName = typeName;
        dp.info = info;
        dp.indate = indate;
        dp.lexer = lexer;
        return dp;
    }

    /**
     * Converts token text with Integer.parseInt. Text whose value exceeds int range makes it throw
     * NumberFormatException, which error does not wrap.
     */
    private int parseNum(String s) {
        return Integer.parseInt(s);
    }

    /**
     * Builds "Error in T: msg (value is: 'v')", adds the lexer position when it is useful, and
     * always throws. A call to it therefore never returns, and the rule that called it stops
     * there.
     */
    private void error(String msg) {
        msg = "Error in " + typeName + ": " + msg + " (value is: '" + indate + "')";
        final int pos = lexer.getCharPositionInLine();
        // Positions 0 and at or past the end of the input are left out. For a 10-character input,
        // position 5 adds " at 5", but position 10 adds nothing.
        if ((pos != 0) && (pos < indate.length())) msg += " at " + pos;
        throw new MinetraXQueryTypeException(info, "FORG0001", msg);
    }

    /**
     * Gregorian rule: divisible by 4, except centuries not divisible by 400. For example, 2024 and
     * 2000 are leap years but 1900 is not. Callers pass the year as stored, without its sign.
     */
    private static boolean leapYear(int y) {
        return (y % 4 == 0) && ((y % 100 != 0) || (y % 400 == 0));
    }

    /**
     * Gives 30 for months 4, 6, 9 and 11. February gives 29 or 28 by the leap rule. Every other
     * value gives 31 through the shared default, including 0 and numbers above 12. Month 0 is what
     * the field holds when a rule such as gDay never read a month, so "---31" passes day's check.
     */
    @SuppressWarnings("fallthrough")
    public static int daysInMonth(int year, int month) {
        switch (month) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
            default:
                return 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                // Year 0 is what the field holds when no year was read, because the year rule
                // rejects an actual 0 in dates. February then gets its largest length, so (0, 2)
                // gives 29 and "--02-29" is accepted, while (2023, 2) gives 28.
                return ((year == 0) || leapYear(year)) ? 29 : 28;
        }
    }

    /**
     * Replaces ANTLR's default single-token insertion or deletion recovery. Any mismatch found by
     * match() becomes the exception that ANTLRUtil.mismatch builds, and that exception is thrown,
     * so a malformed input is never silently repaired.
     */
    @Override
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException {
        throw ANTLRUtil.mismatch(this, input, ttype, follow);
    }

    /**
     * This parser imports no other grammar, so the delegate list is empty.
     */
    public Parser[] getDelegates() {
        return new Parser[] {};
    }

    // $ANTLR start "dateTime"
    // dateTime : ( '-' )? datePart 'T' timePart ( timeZone )? EOF ;
    public final void dateTime() throws RecognitionException {
        // Turns on the checks for everything below, including the 24:00:00 rollover in timePart.
        isDate = true;
        try {

            // ( ( '-' )? datePart 'T' timePart ( timeZone )? EOF )
            // ( '-' )? datePart 'T' timePart ( timeZone )? EOF
            {
                // ( '-' )?
                int alt2 = 2;
                // One token of lookahead decides the optional sign; only a '-' at the very start
                // selects it.
                int LA2_0 = input.LA(1);

                if ((LA2_0 == DateLexer.MINUS)) {
                    alt2 = 1;
                }
                switch (alt2) {
                    case 1:
                    // '-'
                    {
                        match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_dateTime57);
                        // The year token carries no sign, so the leading '-' survives only in this
                        // flag.
                        negate = true;

                    }
                        break;

                }

                // pushFollow records what may follow datePart so a mismatch inside it can name the
                // expected tokens. The matching state._fsp-- below pops that entry once datePart
                // returns.
                pushFollow(DateParser.FOLLOW_datePart_in_dateTime69);
                datePart();
                state._fsp--;

                // The 'T' separator must sit directly after the day. Any other token here is a
                // mismatch, thrown through recoverFromMismatchedToken.
                match(input, DateLexer.TIME, DateParser.FOLLOW_14_in_dateTime71);
                pushFollow(DateParser.FOLLOW_timePart_in_dateTime73);
                timePart();
                state._fsp--;

                // ( timeZone )?
                int alt3 = 2;
                int LA3_0 = input.LA(1);

                // A zone can start with '+' (5), '-' (6) or 'Z' (16). The range test covers the
                // first two because their token types are adjacent.
                if (((LA3_0 >= DateLexer.PLUS) && (LA3_0 <= DateLexer.MINUS)) || (LA3_0 == DateLexer.ZULU)) {
                    alt3 = 1;
                }
                switch (alt3) {
                    case 1:
                    // timeZone
                    {
                        pushFollow(DateParser.FOLLOW_timeZone_in_dateTime78);
                        timeZone();
                        state._fsp--;

                    }
                        break;

                }

                // Requiring EOF makes the whole input part of the value; a leftover token, such as
                // a second zone, is a mismatch.
                match(input, EOF, DateParser.FOLLOW_EOF_in_dateTime82);

            }

        } catch (final RecognitionException ex) {
            // Recognition errors go to the caller unchanged; no rule here reports an error and
            // carries on.
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "dateTime"

    // $ANTLR start "date"
    // date : ( '-' )? datePart ( timeZone )? EOF ;
    public final void date() throws RecognitionException {
        // Turns on the date checks before any token is read.
        isDate = true;
        try {

            // ( ( '-' )? datePart ( timeZone )? EOF )
            // ( '-' )? datePart ( timeZone )? EOF
            {
                // ( '-' )?
                int alt4 = 2;
                int LA4_0 = input.LA(1);

                if ((LA4_0 == DateLexer.MINUS)) {
                    alt4 = 1;
                }
                switch (alt4) {
                    case 1:
                    // '-'
                    {
                        match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_date102);
                        // The leading '-' is kept in negate because year() stores only the digits.
                        negate = true;

                    }
                        break;

                }

                // datePart leaves year, month and day set, and only then may a zone follow.
                pushFollow(DateParser.FOLLOW_datePart_in_date108);
                datePart();
                state._fsp--;

                // ( timeZone )?
                int alt5 = 2;
                int LA5_0 = input.LA(1);

                // Same zone-start test as in dateTime: '+', '-' or 'Z'.
                if (((LA5_0 >= DateLexer.PLUS) && (LA5_0 <= DateLexer.MINUS)) || (LA5_0 == DateLexer.ZULU)) {
                    alt5 = 1;
                }
                switch (alt5) {
                    case 1:
                    // timeZone
                    {
                        pushFollow(DateParser.FOLLOW_timeZone_in_date111);
                        timeZone();
                        state._fsp--;

                    }
                        break;

                }

                // EOF ends the value; anything after the optional zone fails here.
                match(input, EOF, DateParser.FOLLOW_EOF_in_date115);

            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "date"

    // $ANTLR start "datePart"
    // datePart : year '-' month '-' day ;
    public final void datePart() throws RecognitionException {
        try {

            // ( year '-' month '-' day )
            // year '-' month '-' day
            {
                // Year, month and day are read in this order because day() checks against
                // daysInMonth(year, month). For example, 2023-02-29 fails with "day value outside
                // of 1..28", but 2024-02-29 passes.
                pushFollow(DateParser.FOLLOW_year_in_datePart131);
                year();
                state._fsp--;

                // A '-' must separate year from month and month from day; any other token is a
                // mismatch.
                match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_datePart133);
                pushFollow(DateParser.FOLLOW_month_in_datePart135);
                month();
                state._fsp--;

                match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_datePart137);
                pushFollow(DateParser.FOLLOW_day_in_datePart139);
                day();
                state._fsp--;

            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "datePart"

    // $ANTLR start "time"
    // time : timePart ( timeZone )? EOF ;
    public final void time() throws RecognitionException {
        // Sets isDate even though no date is read, so the time checks apply. On a fresh parser
        // year, month and day are 0, so 24:00:00 moves day from 0 to 1 and sets hour to 0 without
        // reaching the month carry, because daysInMonth(0, 0) is 31.
        isDate = true;
        try {

            // ( timePart ( timeZone )? EOF )
            // timePart ( timeZone )? EOF
            {
                pushFollow(DateParser.FOLLOW_timePart_in_time158);
                timePart();
                state._fsp--;

                // ( timeZone )?
                int alt6 = 2;
                int LA6_0 = input.LA(1);

                if (((LA6_0 >= DateLexer.PLUS) && (LA6_0 <= DateLexer.MINUS)) || (LA6_0 == DateLexer.ZULU)) {
                    alt6 = 1;
                }
                switch (alt6) {
                    case 1:
                    // timeZone
                    {
                        pushFollow(DateParser.FOLLOW_timeZone_in_time161);
                        timeZone();
                        state._fsp--;

                    }
                        break;

                }

                match(input, EOF, DateParser.FOLLOW_EOF_in_time165);

            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "time"

    // $ANTLR start "timePart"
    // timePart : hour ':' minute ':' seconds ;
    public final void timePart() throws RecognitionException {
        try {

            // ( hour ':' minute ':' seconds )
            // hour ':' minute ':' seconds
            {
                // Hour, minute and seconds must each be separated by ':'. All three are read
                // before the 24:00 check below, because that check needs every component.
                pushFollow(DateParser.FOLLOW_hour_in_timePart180);
                hour();
                state._fsp--;

                match(input, DateLexer.COLON, DateParser.FOLLOW_8_in_timePart182);
                pushFollow(DateParser.FOLLOW_minute_in_timePart184);
                minute();
                state._fsp--;

                match(input, DateLexer.COLON, DateParser.FOLLOW_8_in_timePart186);
                pushFollow(DateParser.FOLLOW_seconds_in_timePart188);
                seconds();
                state._fsp--;

                // An hour of 24 is accepted only as 24:00:00 with no fraction, and is rewritten as
                // 00:00:00 of the next day with carries into month and year. For example,
                // 2023-12-31T24:00:00 gives day 32, which exceeds 31, so day becomes 1; month 13
                // exceeds 12, so month becomes 1 and year 2024.
                if (isDate && (hour == 24)) {
                    if ((minute == 0) && (second == 0) && (nanoSecond == 0)) {
                        hour = 0;
                        day++;
                        // The month length is taken before month is incremented, so the carry
                        // compares the new day against the month it was read in.
                        if (day > DateParser.daysInMonth(year, month)) {
                            day = 1;
                            month++;
                            if (month > 12) {
                                month = 1;
                                year++;
                            }
                        }
                    } else {
                        // Any nonzero minute, second or fraction with hour 24 stops the parse, as
                        // in 24:00:01 or 24:00:00.5. 24:00:00.000 still passes because its
                        // fraction scales to 0.
                        error("hour can only be 24 if minute and seconds are 0");
                    }
                }
            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "timePart"

    // $ANTLR start "gYearMonth"
    // gYearMonth : ( '-' )? year '-' month ( timeZone )? EOF ;
    public final void gYearMonth() throws RecognitionException {
        // Turns on the date checks; no day is read in this form, so day stays 0.
        isDate = true;
        try {

            // ( ( '-' )? year '-' month ( timeZone )? EOF )
            // ( '-' )? year '-' month ( timeZone )? EOF
            {
                // ( '-' )?
                int alt7 = 2;
                int LA7_0 = input.LA(1);

                if ((LA7_0 == DateLexer.MINUS)) {
                    alt7 = 1;
                }
                switch (alt7) {
                    case 1:
                    // '-'
                    {
                        match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_gYearMonth210);
                        // Records a negative year; the year token holds only digits.
                        negate = true;

                    }
                        break;

                }

                // Year, then '-', then month. Month is checked only for 1..12 here because no day
                // follows.
                pushFollow(DateParser.FOLLOW_year_in_gYearMonth216);
                year();
                state._fsp--;

                match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_gYearMonth218);
                pushFollow(DateParser.FOLLOW_month_in_gYearMonth220);
                month();
                state._fsp--;

                // ( timeZone )?
                int alt8 = 2;
                int LA8_0 = input.LA(1);

                // Same zone-start test as the other date forms.
                if (((LA8_0 >= DateLexer.PLUS) && (LA8_0 <= DateLexer.MINUS)) || (LA8_0 == DateLexer.ZULU)) {
                    alt8 = 1;
                }
                switch (alt8) {
                    case 1:
                    // timeZone
                    {
                        pushFollow(DateParser.FOLLOW_timeZone_in_gYearMonth223);
                        timeZone();
                        state._fsp--;

                    }
                        break;

                }

                match(input, EOF, DateParser.FOLLOW_EOF_in_gYearMonth227);

            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "gYearMonth"

    // $ANTLR start "gYear"
    // gYear : ( '-' )? year ( timeZone )? EOF ;
    public final void gYear() throws RecognitionException {
        // Turns on the checks; month and day stay unset in this form.
        isDate = true;
        try {

            // ( ( '-' )? year ( timeZone )? EOF )
            // ( '-' )? year ( timeZone )? EOF
            {
                // ( '-' )?
                int alt9 = 2;
                int LA9_0 = input.LA(1);

                if ((LA9_0 == DateLexer.MINUS)) {
                    alt9 = 1;
                }
                switch (alt9) {
                    case 1:
                    // '-'
                    {
                        match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_gYear246);
                        negate = true;

                    }
                        break;

                }

                // The year goes through the same digit-count and non-zero checks as in full dates.
                pushFollow(DateParser.FOLLOW_year_in_gYear252);
                year();
                state._fsp--;

                // ( timeZone )?
                int alt10 = 2;
                int LA10_0 = input.LA(1);

                // An optional zone may follow the year directly.
                if (((LA10_0 >= DateLexer.PLUS) && (LA10_0 <= DateLexer.MINUS)) || (LA10_0 == DateLexer.ZULU)) {
                    alt10 = 1;
                }
                switch (alt10) {
                    case 1:
                    // timeZone
                    {
                        pushFollow(DateParser.FOLLOW_timeZone_in_gYear255);
                        timeZone();
                        state._fsp--;

                    }
                        break;

                }

                match(input, EOF, DateParser.FOLLOW_EOF_in_gYear259);

            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "gYear"

    // $ANTLR start "gMonthDay"
    // gMonthDay : '-' '-' month '-' day ( timeZone )? EOF ;
    public final void gMonthDay() throws RecognitionException {
        // The value begins with two '-' tokens and no year, so the year field stays 0. day() then
        // checks against daysInMonth(0, month), which allows February 29.
        isDate = true;
        try {

            // ( '-' '-' month '-' day ( timeZone )? EOF )
            // '-' '-' month '-' day ( timeZone )? EOF
            {
                // Both leading dashes are required. This form has no optional sign, so negate is
                // never set.
                match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_gMonthDay277);
                match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_gMonthDay279);
                pushFollow(DateParser.FOLLOW_month_in_gMonthDay281);
                month();
                state._fsp--;

                // A '-' must separate month and day.
                match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_gMonthDay283);
                pushFollow(DateParser.FOLLOW_day_in_gMonthDay285);
                day();
                state._fsp--;

                // ( timeZone )?
                int alt11 = 2;
                int LA11_0 = input.LA(1);

                // Same zone-start test; the zone, if present, comes after the day.
                if (((LA11_0 >= DateLexer.PLUS) && (LA11_0 <= DateLexer.MINUS)) || (LA11_0 == DateLexer.ZULU)) {
                    alt11 = 1;
                }
                switch (alt11) {
                    case 1:
                    // timeZone
                    {
                        pushFollow(DateParser.FOLLOW_timeZone_in_gMonthDay288);
                        timeZone();
                        state._fsp--;

                    }
                        break;

                }

                match(input, EOF, DateParser.FOLLOW_EOF_in_gMonthDay292);

            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "gMonthDay"

    // $ANTLR start "gMonth"
    // gMonth : '-' '-' month ( timeZone )? EOF ;
    public final void gMonth() throws RecognitionException {
        // Turns on the checks; only a month and an optional zone are read.
        isDate = true;
        try {

            // ( '-' '-' month ( timeZone )? EOF )
            // '-' '-' month ( timeZone )? EOF
            {
                // Two dashes are required before the month; a single '-' makes the second match
                // fail.
                match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_gMonth309);
                match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_gMonth311);
                // Month is limited to 1..12 here.
                pushFollow(DateParser.FOLLOW_month_in_gMonth313);
                month();
                state._fsp--;

                // ( timeZone )?
                int alt12 = 2;
                int LA12_0 = input.LA(1);

                // Same zone-start test as the other fragment forms.
                if (((LA12_0 >= DateLexer.PLUS) && (LA12_0 <= DateLexer.MINUS)) || (LA12_0 == DateLexer.ZULU)) {
                    alt12 = 1;
                }
                switch (alt12) {
                    case 1:
                    // timeZone
                    {
                        pushFollow(DateParser.FOLLOW_timeZone_in_gMonth316);
                        timeZone();
                        state._fsp--;

                    }
                        break;

                }

                match(input, EOF, DateParser.FOLLOW_EOF_in_gMonth320);

            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "gMonth"

    // $ANTLR start "gDay"
    // gDay : '-' '-' '-' day ( timeZone )? EOF ;
    public final void gDay() throws RecognitionException {
        // Turns on the checks; month stays 0, so daysInMonth's default of 31 lets any day from 1
        // to 31 pass.
        isDate = true;
        try {

            // ( '-' '-' '-' day ( timeZone )? EOF )
            // '-' '-' '-' day ( timeZone )? EOF
            {
                // Exactly three dashes must come before the day; a fourth would be taken for the
                // day's number and fail there.
                match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_gDay337);
                match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_gDay339);
                match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_gDay341);
                pushFollow(DateParser.FOLLOW_day_in_gDay343);
                day();
                state._fsp--;

                // ( timeZone )?
                int alt13 = 2;
                int LA13_0 = input.LA(1);

                // Same zone-start test; a zone may follow the day.
                if (((LA13_0 >= DateLexer.PLUS) && (LA13_0 <= DateLexer.MINUS)) || (LA13_0 == DateLexer.ZULU)) {
                    alt13 = 1;
                }
                switch (alt13) {
                    case 1:
                    // timeZone
                    {
                        pushFollow(DateParser.FOLLOW_timeZone_in_gDay346);
                        timeZone();
                        state._fsp--;

                    }
                        break;

                }

                match(input, EOF, DateParser.FOLLOW_EOF_in_gDay350);

            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "gDay"

    // $ANTLR start "year"
    // year : NUMBER ;
    public final void year() throws RecognitionException {
        // Shared by the date forms and by the year part of durations. Only the date forms, which
        // set isDate, get the digit-count and non-zero checks.
        Token NUMBER1 = null;

        try {

            // ( NUMBER )
            // NUMBER
            {
                NUMBER1 = (Token) match(input, NUMBER, DateParser.FOLLOW_NUMBER_in_year367);
                // The text is parsed first so the rules below can compare both its length and its
                // value.
                year = parseNum(NUMBER1 != null ? NUMBER1.getText() : null);

                if (isDate) {
                    // Fewer than four digits fails, as in "123". More than four is allowed only
                    // for values of 10000 and up, so "12345" passes but "02024" fails. "0000" has
                    // four digits and is caught by the next check instead.
                    if ((NUMBER1 != null ? NUMBER1.getText() : null).length() < 4) error("year needs to have four digits");
                    else if ((year < 10000) && ((NUMBER1 != null ? NUMBER1.getText() : null).length() > 4)) error("more than four digits for year are only allowed if necessary (|year| >= 10000)");
                    // Year zero is rejected in every date form, whatever its digit count.
                    if (year == 0) error("the year 0 is prohibited");
                }
            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "year"

    // $ANTLR start "month"
    // month : twoDigits ;
    public final void month() throws RecognitionException {
        int twoDigits2 = 0;

        try {

            // ( twoDigits )
            // twoDigits
            {
                pushFollow(DateParser.FOLLOW_twoDigits_in_month384);
                twoDigits2 = twoDigits();
                state._fsp--;

                // In the duration rules, month holds a count and is not range-checked on a fresh
                // parser; for example, P14M stores 14.
                month = twoDigits2;
                // Only months 1..12 pass while isDate is set; for example, 2023-13-01 fails here
                // before the day is read.
                if (isDate && ((month < 1) || (month > 12))) {
                    error("month value outside of 1..12)");
                }
            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "month"

    // $ANTLR start "day"
    // day : twoDigits ;
    public final void day() throws RecognitionException {
        int twoDigits3 = 0;

        try {

            // ( twoDigits )
            // twoDigits
            {
                pushFollow(DateParser.FOLLOW_twoDigits_in_day403);
                twoDigits3 = twoDigits();
                state._fsp--;

                // In the duration rules, day holds a count and is not range-checked on a fresh
                // parser; for example, P400D stores 400.
                day = twoDigits3;
                if (isDate) {
                    // Uses the year and month read earlier in the same rule. For example, year
                    // 2023 and month 4 give dim 30, so day 31 fails with "day value outside of
                    // 1..30".
                    final int dim = DateParser.daysInMonth(year, month);
                    if ((day < 1) || (day > dim)) {
                        error("day value outside of 1.." + dim);
                    }
                }
            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "day"

    // $ANTLR start "hour"
    // hour : twoDigits ;
    public final void hour() throws RecognitionException {
        int twoDigits4 = 0;

        try {

            // ( twoDigits )
            // twoDigits
            {
                pushFollow(DateParser.FOLLOW_twoDigits_in_hour422);
                twoDigits4 = twoDigits();
                state._fsp--;

                hour = twoDigits4;
                // 24 still passes here; timePart decides afterwards whether it forms a valid
                // 24:00:00.
                if (isDate && (hour > 24)) {
                    error("hour value greater than 24");
                }
            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "hour"

    // $ANTLR start "minute"
    // minute : twoDigits ;
    public final void minute() throws RecognitionException {
        int twoDigits5 = 0;

        try {

            // ( twoDigits )
            // twoDigits
            {
                pushFollow(DateParser.FOLLOW_twoDigits_in_minute442);
                twoDigits5 = twoDigits();
                state._fsp--;

                minute = twoDigits5;
                // Minutes 0..59 only while isDate is set; PT90M in a duration stores 90 on a fresh
                // parser.
                if (isDate && (minute > 59)) {
                    error("minute value greater than 59");
                }
            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "minute"

    // $ANTLR start "seconds"
    // seconds : twoDigits ( '.' NUMBER )? ;
    public final void seconds() throws RecognitionException {
        Token NUMBER6 = null;
        int twoDigits7 = 0;

        try {

            // ( twoDigits ( '.' NUMBER )? )
            // twoDigits ( '.' NUMBER )?
            {
                pushFollow(DateParser.FOLLOW_twoDigits_in_seconds461);
                // The whole seconds are read through twoDigits, so in dates they must be exactly
                // two characters.
                twoDigits7 = twoDigits();
                state._fsp--;

                // ( '.' NUMBER )?
                int alt14 = 2;
                int LA14_0 = input.LA(1);

                // A '.' right after the whole seconds selects the fraction, and the next token
                // must then be a number.
                if ((LA14_0 == DateLexer.DOT)) {
                    alt14 = 1;
                }
                switch (alt14) {
                    case 1:
                    // '.' NUMBER
                    {
                        match(input, DateLexer.DOT, DateParser.FOLLOW_7_in_seconds465);
                        NUMBER6 = (Token) match(input, NUMBER, DateParser.FOLLOW_NUMBER_in_seconds469);
                    }
                        break;

                }

                // Whole seconds are stored and checked only after the optional fraction has been
                // consumed.
                second = twoDigits7;
                if (isDate && (second > 59)) {
                    error("second value greater than 59");
                }
                // Without a fraction, nanoSecond is not written, so it keeps its earlier value.
                if (NUMBER6 != null) {
                    // Prefixing '.' turns the fraction digits into a decimal below 1 of any
                    // length. Multiplying by 10^9 and taking longValue drops digits past the
                    // ninth. For example, "5" gives 0.5 and then 500000000, while "123456789123"
                    // gives 123456789.
                    final BigDecimal bd = new BigDecimal("." + (NUMBER6 != null ? NUMBER6.getText() : null));
                    nanoSecond = (int) bd.multiply(BigDecimal.valueOf(1000000000)).longValue();
                }
            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "seconds"

    // $ANTLR start "timeZone"
    // timeZone : ( 'Z' | ( '-' | '+' ) twoDigits ':' twoDigits );
    public final void timeZone() throws RecognitionException {
        // Local results of the numeric branch; only the combined offset and the flag are written
        // to fields.
        int hr = 0;

        int mn = 0;

        boolean negative = false;

        int tzHour = 0;

        int tzMinute = 0;

        try {

            // ( 'Z' | ( '-' | '+' ) twoDigits ':' twoDigits )
            int alt16 = 2;
            // One token picks the branch: 'Z', or '+' or '-' for a numeric offset. Callers in this
            // class test the same tokens before calling, so the NoViableAltException is reached
            // only when timeZone is entered directly on another token.
            int LA16_0 = input.LA(1);
            if (LA16_0 == DateLexer.ZULU) alt16 = 1;
            else if ((LA16_0 >= DateLexer.PLUS) && (LA16_0 <= DateLexer.MINUS)) {
                alt16 = 2;
            } else {
                final NoViableAltException nvae =
 new NoViableAltException("",
                                  15, 0, input);
                throw nvae;
            }
            switch (alt16) {
                case 1:
                // 'Z'
                {
                    match(input, DateLexer.ZULU, DateParser.FOLLOW_16_in_timeZone495);
                    // 'Z' marks a zone but leaves timeZoneOffset at its initial 0, meaning UTC.
                    timeZoneSpecified = true;
                }
                    break;
                case 2:
                // ( '-' | '+' ) twoDigits ':' twoDigits
                {
                    // ( '-' | '+' )
                    int alt15 = 2;
                    int LA15_0 = input.LA(1);
                    // A '-' sets the local negative, so a date's leading sign and its zone's sign
                    // are kept apart.
                    if (LA15_0 == DateLexer.MINUS) alt15 = 1;
                    else if (LA15_0 == DateLexer.PLUS) alt15 = 2;
                    else {
                        final NoViableAltException nvae =
 new NoViableAltException("",
                                          14, 0, input);
                        throw nvae;
                    }
                    switch (alt15) {
                        case 1:
                        // '-'
                        {
                            match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_timeZone505);
                            negative = true;
                        }
                            break;
                        case 2:
                        // '+'
                        {
                            match(input, DateLexer.PLUS, DateParser.FOLLOW_5_in_timeZone511);
                        }
                            break;

                    }

                    pushFollow(DateParser.FOLLOW_twoDigits_in_timeZone516);
                    // The zone hour has no check of its own; only the combined offset below limits
                    // it.
                    hr = twoDigits();
                    state._fsp--;

                    match(input, DateLexer.COLON, DateParser.FOLLOW_8_in_timeZone518);
                    pushFollow(DateParser.FOLLOW_twoDigits_in_timeZone522);
                    mn = twoDigits();
                    state._fsp--;

                    // The flag is set before the range checks, but a failing check throws, so the
                    // caller never sees a half-validated zone.
                    timeZoneSpecified = true;
                    tzHour = hr;
                    tzMinute = mn;
                    // Minutes above 59 fail first, as in +05:60.
                    if (tzMinute > 59) error("time zone minute component is outside of 0..59");
                    // The sign applies to both parts: -05:30 gives -(30 + 5 * 60) = -330 minutes.
                    timeZoneOffset = (negative ? -1 : 1) * (tzMinute + (tzHour * 60));
                    // The limit is 14 hours either way. +14:00 gives 840 and passes; +14:01 gives
                    // 841 and fails, as does -15:00 at -900.
                    if ((timeZoneOffset > (14 * 60)) || (timeZoneOffset < -(14 * 60))) error("time zone outside of -14..+14");

                }
                    break;

            }
        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "timeZone"

    // $ANTLR start "twoDigits"
    // twoDigits returns [int res] : NUMBER ;
    public final int twoDigits() throws RecognitionException {
        // Returns the value of one number token. The two-character rule applies only while isDate
        // is set, so "7" fails in a date, but a duration's P7D passes through day() unchecked on a
        // fresh parser.
        int res = 0;

        Token NUMBER8 = null;

        try {

            // ( NUMBER )
            // NUMBER
            {
                NUMBER8 = (Token) match(input, NUMBER, DateParser.FOLLOW_NUMBER_in_twoDigits547);
                // The length is checked on the text, not the value, so "07" passes and "007" fails
                // even though both parse to 7.
                if (isDate && ((NUMBER8 != null ? NUMBER8.getText() : null).length() != 2)) error("expected a two digit number but found " + (NUMBER8 != null ? NUMBER8.getText() : null));
                res = parseNum(NUMBER8 != null ? NUMBER8.getText() : null);
            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return res;
    }

    // $ANTLR end "twoDigits"

    // $ANTLR start "duration"
    // duration : ( '-' )? 'P' ( year 'Y' )? ( month 'M' )? ( day 'D' )? ( timeDPart )? EOF ;
    public final void duration() throws RecognitionException {
        // hadOne records whether a year, month, day or time part was present, so that a bare "P"
        // or "-P" can be rejected.
        boolean hadOne = false;
        try {

            // ( ( '-' )? 'P' ( year 'Y' )? ( month 'M' )? ( day 'D' )? ( timeDPart )? EOF )
            // ( '-' )? 'P' ( year 'Y' )? ( month 'M' )? ( day 'D' )? ( timeDPart )? EOF
            {
                // ( '-' )?
                int alt17 = 2;
                int LA17_0 = input.LA(1);

                if ((LA17_0 == DateLexer.MINUS)) {
                    alt17 = 1;
                }
                switch (alt17) {
                    case 1:
                    // '-'
                    {
                        match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_duration569);
                        // The sign applies to the whole duration; the component fields stay
                        // non-negative.
                        negate = true;

                    }
                        break;

                }

                // The 'P' designator is required after the optional sign.
                match(input, DateLexer.PERIOD, DateParser.FOLLOW_12_in_duration582);
                // ( year 'Y' )?
                int alt18 = 2;
                int LA18_0 = input.LA(1);

                // A number starts the year part only when 'Y' follows it. Two tokens of lookahead
                // are needed because month and day also start with a number; in P3M the 3 must be
                // left for the month.
                if ((LA18_0 == NUMBER)) {
                    final int LA18_1 = input.LA(2);

                    if ((LA18_1 == DateLexer.YEAR)) {
                        alt18 = 1;
                    }
                }
                switch (alt18) {
                    case 1:
                    // year 'Y'
                    {
                        pushFollow(DateParser.FOLLOW_year_in_duration585);
                        year();
                        state._fsp--;

                        match(input, DateLexer.YEAR, DateParser.FOLLOW_15_in_duration587);
                        hadOne = true;
                    }
                        break;

                }

                // ( month 'M' )?
                int alt19 = 2;
                int LA19_0 = input.LA(1);

                // Likewise, the month part needs a number followed by 'M' (type 11). In P3D
                // neither 'Y' nor 'M' follows the 3, so it falls through to the day part.
                if ((LA19_0 == NUMBER)) {
                    final int LA19_2 = input.LA(2);

                    if ((LA19_2 == 11)) {
                        alt19 = 1;
                    }
                }
                switch (alt19) {
                    case 1:
                    // month 'M'
                    {
                        pushFollow(DateParser.FOLLOW_month_in_duration594);
                        month();
                        state._fsp--;

                        match(input, 11, DateParser.FOLLOW_11_in_duration596);
                        hadOne = true;
                    }
                        break;

                }

                // ( day 'D' )?
                int alt20 = 2;
                int LA20_0 = input.LA(1);

                // The day part is chosen for any number without looking at the next token. A
                // number followed by something other than 'D', such as P3H without a 'T',
                // therefore fails on the match for 'D'.
                if ((LA20_0 == NUMBER)) {
                    alt20 = 1;
                }
                switch (alt20) {
                    case 1:
                    // day 'D'
                    {
                        pushFollow(DateParser.FOLLOW_day_in_duration603);
                        day();
                        state._fsp--;

                        match(input, DateLexer.DAY, DateParser.FOLLOW_9_in_duration605);
                        hadOne = true;
                    }
                        break;

                }

                // ( timeDPart )?
                int alt21 = 2;
                int LA21_0 = input.LA(1);

                // The time components may appear only after 'T'; timeDPart enforces at least one
                // of them.
                if ((LA21_0 == DateLexer.TIME)) {
                    alt21 = 1;
                }
                switch (alt21) {
                    case 1:
                    // timeDPart
                    {
                        pushFollow(DateParser.FOLLOW_timeDPart_in_duration615);
                        timeDPart();
                        state._fsp--;

                        hadOne = true;
                    }
                        break;

                }

                match(input, EOF, DateParser.FOLLOW_EOF_in_duration621);
                // Checked after EOF, so a malformed tail is reported as a mismatch before the
                // emptiness error.
                if (!hadOne) error("any duration must contain at least one element");
            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "duration"

    // $ANTLR start "yearMonthDuration"
    // yearMonthDuration : ( '-' )? 'P' ( year 'Y' )? ( month 'M' )? EOF ;
    public final void yearMonthDuration() throws RecognitionException {
        // Same emptiness rule as duration, but only year and month parts are allowed.
        boolean hadOne = false;
        try {

            // ( ( '-' )? 'P' ( year 'Y' )? ( month 'M' )? EOF )
            // ( '-' )? 'P' ( year 'Y' )? ( month 'M' )? EOF
            {
                // ( '-' )?
                int alt22 = 2;
                int LA22_0 = input.LA(1);

                if ((LA22_0 == DateLexer.MINUS)) {
                    alt22 = 1;
                }
                switch (alt22) {
                    case 1:
                    // '-'
                    {
                        match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_yearMonthDuration643);
                        negate = true;

                    }
                        break;

                }

                // The 'P' designator is required.
                match(input, DateLexer.PERIOD, DateParser.FOLLOW_12_in_yearMonthDuration656);
                // ( year 'Y' )?
                int alt23 = 2;
                int LA23_0 = input.LA(1);

                // The year part needs a number followed by 'Y', so in P5M the 5 is left for the
                // month.
                if ((LA23_0 == NUMBER)) {
                    final int LA23_1 = input.LA(2);

                    if ((LA23_1 == DateLexer.YEAR)) {
                        alt23 = 1;
                    }
                }
                switch (alt23) {
                    case 1:
                    // year 'Y'
                    {
                        pushFollow(DateParser.FOLLOW_year_in_yearMonthDuration659);
                        year();
                        state._fsp--;

                        match(input, DateLexer.YEAR, DateParser.FOLLOW_15_in_yearMonthDuration661);
                        hadOne = true;
                    }
                        break;

                }

                // ( month 'M' )?
                int alt24 = 2;
                int LA24_0 = input.LA(1);

                // With no day part competing, any number selects month. A number not followed by
                // 'M', such as P3D, fails on the match for 'M'.
                if ((LA24_0 == NUMBER)) {
                    alt24 = 1;
                }
                switch (alt24) {
                    case 1:
                    // month 'M'
                    {
                        pushFollow(DateParser.FOLLOW_month_in_yearMonthDuration668);
                        month();
                        state._fsp--;

                        match(input, 11, DateParser.FOLLOW_11_in_yearMonthDuration670);
                        hadOne = true;
                    }
                        break;

                }

                // EOF rejects any day or time part, as in P1Y2D or P1YT1H.
                match(input, EOF, DateParser.FOLLOW_EOF_in_yearMonthDuration676);
                // A bare "P" reaches EOF with neither part present and fails here.
                if (!hadOne) error("any duration must contain at least one element");
            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "yearMonthDuration"

    // $ANTLR start "dayTimeDuration"
    // dayTimeDuration : ( '-' )? 'P' ( day 'D' )? ( timeDPart )? EOF ;
    public final void dayTimeDuration() throws RecognitionException {
        // Same emptiness rule as duration, but only day and time parts are allowed.
        boolean hadOne = false;
        try {

            // ( ( '-' )? 'P' ( day 'D' )? ( timeDPart )? EOF )
            // ( '-' )? 'P' ( day 'D' )? ( timeDPart )? EOF
            {
                // ( '-' )?
                int alt25 = 2;
                int LA25_0 = input.LA(1);

                if ((LA25_0 == DateLexer.MINUS)) {
                    alt25 = 1;
                }
                switch (alt25) {
                    case 1:
                    // '-'
                    {
                        match(input, DateLexer.MINUS, DateParser.FOLLOW_6_in_dayTimeDuration698);
                        negate = true;

                    }
                        break;

                }

                // The 'P' designator is required.
                match(input, DateLexer.PERIOD, DateParser.FOLLOW_12_in_dayTimeDuration711);
                // ( day 'D' )?
                int alt26 = 2;
                int LA26_0 = input.LA(1);

                // Any number opens the day part, because hours, minutes and seconds can only
                // appear after 'T'; so P1Y fails on the match for 'D'.
                if ((LA26_0 == NUMBER)) {
                    alt26 = 1;
                }
                switch (alt26) {
                    case 1:
                    // day 'D'
                    {
                        pushFollow(DateParser.FOLLOW_day_in_dayTimeDuration714);
                        day();
                        state._fsp--;

                        match(input, DateLexer.DAY, DateParser.FOLLOW_9_in_dayTimeDuration716);
                        hadOne = true;
                    }
                        break;

                }

                // ( timeDPart )?
                int alt27 = 2;
                int LA27_0 = input.LA(1);

                // 'T' starts the time components; timeDPart requires at least one of them.
                if ((LA27_0 == DateLexer.TIME)) {
                    alt27 = 1;
                }
                switch (alt27) {
                    case 1:
                    // timeDPart
                    {
                        pushFollow(DateParser.FOLLOW_timeDPart_in_dayTimeDuration723);
                        timeDPart();
                        state._fsp--;

                        hadOne = true;
                    }
                        break;

                }

                // EOF rejects anything after the time part.
                match(input, EOF, DateParser.FOLLOW_EOF_in_dayTimeDuration729);
                // A bare "P" or "-P" has neither part and fails here.
                if (!hadOne) error("any duration must contain at least one element");
            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "dayTimeDuration"

    // $ANTLR start "timeDPart"
    // timeDPart : 'T' ( hour 'H' )? ( minute 'M' )? ( seconds 'S' )? ;
    public final void timeDPart() throws RecognitionException {
        // This hadOne is local and separate from the caller's. It requires at least one of H, M or
        // S after 'T', so "PT" fails even though the caller counts the 'T' as a part.
        boolean hadOne = false;
        try {

            // ( 'T' ( hour 'H' )? ( minute 'M' )? ( seconds 'S' )? )
            // 'T' ( hour 'H' )? ( minute 'M' )? ( seconds 'S' )?
            {
                // The 'T' is consumed here, not by the caller, which only looks ahead at it.
                match(input, DateLexer.TIME, DateParser.FOLLOW_14_in_timeDPart750);
                // ( hour 'H' )?
                int alt28 = 2;
                int LA28_0 = input.LA(1);

                // The hour part needs a number followed by 'H', and the minute part one followed
                // by 'M'. For example, PT1H30M gives hour 1 and minute 30.
                if ((LA28_0 == NUMBER)) {
                    final int LA28_1 = input.LA(2);

                    if ((LA28_1 == DateLexer.HOUR)) {
                        alt28 = 1;
                    }
                }
                switch (alt28) {
                    case 1:
                    // hour 'H'
                    {
                        pushFollow(DateParser.FOLLOW_hour_in_timeDPart753);
                        hour();
                        state._fsp--;

                        match(input, DateLexer.HOUR, DateParser.FOLLOW_10_in_timeDPart755);
                        hadOne = true;
                    }
                        break;

                }

                // ( minute 'M' )?
                int alt29 = 2;
                int LA29_0 = input.LA(1);

                if ((LA29_0 == NUMBER)) {
                    final int LA29_2 = input.LA(2);

                    // Here DateLexer.MINUTE is the same type 11 that the duration rules compare as
                    // a literal, since 'M' serves for both months and minutes.
                    if ((LA29_2 == DateLexer.MINUTE)) {
                        alt29 = 1;
                    }
                }
                switch (alt29) {
                    case 1:
                    // minute 'M'
                    {
                        pushFollow(DateParser.FOLLOW_minute_in_timeDPart762);
                        minute();
                        state._fsp--;

                        match(input, DateLexer.MINUTE, DateParser.FOLLOW_11_in_timeDPart764);
                        hadOne = true;
                    }
                        break;

                }

                // ( seconds 'S' )?
                int alt30 = 2;
                int LA30_0 = input.LA(1);

                // Any remaining number opens the seconds part and must end in 'S'; it may carry a
                // fraction, so PT1.5S sets second 1 and nanoSecond 500000000.
                if ((LA30_0 == NUMBER)) {
                    alt30 = 1;
                }
                switch (alt30) {
                    case 1:
                    // seconds 'S'
                    {
                        pushFollow(DateParser.FOLLOW_seconds_in_timeDPart771);
                        seconds();
                        state._fsp--;

                        match(input, DateLexer.SECOND, DateParser.FOLLOW_13_in_timeDPart773);
                        hadOne = true;
                    }
                        break;

                }

                // A 'T' with none of H, M or S after it stops the parse here.
                if (!hadOne) error("if T is specified in a duration, at least one time component is required");
            }

        } catch (final RecognitionException ex) {
            throw ex;
        } finally {
        }
        return;
    }

    // $ANTLR end "timeDPart"

    public static final BitSet FOLLOW_6_in_dateTime57 = new BitSet(new long[] { 0x0000000000000010L });
    /**
     * Each follow set is a bit mask over token types, where bit n stands for type n in tokenNames.
     * Here 0x4000 is bit 14, 'T', the only token allowed after datePart in dateTime.
     */
    public static final BitSet FOLLOW_datePart_in_dateTime69 = new BitSet(new long[] { 0x0000000000004000L });
    public static final BitSet FOLLOW_14_in_dateTime71 = new BitSet(new long[] { 0x0000000000000010L });
    /**
     * 0x10060 sets bits 5, 6 and 16, that is '+', '-' and 'Z', the tokens that may start a zone.
     */
    public static final BitSet FOLLOW_timePart_in_dateTime73 = new BitSet(new long[] { 0x0000000000010060L });
    public static final BitSet FOLLOW_timeZone_in_dateTime78 = new BitSet(new long[] { 0x0000000000000000L });
    /**
     * 0x2 sets only bit 1, the end-of-rule type <EOR>, marking that nothing inside the rule
     * follows.
     */
    public static final BitSet FOLLOW_EOF_in_dateTime82 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_date102 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_datePart_in_date108 = new BitSet(new long[] { 0x0000000000010060L });
    public static final BitSet FOLLOW_timeZone_in_date111 = new BitSet(new long[] { 0x0000000000000000L });
    public static final BitSet FOLLOW_EOF_in_date115 = new BitSet(new long[] { 0x0000000000000002L });
    /**
     * 0x40 is bit 6, '-', the separator expected after the year and the month.
     */
    public static final BitSet FOLLOW_year_in_datePart131 = new BitSet(new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_6_in_datePart133 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_month_in_datePart135 = new BitSet(new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_6_in_datePart137 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_day_in_datePart139 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_timePart_in_time158 = new BitSet(new long[] { 0x0000000000010060L });
    public static final BitSet FOLLOW_timeZone_in_time161 = new BitSet(new long[] { 0x0000000000000000L });
    public static final BitSet FOLLOW_EOF_in_time165 = new BitSet(new long[] { 0x0000000000000002L });
    /**
     * 0x100 is bit 8, ':', the separator between time components.
     */
    public static final BitSet FOLLOW_hour_in_timePart180 = new BitSet(new long[] { 0x0000000000000100L });
    public static final BitSet FOLLOW_8_in_timePart182 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_minute_in_timePart184 = new BitSet(new long[] { 0x0000000000000100L });
    public static final BitSet FOLLOW_8_in_timePart186 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_seconds_in_timePart188 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_gYearMonth210 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_year_in_gYearMonth216 = new BitSet(new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_6_in_gYearMonth218 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_month_in_gYearMonth220 = new BitSet(new long[] { 0x0000000000010060L });
    public static final BitSet FOLLOW_timeZone_in_gYearMonth223 = new BitSet(new long[] { 0x0000000000000000L });
    public static final BitSet FOLLOW_EOF_in_gYearMonth227 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_gYear246 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_year_in_gYear252 = new BitSet(new long[] { 0x0000000000010060L });
    public static final BitSet FOLLOW_timeZone_in_gYear255 = new BitSet(new long[] { 0x0000000000000000L });
    public static final BitSet FOLLOW_EOF_in_gYear259 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_gMonthDay277 = new BitSet(new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_6_in_gMonthDay279 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_month_in_gMonthDay281 = new BitSet(new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_6_in_gMonthDay283 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_day_in_gMonthDay285 = new BitSet(new long[] { 0x0000000000010060L });
    public static final BitSet FOLLOW_timeZone_in_gMonthDay288 = new BitSet(new long[] { 0x0000000000000000L });
    public static final BitSet FOLLOW_EOF_in_gMonthDay292 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_gMonth309 = new BitSet(new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_6_in_gMonth311 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_month_in_gMonth313 = new BitSet(new long[] { 0x0000000000010060L });
    public static final BitSet FOLLOW_timeZone_in_gMonth316 = new BitSet(new long[] { 0x0000000000000000L });
    public static final BitSet FOLLOW_EOF_in_gMonth320 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_gDay337 = new BitSet(new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_6_in_gDay339 = new BitSet(new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_6_in_gDay341 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_day_in_gDay343 = new BitSet(new long[] { 0x0000000000010060L });
    public static final BitSet FOLLOW_timeZone_in_gDay346 = new BitSet(new long[] { 0x0000000000000000L });
    public static final BitSet FOLLOW_EOF_in_gDay350 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_NUMBER_in_year367 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_twoDigits_in_month384 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_twoDigits_in_day403 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_twoDigits_in_hour422 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_twoDigits_in_minute442 = new BitSet(new long[] { 0x0000000000000002L });
    /**
     * 0x82 allows '.' (bit 7) or the end of the rule after the whole seconds.
     */
    public static final BitSet FOLLOW_twoDigits_in_seconds461 = new BitSet(new long[] { 0x0000000000000082L });
    public static final BitSet FOLLOW_7_in_seconds465 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_NUMBER_in_seconds469 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_16_in_timeZone495 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_timeZone505 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_5_in_timeZone511 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_twoDigits_in_timeZone516 = new BitSet(new long[] { 0x0000000000000100L });
    public static final BitSet FOLLOW_8_in_timeZone518 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_twoDigits_in_timeZone522 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_NUMBER_in_twoDigits547 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_duration569 = new BitSet(new long[] { 0x0000000000001000L });
    /**
     * 0x4010 allows a number (bit 4) or 'T' (bit 14) after 'P'.
     */
    public static final BitSet FOLLOW_12_in_duration582 = new BitSet(new long[] { 0x0000000000004010L });
    /**
     * 0x8000 is bit 15, 'Y', which must follow a duration's year number.
     */
    public static final BitSet FOLLOW_year_in_duration585 = new BitSet(new long[] { 0x0000000000008000L });
    public static final BitSet FOLLOW_15_in_duration587 = new BitSet(new long[] { 0x0000000000004010L });
    public static final BitSet FOLLOW_month_in_duration594 = new BitSet(new long[] { 0x0000000000000800L });
    public static final BitSet FOLLOW_11_in_duration596 = new BitSet(new long[] { 0x0000000000004010L });
    public static final BitSet FOLLOW_day_in_duration603 = new BitSet(new long[] { 0x0000000000000200L });
    public static final BitSet FOLLOW_9_in_duration605 = new BitSet(new long[] { 0x0000000000004000L });
    public static final BitSet FOLLOW_timeDPart_in_duration615 = new BitSet(new long[] { 0x0000000000000000L });
    public static final BitSet FOLLOW_EOF_in_duration621 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_yearMonthDuration643 = new BitSet(new long[] { 0x0000000000001000L });
    public static final BitSet FOLLOW_12_in_yearMonthDuration656 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_year_in_yearMonthDuration659 = new BitSet(new long[] { 0x0000000000008000L });
    public static final BitSet FOLLOW_15_in_yearMonthDuration661 = new BitSet(new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_month_in_yearMonthDuration668 = new BitSet(new long[] { 0x0000000000000800L });
    public static final BitSet FOLLOW_11_in_yearMonthDuration670 = new BitSet(new long[] { 0x0000000000000000L });
    public static final BitSet FOLLOW_EOF_in_yearMonthDuration676 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_dayTimeDuration698 = new BitSet(new long[] { 0x0000000000001000L });
    public static final BitSet FOLLOW_12_in_dayTimeDuration711 = new BitSet(new long[] { 0x0000000000004010L });
    public static final BitSet FOLLOW_day_in_dayTimeDuration714 = new BitSet(new long[] { 0x0000000000000200L });
    public static final BitSet FOLLOW_9_in_dayTimeDuration716 = new BitSet(new long[] { 0x0000000000004000L });
    public static final BitSet FOLLOW_timeDPart_in_dayTimeDuration723 = new BitSet(new long[] { 0x0000000000000000L });
    public static final BitSet FOLLOW_EOF_in_dayTimeDuration729 = new BitSet(new long[] { 0x0000000000000002L });
    /**
     * 0x12 allows a number (bit 4) or the end of the rule after 'T'.
     */
    public static final BitSet FOLLOW_14_in_timeDPart750 = new BitSet(new long[] { 0x0000000000000012L });
    public static final BitSet FOLLOW_hour_in_timeDPart753 = new BitSet(new long[] { 0x0000000000000400L });
    public static final BitSet FOLLOW_10_in_timeDPart755 = new BitSet(new long[] { 0x0000000000000012L });
    public static final BitSet FOLLOW_minute_in_timeDPart762 = new BitSet(new long[] { 0x0000000000000800L });
    public static final BitSet FOLLOW_11_in_timeDPart764 = new BitSet(new long[] { 0x0000000000000012L });
    public static final BitSet FOLLOW_seconds_in_timeDPart771 = new BitSet(new long[] { 0x0000000000002000L });
    public static final BitSet FOLLOW_13_in_timeDPart773 = new BitSet(new long[] { 0x0000000000000002L });
}
