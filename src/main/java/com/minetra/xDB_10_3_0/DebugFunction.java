/*
 * Writes a debug line to a console stream and yields no value. The first argument is turned into
 * text: a node through its toString form, and anything else through asString. The text goes to
 * System.out with the prefix "XQuery debug: ", or to System.err when a second argument equal to
 * "stderr" is given.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import java.io.PrintStream;

/**
 * Prints its first argument to standard output, or to standard error when the
 * second argument is "stderr".
 */
public class DebugFunction extends EagerBuiltinFunction {
    /**
     * Declares the types for both argument positions. getArgumentTypes returns this same two-entry
     * array whether the call has one or two arguments.
     */
    private static final SequenceType[] argumentTypes = new SequenceType[]{ SequenceType.create( ( short )507,
                                                                                                null,
                                                                                                ( short )0,
                                                                                                ( short )3 ),
                                                                            SequenceType.atomicSingleType( ( short )318 )

    };

    public DebugFunction() {
    }

    @Override
    public boolean acceptsArity( int nargs ) {
        return nargs == 1 || nargs == 2;
    }

    @Override
    public Item evaluate( ExprInfo info, XQueryContext context, Item[] args ) {
        Item arg = args[ 0 ];
        String text;

        // Nodes are rendered with asNode().toString() rather than asString(), so the printed form
        // of a node is whatever its toString produces.
        if ( arg.isNode() ) {
            text = args[ 0 ].asNode().toString();
        } else {
            text = args[ 0 ].asString();
        }

        PrintStream outputStream = System.out;
        // The length check keeps the one-argument call from reading args[1]. Any second value
        // other than exactly "stderr", in the same case, leaves the output on System.out.
        if ( args.length == 2 && "stderr".equals( args[ 1 ].asString() ) ) {
            outputStream = System.err;
        }

        outputStream.println( "XQuery debug: " + text );
        // Returns null instead of an item, whichever stream was used.
        return null;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public SequenceType[] getArgumentTypes( int argc ) {
        return argumentTypes;
    }
}
