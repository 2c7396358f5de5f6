package com.minetra.xDB_10_5_13;

import com.minetra.kernel.Session;
import com.minetra.xquery.StatisticsVisitor;

public class ExecutionStatistics {
    private final Session session;
    private long pagesRead; //Cumulative pagesRead in this iterator, this data is cumulative to its iterator parents
    private long accumulatedTime; //Cumulative time spent in this iterator, this data is cumulative to its iterator parents
    private long calls; //Total number of calls made to this iterator
    private long values; //Total number of values read from this iterator

    public ExecutionStatistics(Session session) {
        this.session = session;
    }

    /**
     * Only beginCall and beginRecordedCall count a call; beginTimer adds time and pages without
     * counting one.
     */
    public TimingState beginCall() {
        calls++;
        return new TimingState();
    }

    private void accumulateElapsed(TimingState state) {
        // Both figures are deltas since the TimingState was created. Starting at 1000 ms with 40
        // pages and ending at 1012 ms with 45 pages adds 12 ms and 5 pages. Work done by nested
        // iterators inside the span is included, which is why parents' totals contain their
        // children's.
        accumulatedTime += (System.currentTimeMillis() - state.startTime);
        pagesRead += (session.getPagesRead() - state.startPagesRead);
    }

    public void endCall(TimingState state) {
        accumulateElapsed(state);
    }

    public TimingState beginTimer() {
        return new TimingState();
    }

    public void endCallWithResult(TimingState state, boolean hasValue) {
        accumulateElapsed(state);
        if (hasValue) {
            values++;
        }
    }

    //used by filters
    public TimingState beginRecordedCall() {
        calls++;
        return new TimingState();
    }

    /**
     * Adds the whole batch at once, for example the size of a filtered list, instead of one per
     * value.
     */
    public void endCallWithValueCount(TimingState state, int numValues) {
        accumulateElapsed(state);
        values += numValues;
    }

    public void writeStatistics(StatisticsVisitor visitor) {
        visitor.visitStatistic("pagesRead", pagesRead);
        visitor.visitStatistic("accumulatedTime", accumulatedTime);
        visitor.visitStatistic("calls", calls);
        visitor.visitStatistic("values", values);
    }

    /**
     * An inner class, so it reads the same session as the statistics it was created from.
     */
    public final class TimingState {
        private final long startTime;
        private final long startPagesRead;

        private TimingState() {
            startTime = System.currentTimeMillis();
            startPagesRead = session.getPagesRead();
        }
    }

    public long getValues() {
        return values;
    }
}
