package com.minetra.lucene.subpath.sort;

import org.apache.lucene.search.ScoreDoc;

/**
 * A ScoreDoc that also carries its sort values. The values are a plain object or a list depending
 * on the number of sort fields, and SortQueue casts them on that basis.
 */
public class SortedHit extends ScoreDoc {
	private static final long serialVersionUID = 5139644327807709027L;

	private final Object values;

	/**
	 * Constructs a SortedHit.
	 * 
	 * @param doc
	 *            The index of the hit in Lucene.
	 * @param score
	 *            A grade of confidence that the specified hit matches the
	 *            query.
	 * @param values
	 *            The sort field values: a single value when there is only one
	 *            sort field, otherwise a list whose elements may be null.
	 */
	public SortedHit(int doc, float score, Object values) {
		super(doc, score);
		this.values = values;
	}

	public Object getValues() {
		return values;
	}
}
