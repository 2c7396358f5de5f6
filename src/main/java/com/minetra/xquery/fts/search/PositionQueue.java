/*
 * Buffers the positional details of matches in first-in, first-out order. A producer adds each
 * match through addCalculatedPositionInfo, consumers poll entries in the same order, and
 * clearCalculatedPositionInfo discards leftovers before the queue is reused.
 */
package com.minetra.xquery.fts.search;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/*
 * Contains computed positional information.
 */
class PositionQueue {
  private final Queue<PositionalInfo> preCalculatedPositionsInfo = Lists.newLinkedList();

  /**
   * Copies both lists, so the caller may clear and refill its buffers afterwards without changing
   * queued entries.
   */
  void addCalculatedPositionInfo(List<Integer> matchPoses, List<Integer> matchPosesLens, int matchLength, int coversStartPosition, int coversLastPosition) {
    List<Integer> newMatchPoses = new ArrayList<Integer>();
    List<Integer> newMatchPosesLens = new ArrayList<Integer>();
    newMatchPoses.addAll(matchPoses);
    newMatchPosesLens.addAll(matchPosesLens);
    preCalculatedPositionsInfo.add(new PositionalInfo(matchLength, newMatchPoses, newMatchPosesLens, coversStartPosition, coversLastPosition));
  }
  
  boolean hasCalculatedPositionInfo() {
    return !preCalculatedPositionsInfo.isEmpty();
  }
  
  PositionalInfo pollCalculatedPositionInfo() {
    // Returns null when nothing is queued, per Queue.poll.
    return preCalculatedPositionsInfo.poll();
  }
  
  void clearCalculatedPositionInfo() {
    preCalculatedPositionsInfo.clear();
  }

  /**
   * One match's snapshot: its overall length, its unit positions with their lengths, and the two
   * coverage flags as passed in.
   */
  static class PositionalInfo {
    private final int matchLength;
    private final List<Integer> matchPositions;
    private final List<Integer> matchPositionsLens;
    private final int coversStartPosition;
    private final int coversLastPosition;

    PositionalInfo(int matchLength,
                   List<Integer> matchPositions, List<Integer> matchPositionsLens,
                   int coversStartPosition, int coversLastPosition) {
      this.matchLength = matchLength;
      this.matchPositions = matchPositions;
      this.matchPositionsLens = matchPositionsLens;
      this.coversStartPosition = coversStartPosition;
      this.coversLastPosition = coversLastPosition;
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

    public int coversStartPosition() {
      return coversStartPosition;
    }

    public int coversLastPosition() {
      return coversLastPosition;
    }
  }

}
