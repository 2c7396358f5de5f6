/*
 * Implements a one-argument query function that resolves a path string to a stored library child
 * and returns the documents directly inside it. invoke resolves the path with Doc.resolvePath. If
 * the result is not a library, the answer is an empty sequence. Otherwise a nested ResultSequence
 * pulls the library's children lazily, one nextItem call at a time, keeping document nodes and,
 * when the RETURN_BLOBS setting is on, blob nodes.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;
import com.minetra.xquery.functions.seq.Doc;
import com.minetra.xquery.parser.Settings;

import org.w3c.dom.Node;

public class CollectionDocuments extends ArgumentCheckedFunction {

    private static final SequenceType[] ARG_TYPES = new SequenceType[]{SequenceType.ATOMIC_318};

    @Override
    protected ResultSequence invoke(final ExprInfo info, final QueryContext2 context, final boolean ordered, final ResultSequence[] arguments) {
        // Only the first item of the argument is read and used as the path.
        final String uri = arguments[0].nextItem().asString();
        final DomBasicLibraryChild child = Doc.resolvePath(uri, context, info);
        if (child.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
            return new EmptyResult(info, context);
        }
        // the node is a library, return an iterator over library members
        return new CollectionDocumentIterator(info, context, (DomLibrary) child);
    }

    @Override
    public SequenceType[] getSignatures(final int nargs) {
        return ARG_TYPES;
    }

    @Override
    public boolean acceptsArgCount(final int nargs) {
        return nargs == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.nodeType((short) 9, (short) 1);
    }

    static final class CollectionDocumentIterator extends ResultSequence {
        private final IterableIterator<? extends MinetraLibraryChildIf> children;
        private final boolean returnBlobs;

        private CollectionDocumentIterator(final ExprInfo info, final QueryContext2 context, DomLibrary library) {
            super(info, context);
            // The setting is read once when the iterator is built, so every item of one sequence
            // is filtered the same way.
            this.returnBlobs = info.getSettings().getBoolean(context, Settings.Type.RETURN_BLOBS);
            children = library.getChildren();
        }

        @Override
        public int getFlags() {
            return 0;
        }

        @Override
        public XQueryValue nextItem() {
            // Children that are neither documents nor, with returnBlobs set, blobs are skipped, so
            // one call may advance the child iterator several times.
            while (children.hasNext()) {
                final MinetraLibraryChildIf current = children.next();
                if (current.getNodeType() == Node.DOCUMENT_NODE || (returnBlobs && current.getNodeType() == MinetraNodeIf.BLOB_NODE)) {
                    return (XQueryValue) current;
                }
            }
            return null;
        }
    }
}
