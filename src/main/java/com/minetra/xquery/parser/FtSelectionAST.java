/*
 * Base class for full-text selection nodes, holding the parts they share: a lazily created list of
 * positional filters, an optional times range, an optional weight expression and a map of general
 * full-text options. Subclasses add their own children and call super.replaceChild and
 * ftOptionsMatch to cover these shared parts. Options accumulate through mergeOptions, where
 * values already present win.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.fts.xqft.XqftOptions;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

abstract class FtSelectionAST extends XQueryAST {

	/**
	 * Null until setPositionalFilters or the first addPositionalFilter. The getter returns an
	 * empty list in place of null.
	 */
	private List<FtPositionalFilterAST>	positionalFilters;
	private FtRangeAST									times;
	private XQueryAST										weight;
	/**
	 * Null until the first mergeOptions call.
	 */
	private EnumMap<XqftOptions.GeneralXqftOptions, Object>	options;

	FtSelectionAST(XQToken token, Settings.OptionNode setting) {
		super(token, setting);
	}

	EnumMap<XqftOptions.GeneralXqftOptions, Object> getOptions() {
		return options;
	}

	/**
	 * The first call adopts the given map itself, so later merges write into that caller's map.
	 * For example, existing {A:1} merged with {A:2,B:3} gives {A:1,B:3}.
	 */
	void mergeOptions(EnumMap<XqftOptions.GeneralXqftOptions, Object> newOpts) {
		if (options == null) {
			options = newOpts;
			return;
		}
		for (Map.Entry<XqftOptions.GeneralXqftOptions, Object> o : newOpts.entrySet()) {
			if (!options.containsKey(o.getKey())) {
				options.put(o.getKey(), o.getValue());
			}
		}
	}

	/**
	 * Requires non-null times, since setParent is called on it directly.
	 */
	void setTimes(FtRangeAST times) {
		this.times = times;
		times.setParent(this);
	}

	FtRangeAST getTimes() {
		return times;
	}

	void setWeight(XQueryAST weight) {
		this.weight = weight;
		if (weight != null) {
			weight.setParent(this);
		}
	}

	XQueryAST getWeight() {
		return weight;
	}

	void setPositionalFilters(List<FtPositionalFilterAST> positionalFilters) {
		this.positionalFilters = positionalFilters;
		setParents(positionalFilters);
	}

	List<FtPositionalFilterAST> getPositionalFilters() {
		if (positionalFilters == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(positionalFilters);
	}

	/**
	 * Creates the list on first use. Otherwise it appends to whatever list setPositionalFilters
	 * stored, which is the caller's own list.
	 */
	public void addPositionalFilter(FtPositionalFilterAST filter) {
		if (positionalFilters == null) {
			positionalFilters = Lists.newArrayList();
		}
		positionalFilters.add(filter);
		filter.setParent(this);
	}

	/**
	 * Positional filters are tried first, then times (cast to FtRangeAST), then weight. Returning
	 * false here ends the search for subclasses that delegate to this method.
	 */
	@Override
	boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
		if (replace(positionalFilters, oldChild, newChild)) {
			return true;
		}
		if (times == oldChild) {
			setTimes((FtRangeAST) newChild);
			return true;
		}
		if (weight == oldChild) {
			setWeight(newChild);
			return true;
		}
		return false;
	}

	@Override
	SequenceType getResultType() {
		return SequenceType.ITEM_STAR;
	}

	/**
	 * Subclasses call this after their own children agree. Both nodes must already have options
	 * set, since the sizes are read directly.
	 */
	boolean ftOptionsMatch(FtSelectionAST selection, Map<Variable, Variable> equivalentVars) {
		// Size is compared first as a quick exit. times must be absent on both or match,
		// and option values are then compared with equals.
		if (options.size() != selection.options.size())
			return false;
		// listsMatch receives the positional filter fields as stored, which may still be null on
		// nodes that never had filters.
		boolean res = listsMatch(positionalFilters, selection.positionalFilters, equivalentVars)
				&& ((times == null) ? (selection.times == null) : times.matches(selection.times, equivalentVars));
		if (!res)
			return false;
		return options.equals(selection.options);
	}
}
