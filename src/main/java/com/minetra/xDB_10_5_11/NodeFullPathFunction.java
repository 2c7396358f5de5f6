package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Returns the full path of the library child that contains the given node,
 * or the empty sequence if there is none.
 */
public class NodeFullPathFunction extends EagerArgsFunction {
	
	/**
	 * The argument type array is built once and returned for every argument count.
	 */
	private static final SequenceType[] argTypes = { SequenceType.nodeType( XQueryValueIf.NODE, (short)3 ) };

	@Override
	public boolean acceptsArgCount( int nargs ) {
		return nargs == 1;
	}

	@Override
	public XQueryValue evaluate( ExprInfo info,
	                        QueryContext2 context,
	                        XQueryValue[] args ) {
		DomNode node = args[0].getDomNode();

		DomBasicLibraryChild domNode2;
		// Nodes that are not DomBasicLibraryChild are resolved through their enclosing node. If that is null,
		// or the full path is null, the result is the empty sequence.
		if( node instanceof DomBasicLibraryChild ) {
			domNode2 = (DomBasicLibraryChild)node;
		} else {
			domNode2 = node.getOwnerDocument();
		}

		if( domNode2 == null ) {
			return null;
		}

		String fullpath = domNode2.getFullPath();

		if( fullpath == null ) {
			return null;
		}

		return new StringValue( fullpath );
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short)3);
	}

	@Override
	public SequenceType[] getSignatures( int argc ) {
		return argTypes;
	}
}
