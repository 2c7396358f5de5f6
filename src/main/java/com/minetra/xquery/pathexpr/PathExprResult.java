/*
 * Evaluates a path expression once per context item and concatenates the results into one lazy
 * sequence. The constructor evaluates the initial context item. When those results run out,
 * nextItem takes the pending item if one was given, otherwise the next item of rootResult, and
 * evaluates again. A positional predicate on the root can end this early, once enough context
 * items have been used. setTop uses an index plan when one can be built, falls back to direct
 * evaluation otherwise, and can sort each item's results locally.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SortedResult;
import com.minetra.xquery.context.QueryContext2;

/**
 * ResultSequence that returns the results of a path expression one by one,
 * evaluated for each context item taken from the root result.
 */
final class PathExprResult extends ResultSequence {

	private final PathExpr2 pathExpr;
	
  /** Context item to use before reading the next one from the root result. */
  private XQueryValue pendingTop;
  
	/** The context items for the path expression. */
  private final ResultSequence rootResult;
  
	private final PredicateHolder[] preds;
	private final boolean orderLocally;
	private final boolean ordered;
  
  /** number of context items evaluated so far */
  private int predicateCount;

  /** The results for the current context item. */
  private ResultSequence resultIterator;
  
  private final QueryContext2 context;
  
  PathExprResult(PathExpr2 pathExpr, QueryContext2 context, XQueryValue initialTop, XQueryValue pendingTop,
                      ResultSequence rootResult,
                      PredicateHolder[] preds,
                      boolean orderLocally, boolean ordered) {
  	super(pathExpr.getExprInfo(), context);
  	this.pathExpr = pathExpr;
    this.pendingTop = pendingTop;
    this.rootResult = rootResult;
    this.preds = preds;
    this.orderLocally = orderLocally;
    this.ordered = ordered;
    this.context = context;
    
    // Counting starts at 1 because the initial context item is evaluated right here.
    predicateCount = 1;
    setTop(initialTop);
  }
  
  private void setTop(XQueryValue top) {
    if (pathExpr.getRoot().hasChild()) {
    	// Only a path with steps after the root needs a node; a lone root accepts any context
    	// item.
    	if (!top.isNode()) {
    		throw new MinetraXQueryErrorException(getExprInfo(), "XPTY0020", "Context item in path expression is not a node but a " + top.getXQueryTypeName());
    	}
    }
    // The plan is built for each context item, since it is built from that item.
    IndexPlanStep indexPlan = pathExpr.buildIndexPlan(context, top, preds, null, true);
    if (indexPlan == null) {
      // no index plan, evaluate without the index
      resultIterator = pathExpr.evalSingleRoot(context, preds, top, predicateCount);
    } else {
    	resultIterator = new IndexedPathExpr(this.context, pathExpr, preds, indexPlan, null);
    }

    if (orderLocally) {
      // Sorting wraps one context item's results at a time, so order holds within each item, not
      // across items.
      resultIterator = SortedResult.create(pathExpr.getExprInfo(), context, ordered && pathExpr.getRoot().hasChild(), resultIterator);
    }
  }

  @Override
  public XQueryValue nextItem() {
    for (;;) {
      XQueryValue value = resultIterator.nextItem();
      if (value != null) return value;
      if (isPredicateExhausted()) {
        return null;
      }
      // Incremented before the new item is evaluated, so it counts every item evaluated, including
      // this one.
      predicateCount += 1;
      XQueryValue top;
      // The pending item is used before rootResult is read, so it follows directly after the
      // initial item.
      if (pendingTop == null) {
        top = rootResult.nextItem();
        if (top == null) return null;
      } else { 
      	top = pendingTop;
        pendingTop = null;
      }
      
      setTop(top);
    }
  }
      
  private boolean isPredicateExhausted() {
    // Only a positional, non-negated predicate limits how many context items are needed.
    Pnode prednode = pathExpr.getRoot().getPred();
    if (prednode != null &&
        prednode.isPredicate() && 
        prednode.isPositional()&&
        !prednode.isNegated()) {
        PredicateHolder pred = preds[prednode.getConditionValue()];
        // Example: predicate value 2 ends the sequence once the second context item's results are
        // drained; a negative value never ends it here.
        if (pred.getPredicateValue() >= 0 &&
           predicateCount >= pred.getPredicateValue()) {
           return true;
        }
    }
    return false;
  }

  @Override
  public int getFlags() {
		// With no steps after the root, the flags come from the root result unless the path is a
		// first-match predicate.
		int rootProperties = rootResult.getFlags();
		if (!pathExpr.getRoot().hasChild()) {
      if (isFirstMatchOnly()) {
        return 15;
      } else {
      	return rootProperties;
      }
		}
		int properties = 0;
		// Local sorting keeps bit 1 only when the root result has all three low bits set; ordered
		// evaluation also adds bit 2.
		if (orderLocally && (rootProperties & 7) == 7) {
			properties = 1;
			if (ordered)
				properties = 3;
		}	
		// With only child steps, bit 4 of the root result carries over, and bit 1 does too when
		// sorting locally.
		if (pathExpr.isOnlyChildren()) {
			if (orderLocally && (rootProperties & 1) != 0) {
				properties |= 1;
			}
			if ((rootProperties & 4) != 0) {
				properties |= 4;
			}
		}		
		return properties;
  }
  
  
  /**
   * whether this pathexpr represents a first-match predicate
   */
  private boolean isFirstMatchOnly() {
    Pnode prednode = pathExpr.getRoot().getPred();
    if (!prednode.isNegated() &&
        prednode.isPredicate() && 
        prednode.isPositional()) {
      PredicateHolder pred = preds[prednode.getConditionValue()];
      // NORMAL predicates qualify with any non-negative value; other predicate types need a value
      // of at most 1.
      if (((PredicatePathNode) prednode).getPredicateType() == PredicateExpr.PredicateType.NORMAL) {
        return pred.getPredicateValue() >= 0;
      } else {
        return pred.getPredicateValue() <= 1;
      }
    } else {
      return false;
    }
  }
  
}
