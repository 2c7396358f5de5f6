/*
 * Turns the values of one expression into a full-text query. Each item the expression yields
 * becomes a string term, and numeric items are rejected with XPTY0004. The collected terms and the
 * merged options (any/all, times, positional filters, fuzzy similarity and wildcards) are passed
 * to QueryParserUtil, which builds the query. The cardinality and thesaurus answers come from this
 * selection's own options only.
 */
package com.minetra.xquery.fts.xqft;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.util.Pair;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.queryparser.QueryParserUtil;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;

public final class FtPrimarySelection extends FtSelection {
  /**
   * containsText expression evaluated to one value or sequence (e.g. textNode)
   */
  private final XQueryExpr   expr ;
  private final XqftOptions  xqftOptions ;
  
  public FtPrimarySelection( XQueryExpr e, XqftOptions options ) {
    expr = e ;
    xqftOptions = options ;
  }

  @Override
  public Query doGetFtQuery( XQueryContext context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler, XqftOptions options, boolean ignoreEmptyClauses ) {
    // The result is created unordered and read lazily in the loop below. Type errors on items
    // therefore surface only during query construction.
    XQueryResult result = expr.createResult( context, false ) ;
    XqftOptions finalXqftOptions = XqftOptions.mergeAndCalculateXqftOptions( xqftOptions, options, context ) ;
    // Whether a filter is "own" is decided from the unmerged options, while the filter itself
    // comes from the merged options.
    boolean isOwnPosFilter = ( xqftOptions.getPositionalFiltersOptionValue() != null ) ;
    int wildcardOptionValue = finalXqftOptions.getWildcardOptionValue() ;
    float fuzzySimilarityOptionValue = finalXqftOptions.getFuzzySimilarityOptionValue() ;
    XqftOptions.XQFT_ANY_ALL anyAllOptionValue = finalXqftOptions.getAnyAllOptionValue() ;
    Pair< Integer, Integer> timesOptionValue = finalXqftOptions.getTimesOptionValue() ;
    XqftOptions.PositionalFiltersOption posFilters = finalXqftOptions.getPositionalFiltersOptionValue() ;
    
    List< String> queries = Lists.newArrayList() ;
    // The loop stops at the first null from getNext. An empty sequence passes an empty term list
    // on to the builder.
    for( XQueryValueIf v ; ( v = result.getNext() ) != null ; ) {
      if( v.isNumber() ) //numbers not allowed
        throw new MinetraXQueryTypeException( null, "XPTY0004", "Bad term type: " +v.asString()+ " is not a string" ) ;
      else {
        String termImage = v.asString() ;
        // Only when wildcards are on does the term pass through discardEscapeCharForXqft.
        // Otherwise the term is kept exactly as converted.
        if( wildcardOptionValue == XqftOptions.XQFT_WITH_WILDARDS.intValue() )
          termImage = QueryParserUtil.discardEscapeCharForXqft( termImage ) ;
        queries.add( termImage ) ;
      }
    }
    return QueryParserUtil.getFtsQueryWithTimesOptionFromManyStrings(
        context, analyzer, thesaurusHandler,
        queries,
        anyAllOptionValue,
        posFilters,
        timesOptionValue,
        fuzzySimilarityOptionValue,
        isOwnPosFilter,
        finalXqftOptions
    ) ;
  }

  @Override
  public boolean containsNotOrCardinalityConstraint() {
    // A primary selection has no not of its own, so only an explicit occurs/times option counts
    // here.
    return xqftOptions.containsExplicitOccursTimesOption() ;
  }
  
  @Override
  public boolean containsTimesOptionWithMaxOccursOnly() {
    return xqftOptions.containsTimesOptionWithMaxOccursOnly() ;
  }
  
  @Override
  public boolean usesThesaurus() {
    return xqftOptions.getThesaurusOption() != null ;
  }
  
  @Override
  public String toString() {
    return expr.toString(); 
  }
}
