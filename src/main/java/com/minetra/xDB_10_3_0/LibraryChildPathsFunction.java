/*
 * Lists the paths of a library's direct children as strings. The argument is resolved with
 * DocFunction.resolvePath. When the resolved child has node type 201, a ChildPathIterator walks
 * its children lazily and builds one path string for each child. For any other node type the
 * result is empty.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xquery.EmptySequenceExpr2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

/*
    Returns the paths of the children of the library at the given path.
 */
public class LibraryChildPathsFunction extends AbstractSimpleFunction
{
    private static final SequenceType[] argumentTypes = new SequenceType[]{ SequenceType.URI_TYPE };

    public LibraryChildPathsFunction() {
    }

    @Override
    protected ResultSequence evaluate( ExprInfo info, XQueryContext context, boolean ordered, ResultSequence[] args )
    {
        // Only the first item of the URI argument is read.
        String uri = args[ 0 ].nextItem( ).asString( );
        DomBasicLibraryChild child = DocFunction.resolvePath( uri, context, info );
        if ( child.getNodeType( ) != 201 ) // if child is not a library
            return new EmptySequenceExpr2( info, context );
        else
            return new ChildPathIterator( info, context, ( DomLibrary )child );
    }

    @Override
    public SequenceType[] getArgumentTypes( int argc )
    {
        return argumentTypes;
    }

    @Override
    public boolean acceptsArity( int argc )
    {
        return argc == 1;
    }

    @Override
    public SequenceType getResultType()
    {
        return SequenceType.build( ( short ) 318, ( short ) 1 );
    }

    /**
     * A lazy sequence over one library's children that turns each child into the library's full
     * path plus the child's name.
     */
    private static final class ChildPathIterator extends ResultSequence
    {
        private final IterableIterator< ? extends MinetraLibraryChildIf > childIterator;
        private final String pathPrefix;

        private ChildPathIterator( ExprInfo info, XQueryContext context, DomLibrary library )
        {
            super( info, context );
            childIterator = library.iterateChildren( );
            // The prefix always ends in exactly one slash. A library at "/a" gives "/a/" and one
            // at "/" stays "/", so a child "b" becomes "/a/b" or "/b".
            final String path = library.getFullPath( );
            if ( path.endsWith( "/" ) )
                pathPrefix = path;
            else
                pathPrefix = path + '/';
        }

        @Override
        public int getFlags()
        {
            return 0;
        }

        @Override
        public Item nextItem()
        {
            if ( childIterator.hasNext( ) ) {
                final MinetraLibraryChildIf next = childIterator.next( );
                final String name = next.getName( );
                // A child without a name is given the path segment "id:" followed by its numeric
                // id, so it still gets a distinct path.
                if ( name == null )
                    return new StringValue( pathPrefix + "id:" + next.getId( ) );
                else
                    return new StringValue( pathPrefix + name );
            } else {
                return null;
            }
        }
    }
}
