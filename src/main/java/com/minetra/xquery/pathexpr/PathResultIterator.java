package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ExprIteratorFactory;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.XQueryContext;

/**
 * Iterator for the outermost step iterator.
 */
final class PathResultIterator extends ResultSequence
{

    // -- instance variables

	private final PathExpr pathExpr;

	/** The current result. */
    private ResultSequence currentResult;

	/** The root result iterator. */
	private final ResultSequence rootResult;

    /** Array with the predicate values for this plan. */
    private final PredicateValue[] predicates;
    
	/**
	 * Was the pendingValue already consumed?
	 * If this is null, the pendingvalue was already consumed, and we need to
	 * consume the rootResult, if available.
	 */
	private Item pendingValue;

	/** Should we order locally or not. */
	private final boolean orderLocally;
	
	/** Is this result ordered?. */
	private final boolean ordered;
	
	/**
	 * The predicate continuation step count.
	 * This counter denotes how many steps have been done over the current
	 * predicate.
	 */
	private int predicateCount;

	private final XQueryContext context;

    // -- constructors

    /**
     * Constructs a new PathResultIterator.
     * 
     * @param pathExpr      the owning path expresion
     * @param context       the execution context
     * @param startItem     the first item from the root result iterator
     * @param pendingValue  the value we should look at, which still needs to be combined with the step plan
     * @param rootResult    the root result iterator
     * @param predicates    an array with the predicate values
     * @param orderLocally  should we 'order locally' or not?
     * @param ordered       are the results ordered?
     */
    PathResultIterator(PathExpr pathExpr,
    				   XQueryContext context,
    				   Item startItem,
    				   Item pendingValue,
    				   ResultSequence rootResult,
    				   PredicateValue[] predicates,
    				   boolean orderLocally,
    				   boolean ordered)
    {
        super(pathExpr.getInfo(), context);
        this.pathExpr = pathExpr;
        this.pendingValue = pendingValue;
        this.rootResult = rootResult;
        this.predicates = predicates;
        this.orderLocally = orderLocally;
        this.ordered = ordered;
        this.context = context;
        // Starts at 1 because the constructor starts the first path. nextItem increments it before
        // each later start, so it always equals the number of paths started.
        this.predicateCount = 1;
        // already create the first iterator by starting the next path
        this.startPath(startItem);
    }

    // -- ResultSequence implementation

    private void startPath(Item top)
    {
    	// context items must be Nodes
    	if (this.pathExpr.getPathPlan().isContextDependent() && !top.isNode()) {
    		// Only context-dependent plans require a node here; other plans accept an atomic top
    		// item.
    		throw new MinetraXQueryErrorException(getInfo(), "XPTY0020", "Context item in path expression is not a node but a " + top.getXQueryTypeName());
    	}
    	
		// An index plan is preferred. A null plan means no usable index, so the step iterator is
		// built instead and receives the current predicateCount.
		IndexPlanNode indexNode = this.pathExpr.planIndex(context, top, this.predicates, null, true);
		if (indexNode == null) {
			this.currentResult = pathExpr.createStepIterator(context, this.predicates, top, predicateCount);
		} else {
			this.currentResult = new Session2(context, this.pathExpr, this.predicates, indexNode, null);
		}

		if (this.orderLocally) {
			// Order is requested only when the result is ordered and the plan is context
			// dependent.
			currentResult = ExprIteratorFactory.createOrdered(this.pathExpr.getInfo(), context, this.ordered
					&& this.pathExpr.getPathPlan().isContextDependent(), this.currentResult);
		}
    }

    @Override
	public Item nextItem()
    {
        while (true)
        {
        	// A path that yields nothing does not end the sequence; the loop moves on to the next
        	// top item.
        	Item value = currentResult.nextItem();
        	if(value!=null) return value;
        	// check if predicate is exhausted
        	if(isPredicateExhausted()) return null;
        	// increase the predicate count
        	this.predicateCount++;
            // otherwise, we get a new item, pop the next result item
        	Item top;
        	// The constructor's start item is used first, then pendingValue, then the rest of
        	// rootResult. Once pendingValue is consumed it is set to null so it is not used twice.
        	if(pendingValue==null) {
        		top = rootResult.nextItem();
        		if (top == null) return null;
        	} else {
        		top = pendingValue;
        		pendingValue = null;
        	}
        	startPath(top);
        }
    }

    /**
     * Check if the predicate we are evaluating is now exhausted or not.
     * 
     * @return true iff we shouldn't continue stepping
     */
	private boolean isPredicateExhausted() {
		Pnode prednode = pathExpr.getPathPlan().getPredicateNode();
		// If the node isn't explicitly constrained by a static predicate, we
		// can't do any assumptions
		if (prednode!=null &&  //
			prednode.isPredicate() && //
			prednode.isExprConstant() && //
			!prednode.isNegated())
		{
			// check if the predicate was now satisfied for the first time
			PredicateValue pred = predicates[prednode.getExprId()];
			// Example: with a predicate value of 2, the first path runs out at count 1 and the
			// loop continues. It stops when the second path runs out at count 2. A negative value
			// never stops early.
			if (pred.getPredicateValue() >= 0 && predicateCount >= pred.getPredicateValue())
			{
				return true;
			}
		}
		return false;
	}
    
    //  -- ResultIterator implementation

	@Override
	public int getResultProperties()
	{
		// The constant bit masks below are combined exactly as written. When the plan is not
		// context dependent, an ordered predicate yields all four low bits; otherwise the root's
		// properties pass through unchanged.
		int rootProperties = this.rootResult.getResultProperties();
		// Not context dependent, we let the inner result properties handle this
		if (!pathExpr.getPathPlan().isContextDependent()) {
			if (isPredicateOrdered()) {
				return 15;
			} else {
				return rootProperties;
			}
		} else { // Context dependent, we need to make sure ordering is handled correctly
	    	int properties = 0;
			// Bit 1, and with ordered bit 2, are granted only when ordering locally and the root
			// has all three low bits.
			if (orderLocally && ((rootProperties & 7) == 7))
			{
				properties |= 1;
				if (ordered)
				{
					properties |= 2;
				}
			}
		    
		    if (pathExpr.isSortedByDocOrder()) {
		    	if (orderLocally && ((rootProperties & 1) != 0)) {
		    		properties |= 1;
		    	}
		    	if ((rootProperties & 4) != 0) {
		    		properties |= 4;
		    	}
		    }
		    return properties;	
		}
	}
	
	/**
	 * Check if the predicate we applied had guaranteed sort order.
	 * 
	 * @return true iff the predicate gave sort/unique output.
	 */
	private boolean isPredicateOrdered() {
		Pnode prednode = pathExpr.getPathPlan().getPredicateNode();
		if (prednode != null && //
			!prednode.isNegated() &&  //
			prednode.isPredicate() && //
			prednode.isExprConstant()) {
			PredicateValue pred = predicates[prednode.getExprId()];
			if (((RemoteNamebase)prednode).getPredicateType() == PredicateExpr.PredicateType.NORMAL) {
				return pred.getPredicateValue() >= 0;
			} else { //some special reverse semantics predicate.
				// For the other predicate types, only values up to 1 count as ordered.
				return (pred.getPredicateValue() <= 1);
			}
		} else { //negated or non-constant predicates are not ordered
			return false;
		}
	}
}
