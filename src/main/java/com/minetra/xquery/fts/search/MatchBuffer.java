/*
 * Queues matches in arrival order: addMatch copies the caller's position and length lists into a
 * new Match, and pollMatch hands the matches back first in, first out until the queue is empty.
 */
package com.minetra.xquery.fts.search;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

class MatchBuffer
{
  private final Queue<Match> results = Lists.newLinkedList();
  
  void addMatch(List<Integer> matchPoses, List<Integer> matchPosesLens, int matchLength, int coversStartPosition, int coversLastPosition) {
    // Copies are taken so the caller may clear or reuse its lists after the call without altering
    // the stored match.
    List<Integer> newMatchPoses = new ArrayList<Integer>();
    List<Integer> newMatchPosesLens = new ArrayList<Integer>();
    newMatchPoses.addAll(matchPoses);
    newMatchPosesLens.addAll(matchPosesLens);
    results.add(new Match(matchLength, newMatchPoses, newMatchPosesLens, coversStartPosition, coversLastPosition));
  }
  
  boolean hasMatches() {
    return !results.isEmpty();
  }
  
  /**
   * Returns null once no match is left, as Queue.poll does.
   */
  Match pollMatch() {
    return results.poll();
  }
  
  void clearMatches() {
    results.clear();
  }

  /**
   * Holds one match in final fields; the lists are kept by reference, not copied here, so addMatch
   * passes fresh copies.
   */
  static class Match
  {
    
    private final int matchLength;
    
    private final List<Integer> matchPositions;
    
    private final List<Integer> matchPositionsLens;
    
    private final int coversStart;
    
    private final int coversLast;
    
    Match(int matchLength, List<Integer> matchPositions, List<Integer> matchPositionsLens, int coversStartPosition, int coversLastPosition) {
      this.matchLength = matchLength;
      this.matchPositions = matchPositions;
      this.matchPositionsLens = matchPositionsLens;
      this.coversStart = coversStartPosition;
      this.coversLast = coversLastPosition;
    }
    
    public int getMatchLength() {
      return matchLength;
    }

    public List<Integer> getMatchPositions() {
      return matchPositions;
    }
    
    public List<Integer> getMatchPositionsLens() {
      return matchPositionsLens;
    }
    
    public int getCoversStart() {
      return coversStart;
    }
    
    public int getCoversLast() {
      return coversLast;
    }
  }
  
}
