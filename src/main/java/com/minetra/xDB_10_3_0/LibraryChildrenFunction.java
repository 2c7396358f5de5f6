/*
 * Returns the items directly inside a library as a lazy sequence. The path argument is resolved
 * with DocFunction.resolvePath, and only a child of node type 201 is walked. ChildNodeIterator
 * skips every child except those of node type 9, or 203 when the RETURN_BLOBS setting is on, and
 * returns the matching children themselves as items.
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
import com.minetra.xquery.parser.Settings;

/*
    Returns the documents, and blobs when enabled, directly inside the library at the given path.
 */
public class LibraryChildrenFunction extends AbstractSimpleFunction {
    private static final SequenceType[] argumentTypes = new SequenceType[] { SequenceType.URI_TYPE };

    @Override
    protected ResultSequence evaluate( ExprInfo info, XQueryContext context, boolean ordered, ResultSequence[] args ) {
        // Only the first item of the URI argument is used.
        String uri = args[ 0 ].nextItem().asString();
        DomBasicLibraryChild child = DocFunction.resolvePath( uri, context, info );
        if ( child.getNodeType( ) != 201 ) // if child is not a library
            return new EmptySequenceExpr2( info, context );
        else
            return new ChildNodeIterator( info, context, ( DomLibrary )child );
    }

    @Override
    public SequenceType[] getArgumentTypes( int argc ) {
        return argumentTypes;
    }

    @Override
    public boolean acceptsArity( int argc ) {
        return argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.build( ( short ) 9, ( short ) 1 );
    }

    /**
     * Filters the library's children as the caller asks for items; nothing is collected in
     * advance.
     */
    final static class ChildNodeIterator extends ResultSequence {
        private final IterableIterator< ? extends MinetraLibraryChildIf > childIterator;
        private final boolean includeBlobs;

        private ChildNodeIterator( ExprInfo info, XQueryContext context, DomLibrary library ) {
            super( info, context );
            // The RETURN_BLOBS setting is read once, when the iterator is created, so it applies
            // to the whole iteration.
            includeBlobs = info.getExprSettings( ).isEnabled( context, Settings.Type.RETURN_BLOBS );
            childIterator = library.iterateChildren( );
        }

        @Override
        public int getFlags() {
            return 0;
        }

        @Override
        public Item nextItem() {
            // Skips children of other node types inside a single call, so one nextItem may advance
            // past several children. It returns null only when the children run out.
            while ( childIterator.hasNext( ) ) {
                final MinetraLibraryChildIf current = childIterator.next( );
                if ( current.getNodeType( ) == 9 || ( includeBlobs && current.getNodeType( ) == 203 ) )
                    return ( Item ) current;
            }
            return null;
        }
    }
}
