/*
 * Provides an updating function that takes one path string and, rather than changing the database
 * at once, records a pending modification that later walks the path from the query's context
 * library and creates each missing library step. The same path walker, getOrCreateLibrary, can
 * also be called with creation disabled to resolve an existing library, and the document-storing
 * put modification calls it too.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

import java.util.Collection;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * Extension function that creates the libraries of a path.
 *
 */
public class CreateLibraryFn extends ArgumentCheckedFunction {

    private final SequenceType[] signature = new SequenceType[]{SequenceType.ATOMIC_318};

    public CreateLibraryFn() {
    }

    @Override
    public SequenceType[] getSignatures(final int argcount) {
        return signature;
    }

    @Override
    public ResultSequence invoke(final ExprInfo eInfo, final QueryContext2 context, final boolean docOrder, final ResultSequence[] params) {
        // The context library is captured at call time; relative paths resolve from it when the
        // modification is applied.
        final DomLibrary from = context.getContextLibrary();
        final String pathVal = params[0].nextItem().asString();
        // Creation happens only when the pending list is applied; the function itself returns the
        // empty sequence.
        context.addModification(new CreateLibraryModification(eInfo, from, pathVal), eInfo);
        return new EmptyResult(eInfo, context);
    }

    /**
     * Walks the slash-separated path one step at a time: a leading slash starts at the database
     * root library, '.' steps are ignored, '..' moves to the owner library, and other steps
     * descend into or create a child library. StringTokenizer drops empty steps, so 'a//b' behaves
     * like 'a/b'. For example 'a/../b' from library L with create set creates L/a if missing,
     * returns to L and ends at L/b. An empty path returns the start library.
     */
    public static DomLibrary getOrCreateLibrary(final DomLibrary from, final String path, final boolean create, final XQueryStackTraceElement info) {
        final StringTokenizer tok = new StringTokenizer(path, "/");
        DomLibrary parentDir = from;
        if (path.startsWith("/")) {
            parentDir = from.getDatabase().getRootLibrary();
        }
        while (tok.hasMoreTokens()) {
            final String pathStep = tok.nextToken();
            if (".".equals(pathStep)) {
                continue;
            } else if ("..".equals(pathStep)) {
                parentDir = parentDir.getOwnerLibrary();
                // Going above the root library fails with FODC0002 instead of continuing from
                // null.
                if (parentDir == null) {
                    throw new MinetraXQueryErrorException(info, "FODC0002", "A URI step while creating/retrieving a library exceeded the root library!");
                }
            } else {
                DomBasicLibraryChild sub = parentDir.get(pathStep);
                if (sub == null) {
                    if (!create) {
                        throw new MinetraXQueryErrorException(info, "FODC0002", "Library does not exist: " + path);
                    }
                    // The new library is named and appended before descending, so later steps of
                    // the same path find and extend it.
                    sub = parentDir.createLibrary();
                    sub.setName(pathStep);
                    parentDir.appendChild(sub);
                    parentDir = (DomLibrary) sub;
                } else if (sub.getNodeType() == MinetraNodeIf.LIBRARY_NODE) { // library node type
                    parentDir = (DomLibrary) sub;
                } else {
                    // An existing child with the step's name that is not a library blocks the
                    // path.
                    throw new MinetraXQueryErrorException(info, "FODC0002", "A URI step while creating a library did not lead to a library: " + pathStep);
                }
            }
        }
        return parentDir;
    }

    /**
     * This expression is always updating
     */
    @Override
    public boolean isUpdating() {
        return true;
    }

    @Override
    public boolean acceptsArgCount(final int argcount) {
        return argcount == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.EMPTY_SEQUENCE;
    }

    /**
     * Deferred creation of a library path, applied with create enabled so missing steps are made.
     */
    private static class CreateLibraryModification extends Modification {
        private final DomLibrary parentLibrary;
        private final String path;
        private final XQueryStackTraceElement info;

        CreateLibraryModification(final XQueryStackTraceElement info, final DomLibrary from, final String path) {
            this.info = info;
            parentLibrary = from;
            this.path = path;
        }

        @Override
        public Collection<? extends DomNode> getAffectedNodes() {
            // Reports only the starting library as affected, not the libraries that will be
            // created under it.
            return Collections.singleton(parentLibrary);
        }

        @Override
        public void apply(final ModificationTracker.ModificationState modState) {
            getOrCreateLibrary(parentLibrary, path, true, info);
        }

        @Override
        public boolean isDeleting() {
            return false;
        }

        @Override
        public boolean isUpdating() {
            return true;
        }

        @Override
        int getPriority() {
            // Highest priority value, so library creation sorts after insertions and other
            // lower-order modifications.
            return ORDER_6;
        }

    }
}
