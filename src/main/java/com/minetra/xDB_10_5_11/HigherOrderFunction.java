/*
 * Base class for builtin functions that take a function item as an argument. It stores two counts:
 * the number of arguments the call takes and the number of parameters the passed function must
 * declare. Subclasses call resolveFunctionArgument in evaluate to get a checked FunctionItem, and
 * may consult isParallelEnabled to choose a parallel path. By default these functions report
 * item()* results and are neither updating nor side-effecting.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.BuiltinFunction;
import com.minetra.xquery.parser.Settings;

import javax.xml.namespace.QName;

public abstract class HigherOrderFunction implements BuiltinFunction
{
    /**
     * Number of arguments the call itself takes, checked by acceptsArgCount and
     * resolveFunctionArgument.
     */
    private final int arity;
    /**
     * Number of parameters the function argument must declare.
     */
    private final int paramArity;

    public HigherOrderFunction(final int argc, final int paramArgc) {
        this.arity = argc;
        this.paramArity = paramArgc;
    }

    @Override
    public boolean acceptsArgCount(final int argc) {
        return this.arity == argc;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

    @Override
    public boolean isSideEffecting() {
        return false;
    }

    // Parallel only in read-only sessions, unless disabled, and when an executor is registered
    boolean isParallelEnabled(final ExprInfo info, final QueryContext2 context, final QName executorType) {
        final String parallelSetting = info.getSettings().getString(context, Settings.Type.PARALLEL);
        // A read-only session is required. An unset setting counts as enabled; any other value is
        // parsed as a boolean.
        final boolean parallelExecution = context.getSession().getReadOnlyMode() && (parallelSetting == null || TypeConverter.parseBoolean(parallelSetting));
        // Even then the parallel path is used only when the static context has an executor
        // registered under the given name.
        return parallelExecution && context.getStaticContext().getExecutor(executorType) != null;
    }

    /**
     * Evaluates the argument at functionIndex and requires exactly one function item whose arity
     * is paramArity, raising XPTY0004 on any failure. The arity is checked before the extra-item
     * check: with one parameter expected, (f#1, g#2) fails as more than one function, but (g#2,
     * f#1) fails on arity.
     */
    protected FunctionItem resolveFunctionArgument(final ExprInfo info, final QueryContext2 context, final XQueryExpr[] args, final int functionIndex) {
        // This check runs first, so a wrong argument count is reported before any argument is
        // evaluated.
        if (args.length != this.arity) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Number of arguments expected: " + this.arity + " but was: " + args.length);
        }
        final XQueryExpr functionExpr = args[functionIndex];
        final ResultSequence functionResult = functionExpr.evaluate(context, true);
        final XQueryValue functionValue = functionResult.nextItem();
        if (functionValue == null) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Function not found");
        }
        if (!functionValue.isFunction()) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", functionValue.toString() + " is not a function");
        }
        final FunctionItem function = (FunctionItem)functionValue.asFunction();
        if (function.getArity() != this.paramArity) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Expected number of arguments: " + this.paramArity);
        }
        if (functionResult.nextItem() != null) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Only one function allowed");
        }
        return function;
    }
}
