/*
 * Wraps a full-text selection as a value and builds its search query lazily on the first request,
 * caching it for later calls. After the first call, the cache ignores the context, analyzer,
 * thesaurus handler and options passed in, so the first call's arguments decide the query. The
 * wrapper has no base type or node type, and asking for its hash code throws.
 */
package com.minetra.xquery.types;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.xqft.FtSelection;
import com.minetra.xquery.fts.xqft.XqftOptions;

import org.apache.lucene.analysis.Analyzer;

/**
 * A value-wrapper for {@link com.minetra.xquery.fts.xqft.FtSelection}. This can be returned by function calls which
 * may need to return a full-text selection.
 */
public class XQueryXqftSelectionValue extends XQueryValue {
	private final FtSelection xqftSelection;
	private final boolean ignoreEmptyClauses;
	/**
	 * Null until the first getFtQuery call, then reused by every later call.
	 */
	private Query ftQuery;

	public XQueryXqftSelectionValue(FtSelection selection, boolean ignoreEmptyClauses) {
		this.xqftSelection = selection;
        this.ignoreEmptyClauses = ignoreEmptyClauses;
    }

	public FtSelection getSelection() {
		return xqftSelection;
	}

	public Query getFtQuery(XQueryContext context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler,
	        XqftOptions options) {
		// Only the arguments of the first call reach the selection, and the ignoreEmptyClauses
		// flag fixed at construction is passed along with them.
		if (ftQuery == null) {
            ftQuery = xqftSelection.getFtQuery(context, analyzer, thesaurusHandler, options, ignoreEmptyClauses);
        }
		return ftQuery;
	}

	public short getBaseType() {
		throw new MinetraXQueryInternalException("XQueryXqftSelectionValue does not have a data model type");
	}

	public String getXQueryTypeName() {
		return "minetra:valueXqftSelection";
	}

	public short getNodeType() {
		throw new MinetraXQueryInternalException("XQueryXqftSelectionValue is not a node");
	}

	public String toString() {
		// A null selection prints as an empty string instead of throwing.
		if (xqftSelection == null) {
			return "";
		}
		return xqftSelection.toString();
	}

	@Override
	public int hashCode() {
		// Throws instead of hashing, so this value cannot be used as a key in hash-based
		// collections.
		throw new MinetraXQueryInternalException("hashCode() on XQFT selection");
	}
}
