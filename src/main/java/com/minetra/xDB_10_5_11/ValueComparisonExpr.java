package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.BinaryComparisonType;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

/**
 * Value comparison (eq, ne, lt, le, gt, ge) of two operands that each atomize to at most one item.
 * An empty operand gives the empty sequence, not false.
 */
public class ValueComparisonExpr extends BinaryExpr {
    private final BinaryComparisonType comparisonType;

    public ValueComparisonExpr(ExprInfo info, BinaryComparisonType binaryComparisonType, XQueryExpr leftOperand, XQueryExpr rightOperand) {
        super(info, leftOperand, rightOperand);
        this.comparisonType = binaryComparisonType;
    }

    @Override
    public ResultSequence evaluate(final QueryContext2 context, boolean ordered) {
        return new OnceIterator(exprInfo, context) {
            private XQueryValue result;
            private boolean computed;

            @Override
            public XQueryValue getSingleItem() {
                if (!computed) {
                    computed = true;
                    result = compute(context);
                }
                return result;
            }
        };
    }

    private XQueryValue compute(QueryContext2 context) {
        // When the left operand is empty, the right one is never evaluated.
        ResultSequence lhs = firstOperand.evaluate(context, false).atomize().checkType(exprInfo, "first argument to value comparison is not a single atomic value", SequenceType.atomicType(MinetraXQueryValueIf.ANY_TYPE, (short) 3), false);
        XQueryValue v1 = lhs.nextItem();
        if (v1 == null) {
            return null;
        }
        ResultSequence rhs = secondOperand.evaluate(context, false).atomize().checkType(exprInfo, "second argument to value comparison is not a single atomic value", SequenceType.atomicType(MinetraXQueryValueIf.ANY_TYPE, (short) 3), false);
        XQueryValue v2 = rhs.nextItem();
        if (v2 == null) {
            return null;
        }
        Collation collator = TypeConverter.getCollationByName(exprInfo, (String) null, context);
        return BooleanValue.valueOf(compareValues(context, comparisonType, v1, v2, collator, exprInfo));
    }

    /**
     * Compares two single atomic values. Untyped values (codes 347 and 351) are compared as strings
     * (318). XPTY0004 is raised when the left value cannot be compared with the right value's type
     * under this operator. A NaN operand only satisfies 'ne' and '!='. Date and time values where
     * only one side has a timezone are compared with the implicit timezone filled in.
     */
    public static boolean compareValues(QueryContext2 context, BinaryComparisonType binaryComparisonType, XQueryValue lhs, XQueryValue rhs, Collation collator, ExprInfo info) {
        if (lhs.getTypeCode() == MinetraXQueryValueIf.UNTYPED_ATOMIC || lhs.getTypeCode() == MinetraXQueryValueIf.UNTYPED) {
            lhs = CastExpr.castValue(lhs, MinetraXQueryValueIf.STRING, null, info);
        }
        if (rhs.getTypeCode() == MinetraXQueryValueIf.UNTYPED_ATOMIC || rhs.getTypeCode() == MinetraXQueryValueIf.UNTYPED) {
            rhs = CastExpr.castValue(rhs, MinetraXQueryValueIf.STRING, null, info);
        }
        if (!lhs.supportsComparison(binaryComparisonType, rhs.getDataModelType())) {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Comparison with operator " + binaryComparisonType.toString()
                    + " between " + lhs.getXQueryTypeName() + " and " + rhs.getXQueryTypeName() + " not allowed.");
        }
        if (lhs.isNumber() && lhs.toNumericValue().isNaN() || rhs.isNumber() && rhs.toNumericValue().isNaN()) {
            return binaryComparisonType == BinaryComparisonType.NE1 || binaryComparisonType == BinaryComparisonType.NE;
        }
        short type = lhs.getDataModelType();
        int cmp;
        if (context != null && type >= 337 && type <= 344 && type == rhs.getDataModelType()) {
            cmp = TypeConverter.compareDateTimes(context, info, lhs, rhs);
        } else {
            cmp = lhs.compareValues(rhs, collator);
        }
        return binaryComparisonType.compare(cmp);
    }

    @Override
    public SequenceType getSequenceType() {
        // Optional because an empty operand makes the result empty rather than false.
        return SequenceType.atomicType(MinetraXQueryValueIf.BOOLEAN, (short) 3);
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink sink) {
        sink.setAttribute("operator", comparisonType);
    }

    @Override
    public String getElementName() {
        return "comparison";
    }
}
