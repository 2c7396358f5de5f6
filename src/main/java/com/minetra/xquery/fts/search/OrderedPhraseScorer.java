package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;
import com.minetra.core.util.HeapPriorityQueue;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

/**
 * Class implementing the ordered phrases functionality.
 * <br>
 * The terms are sorted by query position and combined into a chain of
 * ordered pair scorers: the first term is paired with the second, that
 * pair with the third, and so on.
 *  
 * @see PositionalFilterQuery
 * @see PositionalFilterScorer
 */
public class OrderedPhraseScorer
    extends PositionalFilterScorer
{
  
  OrderedPhraseScorer(IndexCursor tps[], int offsets[], int queryPositions[],
      PositionalFilterQuery.FlatFilter flatFilters[], boolean isOwnPosFilter, boolean needsScore, Similarity similarity)
  {
    super(tps, offsets, queryPositions, flatFilters, isOwnPosFilter, needsScore, similarity);
  }
  
  // 1-term orderedphrase.
  private final static class SingleTermScorer
      extends SingleTermPositions
  {

    SingleTermScorer(TermPosition tp, PositionalFilterQuery.FlatFilter flatFilters[], boolean isOwnPosFilter) {
      super(tp, flatFilters, isOwnPosFilter);
    }

    @Override
    boolean matchesCoverage() {
      // A single term always passes the coverage check.
      return true;
    }
    
    @Override
    public int getFactor() {
      return 0;
    }
  
  }
  
  /** Get ordered pairs scorer for the number of terms in this search. */
  @Override
  PositionIterator createIterator() {
    // The queue orders by docId, then by queryPosition, so the list follows query order.
    PositionQueue orderedQueue = new PositionQueue();
    for (TermPosition pp = headTerm; pp != null; pp = pp.nextTerm)
      orderedQueue.add(pp);

    List<TermPosition> list = drainSorted(orderedQueue);   
    
    PositionIterator scorer = null; 
    for (int i = 0; i < list.size(); i++) {
      TermPosition pp = list.get(i); 
      // The own filter goes only to the outermost iterator: the single term when there is one
      // term, otherwise the last pair built.
      final boolean isLast = i == list.size() - 1; 
      final boolean firstAndLast = i == 0 && isLast; 
      PositionIterator newIt = new SingleTermScorer(pp, getFilters(), firstAndLast ? isOwnFilter() : false);
      if (scorer == null) {
        scorer = newIt;
      } else {
        // Builds a left-nested chain. For terms a, b, c the result is pair(pair(a, b), c).
        scorer = new OrderedPairScorer(scorer, newIt, getFilters(), isLast ? isOwnFilter() : false);
      }
    }
    return scorer;
  }
  
  private final static class OrderedPairScorer
      extends PairPositionsIterator
  {

    OrderedPairScorer(PositionIterator it1, PositionIterator it2, PositionalFilterQuery.FlatFilter flatFilters[], boolean isOwnPosFilter) {
      super(it1, it2, flatFilters, isOwnPosFilter);
    }

    @Override
    boolean matchesBoth(PositionsCursor left, PositionsCursor right) {
      // A leading left side must end no later than the right side starts.
      List<Integer> matchesLeft = left.matchPositions();
      List<Integer> matchesRight = right.matchPositions();
      if (left.isFirst()) {
        // Example: left matches [2, 4] with right [5] is accepted, while right [3] is rejected.
        if (matchesLeft.get(matchesLeft.size()-1) <= matchesRight.get(0))
          return true;
      } else if (matchesLeft.get(0).intValue() == matchesRight.get(0).intValue() && matchesRight.size() == 1) {
        // Otherwise both sides must start at the same position, with a single match on the right.
        return true;
      }

      return false;
    }

    @Override
    public int getFactor() {
      return 0;
    }
  }

  private List<TermPosition> drainSorted(PositionQueue queue) {
    List<TermPosition> result = new ArrayList<TermPosition>();
    TermPosition pos;
    // poll() returns null once the queue is empty, and the queue is left drained.
    while ((pos = (TermPosition) queue.poll()) != null) {
      result.add(pos);
    }
    return result;
  }
  
  // Queue of terms sorted by document and by position in the query.
  private static final class PositionQueue
      extends HeapPriorityQueue
  {
    public boolean comparePositions(TermPosition pp1, TermPosition pp2) {
      // Ties on docId are broken by the term's place in the query.
      if (pp1.docId == pp2.docId) {
        return pp1.queryPosition < pp2.queryPosition;
      }
      return pp1.docId < pp2.docId;
    }
  
    @Override
    public boolean lessThan(Object o1, Object o2) {
      return comparePositions((TermPosition) o1, (TermPosition) o2);
    }
  }
}
