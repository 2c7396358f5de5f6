/*
 * Builds a positional full-text query for a mild-not selection, in which the search selection's
 * matches must not fall inside the not-in selections' matches. This selection's options are merged
 * with the caller's, and the merged options go to the search child and to every not-in child. A
 * child holding a not or cardinality constraint raises FTDY0017, and a child query that is not
 * positional raises error 4001. The not-in queries are folded left to right around the search
 * query. A positional filter set on this selection itself wraps the final query.
 */
package com.minetra.xquery.fts.xqft;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.MildNotQuery;
import com.minetra.xquery.fts.search.PositionalFilterQuery;
import com.minetra.xquery.fts.search.PositionalQuery;
import com.minetra.xquery.fts.search.Query;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;

public class FtMildNotSelection extends FtSelection {

  private final FtSelection        searchSel ;
  private final List< FtSelection> notInSels ;
  private final XqftOptions        xqftOptions ;
  
  public FtMildNotSelection( FtSelection searchSel, List< FtSelection> notInSels, XqftOptions options ) {
    this.searchSel = searchSel ;
    this.notInSels = notInSels ;
    xqftOptions    = options ;
  }

  @Override
  public Query doGetFtQuery( XQueryContext context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler, XqftOptions options, boolean ignoreEmptyClauses ) {
    options = XqftOptions.mergeAndCalculateXqftOptions( xqftOptions, options, context ) ;
    // The check runs before any child query is built, so a disallowed child never reaches query
    // construction.
    if( containsNotOrCardinalityConstraint() )
      throw new MinetraXQueryErrorException( null, "FTDY0017", null ) ;

    // This reads this selection's own options rather than the merged ones, so only a filter
    // declared here triggers the outer PositionalFilterQuery.
    final com.minetra.xquery.fts.xqft.XqftOptions.PositionalFiltersOption posFilters = xqftOptions.getPositionalFiltersOptionValue() ;
    final boolean isOwnPosFilter = ( posFilters != null ) ;

    final Query searchQuery = searchSel.doGetFtQuery( context, analyzer, thesaurusHandler, options, ignoreEmptyClauses ) ;
    final List< Query> notInQueries = Lists.newArrayList() ;
    for( FtSelection s : notInSels ) {
      final Query notInQuery = s.doGetFtQuery( context, analyzer, thesaurusHandler, options, ignoreEmptyClauses ) ;
      notInQueries.add( notInQuery ) ;
    }

    // MildNotQuery accepts only positional operands, which is why the casts below depend on this
    // test.
    if( allPositional( searchQuery, notInQueries ) ) { //then everything is ok...
      // At least one not-in selection is required here. With not-in queries [B, C] and search
      // query A, the loop below yields MildNot(MildNot(A, B), C).
      PositionalQuery query = new MildNotQuery( ( PositionalQuery) searchQuery, ( PositionalQuery) notInQueries.get( 0 ) ) ;
      for( int i = 1 ; i < notInQueries.size() ; i++ )
        query = new MildNotQuery( query, ( PositionalQuery) notInQueries.get( i ) ) ;
      if( isOwnPosFilter ) {
        List <PositionalQuery> lst = Lists.newArrayList();
        lst.add( query ) ;
        query = new PositionalFilterQuery( lst, posFilters, isOwnPosFilter ) ;
      }
      return query ;
    } else
      throw new MinetraException( 4001, "Cannot have not positional query as an operand of mild-not operation" ) ;
  }

  @Override
  public boolean containsNotOrCardinalityConstraint() {
    if( searchSel.containsNotOrCardinalityConstraint() )
      return true ;
    for( FtSelection s : notInSels )
      if( s.containsNotOrCardinalityConstraint() )
        return true ;
    return false ;
  }
  
  @Override
  public boolean containsTimesOptionWithMaxOccursOnly() {
    if( searchSel.containsTimesOptionWithMaxOccursOnly() )
      return true ;
    for( FtSelection s : notInSels )
      if( s.containsTimesOptionWithMaxOccursOnly() )
        return true ;
    return false ;
  }
  
  /**
   * This returns true only when the search query and every listed query are PositionalQuery
   * instances. With an empty list, only the search query is tested.
   */
  private boolean allPositional( Query query, List< Query> lst ) {
    if( query instanceof PositionalQuery ) {
      for( Query q : lst )
        if( !( q instanceof PositionalQuery ) )
          return false ;
    } else return false ;
    return true ;
  }

  @Override
  public boolean usesThesaurus() {
    return xqftOptions.getThesaurusOption() != null ;
  }
}
