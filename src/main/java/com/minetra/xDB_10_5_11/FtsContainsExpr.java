/*
 * Implements a full-text "contains" expression that is true when any item of the search expression
 * matches any item of the query expression. For each evaluation, the iterator evaluates the
 * options expression once when it is present, and it reads the analyzer class name from the
 * settings. getBooleanValue reads the conjunction setting on each call, then compares pairs
 * through matches, which hands the text and query strings to FullTextSearchUtil.matchesText.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.BooleanIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.search.FullTextSearchUtil;
import com.minetra.xquery.parser.Settings;

public class FtsContainsExpr extends XQueryExpr {

	private final XQueryExpr searchExpr;
	private final XQueryExpr queryExpr;
	/**
	 * May be null, in which case no options string is passed on.
	 */
	private final XQueryExpr optionsExpr;

	public FtsContainsExpr( ExprInfo info, XQueryExpr searchArg, XQueryExpr queryArg, XQueryExpr optionsArg ) {
		super( info );
		this.searchExpr = searchArg;
		this.queryExpr = queryArg;
		this.optionsExpr = optionsArg;
	}

	@Override
	public ResultSequence evaluate( QueryContext2 context, boolean sorted ) {
		return new FtsContainsIterator( exprInfo, context );
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.atomicSingleType( MinetraXQueryValueIf.BOOLEAN );
	}

	/**
	 * A node is turned into text with the include-attributes flag taken from the options, so
	 * attribute text is searched only when the options ask for it. Any other value uses its plain
	 * string form, and the second value is always used as a string.
	 */
	public static boolean matches( XQueryValue value1,
	                               XQueryValue value2,
	                               String analyzerClassName,
	                               String conjunction,
	                               String options,
	                               QueryContext2 context ) {

		String text;
		if( value1.isNode() ) {
			//Attributes are normally not included, but they can be included by using INCLUDE <attributeName>
			boolean lookInAttributes = FullTextSearchUtil.hasIncludeAttrs( options );

			text = ( (DomNode) value1 ).asString( true, lookInAttributes );
		} else {
			text = value1.asString();
		}

		String queryString = value2.asString();

		return FullTextSearchUtil.matchesText( text, queryString, analyzerClassName, conjunction, options, context );
	}

	private class FtsContainsIterator extends BooleanIterator {

		public FtsContainsIterator( ExprInfo info, QueryContext2 context ) {
			super( info, context );
			// An empty options result becomes null, the same as having no options expression at
			// all.
			if( optionsExpr != null ) {
				ResultSequence optsRes = optionsExpr.evaluate( context, true );
				XQueryValue opts = optsRes.getSingleItem();
				options = ( opts != null ? opts.toString() : null );
			} else {
				options = null;
			}
		}

		/**
		 * Read once per iterator from the settings, while the conjunction is read again on each
		 * getBooleanValue call.
		 */
		private final String analyzerClassName = FtsContainsExpr.this.getSettings().getString( context, Settings.Type.FTS_ANALYZER_CLASS );

		private final String options;

		private ResultSequence textIter;
		private ResultSequence queryIter;

		@Override
		public boolean getBooleanValue() {
			String conjunction = FtsContainsExpr.this.exprInfo.getSettings().getString( context, Settings.Type.FTS_CONJUNCTION );
			// The query expression is evaluated again for every text item. If the search yields a
			// and b and the query yields x and y, the pairs are tried as (a,x), (a,y), (b,x),
			// (b,y), stopping at the first match. An empty search or query yields false.
			textIter = searchExpr.evaluate( context, false );
			XQueryValue v1;
			while( ( v1 = textIter.nextItem() ) != null ) {
				queryIter = queryExpr.evaluate( context, false );
				XQueryValue v2;
				while( ( v2 = queryIter.nextItem() ) != null ) {
					if( matches( v1, v2, analyzerClassName, conjunction, options, context ) ) {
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
