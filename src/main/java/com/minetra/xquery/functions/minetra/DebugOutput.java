package com.minetra.xquery.functions.minetra;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintStream;

/**
 * Prints expr to standard out. $expr1 may be a sequence of any kind. $expr2 must evaluate
 * to string 'stderr' for you to see the output on standard error.
 */
public class DebugOutput extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = new SequenceType[]{
        SequenceType.create((short) 507, null, (short) 0, (short) 3),
        SequenceType.atomicSingleType((short) 318)
    };

    public boolean checkNargs(int nargs) {
        return nargs == 1 || nargs == 2;
    }

    public XQueryValueIf call(final ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        final XQueryValueIf arg = args[0];
        String text;
        if (arg.isNode()) {
            text = args[0].asNode().toString();
        } else {
            text = args[0].asString();
        }
        PrintStream outputStream = System.out;
        if (args.length == 2 && "stderr".equals(args[1].asString())) {
            outputStream = System.err;
        }
        outputStream.println("XQuery debug: " + text);
        return null;
    }

    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    public SequenceType[] getTypes(int nargs) {
        return SIGNATURE;
    }
}
