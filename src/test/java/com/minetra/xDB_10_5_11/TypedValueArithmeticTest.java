/*
 * Calls the arithmetic methods of the typed value classes directly, each taking an ExprInfo and
 * the right operand. The tests check the result's data model type code, its numeric value or its
 * lexical form. Errors come out as MinetraXQueryErrorException carrying the W3C code.
 */
package com.minetra.xDB_10_5_11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;

import java.math.BigDecimal;

import javax.xml.datatype.DatatypeFactory;

import org.junit.jupiter.api.Test;

/**
 * Arithmetic of typed values: the result type follows the operand types, and division by zero is
 * FOAR0001.
 */
class TypedValueArithmeticTest {

    private static final ExprInfo INFO = new ExprInfo("test", 1, 1, 0);

    @Test
    void integerPlusIntegerIsInteger() {
        XQueryValue sum = IntegerValue.create(3).add(INFO, IntegerValue.create(4));
        assertEquals(305, sum.getDataModelType());
        assertEquals(7, sum.asInteger().intValue());
    }

    @Test
    void integerWithDoubleGivesDouble() {
        XQueryValue product = IntegerValue.create(3).multiply(INFO, new DoubleValue(0.5));
        assertEquals(303, product.getDataModelType());
        assertEquals(1.5, product.asDouble(), 0.0);
    }

    @Test
    void integerDivisionGivesDecimal() {
        // 5 div 2 is 2.5 even though both operands are integers. compareTo is used because
        // BigDecimal.equals would also compare scale.
        XQueryValue quotient = IntegerValue.create(5).divide(INFO, IntegerValue.create(2));
        assertEquals(304, quotient.getDataModelType());
        assertEquals(0, quotient.asDecimal().compareTo(new BigDecimal("2.5")));
    }

    @Test
    void integerDivideTruncatesAndModuloKeepsTheDividendSign() {
        // 7 idiv 2 drops the .5 and gives 3. -7 mod 2 gives -1, not 1, because the remainder takes
        // the sign of the dividend.
        assertEquals(3, IntegerValue.create(7).integerDivide(INFO, IntegerValue.create(2)).asInteger().intValue());
        assertEquals(-1, IntegerValue.create(-7).modulo(INFO, IntegerValue.create(2)).asInteger().intValue());
    }

    @Test
    void divisionByZeroIsFOAR0001() {
        MinetraXQueryErrorException div = assertThrows(MinetraXQueryErrorException.class,
                () -> IntegerValue.create(1).divide(INFO, IntegerValue.create(0)));
        assertEquals("FOAR0001", div.getW3CCode());
        MinetraXQueryErrorException idiv = assertThrows(MinetraXQueryErrorException.class,
                () -> IntegerValue.create(1).integerDivide(INFO, IntegerValue.create(0)));
        assertEquals("FOAR0001", idiv.getW3CCode());
    }

    @Test
    void decimalModuloByZeroIsFOAR0001() {
        MinetraXQueryErrorException mod = assertThrows(MinetraXQueryErrorException.class,
                () -> new DecimalValue(new BigDecimal("1.5")).modulo(INFO, IntegerValue.create(0)));
        assertEquals("FOAR0001", mod.getW3CCode());
    }

    @Test
    void doubleDivisionByZeroIsInfinity() {
        // Double division follows IEEE 754, so 1.0 / 0.0 is infinity rather than an error.
        XQueryValue quotient = new DoubleValue(1.0).divide(INFO, new DoubleValue(0.0));
        assertTrue(Double.isInfinite(quotient.asDouble()));
    }

    @Test
    void yearMonthDurationSubtractionLeavesTheRightOperandUnchanged() {
        YearMonthDurationValue oneYear = new YearMonthDurationValue("P1Y");
        XQueryValue difference = new YearMonthDurationValue("P2Y").subtract(INFO, oneYear);
        assertEquals("P1Y", difference.toString());
        // subtract must build a new value; had it changed oneYear in place, this second check
        // would fail.
        assertEquals("P1Y", oneYear.toString());
    }

    @Test
    void addingADurationToNineHundredNinetyNineMillionNanosecondsKeepsTheFraction() {
        XQueryValue sum = new DateTime("2000-01-01T00:00:00.999999999")
                .add(INFO, new DayTimeDuration("PT1S"));
        assertEquals("2000-01-01T00:00:01.999999999", sum.toString());
    }

    @Test
    void dateTimeSubtractionLeavesTheLeftOperandInItsTimeZone() {
        DateTime ten = new DateTime("2000-01-01T10:00:00+02:00");
        // 10:00+02:00 is 08:00 UTC, so the difference to midnight UTC is PT8H. The left operand
        // keeps its +02:00 zone afterwards.
        XQueryValue difference = ten.subtract(INFO, new DateTime("2000-01-01T00:00:00Z"));
        assertEquals("PT8H", difference.toString());
        assertEquals("2000-01-01T10:00:00+02:00", ten.toString());
    }

    @Test
    void multiplyingAFractionalSecondByThreeCarriesIntoTheSeconds() {
        XQueryValue product = new DayTimeDuration("PT0.9S").multiply(INFO, new DoubleValue(3.0));
        // 0.9 s times 3 is 2.7 s, so the fraction above one second carries into the seconds part.
        assertEquals("PT2.7S", product.toString());
    }

    @Test
    void aCalendarWithFractionalSecondsKeepsThemAsADateTime() throws Exception {
        DatatypeFactory factory = DatatypeFactory.newInstance();
        // fromObject converts an XMLGregorianCalendar. The .25 fraction must survive the
        // conversion, and a calendar without a fraction must print none.
        XQueryValue value = AtomicValue2.fromObject(
                factory.newXMLGregorianCalendar("2000-01-01T10:00:00.25Z"), null);
        assertEquals("2000-01-01T10:00:00.25Z", value.toString());
        XQueryValue noFraction = AtomicValue2.fromObject(
                factory.newXMLGregorianCalendar("2000-01-01T10:00:00Z"), null);
        assertEquals("2000-01-01T10:00:00Z", noFraction.toString());
    }
}
