/*
 * Returns the creation time of the library child found at the given path as a single value. The
 * path is resolved with DocFunction.resolvePath, and the child's getCreated result is converted
 * with AtomicValue.fromDate using the query context.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

/*
    Returns the creation time of the library child at the given path.
 */
public class LibraryCreatedFunction extends AbstractSimpleFunction {
    private static final SequenceType[] argumentTypes = new SequenceType[]{ SequenceType.URI_TYPE };

    public LibraryCreatedFunction() {
    }

    @Override
    protected ResultSequence evaluate( ExprInfo info, XQueryContext context, boolean ordered, ResultSequence[] args ) {
        // Only the first item of the URI argument is read. Resolving the path is left entirely to
        // DocFunction.resolvePath.
        String uri = args[ 0 ].nextItem( ).asString( );
        DomBasicLibraryChild child = DocFunction.resolvePath( uri, context, info );

        // The date is wrapped as a one-value constant sequence, converted with the query context.
        return ConstantResult.ofValue( info,
                context,
                AtomicValue.fromDate( child.getCreated( ), context ) );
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
        return SequenceType.atomicSingleType( ( short ) 337 );
    }
}
