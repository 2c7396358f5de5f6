/*
 * Holds span clauses on one field plus window, distance, order and start/end flags, and hands all
 * of them to PositionalFilterSpans when spans are requested. The constructor checks that the
 * clauses share a field. Rewrite rewrites each clause and builds a new query only if one changed.
 * Equals covers every setting, the field, the clauses and the boost. Clauses live in a list that
 * getClauses copies out and clone duplicates.
 */
package com.minetra.lucene.fulltext;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.ToStringUtils;

public class SpanPositionalFilterQuery extends SpanQuery{

    /**
     * window, minDistance and maxDistance are stored as given and passed to PositionalFilterSpans,
     * with no range check here.
     */
    private final int window;

    private final int minDistance;

    private final int maxDistance;

    /**
     * These flags, like inOrder, go unchanged to the spans and take part in equals, hashCode and
     * toString.
     */
    private final boolean isOwnPosFilters;

    private final boolean includeStartEndFlags;

    private final boolean atStart;

    private final boolean atEnd;

    private final boolean entireContent;

    /**
     * Not final so that clone can give the copy its own list; otherwise it is filled once in the
     * constructor.
     */
    private List<SpanQuery> clauses;

    /**
     * Always Integer.MAX_VALUE; it appears only through getSlop and toString and is not passed to
     * the spans.
     */
    private final int slop;

    private final boolean inOrder;

    /**
     * Field of the first clause; null when there are no clauses or the first clause reports none.
     */
    private final String field;

    public SpanPositionalFilterQuery(SpanQuery[] clauses, int window,
            int minDistance, int maxDistance, boolean inOrder,
            boolean atStart, boolean atEnd, boolean entireContent,
            boolean isOwnPosFilters, boolean includeStartEndFlags){
        this.clauses = new ArrayList<SpanQuery>(clauses.length);
        String clauseField = null;
        for (int i = 0; i < clauses.length; i++){
            SpanQuery clause = clauses[i];
            // Only the first clause sets the field. A later clause fails only when both its field
            // and the first one are non-null and differ, so a null on either side passes.
            if (i == 0){
                clauseField = clause.getField();
            }
            else if(clauseField != null && clause.getField() != null && !clause.getField().equals(clauseField))
                throw new IllegalArgumentException("Clauses must have same field.");
            this.clauses.add(clause);
        }
        this.field = clauseField;

        this.slop = Integer.MAX_VALUE;
        this.inOrder = inOrder;

        this.window = window;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.atStart = atStart;
        this.atEnd = atEnd;
        this.entireContent = entireContent;
        this.isOwnPosFilters = isOwnPosFilters;
        this.includeStartEndFlags = includeStartEndFlags;
    }

    @Override
    public String toString(String subField){
        StringBuffer buffer = new StringBuffer();
        buffer.append("spanPositionalFilterQuery([");
        SpanQuery[] currentClauses = getClauses();
        for (int i = 0; i < currentClauses.length; i++){
            buffer.append(currentClauses[i].toString(subField));
            if (i < currentClauses.length - 1)
                buffer.append(", ");
        }
        buffer.append("], ");
        buffer.append("slop:").append(getSlop()); //$NON-NLS-1$
        buffer.append(", "); //$NON-NLS-1$
        buffer.append("inOrder:").append(isInOrder()); //$NON-NLS-1$
        buffer.append(", "); //$NON-NLS-1$
        buffer.append("window:").append(window); //$NON-NLS-1$
        buffer.append(", "); //$NON-NLS-1$
        buffer.append("maxDistance:").append(maxDistance); //$NON-NLS-1$
        buffer.append(", "); //$NON-NLS-1$
        buffer.append("minDistance:").append(minDistance); //$NON-NLS-1$
        buffer.append(", "); //$NON-NLS-1$
        buffer.append("entireContent:").append(entireContent); //$NON-NLS-1$
        buffer.append(", "); //$NON-NLS-1$
        buffer.append("atStart:").append(atStart); //$NON-NLS-1$
        buffer.append(", "); //$NON-NLS-1$
        buffer.append("atEnd:").append(atEnd); //$NON-NLS-1$
        buffer.append(", "); //$NON-NLS-1$
        buffer.append("isOwnPosFilter:").append(isOwnPosFilters); //$NON-NLS-1$
        buffer.append(", "); //$NON-NLS-1$
        buffer.append("includeStartEndFlags:").append(includeStartEndFlags); //$NON-NLS-1$
        buffer.append(")");

        buffer.append(ToStringUtils.boost(getBoost()));
        return buffer.toString();
    }

    @Override
    public Spans getSpans(AtomicReaderContext context, Bits acceptDocs,
            Map<Term, TermContext> termContexts) throws IOException{
        // The argument order here differs from the constructor: minDistance and maxDistance come
        // before window.
        return new PositionalFilterSpans(getClauses(), context,
                acceptDocs, termContexts,
                minDistance, maxDistance, window, isInOrder(),
                atStart, atEnd, entireContent, isOwnPosFilters, includeStartEndFlags);
    }

    @Override
    public Query rewrite(IndexReader reader) throws IOException{
        SpanQuery[] currentClauses = getClauses();
        SpanQuery[] rewrittenClauses = new SpanQuery[currentClauses.length];
        boolean rewrote = false;
        for (int i = 0; i < currentClauses.length; i++){
            Query original = currentClauses[i];
            Query rewritten = original.rewrite(reader);
            // A clause that rewrites to a non-span query can't supply spans for getSpans, so it
            // fails with an internal error.
            if (!(rewritten instanceof SpanQuery))
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "internal clause of Positionl query should be an instance of SpanQuery");
            
            // Identity, not equals, decides whether anything changed.
            if (original != rewritten)
                rewrote = true;
            rewrittenClauses[i] = (SpanQuery) rewritten;
        }
        if (!rewrote)
            return this;
        return new SpanPositionalFilterQuery(rewrittenClauses, window,
                minDistance, maxDistance, inOrder, 
                atStart, atEnd, entireContent, isOwnPosFilters, includeStartEndFlags);
    }

    @Override
    public boolean equals(Object o){
        if (this == o)
            return true;
        if (!(o instanceof SpanPositionalFilterQuery))
            return false;
        SpanPositionalFilterQuery sq = (SpanPositionalFilterQuery) o;
        
        if (window != sq.window)
            return false;
        if (minDistance != sq.minDistance)
            return false;
        if (maxDistance != sq.maxDistance)
            return false;
        if (atStart != sq.atStart)
            return false;
        if (atEnd != sq.atEnd)
            return false;
        if (entireContent != sq.entireContent)
            return false;
        if (isOwnPosFilters != sq.isOwnPosFilters)
            return false;
        if (includeStartEndFlags != sq.includeStartEndFlags)
            return false;
        if (inOrder != sq.inOrder)
            return false;
        // The field is compared null-safely, and the clauses element by element via Arrays.equals,
        // so clause order matters.
        if (field == null ? sq.getField() != null : !field.equals(sq.getField()))
            return false;
        if (!Arrays.equals(getClauses(), sq.getClauses()))
            return false;
        if (getBoost() != sq.getBoost())
            return false;
        return true;
    }

    @Override
    public int hashCode(){
        // Folds each setting in with multiplier 13 on top of super.hashCode. Clauses and field are
        // not mixed in, so queries that differ only in clauses can share a hash, while equal
        // queries still hash alike.
        int result = super.hashCode();
        result = 13 * result + window;
        result = 13 * result + minDistance;
        result = 13 * result + maxDistance;
        result = 13 * result + (atStart ? 1 : 0);
        result = 13 * result + (atEnd ? 1 : 0);
        result = 13 * result + (entireContent ? 1 : 0);
        result = 13 * result + (isOwnPosFilters ? 1 : 0);
        result = 13 * result + (includeStartEndFlags ? 1 : 0);
        result = 13 * result + (inOrder ? 1 : 0);
        return result;
    }

    public SpanQuery[] getClauses(){
        // Returns a new array on each call, so callers can't change the stored list through it.
        return clauses.toArray(new SpanQuery[clauses.size()]);
    }

    public int getSlop(){
        return slop;
    }

    public boolean isInOrder(){
        return inOrder;
    }

    public boolean isAtStart(){
        return atStart;
    }

    public boolean isAtEnd(){
        return atEnd;
    }

    public boolean isEntireContent(){
        return entireContent;
    }

    public int getWindow(){
        return window;
    }

    public int getMinDistance(){
        return minDistance;
    }

    public int getMaxDistance(){
        return maxDistance;
    }

    @Override
    public String getField(){
        return field;
    }

    @Override
    public void extractTerms(Set<Term> terms){
        for (SpanQuery clause : clauses)
            clause.extractTerms(terms);
    }

    @Override
    public Query clone(){
        // super.clone is shallow. Copying the list gives the clone its own list, while the clause
        // objects themselves stay shared.
        SpanPositionalFilterQuery newQuery = (SpanPositionalFilterQuery) super.clone();
        newQuery.clauses = Lists.newArrayList(clauses);
        return newQuery;
    }

}
