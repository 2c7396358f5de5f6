/*
 * Evaluates a call to a function that the query context looks up by name among its registered
 * external functions. Constructing ExternalCallIterator does the work: each argument expression is
 * evaluated in order, passed to checkType when a parameter type is declared, wrapped as a
 * QueryResult and handed to the external function's call. The returned object array is flattened
 * by ValueSequenceIterator into the result sequence, and the declared result type, if any, is
 * checked on that sequence. Each call to evaluate builds a new iterator and so invokes the
 * external function once more; the static type is always item*.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ObjectSequenceIterator;
import com.minetra.xquery.QueryResult;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xDB_10_3_0.FunctionDefinition;
import com.minetra.xquery.context.XQueryContext;

import java.util.Iterator;

/**
 * External function call handler
 */
public class ExternalFunctionCall extends XQueryExpr {

    /**
    * Definition of the called function
    */
    private final FunctionDefinition userFunction;

    /**
    * Arguments
    */
    private final XQueryExpr[] arguments;

    /**
    * Generate expression
    * @param ufunc definition of the external function
    * @param args typed expression arguments
    */
    public ExternalFunctionCall(ExprInfo info, FunctionDefinition ufunc, XQueryExpr[] args) {
        super(info);
        this.userFunction = ufunc;
        this.arguments = args;
    }

    /**
    * Evaluate expression
    */
    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        final MinetraXQueryExtensionFunctionIf func = context.getExternalFunction(userFunction.getName());
        // Proceeds when the definition is not marked external or a function was registered under
        // its name; an external definition with no registration ends in the error, which names the
        // function as name/argCount, e.g. f/2 for a two-argument f.
        if (!userFunction.isExternal() || func != null) {
            if (userFunction.getResultType() != null) {
                return new ExternalCallIterator(exprInfo, context, func)
                    .checkType(exprInfo, "return type of external function {0}", new Object[] {userFunction.getName()}, userFunction.getResultType(), true);
            }
            return new ExternalCallIterator(exprInfo, context, func);
        }
        throw new MinetraXQueryErrorException(exprInfo, null,
                           "Access to undefined external function "
                           + userFunction.getName() + "/" + userFunction.getArgCount());
    }


    @Override
    public SequenceType getStaticType() {
        return SequenceType.ITEM_STAR;
    }

    private class ExternalCallIterator extends ObjectSequenceIterator {

        private final ValueSequenceIterator resultIterator;

        public ExternalCallIterator(ExprInfo info, XQueryContext context, MinetraXQueryExtensionFunctionIf func) {
            // The external function's class name fills placeholder {0} of the message used when
            // the function returns something that is not a legal result.
            super(info, context, "Value returned from external function {1} of class \"{0}\" is not a legal result for external functions", func.getClass().getName());

            // args is filled in the same order as arguments, and parameterTypes is read at the
            // same index, so the signature needs at least as many entries as there are argument
            // expressions.
            final Iterator<? extends MinetraXQueryValueIf>[] args = new QueryResult[arguments.length];
            final SequenceType[] parameterTypes = userFunction.getSignature();
            for (int i = 0; i < arguments.length; i++) {
                ResultSequence result = arguments[i].evaluate(context, true);
                // A null entry means the parameter has no declared type, and checkType is not
                // called for it.
                if (parameterTypes[i] != null) {
                    result.checkType(info,
                            "parameter #{0} to external function {1}", new Object[] {i, userFunction.getName()},
                            parameterTypes[i], true);
                }
                args[i] = QueryResult.fromSequence(result);
            }
            // The external function runs here, inside the constructor, before any result item is
            // requested.
            Object[] result = func.call(args);
            // Nested Iterator values in the returned array are expanded depth first and null
            // entries are skipped.
            resultIterator = new ValueSequenceIterator(result);
        }

        @Override
        public int getFlags() {
            return 0;
        }

        @Override
        protected Iterator<?> getSequence() {
            return resultIterator;
        }
    }

    @Override
    public String getElementName() {
        return "external-function-call";
    }

}
