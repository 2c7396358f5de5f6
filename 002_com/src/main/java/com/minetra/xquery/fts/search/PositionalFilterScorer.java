/*
 * Computes a phrase frequency for full-text matches that must also pass positional filters:
 * window, distance, anchoring at start or end, and entire content. Each accepted match is pushed
 * into the inherited position queue. phraseMatch pulls matches from a PositionsIterator supplied
 * by the subclass through getScorer, copies each match's positions and unit lengths into that
 * queue, and sums sloppyFreq over each match's distance correction. PositionsIteratorWrapper
 * filters a single PhrasePositions stream. PositionalFilterSubScorer instead joins two iterators
 * pair by pair through buffered ListWithCursor lists and merges their positions. Both apply the
 * flat filter array through the shared static isSatisfyFlatFilters, which rejects ordered filters,
 * as the constructor also does.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexValueWithPreScoreIterator;
import com.minetra.core.util.PriorityQueue;
import com.minetra.error.MinetraException;
import com.minetra.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.search.similarities.TFIDFSimilarity;

abstract class PositionalFilterScorer extends PositionalPhraseScorer{
  /**
   * Current match iterator, set by phraseMatch through getScorer and reset to null by
   * initInternalsOnNext, so the *Internal accessors below are only usable between those two calls.
   */
  private PositionsIterator scorer;
  /**
   * Reusable buffers refilled for every match; PositionQueue copies them on add, so refilling them
   * on the next iteration leaves queued entries unchanged.
   */
  private List<Integer> matchPoses = new ArrayList<Integer>();
  private List<Integer> matchPosesLens = new ArrayList<Integer>();
  private PositionalFilterQuery.PositionalFilter[] flatFilters;  
  /**
   * When true, iterators report a whole match as one position paired with the whole match length
   * instead of listing every unit.
   */
  private boolean isOwnPosFilter;
  
  PositionalFilterScorer(IndexValueWithPreScoreIterator[] tps,
      int[] offsets, int[] queryPositions,
      PositionalFilterQuery.PositionalFilter[] flatFilters,
      boolean isOwnPosFilter,
      boolean needsScore,
      Similarity similarity) {
    super(tps,offsets,queryPositions,needsScore,similarity);
    // Throws MinetraException if any filter is an ordered filter; otherwise the array is used
    // unchanged.
    this.flatFilters = optimizePositionalFilters(flatFilters);
    this.isOwnPosFilter = isOwnPosFilter;
  }

  boolean hasNextPositionInternal() {
    return scorer.hasNextMatchPosition();
  }
  
  int nextPositionInternal() {
    return scorer.nextMatchPosition();
  }
  
  /**
   * Drops the iterator and every queued position left from the previous candidate, so phraseMatch
   * starts from an empty queue.
   */
  void initInternalsOnNext(){
    scorer = null;
    positionQueue.clearCalculatedPositionInfo();
  }

  abstract PositionsIterator getScorer();
  
  /**
   * Returns 0 when the iterator has no accepted match, otherwise the summed sloppy frequency. When
   * needsScore is false the loop ends after the first match, so only one entry is queued.
   * similarity must be a TFIDFSimilarity or the cast throws ClassCastException.
   */
  float phraseMatch() {
    scorer = getScorer();
    float freq = 0;
    do {
      if(!hasNextPositionInternal()){
        return freq;
      }
      // The returned position is discarded; the call still moves the iterator on (for the
      // sub-scorer it advances the cursors), while the getters below keep reporting the match just
      // accepted.
      nextPositionInternal();
      getMatchPositionsInternal(matchPoses);
      getMatchUnitsLengthsInternal(matchPosesLens);
      positionQueue.addCalculatedPositionInfo(
          matchPoses,
          matchPosesLens, 
          getMatchLengthInternal(),
          coversStartPositionInternal(),
          coversLastPositionInternal()
          );
      // Each match adds its own sloppyFreq term; for example two matches whose terms are 0.5 and
      // 1.0 give freq 1.5.
      int factor = scorer.getDistanceCorrection();
      freq += ((TFIDFSimilarity) similarity).sloppyFreq(factor);
    } while (needsScore);
    return freq;
  }

  public void getMatchPositionsInternal(List<Integer> matchPositions) {
    scorer.getMatchPositions(matchPositions);
  }

  public int getMatchLengthInternal() {
    return scorer.getMatchLength();
  }

  public void getMatchUnitsLengthsInternal(List<Integer> lengths) {
    scorer.getMatchUnitsLengths(lengths);
  }

  public int coversStartPositionInternal() {
    // Holds only after phraseMatch has fetched an iterator.
    assert scorer != null;
    return ((PositionsIterator)scorer).coversStartPosition();
  }

  public int coversLastPositionInternal() {
    assert scorer != null;
    return ((PositionsIterator)scorer).coversLastPosition();
  }

  /**
   * Adapts one PhrasePositions stream to PositionsIterator, accepting only positions that pass
   * both the subclass's isSatisfyPositionalFilter and the flat filters. Match data is read live
   * from pp, so getters reflect the position last accepted by hasNextMatchPosition.
   */
  static abstract class PositionsIteratorWrapper implements PositionsIterator {

    private PhrasePositions pp;
    private boolean isOwnPosFilter;
    private PositionalFilterQuery.PositionalFilter[] flatFilters;

    PositionsIteratorWrapper(PhrasePositions pp,
        PositionalFilterQuery.PositionalFilter[] flatFilters, 
        boolean isOwnPosFilter) {
      this.pp = pp;
      this.isOwnPosFilter = isOwnPosFilter;
      this.flatFilters = flatFilters;
    }

    boolean isOwnPosFilter() {
      return isOwnPosFilter;
    }

    /**
     * Advances pp until a position passes both checks and returns false once pp is exhausted;
     * rejected positions are consumed and never revisited. The advancing happens here, and
     * nextMatchPosition only reads pp.position.
     */
    public boolean hasNextMatchPosition() {
      boolean existsNext;
      do {
        existsNext = pp.nextPosition();
        if(existsNext && isSatisfyPositionalFilter()) {
          if(PositionalFilterSubScorer.isSatisfyFlatFilters(getMatchPositionsInternal(),
                                          getMatchUnitsLensInternal(),
                                          coversStartPosition(),
                                          coversLastPosition(),
                                          flatFilters, 
                                          isOwnPosFilter)){
            return true;
          }
        } 
      } while(existsNext);
      return false;
    }

    abstract boolean isSatisfyPositionalFilter();
    
    public int nextMatchPosition() {
      return pp.position;
    }

    /**
     * Span from the first unit's start to the end of the last unit: positions [3, 7] with unit
     * lengths [1, 2] give 7 + 2 - 3 = 6. Empty lists throw IndexOutOfBoundsException.
     */
    public int getMatchLength() {
      return 
          pp.matchPositions.get(pp.matchPositions.size() - 1) + 
          pp.matchUnitsLens.get(pp.matchUnitsLens.size() - 1) - 
          pp.matchPositions.get(0);
    }

    public void getMatchPositions(List<Integer> matchPoses) {
      matchPoses.clear();
      // With isOwnPosFilter only the first position is kept, and getMatchUnitsLengths pairs it
      // with the whole match length, so the match looks like a single unit to the consumer.
      if (isOwnPosFilter) {
        matchPoses.add(pp.matchPositions.get(0));
      } else {
        matchPoses.addAll(pp.matchPositions);
      }
    }

    public int coversStartPosition() {
      return pp.coversStartPosition;
    }

    public int coversLastPosition() {
      return pp.coversLastPosition;
    }

    List<Integer> getMatchPositionsInternal() {
      return pp.matchPositions;
    }

    public void getMatchUnitsLengths(List<Integer> lens) {
      lens.clear();
      if (isOwnPosFilter) {
        lens.add(this.getMatchLength());
      } else {
        lens.addAll(pp.matchUnitsLens);
      }
    }

    ArrayList<Integer> getMatchUnitsLensInternal() {
      return pp.matchUnitsLens;
    }
  }

  PositionalFilterQuery.PositionalFilter[] getFlatFilters() {
    return flatFilters;
  }

  /**
   * Joins two position iterators into matches made of pairs: each candidate pairs the entry at one
   * list's cursor with the entry at the other's, and the list whose entry starts earlier is the
   * left side. Pairs are stepped with the right list as the inner loop and the left as the outer
   * one, and both lists buffer earlier entries so the right side can be rescanned. An accepted
   * pair yields merged positions and unit lengths, a combined length and combined coverage flags.
   */
  static abstract class PositionalFilterSubScorer implements PositionsIterator {
    private ListWithCursor lst1;
    private ListWithCursor lst2;
    /**
     * False once no further pair can be formed; hasNextMatchPosition checks it first.
     */
    private boolean maybeNext;
    /**
     * Result fields describe the last accepted pair and stay valid after nextMatchPosition moves
     * the cursors on, which ListWithCursor.advance relies on when it reads the getters right after
     * nextMatchPosition.
     */
    private int result = -1;
    private int resultMatchLen = -1;
    
    private List<Integer> resultMatch = new ArrayList<Integer>();
    private List<Integer> resultMatchUnitsLens = new ArrayList<Integer>();

    private PositionalFilterQuery.PositionalFilter[] flatFilters;  

    private boolean isOwnPosFilter;

    private int coversFirstPosition;
    private int coversLastPosition;

    /**
     * Scratch lists for the flat filter check, kept apart from resultMatch.
     */
    List<Integer> matchPositionsInternal = new ArrayList<Integer>();
    List<Integer> matchUnitsLensInternal = new ArrayList<Integer>();
    
    PositionalFilterSubScorer(
        PositionsIterator it1,
        PositionsIterator it2,
        PositionalFilterQuery.PositionalFilter[] flatFilters,
        boolean isOwnPosFilter)
    {
      this.lst1 = new ListWithCursor(it1, true);
      this.lst2 = new ListWithCursor(it2, false);
      // Each list needs one entry before the cursors can be compared; if either input yields no
      // match, no pair can ever form.
      if(!(lst1.advance() && lst2.advance())){
        maybeNext = false;
      } else {
        maybeNext = true;
      }
      this.flatFilters = flatFilters;
      this.isOwnPosFilter = isOwnPosFilter;
    }

    boolean isOwnPosFilter() {
      return isOwnPosFilter;
    }

    /**
    * Checks a positional match.
    * @param left left sub-expression position list.
    * @param right right sub-expression position list.
    */
    abstract boolean isSatisfyPositionalFilter(ListWithCursor left, ListWithCursor right);
    
    /**
     * Walks from the current cursor pair to the first pair that passes the subclass filter and
     * then the flat filters, stepping past each rejected pair through tryNextFromRightThenLeft,
     * and returns false on exhaustion. The cursors stay on the accepted pair, so calling this
     * twice without nextMatchPosition reports the same pair again.
     */
    public boolean hasNextMatchPosition() {
      if(maybeNext){
        ListWithCursor left = getLeftList();
        ListWithCursor right = getRightList();
        boolean found = false;
        do {
          if(!isSatisfyPositionalFilter(left, right)){
            if(!tryNextFromRightThenLeft()){
              return false;
            }    
            // Recomputed after every step because advancing can change which list's cursor entry
            // starts earlier.
            left = getLeftList();
            right = getRightList();
          } else {
            // resultMatch is filled before the flat check; if the pair is then rejected, the next
            // accepted pair overwrites it.
            initMatch(left, right, resultMatch, resultMatchUnitsLens);
            if(isSatisfyFlatFilters(left, right)){
              found = true;
            } else {
              if(!tryNextFromRightThenLeft()){
                return false;
              }
              left = getLeftList();
              right = getRightList();
            }
          }
        } while(!found);
        // The match position is the start of the earlier side.
        result=left.getAtCursorPosition();
        resultMatchLen=getMatchesLengthInternal(left,right);
        initCoversFirstLastPositions(left, right);
        return true;
      } else {
        return false;
      }
    }

    /**
     * Flags combine with OR: left first 1 and right first 0 give 1. A -1 in any of the four values
     * makes both combined flags -1.
     */
    private void initCoversFirstLastPositions(ListWithCursor left, ListWithCursor right){
      int leftFirstPos = left.getAtCursorCoversFirstPosition();
      int leftLastPos = left.getAtCursorCoversLastPosition();
      int rightFirstPos = right.getAtCursorCoversFirstPosition();
      int rightLastPos = right.getAtCursorCoversLastPosition();
      if(leftFirstPos == -1 ||
         leftLastPos == -1 ||
         rightFirstPos == -1 ||
         rightLastPos == -1 ){
        coversFirstPosition = coversLastPosition = -1;
      } else {
        coversFirstPosition = leftFirstPos == 1 || rightFirstPos == 1 ? 1 : 0;
        coversLastPosition = leftLastPos == 1 || rightLastPos == 1 ? 1 : 0;
      }
    }

    /**
     * Combines coverage the same way as initCoversFirstLastPositions but into locals, so a
     * rejected pair leaves the stored flags untouched.
     */
    private boolean isSatisfyFlatFilters(ListWithCursor left, ListWithCursor right){
      initMatch(left, right, matchPositionsInternal, matchUnitsLensInternal);
      int leftCoversFirstPos = left.getAtCursorCoversFirstPosition();
      int leftCoversLastPos = left.getAtCursorCoversLastPosition();
      int rightCoversFirstPos = right.getAtCursorCoversFirstPosition();
      int rightCoversLastPos = right.getAtCursorCoversLastPosition();
      int coversStart = -1, coversLast = -1;
      if (leftCoversFirstPos != -1 &&
          leftCoversLastPos != -1 &&
          rightCoversFirstPos != -1 &&
          rightCoversLastPos != -1){
        coversStart = leftCoversFirstPos == 1 || rightCoversFirstPos == 1 ? 1 : 0;
        coversLast = leftCoversLastPos == 1 || rightCoversLastPos == 1 ? 1 : 0;
      }
      return isSatisfyFlatFilters(matchPositionsInternal, 
          matchUnitsLensInternal,
          coversStart,
          coversLast, 
          this.flatFilters, 
          this.isOwnPosFilter());
    }
    

    /**
     * Every filter must pass, and the first failure returns false; an empty array passes.
     * Ordered and unknown filter types throw MinetraException.
     */
    private static boolean isSatisfyFlatFilters (List<Integer> poses, List<Integer> lens,
        int coversStartPosition, int coversLastPosition,
        PositionalFilterQuery.PositionalFilter[] flatFilters,
        boolean isOwnPosFilter) {
        
      // Filters run in array order, so an earlier failing filter returns false before a later
      // ordered or unknown filter can throw.
      for (int i = 0; i < flatFilters.length; i++) {
        
        switch (flatFilters[i].getQueryType()) {
          case ORDERED_FILTER_TYPE: throw new MinetraException(2, "should not be called for 'ordered' filter");
          case WINDOW_FILTER_TYPE:
            // Only the Boolean half of the result decides; the Integer half is ignored here.
            Pair<Boolean, Integer> res = WindowFilterScorer.WindowSubScorer.checkSatisfyPositionalFilter(poses,
                                                                              lens,
                                                                              ((PositionalFilterQuery.WindowFilter)flatFilters[i]).getWindow());
            if (!res.first.booleanValue()) {
              return false;
            }
            break;
          case DISTANCE_FILTER_TYPE:
            // The distance bounds are handed over as a (min, max) pair.
            Pair<Integer, Integer> dist = new Pair<Integer, Integer>(
                                               ((PositionalFilterQuery.DistanceFilter)flatFilters[i]).getMinDistance(),
                                               ((PositionalFilterQuery.DistanceFilter)flatFilters[i]).getMaxDistance());
            Pair<Boolean, Integer> distanceResult = DistanceFilterScorer.DistanceSubScorer.checkSatisfyPositionalFilter(poses,
                                                                                                lens,
                                                                                                isOwnPosFilter,
                                                                                                dist);
            if (!distanceResult.first.booleanValue()) {
              return false;
            }
            break;
          case AT_START_FILTER_TYPE:
            // Anchoring is decided from the coverage flags alone, not from the positions.
            boolean res1 = AnchoringFilterScorer.AnchoringSubScorer.checkSatisfyPositionalFilter(
                                                                              isOwnPosFilter,
                                                                              coversStartPosition,
                                                                              coversLastPosition,
/* at start = */ true, 
/* at end = */false);
            if (!res1) {
              return false;
            }
            break;
          case AT_END_FILTER_TYPE:
            boolean res2 = AnchoringFilterScorer.AnchoringSubScorer.checkSatisfyPositionalFilter(
                                                                              isOwnPosFilter,
                                                                              coversStartPosition,
                                                                              coversLastPosition,
/* at start = */ false, 
/* at end = */true);
            if (!res2) {
              return false;
            }
            break;
          case ENTIRE_CONTENT_FILTER_TYPE:
            // Entire content is tested as a distance of exactly 0 between units, together with
            // anchoring at both start and end; both must pass.
            Pair<Integer, Integer> zeroDistance = new Pair<Integer, Integer>(0, 0);
            Pair<Boolean,Integer> distanceResult1 = DistanceFilterScorer.DistanceSubScorer.checkSatisfyPositionalFilter(poses,
                                                                                                       lens,
                                                                                                       isOwnPosFilter,
                                                                                                       zeroDistance);
            boolean resAtStartAtEnd = AnchoringFilterScorer.AnchoringSubScorer.checkSatisfyPositionalFilter(
                                                                                  isOwnPosFilter,
                                                                                  coversStartPosition,
                                                                                  coversLastPosition,
                                                                                  /* at start */ true,
                                                                                  /* at end */ true);
            if (!(distanceResult1.first.booleanValue() && resAtStartAtEnd)) {
              return false;
            }
            break;
          default:
            throw new MinetraException(2, "given unknown xqft positional filter");
        }
      }
      return true;
    }

    /**
     * Advances right first; when right is exhausted, advances left, drops left's entries before
     * its cursor and rewinds right to its head, so right's buffered entries are paired again with
     * the new left entry. Example: left on A, right exhausted after B and C; left moves to D and
     * pairing restarts at D with B. Returns false only when neither side can advance.
     */
    private boolean tryNextFromRightThenLeft(){
        ListWithCursor left = getLeftList();
        ListWithCursor right = getRightList();
        if(!right.advance()){
          if(left.advance()){
            left.removeUntilCursor();
            right.setCursorAtHead();
          } else {
            return false;
          }
        } else {
          return true;
        }
      return true;
    }

    /**
     * Returns the position found by hasNextMatchPosition, then moves past that pair and records
     * whether another pair may exist.
     */
    public int nextMatchPosition() {
      maybeNext = tryNextFromRightThenLeft();
      return result;
    }
    
    public int getMatchLength() {
      return resultMatchLen;
    }
    
    public void getMatchPositions(List<Integer> match){
      match.clear();
      if (isOwnPosFilter) {
        match.add(resultMatch.get(0));
      } else {
        match.addAll(resultMatch);
      }
    }

    public void getMatchUnitsLengths(List<Integer> lengths){
      lengths.clear();
      if (isOwnPosFilter) {
        lengths.add(getMatchLength());
      } else {
        lengths.addAll(resultMatchUnitsLens);
      }
    }

    public int coversStartPosition(){
      return coversFirstPosition;
    }

    public int coversLastPosition(){
      return coversLastPosition;
    }

    /**
     * Returns the list whose cursor entry starts earlier, or lst1 on a tie; getRightList then
     * gives lst2, so the two sides are always different lists.
     */
    private ListWithCursor getLeftList(){
      if(lst1.getAtCursorPosition() <= lst2.getAtCursorPosition()){
        return lst1;
      } else {
        return lst2;
      }
    }
    
    private ListWithCursor getRightList(){
      if(lst1.getAtCursorPosition() > lst2.getAtCursorPosition()){
        return lst1;
      } else {
        return lst2;
      }
    }

    /**
     * Min-heap on position; each unit length travels with its position.
     */
    private static final class MatchInfoQueue extends PriorityQueue<Pair<Integer, Integer>> {
      public boolean lessThan(Pair<Integer, Integer> mi1, Pair<Integer, Integer> mi2) {
        return mi1.first < mi2.first;
      }
    }

    static void initMatch(ListWithCursor left, ListWithCursor right,
                          List<Integer> match,
                          List<Integer> matchUnitsLens){
      // merge both match lists ordered by position
      List<Integer> leftMatchPositions = left.getAtCursorMatchPositions();
      List<Integer> leftUnitsLens = left.getAtCursorMatchUnitsLengths();
      List<Integer> rightMatchPositions = right.getAtCursorMatchPositions();
      List<Integer> rightUnitsLens = right.getAtCursorMatchUnitsLengths();
      MatchInfoQueue queue = new MatchInfoQueue();
      addToQueue(queue, leftMatchPositions, leftUnitsLens);
      addToQueue(queue, rightMatchPositions, rightUnitsLens);
      initMatchInfo(queue, match, matchUnitsLens);
    }

    private static void addToQueue(MatchInfoQueue queue,
                                   List<Integer> matchPositions,
                                   List<Integer> matchUnitsLens){
      // Expects both lists to have the same size; a shorter lengths list throws
      // IndexOutOfBoundsException.
      for (int i = 0; i < matchPositions.size(); i++) {
        queue.add(new Pair<Integer, Integer>(matchPositions.get(i), matchUnitsLens.get(i)));
      }
    }

    private static void initMatchInfo(MatchInfoQueue queue,
                               List<Integer> poses, 
                               List<Integer> lens){
      poses.clear();
      lens.clear();
      Pair<Integer, Integer> el;
      // Draining the heap yields the pairs in ascending position.
      while((el=queue.poll())!=null){
        poses.add(el.first);
        lens.add(el.second);
      }
    }

   /*
    *
    * The length of a sequence of intersected subsequences 
    * or enclosing one within another.
    */
    static int getMatchesLengthInternal(ListWithCursor left, ListWithCursor right){
          // Takes whichever is larger, left's own length or the span from left's start to right's
          // end. Left at 3 with length 5 and right at 4 with length 2 give max(5, 3) = 5, with
          // right enclosed; left at 3 with length 2 and right at 6 with length 2 give max(2, 5) =
          // 5.
          return Math.max(
            left.getAtCursorLength(),
            right.getAtCursorPosition() - 
            left.getAtCursorPosition() + 
            right.getAtCursorLength());
    }

   /*
    *
    * The length of a sequence of lengths of given match poses 
    */
    static int getMatchesLengthInternal(List<Integer> poses, List<Integer> lens){
          // Positions [2, 4, 5] with lengths [1, 2, 1] give 5 - 2 + 1 = 4; empty lists throw.
          return poses.get(poses.size() - 1) - 
                 poses.get(0) + 
                 lens.get(lens.size() - 1);
    }


    /**
     * Allows to iterate over positions list
     * at the arbitrary direction 
     */
    static class ListWithCursor {
      /**
       * Index into lst, -1 until the first advance; every getAtCursor accessor asserts it is in
       * range.
       */
      private int pos;
      private PositionsIterator it;
      /**
       * Snapshots of matches already read from it, kept so setCursorAtHead can return the cursor
       * to earlier entries.
       */
      private List<MatchInfo> lst = new ArrayList<MatchInfo>();
      private boolean first;
      
      ListWithCursor(PositionsIterator it, boolean isFirst){
        this.it = it;
        pos=-1;
        this.first = isFirst;
      }

      int getAtCursorPosition(){
        assert pos >= 0 && pos < lst.size();
        return lst.get(pos).matchPositions.get(0);
      }

      int getAtCursorLength(){
        assert pos >= 0 && pos < lst.size();
        return lst.get(pos).totalMatchLength;
      }

      List<Integer> getAtCursorMatchPositions(){
        assert pos >= 0 && pos < lst.size();
        return lst.get(pos).matchPositions;
      }

      List<Integer> getAtCursorMatchUnitsLengths(){
        assert pos >= 0 && pos < lst.size();
        return lst.get(pos).matchUnitsLens;
      }

      
      int getAtCursorMatchPositionsNum(){
        assert pos >= 0 && pos < lst.size();
        return lst.get(pos).matchPositions.size();
      }

      int getAtCursorCoversFirstPosition(){
        assert pos >= 0 && pos < lst.size();
        return lst.get(pos).coversFirstPosition;
      }

      int getAtCursorCoversLastPosition(){
        assert pos >= 0 && pos < lst.size();
        return lst.get(pos).coversLastPosition;
      }
      
      boolean getFirst(){
        return first;
      }

      /**
       * @return true on success, false if advancing is not possible.
       */
      boolean advance(){
        // Moves within the buffer while entries remain after the cursor; only at its end is the
        // iterator pulled. The iterator's getters are read right after nextMatchPosition into
        // fresh lists, so the stored entry owns its lists.
        if(pos >= 0 && pos < lst.size() - 1) {
          pos++;
          return true;
        } else if(it.hasNextMatchPosition()) {
          it.nextMatchPosition();
          ArrayList<Integer> matchPositionsVal = new ArrayList<Integer>();
          ArrayList<Integer> matchUnitsLensVal = new ArrayList<Integer>();
          int matchLengthVal = it.getMatchLength();
          it.getMatchPositions(matchPositionsVal);
          it.getMatchUnitsLengths(matchUnitsLensVal);
          lst.add(new MatchInfo(matchPositionsVal,
                                matchUnitsLensVal,
                                matchLengthVal,
                                it.coversStartPosition(),
                                it.coversLastPosition()));
          pos++;
          assert pos == lst.size() - 1;
          return true;
        } else {
          return false;
        }
      }

      /**
       * Removes the pos entries before the cursor, so the entry at the cursor becomes index 0; for
       * example pos 3 removes three entries.
       */
      void removeUntilCursor(){
        for(int i = 0; i<pos; i++){
          lst.remove(0);
        }
        pos = 0;
      }

      void setCursorAtHead(){
        pos = 0;
      }

      /**
       * Snapshot of one match from the iterator: positions, unit lengths, total length and both
       * coverage flags.
       */
      private static final class MatchInfo {
        private List<Integer> matchPositions;
        private List<Integer> matchUnitsLens;
        private int totalMatchLength;
        private int coversFirstPosition;
        private int coversLastPosition;
        private MatchInfo(List<Integer> matchPositions,
                          List<Integer> matchUnitsLens,
                          int totalMatchLength,
                          int coversFirstPosition,
                          int coversLastPosition){
          this.matchPositions = matchPositions;
          this.matchUnitsLens = matchUnitsLens;
          this.totalMatchLength = totalMatchLength;
          this.coversFirstPosition = coversFirstPosition;
          this.coversLastPosition = coversLastPosition;
        }
      }
    }
  }
  
  private static PositionalFilterQuery.PositionalFilter[] optimizePositionalFilters(
                                             PositionalFilterQuery.PositionalFilter[] filters){
    // Returns the same array instance it was given; a null array throws NullPointerException on
    // length.
    for (int i = 0; i < filters.length; i++) {
      if (filters[i] instanceof PositionalFilterQuery.OrderedFilter) {
        throw new MinetraException(2, "should not be called for 'ordered' filter");
      }
    }
    return filters;
  }

  boolean isOwnPosFilter() {
    return isOwnPosFilter;
  }

  /**
   * Averages sumOfSquaredWeights over the chain that starts at first and follows next: weights 0.5
   * and 1.5 give 2.0 / 2 = 1.0. The do-while reads first before any test, so first must be
   * non-null.
   */
  float calculateSumOfSquaredWeights() {
    float sumOfSquaredWeights = 0;
    int count = 0;
    PhrasePositions ppos = this.first;
    do {
      sumOfSquaredWeights = sumOfSquaredWeights + ppos.sumOfSquaredWeights();
      ppos = ppos.next;
      count++;
    } while(ppos != null);
    if(count > 0){
      sumOfSquaredWeights = sumOfSquaredWeights / (float)count;
    }
    return sumOfSquaredWeights;
  }
}
