/*
 * Evaluates a general comparison: the result is true when any atomized left item compares true
 * with any atomized right item under the operator fixed at construction. The left sequence is
 * scanned lazily, and for each left item the right operand is evaluated again and scanned until a
 * match, so evaluation stops at the first true pair and an empty side gives false. The collator is
 * fetched once per result from the context with a null collation name. The static compare casts
 * untyped operands toward the other side's type, checks that the operator applies, and maps the
 * ordering to a boolean.
 */
package com.minetra.xquery.comparison;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.BooleanResult;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.NamespaceTable;
import com.minetra.xquery.types.XQueryValueIf;

public class ComparisonExpr extends BinaryExpr {

    private final ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType;
    /**
     * Namespace scope passed to CastExpr whenever an untyped operand is cast.
     */
    private final NamespaceTable.Scope scope;

    public ComparisonExpr(ExprInfo info,
                          ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType,
                          XQueryExpr leftOperand,
                          XQueryExpr rightOperand,
                          NamespaceTable.Scope scope) {
        super(info, leftOperand, rightOperand);
        this.binaryComparisonType = binaryComparisonType;
        this.scope = scope;
    }

    @Override
    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new ComparisonResult(context);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.BOOLEAN_ONE;
    }

    private class ComparisonResult extends BooleanResult {

        private final StringCollator collator;

        public ComparisonResult(XQueryContext context) {
            super(ComparisonExpr.this.info, context);
            // Fetched once per result, so every left and right pair is compared under the same
            // collator.
            collator = XQueryUtil.getCollator(ComparisonExpr.this.info, (String) null, context);
        }

        private boolean compare(XQueryValueIf v1, XQueryValueIf v2) {
            return ComparisonExpr.compare(binaryComparisonType, v1, v2, collator, scope, ComparisonExpr.this.info);
        }

        @Override
        public boolean getBooleanValue() {
            XQueryResult result1 = expr1.createResult(context, false).atomize();
            XQueryValueIf v1;
            // For (1, 2) = (2, 3) the pair 1, 2 fails, then 2 is tried against 2 and true is
            // returned; the right operand is re-evaluated once per left item, so the cost can
            // reach n times m comparisons.
            while ((v1 = result1.getNext()) != null) {
                if (compareTo(v1)) {
                    return true;
                }
            }
            return false;
        }

        private boolean compareTo(XQueryValueIf v1) {
            // A new right result is created on each call because getNext consumes a result, and a
            // fresh one starts again from the first item.
            XQueryResult result2 = expr2.createResult(context, false).atomize();
            XQueryValueIf v2;
            while ((v2 = result2.getNext()) != null) {
                if (compare(v1, v2)) {
                    return true;
                }
            }
            return false;
        }

    }

    public static boolean compare(ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType,
                                  XQueryValueIf v1, XQueryValueIf v2, StringCollator collator,
                                  NamespaceTable.Scope scope, XQueryStackTraceElement info) {

        // untyped/anyURI operands are cast to the type of the other operand (double for numbers),
        // or both to string when both are untyped/anyURI
        if (v1.getActualType() == 347 || v1.getActualType() == 351) {
            // Only the first untyped-kind operand found is decided here: an untyped left value
            // against integer 5 is cast to type 303, against any other non-number to that value's
            // actual type, and against another untyped value both become type 318.
            if (v2.getActualType() == 347 || v2.getActualType() == 351) {
                v1 = CastExpr.getValue(v1, (short) 318, scope, info);
                v2 = CastExpr.getValue(v2, (short) 318, scope, info);
            } else if (v2.isNumber()) {
                v1 = CastExpr.getValue(v1, (short) 303, scope, info);
            } else {
                v1 = CastExpr.getValue(v1, v2.getActualType(), scope, info);
            }

        } else if (v2.getActualType() == 347 || v2.getActualType() == 351) {
            if (v1.isNumber()) {
                v2 = CastExpr.getValue(v2, (short) 303, scope, info);
            } else {
                v2 = CastExpr.getValue(v2, v1.getActualType(), scope, info);
            }
        }
        // casting done for the general comparison. the rest of the stuff is the same for 'value' comparison

        if (!v1.isComparableTo(binaryComparisonType, v2.getBaseType())) {
            // Raised after any casting when the left value does not accept this operator against
            // the right value's base type.
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Comparison with operator " + binaryComparisonType.toString() + " between " + v1.getXQueryTypeName() + " and " + v2.getXQueryTypeName() + " not allowed.");
        }

        // The ordering int is computed under the collator, and the operator object turns it into
        // the boolean result.
        int cmp = v1.compare(v2, collator);
        return binaryComparisonType.compare(cmp);
    }

    @Override
    public String getElementName() {
        return "comparison";
    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
        super.addAttributes(visitor);
        // The operator is recorded as an attribute next to the operands when the expression tree
        // is visited.
        visitor.addAttribute("operator", binaryComparisonType);
    }
}
