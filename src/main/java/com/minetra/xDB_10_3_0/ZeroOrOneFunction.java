/*
 * Returns its argument's single item, or the empty case, and raises FORG0003 when the sequence
 * holds more than one item. It reads at most two items to decide, so a longer input is never read
 * to the end.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.types.XQueryValueIf;

/*
    fn:zero-or-one: returns its argument if it holds at most one item.
*/

public class ZeroOrOneFunction extends BaseFunction {
    public ZeroOrOneFunction() {
    }

    @Override
    public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
        ResultSequence result = args[0].evaluate(context, false);
        XQueryValue value;
        // The second nextItem runs only when a first item exists, because of &&. An empty input
        // therefore reads once and passes value as null.
        if ((value = result.nextItem()) != null && result.nextItem() != null) {
            throw new MinetraXQueryErrorException(info, "FORG0003", "fn:zero-or-one called with a sequence containing more than one item");
        } else {
            // value is either the single item or null, and ConstantResult.create receives it as it
            // is.
            return ConstantResult.create(info, context, value);
        }
    }

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        // Declared as an item of any type, with occurrence code 3.
        return SequenceType.create(XQueryValueIf.ITEM, null, MinetraXQueryValueIf.ANY_TYPE, (short)3);
    }

    @Override
    public boolean isUpdating() {
        return false;
    }
}
