/*
 * Holds the settings of one sort key, which SortingCollector reads: the candidate fields to look
 * up in each payload, the type code that picks the decoder and the comparison, the direction, an
 * optional collation for strings, and where empty values go.
 */
package com.minetra.lucene.subpath.sort;

import com.minetra.lucene.subpath.FieldConfig;
import com.minetra.xDB_10_5_11.Collation;

import java.util.List;

public class SortConfig {
	private final List<FieldConfig> candidates;
	private final int fieldType;
	private final boolean descending;
	private final Collation collator;
	private final boolean emptyGreatest;
	private final boolean noValueInIndex;

	public SortConfig(List<FieldConfig> candidates, int fieldType, boolean descending, Collation collator,
			boolean isEmptyGreatest, boolean noValueInIndex) {
		this.candidates = candidates;
		this.fieldType = fieldType;
		this.descending = descending;
		this.collator = collator;
		this.emptyGreatest = isEmptyGreatest;
		this.noValueInIndex = noValueInIndex;
	}

	public List<FieldConfig> getCandidates() {
		return candidates;
	}

	public int getFieldType() {
		return fieldType;
	}

	public boolean isDescending() {
		return descending;
	}

	public Collation getCollator() {
		return collator;
	}

	public boolean isEmptyGreatest() {
		return emptyGreatest;
	}

	/**
	 * When true, SortingCollector skips the payload lookup and treats this key as empty for every
	 * hit.
	 */
	public boolean isNoValueInIndex() {
		return noValueInIndex;
	}
}
