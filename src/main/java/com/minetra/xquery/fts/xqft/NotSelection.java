/*
 * Negates a child selection. The child is built from the merged options with the positional filter
 * removed, and its query is returned as the single prohibited clause of a new BooleanQuery.
 * Because containsNotOrCardinalityConstraint is always true here, an enclosing MildNotSelection
 * rejects any operand that contains this selection.
 */
package com.minetra.xquery.fts.xqft;

import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.search.BooleanQuery;
import com.minetra.xquery.fts.search.Query;

import org.apache.lucene.analysis.Analyzer;

public class NotSelection extends Selection {
    private final Selection selection;
    private final XqftOptions options;

    public NotSelection(Selection selection, XqftOptions options) {
        this.selection = selection;
        this.options = options;
    }

    @Override
    public Query buildQuery(QueryContext2 context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler, XqftOptions options, boolean ignoreEmptyClauses) {
        // the negated selection is built without positional filter

        XqftOptions finalOptions = XqftOptions.merge(this.options, options,context);
        // The negated child is built without any positional filter, whether it comes from this
        // node or from an enclosing one.
        finalOptions.removePositionalFilter();

        Query q = selection.buildQuery(context, analyzer, thesaurusHandler, finalOptions, ignoreEmptyClauses);
        BooleanQuery bq = new BooleanQuery();

        // Optional and prohibited: the query only excludes matches of the child.
        bq.addClause(q, false, true);
        return bq;
    }

    @Override
    public boolean containsNotOrCardinalityConstraint() {
        return true;
    }

    @Override
    public boolean hasAtMostTimesOption() {
        return selection.hasAtMostTimesOption();
    }

    @Override
    public boolean usesThesaurus() {
        return options.getThesaurus() != null;
    }


    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
    }

    @Override
    public void visitChildren(PlanVisitor visitor) {
        if (selection != null) {
            visitor.visit(selection);
        }
    }

    @Override
    public String getElementName() {
        return "ft-not-selection";
    }

    @Override
    public String toString() {
        return selection != null ?
                "'NOT " + selection.toString() + "'" :
                super.toString();
    }


}
