/*
 * Tests whether the first string ends with the second under a collation. Empty-sequence arguments
 * become "", the empty-suffix and empty-source cases are answered directly, and only after that is
 * a collation looked up, from the optional third argument or the context, and asked through
 * endsWith. shortCircuitsOnEmpty returns false, and evaluate handles null arguments itself.
 */
package com.minetra.xquery.functions.string;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.BooleanValue;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/**
 * Implementation of the fn:ends-with function
 */
public class EndsWithFunction extends EagerArgsFunction {
    /**
     * Two string arguments and a single string collation name; one array serves both the two- and
     * three-argument forms.
     */
    private final static SequenceType[] ARG_TYPES = {
        SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
        SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
        SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING)
    };

    @Override
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 2 || nargs == 3);
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // Empty-sequence arguments count as "". Every string ends with "", so ends-with("", "")
        // is true.
        String s1 = args[0] == null ? "" : args[0].asString();
        String s2 = args[1] == null ? "" : args[1].asString();
        if (s2.length() == 0) {
            return BooleanValue.valueOf(true);
        }
        // At this point s2 is not empty, so an empty s1 cannot end with it; ends-with("", "a") is
        // false without looking up a collation.
        if (s1.length() == 0) {
            return BooleanValue.valueOf(false);
        }
        // In the two-argument form, null is passed in place of a collation argument.
        Collation collator = TypeConverter.getCollation(info, args.length == 3 ? args[2] : null, context);
        return BooleanValue.valueOf(collator.endsWith(s1, s2));
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.BOOLEAN);
    }

    @Override
    public boolean shortCircuitsOnEmpty() {
        // False, because evaluate itself treats empty arguments as "".
        return false;
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARG_TYPES;
    }
}
