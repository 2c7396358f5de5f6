/*
 * Implements a general comparison between two operand sequences as a lazily computed boolean. The
 * result is true if any left item paired with any right item satisfies the comparison type. The
 * inner evaluator walks the left sequence and, for each left item, evaluates the right operand
 * again. compareAtomic casts untyped items, checks that the pair is comparable, and maps the sign
 * from compareWith through the comparison type.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.BinaryComparisonType;
import com.minetra.xquery.BooleanValue;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprVisitor.AttributeWriter;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.NamespaceResolver.NamespaceScope;

public class ComparisonExpr extends com.minetra.xquery.BinaryExpr
{
    private final BinaryComparisonType comparisonType;
    private final NamespaceScope scope;

    public ComparisonExpr(ExprInfo railroadInfo, BinaryComparisonType binaryComparisonType, XQueryExpr split, XQueryExpr right, NamespaceScope scope)
    {
        super(railroadInfo, split, right);
        this.comparisonType = binaryComparisonType;
        this.scope = scope;
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered)
    {
        // No operand is evaluated here; the work happens when the returned value's boolean is
        // requested.
        return new ComparisonEvaluator(context);
    }

    @Override
    public SequenceType getStaticType()
    {
        return SequenceType.BOOLEAN_ONE;
    }

    private class ComparisonEvaluator extends BooleanValue
    {
        private final Collation collator;

        public ComparisonEvaluator(final XQueryContext context)
        {
            super(ComparisonExpr.this.exprInfo, context);
            // A null collation name is passed, so the collator is resolved through TypeConverter
            // and the context once per evaluator.
            collator = TypeConverter.getCollationByName(ComparisonExpr.this.exprInfo, (String)null, context);
        }

        private boolean compareItems(Item v1, Item v2)
        {
            return compareAtomic(comparisonType, v1, v2, collator, scope, ComparisonExpr.this.exprInfo);
        }

        @Override
        public boolean getBooleanValue()
        {
            // Stops at the first matching pair, and an empty left operand gives false without
            // evaluating the right.
            ResultSequence result1 = first.evaluate(dynamicContext, false).iterate();
            Item v1;
            while ((v1 = result1.nextItem()) != null) {
                if (compareWithRight(v1)) {
                    return true;
                }
            }
            return false;
        }

        private boolean compareWithRight(Item v1)
        {
            // The right operand is evaluated again for each left item: with left (1, 2, 3) and
            // right (3), it runs three times and matches on the third.
            ResultSequence result2 = second.evaluate(dynamicContext, false).iterate();
            Item v2;
            while ((v2 = result2.nextItem()) != null) {
                if (compareItems(v1, v2)) {
                    return true;
                }
            }
            return false;
        }

    }

    public static boolean compareAtomic(BinaryComparisonType binaryComparisonType, Item v1, Item v2, Collation collator, NamespaceScope scope, XQueryStackTraceElement info)
    {
        // For untyped items: if both are untyped, both are cast to type 318. If only v1 is untyped
        // and v2 is numeric, v1 is cast to 303. Otherwise v1 is cast to v2's dynamic type.
        if (v1.getDynamicType() == 347 || v1.getDynamicType() == 351) {
            // If the value of arg1 is any untyped atomic type, the
            // typed value of that value is cast to a given
            // atomic type as follows:
            // — If arg2 is numeric, cast arg1 to xs:double.
            // — If arg2 is any other type, cast arg1 to the dynamic type of arg2. For example, if arg2 is of type xs:date, cast arg1 to xs:date.
            if (v2.getDynamicType() == 347 || v2.getDynamicType() == 351) {
                v1 = CastExpr.castValue(v1, (short) 318, scope, info);
                v2 = CastExpr.castValue(v2, (short) 318, scope, info);
            }
            else if (v2.isNumber()) {
                v1 = CastExpr.castValue(v1, (short) 303, scope, info);
            }
            else {
                v1 = CastExpr.castValue(v1, v2.getDynamicType(), scope, info);
            }
        }
        else if (v2.getDynamicType() == 347 || v2.getDynamicType() == 351) {
            // If the value of arg2 is any untyped atomic type, convert the value of arg2 to the dynamic type of arg1
            if (v1.isNumber()) {
                v2 = CastExpr.castValue(v2, (short) 303, scope, info);
            }
            else {
                v2 = CastExpr.castValue(v2, v1.getDynamicType(), scope, info);
            }
        }
        // Comparability is checked after the casts, so an untyped item that was converted to a
        // matching type passes, while a string against a number raises XPTY0004.
        if (!v1.isComparable(binaryComparisonType, v2.getPrimitiveType())) {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Comparison with operator " + binaryComparisonType.toString() + " between " + v1.getXQueryTypeName() + " and " + v2.getXQueryTypeName() + " not allowed.");
        }
        int cmp = v1.compareWith(v2, collator);
        // compareWith yields a signed ordering, and the comparison type turns that sign into the
        // boolean for its operator.
        return binaryComparisonType.compare(cmp);
    }

    @Override
    public String getElementName()
    {
        return "comparison";
    }

    @Override
    public void accept(final AttributeWriter visitor)
    {
        super.accept(visitor);
        // The operator is written as an extra attribute after the attributes from the base class.
        visitor.writeAttribute("operator", comparisonType);
    }

}
