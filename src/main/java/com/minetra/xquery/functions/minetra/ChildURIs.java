package com.minetra.xquery.functions.minetra;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.functions.seq.Doc;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * minetra:child-uris( $parent-collection-uri as xs:anyURI )
 *
 * Returns a URI for each of the children of
 * the collection identified by $parent-collection-uri.
 * The ordering is not stable.
 * This function is deterministic (but non-stable and ordering is undefined).
 */
public class ChildURIs extends DeterministicTypeCheckedFunction {

    private static final SequenceType[] SIGNATURE = new SequenceType[]{
            SequenceType.ATOMIC_318
    };

    @Override
    protected XQueryResult callTyped(final ExprInfo info, final XQueryContext context, final boolean global, final XQueryResult[] args) {
        final String uri = args[0].getNext().asString();
        DomBasicLibraryChild node = Doc.findLibraryChild(uri, context, info);
        if (node.getNodeType() != 201) {
            return new EmptyResult(info, context);
        }

        return new ChildURIsResult(info, context, (DomLibrary) node);
    }

    @Override
    public SequenceType[] getTypes(int nargs) {
        return SIGNATURE;
    }

    @Override
    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.nodeType((short) 318, (short) 1);
    }

    private static final class ChildURIsResult extends XQueryResult {
        private final IterableIterator<? extends MinetraLibraryChildIf> it;
        private final String parentPath;

        private ChildURIsResult(final ExprInfo info, final XQueryContext context, final DomLibrary collection) {
            super(info, context);
            this.it = collection.getChildrenUnordered();
            String path = collection.getFullPathInternal();
            if (path.endsWith("/")) {
                parentPath = path;
            } else {
                parentPath = path + "/";
            }
        }

        @Override
        public int getProperties() {
            return 0;
        }

        @Override
        public XQueryValueIf getNext() {
            if (it.hasNext()) {
                MinetraLibraryChildIf next = it.next();
                String name = next.getName();
                if (name == null) {
                    return new XQueryStringValue(parentPath + "id:" + next.getId());
                } else {
                    return new XQueryStringValue(parentPath + name);
                }
            }
            return null;
        }
    }

}
