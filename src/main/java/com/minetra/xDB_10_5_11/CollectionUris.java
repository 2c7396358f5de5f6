/*
 * Implements a one-argument query function that resolves a path string and, when it names a
 * library, lazily returns one URI string per child of that library. The iterator builds a base URI
 * from the library's full path once. On each nextItem call it appends either the child's name or
 * an id form for unnamed children. Unlike the document listing, no child kind is filtered out, and
 * a path that does not resolve to a library gives an empty result.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;
import com.minetra.xquery.functions.seq.Doc;

public class CollectionUris extends ArgumentCheckedFunction {

    private static final SequenceType[] ARG_TYPES = new SequenceType[]{SequenceType.ATOMIC_318};

    @Override
    protected ResultSequence invoke(final ExprInfo info, final QueryContext2 context, final boolean ordered, final ResultSequence[] arguments) {
        final String uri = arguments[0].nextItem().asString();
        final DomBasicLibraryChild child = Doc.resolvePath(uri, context, info);
        if (child.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
            return new EmptyResult(info, context);
        }
        // the node is a library, return an iterator over library members
        return new CollectionUriIterator(info, context, (DomLibrary) child);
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
        return SequenceType.nodeType(MinetraXQueryValueIf.STRING, (short) 1);
    }


    private static final class CollectionUriIterator extends ResultSequence {
        private final IterableIterator<? extends MinetraLibraryChildIf> children;
        private final String baseUri;

        private CollectionUriIterator(final ExprInfo info, final QueryContext2 context, DomLibrary library) {
            super(info, context);
            children = library.getChildren();
            String path = library.getFullPath();
            // The base always ends in exactly one slash: "/data" becomes "/data/", while "/" stays
            // "/" rather than becoming "//".
            if (path.endsWith("/")) {
                baseUri = path;
            } else {
                baseUri = path + "/";
            }
        }

        @Override
        public int getFlags() {
            return 0;
        }

        @Override
        public XQueryValue nextItem() {
            // Each call consumes exactly one child, with no filtering.
            if (children.hasNext()) {
                final MinetraLibraryChildIf next = children.next();
                final String name = next.getName();
                // An unnamed child is addressed by id instead, e.g. base "/data/" and id 42 give
                // "/data/id:42".
                if (name == null) {
                    return new StringValue(baseUri + "id:" + next.getId());
                } else {
                    return new StringValue(baseUri + name);
                }
            } else {
                // Null marks the end of the sequence once the children are exhausted.
                return null;
            }
        }
    }

}
