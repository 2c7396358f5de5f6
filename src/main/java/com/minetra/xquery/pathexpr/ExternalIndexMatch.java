/*
 * Matches an index that plans conditions itself. collectKeys turns each filter condition and each
 * sort key of the query into conditions the index understands, lets the index accept or reject
 * them through optimizeExternally, and builds an ExternalIndexKeyList from the accepted ones. Both
 * field lists are cleared and refilled on each collectKeys call and stay readable through their
 * getters. ExternalIndexKeyList reads the conditions back through getOptimizableConditions when it
 * decides on score ordering. A match yields null if any value comparison carries an at-most times
 * option, or if neither a condition nor an order spec was accepted.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.minetra.core.index.PathSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedOrderByClauseIf;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.debug.ExternalOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.IndexDebugListener;
import com.minetra.xquery.pathexpr.debug.IndexOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.IndexPlanDebug2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the match of a query with an index that can be optimized externally
 */
public final class ExternalIndexMatch extends IndexMatch{
	private final PathExpr2 pathExpr;
	/**
	 * Sort keys of the query; they are read only when the query is not ordered by score and the
	 * path step is ordered.
	 */
	private final List<OrderInfoHolder.OrderInfo> orderInfos;
	private final List<ExternallyOptimizedConditionIf> optimizableConditions = new ArrayList<ExternallyOptimizedConditionIf>();
	private final List<ExternallyOptimizedOrderByClauseIf> orderByClauses =  new ArrayList<ExternallyOptimizedOrderByClauseIf>();
	
	/**
	 * Both constructors hand everything else to IndexMatch and only keep the path expression and
	 * sort keys.
	 */
	ExternalIndexMatch(MinetraIndex i,PathSpec r,PathSpec p,IndexMatch s,boolean nameMatchesExactly,boolean matchesCompletePath,boolean hasDescendantIndex,int numNameTests, PathExpr2 pathExpr, List<OrderInfoHolder.OrderInfo> orderInfos){super(i,r,p,s,nameMatchesExactly,matchesCompletePath,hasDescendantIndex,numNameTests);this.pathExpr = pathExpr; this.orderInfos = orderInfos;}
	ExternalIndexMatch(IndexMatch original,PathSpec r,PathSpec p,IndexMatch s,boolean nameMatchesExactly,boolean matchesCompletePath,boolean hasDescendantIndex,int numNameTests, PathExpr2 pathExpr, List<OrderInfoHolder.OrderInfo> orderInfos){super(original,r,p,s,nameMatchesExactly,matchesCompletePath,hasDescendantIndex,numNameTests);this.pathExpr = pathExpr; this.orderInfos = orderInfos;}
/**
 * Returns a List of {@link ExternallyOptimizedConditionIf}, containing all the conditions, in the same
 * order as the conditions passed to collectKeys.*/
  public List<ExternallyOptimizedConditionIf> getOptimizableConditions(){ return optimizableConditions;}
/**
 * Returns the list of order-by clauses to be used during execution. */
  public List<ExternallyOptimizedOrderByClauseIf> getOrderByClauses(){return orderByClauses;}
  
  PathExpr2 getPathExpr(){
  	return this.pathExpr;
  }
	 @Override
	 IndexKeyList collectKeys(QueryContext2 ctx,PredicateHolder[] preds,List<Pnode> c,PathStepNode qeToUse,IndexPlanDebug2 qpd,boolean p,PathStepWithCondition childPsc,IndexOptimizerDebug mvicDebug){
		  mvicDebug.onMatch(this, c);
		    // Cleared first so that entries from an earlier call don't remain mixed with new ones.
		    optimizableConditions.clear();
		    orderByClauses.clear();
		    boolean orderByScore = pathExpr.isOrderByScore();
		  
		  // A single disallowed node aborts the whole match before the index is consulted, which
		  // can leave optimizableConditions partly filled.
		  for(Pnode pnode: c){
		  	if(!isPredicateAllowed(pnode, preds,  qpd, mvicDebug)) 
		  		return null;
		  	optimizableConditions.add(new ExternallyOptimizedCondition(pnode.getExternalCondition(ctx, preds, mvicDebug.isEnabled())));
		  }
		  	  
		  if(orderByScore == false){
		  	// The first sort key without a path fragment ends the collection, so only the keys
		  	// before it are offered to the index.
		  	if(this.orderInfos != null && qeToUse.isOrdered() == true){
		  		for(OrderInfoHolder.OrderInfo oi: this.orderInfos){ 
		  			Pnode step = oi.getPathFragment();
		  			if(step == null)
		  				break;
		  			ExternallyOptimizableConditionIf ooc = step.getExternalCondition(ctx, preds, mvicDebug.isEnabled());
				  	// isAscending is negated because this argument is the descending flag, as
				  	// isDescending in ExternalIndexKeyList.applyOrderBy shows.
				  	OrderByClause orderByClause = new OrderByClause(toPathSteps(ooc), !oi.isAscending(), oi.isEmptyGreatest(), oi.getCollator(), step.toString());
				  	orderByClauses.add(new ExternallyOptimizedOrderByClause(orderByClause));
		  		}
		  	}
		  }
		  
		  final ExternalOptimizerDebugIf eod = new ExternalOptimizerDebug(mvicDebug.isEnabled());	
		  // The index marks each condition and clause in place as accepted or not, and everything
		  // below reads those marks.
		  getIndex().optimizeExternally(optimizableConditions, orderByClauses, eod);		 
		  ExternalIndexKeyList ret = new ExternalIndexKeyList(ctx, this, preds, orderByClauses, orderByScore);
		  
		  // Conditions and nodes are walked in step: both lists hold one entry per node, so
		  // pnIt.next() is called on every pass, accepted or not. For example, with three nodes
		  // where only the second is accepted, addOptimizedCondition receives the second node and
		  // condCtr 1.
		  Iterator<ExternallyOptimizedConditionIf> ocIt = optimizableConditions.iterator();
		  Iterator<Pnode> pnIt = c.iterator();
		  int condCtr = 0;
		  while(ocIt.hasNext()){
		  	ExternallyOptimizedConditionIf eo = ocIt.next();
		  	if(eo.isConditionAccepted()){
		  		ExternallyOptimizableCondition optimizableCondition = (ExternallyOptimizableCondition)eo.getCondition();
		  		ret.addOptimizedCondition(optimizableCondition, pnIt.next(), -1,condCtr); 
		  	}
		  	else pnIt.next();
		  	condCtr++;
		  }	
		  if(eod.isEnabled()){
			  mvicDebug.onMatchWithExternal(this, eod, c);
			  
		  }
		  if(orderByScore == false || ret.getLookupSteps().size() > 0) // when ordering by score, order-by is only applied if a condition was accepted
		   ret.applyOrderBy(mvicDebug,p); //orderby by clauses are added here
		  return hasUsableKeys(ret) ? ret:null;	
}
	 
	 /**
	  * @param ret the collected key list
	  * @return true if keys found
	  */
	private boolean hasUsableKeys(ExternalIndexKeyList ret) {
		// Usable means at least one lookup step or at least one order spec; for example, no
		// accepted condition but one served sort key still yields a key list.
		if(ret.lookupSteps.size() > 0){
			return true;
		}
		else if(ret.orderSpecCount > 0){
			return true;
		}
		return false;
	}

	/**
	 * Flattens a sort key's condition into path steps: first the attribute steps of the root, then
	 * nothing more for an exists condition, otherwise each step of the path chain. Only the last
	 * node of the chain may carry a condition, and only its attribute steps are appended; any
	 * other shape is an internal error.
	 */
	private List<PathStep> toPathSteps(final ExternallyOptimizableConditionIf ooc)
  {
  	final List<PathStep> ret = Lists.newArrayList();
  	Iterable<PathStep> attrStep = com.minetra.lucene.subpath.SubPathUtils.appendAttributeStep(ooc, null);
  	if(attrStep!=null)
  		for(PathStep ps: attrStep)
  			ret.add(ps);
  	if(ooc.isEOExistsIf()) return ret;
  	if(ooc.isEOPathNodeIf() == false)
  		throw new MinetraException(MinetraException.INTERNAL_ERROR, "not supported order-by clause: {}", ooc.toString());
  	ExternallyOptimizableConditionIf.EOPathNodeIf child = ooc.asEOPathNodeIf();
  	while(child!=null){
  		ret.add(child.getPathStep());
  		ExternallyOptimizableConditionIf gc = child.getCondition(); //it should be null
  		child = child.getChildNode();
  		if(child!=null){
  			if(gc!=null)
  				throw new MinetraException(MinetraException.INTERNAL_ERROR, "not supported order-by clause: {}", ooc.toString());
  		}
  		else{
  			if(gc!=null){
  				Iterable<PathStep> lastAttrPathStep = com.minetra.lucene.subpath.SubPathUtils.appendAttributeStep(gc, null);
  		    if(lastAttrPathStep!=null)
  		      for(PathStep step: lastAttrPathStep)
  		        ret.add(step);
  			}
  		}
  	}
  	return ret;
  }
	
	/**
	 * Only value comparisons are checked. One whose predicate has an at-most times option is reported
	 * to both debug listeners, and collectKeys then returns null.
	 */
	private boolean isPredicateAllowed(Pnode pn,PredicateHolder[] preds,IndexPlanDebug2 qpd,IndexOptimizerDebug mvicDebug){
		// Nodes that are not value comparisons always pass this check.
		if(pn instanceof ValueComparisonStep){
					
			final ValueComparisonStep vcmd = (ValueComparisonStep)pn;
			// Both debug listeners are created for every value comparison, even one that passes;
			// only on rejection are they reported to, and only the query-plan listener is written
			// out with toElement.
			final IndexDebugListener newOptimizerVCMD = mvicDebug.startIndexDebug(getIndex(), true, null, vcmd); 
			final IndexDebugListener newQueryPlanVCMD = qpd.createIndexDebug(getIndex(), true);
			PredicateHolder holder = pn.findPredicate(preds);
			if(holder != null &&  holder.hasAtMostTimesOption()){
				newOptimizerVCMD.reportTimesOptionComparison(vcmd);
				newQueryPlanVCMD.reportTimesOptionComparison(vcmd);		
				newQueryPlanVCMD.toElement(null);	
				return false;
			}
		}
		return true;
	}
	
	 @Override
	 public boolean isImplicit(){return true;}
}
