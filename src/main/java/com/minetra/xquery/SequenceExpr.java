/*
 * Models the comma operator, which concatenates the items of its inner expressions in order.
 * evaluate returns a SequenceIterator that evaluates each inner expression only when the previous
 * one runs dry. getCount adds up the inner counts, and getSequenceType folds the inner sequence
 * types into one.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

/**
 * Class for the ',' operator.
 * 
 * It concatenates the results of its inner expressions.
 */
public class SequenceExpr extends XQueryExpr {

    private final XQueryExpr[] expressions;

    public SequenceExpr(ExprInfo info, XQueryExpr[] e) {
        super(info);
        expressions = e;
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        // A single expression is returned directly, so its own result and flags are kept.
        if (expressions.length == 1) {
            return expressions[0].evaluate(context, ordered);
        }
        return new SequenceIterator(exprInfo, context, expressions, ordered);
    }

    /**
     * Returns the sum of the counts of the inner expressions.
     */
    @Override
    public long getCount(QueryContext2 context) {
        // Example: inner counts 2, 0 and 3 give 5.
        long total = 0;
        for (XQueryExpr expr : expressions) {
            total += expr.getCount(context);
        }
        return total;
    }

    @Override
    public SequenceType getSequenceType() {
        int i = 0;
        // Requires at least one expression, since the first type is read without a length check.
        SequenceType t = expressions[i++].getSequenceType();
        while (i < expressions.length) {
            SequenceType nextType = expressions[i++].getSequenceType();
            // The schema type of each later expression is given to withSchemaType in turn, from
            // left to right, starting from the first expression's type.
            t = t.withSchemaType(nextType.getSchemaType());
            // Any inner cardinality other than 4 (empty sequence) makes more items possible.
            if (nextType.getCardinality() != 4) {
                t = t.withMultiplicity(true);
            }
        }
        return t;
    }

    @Override
    public String getElementName() {
        return "sequence";
    }

    /**
     * Result that concatenates the results of the given expressions, each evaluated only when the
     * previous one is exhausted.
     */
    public static class SequenceIterator extends ResultSequence {

        private final XQueryExpr[] expr;
        private final boolean ordered;
        /**
         * Index of the inner expression being read; once it reaches expr.length, every later call
         * returns null without evaluating anything.
         */
        private int current;
        /**
         * Result of expr[current], or null while that expression has not been evaluated yet.
         */
        private ResultSequence result;

        public SequenceIterator(ExprInfo info, QueryContext2 context, XQueryExpr[] e, boolean ordered) {
            super(info, context);
            this.expr = e;
            this.ordered = ordered;
        }

        @Override
        public XQueryValue nextItem() {
            while (current < expr.length) {
                if (result == null) {
                    result = expr[current].evaluate(context, ordered);
                }
                XQueryValue value = result.nextItem();
                if (value != null) {
                    return value;
                }
                // A null item ends the current inner result, and clearing it makes the loop
                // evaluate the next expression, so an empty inner sequence is skipped. Example:
                // inner results (a), () and (b, c) yield a, b, c.
                result = null;
                current++;
            }
            return null;
        }

        @Override
        public int getFlags() {
            // No attribute is known to be set for every item of a concatenation.
            return 0;
        }
    }
}
