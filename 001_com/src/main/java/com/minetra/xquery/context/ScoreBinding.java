/*
 * Binds one double: the mean score of the items an expression yields, computed on first request
 * and then cached.
 */
package com.minetra.xquery.context;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.DoubleValue;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryExpr;

/**
 * Produce the average score of the items of an expression.
 *
 */
public class ScoreBinding extends SingleValueBinding implements Cloneable {
    private final XQueryExpr expr;
    private final XQueryContext context;
    private Item score;

    public ScoreBinding(XQueryExpr expr, XQueryContext context) {
        this.expr = expr;
        this.context = context;
    }

    @Override
    protected Item createValue() {
        // Cached after the first call, so the expression is evaluated at most once per instance.
        if (score == null) {
            ResultSequence result = expr.evaluate(context, false);
            double total = 0;
            Item v;
            int n = 0;
            while ((v = result.nextItem()) != null) {
                total += v.getScore();
                n += 1;
            }
            // With no items the total stays 0 and the result is 0.0; with scores 0.5 and 1.5,
            // total 2.0 divided by n 2 gives 1.0.
            if (n > 0) {
                total /= n;
            }
            score = new DoubleValue(total);
        }
        return score;
    }

    @Override
    public Binding copyForSession(Session session) {
        try {
            // The field-by-field clone shares the expression, context and any already cached score
            // with the original.
            ScoreBinding binding = (ScoreBinding) clone();
            return binding;
        } catch (CloneNotSupportedException e) {
            throw new MinetraException(2, e);
        }
    }
}
