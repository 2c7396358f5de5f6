package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.xquery.context.XQueryContext;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * PathStepIterator = non-public class. Abstract iterator class that iterates
 * over the children of a parent node or over the given library roots.
 */
abstract class PathStepIterator extends PathIterator
{
    // -- instance variables

	/** An iterator over the children to step on for evaluation the path.*/
	private Iterator<? extends Item> nodeIterator;

    /** The current node. */
    private DomBasicLibraryChild currentNode;
    
    
    //  -- constructors ---------------
    
    /**
     * Constructs a new PathStepIterator.
     * 
     * @param pathExpr       the owning path expresion
     * @param context        the execution context
     * @param parent         parent node to determine children (can be null)
     * @param libraryRoots   the libraries to take the children from, used if parent is null
     * @param preds          an array with all predicate values
     * @param ordered        are the results ordered?
     * @param orderInfo      the sort keys generated for ordering, or null if no
     *					     sort has to be generated
     * @param queryPlanDebug the toplevel debug information sink (can be null)
     */
    public PathStepIterator(PathExpr pathExpr, 
    						XQueryContext context,
    						DomLibrary parent,
    						List<? extends Item> libraryRoots,
    						PredicateValue[] preds,
    						boolean ordered,
    						SortKeyComparator orderInfo,
    						PrintWriter queryPlanDebug)
    {
    	super(pathExpr, context, preds, ordered, orderInfo, queryPlanDebug);
    	if(parent!=null) {
    		// Ordered results step over the children in order; otherwise the unordered child
    		// iterator is used.
    		nodeIterator = ordered ? parent.getChildren() : parent.getChildrenUnordered();
    	} else {
    		// When parent is null, libraryRoots must be non-null.
    		nodeIterator = libraryRoots.iterator();
    	}
    	// The first node is selected before initPlan, because subclass initPlan methods read
    	// getCurrentNode. This runs inside the superclass constructor, so fields a subclass sets
    	// in initPlan must have no initializer, or the initializer would overwrite them
    	// afterwards.
    	advanceNode();
    	initPlan(); //initialize the plan
    }
    
    //  -- main methods ---------------
    
    /**
     * Moves on to the next node, skipping values that are not nodes and
     * non-searchable libraries.
     * 
     * @return the next node, or null
     */
    protected DomBasicLibraryChild advanceNode() {
    	// Stays null when the iterator runs out, which tells callers that no nodes are left.
    	currentNode = null;
    	while(nodeIterator.hasNext()) {
    		Item value  = nodeIterator.next();
    		
    		//skip values that are not nodes
    		if (!(value instanceof DomBasicLibraryChild)) continue;
    		
    		currentNode = (DomBasicLibraryChild) value;
    		
    		//return the node if not a library node
    		if (currentNode.getNodeType() != 201) break;
    		
    		//break if the library is not nonsearchable
    		DomLibrary domLibrary = (DomLibrary) currentNode;
    		// Nodes of type 201 whose getNonSearchable is true are skipped; all other nodes are
    		// returned.
    		if (!domLibrary.getNonSearchable()) break;
    		//ignore non-searchable libraries => advance to next child
    		currentNode = null;
    	}
        return currentNode;
    }
    
    /**
     * Get the current node of this iterator.
     * @return the current node of this iterator
     */
    protected DomBasicLibraryChild getCurrentNode() {
    	return currentNode;
    }
}
