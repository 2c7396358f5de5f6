/*
 * Returns the numeric id of the library child that holds a node, as an integer value of type code
 * 306. A DomBasicLibraryChild argument is used as it is, and any other node is mapped through
 * getLibraryChild. When no library child is found, evaluate returns null instead of a value.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class NodeIdFunction extends EagerBuiltinFunction
{
    private static final SequenceType[] argumentTypes = new SequenceType[]{ SequenceType.build( ( short )502, ( short )3 ) };

    public NodeIdFunction()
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
        // The single argument is read as a node with asNode.
        DomNode node = args[ 0 ].asNode( );

        DomBasicLibraryChild element;
        // A DomBasicLibraryChild supplies its own id; any other node uses the id of the library child that
        // getLibraryChild reports.
        if ( node instanceof DomBasicLibraryChild )
            element = ( DomBasicLibraryChild )node;
        else
            element = node.getLibraryChild( );
        // A node that getLibraryChild maps to no library child gives null here rather than an
        // error.
        if ( element == null )
            return null;
        long id = element.getId( );
        // The long id is wrapped as an integer value of type code 306, the same code that
        // getResultType declares.
        return IntegerValue.ofType( id, ( short )306 );
    }

    @Override
    public SequenceType getResultType()
    {
        return SequenceType.create( ( short )306, ( short )3 );
    }

    @Override
    public SequenceType[] getArgumentTypes( int argc )
    {
        return argumentTypes;
    }
}
