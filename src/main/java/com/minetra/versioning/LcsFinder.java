package com.minetra.versioning;

import com.minetra.dom.DomNode;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Finds a shortest edit path between two node lists with Myers' difference algorithm. Nodes count
 * as equal when their computed hash bytes are equal.
 */
final class LcsFinder {

    private LcsFinder() {
        // util class, not instantiable
    }

    /**
     * Returns false when no path needs at most limit edits, and then leaves both output lists
     * untouched. On success it appends the single-axis steps of the path to the two lists.
     */
    static boolean findLcs(
            ArrayList<DomNode> source,
            ArrayList<DomNode> target,
            ArrayList<DomNode> sourceLCSList,
            ArrayList<DomNode> targetLCSList,
            MinetraComparator comparator,
            int limit) {

        final int sourceSize = source.size();
        final int targetSize = target.size();

        //we use a cache to speed up comparator calls, and to avoid
        //calls to computeHash each time.
        final byte[][] aCache = new byte[sourceSize][];
        // Each hash is computed at most once per index and reused by every later diagonal that
        // reaches it.
        final byte[][] bCache = new byte[targetSize][];

        //Myers' O(ND) difference algorithm
        final int max = sourceSize + targetSize; //max possible value needed
        // Room for the start point plus one slot per move of the longest possible path (sourceSize
        // + targetSize moves), with a spare.
        final int traceSize = max + 2;
        ArrayList<long[]> traces = new ArrayList<>();

        // furthest[max + k] is the largest source index reached on diagonal k = x - y. The max
        // offset maps k in -max..max onto 0..2*max; depth 0 also reads k = 1, which needs the
        // spare slot when both lists are empty.
        int[] furthest = new int[2 * max + 2];
        int loopEnd = Math.min(max, limit);

        for (int depth = 0; depth <= loopEnd; depth++) {
            for (int diagonal = -depth; diagonal <= depth; diagonal += 2) {
                int x; //index source
                // At the lower edge, or when diagonal k + 1 got further, this moves down: x is
                // kept from k + 1. Otherwise it moves right from k - 1, one step further in
                // source.
                if (diagonal == -depth || (diagonal != depth && furthest[max + diagonal - 1] < furthest[max+diagonal + 1])) {
                    x = furthest[max + diagonal + 1];
                    addTrace(traces, x, x - diagonal, furthest[max + diagonal + 1], furthest[max + diagonal + 1] - diagonal - 1, traceSize);
                } else {
                    x = furthest[max + diagonal - 1] + 1;
                    addTrace(traces, x, x - diagonal, furthest[max+diagonal - 1], furthest[max + diagonal - 1] - diagonal + 1, traceSize);
                }

                int y = x - diagonal; //index target

                // Slides along matching nodes as far as they go, recording each match as its own
                // trace step.
                while (x < sourceSize && y < targetSize) {
                    byte[] aCode = aCache[x];
                    if (aCode == null) {
                        aCode = comparator.getDigest(source.get(x), true);
                        aCache[x] = aCode;
                    }
                    byte[] bCode = bCache[y];
                    if (bCode == null) {
                        bCode = comparator.getDigest(target.get(y), true);
                        bCache[y] = bCode;
                    }
                    if (Arrays.equals(aCode, bCode)) {
                        //same node, record it
                        addTrace(traces, x+1, y+1, x, y, traceSize);
                        x++;
                        y++;
                    } else {
                        //different node, we are done, we can't slide further
                        break;
                    }
                }

                furthest[max + diagonal] = x;

                if (x >= sourceSize && y >= targetSize) {
                    //end point reached, we're done
                    collectLcs(traces, source, target, x, y, sourceLCSList, targetLCSList);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Extends the trace whose last point is (xOud, yOud). If that point lies earlier inside a
     * trace, a copy cut off after it is added as a new branch. The last array slot of every trace
     * holds the index of its last point.
     */
    private static void addTrace(
            ArrayList<long[]> traces,
            int x,
            int y,
            int xOud,
            int yOud,
            int traceSize) {
        //try to add to existing trace, if none exists, create a new
        //one and add it
        if (traces.size() > 0) {
            for (int i = 0; i < traces.size(); i++) {
                long[] trace = traces.get(i);
                int pos = (int) trace[trace.length-1];
                int xTemp = pointX(trace[pos]);
                int yTemp = pointY(trace[pos]);
                if (xTemp == xOud && yTemp == yOud) {
                    trace[pos+1] = encodePoint(x, y);
                    trace[trace.length - 1] = pos+1;
                    traces.set(i, trace);
                    return;
                } else {
                    //scan the trace backwards for the previous point
                    for (int j = pos; j > -1; j--) {
                        xTemp = pointX(trace[j]);
                        yTemp = pointY(trace[j]);
                        if (xTemp == xOud && yTemp == yOud) {
                            //create new trace
                            long[] traceCopy =  trace.clone();
                            traceCopy[j+1] = encodePoint(x, y);
                            //clear rest of array
                            for (int k=j+2; k < traceCopy.length-1; k++) {
                                traceCopy[k] = encodePoint(0, 0);
                            }
                            traceCopy[traceCopy.length - 1] = j+1;
                            traces.add(traceCopy);
                            return;
                        }
                    }
                }
            }
        } else {
            //create first trace
            long[] trace = new long[traceSize + 1];
            trace[0] = encodePoint(x, y);
            int pos = (int) trace[trace.length - 1];
            trace[pos] = 0;
            traces.add(trace);
        }
    }

    /**
     * Returns the first trace whose last point is (x, y), or null.
     */
    private static long[] findTrace(ArrayList<long[]> traces, int x, int y) {
        for (int i = 0; i < traces.size(); i++) {
            long[] trace = traces.get(i);
            int pos = (int) trace[trace.length-1];
            long traceElement = trace[pos];
            if (pointX(traceElement) == x && pointY(traceElement) == y) {
                return trace;
            }
        }
        return null;
    }

    private static void collectLcs(
            ArrayList<long[]> traces,
            ArrayList<DomNode> source,
            ArrayList<DomNode> target,
            int x,
            int y,
            ArrayList<DomNode> sourceLCSList,
            ArrayList<DomNode> targetLCSList) {
        long[] trace = findTrace(traces, x, y);
        // Diagonal steps, where both coordinates advance, are skipped. A step in x alone adds
        // source node x - 1, and a step in y alone adds target node y - 1.
        for (int i=1; i < trace[trace.length-1] + 1; i++) {
            // XOR
            if ((pointX(trace[i]) - (pointX(trace[i-1]))) == 1 ^ ((pointY(trace[i]) - (pointY(trace[i-1]))) == 1)) {
                // one of source or target coordinates, not both
                if ((pointX(trace[i]) - pointX(trace[i-1])) == 1) {
                    sourceLCSList.add(source.get(pointX(trace[i]) - 1));
                } else {
                    targetLCSList.add(target.get(pointY(trace[i]) - 1));
                }
            }
        }
    }

    // packs x into the high and y into the low 32 bits
    private static long encodePoint(int x, int y) {
        // y must be non-negative, because a negative int sign-extends when widened and overwrites
        // x in the high bits. For example, (3, 5) packs to 3 << 32 | 5.
        return ((long) x) << 32 | y;
    }

    private static int pointX(long tracePoint) {
        return (int) (tracePoint >> 32);
    }

    private static int pointY(long tracePoint) {
        return (int) (tracePoint);
    }

}
