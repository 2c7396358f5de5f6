/*
 * Evaluates a boolean full-text test that is true when any item of the search expression matches
 * any item of the query expression. evaluateSequence returns a FullTextSearchIterator. On
 * construction it reads the optional options string and the analyzer class setting, and
 * getBooleanValue compares every text/query pair through the static matches method. matches turns
 * both items into strings and hands them to FullTextMatcher with the analyzer, conjunction and
 * options.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomNode;
import com.minetra.xquery.BooleanValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.FullTextMatcher;
import com.minetra.xquery.parser.Settings;

public class FullTextSearchExpr extends XQueryExpr {

    /**
     * Expressions for the text to search and the query terms, plus an optional options expression
     * that may be null.
     */
    private final XQueryExpr searchExpr;
    private final XQueryExpr queryExpr;
    private final XQueryExpr optionsExpr;

    public FullTextSearchExpr(ExprInfo info, XQueryExpr searchExpr, XQueryExpr queryExpr, XQueryExpr optionsExpr) {
        super(info);
        this.searchExpr = searchExpr;
        this.queryExpr = queryExpr;
        this.optionsExpr = optionsExpr;
    }

    @Override
    public ResultSequence evaluateSequence(XQueryContext context, boolean ordered) {
        return new FullTextSearchIterator(exprInfo, context);
    }
   
    private class FullTextSearchIterator extends BooleanValue {

        private ResultSequence textIter;
        private ResultSequence queryIter;

        public FullTextSearchIterator(ExprInfo info, XQueryContext context) {
            super(info, context);
            // Only the first item of the options expression is used, in its string form. A missing
            // expression or an empty result leaves options null.
            if (optionsExpr != null) {
            	ResultSequence optsRes = optionsExpr.evaluateSequence(context, true);
            	Item opts = optsRes.getFirstItem();
            	if (opts != null) {
            		options = opts.toString();
            	} else {
            		options = null;
            	}
            } else {
            	options = null;
            }
        }

        /**
         * Field initializers run after super(...) and before the constructor body, so the analyzer
         * setting is read once per iterator, using the queryContext already set by super.
         */
        private final String analyzerClassName = FullTextSearchExpr.this.getSettings().getSetting(queryContext, Settings.Type.FTS_ANALYZER_CLASS);
        private final String options;
        
        @Override
        public boolean getBooleanValue() {
            // The conjunction setting is read again on every evaluation rather than stored with
            // the iterator.
            String conjunction = FullTextSearchExpr.this.exprInfo.getExprSettings().getSetting(queryContext, Settings.Type.FTS_CONJUNCTION);
            textIter = searchExpr.evaluateSequence(queryContext, false);
            for (Item textItem; (textItem = textIter.nextItem()) != null;) {
                // The query expression is evaluated afresh for each text item, so each text item
                // is compared with the full query sequence. The first matching pair returns true
                // and stops further evaluation.
                queryIter = queryExpr.evaluateSequence(queryContext, false);
                for (Item queryItem; (queryItem = queryIter.nextItem()) != null;) {
                    if (FullTextSearchExpr.matches(textItem, queryItem, analyzerClassName, conjunction, options, queryContext)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
    
    /**
     * Node items are turned into text with asString(true, lookInAttributes), where the options
     * decide whether attribute values are included. Atomic items use their plain string value.
     */
    public static boolean matches(Item textItem, Item queryItem, String analyzerClassName, String conjunction, String options, XQueryContext context) {
        String text;
        if (textItem.isNode()) {
            boolean lookInAttributes = FullTextMatcher.lookInAttributes(options);
            text = ((DomNode)textItem).asString(true, lookInAttributes);
        } else {
            text = textItem.asString();
        }
        String queryString = queryItem.asString();
        return FullTextMatcher.matchesText(text, queryString, analyzerClassName, conjunction, options, context);
    }
    
    @Override
    public SequenceType getStaticType() {
        return SequenceType.atomicSingleType((short) 301);
    }

    @Override
    public String getElementName() {
        return "minetra-fts";
    }
}
