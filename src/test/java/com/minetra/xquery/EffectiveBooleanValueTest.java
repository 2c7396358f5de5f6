/*
 * Sequences are built directly from values with MultipleValuesExpr and evaluated in a
 * QueryContext2 with no static context, and getBooleanValue is read from the ResultSequence. The
 * empty sequence is false. A single boolean, string or number is true unless it is false, empty,
 * zero or NaN. More than one atomic value raises FORG0006. SequenceExpr is also checked to yield
 * its operands' items one after another.
 */
package com.minetra.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_11.BooleanValue;
import com.minetra.xDB_10_5_11.DoubleValue;
import com.minetra.xDB_10_5_11.IntegerValue;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The effective boolean value of a sequence (fn:boolean), computed by ResultSequence.
 */
class EffectiveBooleanValueTest {

    /**
     * One ExprInfo is shared by every expression here; the tests never read it back.
     */
    private static final ExprInfo INFO = new ExprInfo("test", 1, 1, 0);

    private static boolean ebv(XQueryValue... values) {
        List<XQueryValue> list = Arrays.asList(values);
        // Constant values need nothing from the static context, so a null one is enough here.
        return new MultipleValuesExpr(INFO, list).evaluate(new QueryContext2(null, 0), false).getBooleanValue();
    }

    @Test
    void emptySequenceIsFalse() {
        assertFalse(new MultipleValuesExpr(INFO, Collections.<XQueryValue>emptyList())
                .evaluate(new QueryContext2(null, 0), false).getBooleanValue());
    }

    @Test
    void singletonAtomicValues() {
        assertTrue(ebv(BooleanValue.valueOf(true)));
        assertFalse(ebv(BooleanValue.valueOf(false)));
        // A string counts by its length, so "false" is true and "" is false.
        assertFalse(ebv(new StringValue("")));
        assertTrue(ebv(new StringValue("false")));
        assertFalse(ebv(IntegerValue.create(0)));
        assertTrue(ebv(IntegerValue.create(-2)));
        // A number is false only when it is zero or NaN, so -2 and 0.1 are true.
        assertFalse(ebv(new DoubleValue(Double.NaN)));
        assertTrue(ebv(new DoubleValue(0.1)));
    }

    @Test
    void moreThanOneAtomicValueIsFORG0006() {
        // Two integers form a sequence whose first item is not a node, and such a sequence has no
        // effective boolean value.
        MinetraXQueryErrorException e = assertThrows(MinetraXQueryErrorException.class,
                () -> ebv(IntegerValue.create(1), IntegerValue.create(2)));
        assertEquals("FORG0006", e.getW3CCode());
    }

    @Test
    void sequenceExprConcatenatesInOrder() {
        // The empty middle operand adds nothing, so the items run 1, 2, 3.
        XQueryExpr seq = new SequenceExpr(INFO, new XQueryExpr[] {
                new MultipleValuesExpr(INFO, Arrays.<XQueryValue>asList(IntegerValue.create(1), IntegerValue.create(2))),
                new MultipleValuesExpr(INFO, Collections.<XQueryValue>emptyList()),
                new MultipleValuesExpr(INFO, Arrays.<XQueryValue>asList(IntegerValue.create(3))) });
        ResultSequence result = seq.evaluate(new QueryContext2(null, 0), false);
        assertEquals(1, result.nextItem().asInteger().intValue());
        assertEquals(2, result.nextItem().asInteger().intValue());
        assertEquals(3, result.nextItem().asInteger().intValue());
        // nextItem returns null once the items are used up.
        assertEquals(null, result.nextItem());
    }
}
