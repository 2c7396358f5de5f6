/*
 * Merges the results of a parallel multi-library child step by score. initializeSubResult builds
 * the merge by draining the shared subResults queue and wrapping each subresult's background queue
 * in a cursor that holds its current top value and any weighted freshness parameters.
 * getNextInternal then pulls values from that merge. When every subresult reports its score at
 * order index 0, the step's own order instruction is marked as ordered by score.
 * mergedResultsQueue is null until initializeSubResult runs, so getNextInternal and
 * getQueryResultSizeEstimation need that call first.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomLibrary;
import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.List;

/**
 * A multi-library axis step child:: in parallel mode for the case of sort by score. 
 * Returns the (xquery)values from the subresults in order.
 * 
 */
public class ParallelMultiLibraryChildResultOrderedByScore extends ParallelMultiLibraryChildResult
{
  
  private ParallelMergeSortedSubResultByScore mergedResultsQueue;

  public ParallelMultiLibraryChildResultOrderedByScore(PathExpr pathExpr,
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

  XQueryValueIf getNextInternal()
  {
    return mergedResultsQueue.getNext();
  }
  
  void initializeSubResult()
  {
    mergedResultsQueue = new ParallelMergeSortedSubResultByScore();
    mergedResultsQueue.buildMergedResultsQueue();
    if (mergedResultsQueue.getAllSubResultsOrdered()) {
      OrderInstruction orderInstr = getOrderInstruction();
      // Width 1 with score at index 0 matches the check in buildResultsQueue that each subresult
      // has getOrderedByScoreIndex equal to 0.
      orderInstr.setOrderWidth(1);
      orderInstr.setOrderedByScore(0);
    }
  }
  
  public int getQueryResultSizeEstimation()
  {
    return mergedResultsQueue.getResultSizeEstimation(); 
  }
  
  private class ParallelMergeSortedSubResultByScore extends MergeSortedSubResultsByScore 
  {
    ParallelMergeSortedSubResultByScore()
    {
      super(ParallelMultiLibraryChildResultOrderedByScore.this.getOrderInstruction());
    }

    void buildResultsQueue()
    {
      boolean totalOrdered = true;
      int totalResultSizeEstimation = 0;
      SubResult subResult;
      // The loop ends when poll returns null, so each subresult is taken and wrapped once and the
      // shared queue is left empty.
      while((subResult = ParallelMultiLibraryChildResultOrderedByScore.this.subResults.poll()) != null) {
        int subResultSize = -1;
        // The boost is looked up for each subresult; with no boost in the static context the
        // parameters stay null.
        MinetraWeightedFreshnessBoostIf boostFreshness = ParallelMultiLibraryChildResultOrderedByScore.this.context.getStaticContext().getWeightedFreshnessBoost();
        
        MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters parameters = null;        
        if (boostFreshness != null) {
          parameters = boostFreshness.getBoostParameters(subResult.getImportedChild());
        }
        addSubResult(new ParallelOrderedSubResultByScore(subResult.getResults(), parameters));
        
        // check if we could give a total resultsize estimation
        subResultSize = subResult.getResultSizeEstimation();
        
        // One unknown size makes the total unknown for good: estimates 10, -1, 5 give -1, while 10
        // and 5 give 15.
        if (subResultSize == -1) {
          // if one of the results does not give a good estimation, the total estimation
          // cannot be given so indicate this with a -1
          totalResultSizeEstimation = -1; 
        }
        else if (totalResultSizeEstimation != -1) {
          totalResultSizeEstimation += subResultSize;
        }

        // Check if all subresults are ordered by score.
        OrderInstruction oinstr = subResult.getOrderInstruction();
        // A subresult with no order instruction, or with score at any index other than 0, marks
        // the whole merge as unordered.
        if (oinstr != null) {
          if (oinstr.getOrderedByScoreIndex() != 0) {
            totalOrdered = false;
          }
        }
        else {
          totalOrdered = false;
        }

      }

      // store the results of the building of the subqueues.
      this.setAllSubResultsOrdered(totalOrdered);
      this.setResultSizeEstimation(totalResultSizeEstimation);
    }
    
    private final class ParallelOrderedSubResultByScore extends WeightedFreshnessOrderedSubResult
    {
      private final BackgroundThreadQueue resultQueue;

      private ParallelOrderedSubResultByScore(BackgroundThreadQueue resultQueue,
          MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters parameters)
      {
        super(parameters);
        this.resultQueue = resultQueue; 
        // Loading the first value here lets the merge compare this cursor's top value as soon as
        // it is added.
        next();
      }
      
      void next()
      {
        XQueryValueIf topVal;
        try {
          // take waits for the background queue; a null entry or an interrupt while waiting leaves
          // the top value null.
          CachedXQueryValue value = this.resultQueue.take();
          if (value != null) {
            topVal = value.getValue();
          }
          else {
            topVal = null;
          }
        }
        catch (InterruptedException e) {
          topVal = null;
        }
        this.setTopValue(topVal);
      }
    }
  }
}
