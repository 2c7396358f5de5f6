/*
 * Returns the name of the library child that holds a node, as a string value. The argument is
 * resolved to a library child the same way as in NodeIdFunction. The result is null when no
 * library child is found or when that child has no name.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class NodeNameFunction3 extends EagerBuiltinFunction
{
    private static final SequenceType[] argumentTypes = new SequenceType[]{ SequenceType.build( ( short )502, ( short )3 ) };

    public NodeNameFunction3()
    {
    }

    @Override
    public boolean acceptsArity( int nargs )
    {
        return nargs == 1;
    }

    @Override
    public Item evaluate( ExprInfo info, XQueryContext context, Item[] args )
    {
        DomNode node = args[ 0 ].asNode( );

        DomBasicLibraryChild element;
        // Same resolution as for node ids: a DomBasicLibraryChild is used directly, and other nodes go through
        // getLibraryChild.
        if ( node instanceof DomBasicLibraryChild )
            element = ( DomBasicLibraryChild )node;
        else
            element = node.getLibraryChild( );
        // There are two null exits. One is for a node with no library child, and the other is for
        // a library child whose getName returns null.
        if ( element == null )
            return null;
        String name = element.getName( );
        if ( name == null )
            return null;
        // The name is wrapped as a string value, with no path added.
        return new StringValue( name );
    }

    @Override
    public SequenceType getResultType()
    {
        return SequenceType.create( ( short )318, ( short )3 );
    }

    @Override
    public SequenceType[] getArgumentTypes( int argc )
    {
        return argumentTypes;
    }
}
