package com.minetra.xquery;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext;
import com.minetra.xquery.context.QueryContext2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A ResultSequence wrapper which buffers up items and filters out the skipped items.
 *
 */
public final class BufferedSequenceExpr extends ResultSequence {
    private final ResultSequence input;
    /**
     * The buffer starts empty so that the first nextItem call fills it.
     */
    private Iterator<BufferedItem> buffer = Collections.<BufferedItem>emptySet().iterator();
    private boolean atEnd;

    private BufferedSequenceExpr(final ExprInfo exprInfo, final QueryContext2 context, final ResultSequence result) {
        super(exprInfo, context);
        this.input = result;
    }

    /**
     * Returns a BufferedSequenceExpr if a document filter is available in the passed QueryContext2, or the passed
     * ResultSequence if not.
     */
    public static ResultSequence wrapIfNeeded(ResultSequence result, QueryContext2 context, ExprInfo info) {
        // Without a document filter the input is returned unwrapped, so no buffering is added.
        final QueryContext staticContext = context.getStaticContext();
        return staticContext.hasDocumentFilter() ? new BufferedSequenceExpr(info, context, result) : result;
    }

    @Override
    public XQueryValue nextItem() {
        // This refills until the filter yields a non-null item or the input is exhausted. A batch
        // that the filter reduces to nothing, and entries without a value, are passed over.
        for (;;) {
            if (!buffer.hasNext()) {
                if (atEnd) {
                    return null;
                }
                fillBuffer();
                continue;
            }
            final BufferedItem nextFiltered = buffer.next();
            final XQueryValue next = nextFiltered == null ? null : nextFiltered.value;
            if (next != null) {
                return next;
            }
        }
    }

    /**
     * Fill the buffer with again some items up until the document filter size hint.
     */
    private void fillBuffer() {
        List<BufferedItem> sequence;
        final QueryContext staticContext = context.getStaticContext();
        final int sizeHint = staticContext.getDocumentFilterSizeHint();
        sequence = new ArrayList<BufferedItem>();
        // A size hint of zero or less reads the whole input in one batch. A hint of 100 reads at
        // most 100 items per batch, and the final batch holds whatever remains.
        for (int i = 0; sizeHint <= 0 || i < sizeHint; i++) {
            final XQueryValue value = input.nextItem();
            if (value == null) {
                // The partial batch collected so far is still filtered, and later calls return
                // null once its results are used up.
                atEnd = true;
                break;
            }
            sequence.add(new BufferedItem(value));
        }
        buffer = staticContext.filterSequence(sequence).iterator();
    }

    /**
     * Return the flags of the underlying input sequence.
     */
    @Override
    public int getFlags() {
        return input.getFlags();
    }

    /**
     * Filter item wrapping a {@link XQueryValue}. Its library child is the node's
     * {@link DomDocument}, or the {@link DomBasicLibraryChild} itself if it has no document.
     *
     */
    private static final class BufferedItem implements MinetraXQueryFilterIf.Item {
        private final XQueryValue value;

        private BufferedItem(final XQueryValue value) {
            this.value = value;
        }

        @Override
        public MinetraXQueryValueIf getFilterValue() {
            // using the XQueryValue as an MinetraXQueryValueIf
            return value;
        }

        @Override
        public MinetraLibraryChildIf getLibraryChild() {
            // The wrapped value is taken to be a node. A node without a document is its own
            // library child.
            final DomNode node = value.getDomNode();
            final DomDocument doc = node.getOwnerDomDocument();
            if (doc == null) {
                return (DomBasicLibraryChild) node;
            }
            return doc;
        }
    }
}
