/*
 * Wraps a full-text Selection as an atomic value and turns it into a search Query on demand.
 * buildQuery evaluates the selection only on the first call and caches the result, so later calls
 * return that same Query even when they pass a different context, analyzer, thesaurus handler or
 * options. Asking for the data-model type, node type or hashCode throws an internal exception.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.xqft.Selection;
import com.minetra.xquery.fts.xqft.XqftOptions;

import org.apache.lucene.analysis.Analyzer;

/**
 * Wraps a full-text selection; its query is built once and then reused.
 */
public class FtSelectionValue extends AtomicValue2 {

    private final Selection selection;
    /**
     * Handed unchanged to Selection.evaluate on the one evaluation buildQuery performs.
     */
    private final boolean ignoreEmptyClauses;
    /**
     * Stays null until the first buildQuery call fills it.
     */
    private Query query;

    public FtSelectionValue(Selection selection, boolean ignoreEmptyClauses) {
        this.selection = selection;
        this.ignoreEmptyClauses = ignoreEmptyClauses;
    }

    public Selection getSelection() {
        return selection;
    }

    public Query buildQuery(QueryContext2 context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler,
            XqftOptions xqftOptions) {
        if (query == null) {
            query = selection.evaluate(context, analyzer, thesaurusHandler, xqftOptions, ignoreEmptyClauses);
        }
        return query;
    }

    @Override
    public short getDataModelType() {
        throw new MinetraXQueryInternalException("XQueryXqftSelectionValue does not have a data model type");
    }

    @Override
    public String getXQueryTypeName() {
        return "minetra:valueXqftSelection";
    }

    @Override
    public short getNodeType() {
        throw new MinetraXQueryInternalException("XQueryXqftSelectionValue is not a node");
    }

    @Override
    public String toString() {
        // A null selection prints as the empty string rather than failing.
        if (selection == null) {
            return "";
        }
        return selection.toString();
    }

	@Override
	public int hashCode() {
		throw new MinetraXQueryInternalException("hashCode() on XQFT selection");
	}

}
