/*
 * Maps one node argument to an xs:anyURI built from the string that
 * DomBasicLibraryChild.getFullPathInternal returns. A node of any other class, or a null string,
 * gives null, which is the empty sequence. acceptsArgCount allows exactly one argument, and
 * getSignatures declares that argument as a node. getResultType declares a single anyURI result.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class ElementNamespaceFunction extends EagerArgsFunction {
    
    /**
     * Built once and returned by getSignatures whatever the argument count, so every caller gets
     * this same array instance.
     */
    private static final SequenceType[] ARGUMENT_TYPES = { SequenceType.nodeType(XQueryValueIf.NODE, (short) 3) };
    
    @Override
    public boolean acceptsArgCount(final int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluate(final ExprInfo info, final QueryContext2 context, final XQueryValue[] args) {
        final MinetraNodeIf node = args[0].getDomNode();
        // Nodes that are not DomBasicLibraryChild yield the empty sequence, just as nodes without a namespace
        // URI do.
        if (!(node instanceof DomBasicLibraryChild)) {
            return null;
        }
        
        final DomBasicLibraryChild domNode = (DomBasicLibraryChild) node;
        final String uri = domNode.getFullPathInternal();
        // if the node has no uri an empty sequence is returned
        if (uri == null) {
            return null;
        }
        else {
            return new AnyUriValue(uri);
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.ANY_URI);
    }

    @Override
    public SequenceType[] getSignatures(final int argc) {
        return ARGUMENT_TYPES;
    }
}
