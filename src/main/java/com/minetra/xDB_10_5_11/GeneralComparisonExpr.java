/*
 * Implements XQuery general comparisons. evaluate returns a lazy boolean; when its value is asked
 * for, both operands are atomized and item pairs are tested until one matches. Each pair goes
 * through compareValues, which casts untyped values to a common type. It then hands the pair to
 * ValueComparisonExpr.compareValues together with one collation looked up per evaluation. The
 * operator and the prefix scope are fixed at construction, and the scope is passed on to the
 * casts.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.BinaryComparisonType;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.BooleanIterator;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.NamespaceContext2;

/**
 * General comparison (=, !=, <, <=, >, >=): true if any item on the left compares true with any
 * item on the right.
 */
public class GeneralComparisonExpr extends BinaryExpr {
    private final BinaryComparisonType comparisonType;
    /**
     * Handed to every cast in compareValues.
     */
    private final NamespaceContext2.PrefixScope scope;

    public GeneralComparisonExpr(ExprInfo exprInfo, BinaryComparisonType comparisonType, XQueryExpr operand0, XQueryExpr operand1, NamespaceContext2.PrefixScope scope) {
        super(exprInfo, operand0, operand1);
        this.comparisonType = comparisonType;
        this.scope = scope;
    }

    @Override
    public ResultSequence evaluate(final QueryContext2 context, boolean ordered) {
        return new BooleanIterator(exprInfo, context) {
            /**
             * If either side is empty the result is false. The right operand is evaluated again
             * for every left item, and the loop stops at the first matching pair.
             */
            @Override
            public boolean getBooleanValue() {
                // Looked up once per evaluation and reused for every pair. The null name means no
                // collation named by the expression is asked for.
                final Collation collator = TypeConverter.getCollationByName(exprInfo, (String) null, context);
                // Read only once; atomizing turns nodes into their typed values before any
                // comparison.
                final ResultSequence left = firstOperand.evaluate(context, false).atomize();
                XQueryValue v0;
                while ((v0 = left.nextItem()) != null) {
                    // With 3 left items and 4 right items that never match, this gives 3
                    // evaluations of the right operand and 12 comparisons.
                    final ResultSequence right = secondOperand.evaluate(context, false).atomize();
                    XQueryValue v1;
                    while ((v1 = right.nextItem()) != null) {
                        if (compareValues(context, comparisonType, v0, v1, collator, scope, exprInfo)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    /**
     * Brings both values to a common type and compares them: two untyped values (codes 347 and
     * 351) as strings, an untyped value facing a number as a double, and an untyped value facing
     * any other value as that value's type. The rest is the value comparison.
     */
    public static boolean compareValues(QueryContext2 context, BinaryComparisonType compType, XQueryValue arg0, XQueryValue arg1, Collation collation,
            NamespaceContext2.PrefixScope scope, ExprInfo exprInfo) {
        XQueryValue value0 = arg0;
        XQueryValue value1 = arg1;
        boolean untyped0 = value0.getTypeCode() == MinetraXQueryValueIf.UNTYPED_ATOMIC || value0.getTypeCode() == MinetraXQueryValueIf.UNTYPED;
        boolean untyped1 = value1.getTypeCode() == MinetraXQueryValueIf.UNTYPED_ATOMIC || value1.getTypeCode() == MinetraXQueryValueIf.UNTYPED;
        // Untyped "10" against untyped "9" is compared as strings, so "10" < "9" is true.
        if (untyped0 && untyped1) {
            value0 = CastExpr.castValue(value0, MinetraXQueryValueIf.STRING, scope, exprInfo);
            value1 = CastExpr.castValue(value1, MinetraXQueryValueIf.STRING, scope, exprInfo);
        } else if (untyped0) {
            // Untyped "10" against the integer 9 is cast to the double 10.0, so "10" > 9 is true.
            // Against a non-numeric value, the untyped value is cast to that value's own data
            // model type.
            value0 = CastExpr.castValue(value0, value1.isNumber() ? MinetraXQueryValueIf.DOUBLE : value1.getDataModelType(), scope, exprInfo);
        } else if (untyped1) {
            value1 = CastExpr.castValue(value1, value0.isNumber() ? MinetraXQueryValueIf.DOUBLE : value0.getDataModelType(), scope, exprInfo);
        }
        // Two typed values reach this call unchanged.
        return ValueComparisonExpr.compareValues(context, compType, value0, value1, collation, exprInfo);
    }

    @Override
    public SequenceType getSequenceType() {
        // Always exactly one boolean, even when an operand is empty.
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink sink) {
        // Shows the operator in the query plan output.
        sink.setAttribute("operator", comparisonType);
    }

    @Override
    public String getElementName() {
        return "comparison";
    }
}
