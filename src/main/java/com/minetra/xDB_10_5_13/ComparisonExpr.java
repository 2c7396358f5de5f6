/*
 * Evaluates a general comparison as a boolean: both operands are atomized, and the result is true
 * as soon as any left item and any right item satisfy the operator. ComparisonSequence searches
 * the pairs lazily with a collation fetched from ConfigFactory for the context, and hands each
 * pair to the static compareValues. compareValues casts the two values toward a common type,
 * rejects pairs that cannot be compared with XPTY0004, and turns a three-way result into the
 * operator's boolean.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.xDB_10_5_11.Collation;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.BinaryComparisonType;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.BooleanEvaluation;
import com.minetra.xquery.ConfigFactory;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.ValueCaster;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ExprContext;
import com.minetra.xquery.parser.scope.Scope;
import com.minetra.xquery.ExprVisitor;

public class ComparisonExpr extends BinaryExpr {
    private final BinaryComparisonType comparisonType;
    private final Scope scope;

    public ComparisonExpr(ExprInfo exprInfo, BinaryComparisonType comparisonType, XQueryExpr operand0, XQueryExpr operand1, Scope scope) {
        super(exprInfo, operand0, operand1);
        this.comparisonType = comparisonType;
        this.scope = scope;
    }

    @Override
    public ResultSequence evaluate(final ExprContext context, boolean ordered) {
        return new ComparisonSequence(context);
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.BOOLEAN_ONE;
    }

    /**
     * Created per evaluate call; the collation is looked up once in the constructor and used for
     * every pair.
     */
    private class ComparisonSequence extends BooleanEvaluation {
        private final Collation collator;

        public ComparisonSequence(ExprContext context) {
            super(ComparisonExpr.this.exprInfo, context);
            collator = ConfigFactory.getCollation((XQueryStackTraceElement) ComparisonExpr.this.exprInfo, (String) null, context);
        }

        private boolean compareItems(final AtomicValue arg0, final AtomicValue arg1) {
            return ComparisonExpr.compareValues(dynamicContext, comparisonType, arg0, arg1, collator, scope, ComparisonExpr.this.exprInfo);
        }

        @Override
        public boolean getBooleanValue() {
            // An empty left sequence yields false, and the loop stops at the first left item that
            // finds a match.
            final ResultSequence sequence0 = ComparisonExpr.this.leftExpr.evaluate(dynamicContext, false).atomize();

            AtomicValue t;
            while ((t = sequence0.nextItem()) != null) {
                if (matchesAnyRight(t)) {
                    return true;
                }
            }
            return false;
        }

        private boolean matchesAnyRight(final AtomicValue arg0) {
            // The right operand is evaluated anew for each left item, so m left and n right items
            // can cost m times n comparisons; an empty right sequence makes every call false.
            final ResultSequence sequence1 = ComparisonExpr.this.rightExpr.evaluate(dynamicContext, false).atomize();
            AtomicValue t;
            while ((t = sequence1.nextItem()) != null) {
                if (compareItems(arg0, t)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean compareValues(final ExprContext ec, final BinaryComparisonType compType, final AtomicValue arg0, final AtomicValue arg1, final Collation collation,
                                        final Scope scope, final ExprInfo exprInfo) {
        AtomicValue value0 = arg0;
        AtomicValue value1 = arg1;
        // If the left value has either base type code tested here, it is cast to suit the right:
        // to the same target as the right when both have such codes, to the numeric target when
        // the right is a number, otherwise to the right's base type.
        if (value0.getBaseTypeCode() == 347
                || value0.getBaseTypeCode() == 351) {
            if (value1.getBaseTypeCode() == 347
                    || value1.getBaseTypeCode() == 351) {
                // two untyped atomics are compared as strings
                value0 = ValueCaster.cast(value0, (short) 318, scope,
                        exprInfo);
                value1 = ValueCaster.cast(value1, (short) 318, scope,
                        exprInfo);
            } else {
                if (value1.isNumber()) {
                    value0 = ValueCaster.cast(value0, (short) 303, scope, exprInfo);
                } else {
                    value0 = ValueCaster.cast(value0, value1.getBaseTypeCode(), scope, exprInfo);
                }
            }
        } else if (value1.getBaseTypeCode() == 347
                || value1.getBaseTypeCode() == 351) {
            if (value0.isNumber()) {
                // untyped values are cast to doubles when compared with a
                // number
                value1 = ValueCaster.cast(value1, (short) 303, scope,
                        exprInfo);
            } else {
                value1 = ValueCaster.cast(value1, value0.getBaseTypeCode(), scope, exprInfo);
            }
        }

        // Checked after casting, so the test sees the converted types; the operator and both type
        // names go into the message.
        if (!value0.supportsComparison(compType, value1.getTypeCode())) {
            throw new MinetraXQueryTypeException(exprInfo,
                    "XPTY0004", "Comparison"
                    + " with operator " + compType.toString()
                    + " between " + value0.getXQueryTypeName() + " and "
                    + value1.getXQueryTypeName() + " not allowed.");
        }

        int result;

        // Such values are compared through ConfigFactory with the dynamic context instead of the
        // collation.
        if (value0.needsContextComparison()) {
            result = ConfigFactory.compareInContext(ec, exprInfo, value0, value1);
        } else {
            result = value0.compareTo(value1, collation);
        }

        // result follows the compareTo convention of negative, zero or positive, which compType
        // turns into the operator's truth value.
        return compType.compare(result);
    }


    @Override
    public String getElementName() {
        return "comparison";
    }


    @Override
    public void accept(ExprVisitor visitor) {
        super.accept(visitor);
        visitor.addAttribute("operator", comparisonType);
    }
}
