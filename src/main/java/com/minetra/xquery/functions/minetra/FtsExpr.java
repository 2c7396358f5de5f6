/*
 * Evaluates a full-text match as a boolean. The expression holds three sub-expressions: the items
 * to search, the query, and optional options. Each evaluation creates an FtsResult, which reads
 * the options once and then pairs every search item with every query item. Each pair goes to
 * matches, which turns the item into text and delegates to MinetraFts.executeFTS. The result is
 * true as soon as one pair matches.
 */
package com.minetra.xquery.functions.minetra;

import com.minetra.dom.DomNode;
import com.minetra.xquery.BooleanResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.MinetraFts;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Implements the MinetraFtsExpr
 */
public class FtsExpr extends XQueryExpr {
    /**
     * Items to search; each may be a node or an atomic value, and matches handles both.
     */
    private final XQueryExpr searchContextExpr;
    private final XQueryExpr queryExpr;
    /**
     * May be null, in which case a null options string is passed on.
     */
    private final XQueryExpr queryOptsExpr;

    public FtsExpr(final ExprInfo info, final XQueryExpr e1, final XQueryExpr e2, final XQueryExpr e3) {
        super(info);
        searchContextExpr = e1;
        queryExpr = e2;
        queryOptsExpr = e3;
    }

    @Override
    public XQueryResult createResult(final XQueryContext context, final boolean ordered) {
        return new FtsResult(info, context);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.atomicSingleType((short) 301);
    }

    /**
     * Match a query string against a context. Note: the context node is
     * converted to a string before performing the matching.
     *
     * @param v2 Query string.
     * @param options Options, or null.
     */
    public static boolean matches(final XQueryValueIf v1, final XQueryValueIf v2, final String analyzerClassName,
            final String conjunction, final String options,
            final XQueryContext context) {

        // Nodes are flattened to their string value, with attribute text included only when the
        // options ask for it; atomic values use their plain string form.
        final String text;
        if (v1.isNode()) {
            final boolean lookInAttributes = MinetraFts.optionsIncludeAttributes(options);
            text = ((DomNode) v1).asString(true, lookInAttributes);
        } else {
            text = v1.asString();
        }

        final String queryString = v2.asString();

        return MinetraFts.executeFTS(text, queryString, analyzerClassName, conjunction, options, context);
    }

    /**
     * The analyzer class and options are fixed when the result is created, while the conjunction
     * setting is looked up again on each call to getBooleanValue.
     */
    private class FtsResult extends BooleanResult {
        public FtsResult(final ExprInfo info, final XQueryContext context) {
            super(info, context);
            if (queryOptsExpr != null) {
                // Only the first value of the options expression is used; an empty options result
                // leaves options null.
                final XQueryResult optsRes = queryOptsExpr.createResult(context, true);
                final XQueryValueIf opts = optsRes.getValue();
                if(opts != null) {
                    options = opts.asString();
                } else {
                    options = null;
                }
            } else {
                options = null;
            }
        }

        private final String options;
        private final String analyzerClassName = FtsExpr.this.getSettings().lookup(context, Settings.Type.FTS_ANALYZER_CLASS);
        @Override
        public boolean getBooleanValue() {
            final String conjunction = FtsExpr.this.info.getSettings().lookup(context, Settings.Type.FTS_CONJUNCTION);
            // Existential nested loop: for search items [x, y] and queries [q1, q2], pairs are
            // tried as x-q1, x-q2, y-q1, y-q2, and the first match returns true. An empty sequence
            // on either side gives false.
            XQueryResult result1 = searchContextExpr.createResult(context, false);
            XQueryValueIf v1;
            XQueryValueIf v2;
            XQueryResult result2;
            while ((v1 = result1.getNext()) != null) {
                // A fresh query result is created for each search item, since the previous one was
                // read to its end or left partly read.
                result2 = queryExpr.createResult(context, false);
                while ((v2 = result2.getNext()) != null) {
                    if (FtsExpr.matches(v1, v2, analyzerClassName, conjunction, options, context)) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

    @Override
    public String getElementName() {
        return "minetra-fts";
    }
}
