/*
 * Joins the items of its first argument into one string, with an optional separator taken from the
 * second argument. callTyped returns a lazy result, and its getValue pulls items one at a time
 * from the first argument's result while it builds the string. getTypes chooses the parameter list
 * by argument count.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

public class StringJoin extends DeterministicTypeCheckedFunction {

    /**
     * This two-parameter list is what getTypes returns for any argument count other than 1.
     */
    private static final SequenceType[] SIGNATURE = new SequenceType[] {
        SequenceType.atomicType((short) 318, (short) 1),
        SequenceType.ATOMIC_318
    };

    private static final SequenceType[] SIGNATURE_SINGLE_PARAM = new SequenceType[] {
        SequenceType.atomicType((short) 318, (short) 1)
    };

    @Override
    public boolean checkNargs(int argc) {
        return argc == 2 || argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 318);
    }

    @Override
    protected XQueryResult callTyped(final ExprInfo info, final XQueryContext context, boolean ordered, final XQueryResult[] args) {
        return new SimpleResult(info, context) {

            @Override
            public XQueryValueIf getValue() {
                // With one argument the separator is empty, so the items are simply concatenated.
                // With two arguments, only the first item of the second argument is read.
                String seperator = args.length == 1 ? "" : args[1].getNext().asString();
                StringBuilder sb = new StringBuilder();
                // The first item is appended on its own and each later item follows a separator,
                // so ("a","b","c") with "-" gives "a-b-c". An empty first argument gives the empty
                // string.
                XQueryValueIf val = args[0].getNext();
                if (val != null) {
                    sb.append(val.asString());
                    for (val = args[0].getNext(); val != null; val = args[0].getNext()) {
                        sb.append(seperator).append(val.asString());
                    }
                }
                return new XQueryStringValue(sb.toString());
            }
        };
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        if(argc == 1) {
            return SIGNATURE_SINGLE_PARAM;
        }
        return SIGNATURE;
    }
}
