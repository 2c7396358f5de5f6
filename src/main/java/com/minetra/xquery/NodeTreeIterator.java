/*
 * Walks the library tree below a list of roots depth first and yields its readable documents, and
 * also blobs when asked. nextDocument keeps a stack of child iterators, one for each library being
 * descended, and marks the end by setting roots to null. When the static context has a document
 * filter, nextFiltered pulls documents from nextDocument in batches, runs each batch through the
 * filter and yields what survives; otherwise nextItem calls nextDocument directly. getFlags reads
 * the same roots field, so its answer changes once the walk has ended.
 */
package com.minetra.xquery;

import com.google.common.collect.Lists;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext;
import com.minetra.xquery.context.QueryContext2;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Iterator that returns all readable (descendant) documents, and optionally blobs, of the given
 * roots, in a depth-first walk of the library tree.
 */
public class NodeTreeIterator extends ResultSequence {
    private Iterator<? extends MinetraLibraryChildIf> roots;
    private final List<? extends DomBasicLibraryChild> libraryValue;
    private final boolean returnBlobs;
    private final boolean ordered;
    /**
     * Not null iff a document filter is set; it then iterates over the filtered documents of the
     * current batch.
     */
    private Iterator<? extends MinetraXQueryFilterIf.Item> filtered;
    /**
     * The top of the stack is the innermost library being read; an empty stack means the next node
     * comes from roots.
     */
    private final Deque<IterableIterator<? extends MinetraLibraryChildIf>> iteratorStack = new ArrayDeque<IterableIterator<? extends MinetraLibraryChildIf>>();

    public NodeTreeIterator(ExprInfo info, QueryContext2 context, boolean ordered, boolean returnBlobs, List<? extends DomBasicLibraryChild> roots) {
        super(info, context);
        this.ordered = ordered;
        this.returnBlobs = returnBlobs;
        this.roots = roots.iterator();
        this.libraryValue = roots;
        if (context.getStaticContext() != null && context.getStaticContext().hasDocumentFilter()) {
            // An empty iterator rather than null, so the first nextFiltered call starts by filling
            // a batch.
            this.filtered = Collections.<MinetraXQueryFilterIf.Item>emptySet().iterator();
        }
    }

    public NodeTreeIterator(ExprInfo info, QueryContext2 context, boolean ordered, boolean returnBlobs, DomBasicLibraryChild root) {
        this(info, context, ordered, returnBlobs, Lists.newArrayList(root));
    }

    @Override
    public XQueryValue nextItem() {
        MinetraLibraryChildIf next;
        if (filtered == null) {
            if (roots == null) {
                return null;
            }
            next = nextDocument();
        } else {
            next = nextFiltered();
        }
        return (XQueryValue) next;
    }

    /**
     * Returns the next document that passes the document filter. Documents are passed to the filter
     * in batches of at most its size hint (no limit when the hint is 0 or less).
     */
    private MinetraLibraryChildIf nextFiltered() {
        while (true) {
            if (!filtered.hasNext()) {
                if (roots == null) {
                    return null;
                }
                QueryContext staticContext = context.getStaticContext();
                int sizeHint = staticContext.getDocumentFilterSizeHint();
                List<MinetraXQueryFilterIf.Item> batch = Lists.newArrayList();
                // Example: a hint of 3 over 7 documents gives batches of 3, 3 and 1. With 6
                // documents, the third round finds no document at once, so the filter is called
                // with an empty batch before the end is reported.
                for (int i = 0; sizeHint <= 0 || i < sizeHint; i++) {
                    MinetraLibraryChildIf current = nextDocument();
                    if (current == null) {
                        break;
                    }
                    batch.add((MinetraXQueryFilterIf.Item) current);
                }
                filtered = staticContext.filterSequence(batch).iterator();
            } else {
                MinetraXQueryFilterIf.Item item = filtered.next();
                // Null items, and items without a library child, are skipped rather than ending
                // the walk.
                MinetraLibraryChildIf next = item == null ? null : item.getLibraryChild();
                if (next != null) {
                    return next;
                }
            }
        }
    }

    /**
     * The next readable document (or blob, if enabled) below the roots, or null at the end.
     * Unreadable libraries are skipped with their subtree, and non-searchable libraries are only
     * searched when given as a root.
     */
    private MinetraLibraryChildIf nextDocument() {
        while (true) {
            MinetraLibraryChildIf next;
            if (iteratorStack.isEmpty()) {
                if (roots == null || !roots.hasNext()) {
                    // Null here ends the walk for good; nextItem and nextFiltered test it before
                    // reading further.
                    roots = null;
                    return null;
                }
                next = roots.next();
            } else {
                IterableIterator<? extends MinetraLibraryChildIf> iterator = iteratorStack.peek();
                if (!iterator.hasNext()) {
                    iteratorStack.pop();
                    continue;
                }
                next = iterator.next();
            }
            // An unreadable library is neither returned nor pushed, so nothing below it is
            // visited.
            if (!next.getAuthority().isReadable()) {
                continue;
            }
            // Nodes of type 9 are returned and never descended into.
            if (next.getNodeType() == (short) 9) {
                return next;
            }
            if (returnBlobs && next.getNodeType() == MinetraNodeIf.BLOB_NODE) {
                return next;
            }
            if (next.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
                DomLibrary library = (DomLibrary) next;
                // The stack test tells a root from a nested library: next was taken from roots
                // exactly when the stack is empty.
                if (library.getNonSearchable() && !iteratorStack.isEmpty()) {
                    continue;
                }
                // Pushing makes the walk depth first, since this library's children are read
                // before the rest of its siblings. Nodes of any other type fall through the loop
                // and are dropped.
                iteratorStack.push(ordered ? library.getChildren() : library.getChildrenUnordered());
            }
        }
    }

    /**
     * The roots themselves, as given.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Iterable<? extends XQueryValue> getItemIterable() {
        return (Iterable<? extends XQueryValue>) (Iterable<?>) libraryValue;
    }

    /**
     * 15 once iteration has ended, or when the only root is not a library; otherwise 7.
     */
    @Override
    public int getFlags() {
        // Both 15 and 7 have bits 1 and 2 set, so SortedResult.create returns this sequence
        // unchanged whether or not it is ordered.
        return roots == null || (libraryValue.size() == 1 && libraryValue.get(0).getNodeType() != MinetraNodeIf.LIBRARY_NODE) ? 15 : 7;
    }
}
