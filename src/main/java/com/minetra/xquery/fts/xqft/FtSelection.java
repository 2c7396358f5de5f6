package com.minetra.xquery.fts.xqft;

import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.Query;

import org.apache.lucene.analysis.Analyzer;

/**
 * helper superclass for full-text selections. All subclasses basically shall implement doGetFtQuery()
 */
public abstract class FtSelection {

  /**
   * Public entry point. It forwards its arguments unchanged to doGetFtQuery, which each subclass
   * implements.
   */
  public Query getFtQuery( XQueryContext context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler, XqftOptions options, boolean ignoreEmptyClauses ) {
    return doGetFtQuery( context, analyzer,thesaurusHandler, options, ignoreEmptyClauses ) ;
  }
  abstract Query doGetFtQuery( XQueryContext context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler, XqftOptions options, boolean ignoreEmptyClauses ) ;
  /**
   * @return true if the selection contains a not operator or an explicit occurs/times constraint
   */
  public abstract boolean containsNotOrCardinalityConstraint() ;
  /**
   * Composite selections answer by asking their operands. Leaves answer from their own options.
   */
  public abstract boolean containsTimesOptionWithMaxOccursOnly() ;
  /**
   * In the selections here, true only when this selection's own options set a thesaurus.
   */
  public abstract boolean usesThesaurus() ;
}
