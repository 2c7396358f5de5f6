/*
 * Holds the lookup plan for an external index match: the conditions the index accepted, their
 * filter steps, and the order-by clauses it can serve, and turns them into an IndexLookupStep2
 * executor. ExternalIndexMatch.collectKeys constructs it, feeds accepted conditions through
 * addOptimizedCondition, and only afterwards calls applyOrderBy, which reads the optimized clauses
 * given to the constructor and fills orderByClauses and orderSpecCount. createExecutor reads two
 * query settings and passes the collected conditions and clauses on, so it relies on both earlier
 * steps having run. addRangeLimit does nothing here, so later conditions are never merged into an
 * earlier lookup step as range limits.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedOrderByClauseIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.pathexpr.debug.IndexOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.OrderByDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects keys to be used in index lookup
 */
final class ExternalIndexKeyList extends IndexKeyList{
  /**
   * Accepted conditions in the order collectKeys adds them; passed to the executor as they are.
   */
  private final List<ExternallyOptimizableCondition> conditions = Lists.newArrayList();
  private final List<OrderByClauseIf> orderByClauses = new ArrayList<OrderByClauseIf>();
  /**
   * The clauses the index marked as accepted or not in optimizeExternally; applyOrderBy copies
   * only a leading run of accepted ones into orderByClauses.
   */
  private final List<ExternallyOptimizedOrderByClauseIf> optimizedOrderByClauses;
  /**
   * Taken from the path expression when the key list is built, and passed to the executor
   * unchanged.
   */
  private final boolean orderByScore;
  private final QueryContext2 queryContext;
  /**
   * Set when the index itself delivers the requested descending score order.
   */
  private boolean orderedByIndex;
  ExternalIndexKeyList(QueryContext2 queryContext,ExternalIndexMatch ema, PredicateHolder[] preds,
      List<ExternallyOptimizedOrderByClauseIf> optimizedOrderByClauses, boolean orderByScore){
  	super(ema, preds);
  	this.optimizedOrderByClauses = optimizedOrderByClauses;
  	this.orderByScore = orderByScore;
  	this.queryContext = queryContext;

  }
  
  /**
   * Adds an accepted {@link ExternallyOptimizableCondition} together with its Pnode (filter step)
   * and marks the condition at position condCtr as used.
   * */
	void addOptimizedCondition(ExternallyOptimizableCondition optimizedCondition, Pnode stepToAdd, int orderSpecIndex,int condCtr) {
		// The condition list and the steps added by addStep grow together here, so the two stay in
		// the same order; collectKeys always passes -1 as orderSpecIndex.
		conditions.add(optimizedCondition);
    addStep(stepToAdd, orderSpecIndex);
    markCondition(condCtr);
  }
	
	/**
	 * Each added clause also raises orderSpecCount, so hasUsableKeys sees a positive count once
	 * any clause has been accepted.
	 */
	void addOrderByClause(OrderByClauseIf orderByClause) {
		orderByClauses.add(orderByClause);
		orderSpecCount++;
	}
  
  @Override
  void addRangeLimit(ValueComparisonStep psToAdd, int ctr){
  }
  
  /** Adds supported order-by clauses.*/
	@Override
	void applyOrderBy(IndexOptimizerDebug debug, boolean p){
		
		OrderByDebug orderByDebug = debug.startOrderByDebug(this);
		
	 final PathExpr2 pathExpr = ((ExternalIndexMatch)this.match).getPathExpr(); 
	 // Score ordering is served by the index only when the query wants descending score, the index
	 // is ordered by descending score, and no rejected condition holds a full-text part. In that
	 // case one order spec is recorded with lastIndex 0 and orderedByIndex is set; otherwise
	 // nothing is recorded. Either way the clause-by-clause path below is skipped.
	 if (pathExpr.isOrderByScore()){	
		 //internal order by on lucene relevance (score)
		 if (pathExpr.isOrderDescending() && match.getIndex().getOrdering().equals(MinetraExternalIndexIf.OrderedBy.DESCENDING_SCORE) && allConditionsSupported()) {
			 orderSpecCount = 1;
			 lastIndex = 0;
       this.orderedByIndex = true;
		 }
		 return;
	 }
		int unsupportedOrderByCount = 0;
		int stepCtr = 0;
		String message = "";
		// A true p means the match sits under an OR node; then no clause is used and every
		// optimized clause is counted as unsupported.
		if(p == false){
			
			// Clauses are taken in order, and the loop stops at the first one the index rejected.
			// For example, accepted, rejected, accepted yields one clause. The debug step is
			// recorded before the check, so the rejected clause still appears in the debug output.
			for (ExternallyOptimizedOrderByClauseIf orderByClause : optimizedOrderByClauses) {
				OrderByClauseIf obClause = orderByClause.getOrderByClause();
	
				orderByDebug.addLookupStep(obClause.getPnodeString(), stepCtr + 1,
						stepCtr, orderByClauses.size(), stepCtr,
						!obClause.isDescending(), obClause.getCollator() != null,
						obClause.isEmptyGreatest());
				
				if (orderByClause.isOrderByClauseAccepted() == false)
					break;
				addOrderByClause(obClause);
				stepCtr++;
			}	
		}
		else{
			message = "Order By Clauses cannot be part of an InodeOR";
			unsupportedOrderByCount = optimizedOrderByClauses.size();
			orderSpecCount = 0;
		}
		// When p is false, unsupportedOrderByCount stays 0 even if the loop stopped at a rejected
		// clause.
		lastIndex = -1;
		orderByDebug.setSummary(orderSpecCount, lastIndex, unsupportedOrderByCount, message);
		
  }
  
  @Override
   IndexLookupBase createExecutor(ExprInfo exprInfo, QueryContext2 queryContext, PathStepNode parentExpr, ExternalOptimizerDebugIf executionDebug) {
  	
  	PathExpr2 pathExpr = ((ExternalIndexMatch)this.match).getPathExpr();
  	
  	
    // evaluating minetra:parallel-lucene
    String value = pathExpr.getSettings().getString(queryContext, Settings.Type.PARALLEL_LUCENE);
    // A missing or whitespace-only setting leaves parallelLucene false; a value that is not a
    // boolean becomes a query error that names the option.
    boolean parallelLucene = false;
    try {
    	if ( value != null) {
    		if (!"".equals(value.trim()))
    		parallelLucene = com.minetra.xquery.TypeConverter.parseBoolean(value);
    	}
    } catch (MinetraXQueryTypeException e) {
    	throw new MinetraXQueryErrorException(exprInfo, null, "Illegal value for option "+MinetraXQueryQueryIf.MINETRA_PARALLEL_LUCENE.getPrefix()+":"+MinetraXQueryQueryIf.MINETRA_PARALLEL_LUCENE.getLocalPart()+", expected a boolean, but was "+value);
    }
    
    // evaluating the results window size option
    String resultsWindowSizeSetting = pathExpr.getSettings().getString(queryContext, Settings.Type.RESULTS_WINDOW_SIZE);
    // -1 is kept when the setting is missing or whitespace-only; a value that is not an integer
    // becomes a query error.
    int resultsWindowSize = -1;
    try {
    	if ( resultsWindowSizeSetting != null) {
    		if(!"".equals(resultsWindowSizeSetting.trim()))
    			resultsWindowSize = com.minetra.xquery.TypeConverter.parseInt(resultsWindowSizeSetting);
    	}
    } catch (MinetraXQueryTypeException e) {
    	throw new MinetraXQueryErrorException(exprInfo, null, "Illegal value for option "+MinetraXQueryQueryIf.MINETRA_RESULTS_WINDOW_SIZE.getPrefix()+":"+MinetraXQueryQueryIf.MINETRA_RESULTS_WINDOW_SIZE.getLocalPart()+", expected an integer, but was "+resultsWindowSizeSetting);
    }
    
    // orderByClauses holds only what applyOrderBy accepted. In the score case it stays empty, and
    // the executor learns about the ordering from orderByScore instead.
    return new IndexLookupStep2(match.getIndex(), conditions, orderByClauses,
        match.isMatchesCompletePath(), resultsWindowSize, parallelLucene, executionDebug, orderByScore, queryContext);
  }
  
  /** Tells if no rejected {@link ExternallyOptimizedConditionIf} of the match contains a full text condition. */
  private boolean allConditionsSupported(){
  	// Only rejected conditions are inspected: a rejected condition with full-text anywhere in its
  	// tree blocks score ordering, while accepted conditions never do, whether or not they contain
  	// full-text.
  	final ExternalIndexMatch es = (ExternalIndexMatch)this.match;
  	
  	for (ExternallyOptimizedConditionIf op : es.getOptimizableConditions()) {
  		if(!op.isConditionAccepted() && hasFullTextCondition(op.getCondition()))
  			return false;
  	}
  	return true;
  }
  
  /**
   * Recursively checks if FullText condition is present in structure
   * @param ooc optimizable condition
   * @return true if a FTCONTAINS condition is found.
   */
  private boolean hasFullTextCondition(ExternallyOptimizableConditionIf ooc){
  	if(ooc != null){
  		// Condition types not listed here return false. A PATH node whose condition and child both
  		// lack full-text also drops out of the switch and returns false.
  		switch(ooc.getConditionType()){
  		case FTCONTAINS:
  			return true;
  		case AND:
  		case OR:
  			// AND and OR nodes are searched on both sides; a null child yields false through the
  			// null check above.
  			ExternallyOptimizableConditionIf.EOLogicalConditionIf eos = (ExternallyOptimizableConditionIf.EOLogicalConditionIf)ooc;
  			return hasFullTextCondition(eos.getLeftChild()) || hasFullTextCondition(eos.getRightChild());
  		case PATH:
  			// A PATH node checks its own condition first and then the rest of the path below it.
  			ExternallyOptimizableConditionIf.EOPathNodeIf eon = (ExternallyOptimizableConditionIf.EOPathNodeIf)ooc;
  			if(hasFullTextCondition(eon.getCondition()) || hasFullTextCondition(eon.getChildNode()))
  				return true;
  		}
  	}
  	return false;
  }

}
