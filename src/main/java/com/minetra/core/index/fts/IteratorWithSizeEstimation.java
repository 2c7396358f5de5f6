/*
 * An iterator of XQuery values that also reports an estimated result size.
 */
package com.minetra.core.index.fts;

import com.minetra.xquery.types.XQueryValueIf;

import java.util.Iterator;

public interface IteratorWithSizeEstimation extends Iterator<XQueryValueIf> {

	int getQueryResultSizeEstimation();
}
