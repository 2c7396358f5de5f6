/*
 * Builds the query for a full-text not by placing the child selection's query as the single
 * prohibited clause of a new BooleanQuery. It always reports a not constraint, so an enclosing
 * mild-not rejects it with FTDY0017.
 */
package com.minetra.xquery.fts.xqft;

import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.BooleanQuery;
import com.minetra.xquery.fts.search.Query;

import org.apache.lucene.analysis.Analyzer;

public class FtNotSelection extends FtSelection {

  private final FtSelection  s ;
  private final XqftOptions  xqftOptions ;
  
  public FtNotSelection( FtSelection s, XqftOptions options ) {
    this.s = s ;
    xqftOptions = options ;
  }

  @Override
  public Query doGetFtQuery( XQueryContext context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler, XqftOptions options, boolean ignoreEmptyClauses ) {
    options = XqftOptions.mergeAndCalculateXqftOptions( xqftOptions, options, context ) ;
    // Positional filters are stripped from the merged options before the child is built, so they
    // never apply inside the negation.
    options.removePositionalFilter() ;
    Query q = s.doGetFtQuery( context, analyzer, thesaurusHandler, options, ignoreEmptyClauses ) ;
    BooleanQuery bq = new BooleanQuery() ;
    bq.add( q, false, true ) ;//added as a prohibited clause
    return bq ;
  }

  @Override
  public boolean containsNotOrCardinalityConstraint() {
    return true ;
  }
  
  @Override
  public boolean containsTimesOptionWithMaxOccursOnly() {
    // A not adds no times option of its own, so the answer comes from the child.
    return s.containsTimesOptionWithMaxOccursOnly() ;
  }
  @Override
  public boolean usesThesaurus() {
    return xqftOptions.getThesaurusOption() != null ;
  }
  
  public String toString() {
    // For a child that prints as foo, this returns 'NOT foo' with the quotes.
    if( s != null )
      return "'NOT "+ s.toString() +"'" ;
    else
      return super.toString() ;
  }
}
