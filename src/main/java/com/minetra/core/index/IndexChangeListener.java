/*
 * Receives notice of an index change, with its type and a date range.
 */
package com.minetra.core.index;

import com.minetra.util.ComparableRange;

import java.util.Date;

public interface IndexChangeListener {
	void onChange(MinetraIndex.ChangeType changeType, ComparableRange<Date> range);
}
