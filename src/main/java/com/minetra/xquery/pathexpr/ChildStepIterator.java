package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.XQueryContext;

import java.io.PrintWriter;
import java.util.List;

/**
 * Child Step Iterator iterates the children
 */
final class ChildStepIterator extends PathStepIterator
{
    // -- instance variables
	
	/** Collects the result from the current child that is being processed. */
	private ResultSequence currentResult;

//  -------------- constructors ---------------
    
    /**
     * Constructs a new ChildStepIterator.
     * 
     * @param pathExpr       the owning path expresion
     * @param context        the execution context
     * @param parent         parent node to determine children
     * @param libraryRoots   the libraries to take the children from (can be null)
     * @param preds          an array with all predicate values
     * @param ordered        are the results ordered?
     * @param orderInfo      the sort keys generated for ordering, or null if no
     *					     sort has to be generated
     * @param queryPlanDebug the toplevel debug information sink (can be null)
     */
	ChildStepIterator(PathExpr pathExpr, 
					  XQueryContext context, 
					  DomLibrary parent,
					  List<? extends Item> libraryRoots,
					  PredicateValue[] preds,
					  boolean ordered, 
					  SortKeyComparator orderInfo, 
					  PrintWriter queryPlanDebug)
	{
        super(pathExpr, context, parent, libraryRoots, preds, ordered, orderInfo, queryPlanDebug);
	}
	
//  -------------- Exported ---------------
    
    @Override
	public Item nextItem()
    {
    	// Null when there was no first node, so the iterator is empty from the start.
    	if(currentResult==null) return null;
    	while(true) {
    		// Children whose sub result is empty are skipped until one yields a value or no
    		// children remain.
    		Item value = currentResult.nextItem();
    		if(value!=null) return value;
    		//advance and get the first segment of the next node
    		advanceNode();
    		if (getCurrentNode() == null) {
    		    return null;
    		}
            startNextNode();
    	}
    }
    
//  -------------- Implementation ---------------

    private void startNextNode()
    {
    	DomBasicLibraryChild current = getCurrentNode();
    	if(current!=null) {
	        // if the current node is non-null, create a pathexpr so the next
	        // pipelined segment can be created, including all predicates
	        currentResult = pathExpr.createIterator(context, current, predicates, ordered, null, false, queryPlanDebug);	        
    	} else {
    		currentResult = null;
    	}
    }
    
    @Override
    void initPlan() {
    	// Runs from the superclass constructor, after the first child has been selected.
    	startNextNode();
    }
}
