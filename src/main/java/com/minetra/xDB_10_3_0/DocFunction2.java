/*
 * Implements a one-argument document lookup that takes a path string and returns the library
 * children it reaches as a lazy sequence. evaluateWithSequences picks a starting node: the
 * database root when the path begins with '/', otherwise the user context or the library that owns
 * it. splitPath then breaks the path into steps. DocIterator walks those steps with a
 * LibraryPathIterator and expands each child it reaches into a LibraryChildSequence, returning
 * that sequence's items one at a time.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.util.LibraryPathIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.LibraryChildSequence;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class DocFunction2 extends AbstractSimpleFunction {
    private static final SequenceType[] ARG_TYPES = {SequenceType.ATOMIC_VALUE};

    @Override
    public SequenceType[] getArgumentTypes(int nargs) {
        return ARG_TYPES;
    }

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.nodeType((short) 9, (short) 1);
    }

    @Override
    protected ResultSequence evaluateWithSequences(ExprInfo info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        String path = args[0].nextItem().asString();
        DomBasicLibraryChild top;
        // For a relative path, start from the user context. When that context has one of the two
        // node types checked here, climb to its owner library so the steps resolve against a
        // library.
        if (!path.startsWith("/")) {
            top = context.getUserContext(true);
            if (top != null && (top.getNodeType() == 9 || top.getNodeType() == 203)) {
                top = top.getOwnerLibrary();
            }
            // Without a user context a relative path cannot resolve, so the call fails with
            // FODC0002 and the path in the message.
            if (top == null) {
                throw new MinetraXQueryErrorException(info, "FODC0002", "doc(\"" + path + "\") does not exist");
            }
        } else {
            top = context.getSession().getDatabase().getRoot();
        }
        String[] pathSteps = splitPath(path);
        return new DocIterator(info, context, top, pathSteps);
    }

    /**
     * Splits on '/' and drops the leading empty step that an absolute path produces: "/a/b" gives
     * ["", "a", "b"], then ["a", "b"], while "a/b" stays ["a", "b"]. Limit 0 drops trailing empty
     * strings, so "/" alone splits to an empty array, which the length check covers.
     */
    private String[] splitPath(String path) {
        String[] pathSteps = path.split("/", 0);
        if ((pathSteps.length > 0) && ("".equals(pathSteps[0]))) {
            String[] adjustedSteps = new String[pathSteps.length - 1];
            System.arraycopy(pathSteps, 1, adjustedSteps, 0, adjustedSteps.length);
            
            pathSteps = adjustedSteps;
        }
        return pathSteps;
    }

    /**
     * Lazily flattens the matched library children: each child's own sequence is read to its end
     * before pathWalker is advanced to the next match.
     */
    static final class DocIterator extends ResultSequence {

        private final LibraryPathIterator pathWalker;
        /**
         * Sequence of the library child most recently produced by pathWalker; null before the
         * first match and after that sequence has ended.
         */
        private LibraryChildSequence currentIter;

        private DocIterator(ExprInfo info, XQueryContext context, DomBasicLibraryChild top, String[] steps) {
            super(info, context);
            pathWalker = new LibraryPathIterator(top, steps);
        }

        @Override
        public int getProperties() {
            return 0;
        }

        @Override
        public Item nextItem() {
            // Drain the active child's sequence first; once it returns null, drop it so the next
            // call moves on to the next path match.
            if (currentIter != null) {
                Item value = currentIter.nextItem();
                if (value != null) {
                    return value;
                }
                currentIter = null;
            }
            // Start the sequence for the next matched child and return its first item; null once
            // pathWalker has no more matches.
            if (pathWalker.hasNext()) {
                MinetraLibraryChildIf current = pathWalker.next();
                currentIter = new LibraryChildSequence(getExprInfo(), queryContext, false, (DomBasicLibraryChild) current);
                return currentIter.nextItem();
            }
            return null;
        }
    }
}
