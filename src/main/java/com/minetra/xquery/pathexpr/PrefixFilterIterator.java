/*
 * Wraps an index key cursor and passes on only keys whose string starts with prefix; for
 * multi-part keys the element at position index is tested. hasNext fetches one key ahead into
 * pending, and next hands it out. Node access is forwarded to the wrapped cursor.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.IndexKeyCursor;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.util.BaseIterator;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * An iterator adapter used to maintain a common iterator interface
 * while filtering results based on a prefix.
 */
final class PrefixFilterIterator extends BaseIterator<Object> implements IndexKeyCursor {

    private final String prefix;
    private final IndexKeyCursor cursor;
    private final int index;
    private Object returned;
    private Object pending;
    
    public PrefixFilterIterator(String prefix, IndexKeyCursor cursor, int index) {
        this.prefix = prefix;
        this.cursor = cursor;
        this.index = index;
    }

    /**
     * Reads exactly one key. When it fails the prefix test, null is returned and hasNext reports
     * false rather than skipping to a later key. The tested part is cast to String, so a
     * non-string part throws ClassCastException.
     */
    private Object advance() {
        if (cursor.hasNext()) {
            Object key = cursor.next();
            // multi-part keys
            Object keyObject = index == -1 ? key : ((List<Object>)key).get(index);
            String keyString = (String) keyObject;
            if (keyString.startsWith(prefix)) {
                return key;
            }
        }
        return null;
    }
   
    @Override
    public boolean hasNext() {
        if (pending == null) {
            pending = advance();
        }
        return pending != null;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        returned = pending;
        pending = null;
        return returned;
    }
    
    @Override
    public com.minetra.dom.NodeCursor getFirstNode() {
        return getNodeAt(0);
    }

    @Override
    public com.minetra.dom.NodeCursor getNodeAt(int lockType) {
        // Node access is refused until next has returned a key.
        if (returned == null) {
            throw new IllegalStateException();
        }
        return cursor.getNodeAt(lockType);
    }

    @Override
    public MinetraNodeIteratorIf getNodes(int lockType) {
        return (MinetraNodeIteratorIf) getNodeAt(lockType);
    }

    @Override
    public MinetraNodeIteratorIf getNodes() {
        return (MinetraNodeIteratorIf) getFirstNode();
    }

}
