/*
 * Implements distinct-values over an atomized input, dropping every item that compares equal to
 * one already returned. Equality is decided by ValueComparator inside a TreeSet, so it follows the
 * chosen collation plus special rules for zeros and NaN. The collation argument is evaluated when
 * the iterator is built, while items are filtered lazily as nextItem is called.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.AtomicValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class DistinctValues extends LazyArgsFunction {

    @Override
    public boolean acceptsArgCount(int n) {
        return n == 1 || n == 2;
    }

    @Override
    public SequenceType[] getSignatures(int argCount) {
        if (argCount == 1) {
            return new SequenceType[]{SequenceType.atomicType(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, (short) 1)};
        }
        return new SequenceType[]{SequenceType.atomicType(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, (short) 1), SequenceType.ATOMIC_318};
    }


    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, (short) 1);
    }


    @Override
    public boolean isUpdating() {
        return false;
    }

// ACTION

    @Override
    public ResultSequence evaluate(ExprInfo info, QueryContext2 qc, boolean evalLastToo, XQueryExpr[] args) {
        return new DistinctValuesSequence(info, qc, evalLastToo, args);

    }

    private final static class DistinctValuesSequence extends ResultSequence {
        private Set<XQueryValue> seen;
        private final ResultSequence input;

        /**
         * Both argument expressions are evaluated here with the caller's evalLastToo, and the
         * first one's result is atomized before any filtering.
         */
        private DistinctValuesSequence(ExprInfo info, QueryContext2 qc, boolean evalLastToo, XQueryExpr[] args) {
            super(info, qc);
            Collation collation;
            if (args.length == 1) {
                collation = qc.getStaticContext().getDefaultCollation();
            } else {
                ResultSequence collResult = args[1].evaluate(qc, evalLastToo);
                XQueryValue v = collResult.getSingleItem();
                collation = TypeConverter.getCollation(info, v, qc);
            }

            ValueComparator tCmp = new ValueComparator(collation);

            // A TreeSet makes membership follow the comparator rather than equals and hashCode.
            // For example, 0 and -0.0e0 compare 0 there and land on one entry.
            seen = new TreeSet(tCmp);
            input = args[0].evaluate(qc, evalLastToo).atomize();
        }

        @Override
        public XQueryValue nextItem() {
            XQueryValue item;
            boolean added;
            do {
                // Need to loop in order to filter out double values
                if ((item = input.nextItem()) == null) {
                    seen = null; // for GC
                    return null;
                }

                // The first item of each equal group is kept, and later equal items make add
                // return false and are skipped. The input (NaN, NaN, 2) yields NaN, then 2.
                added = seen.add(item);
            } while (!added);

            return item;
        }

        @Override
        public int getFlags() {
            return input.getFlags() | 1;
        }
    }

    /**
     * Orders XQueryValues for the TreeSet; a result of 0 is what marks two values as duplicates.
     */
    public static class ValueComparator implements Comparator {
        private final Collation collator;

        public ValueComparator(Collation aCollator) {
            this.collator = aCollator;
        }

        public int compareValues(XQueryValue o1, XQueryValue o2) {
            if (o1 == o2) {
                return 0;
            }

            // According to the spec everything that is op:numeric-equal to 'zero' is 'equal'
            // Handle Double.NaN individually here
            if (o1.isNumber() && o2.isNumber()) {
                AtomicValue v1 = o1.toNumericValue();
                AtomicValue v2 = o2.toNumericValue();
                if ((v1.isZero() && v2.isZero()) || (v1.isNaN() && v2.isNaN())) {
                    return 0;
                }
            }
            return o1.compareValues(o2, collator);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareValues((XQueryValue) o1, (XQueryValue) o2);
        }

    }
}
