/*
 * Evaluates a full-text contains test by building one query from the selection and its options,
 * then walking the items of the searched expression and answering true at the first item whose
 * text the query matches. The analyzer, similarity and thesaurus class names are looked up from
 * the settings once, when the object is created. On each evaluation those classes are instantiated
 * through the session. The query's terms are recorded in the context before any item is searched.
 */
package com.minetra.xquery.fts.xqft;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.xquery.BooleanExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.FullTextTerms;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.search.MinetraFts;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.similarities.Similarity;

/**
 * Expression which evaluates to true if the first part matches the contains query and false otherwise.
 */
public class FtContainsExpr extends BooleanExpr {

    private final XQueryExpr expr;
    private final FtSelection selectionQuery;
    private final XqftOptions initialOptions;

    /**
     * These lookups pass a null context, so only context-independent settings apply. A null class
     * name makes MinetraFts fall back to its default for that component.
     */
    private final String analyzerClassName = getSettings().lookup(null, Settings.Type.FTS_ANALYZER_CLASS);
    private final String similarityClassName = getSettings().lookup(null, Settings.Type.FTS_SIMILARITY_CLASS);
    private final String thesaurusClassName = getSettings().lookup(null, Settings.Type.FTS_THESAURUS_CLASS);

    public FtContainsExpr(ExprInfo info, XQueryExpr expr, FtSelection s, final XqftOptions initialOptions) {
        super(info);
        this.expr = expr;
        selectionQuery = s;
        this.initialOptions = initialOptions;
    }

    /**
     * Node items are converted through asString(true, false) and other values through asString().
     * The result is the score from executeFTS, where -1 means the text does not contain the query.
     */
    public static double matches(XQueryValueIf v1, Query q, Analyzer analyzer) {
        final String text;
        if (v1.isNode()) {
            text = ((DomNode) v1).asString(true, false);
        } else {
            text = v1.asString();
        }

        return MinetraFts.executeFTS(text, q, analyzer);
    }

    /**
     * The query is built, its terms recorded and its scoring set up once, before the loop, and the
     * same query is then reused for every item. The loop stops at the first match. An empty
     * sequence yields false without any search, but the terms are still recorded.
     */
    protected boolean getBooleanValue(final XQueryContext context) {
        final XQueryResult resultWhereToSearch = expr.createResult(context, false);

        final Analyzer analyzer = MinetraFts.getAnalyzer(null, analyzerClassName, null, context.getSession());
		final Similarity similarity = MinetraFts.getSimilarity(context.getSession(), similarityClassName);
        final boolean ignoreEmptyClauses = getIgnoreEmptyClausesOption(expr.getSettings(), context);
        final MinetraThesaurusHandlerIf thesaurusHandler = MinetraFts.getThesaurusHandler(context.getSession(), thesaurusClassName);
        // The thesaurus handler may be null when no thesaurus class is configured.
        final Query q = selectionQuery.getFtQuery(context, analyzer, thesaurusHandler, initialOptions, ignoreEmptyClauses);

        final FullTextTerms terms = new FullTextTerms();
        // Terms are collected starting at position 0, and the tokens are handed to the context for
        // later use.
        q.getTerms(terms, 0);
        context.addFullTextSearchTokens(terms.getTerms());

        q.setNeedScore(context.getRequiredScore());
        q.setSimilarity(similarity);

        XQueryValueIf v;
        while ((v = resultWhereToSearch.getNext()) != null) {
            // -1 is the no-match sentinel; any other score, including 0, counts as a match.
            if (matches(v, q, analyzer) != -1d) {
                return true;
            }
        }

        return false;
    }

    public String getElementName() {
        return "ftcontains";
    }

    /**
     * An absent setting gives false. A value that XQueryUtil.parseBoolean rejects is rethrown as
     * an error that names the option as prefix:localPart together with the offending value.
     */
    public static boolean getIgnoreEmptyClausesOption(final Settings.Setting setting, final XQueryContext context) {
        final String ignoreEmptyClauses = setting.lookup(context, Settings.Type.IGNORE_EMPTY_FULL_TEXT_CLAUSES);
        boolean ignoreEmptyClausesOption = false;
        try {
            if (ignoreEmptyClauses != null) {
                ignoreEmptyClausesOption = XQueryUtil.parseBoolean(ignoreEmptyClauses);
            }
        } catch (final MinetraXQueryTypeException e) {
            throw new MinetraXQueryErrorException(null, null, "Illegal value for option " + MinetraXQueryQueryIf.MINETRA_IGNORE_EMPTY_FULL_TEXT_CLAUSES.getPrefix() + ":"
                    + MinetraXQueryQueryIf.MINETRA_IGNORE_EMPTY_FULL_TEXT_CLAUSES.getLocalPart() + ", expected a boolean, but was " + ignoreEmptyClauses);
        }
        return ignoreEmptyClausesOption;
    }

}
