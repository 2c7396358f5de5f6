/*
 * Turns a slash-separated path into a sequence of nodes. callTyped picks a starting library child:
 * the database root for absolute paths, or the user context for relative ones. It then splits the
 * path into steps. GlobDocumentsResult walks the library children that MinetraLibraryChildLister
 * yields for those steps and returns the root nodes of each in turn. Children are opened lazily,
 * one at a time, as getNext is called.
 */
package com.minetra.xquery.functions.minetra;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.util.MinetraLibraryChildLister;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.RootsResult;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class GlobDocuments extends DeterministicTypeCheckedFunction {
    private static final SequenceType[] SIGNATURE = {SequenceType.ATOMIC_318};

    public GlobDocuments() {
    }

	@Override
    public SequenceType[] getTypes(final int argc) {
        return SIGNATURE;
    }

    public boolean checkNargs(final int argc) {
        return argc == 1;
    }

    public SequenceType getResultType() {
        return SequenceType.nodeType((short) 9, (short) 1);
    }

    @Override
    protected XQueryResult callTyped(final ExprInfo info, final XQueryContext context, final boolean ordered, final XQueryResult[] args) {
        // Only the first item of the argument is used.
        final String path = args[0].getNext().asString();
        DomBasicLibraryChild top;
        if(!path.startsWith("/")) {
            //relative path
            top = context.getUserContext(true);
            if(top != null) {
                // When the context node has type 9 or 203, the search starts from its owning
                // library instead of the node itself.
                final short nodeType = top.getNodeType();
                if(nodeType == 9 || nodeType == 203) {
                    top = top.getOwnerLibrary();
                }
            }
            // Having no user context, or no owning library, leaves nothing to resolve a relative
            // path against, so the error code FODC0002 is raised.
            if(top == null) {
                throw new MinetraXQueryErrorException(info, "FODC0002", "doc(\"" + path + "\") does not exist");
            }
        } else {
            top = context.getSession().getDatabase().getRoot();
        }
        final String[] pathSteps = processPathString(path);
        return new GlobDocumentsResult(info, context, top, pathSteps);
    }

    /**
     * Splits on "/" and drops the leading empty step that an absolute path produces: "/a/b/c"
     * gives ["", "a", "b", "c"] and then ["a", "b", "c"]. With limit 0, trailing empty steps are
     * discarded, so "a/b/" gives ["a", "b"] and "/" gives an empty array. That empty case is why
     * the length is checked before reading the first element.
     */
    private String[] processPathString(final String path) {
        String[] pathSteps = path.split("/",0);
        //delete empty first branch
        if(pathSteps.length>0 && "".equals(pathSteps[0])){
            String[] adjustedSteps = new String[pathSteps.length-1];
            System.arraycopy(pathSteps, 1, adjustedSteps, 0, adjustedSteps.length);
            pathSteps = adjustedSteps;
        }
        return pathSteps;
    }
    
    final static class GlobDocumentsResult extends XQueryResult {

        /**
         * Roots of the library child currently being read; null means the next child must be
         * fetched from the lister.
         */
        private RootsResult libraryRootsResult;
        private final MinetraLibraryChildLister minetraLibraryChildLister;

        private GlobDocumentsResult(final ExprInfo info, final XQueryContext context, final DomBasicLibraryChild top, final String[] steps) {
            super(info, context);
            minetraLibraryChildLister = new MinetraLibraryChildLister(top, steps);
        }

        @Override
        public int getProperties() {
            return 0;
        }

        @Override
        public XQueryValueIf getNext() {

            // Loops until a root is found or both the current roots and the lister are exhausted.
            // A child with no roots is skipped by clearing the field and going round again.
            while (libraryRootsResult != null || minetraLibraryChildLister.hasNext()) {
                if (libraryRootsResult == null) {
                    final MinetraLibraryChildIf current = minetraLibraryChildLister.next();
                    libraryRootsResult = new RootsResult(getInfo(), context, false, (DomBasicLibraryChild) current);
                }
                final XQueryValueIf value = libraryRootsResult.getNext();
                if (value != null) {
                    return value;
                }

                // no more nodes from the same document, so go to the next
                libraryRootsResult = null;
            }

            return null;
        }

    }
}
