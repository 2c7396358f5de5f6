package com.minetra.core.index.external;

import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.IndexIterator;
import com.minetra.core.index.ValueIterator;

import java.util.Iterator;
import java.util.List;

/**
 * Walks index keys one at a time. Their values are looked up only when getValues is
 * called for the current key.
 */
public class ExternalIndexCursor implements IndexIterator {

    private final Iterator<List<?>> keyIterator;
    private final ExternalIndex externalIndex;
    private List<?> currentKey;

    public ExternalIndexCursor(Iterator<List<?>> keys, ExternalIndex index) {
        this.keyIterator = keys;
        this.externalIndex = index;
    }

    @Override
    public ValueIterator getValues() {
        // Lock type 0 is used for a plain lookup of the values.
        return getValues(0);
    }

    @Override
    public ValueIterator getValues(int lockType) {
        if (currentKey == null) {
            // Thrown until next has been called at least once.
            throw new IllegalStateException();
        }
        return externalIndex.lookup(currentKey, lockType);
    }

    @Override
    public boolean hasNext() {
        return keyIterator.hasNext();
    }

    @Override
    public Object next() {
        currentKey = keyIterator.next();
        // Single-column keys are unwrapped to their only element. Multi-column keys come back as
        // the list.
        return currentKey.size() == 1 ? currentKey.get(0) : currentKey;
    }
}
