/*
 * Evaluates an XQuery value comparison, which yields one boolean or an empty result. Each operand
 * is atomized and must be at most one atomic value, and an empty operand makes the result empty.
 * Otherwise the two values are compared through compareValues. compareValues is public and static,
 * so it takes everything it needs as arguments.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.BinaryComparisonType;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.XQueryContext;

public class ValueComparisonExpr extends BinaryExpr {
    private final BinaryComparisonType comparisonType;

    public ValueComparisonExpr(ExprInfo info, BinaryComparisonType binaryComparisonType, XQueryExpr leftOperand, XQueryExpr rightOperand) {
        super(info, leftOperand, rightOperand);
        this.comparisonType = binaryComparisonType;
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new ValueComparisonIterator(context);
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.OPTIONAL_BOOLEAN;
    }

    private class ValueComparisonIterator extends BaseIterator {
        private final Collation collator;
        private ResultSequence lhsSequence;
        private ResultSequence rhsSequence;

        public ValueComparisonIterator(XQueryContext context) {
            super(exprInfo, context);
            // The collation is looked up by a null name once per iterator, not once per
            // comparison.
            collator = TypeConverter.getCollationByName(exprInfo, (String) null, context);
        }

        @Override
        public Item computeItem() {
            // checkType against the optional atomic type rejects two or more values. The right
            // operand is evaluated only after the left one gives a value, so an empty left side
            // never evaluates the right.
            lhsSequence = first.evaluate(context, false).atomize().checkType(exprInfo, "first argument to value comparison is not a single atomic value", SequenceType.OPTIONAL_ATOMIC, false);
            com.minetra.xDB_10_3_0.Item v1 = lhsSequence.next();
            if (v1 == null) {
                return null;
            }       // If first op is null, result is null
            rhsSequence = second.evaluate(context, false).atomize().checkType(exprInfo, "second argument to value comparison is not a single atomic value", SequenceType.OPTIONAL_ATOMIC, false);
            com.minetra.xDB_10_3_0.Item v2 = rhsSequence.next();
            if (v2 == null) {
                return null;
            }       // If second op is null, result is null

            return BooleanValue.fromBoolean(compareValues(comparisonType, v1, v2, collator, exprInfo));
        }
    }

    /**
     * Values with type code 347 or 351 are first cast to type 318. The pair must then pass
     * isComparable, or XPTY0004 is raised naming both XQuery types.
     */
    public static boolean compareValues(BinaryComparisonType binaryComparisonType, Item lhs, Item rhs, Collation collator, XQueryStackTraceElement info) {
        if (lhs.getTypeCode() == 347 || lhs.getTypeCode() == 351) {
            lhs = CastExpr.castValue(lhs, (short) 318, null, info);
        }
        if (rhs.getTypeCode() == 347 || rhs.getTypeCode() == 351) {
            rhs = CastExpr.castValue(rhs, (short) 318, null, info);
        }
        if (!lhs.isComparable(binaryComparisonType, rhs.getBaseType())) {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Comparison with operator " + binaryComparisonType.toString()
                    + " between " + lhs.getXQueryTypeName() + " and " + rhs.getXQueryTypeName() + " not allowed.");
        }

        // A NaN operand only satisfies the 'ne' comparison
        if (lhs.isNumber() && lhs.getDoubleValue().isNaN() || rhs.isNumber() && rhs.getDoubleValue().isNaN()) {
            // Example: NaN compared with 1.0 is true only for NE1 and false for every other
            // operator, and compareWith is never called.
            return binaryComparisonType == BinaryComparisonType.NE1;
        }

        // compareWith gives an int ordering, using the collator, and the comparison type turns
        // that int into the final boolean.
        int cmp = lhs.compareWith(rhs, collator);
        return binaryComparisonType.compare(cmp);
    }


    @Override
    public void writeAttributes(ExprVisitor.AttributeWriter visitor) {
        super.writeAttributes(visitor);
        visitor.writeAttribute("operator", comparisonType);
    }

    @Override
    public String getElementName() {
        return "comparison";
    }
}
