/*
 * Wraps a typed range iterator and yields only the keys accepted by matches. hasNext looks ahead
 * and buffers a matching key in pendingTerm; next returns the buffer and clears it, so next
 * without a true hasNext first returns null. setKeyIterator must be called before iteration. The
 * cursor and value accessors delegate to the wrapped iterator, and the no-argument forms use lock
 * mode 0.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.CountedIndex;
import com.minetra.core.index.IndexIterator2;
import com.minetra.core.index.TypedRangeIterator;
import com.minetra.core.index.ValueIterator;

/**
 * Filter an iterator of terms, keeping the terms accepted by matches(String).
 */
public abstract class TermKeyFilter implements TypedRangeIterator {

    private String pendingTerm;
    private TypedRangeIterator keyIterator;

    abstract boolean matches(String key);

    final void setKeyIterator(TypedRangeIterator keyIterator) {
        this.keyIterator = keyIterator;
    }

    public final boolean hasNext() {
        if (pendingTerm != null) return true;
        while (keyIterator.hasNext()) {
            // Keys are cast to String, so a non-String key throws ClassCastException.
            String term = (String) keyIterator.next();
            if (matches(term)) {
                pendingTerm = term;
                return true;
            }
        }
        return false;
    }

    public final Object next() {
        String result = pendingTerm;
        pendingTerm = null;
        return result;
    }

    public final CountedIndex getCursor(int lockMode) {
        return keyIterator.getCursor(lockMode);
    }

    public CountedIndex getFirstCursor() {
        return getCursor(0);
    }

    public IndexIterator2 getIndexValues(int lockMode) {
        return getCursor(lockMode);
    }

    public IndexIterator2 getIndexValues() {
        return getFirstCursor();
    }

    public ValueIterator getValues(int lockMode) {
        return getCursor(lockMode);
    }

    public ValueIterator getValues() {
        return getFirstCursor();
    }

}
