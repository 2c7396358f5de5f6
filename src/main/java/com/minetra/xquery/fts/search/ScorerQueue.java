/*
 * Orders SubScorers by ascending nodeId, so the smallest node id comes first.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.util.PriorityQueue;

final class ScorerQueue extends PriorityQueue<SubScorer> {
    public boolean lessThan(SubScorer ss1, SubScorer ss2) {
        return ss1.nodeId < ss2.nodeId;
    }
}
