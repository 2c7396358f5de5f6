package com.minetra.xquery.fts.xqft;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.CompoundExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.search.FullTextSearchUtil;
import com.minetra.xquery.fts.search.FullTextTermCollector;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.parser.Settings;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.similarities.Similarity;

/**
 * This class represents the <b><i>ftcontains</i></b> expression
 * in the Full Text Search option <br>
 */

public class FtContainsExpr extends CompoundExpr {

    /**
     * This is the invoker, the expression to search in
     */
    private final XQueryExpr searchExpr;

    private final Selection selection;

    /**
     * Options given as filters before ftcontains keyword
     */
    private final XqftOptions options;

    /**
     * Field initializers run after super(info), so the settings are read once when this expression
     * is constructed.
     */
    private final String analyzerClassName = getSettings().getString(null, Settings.Type.FTS_ANALYZER_CLASS);

    private final String similarityClassName = getSettings().getString(null, Settings.Type.FTS_SIMILARITY_CLASS);

    private final String thesaurusClassName = getSettings().getString(null, Settings.Type.FTS_THESAURUS_CLASS);

    /**
     * Constructor
     *
     * @param info          -
     * @param searchExpr    - the expression to search in
     * @param selection     - search terms
     * @param initialOptions - Options given as filters before ftcontains keyword
     */
    public FtContainsExpr(ExprInfo info, XQueryExpr searchExpr, Selection selection, XqftOptions initialOptions) {
        super(info);
        this.searchExpr = searchExpr;
        this.selection = selection;
        this.options = initialOptions;
    }


    /**
     * Scores a result sequence item; -1.0 means no match.
     *
     * @param item     a result sequence item
     * @param query    the full text query
     * @param analyzer an analyzer
     * @return the score
     */
    public static double scoreItem(XQueryValue item, Query query, Analyzer analyzer) {
        // Nodes are scored on the text returned by getText(true, false); all other items are
        // scored on their string value.
        String text;
        if (item.isNode()) {
            text = ((DomNode) item).asString(true, false);
        } else {
            text = item.asString();
        }
        return FullTextSearchUtil.scoreText(text, query, analyzer);
    }

    /**
     * Evaluates if any item of the searched expression matches the full text query.
     *
     * @param context the context
     * @return true if an item of the searched expression is scored with a value other than -1.0
     */
    @Override
    protected boolean effectiveBoolean(QueryContext2 context) {
        ResultSequence resultWhereToSearch = searchExpr.evaluate(context, false);

        Analyzer analyzer = FullTextSearchUtil.resolveAnalyzer(null, analyzerClassName, null, context.getSession());
        Similarity similarity = FullTextSearchUtil.resolveSimilarity(context.getSession(), similarityClassName);
        // The ignore-empty setting is read from the searched expression's settings, not this
        // expression's.
        boolean ignoreEmptyClauses = isIgnoreEmptyClauses(searchExpr.getSettings(), context);
        MinetraThesaurusHandlerIf thesaurusHandler = FullTextSearchUtil.resolveThesaurus(context.getSession(), thesaurusClassName);

        // The query is rebuilt on every call, starting from the options given before the
        // ftcontains keyword.
        Query q = selection.evaluate(context, analyzer, thesaurusHandler, options, ignoreEmptyClauses);

        /* collect the search terms */
        FullTextTermCollector terms = new FullTextTermCollector();
        // Terms are recorded in the context before any scoring, so they are added even when no
        // item matches.
        q.addTokens(terms, 0);
        context.addFullTextSearchTokens(terms.getTerms());

        /* set context score threshold and scoring method */
        q.setCalculateScore(context.getRequiredScore());
        q.setSimilarity(similarity);

        XQueryValue item;

        // Stops at the first matching item. An empty sequence yields false.
        while ((item = resultWhereToSearch.nextItem()) != null) {
            if (scoreItem(item, q, analyzer) != -1.0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getElementName() {
        return "ftcontains";
    }

    @Override
    public void visitChildren(PlanVisitor visitor) {
        if (searchExpr != null) {
            visitor.visit(searchExpr);
        }

        if (selection != null) {
            visitor.visit(selection);
        }
    }


    /**
     * An absent setting means false. A value that parseBoolean rejects raises an error naming the
     * option and the given value.
     */
    public static boolean isIgnoreEmptyClauses(Settings.OptionNode setting, QueryContext2 context) {
        String ignoreEmptyClauses = setting.getString(context, Settings.Type.IGNORE_EMPTY_FULL_TEXT_CLAUSES);
        boolean ignoreEmptyClausesOption = false;
        try {
            if (ignoreEmptyClauses != null) {
                ignoreEmptyClausesOption = TypeConverter.parseBoolean(ignoreEmptyClauses);
            }
        } catch (MinetraXQueryTypeException e) {
            throw new MinetraXQueryErrorException(null, null, "Illegal value for option " + MinetraXQueryQueryIf.MINETRA_IGNORE_EMPTY_FULL_TEXT_CLAUSES.getPrefix() + ":" + MinetraXQueryQueryIf.MINETRA_IGNORE_EMPTY_FULL_TEXT_CLAUSES.getLocalPart() + ", expected a boolean, but was " + ignoreEmptyClauses);
        }
        return ignoreEmptyClausesOption;
    }
}
