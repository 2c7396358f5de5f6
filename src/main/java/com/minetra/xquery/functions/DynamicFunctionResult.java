/*
 * Lazily produces the result of a dynamic function call. On the first nextItem it either returns a
 * copied function item carrying the supplied arguments, or builds the concrete call, evaluates it
 * and streams its items. Later requests keep pulling from that pending sequence until it is
 * exhausted. Arguments bound by an earlier partial application are merged with the new ones by
 * filling their null slots in order.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_13.ItemValue;
import com.minetra.xDB_10_5_13.JavaTypeMapper;
import com.minetra.xDB_10_5_13.XQueryFunctionItem;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ExprContext;
import com.minetra.xquery.context.FunctionDecl;
import com.minetra.xquery.parser.FunctionSignature;

public class DynamicFunctionResult
    extends ResultSequence
{
    /**
     * Cleared once the call has been built, so the build step runs at most once per instance.
     */
    private XQueryFunctionItem function;
    private ResultSequence pendingResult;
    /**
     * Once true, every later nextItem returns null.
     */
    private boolean atEnd;
    private final XQueryExpr[] arguments;
    private final boolean orderedResult;
    private final boolean partialApplication;

    public DynamicFunctionResult(ExprInfo info, ExprContext context, XQueryExpr[] args, XQueryFunctionItem function,
            boolean orderedResult, boolean partialApplication)
    {
        super(info, context);
        this.arguments = args;
        this.function = function;
        this.orderedResult = orderedResult;
        this.partialApplication = partialApplication;
        pendingResult = null;
    }

    @Override
    public ItemValue nextItem()
    {
        if (atEnd)
            return null;
        // A partial application yields exactly one item, the new function item, and then the
        // sequence ends.
        if (partialApplication)
        {
            XQueryFunctionItem copyFunction = copyWithPartialArguments();
            atEnd = true;
            return copyFunction;
        }
        // Streaming phase: items are forwarded unchanged, and atEnd is set when the pending
        // sequence runs out.
        if (pendingResult != null)
        {
            ItemValue next = pendingResult.nextItem();
            if (next == null)
                atEnd = true;
            return next;
        }
        else
        {
            if (function != null)
            {
                FunctionDefinition functionDefinition = function.getFunctionDef();
                // Arguments fixed by an earlier partial application take precedence; the new ones
                // only fill the empty slots.
                XQueryExpr[] finalArguments = (function.getArguments() != null) ? mergeArguments(function.getArguments(),
                        arguments) : arguments;
                // a context dependent function needs an implicit context item argument
                if (function.isContextDependent() && functionDefinition.getContextItemExpr() == null)
                    throw new MinetraXQueryErrorException(getExprInfo(), "FOFL0001",
                            "Context dependent function not allowed/supported : " + function.getName());
                XQueryExpr funcCall = createFunctionCall(functionDefinition, finalArguments);

                ExprContext newContext = context;
                // A different creation context is cloned with the current bindings preserved; an
                // equal one is reused as is.
                if (!function.getContext().equals(context))
                    newContext = context.cloneAndPreserveOldBindings(function.getContext());

                if (funcCall != null)
                {
                    pendingResult = funcCall.evaluate(newContext, orderedResult);
                }
                else
                {
                    // No user, built-in or Java implementation was found, so the definition is
                    // applied as a cast of the first argument to its target type. An empty
                    // argument list cannot be cast and is reported as a missing function. That
                    // check looks at the unmerged arguments.
                    if (arguments.length <= 0)
                    {
                        throw new MinetraXQueryErrorException(getExprInfo(), "XPTY0004", "Function not found: "
                                + new FunctionSignature(function.getName(), function.getArity()).toString());
                    }
                    XQueryExpr arg = finalArguments[0];
                    CastExpr castExpr = new CastExpr(getExprInfo(), functionDefinition.getQName(),
                            functionDefinition.getTargetType(), functionDefinition.getTargetTypeDefinition(), arg, true);
                    pendingResult = castExpr.evaluate(newContext, orderedResult);
                }
                // Dropping the item marks the build as done; the recursive call then serves the
                // first item from pendingResult.
                function = null;
                return nextItem();
            }
            else
            {
                return null;
            }
        }
    }

    private XQueryExpr createFunctionCall(FunctionDefinition functionDefinition,
            XQueryExpr[] finalArguments)
    {
        // Resolution order is user-declared function, then built-in, then Java module; null means
        // none of them applies and the caller falls back to a cast.
        if (functionDefinition.getUserFunction() != null)
        {
            FunctionDecl userFunction = functionDefinition.getUserFunction();
            if (userFunction.isExternal())
            {
                return new ExternalFunctionCall(getExprInfo(), userFunction,
                        finalArguments);
            }
            else
            {
                return new FunctionCall(getExprInfo(), functionDefinition.getUserFunction(),
                        finalArguments, functionDefinition.getStaticContext());
            }
        }
        else if (functionDefinition.getBuiltInFunction() != null)
        {
            return new FunctionCall(getExprInfo(), functionDefinition.getBuiltInFunction(),
                    functionDefinition.getQName(), finalArguments);
        }
        else if (functionDefinition.getJavaModule() != null)
        {
            JavaTypeMapper mod = functionDefinition.getJavaModule();

            // Sized by the declared parameter count and filled from the merged arguments, so
            // finalArguments must not be longer than that count.
            SequenceType[] argumentTypes = new SequenceType[functionDefinition
                    .getParameterCount()];
            for (int i = 0; i < finalArguments.length; i++)
                argumentTypes[i] = finalArguments[i].getResultType();

            // The Java method is chosen by local name and the static result types of the argument
            // expressions; no match is raised as XPTY0004.
            Function javaFunc = mod.findFunction(getExprInfo(), function.getName().getLocalPart(), argumentTypes);
            if (javaFunc != null)
            {
                return new FunctionCall(getExprInfo(), javaFunc, function.getName(),
                        finalArguments);
            }
            else
            {
                throw new MinetraXQueryErrorException(getExprInfo(), "XPTY0004",
                        "Argument types do not match Java Function " + new FunctionSignature(function.getName(), function.getArity()).toString()); 
            }
        }
        return null;
    }

    private XQueryFunctionItem copyWithPartialArguments()
    {
        // The copy takes the current context, and arguments from an earlier partial application
        // are merged in, so repeated partial applications accumulate.
        XQueryFunctionItem copyFunction = XQueryFunctionItem.copyFunction(function, context);
        XQueryExpr[] ownArgs = function.getArguments();
        if (ownArgs != null)
        {
            XQueryExpr[] newArgs = mergeArguments(ownArgs, arguments);
            copyFunction.setArguments(newArgs);
        }
        else
        {
            copyFunction.setArguments(arguments);
        }
        copyFunction.setPartialApplication(true);
        return copyFunction;
    }

    // fills the empty slots of the original arguments with the partially applied ones
    private XQueryExpr[] mergeArguments(
            XQueryExpr[] originalArgs, XQueryExpr[] partialArgs)
    {
        // For example, originalArgs [a, null, c, null] with partialArgs [x, y] gives [a, x, c, y].
        // partialArgs needs at least one entry per null slot, and extra entries are ignored.
        XQueryExpr[] newArgs = new XQueryExpr[originalArgs.length];
        int indexArgs = 0;
        for (int i = 0; i < originalArgs.length; i++)
        {
            if (originalArgs[i] != null)
                newArgs[i] = originalArgs[i];
            else
                newArgs[i] = partialArgs[indexArgs++];
        }
        return newArgs;
    }

    @Override
    public int getItemCount()
    {
        // Reports 0 regardless of how many items the sequence will produce.
        return 0;
    }
}
