/*
 * Wraps a document filter so that each filter call is timed and counted in a PerformanceStatistic,
 * and the number of items it returns is added to the statistic's values. As an expression-tree
 * node it is a leaf named document-filter that reports only the wrapped filter's class name.
 */
package com.minetra.xquery.profiling;

import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.xquery.ExpressionTreeVisitable;
import com.minetra.xquery.ExpressionTreeVisitorIf;

import java.util.List;

public class ProfiledDocumentFilter implements MinetraXQueryFilterIf, ExpressionTreeVisitable {
	private final MinetraXQueryFilterIf filter;
	private PerformanceStatistic statistic;

	public ProfiledDocumentFilter(MinetraXQueryFilterIf filter) {
		this.filter = filter;
	}

	public <T extends Item> List<T> filter(List<T> result,
			FilterModifier modifier) {
		// setStatistic must be called before filtering, because the statistic field starts out
		// null.
		PerformanceStatistic.State state = this.statistic.startFilter();
		List<T> result2 = this.filter.filter(result, modifier);
		this.statistic.endFilter(state, result2.size());

		return result2;
	}

	public void setStatistic(PerformanceStatistic statistic) {
		this.statistic = statistic;
	}

	public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget v) {
		v.addAttribute("classname", this.filter.getClass().getName());
	}

	public void traverseSubtree(ExpressionTreeVisitorIf v) {
		// nothing
	}

	public String getElementName() {
		return "document-filter";
	}

}
