package com.minetra.lucene.subpath.sort;

import org.apache.lucene.search.ScoreDoc;

/**
 * Score document with sort value
 * 
 */
public class SortScoreDoc extends ScoreDoc {

    /** The serial version UID */
    private static final long serialVersionUID = 5139644327807709027L;

    /**
     * This is a single value when there is one sort field and a List in sortConf order otherwise.
     * Entries are null when the document has no value.
     */
    private final Object sortedValues;

    /**
     * Constructor
     * 
     * @param doc
     *            (local) doc ID
     * @param score
     *            score
     * @param values
     *            values
     */
    public SortScoreDoc(int doc, float score, Object values) {
        super(doc, score);
        sortedValues = values;
    }

    /**
     * @return sort values
     */
    public Object getSortedValues() {
        return sortedValues;
    }
}
