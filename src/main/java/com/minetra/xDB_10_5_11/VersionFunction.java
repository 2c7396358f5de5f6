/*
 * Implements a two-argument function that returns library child nodes for versions supplied by
 * AbstractVersionFunction. evaluate returns a lazy VersionLibraryChildIterator, which hands both
 * argument expressions to that base class. Each nextItem asks for the next version and returns it
 * as a library child, and the sequence ends when getVersion returns null.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

public class VersionFunction extends LazyArgsFunction {

    @Override
    public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
        return new VersionLibraryChildIterator(info, context, args);
    }

    @Override
    public boolean acceptsArgCount(int argc) {
        return argc == 2;
    }

    @Override
    public SequenceType getResultType() {
        // Node kind 9 is the DOM DOCUMENT_NODE constant, used here and as the first argument's
        // type.
        return SequenceType.nodeType((short) 9, (short) 1);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return (new SequenceType[]{
                SequenceType.nodeType((short) 9, (short) 1),
                SequenceType.ATOMIC_318
        });
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

    private static class VersionLibraryChildIterator extends AbstractVersionFunction {

        VersionLibraryChildIterator(ExprInfo info, QueryContext2 context, XQueryExpr[] args) {
            super(context, args[0], args[1], info);
        }

        @Override
        public XQueryValue nextItem() {
            MinetraVersionIf version = getVersion();
            if (version == null)
                return null;
            else
                return (DomBasicLibraryChild) version.getAsLibraryChild();
        }

        @Override
        public int getFlags() {
            // When bit 8 is set on the underlying document sequence, returns 15 (bits 1, 2, 4 and
            // 8); otherwise it returns bit 4 alone.
            if ((getDocumentSequence().getFlags() & 8) == 8)
                return 15;
            else
                return 4;
        }
    }
}
