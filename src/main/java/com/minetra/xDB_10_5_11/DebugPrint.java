/*
 * Supplies a debug print function whose arguments arrive already evaluated through
 * EagerArgsFunction. evaluate turns the first argument into text and writes it, prefixed with
 * "XQuery debug: ", to the chosen stream.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintStream;

/**
 * Prints the argument to standard output, or to standard error only when the second argument is
 * exactly "stderr". Nodes are printed through toString. Always returns null.
 */
public class DebugPrint extends EagerArgsFunction {
    /**
     * The first type accepts any item with occurrence code 3, and the second, a single string,
     * names the stream. The same array serves both argument counts.
     */
    private static final SequenceType[] ARG_TYPES = new SequenceType[]{
            SequenceType.create(XQueryValueIf.ITEM, null, (short) 0, (short) 3),
            SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING)
    };

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1 || nargs == 2;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        XQueryValue arg = args[0];
        final String text;
        if (arg.isNode()) {
            text = args[0].getDomNode().toString();
        } else {
            text = args[0].asString();
        }
        PrintStream outputStream = System.out;
        // The length check keeps the one-argument form on System.out. Any second value other than
        // exactly "stderr", such as "STDERR", also goes to System.out.
        if (args.length == 2 && "stderr".equals(args[1].asString())) {
            outputStream = System.err;
        }
        outputStream.println("XQuery debug: " + text);
        return null;
    }

    /** @return the return type */
    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public SequenceType[] getSignatures(int i) {
        return ARG_TYPES;
    }
}
