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
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * minetra:child-documents(
 * $parent-collection-uri as xs:anyURI) as node()*
 * Returns the set of all child <document>s of the parent collection
 * at $parent-collection-uri, and also its <blob>s if returning blobs is enabled.
 * This function is deterministic (but non-stable and ordering is undefined).
 */
public class ChildDocuments extends DeterministicTypeCheckedFunction {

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

        return new ChildDocumentsResult(info, context, (DomLibrary) node);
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
        return SequenceType.nodeType((short) 9, (short) 1);
    }

    static final class ChildDocumentsResult extends XQueryResult {
        private final boolean returnBlobs;

        private final IterableIterator<? extends MinetraLibraryChildIf> it;

        private ChildDocumentsResult(final ExprInfo info, final XQueryContext context, DomLibrary collection) {
            super(info, context);
            this.returnBlobs = info.getSettings().isEnabled(context, Settings.Type.RETURN_BLOBS);

            it = collection.getChildrenUnordered();
        }

        @Override
        public int getProperties() {
            return 0;
        }

        @Override
        public XQueryValueIf getNext() {
            while (it.hasNext()) {
                MinetraLibraryChildIf current = it.next();
                if (current.getNodeType() == 9 || (returnBlobs && current.getNodeType() == 203)) {
                    return (XQueryValueIf) current;
                }
            }
            return null;
        }
    }
}
