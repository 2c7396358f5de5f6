package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomLibrary;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.List;

/**
 * A multi-library axis step child:: in parallel mode for the case of sort by keys. 
 * The results of the parallel subqueries are merged and sorted by their keys.
 * This class does not dedupe results, that is:
 * in the case where the input nodes can merge libraries, this would allow doubles to be returned.
 */
public class ParallelMultiLibraryChildResultOrderedByKeys extends ParallelMultiLibraryChildResult
{     
  private ParallelMergeSortedSubResultByKeys mergedResultsQueue;
  
  public ParallelMultiLibraryChildResultOrderedByKeys(PathExpr pathExpr,
      						   XQueryContext context,
      						   DomLibrary parent,
      						   List<? extends XQueryValueIf> libraryRoots,
      						   Predicate[] preds, 
      						   boolean ordered,
      						   OrderInstruction oi,
      						   PrintWriter queryPlanDebug)
  {
    super(pathExpr,
    	  context,
    	  parent,
    	  libraryRoots,
    	  preds,
    	  ordered,
    	  oi,
    	  queryPlanDebug);
  }

  /**
   * Drains all sub results into the merge queue. The order width is taken from the merge only when
   * every sub result reports a non-zero order width.
   */
  void initializeSubResult()
  {
    mergedResultsQueue = new ParallelMergeSortedSubResultByKeys(getOrderInstruction());
    mergedResultsQueue.buildMergedResultsQueue();
    if (mergedResultsQueue.getAllSubResultsOrdered()) {
      this.oi.setOrderWidth(mergedResultsQueue.getMinOrderWidth());
    }
  }

  XQueryValueIf getNextInternal()
  {
    return mergedResultsQueue.getNext();
  }

  public int getQueryResultSizeEstimation()
  {
    return mergedResultsQueue.getResultSizeEstimation();
  }
  
  private class ParallelMergeSortedSubResultByKeys extends MergeSortedSubResultsByKeys
  {

    ParallelMergeSortedSubResultByKeys(OrderInstruction oi)
    {
      super(oi);
    }
    
    /**
     * Polls the shared sub result queue until it is empty, so it can run only once per result.
     * Every sub result is added to the merge whether or not it is ordered.
     */
    void buildResultsQueue()
    {
      boolean totalOrdered = true;
      int totalResultSizeEstimation = 0;
      SubResult subResult;
      // Stays Integer.MAX_VALUE if no sub result carries an order instruction.
      int minOrderWidth = Integer.MAX_VALUE;;
      while((subResult = ParallelMultiLibraryChildResultOrderedByKeys.this.subResults.poll()) != null) {
        int subResultSize = -1;
        addSubResult(new ParallelOrderedSubResultByKeys(subResult));
        // Check if all subresults are ordered
        OrderInstruction oinstr = subResult.getOrderInstruction();
        // An order width of 0, or no order instruction at all, means the merged output cannot be
        // treated as ordered.
        if (oinstr != null) {
          //we cannot trust an ordered result is actually ordered on the top value
          //but for now we assume it to be true.
          if (oinstr.getOrderWidth() == 0) { 
            totalOrdered = false;
          }
          if (oinstr.getOrderWidth() < minOrderWidth) {
            minOrderWidth = oinstr.getOrderWidth(); 
          }
        }
        else {
          totalOrdered = false;
        }

        // check if we could give a total resultsize estimation
        subResultSize = subResult.getResultSizeEstimation();
        
        // Once any sub result returns -1 the total stays -1. For example, sizes 10 and 20 give 30,
        // but 10, -1 and 20 give -1.
        if (subResultSize == -1) {
          // if one of the results does not give a good estimation, the total estimation
          // cannot be given so indicate this with a -1
          totalResultSizeEstimation = -1; 
        }
        else if (totalResultSizeEstimation != -1) {
          totalResultSizeEstimation += subResultSize;
        }  
      }

      // store the results of the building of the subqueues.
      if (totalOrdered) {
        ParallelMultiLibraryChildResultOrderedByKeys.this.oi.setOrderWidth(minOrderWidth);
      }
      this.setMinOrderWidth(minOrderWidth);
      this.setAllSubResultsOrdered(totalOrdered);
      this.setResultSizeEstimation(totalResultSizeEstimation); 
    }
    
    private final class ParallelOrderedSubResultByKeys extends OrderedByKeysSubResult
    {
      private final SubResult subResult;

      private ParallelOrderedSubResultByKeys(SubResult subResult)
      {
        // The key and top value are set by next() from the sub result's queue, not by the
        // superclass.
        super(null); //we provide the top + key from the sub result queue
        this.subResult = subResult; 
        // Loads the first top value and key so the merge can compare this sub result right away.
        next();
      }
      
      void next() 
      {
        XQueryValueIf topVal;
        try {
          // take() blocks until the background subquery delivers. A null entry marks the end and
          // clears both key and top value, and an interrupt also ends this sub result.
          CachedXQueryValue result = this.subResult.getResults().take();
          if (result != null) {
            this.setKey(result.getKey()); 
            topVal = result.getValue();
          }
          else {
            topVal = null;
            this.setKey(null); 
          }
        }
        catch (InterruptedException e) {
          topVal = null;  
        }
        this.setTopValue(topVal);
      }
    }
  }
  
  public int getProperties()
  {
    return 0;
  }
  
}
