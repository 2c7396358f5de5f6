/*
 * Evaluates a value comparison: each operand is atomized and checked to hold at most one item, and
 * the two values are compared under the operator fixed at construction. The result is a boolean
 * value, or no value when either side is empty. The right operand is evaluated only after the left
 * has produced a value. The static compare casts operands of type 347 or 351 to type 318 on each
 * side separately, checks that the operator applies to the pair, gives NaN its own answer, and
 * otherwise maps the collator ordering to a boolean.
 */
package com.minetra.xquery.comparison;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

public class ValueCompExpr extends BinaryExpr {

    private final ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType;

    public ValueCompExpr(ExprInfo info,
                         ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType,
                         XQueryExpr left, XQueryExpr right) {
        super(info, left, right);
        this.binaryComparisonType = binaryComparisonType;
    }

    @Override
    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new ValueCompResult(context);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.BOOLEAN_ONE;
    }

    private class ValueCompResult extends SimpleResult {

        private final StringCollator collator;

        /**
         * Overwritten on each getValue call with the latest operand results.
         */
        private XQueryResult result1, result2;

        public ValueCompResult(XQueryContext context) {
            super(ValueCompExpr.this.info, context);
            collator = XQueryUtil.getCollator(ValueCompExpr.this.info, (String) null, context);
        }

        @Override
        public XQueryValueIf getValue() {
            // The type check passes the message below and the optional-item type ITEM_OPTIONAL, so
            // one item or none gets through.
            result1 = expr1.createResult(context, false).atomize().assertType(ValueCompExpr.this.info, "first argument to value comparison is not a single atomic value", SequenceType.ITEM_OPTIONAL, false);
            XQueryValueIf v1 = result1.getNext();
            if (v1 == null) {
                return null;
            }

            result2 = expr2.createResult(context, false).atomize().assertType(ValueCompExpr.this.info, "second argument to value comparison is not a single atomic value", SequenceType.ITEM_OPTIONAL, false);
            XQueryValueIf v2 = result2.getNext();
            if (v2 == null) {
                return null;
            }
            // The primitive result is wrapped as a boolean value.
            return XQueryBooleanValue.getBooleanValue(ValueCompExpr.compare(binaryComparisonType, v1, v2, collator, ValueCompExpr.this.info));
        }

    }

    public static boolean compare(ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType,
                                  XQueryValueIf lhs,
                                  XQueryValueIf rhs,
                                  StringCollator collator,
                                  XQueryStackTraceElement info) {

        // there is really no good way to deal with 'untyped' values. we need to determine whether they are
        // numbers, booleans or strings in order to execute the correct comparisons; we just cast to string
        // for simplicity

        if (lhs.getActualType() == 347 || lhs.getActualType() == 351) {
            // Unlike the general comparison, nothing is cast toward the other side's type: untyped
            // 10 against integer 9 becomes a value of type 318 and must then pass isComparableTo
            // against the integer's base type. No namespace scope is passed to the cast.
            lhs = CastExpr.getValue(lhs, (short) 318, null, info);
        }

        if (rhs.getActualType() == 347 || rhs.getActualType() == 351) {
            rhs = CastExpr.getValue(rhs, (short) 318, null, info);
        }

        if (!lhs.isComparableTo(binaryComparisonType, rhs.getBaseType())) {
            throw new MinetraXQueryTypeException(info, "XPTY0004",
                    "Comparison with operator " + binaryComparisonType.toString()
                            + " between " + lhs.getXQueryTypeName() + " and " + rhs.getXQueryTypeName()
                            + " not allowed.");
        }

        // A NaN on either side makes every operator false except NE1, which is true, so NaN
        // compared with NaN under NE1 gives true. The ordering int is never computed in that case.
        if ((lhs.isNumber() && lhs.asNumber().isNaN()) || (rhs.isNumber() && rhs.asNumber().isNaN())) {
            return binaryComparisonType == ExternallyOptimizableConditionIf.BinaryComparisonType.NE1;
        }

        int cmp = lhs.compare(rhs, collator);
        return binaryComparisonType.compare(cmp);
    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
        super.addAttributes(visitor);
        // The operator is recorded as an attribute next to the operands when the expression tree
        // is visited.
        visitor.addAttribute("operator", binaryComparisonType);
    }

    @Override
    public String getElementName() {
        return "comparison";
    }


}
