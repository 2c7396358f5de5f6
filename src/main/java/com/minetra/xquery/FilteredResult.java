/*
 * Wraps a result so that its values pass through the static context's document filter, when one is
 * configured. getNext consumes the filter's output for one batch at a time. When a batch is used
 * up and the source has not ended, applyFilterOnce reads the next batch from the source and
 * filters it. FilterItem carries each value to the filter together with the library child it
 * belongs to.
 */
package com.minetra.xquery;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.context.StaticContext;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An {@link XQueryResult} which applies the document filter of the static context to the results.
 * The filter is applied to batches of at most the filter size hint values; a size hint that is not
 * positive means all remaining values are filtered at once.
 */
public final class FilteredResult extends XQueryResult {

    /** This is the original result. */
    private final XQueryResult result;

    /**
     * Starts empty so that the first getNext fills the first batch.
     */
    private Iterator<FilterItem> filtered = Collections.<FilterItem> emptySet().iterator();

    /**
     * Set once the source has returned null; after that, an exhausted batch iterator means the
     * end.
     */
    private boolean atEnd;

    private FilteredResult(ExprInfo info, XQueryContext context, XQueryResult result) {
        super(info, context);
        this.result = result;
    }

    public static XQueryResult maybeFilterResult(XQueryResult result, XQueryContext context, ExprInfo info) {
        StaticContext sContext = context.getStaticContext();
        if (sContext.hasDocumentFilter()) {
            // Without a document filter, the result is returned unwrapped.
            return new FilteredResult(info, context, result);
        }
        return result;
    }

    @Override
    public XQueryValueIf getNext() {
        for (;;) {
            if (!filtered.hasNext()) {
                if (atEnd) {
                    return null;
                }
                applyFilterOnce();
                continue;
            }
            FilterItem next = filtered.next();
            // Filtered items that are null or carry no value are skipped rather than ending the
            // result.
            XQueryValueIf value = next == null ? null : next.value;
            if (value != null) {
                return value;
            }
        }
    }

    private void applyFilterOnce() {
        XQueryValueIf value;
        StaticContext sContext = context.getStaticContext();
        int sizeLimit = sContext.getDocumentFilterSizeHint();
        List<FilterItem> sequence = new ArrayList<FilterItem>();
        // Example: with a size hint of 100 and 250 source values, the batches hold 100, 100 and
        // 50. With exactly 100 values, the second batch is empty, and only then is atEnd set.
        for (int i = 0; sizeLimit <= 0 || i < sizeLimit; i++) {
            value = result.getNext();
            if (value == null) {
                atEnd = true;
                break;
            }
            sequence.add(new FilterItem(value));
        }
        filtered = sContext.applyDocumentFilter(sequence).iterator();
    }

    @Override
    public int getProperties() {
        return result.getProperties();
    }

    private static final class FilterItem implements MinetraXQueryFilterIf.Item {
        private final XQueryValueIf value;

        private FilterItem(XQueryValueIf value) {
            this.value = value;
        }

        @Override
        public MinetraXQueryValueIf getFilterValue() {
            return value;
        }

        @Override
        public MinetraLibraryChildIf getLibraryChild() {
            DomNode node = value.asNode();
            DomDocument doc = node.getOwnerDocument();
            // A node without an owner document is taken to be the library child itself and is cast
            // to it.
            if (doc == null) {
                return (DomBasicLibraryChild) node;
            } else {
                return doc;
            }
        }

    }
}
