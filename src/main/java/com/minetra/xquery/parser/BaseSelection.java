/*
 * Abstract base for full-text selection nodes. Each node may carry a list of positional filters, a
 * times range, a weight expression and a map of general options. The setters store each child and
 * make this node its parent. Subclasses check their own children first in replaceChild and
 * isEquivalent, then defer to replaceChild and isSameAs here for the shared parts.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.fts.xqft.XqftOptions;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

abstract class BaseSelection extends AstNode {
    /**
     * Null until filters are set or added; getPositionalFilters hides that by returning an empty
     * list.
     */
    private List<FtOptionsExpr> positionalFilters;
    private RangeSpec times;
    private AstNode weight;
    /**
     * Null until the first mergeOptions call, and isSameAs reads its size directly.
     */
    private EnumMap<XqftOptions.GeneralXqftOptions, Object> options;

    BaseSelection(XQToken token, Settings.OptionNode setting) {
        super(token, setting);
    }

    EnumMap<XqftOptions.GeneralXqftOptions, Object> getOptions() {
        return options;
    }

    void mergeOptions(EnumMap<XqftOptions.GeneralXqftOptions, Object> newOpts) {
        if (this.options == null) {
            // The first map is kept by reference, not copied, so later merges write into the
            // caller's map as well.
            this.options = newOpts;
        } else {
            // Options already set keep their value; only missing ones are taken from newOpts.
            for (Map.Entry<XqftOptions.GeneralXqftOptions, Object> option : newOpts.entrySet()) {
                // For example, existing {A=1} merged with {A=2, B=3} gives {A=1, B=3}.
                if (!this.options.containsKey(option.getKey()))
                    this.options.put(option.getKey(), option.getValue());
            }
        }
    }

    void setTimes(RangeSpec times) {
        this.times = times;
        // The argument must not be null, because setParent is called on it without a check.
        times.setParent(this);
    }

    RangeSpec getTimes() {
        return times;
    }

    void setWeight(AstNode weight) {
        this.weight = weight;
        if (weight != null) weight.setParent(this);
    }

    AstNode getWeight() {
        return weight;
    }

    void setPositionalFilters(List<FtOptionsExpr> positionalFilters) {
        // The list is kept by reference, so addPositionalFilter later appends to the caller's
        // list.
        this.positionalFilters = positionalFilters;
        adoptChildren(positionalFilters);
    }

    List<FtOptionsExpr> getPositionalFilters() {
        if (positionalFilters == null) {
            return Collections.emptyList();
        }
        // Callers get a read-only view; to add filters they must use addPositionalFilter.
        return Collections.unmodifiableList(positionalFilters);
    }

    public void addPositionalFilter(FtOptionsExpr filter) {
        if (positionalFilters == null) {
            // The list is created lazily on the first add.
            positionalFilters = Lists.newArrayList();
        }
        positionalFilters.add(filter);
        filter.setParent(this);
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        // Filters are searched first, then times, then weight; the first match wins and true is
        // returned.
        if (replaceChild(positionalFilters, oldChild, newChild)) {
            return true;
        } else if (times == oldChild) {
            // Replacing the times range with a node that is not a RangeSpec throws
            // ClassCastException.
            setTimes((RangeSpec) newChild);
            return true;
        } else if (weight == oldChild) {
            setWeight(newChild);
            return true;
        }
        return false;
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    boolean isSameAs(BaseSelection o, Map<Variable, Variable> equivalentVars) {
        // A cheap size check comes first, before the child comparisons.
        if (options.size() != o.options.size()) {
            return false;
        }

        // Filters are compared in order by equivalentLists, and times counts as equal when both
        // are null.
        boolean res = equivalentLists(positionalFilters, o.positionalFilters, equivalentVars)
            && (times == null ? o.times == null : times.isEquivalent(o.times, equivalentVars));

        if (!res) {
            return false;
        }

        // Option values are compared with their own equals, not by expression equivalence.
        return options.equals(o.options);
    }
}
