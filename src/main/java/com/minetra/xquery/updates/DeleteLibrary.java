/*
 * Provides a one-argument updating function that reads its argument as a string URI and resolves
 * it against the query's context library to a library. It then queues a DeleteLibraryModification
 * on the query context and returns an empty result. Nothing is removed until the modification's
 * apply method runs, which detaches the library from its owner library. The modification reports
 * itself as deleting rather than updating.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;

import java.util.Collection;
import java.util.Collections;

public class DeleteLibrary extends com.minetra.xquery.functions.ArgumentCheckedFunction {
    /**
     * The single argument is atomic; getSignatures returns this array whatever the length, while
     * acceptsArgCount admits only one argument.
     */
    private final SequenceType[] signature = {SequenceType.ATOMIC_318};

    @Override
    public ResultSequence invoke(final ExprInfo exprInfo, final QueryContext2 queryContext, boolean reverseAxis, final ResultSequence[] argResults) {
        DomLibrary from = queryContext.getContextLibrary();
        // Only the first item of the argument is read, and it is converted with asString.
        String uri = argResults[0].nextItem().asString();
        DomLibrary lib = CreateLibraryFn.getOrCreateLibrary(from, uri, false, exprInfo);
        // The deletion is only recorded here; the library stays in place until the modification is
        // applied.
        queryContext.addModification(new DeleteLibraryModification(lib), exprInfo);
        return new EmptyResult(exprInfo, queryContext);
    }

    @Override
    public boolean acceptsArgCount(int length) {
        return length == 1;
    }

    @Override
    public SequenceType getResultType() {
        // updating function
        return SequenceType.ITEM_STAR;
    }

    private static class DeleteLibraryModification extends Modification {

        private final DomLibrary target;

        public DeleteLibraryModification(DomLibrary target) {
            this.target = target;
        }

        @Override
        public Collection<? extends DomNode> getAffectedNodes() {
            return Collections.singleton(target);
        }

        @Override
        public void apply(ModificationTracker.ModificationState modState) {
            // If the target has no owner library, apply changes nothing.
            DomLibrary parentDir = target.getOwnerLibrary();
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
        int getPriority() {
            return 6;
        }
    }

    @Override
    public SequenceType[] getSignatures(int length) {
        return signature;
    }

    @Override
    public boolean isUpdating() {
        return true;
    }
}
