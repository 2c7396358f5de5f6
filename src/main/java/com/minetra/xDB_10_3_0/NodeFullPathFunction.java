/*
 * Returns the full path string of the library child that is, or encloses, the single node
 * argument, or an empty result when there is none.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class NodeFullPathFunction extends EagerBuiltinFunction {
    private static final SequenceType[] ARG_TYPES = {SequenceType.nodeType((short) 502, (short) 3)};

    @Override
    public boolean acceptsArity(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item evaluateWithItems(ExprInfo info, XQueryContext context, Item[] args) {
        // A node that is not itself a DomBasicLibraryChild is replaced by its enclosing library child, and the
        // path comes from that.
        DomNode node = args[0].asNode();
        DomBasicLibraryChild libraryNode;
        if (node instanceof DomBasicLibraryChild) {
            libraryNode = (DomBasicLibraryChild) node;
        } else {
            libraryNode = node.getLibraryChild();
        }
        // A node without an enclosing library child, or a library child without a path, gives an
        // empty result rather than an error.
        if (libraryNode == null) {
            return null;
        }
        String fullpath = libraryNode.getFullPath();
        if (fullpath == null) {
            return null;
        }
        return new StringValue(fullpath);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 318, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int nargs) {
        return ARG_TYPES;
    }
}
