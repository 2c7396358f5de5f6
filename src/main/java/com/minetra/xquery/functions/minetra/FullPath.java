/*
 * Returns, as a string, the full path of the library child a node belongs to: the node itself if
 * it is a library child, otherwise its owner document.
 */
package com.minetra.xquery.functions.minetra;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

/** 
 * Implements the  minetra:full-path() method.
 */
public class FullPath extends SimpleFunction {

	private static final SequenceType[] SIGNATURE = { SequenceType.nodeType((short) 502, (short) 3) };
	
    public FullPath() {
    }
	
    /**
     * Exactly one argument.
     */
    public boolean checkNargs(int nargs) {
        return (nargs == 1);
    }

	public XQueryValueIf call(final ExprInfo info, final XQueryContext context, final XQueryValueIf[] args) {
		final DomNode node = args[0].asNode();
        
        final DomBasicLibraryChild lc;
        // Library children answer directly; any other node is mapped to the document that owns it.
        if(node instanceof DomBasicLibraryChild) {
            lc = (DomBasicLibraryChild) node;
        } else {
            lc = node.getOwnerDomDocument();
        }
        
        // A node with no owner, or an owner with no stored path, yields null rather than an error.
        if(lc == null) {
            return null;
        } else {
            final String fullpath = lc.getFullPath();
            if(fullpath == null) {
                return null;
            } else {
                return new XQueryStringValue(fullpath);
            }
        }
	}
	
	public SequenceType getResultType() {
		return SequenceType.atomicType((short) 318, (short) 3);
	}

    public SequenceType[] getTypes(final int argc) {
        return SIGNATURE;
    }
}
