package com.minetra.xquery.pathexpr;

import com.minetra.core.util.HeapPriorityQueue;
import com.minetra.xDB_10_5_11.XQueryValue;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Merges queued sub-results into one stream of results.
 */
abstract class ResultMerger {

  /**
   * Queue holding the results that are ordered at this level
   */
  protected final HeapPriorityQueue<QueuedResult> priorityResults;

  /**
   * queue holding the results that are not ordered at this level
   */
  protected Queue<QueuedResult> pendingResults = new LinkedList<>();

  private boolean ordered;

  /**
   * -1 means no estimate.
   */
  private int resultEstimation = -1;

  public ResultMerger(HeapPriorityQueue<QueuedResult> priorityResultsQueue) {
    this.priorityResults = priorityResultsQueue;
  }

  /**
   * should be called after all sub-queries are added
   */
  void finish() {
    // computeResults runs first so that subclasses fill both queues before they are merged.
    computeResults();
    // In ordered mode, pendingResults is null afterwards, so addPending and the base nextValue may
    // only be used when not ordered.
    if (ordered) { // empty pendingResults to priorityResults
      for (QueuedResult osr : pendingResults) {
        priorityResults.add(osr);
      }
      pendingResults = null; // don't need it any more
    }
  }

  abstract void computeResults();

  void setOrdered(boolean ordered) {
    this.ordered = ordered;
  }

  boolean isOrdered() {
    return ordered;
  }

  void setResultEstimation(int estimation) {
    this.resultEstimation = estimation;
  }

  int getResultEstimation() {
    return resultEstimation;
  }

  /**
   * add a queued result, which is not ordered in this level of the query plan
   */
  void addPending(QueuedResult subRes) {
    pendingResults.add(subRes);
  }

  /**
   * add a queued result, which is ordered in this level of the query plan
   */
  void addResult(QueuedResult subRes) {
    priorityResults.add(subRes);
  }

  /**
   * return next result
   */
  XQueryValue nextValue() {
    return nextFromQueue();
  }

  int getQueueSize() {
    return priorityResults.size();
  }

  /**
   * Unordered mode reads pending entries FIFO. An entry stays at the head until it is exhausted
   * (null value), so each sub-result is drained fully before the next.
   */
  private XQueryValue nextFromQueue() {
    QueuedResult sr = pendingResults.peek();
    if (sr == null) {
      return null;
    }
    XQueryValue res = sr.value;
    while (res == null) {
      pendingResults.poll(); // get rid of it
      sr = pendingResults.peek();
      if (sr == null) {
        return null;
      }
      res = sr.value;
    }
    // res was read before advancing, so the value handed out is the one before next.
    sr.next(); // advance past the returned value
    return res;
  }

  /**
   * entry of the result queue
   */
  abstract static class QueuedResult {
    protected XQueryValue value;

    /**
     * advance this result
     */
    abstract void next();

    XQueryValue getValue() {
      return value;
    }

    void setValue(XQueryValue tv) {
      this.value = tv;
    }
  }

}
