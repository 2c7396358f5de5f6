/*
 * Wraps a document filter so that each filter call is counted and timed, with the size of the
 * returned list added to the values total. The statistics record is assigned after construction
 * through setStatistics, which must happen before filter runs because filter uses it without a
 * check. As a clause node, it describes itself by the wrapped filter's class name and reports no
 * children.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.xquery.ClauseNode;
import com.minetra.xquery.ExprVisitor;

import java.util.List;

/**
 * Filter implementation that keeps execution statistics for the filter it
 * wraps.
 */
public class StatisticsFilter implements MinetraXQueryFilterIf, ClauseNode {
    private final MinetraXQueryFilterIf filter;
    private ExecutionStatistics statistics;

    public StatisticsFilter(MinetraXQueryFilterIf filter) {
        this.filter = filter;
    }

    @Override
    public <T extends Item> List<T> filter(List<T> sequence, FilterModifier modifier) {
        ExecutionStatistics.TimingState state = statistics.beginRecordedCall();

        List<T> result = filter.filter(sequence, modifier);

        statistics.endCallWithValueCount(state, result.size());

        return result;
    }

    public void setStatistics(ExecutionStatistics statistic) {
        this.statistics = statistic;
    }

    @Override
    public void describe(ExprVisitor.AttributeVisitor visitor) {
        visitor.visitAttribute("classname", filter.getClass()
                .getName());
    }

    @Override
    public void describeChildren(ExprVisitor visitor) {
        //no children
    }

    @Override
    public String getElementName() {
        return "document-filter";
    }
}
