/*
 * Walks a PersistentHashMap's bucket array and, within each bucket, the chain of entries linked by
 * getRef, yielding CompressedTextFactory records. Lookahead is lazy: hasNext finds the following
 * entry and its predecessor, and nextEntry takes it, so the two can be called in any order. remove
 * unlinks the entry last returned from its bucket or chain, decreases the entry count and deletes
 * the record, using the predecessor fields saved along the way.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomBasicLibraryChild;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class MetadataIterator implements Iterator
{
    final private PersistentHashMap metadata;
    final private int length;
    private int code;
    /**
     * Bucket index of next; code holds the bucket of current.
     */
    private int index;
    private CompressedTextFactory current; // set by nextEntry(), cleared by remove()
    private CompressedTextFactory next; // not null if next was set by calling hasNext
    /**
     * The entries preceding current and next in their chains, or null when an entry heads its
     * bucket; remove uses them to relink the chain.
     */
    private CompressedTextFactory currentPredecessor;
    private CompressedTextFactory nextPredecessor;

    MetadataIterator(PersistentHashMap metadata) {
        this.metadata = metadata;
        if (metadata == null)
            length = 0;
        else
        {
            length = metadata.getTableLength();
            // find index and next pointer to first filled elements
            while ((next = metadata.getBucket(index))==null && ++index < length);
        }
    }

    @Override
    public boolean hasNext() {
        if (next==null)
        {
            if (current==null)
                return false;
            else {
                // jump to successor of current
                next = current.getRef();
                if (next==null) {
                    nextPredecessor = null;
                    do
                    {
                        if (++index >= length)
                            return false;
                        else
                            next = metadata.getBucket(index);
                    }
                    while (next==null);
                } else
                    nextPredecessor = current;
            }
        }
        return true;
    }

    public CompressedTextFactory nextEntry()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        code = index;
        current = next;
        currentPredecessor = nextPredecessor;
        next = null;
        return current;
    }

    @Override
    public void remove() {
        if (current == null)
            throw new IllegalStateException();

        // If current has a successor in its chain, this sets nextPredecessor to current and keeps
        // index at code; otherwise nextPredecessor is null and next, if any, lies in a later
        // bucket.
        hasNext(); // call hasNext to fill next field and make nextPredecessor valid

        DomBasicLibraryChild domNode = metadata.getOwnerNode();

        if (current.isVersionable2())
            domNode.setVersionedModification(true);	// register a versioned modification

        domNode.updateMetadataIndex(current, false);

        CompressedTextFactory replacement;
        // When current was the last entry in its chain, its predecessor's link becomes null.
        // Otherwise next takes current's place, and next inherits current's predecessor so that a
        // later remove of next relinks correctly.
        if (nextPredecessor==null)
        {
            assert(index > code);
            replacement = null;
        }
        else
        {
            assert(index==code);
            assert(nextPredecessor.equals(current));
            nextPredecessor = currentPredecessor;
            replacement = next;
        }

        // replace current by next
        if (currentPredecessor==null)
            metadata.setBucket(code, replacement);
        else
            currentPredecessor.setRef(replacement);

        metadata.setNumEntries(metadata.getNumEntries() - 1);

        // The record is deleted only after it is unlinked; clearing current then makes a second
        // remove without an intervening next throw IllegalStateException.
        current.deletePersistentObject();
        current = null;
    }

    @Override
    public Object next() {
        return nextEntry();
    }
}
