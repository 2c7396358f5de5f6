/*
 * Checks parsing of cron expressions with six or seven fields: second, minute, hour, day of month,
 * month, day of week and an optional year. It also checks nextTime, which gives the first matching
 * moment strictly after a date, or null when none is left. Parse errors come as a MinetraException
 * with code 900, and the overload with false drops the check that one day field is a question
 * mark. Dates are built in the default time zone, so the expected values are local times.
 */
package com.minetra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.minetra.error.MinetraException;

class CronTabExpressionTest {

    /**
     * Takes a month from 1 to 12 and subtracts one for Calendar's zero-based months. clear also
     * zeroes the milliseconds, so dates compare exactly.
     */
    private static Date at(int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        return cal.getTime();
    }

    @Test
    void aNightlyMergeScheduleRunsAtTwoEveryDay() {
        // The final merge schedule of an index: the delay is taken to the next run and the
        // interval between the next two runs.
        CronTabExpression nightly = CronTabExpression.parse("0 0 2 * * ?");
        Date now = at(2021, 6, 15, 10, 20, 0);

        // At 10:20 on June 15 that day's 2:00 run has passed, so the next run is 2:00 on June 16.
        Date next = nightly.nextTime(now);
        Date after = nightly.nextTime(next);

        assertEquals(at(2021, 6, 16, 2, 0, 0), next);
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day between consecutive runs.
        assertEquals(24L * 60 * 60 * 1000, after.getTime() - next.getTime());
    }

    @Test
    void theNextTimeIsStrictlyLaterThanTheReferenceTime() {
        CronTabExpression everySecond = CronTabExpression.parse("* * * * * ?");
        Date now = at(2021, 6, 15, 10, 20, 30);
        // At exactly 10:20:30 the every-second expression still moves on to :31.
        assertEquals(at(2021, 6, 15, 10, 20, 31), everySecond.nextTime(now));

        CronTabExpression hourly = CronTabExpression.parse("0 0 * * * ?");
        // 10:00:00 itself matches the hourly expression, yet the next time returned is 11:00.
        assertEquals(at(2021, 6, 15, 11, 0, 0), hourly.nextTime(at(2021, 6, 15, 10, 0, 0)));
    }

    @Test
    void aLaterFieldMovingResetsTheSmallerWildcards() {
        // Minute 30 at 10:45:12 moves to 11:30 and the wildcard second starts again at 0.
        CronTabExpression halfPast = CronTabExpression.parse("* 30 * * * ?");
        assertEquals(at(2021, 6, 15, 11, 30, 0), halfPast.nextTime(at(2021, 6, 15, 10, 45, 12)));

        // Month 3 from January: both day fields are wildcards, so the day starts at the 1st.
        CronTabExpression inMarch = CronTabExpression.parse("0 0 0 * 3 ?");
        assertEquals(at(2020, 3, 1, 0, 0, 0), inMarch.nextTime(at(2020, 1, 15, 8, 0, 0)));
    }

    @Test
    void aDayOfWeekCountsFromSundayAsZero() {
        // June 16, 2021 is a Wednesday; 1 is Monday.
        CronTabExpression mondayMorning = CronTabExpression.parse("0 30 9 ? * 1");
        // Counting from Wednesday the 16th, Monday falls five days later, on the 21st, at 9:30.
        assertEquals(at(2021, 6, 21, 9, 30, 0), mondayMorning.nextTime(at(2021, 6, 16, 12, 0, 0)));
    }

    @Test
    void aDayMissingFromTheNextMonthWaitsForAMonthThatHasIt() {
        // February has no 31st, so the next run is on March 31, not three days into March.
        CronTabExpression lastDay = CronTabExpression.parse("0 0 0 31 * ?");
        assertEquals(at(2021, 3, 31, 0, 0, 0), lastDay.nextTime(at(2021, 2, 10, 0, 0, 0)));
    }

    @Test
    void aDayOfWeekStaysInTheMonthAndYearItIsGiven() {
        // A later year with an open month starts from January: 2030-01-01 is a Tuesday, so Monday is the 7th.
        CronTabExpression mondayIn2030 = CronTabExpression.parse("0 0 0 ? * 1 2030");
        assertEquals(at(2030, 1, 7, 0, 0, 0), mondayIn2030.nextTime(at(2021, 6, 16, 12, 0, 0)));

        // No Monday is left in March 2021 after the 30th; the next is the first in March 2022.
        CronTabExpression mondayInMarch = CronTabExpression.parse("0 0 0 ? 3 1");
        assertEquals(at(2022, 3, 7, 0, 0, 0), mondayInMarch.nextTime(at(2021, 3, 30, 12, 0, 0)));
    }

    @Test
    void aYearInThePastHasNoNextTime() {
        CronTabExpression once = CronTabExpression.parse("0 0 0 1 1 ? 2020");
        // 2020 lies before the reference date, so the result is null. From the last hour of 2019,
        // the single run is still ahead.
        assertNull(once.nextTime(at(2021, 6, 15, 10, 20, 0)));
        assertEquals(at(2020, 1, 1, 0, 0, 0), once.nextTime(at(2019, 12, 31, 23, 0, 0)));
    }

    @Test
    void sixFieldsLeaveTheYearOpen() {
        // Leading and trailing spaces are ignored, and with only six fields the year is a
        // wildcard.
        CronTabExpression expr = CronTabExpression.parse("  0 15 10 * * ?  ");
        assertTrue(expr.getField(CronTabExpression.FieldType.YEAR).isWildcard());
        assertEquals(15, expr.getField(CronTabExpression.FieldType.MINUTE).getValue());
    }

    @Test
    void bothDayFieldsAreRefusedUnlessValidationIsOff() {
        // Both day fields are set here (day 1 and weekday 1). The strict parse refuses that with
        // code 900, while the lenient parse keeps weekday 1.
        MinetraException e = assertThrows(MinetraException.class,
                () -> CronTabExpression.parse("0 0 0 1 * 1"));
        assertEquals(900, e.getErrorCode());
        CronTabExpression lenient = CronTabExpression.parse("0 0 0 1 * 1", false);
        assertEquals(1, lenient.getField(CronTabExpression.FieldType.DAY_OF_WEEK).getValue());
    }

    @Test
    void badFieldsAreRefusedWithCode900() {
        // A second out of range, a question mark where it is not allowed, a mixed token, too few
        // fields and a stray character.
        for (String bad : new String[] { "60 0 0 * * ?", "0 ? 0 * * ?", "0 *5 0 * * ?", "0 0 0 * *",
                "0 0 0 * * ? 2020 x", "0,0 0 * * ?" }) {
            // Passing the string as the message names the failing case in the report.
            MinetraException e = assertThrows(MinetraException.class, () -> CronTabExpression.parse(bad), bad);
            assertEquals(900, e.getErrorCode(), bad);
        }
    }
}
