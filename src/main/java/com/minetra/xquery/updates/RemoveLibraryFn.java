/*
 * Implements an updating function that removes a library named by a path string. The path is
 * resolved relative to the context library through CreateLibraryFn.getOrCreatePath, and a
 * RemoveLibraryModification is queued. Applying that modification detaches the library from its
 * owning library.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;

import java.util.Collection;
import java.util.Collections;

public class RemoveLibraryFn extends DeterministicTypeCheckedFunction {
    private final SequenceType[] signature = {SequenceType.ATOMIC_318};

    @Override
    public XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered, XQueryResult[] args) {
        DomLibrary from = context.getContextLibrary();
        String uri = args[0].getNext().asString();

        // Any error from resolving the path surfaces here, before anything is queued.
        DomLibrary lib = CreateLibraryFn.getOrCreatePath(from, uri, false, info);

        context.addModification(new RemoveLibraryModification(lib), info);
        return new EmptyResult(info, context);
    }

    @Override
    public boolean checkNargs(int argc) {
        return argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    private static class RemoveLibraryModification extends Modification {
        private final DomLibrary target;

        public RemoveLibraryModification(DomLibrary target) {
            this.target = target;
        }

        @Override
        public Collection<? extends DomNode> affectedNodes() {
            // The library itself is reported as the single affected node.
            return Collections.singleton(target);
        }

        @Override
        public void apply(Modifier.ModificationState modState) {
            DomLibrary parentDir = target.getOwnerLibrary();
            // A library with no owning library is left in place.
            if (parentDir != null) {
                parentDir.removeChild(target);
            }
        }

        @Override
        public boolean isDeleting() {
            return true;
        }

        @Override
        public boolean isUpdating() {
            return false;
        }

        @Override
        int getSortOrder() {
            // Its sort order of 6 is the highest value among the modifications here; renames use
            // 0, and removals and moves use 5.
            return 6;
        }
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }

    @Override
    public boolean isUpdating() {
        return true;
    }
}
