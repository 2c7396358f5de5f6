/*
 * Adapts builtin functions whose arguments are each reduced to one item. evaluateSequences turns
 * every argument sequence into a single item, passes the array to the subclass's evaluateItems,
 * and wraps the returned item as a constant result. When an argument yields no item and
 * isDeferrable holds, evaluateWithEmptyArgument supplies the result instead. hasSideEffects is
 * fixed at false for every subclass.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.XQueryContext;

public abstract class EagerBuiltinFunction extends XQueryFunction {

    protected abstract Item evaluateItems(ExprInfo info, XQueryContext context, Item[] args);

    @Override
    protected final ResultSequence evaluateSequences(ExprInfo info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        final Item[] evaldArgs = new Item[args.length];
        for (int i = 0; i < args.length; i++) {
            evaldArgs[i] = args[i].getSingleItem();
            // Stops at the first argument that yields null, so later arguments are not reduced and
            // their slots in evaldArgs are still null when evaluateWithEmptyArgument receives the
            // array.
            if (evaldArgs[i] == null && isDeferrable()) {
                return ConstantResult.ofValue(info, context, evaluateWithEmptyArgument(context, evaldArgs));
            }
        }
        return ConstantResult.ofValue(info, context, evaluateItems(info, context, evaldArgs));
    }

    /**
     * Default result for an argument with no item is null, which is what ConstantResult.ofValue
     * then wraps.
     */
    public Item evaluateWithEmptyArgument(XQueryContext context, Item[] args) {
        return null;
    }

    /**
     * should we call evaluateWithEmptyArgument(XQueryContext, Item[]) if any of the arguments
     * returns the empty sequence?
     */
    public boolean isDeferrable() {
        return true;
    }


    @Override
    public final boolean hasSideEffects() {
        return false;
    }

}
