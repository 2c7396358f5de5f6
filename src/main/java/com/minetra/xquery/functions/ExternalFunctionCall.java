/*
 * Evaluates a call to a declared external function by looking up the extension function registered
 * in the query context under its name. Each argument expression is evaluated in order and checked
 * against the declared parameter type where one exists. It is then passed to the extension
 * function as an iterator, and the returned array becomes the result sequence. All of this happens
 * in the ExternalFunctionResult constructor, so the extension function runs when evaluate creates
 * the result, not when items are pulled. A declared result type wraps that sequence in a further
 * type check.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ConvertingSequenceExpr;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.context.XQueryFunctionDefinition;

import java.util.Iterator;

/**
 * Calls a declared external function through the extension function registered in the query context.
 */

public class ExternalFunctionCall extends XQueryExpr {
    
    private final XQueryExpr arguments[];
    private final XQueryFunctionDefinition userFunction;
    
    /**
     * Performs the whole call in its constructor, so creating an instance runs the extension
     * function once.
     */
    private class ExternalFunctionResult extends ConvertingSequenceExpr {
        public ExternalFunctionResult(ExprInfo info, QueryContext2 context, MinetraXQueryExtensionFunctionIf extensionFunction) {
            super(info, context, "Value returned from external function {1} of class \"{0}\" is not " +
                    "a legal result for external functions", extensionFunction.getClass().getName());
            
            // One iterator per argument, in declaration order; the array is created as raw
            // XQueryResult, hence the suppressed warning.
            @SuppressWarnings("unchecked")
            Iterator<? extends MinetraXQueryValueIf> params[] = new XQueryResult[arguments.length];
            
            SequenceType signature[] = userFunction.getSignature();
                
            for (int i = 0; i < arguments.length; i++)  {
                // Arguments are always evaluated in ordered mode, whatever flag the outer evaluate
                // received.
                ResultSequence res = arguments[i].evaluate(context, true);
                // A null signature entry skips the type check for that parameter.
                if (signature[i] != null)
                    res.checkTypeWithArgs(info, "parameter #{0} to external function {1}", new Object[] { Integer.valueOf(i), userFunction.getName() }, signature[i], true);
                
                params[i] =  XQueryResult.toIterable(res);
            }
            
            Object callResult[] = extensionFunction.call(params);
            // The returned array is wrapped once and served by getSequence.
            resultSequence = new FlatteningIterator(callResult);
        }

        /**
         * Assigned at the end of the constructor, after the extension function has returned.
         */
        private final FlatteningIterator resultSequence;

        @Override
        public int getFlags() {
            return 0;
        }
        
        @Override
        protected Iterator<?> getSequence() {
            return resultSequence;
        }
    }


    public ExternalFunctionCall(ExprInfo info, XQueryFunctionDefinition userFunction, XQueryExpr args[]) {
        super(info);
        this.userFunction = userFunction;
        this.arguments = args;
    }
    
    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        MinetraXQueryExtensionFunctionIf extensionFunction;
        
        // check if we can find the function externally
        extensionFunction = context.getExternalFunction(userFunction.getName());
        // The function is looked up by name only, and the argument count appears only in the
        // message. The error is raised only for functions declared external.
        if (userFunction.isExternal() && extensionFunction == null) {
            throw new MinetraXQueryErrorException(exprInfo, null, "Access to undefined external function " + userFunction.getName() + "/" + userFunction.getArgCount());
        }
             
        // check return type
        if (userFunction.getResultType() != null)
            return new ExternalFunctionResult(exprInfo, context, extensionFunction).checkTypeWithArgs(exprInfo, "return type of external function {0}",new Object[] {userFunction.getName()}, userFunction.getResultType(), true);
        else
            return new ExternalFunctionResult(exprInfo, context, extensionFunction);
    }


    @Override
	public SequenceType getSequenceType() {
        return SequenceType.ITEM_STAR;
    }


	@Override
	public String getElementName() {
		return "external-function-call";
	}
}
